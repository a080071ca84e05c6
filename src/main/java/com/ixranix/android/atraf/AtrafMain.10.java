package com.ixranix.android.atraf;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentCallbacks;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.TypefaceSpan;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Hashtable;
import java.util.UUID;

@SuppressLint("HandlerLeak") 
@SuppressWarnings("deprecation")
public class AtrafMain extends Activity implements ComponentCallbacks, AtrafAbsListView.Methods, ComponentCallbacks2 {

	public static Typeface tfAlmoniRegular;
	public static Typeface tfAlmoniBlack;

	public ViewGroup mainView;
	public PageLoader personalData;
	
	public boolean uploadingProfilePhoto = false;
	public boolean checkMissingPhoto = true;

	private int ATRAF_CAMERA_PERMISSIONS_MP;
	private int ATRAF_CAMERA_PERMISSIONS_CV;
	private int ATRAF_MEDIA_REC_PERMISSION;
	
	public void manageUserPhotos(Object obj) {
		// Every action needs camera permission first. Without it, a request is issued and this
		// call does nothing, so the user has to try again.
		if(checkCameraPermission(this)) {
			if(obj.getClass() == String.class) {
				String cmd = (String)obj;
				if(cmd.compareTo("uploadCamera")==0) {
					AtrafPhotoManager photoManager = AtrafPhotoManager.create(this,0);
					photoManager.setOnManagerDone(new AtrafPhotoManager.Listener() {
						public void onManagerDone(Object obj,int orientation) {
							uploadUserPhoto(obj,orientation);
						}
					});
					this.addContentView(photoManager,new RelativeLayout.LayoutParams(-1,-1));
				}
				else if(cmd.compareTo("uploadAlbum")==0) {
					// This flag marks an album pick in progress. It is cleared only after a
					// successful upload.
					uploadingProfilePhoto = true;
					AtrafPhotoManager.create(this,1);
				}
				else if(cmd.compareTo("selectionDialog")==0) {
					try {						
						AlertDialog.Builder ad = new AlertDialog.Builder(this);
						SpannableStringBuilder noticeText = new SpannableStringBuilder();
						// The spans are subclassed so the bundled fonts and point sizes apply: an
						// 11 pt heading followed by a 7 pt notice.
						noticeText.append(atst.get("profile:newpic"),new TypefaceSpan("") {
							public void updateDrawState(TextPaint ds) {
								ds.setTypeface(tfAlmoniBlack);
								ds.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PT,11,getResources().getDisplayMetrics()));
							}
							public void updateMeasureState(TextPaint paint) {
								paint.setTypeface(tfAlmoniBlack);
								paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PT,11,getResources().getDisplayMetrics()));
							}
						},0);
						noticeText.append("\n"+getResources().getString(currentLanguage.compareTo("HE")==0?R.string.addPicNoticeHE:R.string.addPicNoticeEN),new TypefaceSpan("") {
							public void updateDrawState(TextPaint ds) {
								ds.setTypeface(tfAlmoniRegular);
								ds.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PT,7,getResources().getDisplayMetrics()));
							}
							public void updateMeasureState(TextPaint paint) {
								paint.setTypeface(tfAlmoniRegular);
								paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PT,7,getResources().getDisplayMetrics()));
							}
						},0);
						String spanStr = "";
						if(currentLanguage.compareTo("HE")==0) spanStr = "\u05dc\u05ea\u05e0\u05d0\u05d9 \u05d4\u05e9\u05d9\u05de\u05d5\u05e9";
						else spanStr = "terms of use";
						// The link words chosen by language must appear in the notice string taken
						// from resources, because the click and colour spans cover exactly that
						// range.
						final int spanStart = noticeText.toString().indexOf(spanStr);
						final int spanEnd = spanStart+spanStr.length();
						noticeText.setSpan(new ClickableSpan() {
							public void onClick(View v) {
								startActivity(new Intent(Intent.ACTION_VIEW,Uri.parse(currentLanguage.compareTo("HE")==0?"https://www.app-site.example/Landing_Page/default.aspx?PageId=3":"https://www.app-site.example/Landing_Page/default.aspx?PageId=39")));
							}
						},spanStart,spanEnd,0);	
						noticeText.setSpan(new ForegroundColorSpan(0xffffaa00),spanStart,spanEnd,0);
						TextView cTitle = new TextView(this);
						cTitle.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT));
						cTitle.setGravity(Gravity.CENTER);
						cTitle.setPadding(20,20,20,20);
						cTitle.setBackgroundColor(Color.parseColor("#ff333333"));
						cTitle.setTextColor(Color.WHITE);
						cTitle.setMovementMethod(LinkMovementMethod.getInstance());
						cTitle.setText(noticeText);
						ad.setCustomTitle(cTitle);
						ad.setCancelable(true);
						// Counts are stored as strings in row 0 of personalData. A parse failure
						// lands in the catch below, and then no dialog is shown.
						final int maxUploadPics = Integer.parseInt((String)personalData.getData(0,"maxUploadPics"));
						final int counterPics = Integer.parseInt((String)personalData.getData(0,"counterPics"));
						// Once the limit is reached, the dialog shows only the limit message and
						// offers no upload choices.
						if(counterPics>=maxUploadPics) {
							String message = String.format(atst.get("profile:piclimitmsg"),maxUploadPics);
							ad.setMessage(message);
							ad.create().show();
							return;
						}
						// There are always two rows: position 0 is the camera and position 1 is
						// the album. The click switch below relies on the same order.
						ad.setAdapter(new BaseAdapter() {
							public int getCount() {
								return 2;
							}
							public Object getItem(int position) {
								Object[] buttonTitle = new Object[] {
									new Object[] {atst.get("general:takeselfie"),getResources().getDrawable(R.drawable.selfie)},
									new Object[] {atst.get("general:albumchoose"),getResources().getDrawable(R.drawable.album)}
								};
								return buttonTitle[position];
							}
							public long getItemId(int position) {
								return 0;
							}
							public View getView(int position, View convertView, ViewGroup parent) {
								TextView tv;
								ImageView imgv;
								// Recycled rows are read back by child index: the text is child 0
								// and the icon is child 1, matching the add order below.
								if(convertView==null) {
									FrameLayout newItem = new FrameLayout(AtrafMain.this);
									newItem.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT));
									int height = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,50,getResources().getDisplayMetrics());
									int padding = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,5,getResources().getDisplayMetrics());
									newItem.setBackgroundColor(0xff000000);
									tv = new TextView(AtrafMain.this);
									tv.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,height));
									tv.setTypeface(tfAlmoniRegular);
									tv.setTextSize(TypedValue.COMPLEX_UNIT_PT,10);
									tv.setTextColor(0xffffffff);
									tv.setGravity(Gravity.CENTER_VERTICAL);
									((FrameLayout.LayoutParams)tv.getLayoutParams()).gravity = currentLanguage.compareTo("HE")==0?Gravity.RIGHT:Gravity.LEFT;
									// For HE the row runs right to left. The icon sits on the
									// right, and the text margin equals the icon width so the text
									// starts beside it.
									if(currentLanguage.compareTo("HE")==0) ((FrameLayout.LayoutParams)tv.getLayoutParams()).rightMargin = height;
									else ((FrameLayout.LayoutParams)tv.getLayoutParams()).leftMargin = height;
									imgv = new ImageView(AtrafMain.this);
									imgv.setLayoutParams(new FrameLayout.LayoutParams(height,height));
									((FrameLayout.LayoutParams)imgv.getLayoutParams()).gravity = currentLanguage.compareTo("HE")==0?Gravity.RIGHT:Gravity.LEFT;
									imgv.setPadding(padding,padding,padding,padding);
									imgv.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
									newItem.addView(tv);
									newItem.addView(imgv);
									convertView = newItem;
								} else {
									tv = (TextView)(((ViewGroup)convertView).getChildAt(0));
									imgv = (ImageView)(((ViewGroup)convertView).getChildAt(1));
								}
								tv.setText((String)(((Object[])((Object[])getItem(position)))[0]));
								imgv.setImageDrawable((Drawable)(((Object[])((Object[])getItem(position)))[1]));
								return convertView;
							}
						},new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								switch(which) {
									case 0: manageUserPhotos("uploadCamera"); break;
									case 1: manageUserPhotos("uploadAlbum"); break;
								}
							}
						});
						ad.create().show();
					}
					catch(Error err) {}
					catch(Exception err) {}
				}
			}
			// Album results come back through this method as a Uri. This check runs whatever the
			// String branch did, and the upload starts 500 ms later.
			if(obj.getClass().getName().contains("Uri")) {
				final Object fobj = obj;
				mainView.postDelayed(new Runnable() {
					public void run() {
						uploadUserPhoto(fobj,0);
					}
				},500);
			}
		}
	}

	public String mcStr;
	public String mswStr;
	
	public void uploadUserPhoto(final Object obj,final int orientation) {
		if(obj!=null) {
			final ProgressDialog dialog = new ProgressDialog(AtrafMain.this,android.R.style.Theme_DeviceDefault_Dialog);
			dialog.setTitle(atst.get("general:uploadimg"));
			dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			dialog.setCancelable(false);
			dialog.setIndeterminate(false);
			dialog.show();
			new Handler() {
				public void dispatchMessage(Message msg) {
					((WebView)findViewById(R.id.modalWebViewContent)).reload();
				}
			};
			new AsyncTask<Object,Object,Object>() {
				// Type 1 is the raw byte array handed back by the camera manager. Type 2 is an
				// album content Uri, detected by the class name containing "Uri".
				final int type = obj.getClass().getName().contains("Uri")?2:1;
				@Override
				protected Object doInBackground(Object...arg0) {
					int rotateDegrees = 0;
					boolean rotate = false;
					byte[] picData;
					if(type==1) {
						picData = (byte[]) obj;
						// Camera orientation in degrees picks the rotation: 0 to 44 or 345 to 360
						// turns the image by -90, 45 to 179 turns it by -180, and 180 to 344
						// leaves it as taken.
						if((orientation>=0&&orientation<45)||(orientation>=345&&orientation<=360)) {
							rotate = true;
							rotateDegrees = -90;
						}
						else if(orientation>=45&&orientation<180) {
							rotate = true;
							rotateDegrees = -180;
						}
					}
					else {
						try {
							// For an album image the rotation comes from the MediaStore
							// ORIENTATION column, and a nonzero value is used as the degrees. Any
							// failure while reading returns null, so nothing is uploaded.
							Cursor cursor = getContentResolver().query((Uri)obj,new String[] {MediaStore.Images.ImageColumns.ORIENTATION},null,null,null);
							cursor.moveToFirst();						
							if(cursor.getInt(0)!=0) {
								rotate = true;
								rotateDegrees = cursor.getInt(0);
							}
							cursor.close();
							InputStream isx = getContentResolver().openInputStream((Uri)obj);
							BufferedInputStream bis = new BufferedInputStream(isx);
							picData = new byte[bis.available()];
							bis.read(picData);
							bis.close();
						} catch(Exception err) {
							return null;
						}
					}
					if(rotate) {
						try {
							BitmapDrawable bmapd = new BitmapDrawable(getResources(),new ByteArrayInputStream(picData));
							float ratio = bmapd.getBitmap().getWidth()/getResources().getDisplayMetrics().heightPixels;
							float factor = 3;
							// Both sides are divided by the factor before rotating, so a 3000x4000
							// picture is sent as 1000x1333.
							int w = (int)((float)bmapd.getBitmap().getWidth()/factor);
							int h = (int)((float)bmapd.getBitmap().getHeight()/factor);
							Bitmap scaledBitmap = Bitmap.createScaledBitmap(bmapd.getBitmap(),w,h,false);
							Matrix m = new Matrix();
							m.setRotate(rotateDegrees);
							Bitmap rbmap = Bitmap.createBitmap(scaledBitmap,0,0,w,h,m,false);
							ByteArrayOutputStream barr = new ByteArrayOutputStream();
							rbmap.compress(Bitmap.CompressFormat.JPEG,100,barr);
							picData = barr.toByteArray();
						} catch(OutOfMemoryError err) {} catch(Exception err) {}
					}
					HttpURLConnection urlConnection = null;
					String boundaryStr = UUID.randomUUID().toString();
					String urlStr = "https://images.app-site.example/membersNew/addMemberPhotoIphone.aspx";
					// The prefix opens the file part named UploadFile1. The suffix closes it, adds
					// fields "a" and "b" carrying mswStr and mcStr, and ends with the closing
					// boundary marked by "--".
					String bodyPrefixStr = String.format("\r\n--%s\r\nContent-Disposition: form-data; "+"name=\"UploadFile1\"; filename=\"ipupimg.jpg\" \r\nContent-Type: image/png\r\n\r\n",boundaryStr);
					String bodySuffixStr = String.format("\r\n--%s\r\nContent-Disposition: form-data; name=\"a\"\r\n\r\n%s\r\n--%s\r\nContent-Disposition: form-data; name=\"b\"\r\n\r\n%s\r\n--%s--\r\n\r\n",boundaryStr,mswStr,boundaryStr,mcStr,boundaryStr);
					try {
						int maxVal = dialog.getMax();
						// Progress is bytes written over the whole body length (prefix, image and
						// suffix), scaled to the dialog maximum. With a maximum of 100 and half
						// the body written, the bar shows 50.
						int buffSize = bodyPrefixStr.getBytes().length + picData.length + bodySuffixStr.getBytes().length;
						// the image is written in small chunks so the progress bar can follow the upload
						int uploadBytes = 256;
						// With 256-byte chunks, a 1000-byte image goes out as 3 full rounds (768
						// bytes) followed by a 232-byte remainder.
						int uploadRounds = picData.length / uploadBytes;
						int remainderUploadBytes = picData.length % uploadBytes;
						int bytesWritten = 0;
						URL url = new URL(urlStr);
						urlConnection = (HttpURLConnection)url.openConnection();
						urlConnection.setRequestMethod("POST");
						urlConnection.setRequestProperty("Content-Type","multipart/form-data; boundary=\"" + boundaryStr + "\"");
						urlConnection.setDoInput(true);
						urlConnection.setDoOutput(true);
						// A chunk length of 0 selects the default chunk size, so no total
						// Content-Length has to be declared up front.
						urlConnection.setChunkedStreamingMode(0);
						BufferedOutputStream osw = new BufferedOutputStream(urlConnection.getOutputStream());
						osw.write(bodyPrefixStr.getBytes());
						bytesWritten+=bodyPrefixStr.getBytes().length;
						dialog.setProgress((int)((float)bytesWritten/(float)buffSize*maxVal));
						for(int i=0;i<uploadRounds;i++) {
							osw.write(picData,i*uploadBytes,uploadBytes);
							bytesWritten+=uploadBytes;
							dialog.setProgress((int)((float)bytesWritten/(float)buffSize*maxVal));
						}
						if(remainderUploadBytes!=0) {
							osw.write(picData,uploadRounds*uploadBytes,remainderUploadBytes);
							bytesWritten+=remainderUploadBytes;
							dialog.setProgress((int)((float)bytesWritten/(float)buffSize*maxVal));
						}
						osw.write(bodySuffixStr.getBytes());
						bytesWritten+=bodySuffixStr.getBytes().length;
						dialog.setProgress((int)((float)bytesWritten/(float)buffSize*maxVal));
						osw.flush();
						osw.close();
						// Reading the response message waits for the server to answer before the
						// connection is dropped.
						urlConnection.getResponseMessage();
						urlConnection.disconnect();					
						uploadingProfilePhoto = false;
						dialog.dismiss();
						mainView.postDelayed(new Runnable() {
							public void run() {
								try {
									((WebView)findViewById(R.id.modalWebViewContent)).reload();
								}
								catch(Exception err) {}
							}
						},500);
						// The stored photo count is raised here so the limit check in the
						// selection dialog sees the new upload.
						String newCounterPics = String.format("%d",Integer.parseInt((String)personalData.getData(0,"counterPics"))+1);
						personalData.setData(0,"counterPics",newCounterPics);
					} catch(Exception err) {}
					return null;
				}
			}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
	}

	public void missingPhotoAlert(final View view) {
		// Once the alert has been shown, only calls that pass a view go on.
		if(checkMissingPhoto==false&&view==null) return;
		// If personal data is not loaded yet, a background thread checks once a second. When the
		// data appears, the handler retries on the main thread one second later.
		if(personalData==null) {
			final Handler kvmHandler = new Handler() {
				public void dispatchMessage(Message msg) {
					missingPhotoAlert(view);
				}
			};
			// wait in the background until the personal data is loaded, then retry on the main thread
			new Thread() {
				public void run() {
					synchronized(this) {
						while(personalData==null) {
							try {
								wait(1000);
							} catch(InterruptedException e) {
								e.printStackTrace();
							}
						}
						kvmHandler.sendEmptyMessageDelayed(0,1000);
					}
				}
			}.start();
			return;
		}
		try {
			// A user with at least one photo gets no alert. An unreadable count falls through and
			// the alert is shown.
			if(Integer.parseInt((String)personalData.getData(0,"counterPics"))>0) return;
		}
		catch(Exception err) {}
		// Cleared so that automatic calls do not show the alert again.
		checkMissingPhoto = false;	
		AtrafTopBarAlert topBarAlert = (AtrafTopBarAlert)findViewById(R.id.topbaralert);
		topBarAlert.addItem(null,atst.get("general:upload"),atst.get("general:uploadimgreq"),Color.rgb(0x3d,0x65,0x87),new Runnable() {
			public void run() {
				openProfilePhotos(null);
				manageUserPhotos("selectionDialog");
			}
		});
	}
	
	public Hashtable<String,String> atst;
	public String currentLanguage;
	
	public static void setBackButtonImage(Context context,Object obj) {
		// The back arrow is drawn once and cached in a static field shared by all callers. It is a
		// 38 dp square with two lines forming a left-pointing chevron; at density 2 that is a 76
		// px bitmap with 6 px strokes.
		if(backImgDrawable==null) {
			float dens = context.getResources().getDisplayMetrics().density;
			float wh = 38*dens;
			float winset = 15*dens;
			float hinset = 9*dens;
			float strokeWidth = 3*dens;
			float rightOffset = 0*dens;
			backImgDrawable = new BitmapDrawable(context.getResources(),Bitmap.createBitmap((int)wh,(int)wh,Bitmap.Config.ARGB_8888));
			Canvas canvas = new Canvas(backImgDrawable.getBitmap());
			Paint paint = new Paint();
			paint.setColor(-1);
			paint.setStrokeWidth(strokeWidth);
			paint.setStrokeCap(Paint.Cap.ROUND);
			float arrayBACK[] = {
				wh-winset-rightOffset,hinset,winset-rightOffset,wh/2,
				winset-rightOffset,wh/2,wh-winset-rightOffset,wh-hinset
			};
			canvas.drawLines(arrayBACK,paint);
		}
		// Only the exact ImageButton or ImageView classes receive the image, because the class is
		// compared for equality, so subclasses are left unchanged.
		if(obj.getClass()==ImageButton.class) ((ImageButton)obj).setImageDrawable(backImgDrawable);
		else if(obj.getClass()==ImageView.class) ((ImageView)obj).setImageDrawable(backImgDrawable);
	}
	
	public static BitmapDrawable backImgDrawable = null;
	
	public static boolean isProfChatLoop(Context context) {
		boolean result = false;
		// The context must be an AtrafMain. The result is true when the top two screens are the
		// chat view and the modal web view, in either order.
		ViewGroup parentView = (ViewGroup)((AtrafMain)context).mainView.getParent();
		if(parentView.getChildCount()>=2) {
			View topScreen = parentView.getChildAt(parentView.getChildCount()-1);
			View prevScreen = parentView.getChildAt(parentView.getChildCount()-2);
			if((topScreen.getId()==R.id.chatmsgview&&prevScreen.getId()==R.id.modalwebview)||(topScreen.getId()==R.id.modalwebview&&prevScreen.getId()==R.id.chatmsgview)) {
				result = true;
			}
		}
		return result;
	}

	public boolean checkMediaRecordPermission() {
		try {
			if (checkSelfPermission(Manifest.permission.RECORD_AUDIO)
					== PackageManager.PERMISSION_GRANTED) {
				return true;
			} else {
				// After a request this returns false, so the caller has to try again once
				// permission is granted.
				requestPermissions(new String[]{
						Manifest.permission.RECORD_AUDIO},
						ATRAF_MEDIA_REC_PERMISSION);
			}
		} catch(Error err) {
			Log.d("MSG", "err " + err.toString());
		} catch (Exception ex) {
			Log.d("MSG", "ex " + ex.toString());
		}
		return false;
	}

	public boolean checkCameraPermission(Object src) {
		try {
			// Below API 23, permissions are granted at install time.
			if (Build.VERSION.SDK_INT < 23) return true;
			else {
				// The request code depends on the caller: AtrafChatView gets the CV code and
				// everything else gets the MP code, so the result can be routed back.
				int reqCode = src.getClass()==AtrafChatView.class?ATRAF_CAMERA_PERMISSIONS_CV:ATRAF_CAMERA_PERMISSIONS_MP;
				if(checkSelfPermission(Manifest.permission.CAMERA)==PackageManager.PERMISSION_GRANTED) return true;
				else {
					// Storage permissions are requested together with the camera, though only the
					// camera grant is checked above.
					requestPermissions(new String[]{Manifest.permission.CAMERA,Manifest.permission.READ_EXTERNAL_STORAGE,Manifest.permission.WRITE_EXTERNAL_STORAGE},reqCode);
				}
			}
		} catch(Error err) {} catch(Exception err) {}
		return false;
	}
}
