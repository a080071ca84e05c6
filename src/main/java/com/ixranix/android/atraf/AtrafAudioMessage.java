/*
 * Records a voice message from the microphone into one shared app-private file and plays voice
 * messages: either that recording or a remote file cached under the files directory by its last
 * URL segment. Only one instance plays at a time, because getMediaPlayer hands out a single static
 * MediaPlayer and first resets the previous owner. Playback runs initMediaPlayer →
 * prepareForPlayback → onPrepared → mpPlay. A 100 ms timer then pushes the position to the
 * attached AudioPlayerView, while mpPause and resetMediaPlayer undo the timer, audio focus,
 * proximity sensor and volume-key override. playerView is used without null checks, so
 * addPlayerView is expected to run before playback.
 */
package com.ixranix.android.atraf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.PowerManager;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class AtrafAudioMessage implements AudioPlayerView.OnAudioPlayerViewChangeListener,
MediaPlayer.OnCompletionListener, 
MediaPlayer.OnSeekCompleteListener, MediaPlayer.OnPreparedListener,
MediaPlayer.OnErrorListener,
SensorEventListener, AudioManager.OnAudioFocusChangeListener {
	
	/**
	 * Static, so every instance records into the same file. newMessage sets these before it
	 * returns.
	 */
	private static String outputFile = null;
	/**
	 * Directory that holds cached downloads; a cached message is stored here under the last
	 * segment of its URL.
	 */
	private static String filePath = null;
    /**
     * Exists only between startRecording and stopRecording, which releases it and sets it to null.
     */
    private MediaRecorder mRecorder ;
    
    Context context;
    /**
     * Keeps startRecording from starting a second recorder and makes stopRecording return at once
     * when nothing is recording.
     */
    private boolean recording;
    private AudioPlayerView playerView;
    private int currPos;
    
    //proximity detector state
    private boolean earMode;
    private SensorManager sensorManager;
    private Sensor proxSensor;
    /**
     * Proximity screen-off wake lock, held only while in ear mode; it is released and set to null
     * when the detector is disabled.
     */
    private PowerManager.WakeLock wl;
    
    //id and listener notified when this message starts playing
    private int audioId;
    private AudioMessageListener audioMsgListener;
    
    
    /**
     * Length in ms, set in onPrepared and -1 before that and after a reset; progress fractions
     * from the view are scaled by it.
     */
    private int duration;
    /**
     * Non-null only while position updates run; the delayed start in mpPlay checks it to see
     * whether a pause came during the 2 s wait.
     */
    private Timer playerTimer;
    /**
     * Bytes of the last finished recording, filled by stopRecording.
     */
    private byte[] audioData;
    /**
     * Null means the local recording is played; otherwise the message at this URL is played, from
     * cache or after download.
     */
    private String fileURL;
    private MediaPlayer mPlayer;
    /**
     * The one player shared by all instances, together with the instance that owns it;
     * resetMediaPlayer clears both at once.
     */
    private static MediaPlayer mediaPlayerSingleton = null;
    private static AtrafAudioMessage currAudioMessage = null;
    
    private boolean tracking;
    
    /**
     * Receives the instance each time mpPlay runs on an existing player.
     */
    public interface AudioMessageListener {
    	public void onAudioMessage(AtrafAudioMessage currAudioMessage);
    }
    
    public AtrafAudioMessage(Context context) {
    	this.context = context;
    	recording = false;
    	playerView = null;
    	earMode = false;
    	sensorManager = null;
    	proxSensor = null;
    	wl = null;
    	audioId = -1;
    	audioMsgListener = null;
    	duration = -1;
    	playerTimer = null;
    	this.audioData = null;
    	fileURL = null;
    	mPlayer = null;
    }
    
    //check the record permission if asked to, and if granted - instantiate AudioMsg
    public static AtrafAudioMessage newMessage(final Context context, boolean doPermissionCheck) {
    	// The context must be an AtrafMain; callers must handle the null returned when a check is
    	// requested and permission is missing.
    	if (doPermissionCheck && !((AtrafMain)context).checkMediaRecordPermission()) return null;
    	if (outputFile == null || filePath == null) {
    		// run() is called directly, not start(), so the paths are set on the calling thread
    		// before the instance is returned.
    		new Thread() {
    			public void run() {
    				outputFile = context.getFilesDir().getAbsolutePath() + "/atrafSoundMessage";
    				filePath = context.getFilesDir().getPath();
    			}
    		}.run();
    	}
    	return new AtrafAudioMessage(context);
    }
    
    /**
     * With no owner, this claims the slot and creates a fresh player. Otherwise it stops the
     * current player and resets its owner, which releases the player and clears both statics, so
     * the recursive call then normally takes the first branch.
     */
    private static MediaPlayer getMediaPlayer(AtrafAudioMessage requestingInstance) {
    	if (currAudioMessage == null) {
    		currAudioMessage = requestingInstance;
    		return (mediaPlayerSingleton = new MediaPlayer());
    	} else {
    		if (mediaPlayerSingleton.isPlaying()) mediaPlayerSingleton.stop();
    		currAudioMessage.resetMediaPlayer();
    		return getMediaPlayer(requestingInstance);
    	}
    }
    
    public static void permissionNotGranted(Context c) {
    	// Shows the Hebrew text when currentLanguage is "HE", otherwise the English text.
    	Toast.makeText(c,
                (((AtrafMain)c).currentLanguage.compareTo("HE") == 0)?
                		"אין אישור להודעות קוליות":"Permission for audio messages not granted", Toast.LENGTH_LONG).show();
    }
    
    
    /**
     * true builds the player on first use (playback then starts from onPrepared) or resumes an
     * existing one; false pauses. Exceptions are only logged.
     */
    public void playAudioMessage(boolean doPlay) {
		try {
			if (doPlay) {
				if (mPlayer == null) initMediaPlayer();
				else mpPlay();
			}
			else {
				mpPause();
			}
		} catch (Exception ex) {
			Log.d("MSG", ex.toString());
		}
    }
    
    public void initMediaPlayer() {
    	try {
    		
    		
    		mPlayer = getMediaPlayer(this);
    		if (fileURL == null) {
				mPlayer.setDataSource(outputFile);
    		} else {
    			final String[] urlArr = fileURL.split("/");
    			// The cache name is the URL's last path segment, e.g. a URL ending in /voice12.mp4
    			// maps to <filesDir>/voice12.mp4.
    			final String mediaFile = (filePath + "/") + urlArr[urlArr.length - 1];
    			final File checkFile = new File(mediaFile);
    			// One-element array so the anonymous thread can write a result that this method
    			// reads after the wait.
    			final boolean[] fileFoundInCache = { false };
    			final Thread fileFoundThread = new Thread() {
    				public void run() {
    					synchronized (this) {
	    					try {
								fileFoundInCache[0] = checkFile.exists();
								this.notify();
							} catch (Exception ttex) {
							}
    					}
    				}
    			};
    			fileFoundThread.start();
    			//block until the cache check is done (re-checked every 10 ms: on Android a thread's end wakes no wait on it)
    			synchronized (fileFoundThread) {
    				try {
						while (fileFoundThread.isAlive()) fileFoundThread.wait(10);
					} catch (Exception ttex) {
					}
    			}
    			
				// Not cached: the file is downloaded on a background thread and this method
				// returns at once. Preparation is posted back later, so the player stays
				// unprepared until the download finishes.
				if (!fileFoundInCache[0]) {
					Thread dlThread = new Thread() {
						public void run() {
							HttpURLConnection urlConnection = null;
							InputStream is = null;
							try {
							    URL url = new URL(fileURL); 
							    urlConnection = (HttpURLConnection) url.openConnection();
								is = urlConnection.getInputStream();
								
								// Reads one byte at a time into boxed Bytes, then copies them into
								// a plain array for the file write.
								ArrayList<Byte> fileData = new ArrayList<Byte>();
								int daton = 0;
								while ((daton = is.read()) != -1) {
									fileData.add(new Byte((byte)daton));
								}
								
								byte[] bdata = new byte[fileData.size()];
								for (int i = 0; i < bdata.length; i++) bdata[i] = fileData.get(i).byteValue();
								
								// openFileOutput writes into the same files directory that
								// filePath names, so mediaFile points at the file just written.
								FileOutputStream fos = context.openFileOutput(urlArr[urlArr.length - 1], Context.MODE_PRIVATE);
								fos.write(bdata);
								fos.close();
								
								mPlayer.setDataSource(mediaFile);
								// Posting to the view runs prepareAsync and showTimeLabels on the
								// UI thread rather than the download thread.
								playerView.post(new Runnable() {
									@Override
									public void run() {
										try {
											prepareForPlayback();
										} catch (Exception rnex) {
										}
									}
								});
							} catch (Exception ex) {
								Log.d("MSG", "mp3 download: " + ex.toString());
							} finally {
								if (is != null) try { is.close(); } catch (IOException ex) { }
								if (urlConnection != null) urlConnection.disconnect();
							}
						}
					};
					dlThread.start();
					// Skips the prepareForPlayback below; the download thread schedules it
					// instead.
					return;
				} else {
					// Cached: the data source is set on a helper thread and this thread waits for
					// it. Errors while setting it are dropped, so they only surface during
					// preparation.
					Thread td = new Thread() {
						public void run() {
							synchronized (this) {
		    					try {
		    						mPlayer.setDataSource(mediaFile);
								} catch (Exception ttex) {
								}
								this.notify();
	    					}
						}
					};
					td.start();
					synchronized (td) {
						try {
							while (td.isAlive()) td.wait(10);
						} catch (Exception ttex) {
						}
					}
				}
				
			}
    		prepareForPlayback();
    		} catch (Exception ex) {
    			Log.d("MSG", "mp init: " + ex.toString());
    		}
    }
    
    /**
     * prepareAsync returns at once; control continues in onPrepared on success or onError on
     * failure.
     */
    private void prepareForPlayback() {
    	mPlayer.setOnPreparedListener(this);
		mPlayer.setOnErrorListener(this);
		mPlayer.prepareAsync();
		playerView.showTimeLabels();
    }
    
    @Override
	public void onPrepared(MediaPlayer mp) {
		// Completion and seek listeners are attached only once the player is prepared, and
		// duration becomes valid here.
		mPlayer.setOnCompletionListener(this);
		mPlayer.setOnSeekCompleteListener(this);
		duration = mPlayer.getDuration();
		playerView.setTotalTime(AudioPlayerView.getFormattedTime(0));
    	playerView.setTotalTime(AudioPlayerView.getFormattedTime(mPlayer.getDuration()));
    	mpPlay();
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		Log.d("MSG", "media player error: " + what + " " + extra);
		// Returning false makes MediaPlayer go on to call onCompletion if that listener is already
		// attached (after onPrepared), which resets the player.
		return false;
	}

	/**
	 * Playback runs in MODE_IN_COMMUNICATION. If the mode had to be switched, start waits 2000 ms
	 * and is skipped if mpPause cleared playerTimer meanwhile; otherwise it is immediate. The
	 * button state and listener update right away in both cases.
	 */
	public void mpPlay() {
    	try {
    		if (mPlayer != null) {
				enableProximityDetector(true);
				startPlayerTimer(true);
				((AtrafMain)context).volumeKeysOverride = true;
				// Asks for transient focus; any later focus change other than a gain pauses
				// playback through onAudioFocusChange.
				enableInterruptListeners(true);
				AudioManager mAudioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
				boolean delayStart = false;
				// Switching into communication mode is what triggers the delayed start; when
				// already in that mode, playback starts immediately.
				if (mAudioManager.getMode() != AudioManager.MODE_IN_COMMUNICATION) {
					delayStart = true;
					mAudioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
				}
				if (!delayStart) {
					try {
						mPlayer.start();
					} catch (Exception e) {
						
					}
				} else {
					new Handler().postDelayed(new Runnable() {
						@Override
						public void run() {
							try {
								// A null timer means mpPause or resetMediaPlayer ran during the
								// wait, so playback is not started.
								if (playerTimer != null) mPlayer.start();
							} catch (Exception rex) {
								
							}
						}
					}, 2000);
				}
				playerView.setPlayButtonState(true);
				
				if (audioMsgListener != null)
    				audioMsgListener.onAudioMessage(this);
    		}
		} catch (Exception ex) {
			Log.d("MSG", "mp play: " + ex.toString());
		}
    }
    
	public void mpPause() {
		try {
			// Leaves the player prepared, so a later mpPlay resumes from the paused position.
			if (mPlayer != null) {
				enableProximityDetector(false);
				((AtrafMain)context).volumeKeysOverride = false;
				startPlayerTimer(false);
				mPlayer.pause();
				playerView.setPlayButtonState(false);
				enableInterruptListeners(false);
			}
		} catch (Exception ex) {
			Log.d("MSG", "mp pause: " + ex.toString());
		}
	}
	
	//ask for interrupt listeners
	public void enableInterruptListeners(boolean enable) {
		if (enable) {
			AudioManager audioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
			audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
		} else {
			AudioManager audioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
			audioManager.abandonAudioFocus(this);
		}
	}
	
	@Override
	public void onAudioFocusChange(int focusChange) {
		// Any change other than AUDIOFOCUS_GAIN pauses, including transient loss and ducking;
		// regaining focus does not resume.
		if (focusChange != AudioManager.AUDIOFOCUS_GAIN) {
			mpPause();
		}
	}
	
	/**
	 * Releases the player and returns the view to zero progress and a play button. Clearing the
	 * statics lets the next getMediaPlayer call create a new player.
	 */
	public void resetMediaPlayer() {
		if (mPlayer != null) {
			((AtrafMain)context).volumeKeysOverride = false;
			try {
				startPlayerTimer(false);
				duration = -1;
				// Listeners are detached before reset and release tear the player down.
				mPlayer.setOnCompletionListener(null);
				mPlayer.setOnSeekCompleteListener(null);
				
				mPlayer.reset();
				mPlayer.release();
				playerView.setProgress(0f);
				playerView.setPlayButtonState(false);
				mPlayer = null;
				mediaPlayerSingleton = null;
				currAudioMessage = null;
				
				// earMode must be false first, because enableProximityDetector returns at once
				// while it is true and would leave the sensor registered and the wake lock held.
				earMode = false;
				enableProximityDetector(false);
				enableInterruptListeners(false);
				
			} catch (Exception ex) {
				Log.d("MSG", "mp reset " + ex.toString());
			}
		}
	}

    /**
     * Records AAC in an MPEG-4 container into the shared outputFile, overwriting any earlier
     * recording. recording becomes true only after start succeeds.
     */
    public void startRecording() {
    	try {
            if (!recording) {
            	enableInterruptListeners(true);
                mRecorder = new MediaRecorder();
                mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
                mRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
                mRecorder.setOutputFile(outputFile);
                mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
                mRecorder.prepare();
                mRecorder.start();
         	   
                recording = true;
            }
        } catch (Error err) {
        	Log.d("MSG", "err " + err.toString());
        } catch (Exception ex) {
        	Log.d("MSG", "ex " + ex.toString());
         }
    }
    
    public void stopRecording() {
    	try {
	         if (!recording) return;
	         recording = false;
	         mRecorder.stop();
	         enableInterruptListeners(false);
	         // Reads the finished file back in full so getAudioData can return its bytes.
	         FileInputStream fis = new FileInputStream(AtrafAudioMessage.outputFile);
	         ArrayList<Byte> readArr = new ArrayList<Byte>();
	         int val = 0;
	         while ((val = fis.read()) != -1) {
	        	 readArr.add(new Byte((byte)val));
	         }
	         audioData = new byte[readArr.size()];
	         for (int bi = 0; bi < audioData.length; bi++) {
	        	 audioData[bi] = readArr.get(bi).byteValue();
	         }
	         fis.close();
    	} catch (Exception ex) { Log.d("MSG", ex.toString()); }
         // Runs even after a failure while reading, but not after the early return, which only
         // happens when no recorder was started.
         mRecorder.reset();
         mRecorder.release();
         mRecorder = null;
         
    }
    
    public boolean isRecording() {
    	return recording;
    }
    
    
    
    
    /**
     * Acts only when start differs from the current state: it starts when no timer exists and
     * stops when one does. For example, start=true with a running timer makes the first test true
     * and the second false, so nothing happens.
     */
    private void startPlayerTimer(boolean start) {
    	try {
    		if ((playerTimer != null || start) && (playerTimer == null || !start)) {
    			if (playerTimer != null && !start) {
    				playerTimer.cancel();
    				playerTimer.purge();
    				playerTimer = null;
    				Log.d("MSG", "timer cancelled...");
    				return;
    			}
            	
            	playerTimer = new Timer();
    			// Ticks every 100 ms after a first 100 ms delay; each tick posts the view update
    			// to the UI thread.
    			playerTimer.schedule(new TimerTask() {
    				@Override
    				public void run() {
    					try {
    						playerView.post(new Runnable() {
    							@Override
    							public void run() {
    								try {
    									// Checked again on the UI thread, since a tick may already
    									// be posted when the player is reset or the timer
    									// cancelled.
    									if (mPlayer != null && playerTimer != null) {
    										currPos = mPlayer.getCurrentPosition();
    										playerView.setCurrTime(AudioPlayerView.getFormattedTime(currPos));
    										// The fraction of the message played, e.g. 1500 ms of
    										// 6000 ms gives 0.25.
    										playerView.setProgress(((float)currPos)/duration);
    									}
    								} catch (Error re) {
    									Log.d("MSG", re.toString());
    								} catch (Exception rex) {
    									Log.d("MSG", rex.toString());
    								}
    							}
    						});
    					} catch (Exception ex) {
    						Log.d("MSG", "timer: " + ex.toString());
    					}
    				}
    			}, 100, 100);
            }
    	} catch (Exception ex) {
    		Log.d("MSG", "timer: " + ex.toString());
    	}
    }
    
    /**
     * The view is inflated once and reused; when moving it, it is first removed from its old
     * parent, since a view can have only one parent.
     */
    public void addPlayerView(final ViewGroup parentView) {
    	if (playerView == null) {
    		playerView = (AudioPlayerView)AudioPlayerView.inflate(context, R.layout.audioplayerview, null);
    		playerView.setOnAudioPlayerViewChangeListener(this);
    		parentView.addView(playerView);
    	} else {
    		if (playerView.getParent() != null)
    			((ViewGroup)playerView.getParent()).removeView(playerView);
    		parentView.addView(playerView);
    	}
    }
    
    
    
    //overridden from AudioPlayerView.OnAudioPlayerViewChangeListener
    @Override
	public void onPlayPressed(boolean playCall) {
		if (playCall) playAudioMessage(true);
		else playAudioMessage(false);
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		resetMediaPlayer();
	}

	@Override
	public void onProgressChanged(float progress, boolean fromUser) {
		try {
			if (mPlayer == null) {
				initMediaPlayer();
				mpPause();
			} else if (mPlayer.isPlaying()) {
				mpPause();
			}
			// The label follows the drag, e.g. progress 0.5 of 8000 ms shows the time for 4000 ms.
			playerView.setCurrTime(AudioPlayerView.getFormattedTime((int)(duration*progress)));
		} catch (Exception ex) {
			Log.d("MSG", "mp onprogress: " + ex.toString());
		}
	}

	@Override
	public void onStartTrackingTouch() {
		
	}

	@Override
	public void onStopTrackingTouch(float progress) {
		tracking = false;
		try {
			if (mPlayer == null)
				initMediaPlayer();
			// Stops the position updates so they don't overwrite the chosen time; onSeekComplete
			// then resumes through mpPlay, which restarts the timer.
			startPlayerTimer(false);
			
			int msec = (int)(duration*progress);
			mPlayer.seekTo(msec);
			playerView.setCurrTime(AudioPlayerView.getFormattedTime(msec));
		} catch (Exception ex) {
			Log.d("MSG", "mp seekTo: " + ex.toString());
		}
	}
	

	@Override
	public void onSeekComplete(MediaPlayer mp) {
		try {
			// Resumes after every seek, including the one-second rewind made on entering ear mode.
			mpPlay();
		} catch (Exception ex) {
			Log.d("MSG", "mp seek: " + ex.toString());
		}
	}
	
	//voice message functionality
	public byte[] getAudioData() {
		return audioData;
	}
	
	public void setFileURL(String fileURL) {
		this.fileURL = fileURL;
	}
	
	public String getFileURL() {
		return fileURL;
	}
	
	public AudioPlayerView getPlayerView() {
		return playerView;
	}
	
	/**
	 * Detaches the view listener first, so view callbacks can't reach this instance during the
	 * release.
	 */
	public void clearResources() {
		try {
			if (playerView != null) {
				playerView.clear();
				playerView.setOnAudioPlayerViewChangeListener(null);
			}
			resetMediaPlayer();
		} catch (Exception ex) {
			Log.d("MSG", "clearResources: " + ex.toString());
		}
	}
	//end:voice message functionality
	
	public void enableProximityDetector(boolean enable) {		
		// While in ear mode, calls are ignored, so pausing or resuming keeps the sensor and wake
		// lock; onSensorChanged clears earMode before it pauses.
		if (earMode) return;
		if (enable) {
			sensorManager = (SensorManager)context.getSystemService(Context.SENSOR_SERVICE);
			Sensor pSensor = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
			// Only a wake-up proximity sensor is used; without one, ear mode never turns on.
			if (pSensor != null && pSensor.isWakeUpSensor()) {
				proxSensor = pSensor;
				sensorManager.registerListener(this, proxSensor, SensorManager.SENSOR_DELAY_NORMAL);
			}
		} else {
			if (sensorManager != null)
				sensorManager.unregisterListener(this, proxSensor);
			if (wl != null) {
				wl.release();
			}
			AudioManager audioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
			// Turning the detector off always routes sound back to the speaker.
			audioManager.setSpeakerphoneOn(true);
			sensorManager = null;
			proxSensor = null;
			wl = null;
		}
	}
	
	
	
	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
		
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		// Enters ear mode below 3 and leaves it above 4; readings between 3 and 4 change nothing,
		// so a value near one threshold does not toggle the mode.
		if (event.values[0] < 3 && !earMode) {
			earMode = true;
			Log.d("MSG", "ear mode ON");
			AudioManager audioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
			
			audioManager.setSpeakerphoneOn(false);
			if (earMode) {
				// Rewinds 1000 ms, clamped at zero: 5200 becomes 4200 and 700 becomes 0. The
				// seek's completion then calls mpPlay.
				int pos = mPlayer.getCurrentPosition();
				if (pos - 1000 < 0) pos = 0;
				else pos -= 1000;
				mPlayer.seekTo(pos);
			}
			PowerManager pm = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
			// The proximity wake lock lets the system turn the screen off while the sensor is
			// covered.
			wl = pm.newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, "earMode");
			wl.acquire();
		} else if (event.values[0] > 4 && earMode) {
			// Cleared before mpPause so that its enableProximityDetector(false) call unregisters
			// the sensor, releases the wake lock and turns the speaker back on.
			earMode = false;
			mpPause();
			Log.d("MSG", "ear mode OFF");
		}
	}
	
	public void testAudioMessage() {
		class MySensorListener implements SensorEventListener {
			PowerManager.WakeLock wl;
			boolean earMode = false;
			public MySensorListener() {
			}
			
			@Override
			public void onAccuracyChanged(Sensor sensor, int accuracy) {
			}

			@Override
			public void onSensorChanged(SensorEvent event) {
			}
		}
	}
	
	
	//assoc listeners
	public void setAtrafAudioMessageListener(int audioId, AudioMessageListener audioMsgListener) {
		// The id is stored for getAudioId; the listener is called on each mpPlay.
		this.audioId = audioId;
		this.audioMsgListener = audioMsgListener;
	}
	
	public int getAudioId() {
		return audioId;
	}

	
	
    
}
