package com.ixranix.android.atraf;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentCallbacks;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.SoundPool;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.LinearInterpolator;
import android.view.animation.ScaleAnimation;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Timer;
import java.util.TimerTask;

public class AtrafMain extends Activity implements ComponentCallbacks, AtrafAbsListView.Methods, ComponentCallbacks2 {

    public ViewGroup mainView;
    public String currentLanguage;
    int selectedScreenId;

    //static members
    public static String actionRequest;
    public static SoundPool soundPool;
    public static HashMap<String, Integer> soundsMap;
    public static boolean soundAlertFlag;

    class AtrafAnimationHandler extends Handler implements Animation.AnimationListener{
        // animation classes
        AnimationSet addViewAnimSet = null;
        AnimationSet closeViewAnimSet = null;

        public AtrafAnimationHandler(){
            // views zoom and fade around the screen center
            float px = getWindowManager().getDefaultDisplay().getWidth()/ 2f;
            float py = getWindowManager().getDefaultDisplay().getHeight() / 2f;

            addViewAnimSet = new AnimationSet(true);
            addViewAnimSet.setInterpolator(new LinearInterpolator());
            AlphaAnimation fadeInAnim = new AlphaAnimation(0.5f, 1.0f);
            ScaleAnimation zoomInAnim = new ScaleAnimation(0.7f, 1.0f, 0.7f, 1.0f, px, py);

            addViewAnimSet.setDuration(100);
            addViewAnimSet.addAnimation(fadeInAnim);
            addViewAnimSet.addAnimation(zoomInAnim);

            closeViewAnimSet = new AnimationSet(true);
            closeViewAnimSet.setInterpolator(new LinearInterpolator());
            AlphaAnimation fadeOutAnim = new AlphaAnimation(1.0f, 0.0f);
            ScaleAnimation zoomOutAnim = new ScaleAnimation(1.0f, 0.7f, 1.0f, 0.7f, px, py);

            closeViewAnimSet.setDuration(100);
            closeViewAnimSet.addAnimation(fadeOutAnim);
            closeViewAnimSet.addAnimation(zoomOutAnim);

            closeViewAnimSet.setAnimationListener(this);
        }

        public void addViewAnimation(View view, ViewGroup.LayoutParams params){
            // photo swipe views are added without animation
            if (view.getTag() != null && ((String)view.getTag()).compareTo("photoSwipeView") == 0) {
                AtrafMain.super.addContentView(view, params);
                return;
            }
            Message msg = new Message();
            msg.what = 1;
            msg.obj = new Object[]{view, params};
            sendMessage(msg);
        }

        public void closeViewAnimation(){
            ViewGroup vp = (ViewGroup) mainView.getParent();
            View view = vp.getChildAt(vp.getChildCount() - 1);
            // photo swipe views are removed without animation
            if (view.getTag() != null && ((String)view.getTag()).compareTo("photoSwipeView") == 0) {
                vp.removeViewAt(vp.getChildCount() - 1);
                return;
            }
            Message msg = new Message();
            msg.what = 0;
            sendMessage(msg);
        }

        @Override
        public void dispatchMessage(Message msg) {
            if (msg.what == 1) {
                View view = (View)((Object[])msg.obj)[0];
                ViewGroup.LayoutParams params = (ViewGroup.LayoutParams)((Object[])msg.obj)[1];
                addViewAnimSet.cancel();
                addViewAnimSet.reset();
                view.startAnimation(addViewAnimSet);
                AtrafMain.super.addContentView(view, params);
            } else if (msg.what == 0) {
                ViewGroup vp = (ViewGroup) mainView.getParent();
                closeViewAnimSet.cancel();
                closeViewAnimSet.reset();
                vp.getChildAt(vp.getChildCount() - 1).startAnimation(closeViewAnimSet);
            } else if(msg.what == 40){
                ViewGroup vp = (ViewGroup) mainView.getParent();
                vp.getChildAt(vp.getChildCount() - 1).setDrawingCacheEnabled(false);
                showLoadingIndicator(false);
            }
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            ViewGroup vp = (ViewGroup) mainView.getParent();
            vp.removeViewAt(vp.getChildCount()-1);
        }

        @Override
        public void onAnimationRepeat(Animation animation) {

        }

        @Override
        public void onAnimationStart(Animation animation) {

        }
    }

    public static void playSound(Context context, String cmd){
        if(cmd.contains("loadSounds")){
            soundPool = new SoundPool.Builder()
                    .setMaxStreams(2)
                    .build();
            for (String key : soundsMap.keySet()){
                int soundID = soundPool.load(context, soundsMap.get(key), 1);
                soundsMap.put(key, soundID);
            }
        }
        else if(cmd.contains("unLoadSounds")){
            for (String key : soundsMap.keySet()){
                soundPool.unload(soundsMap.get(key));
            }
            soundPool.release();
        }
        else{
            if(soundAlertFlag == false)return;
            AudioManager am = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
            boolean isSpeakerPhoneOn = am.isMusicActive();
            if(!isSpeakerPhoneOn){
                am.setMode(AudioManager.MODE_NORMAL);
            }
            soundPool.play(soundsMap.get(cmd),1,1,0,0,1);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    public static Drawable rcButton(final View v, int color, int marginW, int marginH){
        BitmapDrawable bGradient = null;
        try {
            marginW = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, marginW,
                    v.getResources().getDisplayMetrics());
            marginH = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, marginH,
                    v.getResources().getDisplayMetrics());
            int w = v.getWidth() - (marginW*2);
            int h = v.getHeight() - (marginH*2);
            int radius = -1;
            if(v.getId() != -1 && v.getTag(v.getId()) != null){
                radius = (Integer)v.getTag(v.getId());
            }

            bGradient = new BitmapDrawable(v.getContext().getResources(),Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888));
            bGradient.setBounds(0, 0, v.getWidth(), v.getHeight());

            Canvas c = new Canvas(bGradient.getBitmap());

            //background
            Paint p = new Paint();
            p.setColor(color);
            c.drawRoundRect(new RectF(marginW + 0, marginH + 0, marginW + w, marginH + h), radius > -1 ? radius : h, radius > -1 ? radius : h, p);

        } catch (Exception e) {
            bGradient = null;
        }
        return bGradient;
    }

    public static String decodeHtmltoUTF8(String str){
        if(str == null){
            return str;
        }
        String emoString = new String(str);
        String modString = new String(str);
        String[] arr = str.split("&#[0-9]+;?");
        for(String res : arr){
            if (res.trim().length() > 0) {
                emoString = emoString.replace(res, " ");
            }
        }
        if(emoString.trim().length() == 0){
            return str;
        }
        emoString = emoString.replace("&", " ");
        emoString = emoString.replace("#", " ");
        emoString = emoString.replace(";", " ");
        emoString = emoString.trim();
        arr = emoString.split(" ");
        for(String res : arr){
            if(res.trim().length() > 0){
                boolean isNumberFormatException = false;
                int htmlCode = 0;
                try {
                    htmlCode = Integer.valueOf(res.trim());
                }catch (NumberFormatException e){
                    isNumberFormatException = true;
                }
                if(!isNumberFormatException){
                    int numBytes = 0;
                    if(htmlCode >= 0x000000 && htmlCode <= 0x00007f){
                        numBytes = 1;                                               //'0000 0000'-'0000 007F'
                    }else
                    if(htmlCode >= 0x000080 && htmlCode <= 0x0007ff){
                        numBytes = 2;                                               //'0000 0080'-'0000 07FF'
                    }else
                    if(htmlCode >= 0x000800 && htmlCode <= 0x00ffff){
                        numBytes = 3;                                               //'0000 0800'-'0000 FFFF'
                    }else
                    if(htmlCode >= 0x010000 && htmlCode <= 0x1fffff){
                        numBytes = 4;                                               //  '0001 0000'-'001F FFFF'
                    }
                    byte[] utf8Arr = new byte[numBytes];
                    if(numBytes == 1){
                        utf8Arr[0] = (byte)((htmlCode&0x7f));
                    }else if(numBytes == 2){
                        utf8Arr[0] = (byte)((htmlCode>>6)&0x1f|0xc0);
                        utf8Arr[1] = (byte)((htmlCode&0x3f)|0x80);
                    }else if(numBytes == 3){
                        utf8Arr[0] = (byte)((htmlCode>>12)&0xf|0xe0);
                        utf8Arr[1] = (byte)((htmlCode>>6)&0x3f|0x80);
                        utf8Arr[2] = (byte)((htmlCode&0x3f)|0x80);
                    }else if(numBytes == 4){
                        utf8Arr[0] = (byte)((htmlCode>>18&7)|0xf0);
                        utf8Arr[1] = (byte)((htmlCode>>12&0x3f)|0x80);
                        utf8Arr[2] = (byte)((htmlCode>>6&0x3f)|0x80);
                        utf8Arr[3] = (byte)((htmlCode&0x3f)|0x80);
                    }
                    try {
                        String convStr = new String(utf8Arr,"UTF-8");

                        modString = modString.replace("&#"+res+";", convStr);
                        modString = modString.replace("&#"+res, convStr);

                    } catch (UnsupportedEncodingException e) {
                    }
                }
            }
        }
        return modString;
    }

    @Override
    public void setParams(HashMap<String, Object> aParams) {

    }

    @Override
    public HashMap<String, Object> getParams_2() {
        return null;
    }

    @Override
    public void addFooterView(View footerView) {

    }

    public class MyHashMap extends HashMap<String, Drawable>{
        public MyHashMap(){
            super();
        }
        public MyHashMap(int size){
            super(size);
        }

        public MyHashMap(int size, float loadFactor){
            super(size, loadFactor);
        }

        @Override
        public Drawable put(String key, Drawable value) {
            if(keySet().size() > 400){
                super.clear();
            }
            return super.put(key, value);
        }
    }

    //handling new messages
    public class NewMessageReceiver extends BroadcastReceiver {
        private ArrayList<AtrafChatView> activeChatViews = new ArrayList<>();

        public ArrayList<AtrafChatView> getActiveChatViews(){
            return activeChatViews;
        }

        public void registerActiveChatView(AtrafChatView chatView){
            activeChatViews.add(chatView);
        }

        public void unregisterActiveChatView(AtrafChatView chatView){
            activeChatViews.remove(chatView);
        }

        public void pickedPhoto(Uri photoUri){
            activeChatViews.get(activeChatViews.size()-1).onManagerDone(photoUri, 0);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // update all active chats
            CheckMessages(0);
            playSound(AtrafMain.this, "newMsg");
            for (int i = 0; i < activeChatViews.size(); i++) {
                activeChatViews.get(i).LoadChatView((String) intent.getCharSequenceExtra("title"));
            }
        }

        public AtrafChatView getTopActiveChatView(){
            return activeChatViews.get(activeChatViews.size()-1);
        }

        public void pause(){
            for (int i = 0; i < activeChatViews.size(); i++) {
                activeChatViews.get(i).checkNewMessageTimer_cancel();
            }
        }

        public void resume(){
            for (int i = 0; i < activeChatViews.size(); i++) {
                activeChatViews.get(i).checkNewMessageTimer_schedule();
            }
        }

    }

    public interface GirlsListener{
        void adjustLogoTop();
        void adjustSplashScreen();
        String adjustLangGender(String oStr);
    }

    @Override
    public void doneParsing(PageLoader aPageLoader) {
        //put data in cache
        Integer sId = selectedScreenId;
        dataCache.put(sId, aPageLoader);
    }

    public HashMap<Integer, PageLoader> dataCache;
    public void doneParsing(Integer key, PageLoader aPageLoader) {
        //put data in cache
        dataCache.put(key, aPageLoader);
    }


    //////////////////////////////////////ATRAF AR360
    public int show360Flag;
    public void openAtrafAR360(View view) {
        if (show360Flag != -1 && show360Flag != 0) {
            return;
        }
        try {
            View topView = (View)getTopViewObject();
            if(topView != null && topView.getClass() == FrameLayout.class && topView.getTag() != null && (topView.getTag().getClass() == String.class || topView.getTag().getClass() == CharSequence.class) && ((String)topView.getTag()).compareTo("AR360Splash") == 0){
                return; //don't allow more than one of these in the view stack
            }
            boolean isEng = currentLanguage.compareTo("EN") == 0;

            FrameLayout fl = new FrameLayout(this);
            fl.setTag("AR360Splash");
            fl.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            fl.setClickable(true);
            ImageView iv = new ImageView(this);
            iv.setLayoutParams(fl.getLayoutParams());
            iv.setClickable(true);
            iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
            iv.setImageResource(show360Flag == -1 ? (!isEng ? R.drawable.soon360 : R.drawable.soon360_en) : (!isEng ? R.drawable.info360 : R.drawable.info360_en));
            fl.addView(iv);
            if (show360Flag == 0) {
                ImageView bttn = new ImageView(this);
                bttn.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 35f, getResources().getDisplayMetrics())));
                bttn.setClickable(true);
                bttn.setImageResource((!isEng ? R.drawable.confirmb360: R.drawable.confirmb360_en));
                bttn.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                ((FrameLayout.LayoutParams)bttn.getLayoutParams()).gravity = Gravity.BOTTOM;
                ((FrameLayout.LayoutParams)bttn.getLayoutParams()).bottomMargin = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, !isEng ? 70f : 55f, getResources().getDisplayMetrics());
                bttn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        show360Flag = 1;
                        closeModalView(null);
                        openAtrafAR360(null);
                    }
                });
                fl.addView(bttn);
            }
            addContentView(fl, fl.getLayoutParams());
        } catch (Exception e) {
        }
    }

    /////////////////////////////////////////OPEN ATRAF DEEP LINK
    public void checkAtrafDeepLink(Intent newIntent){
        final Intent intent = newIntent != null ? newIntent : getIntent();
        if(intent == null){
            return;
        }
        final Uri data = intent.getData();
        if(data != null && data.toString().contains("my.link.example"))
        {
            // accessing from deep link

            if(newIntent == null){
                //clear intent data (only when taken from getIntent)
                setIntent(null);
            }
            String memberCode = data.toString().split("my.link.example/")[1].trim();
            final String profileUrl = "http://api.service.example/members/memberDetails.aspx?membercode="+Uri.encode(Uri.decode(memberCode));
            int delay = newIntent == null?0:1000;
            mainView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        AtrafModalView viewToOpen = AtrafModalView.createMemberProfileView(AtrafMain.this, null, profileUrl, "member_profile");
                        viewToOpen.showModal();
                    } catch (Error e) {
                    } catch (Exception e){
                    }
                }
            },delay);
        }
    }
    ////////////////////////////////////////////////
    public Hashtable<String, String> atst;

    public void openProfileInfo(int screenId){
        String url = screenId == R.drawable.profinfo ? atst.get("profile:urleditprof"): atst.get("profile:urleditacct");
        String[] txt = new String[]{
                screenId == R.drawable.profinfo ? "Profile Details":"Account Settings",
                screenId == R.drawable.profinfo ? "עדכון פרופיל אישי" : "עדכון פרטי חשבון"
        };
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final AtrafModalView newWebView = new AtrafModalView(this, inflater.inflate(R.layout.modalwebview, null));
        ((WebView) newWebView.view.findViewById(R.id.modalWebViewContent)).getSettings().setJavaScriptEnabled(true);
        ((WebView) newWebView.view.findViewById(R.id.modalWebViewContent)).setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                if (!checkNetworkConnection(true)) {
                    view.goBack();
                }
            }
        });
        newWebView.setData(R.id.webViewTitleView, (currentLanguage.compareTo("EN") == 0 ? txt[0] : txt[1]), null);
        ((WebView) newWebView.view.findViewById(R.id.modalWebViewContent)).clearView();
        if (checkNetworkConnection(true)) {
            ((WebView) newWebView.view.findViewById(R.id.modalWebViewContent)).loadUrl(String.format(url, mswStr, mcStr));
            newWebView.showModal();
        }
    }

    /////////////////////////////////////////////////////////////Suspend Profile
    public void suspendUserProfile(int action){
        if(action == 0){
            AlertDialog.Builder suspendProfileAlert = new AlertDialog.Builder(this);
            suspendProfileAlert.setMessage(atst.get("profile:profdeactalert1"));
            AlertDialog spDialog = suspendProfileAlert.create();
            spDialog.setButton(atst.get("general:yes"), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int whichButton) {
                    suspendUserProfile(1);
                    return;
                }
            });
            spDialog.setButton2(atst.get("general:no"), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int whichButton) {

                }
            });
            spDialog.show();
        }
        else if(action == 1){
            HashMap<String, Object> postDict = new HashMap<>();
            postDict.put("target_url", String.format("http://api.service.example/main/cancelProfile.aspx?a=%s&b=%s&uid=UIDREQUEST",mswStr,mcStr));
            postDict.put("cancelType","cancel");
            PageLoader pgLoader= new PageLoader("suspendProfileRequest");
            pgLoader.new asyncLoader(){
                @Override
                protected void onPostExecute(String respString) {
                    try{
                        if(respString.trim().compareTo("OK")==0){
                            logout(2);
                        }
                    }
                    catch(Exception e){

                    }
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, postDict);
        }
    }
    ///////////////////////////////////////////////////

    public static void logExceptionStack(Exception e){

    }

    public String mswStr;
    public String mcStr;

    Handler thisHandler;

    class LoginTimer{

        public Timer loginTimer;

        public LoginTimer(){
            if (checkNetworkConnection(true)) {
                thisHandler.sendEmptyMessage(5);
            }
            else{
                // check for network every sec
                loginTimer = new Timer();
                loginTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        boolean conn = checkNetworkConnection(false);
                        if(conn){
                            loginTimer.cancel();
                            thisHandler.sendEmptyMessageDelayed(5, 2000);
                        }
                        else {
                            thisHandler.sendEmptyMessage(7);
                        }
                    }
                }, 0, 1000);
            }
        }
    }
    public interface MyProviderListener{
        void OnProviderEnabled(String provider);
        void OnProviderDisabled(String provider);
    }

    public class NewJoinedMemberReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            AtrafTopBarAlert topBarAlert = (AtrafTopBarAlert)findViewById(R.id.topbaralert);
            final String msg = intent.getStringExtra("msg");
            final String url = intent.getStringExtra("pushMessageUrl");
            topBarAlert.addItem("high", atst.get("general:show"), msg, getResources().getColor(R.color.appcolor), new Runnable() {
                @Override
                public void run() {
                    if (url != null && url.length() > 0) {
                        actionRequest = "viewProfile";
                        AtrafModalView.createMemberProfileView(AtrafMain.this, null, url, "member_profile").showModal();
                    }
                }
            });
            topBarAlert.displayNextAlert(true);
            playSound(AtrafMain.this, "doubleMatch");
        }
    }
}
