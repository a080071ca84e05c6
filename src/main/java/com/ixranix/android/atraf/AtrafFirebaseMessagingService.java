/*
 * Turns each incoming push intent into either a system notification or, while the main activity is
 * in the foreground, an in-app local broadcast. handleIntent lets the base service process the
 * intent first and then passes the same intent to onMessage. onMessage drops messages whose "pid"
 * extra belongs to the other app mode chosen by ATRAF_GIRLS. It then builds a big-text
 * notification whose sound follows GCMIntentService.soundAlert and whose tap intent comes from
 * AtrafMain or from gListener. A "newJoinedMember" push type changes the sound, the extras, the
 * ids and the broadcast sent.
 */
package com.ixranix.android.atraf;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;

public class AtrafFirebaseMessagingService extends FirebaseMessagingService {
	/**
	 * Chooses which "pid" value is accepted, and onMessage asks gListener for the tap intent when
	 * this is true.
	 */
	protected boolean ATRAF_GIRLS = false;
	/**
	 * Supplies the intent opened from the notification when ATRAF_GIRLS is true.
	 */
	public interface GirlsListener
	{
		public Intent newIntent(Context context);
	}
	protected GirlsListener gListener;

	@Override
	public void handleIntent(Intent intent) {
			super.handleIntent(intent);
			onMessage(this, intent);
	}

    protected void onMessage(Context context, Intent intent) {
        // Any Error or Exception below ends handling; it is logged.
        try
        {
            String pid = intent.getStringExtra("pid");
            // A message without "pid" is dropped without logging.
            if (pid == null) return;
            // ignore messages if pid doesn't match this app
            if (pid.compareTo("atraf") == 0 && ATRAF_GIRLS) return;
            // A pid that is neither "atraf" nor "girls" passes both checks, so it is shown in
            // either mode.
            if (pid.compareTo("girls") == 0 && !ATRAF_GIRLS) return;
            CharSequence msg = intent.getStringExtra("msg");
			boolean isNewJoinedMember = false;
			// Only the exact value "newJoinedMember" sets the flag; a missing key or any other
			// value leaves it false.
			if (intent.getExtras().containsKey("pushMessageType")) {
				String pushMessageType = intent.getExtras().getString("pushMessageType", "");
				isNewJoinedMember =
						pushMessageType.compareTo("newJoinedMember") == 0;
			}

            String header = context.getResources().getString(R.string.app_name);

            NotificationManager mNotificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
			Notification.BigTextStyle bigText = new Notification.BigTextStyle();
			bigText.bigText(msg);

			Notification.Builder mBuilder = new Notification.Builder(this);
			// From API 26 a notification must name a channel, so the high-importance channel is
			// registered here on every message before the builder uses its id.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				String NOTIFICATION_CHANNEL_ID = "atraf_notif_channel_01";
				String NOTIFICATION_CHANNEL_NAME ="atraf_notif_channel";
				NotificationChannel mChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, NOTIFICATION_CHANNEL_NAME,
						NotificationManager.IMPORTANCE_HIGH);
				mNotificationManager.createNotificationChannel(mChannel);
				mBuilder = mBuilder.setChannelId(NOTIFICATION_CHANNEL_ID);

			}

			mBuilder = mBuilder.setSmallIcon(R.drawable.notificon)
					.setLargeIcon(((BitmapDrawable) context.getResources().getDrawable(R.drawable.icon)).getBitmap() )
					.setContentTitle(header)
					.setContentText(msg)
					.setTicker(msg)
					.setStyle(bigText);

            // set up the notification id from the message text
            int notif_id = ("" + msg).trim().hashCode();

			// With soundAlert equal to 1, ordinary messages play the default notification sound.
			if (GCMIntentService.soundAlert == 1)
			{
				mBuilder = mBuilder.setSound(Settings.System.DEFAULT_NOTIFICATION_URI, AudioManager.STREAM_NOTIFICATION);
			}


            // Calling setSound again replaces the default sound set above, so new-member pushes
            // play the bundled raw sound instead.
            if (isNewJoinedMember && GCMIntentService.soundAlert == 1) {
				mBuilder = mBuilder.setSound(Uri.parse("android.resource://" +
						context.getPackageName() + "/" + R.raw.newjoined));
			}


            Intent notificationIntent;
            if (!this.ATRAF_GIRLS)
				notificationIntent = new Intent(context, AtrafMain.class);
            else notificationIntent = this.gListener.newIntent(context);
            // The boolean extra tells the opened screen which kind of push launched it.
            notificationIntent.putExtra(isNewJoinedMember ? "newJoinedMember" : "pushMessage", true);

			if (isNewJoinedMember) {
				notificationIntent.putExtra("msg", msg);
				notificationIntent.putExtra("pushMessageUrl", intent.getStringExtra("pushMessageUrl"));
				notificationIntent.setAction("newJoinedMember");
			}

            // New-member pushes always use 1 as the request code and notification id, so each one
            // replaces the previous one. Other messages use the hash of the trimmed text, so two
            // pushes with identical text share an id and the later one replaces the earlier.
            // FLAG_CANCEL_CURRENT swaps in the new extras.
            PendingIntent contentIntent = PendingIntent.getActivity(this, isNewJoinedMember ? 1 : notif_id, notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);
            mBuilder.setContentIntent(contentIntent);
			Notification newNotification = mBuilder.build();

            // The notification is posted only while AtrafMain reports it is not in the foreground;
            // otherwise the running screen is told through a local broadcast.
            if (!AtrafMain.isForeground) {
               try {
                       mNotificationManager.notify(isNewJoinedMember ? 1 : notif_id, newNotification);
               }
               catch (Error e)
               {
                   	Log.d("MSG", "error: "+e.toString());
               }
               catch (Exception e)
               {
                   	Log.d("MSG", "exception: "+e.toString());
               }
			}
            else
            {
				// An ordinary message is sent as a "newMessage" broadcast with the text as
				// "title". A new-member push re-sends the original intent with all its extras,
				// after changing its action.
				if (LocalBroadcastManager.getInstance(context) != null) {
					if (!isNewJoinedMember) {
						LocalBroadcastManager.getInstance(context).
								sendBroadcast(new Intent().setAction("newMessage").putExtra("title", msg));
					}
					else
					{
						intent.setAction("newJoinedMember");
						LocalBroadcastManager.getInstance(context).
								sendBroadcast(intent);
					}
				}
            }

        }
        catch (Error e)
		{
			Log.d("MSG", "push error: " + e.toString());
		}
		catch (Exception e)
		{
			Log.d("MSG", "push exception: " + e.toString());
		}
    }


}
