/*
 * Runs a chat screen with one member: it inflates the layout, loads and parses the conversation
 * page from chatURL through PageLoader on a pool thread, and binds the parsed rows in
 * pgLoader.elementsObj to a SimpleAdapter whose getView and ViewBinder draw bubbles, arrows, photo
 * grids and audio players. Outgoing text, photos and recordings are appended as provisional rows
 * and queued in SendMessageProc under their row index. SendMessageProc sends them one at a time
 * under a lock, and each reload calls checkPendingMessages, which matches queued rows against
 * server rows by getMsgHash and sends the next one. A five-second timer resumes sending after a
 * reconnect and polls for new messages, while the options panel reuses the measured keyboard
 * height. The lifecycle is constructor, then show() to attach and load, then the list detach
 * callback, which stops timers and leaves pending sends in the cached page.
 */
package com.ixranix.android.atraf;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.hardware.Camera;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

/**
 * Receives list attach, detach and size callbacks from MyListView, the photo-taken callback from
 * AtrafPhotoManager and the active-message callback from AtrafAudioMessage. These are wired in the
 * constructor, in takePicAction and in setAdapter respectively.
 */
public class AtrafChatView implements MyListView.Listener, AtrafPhotoManager.Listener, AtrafAudioMessage.AudioMessageListener {
	ViewGroup chatView;
	private EditText chatMsgTextView;
	private MyListView messageList;
	private WebView msgWebView;
	LayerDrawable bgImage;
	/**
	 * Decoded images keyed by their URL. Every async image load in this class fills it, and it is
	 * emptied when the list detaches, so a reopened chat fetches its images again.
	 */
	HashMap<String, Drawable> imageCache;
	SendMessageProc sendMessageProc;
	/**
	 * True for 500 ms after displayOptionsView runs, so repeated taps inside that window are
	 * ignored.
	 */
	private boolean optionsButton_DelayGuard_On;
	private PageLoader pgLoader;
	private Timer checkNewMessageTimer;
	/**
	 * Polled by the new-message timer. The two %s slots are filled once in the constructor with
	 * the host's mswStr and mcStr, and the response body is parsed as an integer count.
	 */
	private String checkMsgURL = "https://iphone.chatservice.example/messages/getNewMessagesNumber.aspx?a=%s&b=%s&uid=UIDREQUEST";
	/**
	 * Count from the last poll. While it is above zero, the next parsed page is kept only if its
	 * first row carries a newmessage value, and the count is reset to zero at that check.
	 */
	private int numNewMessages;
	public String nickName;
	/**
	 * Online state passed in by the caller before show(): 1 paints the online bar green, and any
	 * other value paints it translucent white.
	 */
	public int isOnline = -1;
	public Drawable memberDrawable = null;
	private String chatURL;
	private int memTakePicActionId = -1;
	float memBgImageHeight = -1;
	/**
	 * Keyboard height in pixels. 0 means not yet known, -1 means displayOptionsView has opened the
	 * keyboard to measure it, and a positive value is the measured height used for the options
	 * panel.
	 */
	private int kbHeight;
	/**
	 * Height of chatView the first time the list reports a size change, -1 before that. Later
	 * heights below it mean the keyboard is covering part of the window.
	 */
	private int fullHeight;
	/**
	 * Taken from the profileLink query on the first successful load and sent with every photo and
	 * audio upload.
	 */
	String membercode;
	private String sendAlbumPicLink;
	/**
	 * True from the start of LoadChatView until its parse result is handled. The timer reads it to
	 * reload once the network comes back.
	 */
	boolean loadChatViewRequest;
	MyProgBar imageLoaderProgressBar;
	SendButtonAnimation sendBttnAnim;
	Context context;
	private RelativeLayout optionsView;
	private PageLoader.asyncParse bgProcess;
	private String httpProtocol;
	private AnimatorSet recFlashAnim2;
	/**
	 * While true, recFlashAnim2 restarts itself each time it ends, so the recording background
	 * keeps pulsing until a release clears the flag.
	 */
	private boolean recFlashAnimFlag2;
	/**
	 * Attachment thumbnail sizes in dp, multiplied by density when cells are built: 60 for private
	 * pictures, 100 for phone photos and 150 for selfies.
	 */
	private final float picWidthPrivate = 60.0f;
	private final float picWidthCell = 100.0f;
	private final float picWidthSelfie = 150.0f;
	private final float picWidthProfile = 40.0f;
	private String messagesArchiveShowButtonLink;
	private String deleteArchivedMessages;
	/**
	 * Rows from the message archive, already reversed into display order. Once set, every later
	 * load prepends them, and the archive header is no longer offered.
	 */
	private ArrayList<HashMap<String, Object>> archivedMsgArr;
	private TextView loadArchiveView;
	/**
	 * Index 0 holds the normal arrow and index 1 the highlighted one; both are painted in the
	 * constructor.
	 */
	private BitmapDrawable[] rarr_bmpd, larr_bmpd;
	private float density = 1;
	private String bgImageURL;
    /**
     * Set when a reload is triggered by an incoming message, so the timer skips its next server
     * poll. It is cleared when the poll counter wraps.
     */
    private boolean supressTimerReload;
    AudioMessageSendButton audioMessageSendButton;
    /**
     * Audio message that last reported itself through onAudioMessage. getView reuses it for the
     * row whose position equals its audio id, so playback state survives rebinding.
     */
    AtrafAudioMessage activeAudioMessage;

    /**
     * Builds the whole view tree up front but does not attach it; show() adds it to the activity
     * and starts loading. The context must be an AtrafMain activity, since it is cast to that type
     * throughout.
     */
    public AtrafChatView(Context context, String chatURL) {
		this.context = context;
		this.chatURL = chatURL;
		numNewMessages = 0;
		fullHeight = -1;
		membercode = null;
		sendAlbumPicLink = null;
		activeAudioMessage = null;
		optionsButton_DelayGuard_On = false;
		sendMessageProc = new SendMessageProc();
		loadChatViewRequest = false;
		httpProtocol = null;
		// Display density scales dp sizes for thumbnails and the progress strip; for example, 60
		// dp becomes 180 px at density 3.
		density  = context.getResources().getDisplayMetrics().density;
		supressTimerReload = false;
		
		imageLoaderProgressBar = new MyProgBar(context);
		rarr_bmpd = new BitmapDrawable[2]; //Normal and highlighted arrow images
		larr_bmpd = new BitmapDrawable[2];
		imageCache = new HashMap<String, Drawable>();
		bgImageURL = null;

		// Fills the poll URL once. A context that is not an AtrafMain fails here with a
		// ClassCastException.
		checkMsgURL = String.format(checkMsgURL, ((AtrafMain) context).mswStr, ((AtrafMain) context).mcStr);

		LayoutInflater inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflated without a parent, so layout params on the root are not applied until show()
		// adds it to the activity.
		chatView = (RelativeLayout) inflater.inflate(R.layout.atrafchatview, null);

		AtrafMain.setBackButtonImage(context, chatView.findViewById(R.id.webViewBackButton));
		
		((TextView) chatView.findViewById(R.id.nick)).setTypeface(AtrafMain.tfAlmoniRegular);

		/* setup recording background animation */
		((ImageView) chatView.findViewById(R.id.bgRecAnim)).setImageDrawable(context.getResources().getDrawable(R.drawable.rdrecbg));
		// Loaded from an animator resource and aimed at the recording background image. The
		// listener below turns the one-shot set into a loop controlled by recFlashAnimFlag2.
		recFlashAnim2 = (AnimatorSet) AnimatorInflater.loadAnimator(context, R.animator.recanim2);
		recFlashAnim2.setTarget(chatView.findViewById(R.id.bgRecAnim));
		recFlashAnim2.addListener(new Animator.AnimatorListener() {
			@Override
			public void onAnimationStart(Animator animation) { }
			@Override
			public void onAnimationRepeat(Animator animation) { }
			@Override
			public void onAnimationEnd(Animator animation) {
				// Restarting from onAnimationEnd gives an endless loop. The release handler clears
				// the flag before calling end(), so that end does not start it again.
				if (recFlashAnimFlag2) animation.start();
			}
			@Override
			public void onAnimationCancel(Animator animation) { }
		});

		/* shrink the option buttons if both don't fit the screen width */
		ViewGroup.LayoutParams[] lpOptBttns = { /* [0] = selfieB, [1] = albumB */
				((TextView) chatView.findViewById(R.id.selfieB)).getLayoutParams(),
				((TextView) chatView.findViewById(R.id.albumB)).getLayoutParams() };
		// Width is taken from the selfie button's background drawable, because the buttons have
		// not been measured yet. Both buttons are assumed to share this width.
		float w = ((TextView) chatView.findViewById(R.id.selfieB)).getBackground()
				.getIntrinsicWidth();

		// Two buttons plus 40 px of space each. Example: w = 300 on a 600 px screen gives wf = 680
		// and adjust = 40, so each button is set to 260 px wide.
		float wf = (w + 40) * 2;
		float sw = (float) context.getResources().getDisplayMetrics().widthPixels;
		
		if (wf > sw) {
			float adjust = (wf - sw) / 2;
			lpOptBttns[0].width = (int) (w - adjust);
			lpOptBttns[1].width = (int) (w - adjust);
		}
		((TextView) chatView.findViewById(R.id.selfieB)).getBackground().setLevel(1);
		
		// Both option buttons route to takePicAction with their own view id, which selects selfie
		// or album handling.
		chatView.findViewById(R.id.selfieB).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				takePicAction(v.getId());
			}
		});
		chatView.findViewById(R.id.albumB).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				takePicAction(v.getId());
			}
		});

		((TextView) chatView.findViewById(R.id.albumB)).setTypeface(AtrafMain.tfAlmoniBlack);
		((TextView) chatView.findViewById(R.id.albumB)).setText(((AtrafMain) context).atst.get("general:albumchoose"));
		((TextView) chatView.findViewById(R.id.selfieB)).setText(((AtrafMain) context).atst.get("general:takeselfie"));
		((TextView) chatView.findViewById(R.id.selfieB)).setTypeface(AtrafMain.tfAlmoniBlack);

		chatView.findViewById(R.id.chatSendButton).setSelected(true);
		((TextView) chatView.findViewById(R.id.chatMsgTextView)).setTypeface(AtrafMain.tfAlmoniRegular);
		
        // The options panel starts collapsed at height 0. displayOptionsView and
        // onMyListViewSizeChanged later set it to the keyboard height so it takes the keyboard's
        // place.
        optionsView = (RelativeLayout) chatView.findViewById(R.id.optionsView);
        optionsView.getLayoutParams().height = 0;
		optionsView.requestLayout();
		
		((TextView) optionsView.getChildAt(0)).setText(((AtrafMain) context).atst.get("general:attprivpics"));
		
		((HorizontalScrollView) optionsView.getChildAt(1)).setHorizontalScrollBarEnabled(false);

		/* setup chatbox view */
		chatMsgTextView = (EditText) chatView.findViewById(R.id.chatMsgTextView);
		chatMsgTextView.setSoundEffectsEnabled(false);
		// Tapping the text box hides the options panel and resets the option button icon to level
		// 0, the level displayOptionsView uses for the closed state.
		chatMsgTextView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				optionsView.setVisibility(View.INVISIBLE);
				((ImageView) chatView.findViewById(R.id.chatOptionButton)).getDrawable().setLevel(0);
			}
		});

		// Stays disabled until the text box holds non-blank text; the watcher below enables it.
		chatView.findViewById(R.id.chatSendButton).setEnabled(false);
		// Flips the send button only on a change between blank and non-blank text, checked against
		// the button's enabled state, so further typing does not animate it again.
		class ChatMsgTextViewWatcher implements TextWatcher {
			boolean noPrefixWhiteSpace = false;

			public ChatMsgTextViewWatcher() {
			}

			@Override
			public void afterTextChanged(Editable s) {
				if (s.toString().trim().length() != 0
						&& !chatView.findViewById(R.id.chatSendButton).isEnabled()) {
					sendBttnAnim.animate(new Runnable() {
						@Override
						public void run() { }
					});
					/* Enable sendChatMsgButton */
					chatView.findViewById(R.id.chatSendButton).setEnabled(true);
					// With text present, the send button replaces the audio record button in the
					// same spot.
					chatView.findViewById(R.id.audioSendButton).setVisibility(View.INVISIBLE);
					chatView.findViewById(R.id.chatSendButton).setVisibility(View.VISIBLE);
				} else if (s.toString().trim().length() == 0
						&& chatView.findViewById(R.id.chatSendButton).isEnabled()) {
					/* Disable send button */
					final Runnable validatedEmptyTextView = new Runnable() {
						@Override
						public void run() {
							sendBttnAnim.animate(new Runnable() {
								@Override
								public void run() { }
							});
							chatView.findViewById(R.id.chatSendButton).setEnabled(false);
						}
					};
					
					// Disables only if the text is still blank 100 ms later, so a brief empty
					// state, such as while the text is being replaced, does not animate the
					// button.
					chatView.postDelayed(new Runnable() {
						@Override
						public void run() {
							if (chatMsgTextView.getText().toString().trim().length() == 0) {
								validatedEmptyTextView.run();
							}
						}
					}, 100);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) { }
		}

		((EditText) chatView.findViewById(R.id.chatMsgTextView)).addTextChangedListener(new ChatMsgTextViewWatcher());
		if (((AtrafMain) context).currentLanguage.compareTo("EN") == 0) {
		}
		/* Adjust size of buttons */
		chatView.post(new Runnable() {
			@Override
			public void run() {
				// Runs after the first layout, when the text box has a real height. Example: a 100
				// px text box with an 8 px bottom margin makes the send, audio and option buttons
				// 116 x 116 px.
				int margin = 2*((RelativeLayout.LayoutParams) chatView.findViewById(R.id.chatMsgTextView)
						.getLayoutParams()).bottomMargin;
				chatView.findViewById(R.id.chatSendButton).getLayoutParams().height = chatView.findViewById(
						R.id.chatMsgTextView).getHeight()
						+ margin;
				chatView.findViewById(R.id.chatSendButton).getLayoutParams().width = chatView.findViewById(
						R.id.chatSendButton).getLayoutParams().height;
				chatView.findViewById(R.id.audioSendButton).getLayoutParams().width = chatView.findViewById(
						R.id.chatSendButton).getLayoutParams().width;
				chatView.findViewById(R.id.audioSendButton).getLayoutParams().height = chatView.findViewById(
						R.id.chatSendButton).getLayoutParams().height;
				chatView.findViewById(R.id.chatOptionButton).getLayoutParams().width = chatView.findViewById(
						R.id.chatSendButton).getLayoutParams().width;
				chatView.findViewById(R.id.chatOptionButton).getLayoutParams().height = chatView.findViewById(
						R.id.chatOptionButton).getLayoutParams().width;
				chatView.requestLayout();
			}
		});

		chatMsgTextView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) { }
		});

		/* Set text Gravity */
		int gravity = ((AtrafMain) context).currentLanguage.compareTo("HE") == 0 ? Gravity.RIGHT
				: Gravity.LEFT;
		chatMsgTextView.setGravity(gravity);

		msgWebView = (WebView) chatView.findViewById(R.id.msgWebView);

		messageList = (MyListView) chatView.findViewById(R.id.messageList);
		// Registers this object for MyListView's attach, detach and size-change callbacks, which
		// set the background, tear down and measure the keyboard.
		messageList.setMyListViewListener(this);
		
		/* Add an empty footer to keep space between the loaded messages and the send box */
		View footerView = new View(context);
		// Unselectable 16 px spacer below the last message.
		footerView.setMinimumHeight(16);
		footerView.invalidate();
		messageList.addFooterView(footerView, null, false);
		
		messageList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> l, View v, int position, long id) {
				// Rows in pgLoader are counted without the archive header, so the header count is
				// subtracted. With the header present, list position 5 maps to row 4.
				showSaveDeleteDialog(position - messageList.getHeaderViewsCount(), v);
				return true;
			}
		});

		try {
			// Header row that loads the archive on a quick tap, and offers to delete it after a
			// one-second hold or a horizontal swipe.
			loadArchiveView = new TextView(context) {
				// point holds the x of the gesture start and end, and pointY the matching y
				// values; -1 in point means not yet recorded.
				float[] point = { -1, -1 };
				float[] pointY = { 0, 0 };
				Timer longClickTimer = null;
				// Created on the UI thread, so the long-press timer can reach the UI through it.
				// Any message opens the delete-archive prompt.
				Handler h = new Handler() {
					@Override
					public void dispatchMessage(Message msg) {
						 actionDeleteArchive(true);
					}
				};
				@Override
	            protected void onSizeChanged(int w, int h, int oldw, int oldh) {
	                // The rounded background needs the final size, so it is built only once both
	                // dimensions are positive.
	                if (w > 0 && h > 0) {
	                    setBackground(AtrafMain.rcButton(this, 0xFF333333, 10, 10));
	                }
				}
				@Override
				public boolean onTouchEvent(MotionEvent mev) {
					if ((mev.getActionMasked() & MotionEvent.ACTION_DOWN) == 0) {
						// A release cancels a running long-press timer. The other events start a
						// one-second timer if none is running, and when it fires the handler opens
						// the delete-archive prompt.
						if ((mev.getActionMasked() & MotionEvent.ACTION_UP) == MotionEvent.ACTION_UP) {
							if (longClickTimer != null) {
								longClickTimer.cancel();
								longClickTimer.purge();
								longClickTimer = null;
							}
						} else {
							if (longClickTimer == null) {
								longClickTimer = new Timer();
								longClickTimer.schedule(new TimerTask() {
									@Override
									public void run() {
		                                h.sendEmptyMessage(0);
									}
								}, 1000);
							}
						}
					}

					// The first event of a gesture stores its start position and the release
					// stores the end position, so the check below sees both only after a full
					// press and release.
					if ((mev.getAction() & MotionEvent.ACTION_DOWN) == 0 && point[0] < 0) {
						point[0] = mev.getX();
						point[1] = -1;
						pointY[0] = mev.getY();
					} else if ((mev.getAction() & MotionEvent.ACTION_UP) == MotionEvent.ACTION_UP
							&& point[0] > -1 && point[1] < 0) {
						point[1] = mev.getX();
						pointY[1] = mev.getY();
					}

					if (point[0] > -1 && point[1] > -1) {
						// A horizontal move of more than 50 px with less than 100 px of vertical
						// drift counts as a swipe and opens the delete prompt. Example: start
						// (100, 40) and end (180, 60) is a swipe.
						if (Math.abs(point[1] - point[0]) > 50 && Math.abs(pointY[1] - pointY[0]) < 100) {
							if (longClickTimer != null) {
								longClickTimer.cancel();
								longClickTimer.purge();
								longClickTimer = null;
							}
                            h.sendEmptyMessage(0);
							point[0] = point[1] = -1;
							return true;
						}
						point[0] = point[1] = -1;
					}
					
					// A release within half a second of the press is a tap. The text acts as a
					// guard: it is cleared here, so a second tap during loading finds it empty and
					// does nothing.
					if ((mev.getActionMasked() & MotionEvent.ACTION_UP) == MotionEvent.ACTION_UP && (mev.getEventTime() - mev.getDownTime()) / 1000.0f < 0.5f) {
						if (getText().length() != 0) {
							setText("");
							AnimationDrawable loadingIndicator = AtrafMain.createLoadingIndicatorDrawable(context, 10.0);
							Drawable[] d = { loadingIndicator };
							int inset = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, context.getResources().getDisplayMetrics());
							// Centres the indicator: the vertical inset is 20 dp, and the
							// horizontal inset leaves a 20 dp-wide slot. Example: width 400 px and
							// inset 60 px give 170 px on each side.
							int lw_inset = (getWidth() - inset) / 2;
							LayerDrawable withInd = new LayerDrawable(d);
							withInd.setLayerInset(0, lw_inset, inset, lw_inset, inset);
							setBackground(withInd);
							loadingIndicator.start();
							
							/* handle load message archive event */
							loadArchive();
						}
					}
					// Consumes every event, so the list does not also treat the header as a
					// clickable row.
					return true;
				}
			};
			// Uses AbsListView params because the view is added to the list as a header; it is 60
			// dp tall.
			loadArchiveView.setLayoutParams(new AbsListView.LayoutParams(
					AbsListView.LayoutParams.MATCH_PARENT, (int) TypedValue.applyDimension(
							TypedValue.COMPLEX_UNIT_DIP, 60, context.getResources()
									.getDisplayMetrics())));
			loadArchiveView.setGravity(Gravity.CENTER);
			loadArchiveView.setTextSize(20);
			loadArchiveView.setTypeface(AtrafMain.tfAlmoniRegular);
			loadArchiveView.setText(((AtrafMain)context).currentLanguage.compareTo("HE") == 0 ? "טען הודעות ארכיון" : "Load Archived Messages");
			loadArchiveView.setTextColor(Color.WHITE);
		} catch (Exception e) {
			// If building the header fails, the error text is shown and loadArchiveView stays
			// null.
			Toast.makeText(context, e.toString(), Toast.LENGTH_LONG).show();
		}

		chatView.findViewById(R.id.chatOptionButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				displayOptionsView();
			}
		});

		chatView.findViewById(R.id.chatSendButton).setSoundEffectsEnabled(false);
		
		Handler playSound = new Handler() {
			@Override
			public void dispatchMessage(Message msg) {
				AtrafMain.playSound(context, "sendMsg");
			}
		};
		
		// Returns false so the click listener still runs. The sound is posted on release so it
		// plays after the touch is handled.
		chatView.findViewById(R.id.chatSendButton).setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_UP) {
					chatView.post(new Runnable() {
						@Override
						public void run() {
							AtrafMain.playSound(context, "sendMsg");
						}
					});
				}
				return false;
			}
		});
		
		chatView.findViewById(R.id.chatSendButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				sendMessage();
			}
		});

		// Colour table indexed by the loop counter: the right arrow uses index si and the left
		// arrow uses index si + 2.
		int[] arr_colors = {    Color.parseColor("#aeaeae"), // 0: Right arrow, normal
		                        Color.parseColor("#ffcc00"), // 1: Right arrow, highlighted
								Color.WHITE,                 // 2: Left arrow, normal
								Color.parseColor("#ffcc00")  // 3: Left arrow, highlighted
		                   };
		
		// Paints two square arrow bitmaps per side, si = 0 normal and si = 1 highlighted. The list
		// cells use them to point each bubble at its sender.
		for (int si = 0; si < 2; si++) {
			// Set arrow size in dp units
			int al = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, 
					context.getResources().getDisplayMetrics()); // size of arrow

			// The left arrow is a right triangle with its corner at the top-left, along the top
			// and left edges; the right arrow has its corner at the top-right.
			Path larrp = new Path();
			larrp.moveTo(0, 0);
			larrp.lineTo(al, 0);
			larrp.lineTo(0, al);
			larrp.lineTo(0, 0);
			larrp.close();
			Path rarrp = new Path();
			rarrp.moveTo(0, 0);
			rarrp.lineTo(al, 0);
			rarrp.lineTo(al, al);
			rarrp.lineTo(0, 0);
			rarrp.close();
			larr_bmpd[si] = new BitmapDrawable(context.getResources(), Bitmap.createBitmap(al, al, Bitmap.Config.ARGB_8888));
			rarr_bmpd[si] = new BitmapDrawable(context.getResources(), Bitmap.createBitmap(al, al, Bitmap.Config.ARGB_8888));

			larr_bmpd[si].setBounds(0, 0, al, al);
			rarr_bmpd[si].setBounds(0, 0, al, al);
			Canvas clarr = new Canvas(larr_bmpd[si].getBitmap());
			Canvas crarr = new Canvas(rarr_bmpd[si].getBitmap());
			Paint pr = new Paint();
			pr.setColor(arr_colors[si]);
			Paint pl = new Paint();
			pl.setColor(arr_colors[si+2]);
			pr.setStyle(Paint.Style.FILL_AND_STROKE);
			pl.setStyle(Paint.Style.FILL_AND_STROKE);
			clarr.drawPath(larrp, pl);
			crarr.drawPath(rarrp, pr);
		}
		
		FrameLayout l = (FrameLayout) chatView.findViewById(R.id.topbar);

		/* init button send button animation */
		sendBttnAnim = new SendButtonAnimation();
		setAudioMessageButton();
	}

	/**
	 * Acts only when there is no archive link or the link is the member details XML feed. With
	 * displayAlert set, the user is asked first, and a yes calls this method again with false.
	 * That call sends the delete request on a background thread, then on the UI thread clears the
	 * archive state, drops the header and reloads the chat.
	 */
	private void actionDeleteArchive(boolean displayAlert) {
		/* handle delete archive events */
		if (messagesArchiveShowButtonLink == null || messagesArchiveShowButtonLink.contains("memberDetailsMessagesXML")) {
            	// Built here on the UI thread so that its dispatch, triggered from the worker
            	// thread below, touches views on the UI thread.
            	final Handler deleteArchiveHandler = new Handler() {
        			@Override
        			public void dispatchMessage(Message msg) {
        				try {
        					deleteArchivedMessages = null;
        					messagesArchiveShowButtonLink = null;
                            // A header count of 1 means the archive header is the only header
                            // present.
                            if (messageList.getHeaderViewsCount() == 1) {
                            	messageList.removeHeaderView(loadArchiveView);
                            	loadArchiveView.setBackground(null);
                            }
                            LoadChatView(null);
        				} catch (Exception e) {
            		    	Toast.makeText(context, e.toString(), Toast.LENGTH_LONG).show();
        				}
        			}
        		};
            	
	            if (displayAlert) {
	            	AlertDialog deleteArchiveDialog = new AlertDialog.Builder(context).create();
	            	
	            	boolean isHebrew = ((AtrafMain)context).currentLanguage.compareTo("HE") == 0;
	    			DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
	    				@Override
	    				public void onClick(DialogInterface dialog, int which) {
	    					if (which == DialogInterface.BUTTON_POSITIVE) {
	    						try {
	    			                actionDeleteArchive(false);
	    						} catch (Exception e) { }
	    					}

	    				}
	    			};
	
	    			deleteArchiveDialog.setTitle((isHebrew ? "מחק הודעות ארכיון" : "Delete Archived Messages"));
	    			deleteArchiveDialog.setButton(DialogInterface.BUTTON_POSITIVE, ((AtrafMain) context).atst.get("general:yes"),
	    					clickListener);
	    			deleteArchiveDialog.setButton(DialogInterface.BUTTON_NEGATIVE, ((AtrafMain) context).atst.get("general:no"),
	    					clickListener);
	    			deleteArchiveDialog.setCanceledOnTouchOutside(true);
	    			deleteArchiveDialog.show();
	            } else {
					new Thread() {
    					@Override
    					public void run() {
    						// Blocking GET on a worker thread. The response is not checked before
    						// the handler resets the view.
    						PageLoader.sendSyncGet(deleteArchivedMessages);
    						deleteArchiveHandler.sendEmptyMessage(0);
    					}
                    }.start();
	            }
		}
	}
	
	/**
	 * Handles two kinds of archive. A link that is not the member details XML feed is shown as a
	 * page in the WebView with JavaScript on, made visible when loading finishes. The XML feed is
	 * parsed through LoadChatView as archive rows.
	 */
	private void loadArchive() {
		if (messagesArchiveShowButtonLink != null) {
            if (!messagesArchiveShowButtonLink.contains("memberDetailsMessagesXML")) {
                msgWebView.getSettings().setJavaScriptEnabled(true);
            	msgWebView.loadUrl(messagesArchiveShowButtonLink);
                msgWebView.setWebViewClient(new WebViewClient() {
                    @Override
                    public void onPageFinished(WebView view, String url) {
                        view.setVisibility(View.VISIBLE);
                    }
                });
                msgWebView.setWebChromeClient(new WebChromeClient() { });
            } else {
                LoadChatView("loadArchive");
            }
        }
	}

	/**
	 * Loads and parses the chat page on a pool thread, then rebuilds the list on the UI thread.
	 * senderData selects the mode: null reloads the chat; "loadArchive" fetches the archive link
	 * and stores its rows; "archiveScroll" reloads the chat and scrolls to the archive boundary.
	 * Any other text is a push notice, ignored unless it contains the current member name.
	 */
	public void LoadChatView(String senderData) {
		loadChatViewRequest = true;
		boolean loadArchive = false;
		int archiveScroll = 0;
		if (senderData != null && senderData.contains("loadArchive")) {
			loadArchive = true;
			senderData = null;
		}
		
		if (senderData != null && senderData.contains("archiveScroll")) {
			archiveScroll = 1;
			senderData = null;
		}
		final int farchiveScroll = archiveScroll;

		try {
			// Before the first load pgLoader is null, so the lookup throws and the push notice is
			// dropped.
			if (senderData != null && !senderData.contains((String) pgLoader.nrData.get("membername"))) return;
		} catch (Exception e) { return; }
		
		/* supress timer update if new message arrives */
		if (senderData != null) {
			// A push-driven reload makes the timer skip its next poll, since a fresh load is
			// already on the way.
			supressTimerReload = true;
		}
		
		// Request for PageLoader.asyncParse: the target URL, the GET method, the element whose
		// nodes become list rows, and the flag for collecting page-level values into nrData.
		HashMap<String, String> dict = new HashMap<String, String>();
		dict.put("target_url", !loadArchive ? chatURL : messagesArchiveShowButtonLink);
		dict.put("method", "get");
		dict.put("start_element", "message");
		dict.put("collect_nrdata", "yes");

		final boolean floadArchive = loadArchive;
		// Runs after each parse to rebind and scroll. msg.what is 1 only for the reload that
		// follows an archive load.
		final Handler loadHandler = new Handler() {
			@Override
			public void dispatchMessage(Message msg) {
				boolean fromCache = false;
				// A fromCache marker on the current page suppresses the scroll and is removed when
				// seen.
				if (pgLoader.nrData.get("fromCache") != null) {
					fromCache = true;
				}
				
				if (fromCache) pgLoader.nrData.remove("fromCache");
				
				setAdapter();
				
				/* hide loading page indicators */
				AtrafMain.showSegmentLoadingIndicator(chatView, false);
				// Hides the line loading indicator in the list footer if one is showing.
				if (messageList.getFooterViewsCount() > 0 && messageList.findViewWithTag("lineloadingindicator") != null) {
					FrameLayout lineLoadingIndicator = (FrameLayout) messageList.findViewWithTag("lineloadingindicator");
					if (lineLoadingIndicator.getVisibility() == View.VISIBLE) {
						AtrafMain.showSegmentLoadingIndicator(messageList, false);
						lineLoadingIndicator.setVisibility(View.INVISIBLE);
					}
				}
				
				if (!fromCache) {
					// After an archive load, the list stops at the last archive row, the boundary
					// with the current messages; 20 archive rows select position 19. Otherwise it
					// scrolls to the newest message.
					if (archivedMsgArr != null && archivedMsgArr.size() > 0 && msg.what == 1) {
						messageList.setSelection(archivedMsgArr.size() - 1);
					} else {
						messageList.setSelection(messageList.getCount() - 1);
					}
				}
			}
		};

		// onPostExecute runs on the UI thread. Every early return in it skips the reset of
		// loadChatViewRequest at its end.
		bgProcess = new PageLoader.asyncParse() {
			@Override
			protected void onPostExecute(PageLoader pageLoader) {
				try {
					// A poll found new messages, so the page is accepted only if its first parsed
					// row has a newmessage value.
					if (numNewMessages > 0) {
						/* check if the response from the server is the latest */
						numNewMessages = 0;
						if (pageLoader.getData(0, "newmessage") == null) return;
					}

					// The server offers a page instead of a chat. Input is disabled, the audio
					// button is removed, and the redirect or send-message page is shown in the
					// WebView, with the redirect preferred.
					if (pageLoader.nrData.get("sendMessageLink") != null || pageLoader.nrData.get("redirectUrl") != null) {
						/* Messaging is not available here, open the linked page instead. */
						chatMsgTextView.setEnabled(false);
						chatView.findViewById(R.id.audioSendButton).setVisibility(View.GONE);
						
						String s = pageLoader.nrData.get("redirectUrl") != null ? (String) pageLoader.nrData.get("redirectUrl") : (String) pageLoader.nrData.get("sendMessageLink");
						msgWebView.loadUrl(s);
						msgWebView.setWebViewClient(new WebViewClient() {
			                @Override
			                public void onPageFinished(WebView view, String url) {
		                		view.setVisibility(View.VISIBLE);
			                }
			            });
						return;
					}

					if (pageLoader.nrData.get("sendAlbumPicLink") != null) {
						sendAlbumPicLink = String.format("%s", (String) pageLoader.nrData.get("sendAlbumPicLink"));
						sendAlbumPicLink = null;
					}

					// Stops without touching the list when there is no loader, no page values, a
					// FAILED status or no send action URL. sendMessageAction is needed later to
					// post messages.
					if (pageLoader == null || (pageLoader != null && pageLoader.nrData == null)
							|| (pageLoader != null && pageLoader.nrData != null && pageLoader.nrData.get("requestStatus") != null && ((String) pageLoader.nrData.get("requestStatus")).compareTo("FAILED") == 0)
							|| pageLoader.nrData.get("sendMessageAction") == null) {
						return;
					}

					/* Process is ready to accept messages. */
					if (pageLoader.nrData.get("deleteArchivedMessages") != null) {
						deleteArchivedMessages = String.format("%s", (String) pageLoader.nrData.get("deleteArchivedMessages"));
					}
					
					// The archive header is offered only until the archive has been loaded once;
					// after that it is removed.
					if (pageLoader.nrData.get("messagesArchiveShowButtonLink") != null 
							    && archivedMsgArr == null) {
						messagesArchiveShowButtonLink = String.format("%s", (String) pageLoader.nrData.get("messagesArchiveShowButtonLink"));
						if (messageList.getHeaderViewsCount() == 0) {
							try {
								messageList.addHeaderView(loadArchiveView);
								messageList.setSelection(messageList.getCount() - 1);
							} catch (Exception e) { }
						}
					} else {
						messagesArchiveShowButtonLink = null;
						
						if (messageList.getHeaderViewsCount() == 1) {
						    /* Remove loadArchive button */
						    messageList.removeHeaderView(loadArchiveView);
						}
					}

					if (pageLoader.nrData.get("sendMessageDisable") != null) {
						chatMsgTextView.setEnabled(false);
						((AtrafMain) context).alert((String) pageLoader.nrData.get("sendMessageDisable"));
					}

					// Reverses the parsed rows: the first is appended and each later one is
					// inserted at the front, so server order [a, b, c] becomes [c, b, a], newest
					// last. Each newly placed row gets newmessage "0" when it has none.
					Iterator<HashMap<String, Object>> iterator = pageLoader.elementsObj.iterator();
					ArrayList<HashMap<String, Object>> reverse_elementsObj = new ArrayList<HashMap<String, Object>>();
					/* reverse xml nodes for display */
					while (iterator.hasNext()) {
						if (reverse_elementsObj.size() == 0) {
							reverse_elementsObj.add(iterator.next());
						} else {
							reverse_elementsObj.add(0, iterator.next());
						}
						/* set default newmessage flag */
						if (reverse_elementsObj.get(0).get("newmessage") == null) {
							reverse_elementsObj.get(0).put("newmessage", "0");
						}
					}
					
					// An archive load only stores its rows, then reloads the chat with
					// "archiveScroll" to merge them.
					if (floadArchive) {
						archivedMsgArr = reverse_elementsObj;
						LoadChatView("archiveScroll");
						return;
					}
					
					/* collect archived data and insert at head of array */
					if (archivedMsgArr != null && archivedMsgArr.size() > 0) {
						reverse_elementsObj.addAll(0, archivedMsgArr);
					}
					pageLoader.elementsObj = reverse_elementsObj;
					
					boolean reSendCachedMessages = false;
					// pgLoader still holds the page bound in show() from the cache. If a closed
					// view stored its pending sends in it, they are taken over and shown for
					// re-sending instead of being matched against the server.
					if (pgLoader != null && pgLoader.nrData != null && pgLoader.nrData.get("sendMessageProc") != null) {
						/* take over the messages that were pending when the view was closed */
						SendMessageProc cachedSMP = (SendMessageProc) pgLoader.nrData.get("sendMessageProc");
						sendMessageProc.setMap(cachedSMP.getMap());
						pgLoader.nrData.remove("sendMessageProc");
						reSendCachedMessages = true;
					}

					// From here on, the fresh page is current. It is handed to the host's
					// doneParsing under the chat URL hash, the same key show() looks up.
					pgLoader = pageLoader;
					/* cache DATA */
					Integer hashKey = chatURL.trim().hashCode();
					((AtrafMain) context).doneParsing(hashKey, pgLoader);
					// Normal path: pending sends are matched against the server rows, confirmed
					// ones are removed and the next one is sent.
					if (!reSendCachedMessages) {
						sendMessageProc.checkPendingMessages();
					}

					// The tag marks that the member frame click listener is attached, so reloads
					// do not add it again.
					if (chatView.getTag(R.id.memberFrame) == null) {
						chatView.setTag(R.id.memberFrame, "hasListener");
						chatView.findViewById(R.id.memberFrame).setOnClickListener(
								new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										// When isProfChatLoop reports true, clicking the member
										// frame clicks the first top-bar child instead of opening
										// another profile.
										if (AtrafMain.isProfChatLoop(context)) {
                                            ((ViewGroup) chatView.findViewById(R.id.topbar)).getChildAt(0).performClick();
                                        } else {
    										try {
    											AtrafModalView profView = AtrafModalView.createMemberProfileView(
    													((Activity) context),
    													((TextView) chatView.findViewById(R.id.nick)).getText().toString(),
    													(String) pgLoader.nrData.get("profileLink"),
    													"member_profile");
                                                profView.bgLoaderImg = new Object[] { memberDrawable };
                                                profView.showModal();
    										} catch (Exception e) {
    										}
                                        }
									}
								});
					}

					if (membercode == null) {
						String s = (String) pgLoader.nrData.get("profileLink");
						// The member code is the value after "membercode=" up to the next "&";
						// "...?membercode=123&x=1" gives "123". A link without it throws, and the
						// outer catch ends this load.
						membercode = s.split("membercode=")[1].split("&")[0];
					}
					
					// The header is filled only if show() did not already set a nickname.
					if (((TextView) chatView.findViewById(R.id.nick)).getText().toString().trim().length() == 0) {
						((TextView) chatView.findViewById(R.id.nick)).setText((String) pgLoader.nrData.get("membername"));
						int i = Integer.valueOf((String) pgLoader.nrData.get("online")) == 1 ? Color.rgb(125, 190, 42) : 0x80FFFFFF;
						chatView.findViewById(R.id.onlinebar).setBackgroundColor(i);

						/* fetch member picture or image source for the background */
						final String imgURL = ((String) pgLoader.nrData.get("picName")).split(",")[0];
						// picName is a comma list whose first entry is the member image; the
						// remaining entries are the private pictures offered in the options panel.
						bgImageURL = imgURL + "," + chatView.getHeight();

						/* cache member image */
						if (imageCache.get(imgURL) == null) {
							new PageLoader.asyncImgLoad() {
								@Override
								protected void onPostExecute(Drawable imgDrawable) {
									try {
										/* place the drawable in cache */
										imageCache.put(imgURL, imgDrawable);
										((ImageView) chatView.findViewById(R.id.topMemberImg)).setImageDrawable(imgDrawable);
									} catch (Exception e) { }
								}
                            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, imgURL);
						}
					}
					
					// Restored pending rows are marked for re-send and placed back into the list
					// before it is rebound.
					if (reSendCachedMessages) {
						/* put the pending messages back into the list */
						sendMessageProc.restore();
					}
					
					loadHandler.sendEmptyMessage(farchiveScroll);
					// Released only after restore, so start() can send once the user taps re-send
					// or the timer resumes.
					if (reSendCachedMessages) sendMessageProc.unlock();
				} catch (Exception e) { AtrafMain.logExceptionStack(e); }
				
				loadChatViewRequest = false;
			}
		};
	
		// When offline, nothing is fetched and loadChatViewRequest stays true, so the timer
		// reloads when the connection returns.
		if (isConnected()) {
            bgProcess.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, dict);
		}
	}
	
	/**
	 * Key used to match a pending send with a server row: attachment type (default "0"), outbox
	 * flag and content hash. An outgoing "hi" with no attachment gives "0True3329". Incoming rows
	 * contain "False", which checkPendingMessages relies on.
	 */
	public String getMsgHash(HashMap<String, Object> msg) {
		return ((String) msg.get("messageAttachedType") != null ? 
				  (String) msg.get("messageAttachedType") : "0")
				  + ((String) msg.get("outbox")) 
				  + (msg.get("content") != null ? ((String) msg.get("content")).trim().hashCode() : "0");
	}
	
	/**
	 * Builds the layered background once, then sets a bottom inset so the image scales to the list
	 * width at its own aspect ratio. Example: a 720 x 1440 image on a 1080 x 1600 list scales to
	 * 2160 px tall, so the inset is 1600 - 2160 = -560 and the image runs past the bottom.
	 */
	private void setBGImage() {
		try {
			if (messageList.getBackground() != bgImage) {
				bgImage = new LayerDrawable(new Drawable[] { (BitmapDrawable) context.getResources().getDrawable(R.drawable.chatbg) });
				messageList.setBackground(bgImage);
				memBgImageHeight = bgImage.getIntrinsicHeight();
			}

			/* update chat background */
			float hinset = (float) messageList.getHeight() - ((float) messageList.getWidth() * (memBgImageHeight / bgImage.getIntrinsicWidth()));
			bgImage.setLayerInsetBottom(0, (int) hinset);
		} catch (Error e1) {
		} catch (Exception e1) {
		}
	}

	/**
	 * Rebuilds the adapter over pgLoader.elementsObj and sets touch highlighting. from and the
	 * view id array are parallel: outbox and newmessage both go to the left arrow, outbox also
	 * goes to the right arrow, and the date goes to both date views. The four selected_ values all
	 * go to attProfInfo, which the binder assembles in that order.
	 */
	private void setAdapter() {
		final String[] from = { "content", "outbox", "newmessage", "outbox", "messageDate",
				"messageDate", "selected_memberName",
				"selected_cityName", "selected_picName", "selected_profileLink",
				"selected_headerText" };
		
		final Handler hiLight = new Handler() {
			@Override
			public void dispatchMessage(Message msg) { /* highlight cells */
				((View) msg.obj).setBackgroundColor(0xAAAEAEAE);
			}
		};
		
		messageList.setOnTouchListener(new View.OnTouchListener() {
			boolean longTouchCanceled = false;
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Converts the touched adapter position to a child index as childCount -
				// (lastVisible - pos) - 1. Example: 8 children, last visible 20 and touched 18
				// give child 5.
				int pos = messageList.pointToPosition((int) event.getX(), (int) event.getY());
				int index = messageList.getChildCount() - (messageList.getLastVisiblePosition() - pos) - 1;
				View child = messageList.getChildAt(index);

				if (child != null) {
					if ((event.getAction() & MotionEvent.ACTION_DOWN) == 0
							 && child != loadArchiveView && !longTouchCanceled) {
						Message msg = new Message();
						msg.what = 0;
						msg.obj = child;
					}

					// A release, or a move of more than 10 px from the first historical point,
					// clears pending highlight messages and all row backgrounds except the archive
					// header. longTouchCanceled records whether it was a move.
					if ((event.getAction() & MotionEvent.ACTION_UP) == MotionEvent.ACTION_UP
							 || ((event.getAction() & MotionEvent.ACTION_MOVE) == MotionEvent.ACTION_MOVE
							 && event.getHistorySize() > 0 && Math
									.abs(event.getHistoricalY(0) - event.getY(0)) > 10)) {
						longTouchCanceled = (event.getAction() & MotionEvent.ACTION_MOVE) == MotionEvent.ACTION_MOVE ? 
								                 true
							             	    : false;
						hiLight.removeMessages(0);
						for (int i = 0; i < messageList.getChildCount(); i++) {
							if (messageList.getChildAt(i) != loadArchiveView)
							    messageList.getChildAt(i).setBackgroundColor(
									0x00000000);
						}
					}
				}
				// Returning false leaves scrolling and long-click handling to the list.
				return false;
			}
		});

		SimpleAdapter sa = new SimpleAdapter(context, pgLoader.elementsObj, R.layout.chatmsgcell,
				from, new int[] { R.id.chatMsgTextView, R.id.larr, R.id.larr,
						R.id.rarr, R.id.lmsgdate, R.id.rmsgdate,
						R.id.attProfInfo, R.id.attProfInfo,
						R.id.attProfInfo, R.id.attProfInfo,
						R.id.attProfHeader }) {

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// A null convertView means a fresh cell, so the typefaces are set once per
				// inflated cell.
				boolean newView = convertView == null ? true : false;
				final View v = super.getView(position, convertView, parent);
				if (newView) {
					((TextView) v.findViewById(R.id.attPicsHeader)).setTypeface(AtrafMain.tfAlmoniBlack);
					((TextView) v.findViewById(R.id.attProfHeader)).setTypeface(AtrafMain.tfAlmoniBlack);
				}
				
				// Rows restored from a closed view carry sendAgainButton "yes" and show a re-send
				// button. Tapping it marks the row "hide" and sends the row map directly,
				// bypassing start().
				if (pgLoader.getData(position, "sendAgainButton") != null
						&& ((String) pgLoader.getData(position, "sendAgainButton")).compareTo("yes") == 0) {
					v.findViewById(R.id.resendButton).setSelected(true);
					v.findViewById(R.id.resendButton).setVisibility(View.VISIBLE);
					final int fpos = position;
					v.findViewById(R.id.resendButton).setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View bv) {
							bv.setVisibility(View.GONE);
							pgLoader.setData(fpos, "sendAgainButton", "hide");
							sendMessageProc.send(pgLoader.getData(fpos));
						}
					});
				} else {
					v.findViewById(R.id.resendButton).setVisibility(View.GONE);
				}

				// reqFadeIn dims a provisional row: the whole row for plain rows, only the bubble
				// and arrows for re-send rows. doFadeIn, set when the server confirms the row,
				// plays a 0.5-to-1 fade once and removes the key, so recycled cells do not replay
				// it.
				if (pgLoader.getData(position, "animEffect") != null) {
					if (((String) pgLoader.getData(position, "animEffect")).compareTo("reqFadeIn") == 0) {
						if (pgLoader.getData(position, "sendAgainButton") == null) {
							v.setAlpha(0.5f); /* dim the message until it is confirmed */
						} else {
							v.findViewById(R.id.chatMsgTextBox).setAlpha(0.5f);
							v.findViewById(R.id.rarr).setAlpha(0.1f);
							v.findViewById(R.id.larr).setAlpha(0.1f);
						}
					} else if (((String) pgLoader.getData(position, "animEffect")).compareTo("doFadeIn") == 0) {
						AlphaAnimation fadeIn = new AlphaAnimation(0.5f, 1f);
						fadeIn.setDuration(300);
						v.setAlpha(1f);
						v.findViewById(R.id.chatMsgTextBox).setAlpha(1f);
						v.findViewById(R.id.rarr).setAlpha(1f);
						v.findViewById(R.id.larr).setAlpha(1f);
						v.startAnimation(fadeIn);
						pgLoader.getData(position).remove("animEffect");
					}
				} else {
					v.setAlpha(1f);
					v.findViewById(R.id.chatMsgTextBox).setAlpha(1f);
					v.findViewById(R.id.rarr).setAlpha(1f);
					v.findViewById(R.id.larr).setAlpha(1f);
				}

				try {
				    int messageAttachedType = -1;
				    if (pgLoader.getData(position, "messageAttachedType") != null) {
				        try {
				        	messageAttachedType = Integer.valueOf(""+pgLoader.getData(position, "messageAttachedType"));
				        } catch (NumberFormatException e) {
				        }
				    }
					final LinearLayout attachPicLayout = (LinearLayout) v.findViewById(R.id.attachPicLayout);
					// Recycled cells keep earlier thumbnails, so the attachment area is emptied
					// first.
					attachPicLayout.removeViews(0, attachPicLayout.getChildCount());
					
					if (messageAttachedType >= 0 && pgLoader.getData(position, "picNameSmall") != null) {

						if (httpProtocol == null)  
							httpProtocol = ((String) pgLoader.getData(position, "picNameSmall")).contains("https://") ? "https://" : "http://";
						String[] picNameSmall = (((String) pgLoader.getData(position, "picNameSmall")).trim())
								.split(httpProtocol);
						final String[] picNameLarge = ((String) pgLoader.getData(position, "picNameLarge"))
								.split(httpProtocol);
						final int picNameSmallCount = picNameSmall.length - 1;
						boolean isHebrew = ((AtrafMain) context).currentLanguage.compareTo("HE") == 0;
						String photosTypeTitle = "";
						boolean isLoading = false;
						float picWidth = 0;
						switch (messageAttachedType) {
						case 0:
							picWidth = picWidthPrivate;
							photosTypeTitle = isHebrew ? "תמונות פרופיל" : "Profile Photos";
							break;
						case 1:
							picWidth = picWidthSelfie;
							photosTypeTitle = isHebrew ? "סלפי מעכשיו" : "Current Selfie";
							break;
						case 2:
							picWidth = picWidthCell;
							photosTypeTitle = isHebrew ? "תמונה מהנייד" : "Mobile Photo";
							break;
						}
						if (picNameSmall[1].compareTo("loading") == 0) {
							photosTypeTitle = isHebrew ? "שולח..." : "Sending...";
							isLoading= true;
						}

						// Private pictures (type 0) come with message text, so the text stays
						// visible; other image types show only the picture block.
						if (messageAttachedType == 0 && ((String) pgLoader.getData(position, "picNameSmall")).trim().length() > 0) {
							((TextView) v.findViewById(R.id.chatMsgTextView)).setVisibility(View.VISIBLE);
							((TextView) v.findViewById(R.id.attPicsHeader)).setPadding(0, 8, 0, 0);
						} else {
							((TextView) v.findViewById(R.id.chatMsgTextView)).setVisibility(View.GONE);
							((TextView) v.findViewById(R.id.attPicsHeader)).setPadding(0, 0, 0, 0);
						}

						((TextView) v.findViewById(R.id.attPicsHeader)).setVisibility(View.VISIBLE);
						((TextView) v.findViewById(R.id.attPicsHeader)).setText(photosTypeTitle);

						attachPicLayout.setVisibility(View.VISIBLE);
						// Lays thumbnails out in four columns, with image i in column i % 4. The
						// first four are added directly; when a column already holds a lone image,
						// it is wrapped in a vertical layout and later images stack under it. With
						// 6 images, images 4 and 5 stack under columns 0 and 1.
						for (int i = 0; i < picNameSmallCount; i++) {
							final String imgURL = httpProtocol + picNameSmall[i + 1];
							BitmapDrawable imgDrawable = (BitmapDrawable) imageCache.get(imgURL);

							final ImageView img = new ImageView(context);
							img.setScaleType(ImageView.ScaleType.CENTER_CROP);
							img.setLayoutParams(new LinearLayout.LayoutParams((int) (density * picWidth), (int) (density * picWidth)));

							// 1-based, because element 0 of picNameLarge is the text before the
							// first URL.
							final int indx = i + 1;
							
							img.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									openAttachedPhotos(picNameLarge, indx);
								}
							});

							if (messageAttachedType == 0) {
								img.setPadding(10, 10, 10, 10);
							}

							int colIndx = i % 4;
							View obj = attachPicLayout.getChildAt(colIndx);
							LinearLayout vl = null;
							if (obj == null) {
								if (!isLoading) {
								    attachPicLayout.addView(img);
								} else {
									// A pending upload is found by its row position. Its dimmed
									// preview is shown, or a translucent black square when none
									// was decoded.
									if ( sendMessageProc.get(new Integer(position)) != null) {
										img.setImageDrawable((Drawable) (((HashMap<String, Object>) sendMessageProc.get(new Integer(position))).get("uploadImg")));
									} else {
										img.setImageDrawable(new ColorDrawable(0x88000000));
									}
									
									attachPicLayout.addView(img);
									if (pgLoader.getData(position, "progBar") != null && ((String) pgLoader.getData(position, "progBar")).compareTo("display") == 0) {
										imageLoaderProgressBar.setContainerWithPreview(attachPicLayout, img);
									} else {
										imageLoaderProgressBar.setContainerWithPreview(attachPicLayout, null);
									}
								}
							} else {
								if (obj.getClass() == ImageView.class) {
									vl = new LinearLayout(context);
									vl.setLayoutParams(new LinearLayout.LayoutParams(
											LinearLayout.LayoutParams.WRAP_CONTENT,
											LinearLayout.LayoutParams.WRAP_CONTENT));
									vl.setOrientation(LinearLayout.VERTICAL);
									attachPicLayout.removeView((ImageView) obj);
									vl.addView((ImageView) obj);
									attachPicLayout.addView(vl, colIndx);
								} else {
									vl = (LinearLayout) obj;
								}
								vl.addView(img);
							}

							// Not cached and not uploading: show the pending preview if there is
							// one, then fetch the image, cache it and swap it in.
							if (imgDrawable == null && !isLoading) {

								if ( sendMessageProc.get(new Integer(position)) != null) {
									img.setImageDrawable((Drawable) (((HashMap<String, Object>) sendMessageProc.get(new Integer(position))).get("uploadImg")));
								}
								
								if (isConnected()) {
									new PageLoader.asyncImgLoad() {

										@Override
										protected void onPostExecute(Drawable imgDrawable) {
											try {
												imageCache.put(imgURL, imgDrawable);
												img.setImageDrawable(imgDrawable);
											} catch (Exception e) { }
										}

									}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, imgURL);
								}

							} else {
								if (!isLoading) img.setImageDrawable(imgDrawable);
							}
						}
					} else if (messageAttachedType == 3) {
						((TextView) v.findViewById(R.id.chatMsgTextView)).setVisibility(View.GONE);
						((TextView) v.findViewById(R.id.attPicsHeader)).setPadding(0, 0, 0, 0);

						((TextView) v.findViewById(R.id.attPicsHeader)).setVisibility(View.VISIBLE);
						((TextView) v.findViewById(R.id.attPicsHeader)).setText(((AtrafMain)context).currentLanguage.compareTo("HE") == 0 ? "הודעה קולית" : "Audio Message");
						attachPicLayout.setVisibility(View.VISIBLE);
						// Audio rows reuse the active message when its audio id equals this
						// position, else the one stored in the row. Otherwise a player is created,
						// its listener is registered with the position as id, and its URL is set
						// unless it contains "null". The player is stored in the row for the next
						// bind.
						AtrafAudioMessage audioMsg = activeAudioMessage != null && activeAudioMessage.getAudioId() == position ? activeAudioMessage : (AtrafAudioMessage) pgLoader.getData(position, "audioMsg");
						if (audioMsg == null) {
							audioMsg = AtrafAudioMessage.newMessage(context, false);
							audioMsg.setAtrafAudioMessageListener(position, AtrafChatView.this);
							if (pgLoader.getData(position, "messageAudio") != null && !((String) pgLoader.getData(position, "messageAudio")).contains("null")) {
								String msgAudioURL = (String) pgLoader.getData(position, "messageAudio"); 
								audioMsg.setFileURL(msgAudioURL);
							} 
							pgLoader.setData(position, "audioMsg", audioMsg);
						}
						audioMsg.addPlayerView(attachPicLayout);
						
						// While uploading, the progress strip sits on the player view, inset 45 dp
						// from the bottom.
						if (pgLoader.getData(position, "progBar") != null && ((String) pgLoader.getData(position, "progBar")).compareTo("display") == 0) {
							imageLoaderProgressBar.setContainer(audioMsg.getPlayerView(), true, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 45, context.getResources().getDisplayMetrics()));
						}
					} else {
						attachPicLayout.setVisibility(View.GONE);
						((TextView) v.findViewById(R.id.attPicsHeader)).setVisibility(View.GONE);
						((TextView) v.findViewById(R.id.chatMsgTextView)).setVisibility(View.VISIBLE);
					}
				} catch (Exception e) { AtrafMain.logExceptionStack(e); }

				return v;
			}
		};

		final int gravity = ((AtrafMain) context).currentLanguage.compareTo("HE") == 0 ? Gravity.RIGHT
				: Gravity.LEFT;

		// Returning true marks a view as handled; returning false lets SimpleAdapter apply its
		// default text binding.
		sa.setViewBinder(new SimpleAdapter.ViewBinder() {

			@Override
			public boolean setViewValue(View v, Object data, String s) {
				try {
					ViewGroup parent = (ViewGroup) v.getParent();
					if (v.getId() == R.id.chatMsgTextView) {
						// The message text sits one level deeper, so the date views and bubble are
						// found from its grandparent.
						parent = (ViewGroup) v.getParent().getParent();
						((TextView) v).setGravity(gravity);
						((TextView) v).setTypeface(AtrafMain.tfAlmoniRegular);
						((TextView) parent.findViewById(R.id.lmsgdate)).setGravity(gravity);
						((TextView) parent.findViewById(R.id.rmsgdate)).setGravity(gravity);
						((TextView) parent.findViewById(R.id.lmsgdate)).setTypeface(AtrafMain.tfAlmoniRegular);
						((TextView) parent.findViewById(R.id.rmsgdate)).setTypeface(AtrafMain.tfAlmoniRegular);
						((LinearLayout) parent.findViewById(R.id.chatMsgTextBox)).setGravity(gravity);
						
						if (data != null) {
							((TextView) v).setText(((String) data).trim());
						}
						return true;
					} else if (v.getId() == R.id.larr) {

						// The left arrow is bound twice per row, first with outbox, then with
						// newmessage. An incoming row ("False") shows the normal arrow and bubble,
						// and a newmessage of "1" then turns the arrow highlighted and the bubble
						// yellow. An outgoing row ("True") hides the arrow and left date, and "0"
						// matches no branch and changes nothing.
						if (((String) data).contains("False") || ((String) data).contains("1")) {
							if (((String) data).contains("1")) {
								((ImageView) v).setImageDrawable(larr_bmpd[1]);
							} else {
								((ImageView) v).setImageDrawable(larr_bmpd[0]);
							}
							((ImageView) v).setVisibility(View.VISIBLE);
							parent.findViewById(R.id.lmsgdate).setVisibility(View.VISIBLE);
							if (((String) data).contains("1"))
								parent.findViewById(R.id.chatMsgTextBox).setBackgroundResource(
										R.drawable.bgyellow);
							else
								parent.findViewById(R.id.chatMsgTextBox).setBackgroundResource(
										R.drawable.bglistround);
						} else if (((String) data).contains("True")) {
							((ImageView) v).setVisibility(View.GONE);
							parent.findViewById(R.id.lmsgdate).setVisibility(View.GONE);
						}
						return true;
					} else if (v.getId() == R.id.rarr) {
						// Outgoing rows show the right arrow, right date and a grey bubble; other
						// rows hide them.
						if (((String) data).contains("True")) {
							((ImageView) v).setImageDrawable(rarr_bmpd[0]);
							((ImageView) v).setVisibility(View.VISIBLE);
							parent.findViewById(R.id.rmsgdate).setVisibility(View.VISIBLE);
							parent.findViewById(R.id.chatMsgTextBox).setBackgroundResource(
									R.drawable.bggrey);
						} else {
							((ImageView) v).setVisibility(View.GONE);
							parent.findViewById(R.id.rmsgdate).setVisibility(View.GONE);
						}
						return true;
					} else if (v.getId() == R.id.rmsgdate && data == null) {
						((TextView) v).setText("");
						return true;
					}
					
					// Only visibility is set here; returning false lets the default binding fill
					// the header text.
					if (v.getId() == R.id.attProfHeader) {
						if (data == null) {
							v.setVisibility(View.GONE);
						} else {
							v.setVisibility(View.VISIBLE);
						}
					} 
					
					// attProfInfo receives the name, city, picture and profile link in turn. Plain
					// values build the text: if it ends with a newline the value is appended, else
					// the text restarts as value plus newline, so "N" then "C" gives "N\nC" and a
					// recycled cell's old text is replaced. Picture URLs become an icon on the
					// right, and other URLs open the profile named by the first text line.
					if (v.getId() == R.id.attProfInfo) {
						if (data != null) {
						    final TextView profInfo = ((TextView) v);
							((TextView) v).setGravity(gravity);
							v.setVisibility(View.VISIBLE);
							final String link = (String) data;
							if (link.contains("http://") || link.contains("https://")) {
								if (link.contains(".jpg") || link.contains(".png") || link.contains(".gif")) {
									final String imgURL = link;
									final TextView img = ((TextView) v);
									if (imageCache.get(imgURL)  == null) {
										new PageLoader.asyncImgLoad() {

											@Override
											protected void onPostExecute(Drawable imgDrawable) {
												try {
													imageCache.put(imgURL, imgDrawable);
													BitmapDrawable bmpd = new BitmapDrawable(context.getResources(), ((BitmapDrawable) imgDrawable).getBitmap());

													bmpd.setBounds(0, 0, (int) density * 40, (int) density * 40);
													img.setCompoundDrawables(null, null, bmpd, null);
												} catch (Exception e) { }
											}

									    }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, imgURL);
									} else {
										BitmapDrawable bmpd = new BitmapDrawable(context.getResources(), ((BitmapDrawable) imageCache.get(imgURL)).getBitmap());
										bmpd.setBounds(0, 0, (int) density * 40, (int) density * 40);
										img.setCompoundDrawables(null, null, bmpd, null);
									}
								} else {
									final String nick = ((String)profInfo.getText()).split("\n")[0];
									View.OnClickListener openProfile = new View.OnClickListener() {
										@Override
										public void onClick(View v) {
											String profLink = link + "&attProfile=true";
											AtrafModalView.createMemberProfileView((Activity) context, nick, profLink, "member_profile").showModal();
										}
									};
									v.setOnClickListener(openProfile);
								}
							} else {
								String txt = (String) profInfo.getText();
	                            if (txt.length() > 0 && txt.charAt(txt.length() - 1) == '\n') {
	                            	profInfo.setText(txt + (String) data);
	                            } else {
	                            	profInfo.setText((String) data + "\n");
	                            }
							}
							return true;
						} else {
							v.setVisibility(View.GONE);
						}
						return false;
					}
				} catch (Exception e) {
					return false;
				}
				return false;
			}
		});

		messageList.setAdapter(sa);
	}
	
	/**
	 * Shows the chat. If the host's cache holds a page for this URL, it is bound at once and a
	 * small loading line is added at the foot of the list; otherwise the full loading indicator is
	 * shown. The view is then attached and registered for incoming messages, the poll timer is
	 * started, and a server reload is issued after 500 ms.
	 */
	public void show() {
		Integer hashKey = chatURL.trim().hashCode();
		if (((AtrafMain) context).dataCache.containsKey(hashKey)) {
			pgLoader = ((AtrafMain) context).dataCache.get(hashKey);
			pgLoader.nrData.put("fromCache", "yes");
			boolean hasArchive = pgLoader.nrData
					.containsKey("messagesArchiveShowButtonLink");
			if (hasArchive) {
				messageList.addHeaderView(loadArchiveView);
			}
			setAdapter();
			messageList.setSelection((hasArchive ? 1 : 0)
					+ (messageList.getCount() - 1));

			try {
				FrameLayout segmentLoadingIndicator = (FrameLayout) chatView
						.findViewById(R.id.segmentloadingindicator);
				// The indicator moves from the layout into the list footer and needs AbsListView
				// params there.
				chatView.removeView(segmentLoadingIndicator);
				segmentLoadingIndicator
						.setLayoutParams(new AbsListView.LayoutParams(
								segmentLoadingIndicator.getLayoutParams().width,
								segmentLoadingIndicator.getLayoutParams().height));
				messageList.addFooterView(segmentLoadingIndicator);
				AtrafMain.showSegmentLoadingIndicator(messageList, true);
			} catch (Exception e) {
				Toast.makeText(context, e.toString(), Toast.LENGTH_LONG).show();
			}
		} else {
			AtrafMain.showSegmentLoadingIndicator(chatView, true);
		}

		// Header values passed in by the caller are shown at once, before the server page arrives.
		if (nickName != null && nickName.trim().length() > 0) {
			((TextView) chatView.findViewById(R.id.nick)).setText(nickName);
			int i1 = isOnline == 1 ? Color.rgb(125, 190, 42) : 0x80FFFFFF;
			chatView.findViewById(R.id.onlinebar).setBackgroundColor(i1);
			((ImageView) chatView.findViewById(R.id.topMemberImg)).setImageDrawable(memberDrawable);
		}

		try {
			((Activity) context).addContentView(chatView, new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		} catch (Error e1) {
		} catch (Exception e1) {
		}

		((AtrafMain) context).msgReceiver.registerActiveChatView(this);
		
		checkNewMessageTimer_schedule();
		
		((AtrafMain) context).GASend("messages_member_chat");

		chatView.postDelayed(new Runnable() {
			@Override
			public void run() {
				LoadChatView(null);
			}
		}, 500);
	}
	
	/**
	 * Appends a provisional audio row and queues it. The key is the row count before adding, which
	 * is the index the row takes; with 12 rows, the key and the new row's index are both 12. The
	 * row map doubles as the send request that send() reads.
	 */
	public void sendAudioMessage(final AtrafAudioMessage audioMsg) {
		HashMap<String, Object> sentMsg = new HashMap<String, Object>();
		sentMsg.put("outbox", "True");
		sentMsg.put("newmessage", "0");
		sentMsg.put("messageAttachedType", "3");
		sentMsg.put("content", "");
		sentMsg.put("animEffect","reqFadeIn");
		sentMsg.put("audioMsg", audioMsg);
		sentMsg.put("progBar", "display");
		
		sendMessageProc.put(new Integer(pgLoader.getCount()), sentMsg);
		pgLoader.elementsObj.add(sentMsg);
		
		// Deferred to the next pass of the UI loop, so the list refresh follows the row addition.
		messageList.postDelayed(new Runnable() {
			@Override
			public void run() {
				messageList.invalidateViews();
				if (pgLoader.getCount() > 1) messageList.setSelection(messageList.getCount()-1);
			}
		}, 0);
		
		sendMessageProc.start();
	}
	
	/**
	 * Posts the recording as multipart form data on a pool thread: a file part, then fields a and
	 * b holding the host's mswStr and mcStr, and messageAttachedType 3. Progress goes to the
	 * shared progress strip. On success, the chat reloads after one second so checkPendingMessages
	 * can match the row; on failure, the send lock stays held until the timer sees the connection
	 * return.
	 */
	public void uploadAudioFile(final HashMap<String, Object> postDict) {
		if (isConnected()) {
			new AsyncTask<Object, Object, Object>() {
				@Override
				protected Object doInBackground(Object... params) {
                    byte[] audioData = ((AtrafAudioMessage) postDict.get("audioMsg")).getAudioData();
                    String boundaryStr = UUID.randomUUID().toString();
                    String urlStr = String.format("https://images.chatservice.example/membersNew/messageAttachedPhoto.aspx?membercode=%s", membercode);
                    String bodyPrefixStr = String.format("\r\n--%s\r\n"
                                                       + "Content-Disposition: form-data; name=\"UploadFile1\"; filename=\"soundFile.mp3\" \r\n"
                                                       + "Content-Type: audio/mpeg\r\n\r\n", boundaryStr);
                    String bodySuffixStr = String.format("\r\n--%s\r\n" + "Content-Disposition: form-data; name=\"a\"\r\n\r\n%s\r\n--%s\r\nContent-Disposition: form-data; name=\"b\"\r\n\r\n%s\r\n--%s\r\nContent-Disposition: form-data; name=\"messageAttachedType\"\r\n\r\n%d\r\n--%s--\r\n\r\n", boundaryStr, ((AtrafMain) context).mswStr, boundaryStr, ((AtrafMain) context).mcStr, boundaryStr, 3, boundaryStr );
                    OutputStream out = null;
                    InputStream in = null;
			    	HttpURLConnection urlConnection = null;
                    try {
                        // Total body size, used as the denominator for progress.
                        final int buffSize = bodyPrefixStr.getBytes().length + audioData.length + bodySuffixStr.getBytes().length;
                        // Chunk size is 10% of the body, then capped at 1. For any body of 10
                        // bytes or more, the audio is written one byte per round, with a progress
                        // update after each.
                        int uploadBytes = (int) (buffSize * 0.1f);
                        if (uploadBytes > 1) uploadBytes = 1;
                        int uploadRounds = audioData.length / uploadBytes;
                        int remainderUploadBytes = audioData.length % uploadBytes;

				    	urlConnection = null;
                        urlConnection = (HttpURLConnection) (new URL(urlStr)).openConnection();
                        urlConnection.setRequestMethod("POST");
                        urlConnection.setRequestProperty("Content-Type", "multipart/form-data; boundary=\"" + boundaryStr + "\"");
                        urlConnection.setDoInput(true);
                        urlConnection.setDoOutput(true);
                        // Chunked streaming with the default chunk length avoids buffering the
                        // whole body.
                        urlConnection.setChunkedStreamingMode(0);
                        out = new BufferedOutputStream(urlConnection.getOutputStream());

                        int bytesWritten = 0;
                        out.write(bodyPrefixStr.getBytes());
                        bytesWritten = bytesWritten + bodyPrefixStr.getBytes().length;
                        imageLoaderProgressBar.setProgress((float) bytesWritten / buffSize);

                        for (int i = 0; i < uploadRounds; i++) {
                            out.write(audioData, i * uploadBytes, uploadBytes);
                            bytesWritten = bytesWritten + uploadBytes;
                            imageLoaderProgressBar.setProgress((float)bytesWritten / (float) buffSize);
                            // Stops uploading once the chat view has been removed from its parent.
                            if (chatView != null && chatView.getParent() == null)
                            {
                                out.flush();
                                out.close();
                                urlConnection.disconnect();
                                return null;
                            }
                        }
                        if (remainderUploadBytes != 0) {
                            out.write(audioData, uploadRounds*uploadBytes, remainderUploadBytes);
                            bytesWritten = bytesWritten + remainderUploadBytes;
                            imageLoaderProgressBar.setProgress((float)bytesWritten / (float) buffSize);
                        }
                        out.write(bodySuffixStr.getBytes());
                        bytesWritten = bytesWritten + bodySuffixStr.getBytes().length;
                        imageLoaderProgressBar.setProgress((float) bytesWritten / buffSize);

                        out.flush();
                        out.close();
                        in = new BufferedInputStream(urlConnection.getInputStream());
                        // Drains the response without using it.
                        int next = in.read();
                        do {
                            if (next == -1) break;
                            next = in.read();
                        } while (true);
                        in.close();
                        urlConnection.getResponseMessage();
                        urlConnection.disconnect();

					    // With the view closed, the oldest pending entry is removed directly
					    // instead of waiting for a reload to match it.
					    if (chatView != null && chatView.getParent() == null)
					    {
						    sendMessageProc.updateSendOffline();
					    }
                        chatView.postDelayed(new Runnable() {
                            @Override public void run() {
                                LoadChatView(null);
                            }
                        }, 1000);
				    } catch (Exception e) {
                        AtrafMain.logExceptionStack(e);
                        try { out.close();     } catch (Exception e2) { }
                        try { in.close();      } catch (Exception e2) { }
                        try { urlConnection.disconnect(); } catch (Exception e2) { }
                    }
					return null;
				}
			}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
	}

	/**
	 * Sends the typed text together with any private pictures selected in the options panel. Each
	 * selected thumbnail adds its picId to a comma list and its URL to picNameSmall, and is
	 * clicked again to deselect it. With thumbnails 0 and 2 selected and picId "7,8,9", the list
	 * becomes ",7,9", later trimmed to "7,9".
	 */
	public void sendMessage() {
		try {
			try {
				String msgText = chatMsgTextView.getText().toString().trim();
                String attPrivPics = "";
                String attPrivPicsURL = "";

                if (optionsView.getChildAt(1) != null && ((ViewGroup) optionsView.getChildAt(1)).getChildAt(0) != null && ((ViewGroup) ((ViewGroup) optionsView.getChildAt(1)).getChildAt(0)).getChildCount() > 0) {
                    ViewGroup attPics = (ViewGroup) ((ViewGroup) optionsView.getChildAt(1)).getChildAt(0);
                    if (pgLoader.nrData.get("picId") != null) {
                        String[] picId = ((String) pgLoader.nrData.get("picId")).split(",");
                        String[] picURL = ((String) pgLoader.nrData.get("picName")).split(",");
                        for (int i = 0; i < attPics.getChildCount(); i++) {
                            if (attPics.getChildAt(i).isSelected()) {
                            	attPrivPics = attPrivPics + "," + picId[i];
                            	// picName entry 0 is the member image, so thumbnail i uses entry i
                            	// + 1.
                            	attPrivPicsURL = attPrivPicsURL + picURL[i + 1];
                            	attPics.getChildAt(i).performClick();
                            }
                        }

                        if (msgText.length() == 0 && attPrivPics.length() == 0) return;
                    }
                } else {
                    if (msgText.length() == 0) return;
                }
				
				// Clearing the box also lets the watcher disable the send button.
				chatMsgTextView.setText("");
                HashMap<String, Object> sentMsg = new HashMap<String, Object>();
                sentMsg.put("outbox", "True");
                sentMsg.put("content", msgText);
                // With attached pictures, the provisional row is a type 0 attachment whose
                // large-picture list is still the loading placeholder.
                if (attPrivPicsURL.length() > 0) {
                    sentMsg.put("messageAttachedType", "0");
                    sentMsg.put("picNameSmall", attPrivPicsURL);
                    sentMsg.put("picNameLarge", "http://loading");
                }
                sentMsg.put("newmessage", "0");
                sentMsg.put("animEffect","reqFadeIn");
                
                // Keyed by the index the row is about to take, as in sendAudioMessage.
                sendMessageProc.put(new Integer(pgLoader.getCount()), sentMsg);
                pgLoader.elementsObj.add(sentMsg);
                
                /* refresh list view. */
                messageList.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        messageList.invalidateViews();
                        if (pgLoader.getCount() > 1) messageList.setSelection(messageList.getCount()-1);
                    }
                }, 0);


				HashMap<String, Object> postDict = new HashMap<String, Object>();
                String sendMessageURL = (String) pgLoader.nrData.get("sendMessageAction");
				postDict.put("target_url", sendMessageURL);
                // "%" is escaped before "+", because escaping "+" first would turn its "%2b" into
                // "%252b".
                postDict.put("messageText", msgText.replace("%", "%25").replace("+", "%2b"));
				if (attPrivPics.length() > 0) {
				    attPrivPics = attPrivPics.substring(1);					
				    postDict.put("messagePictures", attPrivPics);
				}
				// Stored in the row so that SendMessageProc.send finds and posts it, including on
				// a later re-send.
				sentMsg.put("postDict", postDict);
				sendMessageProc.start();

                if (optionsView.getVisibility() == View.VISIBLE) {
                    displayOptionsView();
                }
			} catch (Exception e) { }
		} finally {
		}
	}

	/**
	 * Posts through the current loader's asyncLoader. A response with a requestAlert element shows
	 * its text ("<requestAlert>Wait</requestAlert>" shows "Wait") and reloads nothing. Otherwise
	 * the list scrolls to the end and reloads, letting checkPendingMessages confirm the row and
	 * send the next one.
	 */
	private void postMessageToServer(final HashMap<String, Object> postDict) {
		if (isConnected()) {
			pgLoader.new asyncLoader() {

				@Override
				protected void onPostExecute(String respString) {
					if (respString.contains("requestAlert")) {
                        String requestAlert = (respString.split("<requestAlert>")[1].split("</requestAlert>")[0]);
                        ((AtrafMain) context).alert(requestAlert);
					} else { 
						if ( chatView != null && chatView.getParent() == null)
						{
							sendMessageProc.updateSendOffline();
						}
					    messageList.postDelayed(new Runnable() {
						    @Override
						    public void run() {
						    	try {
                                    messageList.setSelection(messageList
                                            .getCount() - 1);
                                    LoadChatView(null);
                                } catch (Error e1) {
                                } catch (Exception e) {
                                }
						    }
					    }, 0);
					}
				}
			}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, postDict);
		}
	}
	
	private void openAttachedPhotos(String[] imgURL, int indx) {

		String[] newImgURL = new String[imgURL.length - 1];
		for (int i = 1; i < imgURL.length; i++) {
			newImgURL[i - 1] = httpProtocol + imgURL[i];
		}

		// Titles stay null.
		String[] title = new String[newImgURL.length];
		AtrafGallery gallery = new AtrafGallery(context, newImgURL, title,indx - 1);
		((Activity) context).addContentView(gallery, gallery.getLayoutParams());
	}

	/**
	 * Toggles the options panel in place of the keyboard. The first call only opens the keyboard,
	 * so onMyListViewSizeChanged can measure it. Later calls either hide the panel and bring the
	 * keyboard back, or show the panel at keyboard height, hide the keyboard and fill the
	 * private-picture strip.
	 */
	public void displayOptionsView() {
		/* prevent fast multiple clicks */
		if (!optionsButton_DelayGuard_On) {
			optionsButton_DelayGuard_On = true;
			chatView.postDelayed(new Runnable() {
				@Override
				public void run() {
					optionsButton_DelayGuard_On = false;
				}
			}, 500);
		} else {
			return;
		}

		InputMethodManager imm = (InputMethodManager) context
				.getSystemService(Context.INPUT_METHOD_SERVICE);

		// kbHeight -1 tells onMyListViewSizeChanged to record the keyboard height and call back
		// here.
		if (kbHeight == 0) {
			kbHeight = -1;
			chatMsgTextView.requestFocus();
			imm.showSoftInput(chatMsgTextView, InputMethodManager.SHOW_FORCED);
			imm.showSoftInput(chatMsgTextView, InputMethodManager.SHOW_FORCED);
	    } else {

		if (optionsView.getVisibility() == View.VISIBLE) {
			((ImageView) chatView.findViewById(R.id.chatOptionButton)).getDrawable().setLevel(0);
			imm.showSoftInput(chatMsgTextView, InputMethodManager.SHOW_FORCED);
			optionsView.setVisibility(View.INVISIBLE);
		} else {
			// The icon is still at level 1 while the panel is hidden, so this tap only brings back
			// the keyboard and resets the icon.
			if (((ImageView) chatView.findViewById(R.id.chatOptionButton)).getDrawable().getLevel() == 1) {
				imm.showSoftInput(chatMsgTextView, InputMethodManager.SHOW_FORCED);
				((ImageView) chatView.findViewById(R.id.chatOptionButton)).getDrawable().setLevel(0);
			} else {
				optionsView.setVisibility(View.VISIBLE);
				View v = ((Activity) context).getWindow().getDecorView();
				// The content view's top is where the chat area starts below the status bar. If
				// the status bar plus the chat height equals the window height, no keyboard is
				// shrinking the chat, so the panel takes the keyboard's height.
				int statusBar = v.findViewById(android.R.id.content).getTop();
				if (statusBar + chatView.getHeight() == v.getHeight()) {
					optionsView.getLayoutParams().height = kbHeight;
					optionsView.requestLayout();
				}

				imm.hideSoftInputFromWindow(chatMsgTextView.getWindowToken(), 0);
				((ImageView) chatView.findViewById(R.id.chatOptionButton)).getDrawable().setLevel(1);

				//Populate photos if not
				LinearLayout ll = (LinearLayout) ((ViewGroup) optionsView.getChildAt(1)).getChildAt(0);
				String[] picNameCheck = null;
				try {
					picNameCheck = ((String) pgLoader.nrData.get("picName")).split(",");
				} catch (NullPointerException e) { }
				final String[] picName = picNameCheck;
				if (picName != null) {
					// A single entry is only the member image, so the private-picture label and
					// strip are hidden.
					if (picName.length == 1) {
					    optionsView.findViewById(R.id.txt1).setVisibility(View.GONE);
					    optionsView.findViewById(R.id.privatePicsHV).setVisibility(View.GONE); // hide picture base
					} else {
				        optionsView.findViewById(R.id.txt1).setVisibility(View.VISIBLE);
					    optionsView.findViewById(R.id.privatePicsHV).setVisibility(View.VISIBLE); // show picture base
					}

					// Thumbnails are built once per panel; later opens reuse them and their
					// selection.
					if (ll.getChildCount() == 0 && isConnected()) {

						for (int i = 1; i < picName.length; i++) {

							int wh = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 60, context.getResources().getDisplayMetrics());
							int pad = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, context.getResources().getDisplayMetrics());
							final ImageView img = new ImageView(context);
							ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(wh, wh);

							img.setPadding(pad, pad, pad, pad);
							img.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
							ll.addView(img, lp);

							img.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									try {
										// Layer 1 is the tick drawn over the picture; its alpha
										// and the selected state toggle together. The send button
										// is enabled when any thumbnail is selected or text is
										// present. A tap before the picture loads finds no layer
										// drawable and does nothing.
										Drawable d = ((LayerDrawable) ((ImageView) v).getDrawable()).getDrawable(1);
										if (!v.isSelected()) {
											d.setAlpha(255);
											((ImageView) v).setSelected(true);
										} else {
											d.setAlpha(0);
											((ImageView) v).setSelected(false);
										}

										ViewGroup p = (ViewGroup) v.getParent();
										boolean canSend = false;
										for (int i = 0; i < p.getChildCount(); i++) {
											if (p.getChildAt(i).isSelected()) {
												canSend = true;
												break;
											}
										}

										chatView.findViewById(R.id.chatSendButton)
												.setEnabled(
														canSend
																|| chatMsgTextView.getText()
																		.toString().length() > 0);

									} catch (Exception e) { }
								}
							});

							final int fi = i;
							// Each thumbnail is the picture with a tick layer. The tick is hidden
							// at alpha 0 and inset 90 dp from the left and bottom, so it sits near
							// the top-right.
							if (imageCache.get(picName[fi]) == null) {
								if (isConnected()) {

									new PageLoader.asyncImgLoad() {

										@Override
										protected void onPostExecute(Drawable imgDrawable) {
											try {
												imageCache.put(picName[fi], imgDrawable);

												BitmapDrawable bmpd = new BitmapDrawable(context.getResources(), ((BitmapDrawable) imgDrawable).getBitmap());
												BitmapDrawable tickgreen = new BitmapDrawable(context.getResources(), ((BitmapDrawable) context.getResources().getDrawable(R.drawable.tickgreen)).getBitmap());
												LayerDrawable ld = new LayerDrawable(new Drawable[] { bmpd, tickgreen });
												ld.getDrawable(1).setAlpha(0);
												int insetVal = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 90, context.getResources().getDisplayMetrics());
												ld.setLayerInset(1, insetVal, 0, 0, insetVal);
												img.setImageDrawable(ld);
											} catch (Exception e) { }
										}
										
									}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, picName[fi]);
								}
							} else {
								BitmapDrawable bmpd = new BitmapDrawable(context.getResources(), ((BitmapDrawable) imageCache.get(picName[fi])).getBitmap());
								BitmapDrawable tickgreen = new BitmapDrawable(context.getResources(), ((BitmapDrawable) context.getResources().getDrawable(R.drawable.tickgreen)).getBitmap());
								LayerDrawable ld = new LayerDrawable(new Drawable[] { bmpd, tickgreen });
								ld.getDrawable(1).setAlpha(0);
								int insetVal = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 90, context.getResources().getDisplayMetrics());
								ld.setLayerInset(1, insetVal, 0, 0, insetVal);
								img.setImageDrawable(ld);
							}
						}
					}
					ll.requestLayout();
				}
			}
		}
	    }
	}

	/**
	 * Asks whether to save or delete a row. txt holds the Hebrew texts at 0 to 3 and the English
	 * ones at 4 to 7, in the order title, save, delete, deleted notice.
	 */
	public void showSaveDeleteDialog(final int index, final View v) {
		if (v != loadArchiveView) {
			final String[] txt = new String[] { 
				"האם ברצונך לשמור או למחוק את ההודעה?",
				"שמור", "מחק", "ההודעה נמחקה ",
				"Do you want to Save or Delete the message?",
				"Save", "Delete", "Message deleted" };
			int lngOffset = 0;
			if (((AtrafMain) context).currentLanguage.compareTo("HE") != 0) {
				lngOffset = 4;
			}

			try {
				final int indxLNG = lngOffset;
				DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(final DialogInterface dialog,
							final int which) {
						try {
							String actionURL;
							if (which == DialogInterface.BUTTON_POSITIVE) {
								actionURL = (String) pgLoader
										.getData(index, "savemsg");
							} else {
								actionURL = (String) pgLoader
										.getData(index, "deletemsg");
							}

							// A local failed send has no server copy: delete drops it from the
							// pending map and reloads, and save does nothing.
							if (pgLoader.getData(index, "sendAgainButton") != null) {
								if (which != DialogInterface.BUTTON_POSITIVE) {
									sendMessageProc.delete(index);
									LoadChatView(null);
								}
							}
							else {
								// Saving an archive row does nothing.
								if (which == DialogInterface.BUTTON_POSITIVE
										&& archivedMsgArr != null
										&& archivedMsgArr.size() > 0
										&& index < archivedMsgArr.size()) {
									/* archived entries cannot be saved. */
								} else {
									final String s = actionURL;
									// Blocking GET on a worker thread; UI work is posted back to
									// chatView.
									new Thread() {
										@Override
										public void run() {
											try {
												String resultMSG = PageLoader
														.sendSyncGet(s).trim();
												// A "True" response shows the deleted notice. A save
												// response with a successMessage element shows its
												// CDATA text;
												// "<successMessage><![CDATA[Saved]]></successMessage>"
												// shows "Saved".
												if (resultMSG != null && resultMSG.compareTo("True") == 0) {
													chatView.post(new Runnable() {
														@Override
														public void run() {
															Toast.makeText(context, txt[indxLNG + 3], Toast.LENGTH_LONG).show();
														}
													});
												} else if (which == DialogInterface.BUTTON_POSITIVE && resultMSG.contains("successMessage")) {
													final String resultTxt = resultMSG.split("<successMessage>")[1].split("</successMessage>")[0].split("<\\!\\[CDATA\\[")[1].split("\\]\\]>")[0];
													chatView.post(new Runnable() {
														@Override
														public void run() {
															Toast.makeText(context, resultTxt, Toast.LENGTH_LONG).show();
														}
													});
												}

												// After a delete, the row is removed from the local
												// archive when it lies in it, later pending keys
												// shift down by one, and the chat reloads.
												if (which != DialogInterface.BUTTON_POSITIVE) {
													if (archivedMsgArr != null && archivedMsgArr.size() > 0 && index < archivedMsgArr.size()) {
														archivedMsgArr.remove(index);
													}
													sendMessageProc.delete(index);

													chatView.post(new Runnable() {
														@Override
														public void run() {
															LoadChatView(null);
														}
													});
												}
											} catch (Exception e) { }
										}
									}.start();
								}
							}
						} catch (Exception e) {
							Toast.makeText(context, e.toString(), Toast.LENGTH_LONG).show();
						}
					}
				};

				AlertDialog saveDeleteDialog = new AlertDialog.Builder(context).create();
				saveDeleteDialog.setTitle(txt[indxLNG]);
				saveDeleteDialog.setButton(DialogInterface.BUTTON_POSITIVE, txt[indxLNG + 1], clickListener);
				saveDeleteDialog.setButton(DialogInterface.BUTTON_NEGATIVE, txt[indxLNG + 2], clickListener);
				saveDeleteDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog) {
						v.setBackgroundColor(0x00000000);
					}
				});
				saveDeleteDialog.setCanceledOnTouchOutside(true);
				saveDeleteDialog.show();
			} catch (Exception e) {
                Toast.makeText(context, e.toString(), Toast.LENGTH_LONG).show();
			}
		}
	}

	/**
	 * Sets the background once the list is attached and has a size.
	 */
	@Override
	public void onMyListViewAttached() {
		/* Populate background here. */
		setBGImage();
	}

	/**
	 * Runs when the list leaves the window. It resets the audio mode, hides the keyboard, clears
	 * images, stops the poll timer, calls clearResources on each row's audio player and
	 * unregisters from incoming messages. Pending sends are stored in the current page's values,
	 * and a later view that binds this page from the host cache takes them over in LoadChatView.
	 */
	@Override
	public void onMyListViewDetached() {
		activeAudioMessage = null;
		((AudioManager) context.getSystemService(Context.AUDIO_SERVICE)).setMode(AudioManager.MODE_NORMAL);
		InputMethodManager imm = (InputMethodManager) context
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(chatMsgTextView.getWindowToken(), 0);

		imageCache.clear();
		checkNewMessageTimer_cancel();
		
		if (pgLoader != null && pgLoader.getCount() > 0) {
			for (int i = 0; i < pgLoader.getCount(); i++) {
				if (pgLoader.getData(i, "audioMsg") != null) {
					((AtrafAudioMessage) pgLoader.getData(i, "audioMsg")).clearResources();
				}
			}
		}
		
		((AtrafMain) context).msgReceiver.unregisterActiveChatView(this);

		if (sendMessageProc.size() > 0) {
			pgLoader.nrData.put("sendMessageProc", sendMessageProc);
		}
	}

	/**
	 * After the host's camera permission check, the selfie button opens the photo manager as an
	 * overlay that reports back through onManagerDone. The album button opens sendAlbumPicLink in
	 * the WebView when it is set, and otherwise starts the photo manager in mode 1.
	 */
	public void takePicAction(int bid) {
		if (((AtrafMain) context).checkCameraPermission(this)) {
			if (bid == R.id.selfieB) {
				try {
			    	// Fewer than two cameras is treated as no camera for a selfie.
			    	if (Camera.getNumberOfCameras() < 2) {
			            Toast.makeText(context, "No camera found on device", Toast.LENGTH_LONG).show();
			    	} else {
	                    AtrafPhotoManager photoManager = AtrafPhotoManager.create(context, 0);
	                    photoManager.setOnManagerDone(this);
			            ((Activity) context).addContentView(photoManager, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
			    	}
				} catch (Exception e) {
			        Toast.makeText(context, e.toString(), Toast.LENGTH_LONG).show();
				}
			} else if (bid == R.id.albumB) {
			    if (sendAlbumPicLink != null) {
                    msgWebView.loadUrl(sendAlbumPicLink);
                    msgWebView.setWebViewClient(new WebViewClient() {
						@Override
						public void onPageFinished(WebView view, String url) {
							view.setVisibility(View.VISIBLE);
						}
					});
			    } else {
					// The pick is this chat's, even after a profile album was left unused.
					((AtrafMain) context).uploadingProfilePhoto = false;
					AtrafPhotoManager.create(context, 1);
                }
			}
		}
	}
	
	/**
	 * Measures the keyboard from size changes; fullHeight 1800 and a chat height of 1100 give
	 * kbHeight 700. If displayOptionsView was waiting for that (kbHeight -1 on entry), it is
	 * called again after 250 ms. Otherwise a visible panel is resized to the keyboard and, when
	 * the keyboard is up, collapsed and toggled off.
	 */
	@Override
	public void onMyListViewSizeChanged() {
		boolean callDisplayOptionsView = kbHeight == -1;
		try { setBGImage(); } 
        catch (Error e1)
        { } 
        catch (Exception e1) 
        { }
		if (fullHeight < 0) {
			fullHeight = chatView.getHeight();
		}
		
		// Measured only once; later changes keep the first value.
		if (kbHeight <= 0 && chatView.getHeight() < fullHeight) {
			kbHeight = fullHeight - chatView.getHeight();
		}
		
		if (callDisplayOptionsView) {
			new Handler() {
				@Override
				public void dispatchMessage(Message msg) {
					displayOptionsView();
				}
			}.sendEmptyMessageDelayed(0, 250);
		} else if (kbHeight > 0) {
			if (optionsView.getVisibility() == View.VISIBLE) {
				optionsView.getLayoutParams().height = kbHeight;
				optionsView.requestLayout();
				
				// With the keyboard and panel both showing, the panel is collapsed and
				// displayOptionsView turns it off.
				if (chatView.getHeight() < fullHeight) {
					optionsView.getLayoutParams().height = 0;
					optionsView.requestLayout();
					displayOptionsView();
				}
			} else {
				optionsView.getLayoutParams().height = 0;
				optionsView.requestLayout();
			}
		}
	}

	@Override
	public void onManagerDone(final Object obj, final int orientation) {
		/* give the option slide up and hide a chance to complete. */
		chatView.postDelayed(new Runnable() {
			@Override
			public void run() {
				performUploadToServer(obj, orientation, null);
			}
		}, 500);
	}
	
	/**
	 * Has two roles. With obj, a freshly taken photo (byte[]) or album pick (Uri) becomes a
	 * provisional row that is queued; with postDict, the queued row is uploaded. The row map
	 * itself is the postDict later, carrying uploadImg, orientation and messageAttachedType.
	 */
	public void performUploadToServer(final Object obj, final int orientation, final HashMap<String, Object> postDict) {
	    if (obj != null || postDict != null) {
		 
            if (postDict != null)
            	imageLoaderProgressBar.setProgress(0);

            if (postDict == null) {
		        // The type is chosen by class name: any class whose name contains "Uri" counts as
		        // an album pick (2), anything else as a camera image (1).
		        int type = obj.getClass().getName().contains("Uri") ? 2 : 1;

        		HashMap<String, Object> sentMsg = new HashMap<String, Object>();
        		sentMsg.put("outbox", "True");
        		sentMsg.put("newmessage", "0");
        		sentMsg.put("messageAttachedType", "" + type);
        		sentMsg.put("picNameSmall", "http://loading");
        		sentMsg.put("picNameLarge", "http://loading");
        		sentMsg.put("orientation", new Integer(orientation));

        		Drawable uploadImg = null;
        		
        		try {
        			if (type == 2) {
        				InputStream is = context.getContentResolver().openInputStream((Uri) obj);
        				try { uploadImg = Drawable.createFromStream(is, "uploadImg"); } finally { is.close(); }
        				Cursor cursor = context.getContentResolver().query((Uri) obj, new String[] { MediaStore.Images.ImageColumns.ORIENTATION }, null,	null, null);
        				try {
        			    cursor.moveToFirst();
        				int imageOrientation = cursor.getInt(0);
        				if (imageOrientation != 0) {
        				    imageOrientation = cursor.getInt(0);
        				}
        				} finally { cursor.close(); }
        			} else if (type == 1) {
        				ByteArrayInputStream bais = new ByteArrayInputStream((byte[]) obj);
        				uploadImg = Drawable.createFromStream(bais, "uploadImg");
        				bais.close();
        			}

        			if (uploadImg != null) {
        				// Alpha 51 of 255 dims the preview to 20% while it uploads.
        				uploadImg.setAlpha(51);
        				sentMsg.put("uploadImg", uploadImg);
        			}
        		} catch (Exception e) { Log.d("MSG", "upload image: " + e.toString()); }
                
        		try {
        			// Keyed by the index the row takes, as for text and audio; a failure here
        			// drops the photo.
        			sendMessageProc.put(new Integer(pgLoader.getCount()), sentMsg);
        			pgLoader.elementsObj.add(sentMsg);
        			messageList.invalidateViews();
        			messageList.setSelection(messageList.getCount() - 1);
        		} catch (Exception e) { return; }
            }
            
            // start() sends right away if nothing else is in flight; otherwise the row waits for
            // the reload that confirms the previous one.
            if (postDict == null) {
        		sendMessageProc.start();
            } else {
        		if (isConnected()) {
        			final Drawable fuploadImg = (Drawable) postDict.get("uploadImg");
        			final int forientation = (Integer) postDict.get("orientation");
        			final int ftype = new Integer((String) postDict.get("messageAttachedType"));
        			
        			new AsyncTask<Object, Object, Object>() {
        				@Override
        				protected Object doInBackground(Object... params) {
        					// Re-encodes the preview bitmap. The dimming alpha belongs to the
        					// drawable, not to the bitmap pixels, so the upload is at full
        					// opacity.
        					byte[] picData = processPicData(ftype, fuploadImg, forientation);
        					String boundaryStr = UUID.randomUUID().toString();
        				    String urlStr = String.format("https://images.chatservice.example/membersNew/messageAttachedPhoto.aspx?membercode=%s", membercode);
        				    String bodyPrefixStr = String.format("\r\n--%s\r\nContent-Disposition: form-data; name=\"UploadFile1\"; filename=\"ipupimg.jpg\" \r\nContent-Type: image/png\r\n\r\n", boundaryStr);
        				    String bodySuffixStr = String.format( "\r\n--%s\r\n" + "Content-Disposition: form-data; name=\"a\"\r\n\r\n%s\r\n--%s\r\n"  + "Content-Disposition: form-data; name=\"b\"\r\n\r\n%s\r\n--%s\r\n" + "Content-Disposition: form-data; name=\"messageAttachedType\"\r\n\r\n%d\r\n--%s--\r\n\r\n", boundaryStr, ((AtrafMain) context).mswStr, boundaryStr, ((AtrafMain) context).mcStr, boundaryStr, ftype, boundaryStr);
        				    OutputStream out = null;
        				    InputStream in = null;
        				    HttpURLConnection urlConnection = null;
        				    try {
        				    	int buffSize = bodyPrefixStr.getBytes().length + picData.length + bodySuffixStr.getBytes().length;
        				    	// The chunk is 10% of the body, capped at 128 bytes. For a
        				    	// 40,000-byte picture, the body is far above 1,280 bytes, so it is
        				    	// sent in 312 rounds of 128 bytes plus a 64-byte remainder.
        				    	int uploadBytes = (int) (buffSize * 0.1f);
        				    	if (uploadBytes > 128) uploadBytes = 128;
        				    	int uploadRounds = picData.length / uploadBytes;
        				    	int remainderUploadBytes = picData.length % uploadBytes;
        				    	
						    	urlConnection = null;
								urlConnection = (HttpURLConnection)(new URL(urlStr)).openConnection();
								urlConnection.setRequestMethod("POST"); 
				            	urlConnection.setRequestProperty("Content-Type", "multipart/form-data; boundary=\"" + boundaryStr + "\"");
				            	urlConnection.setDoInput(true);
				            	urlConnection.setDoOutput(true);
								urlConnection.setChunkedStreamingMode(0);
				                
				                out = new BufferedOutputStream(urlConnection.getOutputStream());
				                
				                int bytesWritten = 0;
				                out.write(bodyPrefixStr.getBytes());
				                bytesWritten = bytesWritten + bodyPrefixStr.getBytes().length;
				                imageLoaderProgressBar.setProgress((float)bytesWritten / (float) buffSize);
				                
				                for (int i = 0; i < uploadRounds; i++) {
									out.write(picData, i * uploadBytes, uploadBytes);
                                    bytesWritten = bytesWritten + uploadBytes;
									imageLoaderProgressBar.setProgress((float)bytesWritten / (float) buffSize);
                                    if (chatView != null && chatView.getParent() == null)
                                    {
										out.flush();
										out.close();
										urlConnection.disconnect();
										return null;
                                    }
				                }
				                
				                if (remainderUploadBytes != 0) {
									out.write(picData, uploadRounds * uploadBytes, remainderUploadBytes);
                                    bytesWritten = bytesWritten + remainderUploadBytes;
									imageLoaderProgressBar.setProgress((float)bytesWritten / (float) buffSize);
				                }
				                
                                out.write(bodySuffixStr.getBytes());
                                bytesWritten = bytesWritten + bodySuffixStr.getBytes().length;
                                imageLoaderProgressBar.setProgress((float)bytesWritten / (float) buffSize);

								out.flush();
								out.close();
								in = new BufferedInputStream(urlConnection.getInputStream());
				                int next = in.read();
				                do {
				                    if (next == -1)
				                        break;
				                    next = in.read();
				                } while (true);
				                in.close();
                                urlConnection.getResponseMessage();
				                urlConnection.disconnect();

                                if (chatView != null && chatView.getParent() == null)
                                {
                                    sendMessageProc.updateSendOffline();
                                }
                                // On success, a reload lets checkPendingMessages match the
                                // provisional row and send the next queued item.
                                chatView.post(new Runnable() {
                                    @Override public void run() {
                                        LoadChatView(null);
                                    }
                                });
        				    } catch (Exception e) {
                                // On failure, the streams are closed and nothing reloads, so the
                                // row stays pending and the send lock stays held.
                                try { out.close();     } catch (Exception e2) { }
                                try { in.close();      } catch (Exception e2) { }
                                try { urlConnection.disconnect(); } catch (Exception e2) { }
					        }
        					return null;
        				}
        			}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
            }
	    }
	}

	/**
	 * Rotates an image for upload, mirrors it if it is a selfie, and JPEG-encodes it. Type 1
	 * treats orientation as a device angle: 0 to 44 or 345 to 360 rotates by -90 and swaps width
	 * and height, 45 to 179 rotates by -180, and other angles leave the image as is. Other types
	 * rotate by the orientation itself, swapping sides unless it is ±180.
	 */
	public byte[] processPicData(int type, Object obj, int orientation) {
		// A mutable copy is needed for drawing and setPixel.
		Bitmap bmap = ((BitmapDrawable) obj).getBitmap().copy(Bitmap.Config.ARGB_8888, true);
		float degrees = 0;
		int memW;
		int w = bmap.getWidth();
		int h = bmap.getHeight();

		if (type == 1) {
			if ((orientation >= 0 && orientation < 45)
					|| (orientation >= 345 && orientation <= 360)) {
				degrees = -90;
				memW = w;
				w = h;
				h = memW;
			} else if (orientation >= 45 && orientation < 180) {
				degrees = -180;
			}
		} else if (orientation != 0) {
			degrees = orientation;
			if (degrees != 180 && degrees != -180 && degrees != 0) {
				memW = w;
				w = h;
				h = memW;
			}
		}

		// Swapped sides keep the pixel count, so the copy's allocation fits the new shape; on
		// failure the old shape remains.
		try { bmap.reconfigure(w, h, Bitmap.Config.ARGB_8888); }
        catch (Exception e1) { }

		Canvas c = new Canvas(bmap);
		Matrix m = new Matrix();
		if (degrees != 0) {
			if (degrees != -180) {
				// For a quarter turn, the image is first shifted so its centre lands on the new
				// centre, then rotated about it. A 300 x 400 source gives w 400 and h 300; the
				// shift (50, -50) moves (150, 200) to (200, 150), the rotation centre.
				m.setTranslate((w - h) / 2, (h - w) / 2);
			}
			m.postRotate((int) degrees, w / 2, h / 2);
		}

		c.drawBitmap(((BitmapDrawable) obj).getBitmap(), m, new Paint());

		// Swaps each pixel in the left half with its mirror at w - 1 - x. With w = 5, columns 0
		// and 4 swap, 1 and 3 swap, and column 2 stays.
		if (type == 1) {
			/* mirror the selfie horizontally */
			int memColor1, memColor2;
			int wCenter = w / 2;
			for (int y = 0; y < h; y++) {
				for (int x = 0; x < wCenter; x++) {
					memColor1 = bmap.getPixel(x, y);
					memColor2 = bmap.getPixel(w - 1 - x, y);
					bmap.setPixel(x, y, memColor2);
					bmap.setPixel(w - 1 - x, y, memColor1);
				}
			}
		}

		ByteArrayOutputStream barr = new ByteArrayOutputStream();
		// Maximum JPEG quality.
		bmap.compress(Bitmap.CompressFormat.JPEG, 100, barr);
		byte[] picData = barr.toByteArray();
		return picData;
	}

	/**
	 * Binds the record button and its slide-to-cancel label. The constructor calls this last,
	 * after sendBttnAnim exists.
	 */
	public void setAudioMessageButton() {
		audioMessageSendButton = new AudioMessageSendButton((ImageView) chatView.findViewById(R.id.audioSendButton),
				(TextView) chatView.findViewById(R.id.cancelMsgTextView));
	}

	/**
	 * Progress strip drawn as a two-layer drawable over a container: layer 0 is the track and
	 * layer 1 the fill, which is resized to a fraction of the track. One instance serves every
	 * upload, so it follows whichever container was set last.
	 */
	class MyProgBar {
		Context context;
		LayerDrawable d;
		View containerView;
		float percentLoaded;
		Runnable updateRunnable;

		public MyProgBar(Context context) {
			this.context = context;
			percentLoaded = 0.0f;
			d = (LayerDrawable) context.getResources().getDrawable(
					R.drawable.pbardrawable);
			// Mutated so that bounds and insets changed here do not spread to other uses of the
			// same resource.
			d = (LayerDrawable) d.mutate();
			containerView = null;

			updateRunnable = new Runnable() {
				@Override
				public void run() {
					if (percentLoaded > 1.0) {
						percentLoaded = 1.0f;
					}
					// The fill covers the left part of the track; a track from 0 to 200 at 0.25
					// gets a right edge of 50.
					Rect r = d.getDrawable(0).copyBounds();
					r.right = r.left + (int) (percentLoaded * (float) r.width());
					d.getDrawable(1).setBounds(r);
				}
			};
		}

		public void setContainer(View newContainerView, boolean foreground, int vOffset) {
			// A null container removes the drawable from the previous container but keeps the
			// reference.
			if (newContainerView == null) {
				if (containerView != null) {
					if (foreground)
						containerView.setForeground(null);
					else
						containerView.setBackground(null);
					updateDrawable();
				}
			} else {
				containerView = newContainerView;
				if (foreground)
					containerView.setForeground(d);
				else
					containerView.setBackground(d);
				
				if (vOffset != 0) {
					d.setLayerInsetBottom(0, vOffset);
					d.setLayerInsetBottom(1, vOffset);
				}
				
				containerView.requestLayout();
				updateDrawable();
			}
		}

		public void setContainerWithPreview(View newContainerView, ImageView prevImg) {
			containerView = newContainerView;
			if (prevImg == null) {
				newContainerView.setForeground(null);
				updateDrawable();
			} else {
                try {
    				// A bottom inset of the image height minus 5 dp leaves a strip at the top of
    				// the preview. A 200 px image at density 2 gets an inset of 190, leaving a 10
    				// px strip.
    				d.setLayerInsetBottom(0, prevImg.getLayoutParams().height - (int) (5 * density));
    				d.setLayerInsetBottom(1, prevImg.getLayoutParams().height - (int) (5 * density));
                }
                catch (Error e1)
                { }
                catch (Exception e1)
                { }
				newContainerView.setForeground(d);
				updateDrawable();
			}
		}

		public void setProgress(float percent) {
			/* should be a value between 0.0 and 1.0f */
			if (percent < 0.0f || percent > 1.0f) {
				// Values outside 0 to 1 are ignored rather than clamped.
				return;
			}
			percentLoaded = percent;
			updateDrawable();
		}

		/**
		 * Posting moves the bounds change onto the container's UI thread, so upload threads may
		 * call setProgress.
		 */
		private void updateDrawable() {
			if (containerView != null)
				containerView.post(updateRunnable);
		}
	}

	/**
	 * Queue of outgoing messages not yet confirmed by the server. Keys are row indexes in
	 * pgLoader.elementsObj, insertion order is send order, and values are the row maps themselves.
	 * start() sends the oldest eligible row and holds sendLock until a confirmation, a cached
	 * restore or the timer's reconnect path releases it.
	 */
	class SendMessageProc {
		LinkedHashMap<Integer, Object> sentMessagesMap;
		private boolean sendLock;
		private boolean msgReceivedWhilePendingSend = false;

		public SendMessageProc() {
			sentMessagesMap = new LinkedHashMap<Integer, Object>();
		}
		
		public void setMap(LinkedHashMap<Integer, Object> newMap) {
			sentMessagesMap = newMap;
		}
		
		public LinkedHashMap<Integer, Object> getMap() {
			return sentMessagesMap;
		}
		
		/* Drops the oldest pending message once it was delivered while the chat view is closed */
		
		public void updateSendOffline() {
			// Removes the oldest entry; an empty map throws here.
			Integer msgSent = (Integer) sentMessagesMap.keySet().toArray()[0];
			sentMessagesMap.remove(msgSent);
		}

		public void unlock() {
			sendLock = false;
		}
		
		public boolean getLock() {
			return sendLock;
		}
		
		public Object get(Integer indexKey) {
			return sentMessagesMap.get(indexKey);
		}
		
		public void put(Integer indexKey, Object obj) {
			sentMessagesMap.put(indexKey, obj);
		}
		
		/**
		 * Drops the entry at a deleted row and shifts later keys down by one so they follow the
		 * rows. Keys {5, 6, 7} with index 6 become {5, 6}. An index before the first key, such as
		 * 2, shifts all of them to {4, 5, 6}, and an index past the last key changes nothing.
		 */
		public void delete(int index) {
			if (sentMessagesMap == null
					|| sentMessagesMap.isEmpty()
					|| sentMessagesMap.size() == 0) {
				return;
			}
			Object[] keyArr = sentMessagesMap.keySet().toArray();
			int fromIndex = 0;
			if (index > (Integer) keyArr[keyArr.length - 1]) {
				return;
			} else if (index >= (Integer) keyArr[0]) {
				sentMessagesMap.remove(index);
				for (int i = 0; i < keyArr.length; i++) {
					if (index == (Integer) keyArr[i]) {
						fromIndex = i;
						break;
					}
				}
			}
			
			/* shift the keys of the following messages down by one */
			for (int i = fromIndex; i < keyArr.length; i++) {
				// Keys are processed in ascending order, and each moves into the slot just vacated
				// by the one before, so no entry overwrites another.
				if (sentMessagesMap.containsKey(keyArr[i])) {
					if (sentMessagesMap.get(keyArr[i]) != null) {
						Integer oldKey = (Integer) keyArr[i];
						Object obj = sentMessagesMap.get(oldKey);
						sentMessagesMap.remove(oldKey);
						sentMessagesMap.put(oldKey - 1, obj);
					}
				}
			}
		}
		
		public void clear() {
			sentMessagesMap.clear();
		}
		
		public int size() {
		    return sentMessagesMap.size();
		}
		
		/**
		 * Sends the oldest pending row that is not marked for re-send. When no row qualifies, the
		 * lock is released.
		 */
		public void start() {
			if (sendLock || sentMessagesMap.size() <= 0) return;
			sendLock = true;
			HashMap<String, Object> postDict = null;
			
			Object[] keySet = sentMessagesMap.keySet().toArray();
			boolean currentPending = false;
			for (int i = 0; i < keySet.length; i++) {
				postDict = (HashMap<String, Object>) sentMessagesMap.get(keySet[i]);
				/* send from old to new and skip failed send messages */
				if (postDict.get("sendAgainButton") == null) {
					currentPending = true;
					break;
				}
			}

			if (!currentPending) {
				unlock();
				return;
			}
			send(postDict);
		}

		/**
		 * Text rows carry a postDict, which is filled with the current send URL if it has none.
		 * Audio rows upload their recording, and anything else is a photo upload with the progress
		 * strip shown.
		 */
		public void send(HashMap<String, Object> postDict) {
			if (postDict.get("postDict") != null) {
				if (((HashMap<String, Object>) postDict.get("postDict")).get("target_url") == null) {
					((HashMap<String, Object>) postDict.get("postDict")).put("target_url", (String) pgLoader.nrData.get("sendMessageAction"));
				}
				postMessageToServer((HashMap<String, Object>) postDict.get("postDict"));
			} else if (postDict.get("audioMsg") != null) {
				uploadAudioFile(postDict);
			} else {
                postDict.put("progBar", "display");
                performUploadToServer(null, 0, postDict);
			}
		}

		/**
		 * Marks every pending row for re-send and puts it at its key, replacing the server row
		 * there or appending it past the end.
		 */
		public void restore() {
			Object[] intKeys = sentMessagesMap.keySet().toArray();
    		for (int i = 0; i < intKeys.length; i++) {
    			Integer pendingIndex = (Integer) intKeys[i];
    			HashMap<String, Object> pendMsg = (HashMap<String, Object>) sentMessagesMap.get(pendingIndex);
    			pendMsg.put("sendAgainButton", "yes"); // Mark each message for re-send option.
    			
    			if (pendingIndex >= pgLoader.getCount()) {
    				pgLoader.elementsObj.add(pendMsg);
    			} else {
    				pgLoader.elementsObj.set(pendingIndex, pendMsg);
    			}
    		}
		}
		
		/**
		 * Reconciles pending sends with a freshly loaded page. A key past the end appends the row,
		 * still pending. Otherwise the row is compared by getMsgHash with the server row at that
		 * index, or with the last row when an incoming message sits at the first pending index, or
		 * when a re-send row meets a last row without sendAgainButton. A match marks the server
		 * row for fade-in, removes the entry and sends the next; a mismatch inserts the pending
		 * row at its index.
		 */
		public void checkPendingMessages() {
    		if (sentMessagesMap.size() == 0) {
    			// The incoming-message flag persists across loads until the queue empties.
    			msgReceivedWhilePendingSend = false;
    		}
    		
    		if (sentMessagesMap.size() > 0) {
    			Object[] intKeys = sentMessagesMap.keySet().toArray();
    			for (int i = 0; i < intKeys.length; i++) {
    				Integer pendingIndex = (Integer) intKeys[i];
    				HashMap<String, Object> pendMsg = (HashMap<String, Object>) sentMessagesMap.get(pendingIndex);
    				String pendVerStr = getMsgHash(pendMsg);

    				if (pendingIndex >= pgLoader.getCount()) {
    					pgLoader.elementsObj.add(pendMsg);
    				} else {
    					String msgVerStr = getMsgHash(pgLoader.getData(pendingIndex));
    					
    					if (i == 0 && msgVerStr.contains("False")) {
    						/* an incoming message took the place of the pending one */
    						msgReceivedWhilePendingSend = true;
    					}
    					
    					if (msgReceivedWhilePendingSend || (pendMsg.get("sendAgainButton") != null && pgLoader.getData(pgLoader.getCount() - 1, "sendAgainButton") == null)) {
    						msgVerStr = getMsgHash(pgLoader.getData(pgLoader.getCount() - 1));
    					}

    					if (pendVerStr.compareTo(msgVerStr) == 0) {
    						/* Last sent-message received back by the server. */
    						if (pendMsg.get("animEffect") != null && ((String) pendMsg.get("animEffect")).compareTo("reqFadeIn") == 0) {
    							pgLoader.setData(pendingIndex, "animEffect", "doFadeIn");
    						} 
    						sentMessagesMap.remove(pendingIndex);
    						unlock();
    						// start() sends the next queued row while this loop continues over the
    						// key snapshot.
    						start();
    					} else {
    						pgLoader.elementsObj.add(pendingIndex, pendMsg);
    					}
    				}
    			}
    		}
		}
	}

	/**
	 * Shrinks the send button in 50 ms, runs the given action, then grows the button back in 50
	 * ms. While a run is in progress, a new call runs its action at once without restarting the
	 * animation.
	 */
	class SendButtonAnimation {
		Runnable midAction = null;
		AnimatorSet bubbleScaleDownAnim = new AnimatorSet();
		AnimatorSet bubbleScaleUpAnim = new AnimatorSet();
		boolean animationLock = false;

		public SendButtonAnimation() {
			bubbleScaleDownAnim.play(ObjectAnimator.ofFloat(chatView.findViewById(R.id.chatSendButton), "scaleX", 1.0f, 0.5f)).with(ObjectAnimator.ofFloat(chatView.findViewById(R.id.chatSendButton), "scaleY", 1.0f, 0.5f));
			bubbleScaleDownAnim.setInterpolator(new AccelerateDecelerateInterpolator());
			bubbleScaleDownAnim.setDuration(50);

			bubbleScaleUpAnim.play(ObjectAnimator.ofFloat(chatView.findViewById(R.id.chatSendButton), "scaleX", 0.5f, 1.0f)).with(ObjectAnimator.ofFloat(chatView.findViewById(R.id.chatSendButton), "scaleY", 0.5f, 1.0f));
			bubbleScaleUpAnim.setInterpolator(new AccelerateDecelerateInterpolator());
			bubbleScaleUpAnim.setDuration(50);

			// One listener serves both sets: state 0 means the shrink just ended, and state 1
			// means the grow just ended.
			Animator.AnimatorListener listener = new Animator.AnimatorListener() {
				int state = 0;

				@Override
				public void onAnimationStart(Animator animation) { }
				@Override
				public void onAnimationRepeat(Animator animation) { }
				@Override
				public void onAnimationEnd(Animator animation) {
					if (state == 0) {
						state = 1;
						if (midAction != null)
							midAction.run();
						bubbleScaleUpAnim.start();
					} else {
						state = 0;
						animationLock = false;
					}
				}
				@Override
				public void onAnimationCancel(Animator animation) { }
			};

			bubbleScaleDownAnim.addListener(listener);
			bubbleScaleUpAnim.addListener(listener);
		}

		public void animate(Runnable action) {
			midAction = action;

			if (animationLock) {
				midAction.run();
			} else {
				animationLock = true;
				bubbleScaleDownAnim.start();
			}
		}
	}
	
    /**
     * Press-and-hold audio recorder. Touches run recordAnimation on the UI thread and pass copies
     * of each event to two worker threads. One drives the recording background and cancel label;
     * the other starts and stops recording and decides on release whether to send or cancel.
     */
    class AudioMessageSendButton {
        final AtrafChatView outer = AtrafChatView.this;
        int[] memButtonSize;
        Timer longClickTimer;
        Timer recordingTimer;
        boolean abortRecording;
        ViewGroup.MarginLayoutParams mlp;
        ImageView audioSendButton;
        TextView cancelMsgButton;
        AnimatorSet bubbleScaleDownAnim;
        AnimatorSet bubbleScaleUpAnim;
        AnimatorSet recFlashAnim;
        Long startRecTimeStamp;
        AtrafAudioMessage audioMsg;
        boolean runEventThreads;
        AudioButtonEventThread buttonAnimEvent, sendAudioMsgEvent;

        public AudioMessageSendButton(ImageView targetButton, TextView targetButton2) {
            audioSendButton  = targetButton;
            cancelMsgButton  = targetButton2;
			// Measured after layout. The cancel label waits off to the left by its own width and
			// slides in while recording.
			final float[] wOffset = new float[1];
            cancelMsgButton.setTypeface(AtrafMain.tfAlmoniRegular);
            cancelMsgButton.setText(((AtrafMain)context).currentLanguage.compareTo("HE") == 0 ? "< החלק לביטול" : "Cancel REC >");
			cancelMsgButton.post(new Runnable() {
					@Override
					public void run() {
						wOffset[0] = cancelMsgButton.getWidth();
						cancelMsgButton.setTranslationX(-wOffset[0]);
					}
			});
            ((TextView) chatView.findViewById(R.id.cancelMsgAlert)).setTypeface(AtrafMain.tfAlmoniRegular);
            ((TextView) chatView.findViewById(R.id.cancelMsgAlert)).setText(((AtrafMain)context).currentLanguage.compareTo("HE") == 0 ? "ההקלטה בוטלה" : "Cancelled recording");
            audioMsg         = null;

            initAnimations();
            setActionListener();
            
            runEventThreads  = true;
            buttonAnimEvent = new AudioButtonEventThread() {
                @Override public void runActions() {
                    // The worker threads post view work to the UI thread. A press shows and loops
                    // the background pulse and slides the label in; a release stops the pulse and
                    // slides the label out, hiding it when the slide ends or is cancelled.
                    if (eventArr.get(0).getAction() == MotionEvent.ACTION_DOWN) {
                        audioSendButton.setScaleX(1.0f);
                        audioSendButton.setScaleY(1.0f);
						cancelMsgButton.post(new Runnable() {
							@Override public void run() {
								chatView.findViewById(R.id.bgRecAnim).setVisibility(View.VISIBLE);
                                recFlashAnimFlag2 = true;
                                recFlashAnim2.start();
								cancelMsgButton.setVisibility(View.VISIBLE);
								ObjectAnimator.ofFloat(cancelMsgButton, "translationX", 0f)
										.setDuration(100)
									    .start();
							}
						});
                    } else {
                        audioSendButton.setScaleX(1.0f);
                        audioSendButton.setScaleY(1.0f);
						cancelMsgButton.post(new Runnable() {
							@Override public void run() {
								chatView.findViewById(R.id.bgRecAnim).setVisibility(View.INVISIBLE);
                                recFlashAnimFlag2 = false;
                                recFlashAnim2.end();
								ObjectAnimator objanim = ObjectAnimator.ofFloat(cancelMsgButton, "translationX", -wOffset[0]).setDuration(100);
								objanim.addListener(new Animator.AnimatorListener() {
									@Override public void onAnimationStart(Animator animation) { }
									@Override public void onAnimationRepeat(Animator animation) { }
									@Override public void onAnimationCancel(Animator animation) { cancelMsgButton.setVisibility(View.INVISIBLE); }
									@Override public void onAnimationEnd(Animator animation) { cancelMsgButton.setVisibility(View.INVISIBLE); }
                                });
								objanim.start();
							}
						});
                    }
                }};
            
            sendAudioMsgEvent = new AudioButtonEventThread() {
                float[] downXY = new float[2];
                @Override public void runActions() {
                    if (eventArr.get(0).getAction() == MotionEvent.ACTION_DOWN) {
                        // A new recording starts only when none is active.
                        if (audioMsg == null) {
                            downXY[0] = eventArr.get(0).getRawX();
                            downXY[1] = eventArr.get(0).getRawY();
                            startRecTimeStamp = System.currentTimeMillis();
                            recordingTimer = new Timer();
                            // Ticks every 500 ms, starting now, to refresh the elapsed-time label.
                            recordingTimer.schedule(getRecTimerTask(), 0, 500);
                            chatView.post(new Runnable() {
                                @Override public void run() {
                                    chatView.findViewById(R.id.recflashindicator).setVisibility(View.VISIBLE);
                                    chatView.findViewById(R.id.rectimelabel).setVisibility(View.VISIBLE);
                                    recFlashAnim.start();
                                }
                            });
                            audioMsg = AtrafAudioMessage.newMessage(context, true);
                            if (audioMsg != null) {
                                audioMsg.startRecording();
                            }
                        }
                    } else if (eventArr.get(0).getAction() == MotionEvent.ACTION_UP) {
                        recordingTimer.cancel();
                        recordingTimer.purge();
                        chatView.post(new Runnable() {
                            @Override public void run() {
                                chatView.findViewById(R.id.recflashindicator).setVisibility(View.INVISIBLE);
                                chatView.findViewById(R.id.rectimelabel).setVisibility(View.INVISIBLE);
                                ((TextView) chatView.findViewById(R.id.rectimelabel)).setText("");
                                recFlashAnim.end();
                            }
                        });
                        if (audioMsg != null) {
                            // tg is vertical over horizontal movement, with screen y measured
                            // downward. A release counts as cancelled when the drag stays within
                            // 45 degrees of horizontal and goes right by more than the button
                            // width; it is sent only if held at least half a second. With a press
                            // at (100, 500), a release at (300, 460) and width 120, tg is 0.2 and
                            // 200 > 120, so the recording is cancelled.
                            float tg = (downXY[1] - eventArr.get(0).getRawY()) / (eventArr.get(0).getRawX() - downXY[0]);
                            final boolean msgCanceled = Math.abs(tg) <= 1 && (eventArr.get(0).getRawX() - downXY[0]) > audioSendButton.getWidth();
                            final boolean sendMsg = (eventArr.get(0).getEventTime() - eventArr.get(0).getDownTime()) / 1000.0f >= 0.5f;

                            /* Test release button time for audio message. */
                            if (sendMsg && !msgCanceled) {
                                // Stopping waits 500 ms on its own thread, so recording continues
                                // briefly past the release before the message is queued.
                                new Thread() {
                                    @Override public void run() {
                                        /* save sound. */
                                        try {
                                            Thread.sleep(500);
                                        } catch (Exception e) {
                                        }
                                        audioMsg.stopRecording();
                                        sendAudioMessage(audioMsg);
                                        audioMsg = null;
                                    }
                                }.start();
                            } else {
                                /* cancel recording. */
                                audioMsg.stopRecording();
                                audioMsg = null;
                                // Shows the cancelled notice for two seconds.
                                if (msgCanceled) {
                                    final View cancelAlert = chatView.findViewById(R.id.cancelMsgAlert);
                                    cancelAlert.post(new Runnable() {
                                        @Override public void run() {
                                            cancelAlert.setVisibility(View.VISIBLE);
                                        }
                                    });
                                    cancelAlert.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            cancelAlert.setVisibility(View.GONE);
                                        }
                                    }, 2000);
                                }
                            }
                        }
                    }
                }
            };
            
            buttonAnimEvent.start();
            sendAudioMsgEvent.start();
        }

        /**
         * Clears the run flag and wakes both threads. Their 10 ms wait also rechecks the flag, so
         * they end either way.
         */
        public void stopEventThreads() {
            runEventThreads = false;
            try {
                synchronized (buttonAnimEvent) {
                    buttonAnimEvent.notify();
                }
                synchronized (sendAudioMsgEvent) {
                    sendAudioMsgEvent.notify();
                }
            } catch (Exception e) {
                Log.d("MSG", "stop events err: " + e.toString());
            }
        }

        /**
         * memButtonSize[0] = -1 marks the sizes as not yet captured by recordAnimation.
         */
        public void initAnimations() {
            memButtonSize = new int[8];
            memButtonSize[0] = -1;
            mlp = (ViewGroup.MarginLayoutParams) audioSendButton.getLayoutParams();

            bubbleScaleUpAnim = new AnimatorSet();
            bubbleScaleUpAnim.play(ObjectAnimator.ofFloat(audioSendButton, "scaleX", 0.55f, 1.25f)).with(ObjectAnimator.ofFloat(audioSendButton, "scaleY", 0.55f, 1.25f));
            bubbleScaleUpAnim.setDuration(100);

            bubbleScaleDownAnim = new AnimatorSet();
            bubbleScaleDownAnim.play(ObjectAnimator.ofFloat(audioSendButton, "scaleX", 1.25f, 1.0f)).with(ObjectAnimator.ofFloat(audioSendButton, "scaleY", 1.25f, 1.0f));
            bubbleScaleDownAnim.setDuration(100);

            recFlashAnim = (AnimatorSet) AnimatorInflater.loadAnimator(context, R.animator.recanim);
            recFlashAnim.setTarget(chatView.findViewById(R.id.recflashindicator));
        }

        /**
         * Formats the elapsed time as mm:ss; 75 seconds gives "01:15".
         */
        public TimerTask getRecTimerTask() {
            final String padStr = "0000";
            TimerTask recTimerTask = new TimerTask() {
                @Override public void run() {
                    chatView.post(new Runnable() {
                        Long currTime;
                        String minStr, secStr, timeStr;
                        @Override public void run() {
                            currTime = (System.currentTimeMillis() - startRecTimeStamp) / 1000;
                            minStr = (currTime / 60) + "";
                            secStr = (currTime % 60) + "";
                            timeStr = ((minStr.length() < 2) ? "0" : "")
                                    + minStr + ":" 
                                    + ((secStr.length() < 2) ? "0" : "")
                                    + secStr;
                            ((TextView) chatView.findViewById(R.id.rectimelabel)).setText(timeStr);
                        }
                    });
                }};
            return recTimerTask;
        }

        /**
         * Only press and release are forwarded; moves are ignored. Returning true keeps the
         * gesture on this button so the release arrives here.
         */
        public void setActionListener() {
            audioSendButton.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    int action = event.getActionMasked();
                    if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_UP) {
                        recordAnimation(action == MotionEvent.ACTION_DOWN);
                        /* pass copies, the original event is recycled after dispatch */
                        buttonAnimEvent.sendEvent(MotionEvent.obtain(event));
                        sendAudioMsgEvent.sendEvent(MotionEvent.obtain(event));
                    }
                    return true;
                }
            });
        }

        public void longClickHandler(boolean active, TimerTask action) {
            if (active) {
                longClickTimer = new Timer();
                longClickTimer.schedule(action, 0);
            } else {
                longClickTimer.cancel();
                longClickTimer.purge();
                longClickTimer = null;
            }
        }

        /**
         * Slots 0 to 3 hold the normal width, height and zero margins; slots 4 to 7 hold the
         * enlarged size (1.5 times) with negative margins of half the growth, so 100 x 100 becomes
         * 150 x 150 with margins of -25. A press at normal width applies slots 4 to 7, and a
         * release when enlarged applies slots 0 to 3.
         */
        public void recordAnimation(boolean record) {
            if (memButtonSize[0] == -1) {
                float enlargeBy = 1.5f;
                memButtonSize[0] = mlp.width;
                memButtonSize[1] = mlp.height;
                memButtonSize[2] = 0;
                memButtonSize[3] = 0;
                memButtonSize[4] = (int) (memButtonSize[0] * enlargeBy);
                memButtonSize[5] = (int) (memButtonSize[1] * enlargeBy);
                memButtonSize[6] = (int) ((memButtonSize[0] - memButtonSize[4]) / 2.0f);
                memButtonSize[7] = (int) ((memButtonSize[1] - memButtonSize[5]) / 2.0f);
            }
            
            int performAnimation = -1;
            if (mlp.width == memButtonSize[0] && record) {
                performAnimation = 4;
            } else if (audioSendButton.getLayoutParams().width > memButtonSize[0] && !record) {
                performAnimation = 0;
            }
            
            if (performAnimation > -1) {
                final int fperformAnimation = performAnimation;
                mlp.width        = memButtonSize[performAnimation];
                mlp.height       = memButtonSize[performAnimation + 1];
                mlp.leftMargin   = memButtonSize[performAnimation + 2];
                mlp.bottomMargin = memButtonSize[performAnimation + 3];
                
                float scaleAdjust;
                if (performAnimation == 0) {
                    scaleAdjust = 1.0f;
                } else {
                    // The enlarged button starts at 0.55 scale, matching the start of the grow
                    // animation, so it does not jump.
                    scaleAdjust = 0.55f;
                }
                final float f = scaleAdjust;
                // Shrinking is delayed 200 ms, so the 100 ms shrink animation finishes before the
                // layout returns to normal size.
                audioSendButton.postDelayed(new Runnable() {
                    @Override public void run() {
                         audioSendButton.setScaleX(f);
                         audioSendButton.setScaleY(f);
                         audioSendButton.requestLayout();
                }}, fperformAnimation == 4 ? 0 : 200);

                audioSendButton.post(new Runnable() {
                    @Override public void run() {
                        if (fperformAnimation == 4) {
                            audioSendButton.setSelected(true);
                            bubbleScaleUpAnim.start();
                        } else {
                            audioSendButton.setSelected(false);
                            bubbleScaleDownAnim.start();
                        }
                }});
            }
        }

        /**
         * Worker thread with its own event queue. It waits in 10 ms steps while the queue is
         * empty, runs runActions on the head event, then removes it; subclasses override
         * runActions.
         */
        class AudioButtonEventThread extends Thread {
            ArrayList<MotionEvent> eventArr;
            MotionEvent event;
            
            public AudioButtonEventThread() {
                eventArr = new ArrayList<MotionEvent>();
            }

            @Override
            public void run() {
                while (runEventThreads) {
                    try {
                        synchronized (this) {
                            while (eventArr.isEmpty() && runEventThreads) {
                                   wait(10);
                            }
                        }
                    } catch (Exception e) {
                        Log.d("MSG", "thread err: " + e.toString());
                    }
                    
                    if (!runEventThreads) break;
                    
                    /* Handle the current event */
                    runActions();
                    /* Remove current event */
                    if (!eventArr.isEmpty()) eventArr.remove(0);
                }
            }

            public void runActions() { }

            public synchronized void sendEvent(MotionEvent event) {
                eventArr.add(event);
                notify();
            }
        }
    }

    public Context getContext() {
        return context;
    }

    /**
     * A cancelled Timer cannot be reused, so show() creates a new one each time.
     */
    public void checkNewMessageTimer_cancel() {
    	checkNewMessageTimer.cancel();
    }
    
    /**
     * Ticks every 5 s while the chat is visible. After the network comes back, it resumes pending
     * sends if the lock is held, or reloads if a load was waiting. Every seventh tick, about every
     * 35 s, it asks the server for a new-message count and reloads when the count is above zero
     * and the view is attached and visible.
     */
    public void checkNewMessageTimer_schedule() {
    	checkNewMessageTimer = new Timer();
		checkNewMessageTimer.schedule(new TimerTask() {
		    boolean lastConnection = true;
		    int checkMessageCounter = 0;

			@Override
			public void run() {
				try {
				    
					if (chatView.getVisibility() == View.VISIBLE) {
						if (isConnected() && !lastConnection && sendMessageProc.getLock()) {
					        /* Connection is back: resume sending pending messages */
					        loadChatViewRequest = false;
							sendMessageProc.unlock();
							sendMessageProc.start();
						} else if (loadChatViewRequest && isConnected() && !lastConnection) { /* RELOAD FROM SERVER */
							chatView.post(new Runnable() {
							    @Override
							    public void run() {
									LoadChatView(null);
							    }
							});
						}

                        lastConnection = isConnected();
                        // A push-driven reload sets supressTimerReload, which skips one poll; the
                        // flag is cleared when the counter wraps.
                        if (lastConnection && !supressTimerReload && checkMessageCounter == 6) {
                            new Thread() {
                                @Override
                                public void run() {
                                    try {
										numNewMessages = Integer.parseInt(PageLoader.sendSyncGet(checkMsgURL).trim());
										if (numNewMessages > 0 && chatView != null && chatView.getParent() != null && chatView.getVisibility() == View.VISIBLE) {
                                            chatView.post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    LoadChatView(null);
                                                }
                                            });
                                        } 
                                    } catch (Exception e) { }
                                }
                            }.start();
                        }
                        if (checkMessageCounter == 6) {
                            checkMessageCounter = 0; 
                            supressTimerReload = false; /* a push reload skips one check only */
                        } else 
                            checkMessageCounter++;
					}
				} catch (Exception e) { }
			}
		}, 5000, 5000);
    }
	
	/**
	 * Delegates the connectivity check to the host activity.
	 */
	public boolean isConnected() {
		return ((AtrafMain) context).checkNetworkConnection(false);
	}

	/**
	 * Records the player that last reported itself, for getView to reuse.
	 */
	@Override
	public void onAudioMessage(AtrafAudioMessage audioMsg) {
		activeAudioMessage = audioMsg;
	}
}
