package com.ixranix.android.atraf;

import android.app.Activity;
import android.content.ComponentCallbacks;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.DrawerLayout;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Timer;
import java.util.TimerTask;

public class AtrafMain extends Activity implements ComponentCallbacks, AtrafAbsListView.Methods, ComponentCallbacks2 {

    public Hashtable<String, String> atst = null;
    public ViewGroup mainView;
    public static Typeface tfAlmoniRegular = null;
    public static Typeface tfAlmoniBlack = null;
    protected boolean ATRAF_GIRLS = false;
    public String currentLanguage;
    public static boolean soundAlertFlag;

    private DrawerLayout mDrawerLayout;
    private ListView mDrawerList;
    public int datingType;
    public String mswStr,mcStr;
    public PageLoader personalData;
    public boolean searchMemberMode = false;

    // Builds the left slider menu; with loadProfile set, first reloads the member's profile data
    public void setLeftSliderMenu(boolean loadProfile) {

        if (loadProfile) {
            // set profile data
            HashMap<String, String> map = null;
            try {
                map = new HashMap<String, String>();
                map.put("target_url", String.format(atst.get("profile:urlxml"), mswStr, mcStr));
                map.put("method", "get");
                map.put("start_element", "entry");
            } //try
            catch (Exception xxx) {
                // If the URL cannot be built, e.g. because the strings table is null, the method
                // returns without reloading anything.
                return;
            }

            new PageLoader.asyncParse() {
                protected void onPostExecute(PageLoader pgLoader) {
                    boolean loadPic = false;
                    if ((personalData != null) && (personalData != null)) {
                        // If the picture name is unchanged, the image already loaded is carried
                        // over to the new data and no download is started.
                        if (((String)personalData.getData(0, "picName")).compareTo((String)pgLoader.getData(0, "picName")) == 0) {
                            Drawable memPicDrawable = (Drawable)personalData.getData(0, "personalImage");
                            pgLoader.setData(0,"personalImage", memPicDrawable);
                        }
                        else {
                            loadPic = true;
                        }
                    }
                    else {
                        loadPic = true;
                    }
                    // The new data replaces the old one before the image load starts. The loaded
                    // image is then written into this new object.
                    personalData = pgLoader;
                    if (loadPic) {
                        new PageLoader.asyncImgLoad() {
                            protected void onPostExecute(Drawable imgDrawable) {
                                personalData.setData(0,"personalImage", imgDrawable);
                                // Rebuilds the drawer's header fields now that the image is
                                // present.
                                setLeftSliderMenu(false);

                            }
                        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (String)(personalData.getData(0, "picName")));

                    } else {
                        setLeftSliderMenu(false);
                    }

                }
            }
                    .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, map);
        } //if (loadProfile)
        else {
            // The drawer, its items and its listeners are built only once. Later calls skip ahead
            // and only refresh the profile header fields.
            if (mDrawerLayout == null) {
                try {
                    mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
                    mDrawerList = (ListView)(findViewById(R.id.drawercontainer).findViewById(R.id.left_drawer));
                    mDrawerLayout.setDrawerListener(new DrawerLayout.DrawerListener(){

                        @Override
                        public void onDrawerClosed(View arg0) {
                            // Closing the drawer ends member search mode and hides the keyboard.
                            searchMemberMode = false;
                            findViewById(R.id.searchEditBox).clearFocus();
                            InputMethodManager imm= (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(arg0.getWindowToken(), 0);

                        }

                        @Override
                        public void onDrawerOpened(View arg0) {
                        }

                        @Override
                        public void onDrawerSlide(
                                View arg0, float arg1) {
                        }

                        @Override
                        public void onDrawerStateChanged(int arg0) {
                        }
                    });
                }
                //try
                catch (Exception xxx) {
                }
                // Final copy so the local menu class can close the drawer.
                final DrawerLayout dl = mDrawerLayout;
                // One drawer entry. Its image resource id also identifies it in clicks and in row
                // styling, so two entries sharing an id would be treated alike.
                class LSMenuItem {
                    String text;
                    int imageResId;
                    int cellType = -1;
                    public static final int headerCell = 0;
                    public static final int headerEmptyCell = 1;
                    public static final int contentsCell = 2;
                    public static final int contentsCellNoIcon = 3;

                    public LSMenuItem(String in_Text, int in_imageResId, int in_cellType) {
                        text = in_Text;
                        imageResId = in_imageResId;
                        cellType = in_cellType;
                    }

                    public void performAction() {
                        // The Boost row is found by the view id set in getView. A child tagged
                        // disabledItem means Boost is disabled, and the tap is ignored.
                        if (imageResId == R.drawable.boost2) {
                            ViewGroup boostCell = (ViewGroup)(mDrawerList.findViewById(R.drawable.boost2));
                            if (boostCell != null) {
                                if (null != boostCell.findViewWithTag("disabledItem")) {
                                    return;
                                }
                            }
                        }
                        displayScreen(imageResId);
                        // The sound entry leaves the drawer open so the switch stays visible.
                        if (imageResId != R.drawable.notifsound) {
                            dl.closeDrawer(Gravity.LEFT);
                        }

                    }
                }//class LSMenuItem

                // Order matters: the app-color band in getView depends on the first six positions
                // being the top group.
                LSMenuItem[] items = new LSMenuItem[23];
                // This label is never shown; getView blanks the text and puts the extra button in
                // the row instead.
                items[0] = new LSMenuItem(((ATRAF_GIRLS == false)?"atraf extra":"AG extra"), R.drawable.extra3, LSMenuItem.contentsCell);
                items[1] = new LSMenuItem(atst.get("tabs:favorites"), R.drawable.favorites, LSMenuItem.contentsCell);
                items[2] = new LSMenuItem(atst.get("tabs:friends"), R.drawable.friends, LSMenuItem.contentsCell);
                items[3] = new LSMenuItem(atst.get("tabs:commercial"), R.drawable.commercial, LSMenuItem.contentsCell);
                items[4] = new LSMenuItem(atst.get("general:chat"), R.drawable.chat, LSMenuItem.contentsCell);
                items[5] = new LSMenuItem(atst.get("profile:updateprofsent"), R.drawable.speaker, LSMenuItem.contentsCell);
                items[6] = new LSMenuItem(atst.get("profile:persprofile"), R.drawable.slmep, LSMenuItem.headerCell);
                items[7] = new LSMenuItem(atst.get("general:photos"), R.drawable.photos, LSMenuItem.contentsCellNoIcon);
                items[8] = new LSMenuItem(atst.get("general:info"), R.drawable.profinfo, LSMenuItem.contentsCellNoIcon);
                items[9] = new LSMenuItem(atst.get("general:tags"), R.drawable.usertags, LSMenuItem.contentsCellNoIcon);
                items[10] = new LSMenuItem(atst.get("general:settings"), R.drawable.slmsett, LSMenuItem.headerCell);
                items[11] = new LSMenuItem(atst.get("profile:acctdetails"), R.drawable.acctdetails, LSMenuItem.contentsCellNoIcon);
                items[12] = new LSMenuItem(atst.get("general:onlinesettings"), R.drawable.browsesettings, LSMenuItem.contentsCellNoIcon);
                items[13] = new LSMenuItem(atst.get("profile:alertsndmsg2"), R.drawable.notifsound, LSMenuItem.contentsCellNoIcon);
                items[14] = new LSMenuItem(atst.get("general:info"), R.drawable.slminfo, LSMenuItem.headerCell);
                items[15] = new LSMenuItem(atst.get("general:about"), R.drawable.info, LSMenuItem.contentsCellNoIcon);
                items[16] = new LSMenuItem(atst.get("general:events"), R.drawable.parties, LSMenuItem.contentsCellNoIcon);
                items[17] = new LSMenuItem(atst.get("general:termsuse"), R.drawable.tou, LSMenuItem.contentsCellNoIcon);
                // Empty header used as a spacer before the last group.
                items[18] = new LSMenuItem("", 0, LSMenuItem.headerEmptyCell);
                items[19] = new LSMenuItem("Boost", R.drawable.boost2, LSMenuItem.contentsCell);
                items[20] = new LSMenuItem(atst.get("general:contact"), R.drawable.contact, LSMenuItem.contentsCell);
                items[21] = new LSMenuItem(atst.get("profile:profdeactlabel2"), R.drawable.susprofile, LSMenuItem.contentsCell);
                items[22] = new LSMenuItem(atst.get("general:exit"), R.drawable.exit, LSMenuItem.contentsCell);

                // English builds drop the events entry.
                if (currentLanguage.compareTo("EN") == 0) {
                    ArrayList<LSMenuItem> tempArr = new ArrayList<LSMenuItem>();
                    for (int i = 0; i < items.length; i++) {
                        if (items[i].imageResId == R.drawable.parties) {
                            continue;
                        }
                        tempArr.add(items[i]);
                    }
                    // Sized one below the full list because exactly one events entry is dropped;
                    // toArray then fills this array in place, since the list size matches its
                    // length.
                    LSMenuItem[] memArr = new LSMenuItem[items.length-1];
                    tempArr.<LSMenuItem>toArray(memArr);

                    items = memArr;
                }

                if (ATRAF_GIRLS) {
                    // One slot shorter on the assumption that exactly one chat entry exists to
                    // skip; with no chat entry, index would run past the end.
                    LSMenuItem[] memItems = new LSMenuItem[items.length-1];
                    int index = 0;
                    for (LSMenuItem item: items) {
                        if (item.imageResId == R.drawable.chat) {
                            continue;
                        }
                        memItems[index++] = item;
                    }
                    items = memItems;
                }
                LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                ViewGroup lsmHeaderView = (ViewGroup) inflater.inflate(R.layout.leftmenuheader, null);
                ((TextView) lsmHeaderView.findViewById(R.id.editb)).setText(atst.get("general:edit"));
                ((TextView) lsmHeaderView.findViewById(R.id.editb)).setTypeface(tfAlmoniRegular);
                final View editb = lsmHeaderView.findViewById(R.id.editb);
                // Deferred until layout, since the rounded background is built from the button's
                // measured size.
                editb.post(new Runnable() {
                    @Override
                    public void run() {
                        editb.setBackground(rcButton(editb, 0xffffffff, 0, 0));
                    }
                });

                ((EditText) lsmHeaderView.findViewById(R.id.searchEditBox)).setHint(atst.get("general:profsearch"));

                ((EditText) lsmHeaderView.findViewById(R.id.searchEditBox))
                        .setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // The box only becomes focusable on a tap; this is what opens the
                                // keyboard for it.
                                if (!(v.isFocusable())) {
                                    v.setFocusable(true);
                                    v.setFocusableInTouchMode(true);
                                    v.requestFocus();
                                    InputMethodManager imgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                                    imgr.showSoftInput(v, 0, null);
                                }
                            }
                        });
                ((EditText) lsmHeaderView.findViewById(R.id.searchEditBox))
                        .setOnEditorActionListener(new TextView.OnEditorActionListener() {
                            @Override
                            public boolean onEditorAction(TextView v, int actionId,
                                                          KeyEvent event) {
                                // Only the search action is consumed; other editor actions keep
                                // their default handling.
                                boolean consumed = false;
                                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                                    consumed = true;
                                    // The search runs first; the mode is then turned off so the
                                    // focus loss that follows clears the box.
                                    openSearchMember(v);
                                    searchMemberMode = false;
                                    v.clearFocus();
                                }
                                return consumed;
                            }
                        });

                // keeps the search box focused while the member search mode is on
                final Handler searchMemberModeHandler = new Handler() {
                    public void dispatchMessage(Message msg) {
                        if (searchMemberMode) {
                            ((View)(msg.obj)).requestFocus();
                        }
                    }
                };//searchMemberModeHandler = new Handler() {

                ((EditText) lsmHeaderView.findViewById(R.id.searchEditBox))
                        .setOnFocusChangeListener(new View.OnFocusChangeListener() {
                            // For 1 second after the box gains focus, the second block is skipped.
                            // The flag is reset on the Timer's own thread, not the UI thread.
                            private boolean guardOn = false;

                            @Override
                            public void onFocusChange(View v, boolean hasFocus) {
                                // Outside search mode, losing focus empties the box and makes it
                                // unfocusable again, so the next tap goes through the click
                                // listener.
                                if (!hasFocus) {
                                    if (!searchMemberMode) {
                                        ((EditText)v).setText("");
                                        v.setFocusable(false);
                                        v.setFocusableInTouchMode(false);
                                    }
                                }
                                if (!guardOn) {
                                    if (hasFocus) {
                                        guardOn = true;
                                        // Gaining focus enters member search mode. Closing the
                                        // drawer or submitting a search leaves it.
                                        searchMemberMode = true;
                                        Timer t = new Timer();
                                        t.schedule(new TimerTask() {
                                            @Override
                                            public void run() {
                                                guardOn = false;
                                            }
                                        }, 1000);
                                    }//if (hasFocus) {
                                    else if (!hasFocus) {
                                        if(!searchMemberMode) {
                                            ((EditText)v).setText("");
                                            v.setFocusable(false);
                                            v.setFocusableInTouchMode(false);
                                        }
                                        else {
                                            // A focus loss while in search mode is answered by a
                                            // queued message, so the refocus runs after the
                                            // current focus change has finished.
                                            Message msg = new Message();
                                            msg.obj = v;
                                            searchMemberModeHandler.sendMessage(msg);
                                        }
                                    }// else if (!hasFocus) {
                                }//if (!guardOn) {
                            }
                        });

                try {
                    // Any earlier header is removed first so the list never holds two profile
                    // headers.
                    if (mDrawerList.findViewById(R.id.leftmenuheader) != null)
                        mDrawerList.removeHeaderView(mDrawerList.findViewById(R.id.leftmenuheader));
                    mDrawerList.addHeaderView(lsmHeaderView);
                }
                //try
                catch (Exception xxx) {
                }


                ((TextView) mDrawerList.findViewById(R.id.editb))
                        .setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // show profile edit screen
                                final LayoutInflater inflater = (LayoutInflater) getSystemService
                                        (Context.LAYOUT_INFLATER_SERVICE);

                                AtrafModalView newWebView = new AtrafModalView(AtrafMain.this,
                                        inflater.inflate(R.layout.modalwebview, null));
                                ((WebView) newWebView.view.findViewById(R.id.modalWebViewContent)).getSettings().setJavaScriptEnabled(true);
                                ((WebView) newWebView.view.findViewById(R.id.modalWebViewContent)).setWebViewClient(new WebViewClient() {
                                    // The first finished page is the initial edit form. Every
                                    // later finish follows a navigation inside it, and then the
                                    // profile is reloaded so the drawer header shows the changes.
                                    int pageLoadCount = 0;

                                    @Override
                                    public void onPageStarted(WebView view, java.lang.String url, Bitmap favicon) {
                                        // When the connection check fails, the new navigation is
                                        // undone.
                                        if (!checkNetworkConnection(true)) {
                                            view.goBack();
                                        }
                                    }//public void onPageStarted(WebView view, java.lang.String url, Bitmap favicon) {

                                    @Override
                                    public void onPageFinished(WebView view, String url){
                                        if (pageLoadCount > 0) {
                                            setLeftSliderMenu(true);
                                        }
                                        pageLoadCount ++;
                                    }//public void onPageFinished(WebView view, String url){
                                });
                                newWebView.setData(R.id.webViewTitleView, ((currentLanguage.compareTo("EN") == 0)?"Account Settings":"עדכון פרטי חשבון"), null);
                                ((WebView) newWebView.view.findViewById(R.id.modalWebViewContent)).clearView();
                                // The modal is shown only when online; otherwise nothing is loaded
                                // or shown.
                                if (checkNetworkConnection(true)) {
                                    ((WebView) newWebView.view.findViewById(R.id.modalWebViewContent)).loadUrl
                                                    (String.format(atst.get("profile:urleditacct"), mswStr, mcStr));
                                    newWebView.showModal();
                                }
                            }
                        });



                final TextView atrafExtraButton = new TextView(this);
                // Left margin 10dp, right margin 115dp, top and bottom margins 5dp each.
                atrafExtraButton.setLayoutParams(new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
                atrafExtraButton.setTextColor(0xff000000);
                atrafExtraButton.setGravity(Gravity.CENTER);
                atrafExtraButton.setTypeface(tfAlmoniRegular);
                atrafExtraButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);

                atrafExtraButton.setBackground(getResources().getDrawable(R.drawable.extrabttnbg));


                ((FrameLayout.LayoutParams) (atrafExtraButton.getLayoutParams())).leftMargin = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics());
                ((FrameLayout.LayoutParams) (atrafExtraButton.getLayoutParams())).rightMargin = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 115, getResources().getDisplayMetrics());
                ((FrameLayout.LayoutParams) (atrafExtraButton.getLayoutParams())).topMargin = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, getResources().getDisplayMetrics());
                ((FrameLayout.LayoutParams) (atrafExtraButton.getLayoutParams())).bottomMargin = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, getResources().getDisplayMetrics());

                // The label depends on datingType 0 versus any other value, and on whether the
                // language is HE.
                atrafExtraButton.setText((datingType == 0)?((currentLanguage.compareTo("HE") == 0)?"אטרף אקסטרה":"atraf extra"):((currentLanguage.compareTo("HE") == 0)?"מנוי פרסומי":"promotional subscription"));

                final ImageView notifSoundSwitchButton = new ImageView(this);
                // 50dp wide, pinned to the bottom right of the sound row.
                FrameLayout.LayoutParams nsblp = new FrameLayout.LayoutParams((int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, getResources().getDisplayMetrics()), ViewGroup.LayoutParams.FILL_PARENT);
                nsblp.gravity = Gravity.BOTTOM|Gravity.RIGHT;
                nsblp.rightMargin = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics());
                nsblp.bottomMargin = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, getResources().getDisplayMetrics());

                notifSoundSwitchButton.setLayoutParams(nsblp);
                notifSoundSwitchButton.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                notifSoundSwitchButton.setImageResource(R.drawable.switchimg);
                // Shows the current sound alert state when the drawer is built.
                notifSoundSwitchButton.setSelected(soundAlertFlag);
                notifSoundSwitchButton.setTag("notifSwitch");



                mDrawerList.setAdapter(new ArrayAdapter<LSMenuItem>(this, R.layout.leftmenucell, R.id.lsmitemtxtid, items) {
                    int imgMargin = -1;
                    int txtMargin = -1;

                    @Override
                    public View getView(int position, View convertView, ViewGroup parent) {
                        View cview = super.getView(position, convertView, parent);
                        final LSMenuItem item = getItem(position);
                        try {
                            if (cview != null) {
                                // A typeface is set only on freshly inflated rows; recycled rows
                                // already have it.
                                if (convertView == null) {
                                    ((TextView) (cview.findViewById(R.id.lsmitemtxtid))).setTypeface(tfAlmoniRegular);
                                    ((TextView) (cview.findViewById(R.id.cellHeaderText))).setTypeface(tfAlmoniRegular);
                                }

                                ((ImageView) (cview.findViewById(R.id.lsmitemimgid))).setVisibility(View.VISIBLE);

                                int i2 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics());
                                // The drawer container's background must be a ColorDrawable.
                                // Otherwise the cast throws, the catch swallows it, and the row is
                                // left only partly styled.
                                int bgColor = ((ColorDrawable)(mainView.findViewById(R.id.drawercontainer).getBackground())).getColor();
                                int ImageVisibility = View.VISIBLE;
                                int textleftMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40, getResources().getDisplayMetrics());
                                // Items in the first group (extra, favorites, friends, commercial,
                                // chat, speaker) use the app color. That is adapter positions 0 to
                                // 5, or 0 to 4 when the chat entry has been removed. The removal
                                // of events on EN happens later in the list, so it does not shift
                                // this bound.
                                if (position < (6-((ATRAF_GIRLS == true)?1:0))) {
                                    bgColor = getResources().getColor(R.color.appcolor);
                                }

                                cview.setBackgroundColor(bgColor);

                                ((ImageView) (cview.findViewById(R.id.lsmitemimgid))).setVisibility(ImageVisibility);
                                ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) (((TextView) (cview.findViewById(R.id.lsmitemtxtid))).getLayoutParams());
                                mlp.leftMargin = textleftMargin;


                                if (item.imageResId == R.drawable.extra3) {
                                    ((TextView) (cview.findViewById(R.id.lsmitemtxtid))).setTextColor(0xff000000);
                                } else {
                                    ((TextView) (cview.findViewById(R.id.lsmitemtxtid))).setTextColor(Color.parseColor("#ffffff"));
                                }

                                // Rows are recycled, so only one live view may carry the boost id.
                                // The old holder loses it and hands its disabled overlay to the
                                // row now showing Boost.
                                if (item.imageResId == R.drawable.boost2) {
                                    ViewGroup boostCell = (ViewGroup)(mDrawerList.findViewById(R.drawable.boost2));
                                    if (boostCell != null) {
                                        if (boostCell != cview) {
                                            boostCell.setId(0);
                                            View disabledItem = boostCell.findViewWithTag("disabledItem");
                                            if (disabledItem != null) {
                                                boostCell.removeView(disabledItem);
                                                ((ViewGroup)cview).addView(disabledItem);
                                            }
                                        }
                                    }
                                    cview.setId(R.drawable.boost2);

                                }

                                ((TextView) (cview.findViewById(R.id.lsmitemtxtid))).setText(item.text);
                                ((ImageView) (cview.findViewById(R.id.lsmitemimgid))).setImageResource(item.imageResId);

                                // The extra row hides its own text and icon and shows the shared
                                // button instead.
                                if (item.imageResId == R.drawable.extra3) {
                                    ((TextView) (cview.findViewById(R.id.lsmitemtxtid))).setText("");
                                    ((ImageView) (cview.findViewById(R.id.lsmitemimgid))).setImageDrawable(null);

                                    // There is one shared extra button. It is moved into whichever
                                    // row shows the extra item and is taken back out of a recycled
                                    // row that now shows something else.
                                    if (atrafExtraButton.getParent() != null) {
                                        ((ViewGroup) (atrafExtraButton.getParent())).removeView(atrafExtraButton);
                                    }
                                    ((ViewGroup)cview).addView(atrafExtraButton);
                                }
                                else {
                                    if (atrafExtraButton.getParent() == cview) {
                                        ((ViewGroup)cview).removeView(atrafExtraButton);
                                    }

                                }

                                if (item.imageResId == R.drawable.notifsound) {
                                    ((FrameLayout.LayoutParams) (cview.findViewById(R.id.lsmitemtxtid).getLayoutParams())).leftMargin = imgMargin;
                                    cview.findViewById(R.id.lsmitemimgid).setVisibility(View.GONE);
                                    // Same single-owner rule as the extra button: the sound switch
                                    // lives only in the row showing the notification sound item.
                                    if (notifSoundSwitchButton.getParent() != null) {
                                        ((ViewGroup) (notifSoundSwitchButton.getParent())).removeView(notifSoundSwitchButton);
                                    }
                                    ((ViewGroup)cview).addView(notifSoundSwitchButton);
                                }
                                else {
                                    if (notifSoundSwitchButton.getParent() == cview) {
                                        ((ViewGroup)cview).removeView(notifSoundSwitchButton);
                                    }

                                }

                            }//if (cview != null) {
                            // Content and header rows share one layout; each type shows one frame
                            // and hides the other.
                            if ((item.cellType == LSMenuItem.contentsCell) || (item.cellType == LSMenuItem.contentsCellNoIcon)) {
                                // Margins are captured once from the first content row. By then
                                // the text margin has already been set to 40dp above, so txtMargin
                                // is 40dp in pixels, e.g. 80 at density 2.0. imgMargin keeps the
                                // layout's own value.
                                if (imgMargin == -1) {
                                    imgMargin = ((FrameLayout.LayoutParams) (cview.findViewById(R.id.lsmitemimgid).getLayoutParams())).leftMargin;
                                    txtMargin = ((FrameLayout.LayoutParams) (cview.findViewById(R.id.lsmitemtxtid).getLayoutParams())).leftMargin;
                                }
                                if (item.cellType == LSMenuItem.contentsCell) {
                                    ((FrameLayout.LayoutParams) (cview.findViewById(R.id.lsmitemtxtid).getLayoutParams())).leftMargin = txtMargin;
                                    cview.findViewById(R.id.lsmitemimgid).setVisibility(View.VISIBLE);
                                } else {
                                    ((FrameLayout.LayoutParams) (cview.findViewById(R.id.lsmitemtxtid).getLayoutParams())).leftMargin = imgMargin;
                                    cview.findViewById(R.id.lsmitemimgid).setVisibility(View.GONE);
                                }
                                // Content rows stay non-clickable so the list delivers their taps
                                // to onItemClick. Header rows are made clickable, which keeps the
                                // row itself from passing taps to the list.
                                cview.setClickable(false);
                                cview.findViewById(R.id.cellHeaderFrame).setVisibility(View.GONE);
                                cview.findViewById(R.id.cellContentsFrame).setVisibility(View.VISIBLE);
                            }
                            else if ((item.cellType == LSMenuItem.headerCell) || (item.cellType == LSMenuItem.headerEmptyCell)) {
                                cview.setClickable(true);
                                ((TextView)(cview.findViewById(R.id.cellHeaderText))).setText(item.text);

                                // An empty header cell hides its image and divider and keeps only
                                // the spacing.
                                if (item.cellType == LSMenuItem.headerCell) {
                                    ((ImageView) (cview.findViewById(R.id.cellHeaderImage))).setImageResource(item.imageResId);
                                    cview.findViewById(R.id.headerDivider).setVisibility(View.VISIBLE);
                                }
                                else {
                                    ((ImageView) (cview.findViewById(R.id.cellHeaderImage))).setImageDrawable(null);
                                    cview.findViewById(R.id.headerDivider).setVisibility(View.GONE);
                                }

                                cview.findViewById(R.id.cellHeaderFrame).setVisibility(View.VISIBLE);
                                cview.findViewById(R.id.cellContentsFrame).setVisibility(View.GONE);
                            }


                        } //try
                        catch (Exception xxx) {
                        }

                        // The row is returned even when styling failed part way.
                        return cview;
                    }//public View getView(int position, View convertView, ViewGroup parent) {
                }); //mDrawerList.setAdapter
                mDrawerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> arg0, View arg1,
                                            int arg2, long arg3) {
                        try {
                            // The header view makes getAdapter return a wrapped adapter, so
                            // position 0 is the profile header and the other positions map onto
                            // items through that wrapper.
                            if (arg2 == 0) {
                                AtrafModalView profileView = AtrafModalView.createMemberProfileView(AtrafMain.this, (String)personalData.getData(0, "membername"),
                                        (String)personalData.getData(0, "profileUrl"), "personal_profile");
                                profileView.showModal();
                            }
                            else {
                                LSMenuItem item = (LSMenuItem) (mDrawerList.getAdapter().getItem(arg2));
                                item.performAction();
                            }
                        }
                        //try
                        catch (Exception xxx){

                        }
                    }
                });

            }

            // Runs on every call without a profile reload, including right after the first build,
            // so the header shows the latest data.
            if (personalData != null) {

                ((TextView) mDrawerList.findViewById(R.id.profileNick)).setText((String) (personalData.getData(0, "membername")));
                ((TextView) mDrawerList.findViewById(R.id.profileNick)).setTypeface(tfAlmoniBlack);
                ((TextView) mDrawerList.findViewById(R.id.profileLocation)).setText((String) (personalData.getData(0, "regionName")));
                ((TextView) mDrawerList.findViewById(R.id.profileLocation)).setTypeface(tfAlmoniRegular);

                // A missing or non-Drawable image leaves the previous picture in place.
                try {
                    ((ImageView) mDrawerList.findViewById(R.id.profilePic)).setImageDrawable((Drawable) (personalData.getData(0, "personalImage")));
                } //try
                catch (Exception xxx) {
                }
            }
        } //else if (loadProfile) {
    }

}
