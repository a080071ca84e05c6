/*
 * Shows one modal screen whose mode is a static value that create sets before inflation: camera id
 * 1 live preview for taking a snapshot, or a chosen image shown for confirmation; pick mode
 * instead attaches an AtrafPhotoAlbum to the activity and returns null. In camera mode the surface
 * callbacks open the camera, start the preview and an orientation listener, the snapshot keeps the
 * JPEG bytes, send hands them with the saved device orientation to the Listener, and cancel
 * restarts the preview. Preview mode decodes the image at growing sample sizes until it fits and
 * rotates it by its stored orientation at layout. Static helpers compute a power-of-two sample
 * size and decode a downsampled bitmap from a URI.
 */
package com.ixranix.android.atraf;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.hardware.Camera;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.OrientationEventListener;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.InputStream;

public class AtrafPhotoManager extends RelativeLayout implements SurfaceHolder.Callback,
View.OnClickListener {

	static final int MANAGER_TAKE_PHOTO		= 0;
	static final int MANAGER_PICK_PHOTO 	= 1;
	static final int MANAGER_PREVIEW_PHOTO	= 2;	// PREVIEW SENT PHOTO
	
	
	/**
	 * Static so initAtrafPhotoManager, run during inflation, sees the mode that create set just
	 * before inflating.
	 */
	static int			managerStatus = -1;
	
	/**
	 * Read by preview mode during inflation, so showImagePreview sets it before calling create.
	 */
	static Uri			previewImageURI;
	
	public static interface Listener {
		public void onManagerDone(Object picData, int orientation);
	}
	
	
	SurfaceView		sv;
	Camera			camera;
	ImageView		previewView;	
	private Listener listener;
	
	
	public AtrafPhotoManager(Context context) {
		super(context);
	}

	public AtrafPhotoManager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public AtrafPhotoManager(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();

		initAtrafPhotoManager();
	}
	
	
	
	private void initAtrafPhotoManager() {
		
		try {
		
			listener = null;
			
			previewView = null;
			
			// In preview mode no surface callback is registered, so the camera is never opened and
			// stays null.
			if (managerStatus != MANAGER_PREVIEW_PHOTO) {
				sv 		= (SurfaceView)	findViewById(R.id.surfaceview);
			
				sv.getHolder().addCallback(this);
			
			} else {
				findViewById(R.id.sendbutton).setVisibility(View.VISIBLE);
				findViewById(R.id.cancelbutton).setVisibility(View.VISIBLE);
				findViewById(R.id.snapshotbutton).setVisibility(View.INVISIBLE);
				
				previewView = ((ImageView) findViewById(R.id.previewView));
				previewView.setVisibility(View.VISIBLE);
				
				try {
					Cursor cursor = getContext().getContentResolver()
							.query(previewImageURI, new String[] {MediaStore.Images.Media.ORIENTATION}, null, null, null);
					
					cursor.moveToFirst();
					
					// A non-zero stored orientation is kept for onLayout, which applies it once
					// the view has a size.
					if (cursor.getInt(0) != 0)
						rotateDegrees = cursor.getInt(0);
					
					cursor.close();
					
					
					final int maxWidth = getResources().getDisplayMetrics().widthPixels;
					Bitmap bmap = null;
					
					final BitmapFactory.Options bopt = new BitmapFactory.Options();
					bopt.inMutable = true;
					bopt.inSampleSize = 1;

					
					// Each failed decode that throws an Error doubles the sample size (1, 2, 4,
					// ...) and reopens the stream; an Exception leaves the loop through the outer
					// catch with no image set.
					for (boolean foundBMap = false; !foundBMap; ) {
						
						InputStream is = getContext().getContentResolver().openInputStream(previewImageURI);
						
						try {
							bmap = BitmapFactory.decodeStream(is,null,bopt);
							foundBMap = true;
						} catch(Error e) {
							bopt.inSampleSize *= 2;
						} finally {
							is.close();
						}

					}

					previewView.setImageBitmap(bmap);
				} catch(OutOfMemoryError e) {
				} catch(Exception e) {
				}
			}

			

			findViewById(R.id.sendbutton).setOnClickListener(this);
			findViewById(R.id.sendbutton).getBackground().setLevel(1);
			((TextView) findViewById(R.id.sendbutton))
					.setText(((AtrafMain) getContext()).atst.get("general:confirm"));
			findViewById(R.id.cancelbutton).setOnClickListener(this);
			findViewById(R.id.cancelbutton).getBackground().setLevel(2);
			((TextView) findViewById(R.id.cancelbutton))
					.setText(((AtrafMain) getContext()).atst.get("general:cancel"));

			
			findViewById(R.id.topbar).getBackground().setLevel(1);
			
			
			camera = null;
			
			
		} catch(Exception e) {
			
		}
	}	
	

	myOrientationEventListener orientationListener;
	
	

	/**
	 * Tracks the latest device orientation in degrees; saveOrientation freezes it at the moment
	 * the shutter is pressed.
	 */
	class myOrientationEventListener extends OrientationEventListener {
		public int		cameraOrientation;

		public int 		savedOrientation = 0;
		
		public myOrientationEventListener(Context context) {
			super(context);
		}

		@Override
		public void onOrientationChanged(int orientation) {
			cameraOrientation = orientation;
		}

		public void saveOrientation() {
			savedOrientation = cameraOrientation;
		}
		
	}
	
	
	
	
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		
		try {
			// Opens camera id 1 and turns the preview 90 degrees; the snapshot button is only
			// wired once this succeeds.
			camera = Camera.open(1);
			camera.setPreviewDisplay(sv.getHolder());
	    	camera.setDisplayOrientation(90);
		    camera.startPreview();

		    findViewById(R.id.snapshotbutton).setOnClickListener(this);

		    orientationListener = new myOrientationEventListener(getContext());
		    orientationListener.enable();
			
		} catch(Exception e) {
		    
		}
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		
		if (camera != null) {
			orientationListener.disable();
			
		    camera.stopPreview();			
		    camera.release();
		}
	}

	public void setOnManagerDone(Listener l) {
		listener = l;
	}
		
	
	/**
	 * Take and preview modes inflate the shared layout, whose onFinishInflate reads managerStatus.
	 */
	public static AtrafPhotoManager create(Context context, int option) {

		AtrafPhotoManager photoManager = null;
		
		managerStatus = option;
		
		if (option == MANAGER_TAKE_PHOTO || option == MANAGER_PREVIEW_PHOTO) {
			/* inflate the camera / preview layout */
			photoManager = (AtrafPhotoManager)
					((LayoutInflater) context.getSystemService(
							Context.LAYOUT_INFLATER_SERVICE))
							.inflate(R.layout.atrafphotomanager, null);
			
		} else if (option == MANAGER_PICK_PHOTO) {
			/* show the photo album view */
			// Pick mode adds the album straight to the activity and returns null.
			AtrafPhotoAlbum photoAlbum = AtrafPhotoAlbum.create(context);
			((AtrafMain) context).addContentView(photoAlbum, photoAlbum.getLayoutParams());
		}
		
		return photoManager;
	}
	
	public static AtrafPhotoManager showImagePreview(Context context, Uri imageURI) {
		
		previewImageURI = imageURI;
		
		return create(context, 
				AtrafPhotoManager.MANAGER_PREVIEW_PHOTO);
	}
	
	
	Object picData 		= null;

	
	float rotateDegrees = 0;
		
	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		
		super.onLayout(changed, left, top, right, bottom);

		// Rotates around the centre of the laid-out image; resetting rotateDegrees keeps later
		// layouts from doing it again.
		if (changed == true && rotateDegrees != 0) {
			
			Rect r = new Rect();
			
			previewView.getDrawingRect(r);
			previewView.setPivotX(r.width()/2);
			previewView.setPivotY(r.height()/2);
			
			previewView.setRotation(rotateDegrees);
			
			rotateDegrees = 0;
		}
		
	}

	
	@Override
	public void onClick(View v) {
		
		if (v.getId() == R.id.snapshotbutton) {
			
			orientationListener.saveOrientation();
			
			// The third callback gets the JPEG bytes; stopping the preview freezes the frame while
			// send or cancel is chosen.
			camera.takePicture(null, null, new Camera.PictureCallback() {
				
				@Override
				public void onPictureTaken(byte[] data, Camera c) {
					
					picData = data;
					
					findViewById(R.id.sendbutton).setVisibility(View.VISIBLE);
					findViewById(R.id.cancelbutton).setVisibility(View.VISIBLE);
					findViewById(R.id.snapshotbutton).setVisibility(View.INVISIBLE);
					
					c.stopPreview();
				}
			});
			
		} else if (v.getId() == R.id.sendbutton) {

			// With no listener set, send does nothing in either mode.
			if (listener != null)
			if (managerStatus != MANAGER_PREVIEW_PHOTO) {				
				((AtrafMain) getContext()).closeModalView(null);

				listener.onManagerDone(picData, orientationListener.savedOrientation);
				
			} else {
				
				((AtrafMain) getContext()).closeModalView(null);
				
				((AtrafMain) getContext()).closeModalView(null);
				
				listener.onManagerDone(null, 0);

			}
			
		} else if (v.getId() == R.id.cancelbutton) {

			if (managerStatus == MANAGER_PREVIEW_PHOTO) {
				((AtrafMain) getContext()).closeModalView(null);
			} else {
				// Discards the shot, restarts the live preview and restores the snapshot button.
				picData = null;
				
				camera.stopPreview();
				camera.startPreview();
	
				findViewById(R.id.sendbutton).setVisibility(View.GONE);
				findViewById(R.id.cancelbutton).setVisibility(View.GONE);
				findViewById(R.id.snapshotbutton).setVisibility(View.VISIBLE);
			}
		}
		
	}
	

	/**
	 * For a 4000x3000 image and a 1000x750 request, halves are 2000x1500: 2000/1 > 1000 and 1500/1
	 * > 750 gives 2, then 2000/2 = 1000 is not > 1000, so it returns 2 and both sides stay at
	 * least the requested size.
	 */
	public static int calculateInSampleSize(
			BitmapFactory.Options options, int reqWidth, int reqHeight) {
		// Raw height and width of image
		final int height = options.outHeight;
		final int width = options.outWidth;
		int inSampleSize = 1;

		if (height > reqHeight || width > reqWidth) {

			// Calculate ratios of height and width to requested height and
			// width
			final int halfHeight = height / 2;
			final int halfWidth = width / 2;

			// Calculate the largest inSampleSize value that is a power of 2 and
			// keeps both
			// height and width larger than the requested height and width.
			while ((halfHeight / inSampleSize) > reqHeight
					&& (halfWidth / inSampleSize) > reqWidth) {
				inSampleSize *= 2;
			}
		}

		return inSampleSize;
	}
	
	
	
	/**
	 * Two passes: a bounds-only decode fills outWidth and outHeight, then a second stream is
	 * decoded with the computed sample size; a failure opening either stream returns null.
	 */
	public static Bitmap decodeSampledBitmapFromImageUri(Context context, Uri uri, int reqWidth, int reqHeight) {

		Bitmap bitmap = null;
		
		// First decode with inJustDecodeBounds=true to check dimensions
        final BitmapFactory.Options options = new BitmapFactory.Options();
        
        InputStream nis;
        
        try {
        	
			options.inJustDecodeBounds = true;

			InputStream is = context.getContentResolver().openInputStream(uri);
			
			BitmapFactory.decodeStream(is, null, options);
			
			is.close();
			
	
			// Calculate inSampleSize
			options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
			
		    // Decode bitmap with inSampleSize set
			options.inJustDecodeBounds = false;
			
			nis = context.getContentResolver().openInputStream(uri);
			
        } catch(Exception e) {
        	return bitmap;
        }

		bitmap = BitmapFactory.decodeStream(nis, null, options);
		try { nis.close(); } catch(Exception e) { }

		return bitmap;
	}
	
	
}
