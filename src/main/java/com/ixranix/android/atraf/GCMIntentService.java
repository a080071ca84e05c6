/*
 * Turns incoming push messages into either a system notification or an in-app local broadcast, and
 * can also refresh a launcher badge count from a server. onMessage acts only while registered: it
 * filters on the pid extra against ATRAF_GIRLS, builds the notification and its tap intent, then
 * posts it only when AtrafMain.isForeground is false and otherwise broadcasts locally.
 * newJoinedMember messages use id and request code 1 and others use 0, so each kind replaces only
 * its own earlier notification.
 */
package com.ixranix.android.atraf;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.google.android.gcm.GCMBaseIntentService;
import com.google.android.gcm.GCMRegistrar;

import java.util.HashMap;

public class GCMIntentService extends GCMBaseIntentService {

    /**
     * Decides which pid values are accepted and whether the tap intent comes from gListener.
     */
    protected boolean ATRAF_GIRLS = false;
    /**
     * Only the value 1 adds the default notification sound, and the initial -1 adds none.
     */
    public static int soundAlert = -1;

    public interface GirlsListener {
        /**
         * Returns the intent to open when the notification is tapped
         * @param ctx this context
         * @return activity intent
         */
        public Intent newIntent(Context ctx);
    }

    /**
     * Must be set whenever ATRAF_GIRLS is true. A null listener throws, and the outer catch logs
     * it and drops the message.
     */
    protected GirlsListener gListener;

    public GCMIntentService() {
        super("YOUR_GCM_SENDER_ID");
    }

    @Override
    protected void onRegistered(Context context, String registrationId) {
    }

    @Override
    protected void onUnregistered(Context context, String registrationId) {
    }

    @Override
    protected void onMessage(Context context, Intent intent) {
        if (GCMRegistrar.isRegistered(context)) {
            try {
                String pid = intent.getStringExtra("pid");
                // pid must be present. With ATRAF_GIRLS false, any id but girls passes, and with
                // it true, any id but atraf passes.
                if (pid != null &&
                        ((pid.compareTo("atraf") != 0) || !ATRAF_GIRLS) &&
                        ((pid.compareTo("girls") != 0) || ATRAF_GIRLS)) {
                    CharSequence contentText = intent.getStringExtra("msg");
                    // Only an exact newJoinedMember value counts, and a missing key gives an
                    // ordinary message.
                    boolean isNewJoinedMember = (intent.getExtras().containsKey("pushMessageType") && (intent.getExtras().getString("pushMessageType", "").compareTo("newJoinedMember") == 0));
                    CharSequence contentTitle = context.getResources().getString(R.string.app_name);
                    NotificationManager mNotificationManager = (NotificationManager) this
                            .getSystemService(this.NOTIFICATION_SERVICE);

                    Notification.BigTextStyle bigTextStyle = new Notification.BigTextStyle();
                    bigTextStyle.bigText(contentText);

                    Notification.Builder mBuilder = new Notification.Builder(this);

                    // From Android O a notification needs a channel. Creating one again with the
                    // same id is allowed, so doing it per message works.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        NotificationChannel mChannel =
                                new NotificationChannel(
                                        "atraf_notif_channel_01",
                                        "atraf_notif_channel",
                                        NotificationManager.IMPORTANCE_HIGH);

                        mNotificationManager.createNotificationChannel(mChannel);
                        mBuilder = mBuilder.setChannelId("atraf_notif_channel_01");
                    }

                    mBuilder = mBuilder.setSmallIcon(R.drawable.notificon)
                            .setLargeIcon(((BitmapDrawable) context.getResources().getDrawable(
                                            R.drawable.icon)).getBitmap()).setContentTitle(
                                contentTitle).setContentText(contentText)
                            .setTicker(contentText).setStyle(bigTextStyle);
                    if (soundAlert == 1)
                        mBuilder = mBuilder.setSound(Settings.System.DEFAULT_NOTIFICATION_URI, AudioManager.STREAM_NOTIFICATION);
                    // This is set after the default sound, so for newJoinedMember the bundled up
                    // sound replaces it.
                    if (isNewJoinedMember)
                        mBuilder = mBuilder.setSound(Uri.parse(((("android.resource://" + context.getPackageName()) + "/") + R.raw.up)));
                    Intent actionIntent;
                    if (!ATRAF_GIRLS)
                        actionIntent = new Intent(context, AtrafMain.class);
                    else
                        actionIntent = gListener.newIntent(context);
                    // The extra key tells the activity which kind of push opened it, and only
                    // newJoinedMember also carries the text, the URL and an action.
                    actionIntent.putExtra((isNewJoinedMember ? "newJoinedMember" : "pushMessage"), true);
                    if (isNewJoinedMember) {
                        actionIntent.putExtra("msg", contentText);
                        actionIntent.putExtra("pushMessageUrl", intent.getStringExtra("pushMessageUrl"));
                        actionIntent.setAction("newJoinedMember");
                    }
                    // One pending intent is kept per kind, and FLAG_CANCEL_CURRENT replaces the
                    // older one so its extras are not reused.
                    PendingIntent contentIntent = PendingIntent.getActivity(this,
                            isNewJoinedMember ? 1 : 0,
                            actionIntent, PendingIntent.FLAG_CANCEL_CURRENT);

                    mBuilder.setContentIntent(contentIntent);

                    Notification newNotification = mBuilder.build();

                    // While the app is in front, no notification is posted and the message goes to
                    // in-app receivers instead.
                    if (!AtrafMain.isForeground) {
                        try {
                            mNotificationManager.notify(isNewJoinedMember ? 1 : 0, newNotification);
                        }
                        catch (Error err) {
                            Log.d("MSG", "error: " + err.toString());
                        }
                        catch (Exception exception) {
                            Log.d("MSG", "exception: " + exception.toString());
                        }
                    }
                    else {
                        if (LocalBroadcastManager.getInstance(context) != null)
                            if (!isNewJoinedMember)
                                LocalBroadcastManager.getInstance(context).sendBroadcast(
                                        new Intent().setAction("newMessage").putExtra(
                                                "title", contentText)
                                );
                            else {
                                // The received push intent itself is rebroadcast, with all its
                                // original extras.
                                intent.setAction("newJoinedMember");
                                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                            }
                    }
                }
            }
            catch (Error err) {
                // Any failure while handling a message, Errors included, is logged and the message
                // is dropped.
                Log.d("MSG", "push error: " + err.toString());
            }
            catch (Exception e) {
                Log.d("MSG", "push exception: " + e.toString());
            }
        }
    }

    @Override
    public void onError(Context context, String errorId) {
    }

    @Override
    protected boolean onRecoverableError (Context context, String errorId) {
        // Returns the base class's result unchanged.
        return super.onRecoverableError(context, errorId);
    }

    public void showNotification(Context context, String msg) {
    }

    /**
     * Does nothing unless mswStr is stored. The two stored values fill the URL template's
     * placeholders in order.
     */
    public void updateNumMessagesBadge() {
        try {
            String checkNewMessageURL = "https://app.service.example/messages/getNewMessagesNumber.aspx?a=%s&b=%s&uid=UIDREQUEST";
            String atrafDataFile = "atrafdt";
            SharedPreferences sp = getSharedPreferences(atrafDataFile, Context.MODE_PRIVATE);
            String mswStr = sp.getString("mswStr", "");
            String mcStr = sp.getString("mcStr", "");
            if (mswStr.length() != 0) {
                HashMap<String, Object> getDict = new HashMap<>();
                getDict.put("target_url", String.format(checkNewMessageURL, mswStr, mcStr));
                PageLoader.asyncLoader pgLoader = (new PageLoader("checkMessages")).new asyncLoader() {
                    @Override
                    protected void onPostExecute(String respString) {
                        try {
                            // The trimmed response must be a whole number, or the exception is
                            // swallowed and no badge update is sent.
                            int num = Integer.valueOf(respString.trim());
                            // The broadcast carries the count, the package name and the AtrafMain
                            // class name.
                            Intent intent = new Intent("android.intent.action.BADGE_COUNT_UPDATE");
                            intent.putExtra("badge_count", num);
                            intent.putExtra("badge_count_package_name", getPackageName());
                            intent.putExtra("badge_count_class_name", AtrafMain.class.getName());
                            sendBroadcast(intent);
                        } catch (Exception e1) {
                        }
                    }
                };
                // The thread pool executor lets it run alongside other AsyncTasks instead of
                // queuing behind them.
                pgLoader.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, getDict);
            }
        } catch (Exception e) {
        }
    }

}
