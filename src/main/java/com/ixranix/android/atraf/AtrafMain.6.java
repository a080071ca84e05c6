package com.ixranix.android.atraf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.location.Address;
import android.location.Geocoder;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import java.net.URLEncoder;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

// Location lookup, geocoding, and the profile, sign-up, saved-messages and search screens.
// Members used here but declared elsewhere in the class:
//   Handler thisHandler
//   public void setLeftSliderMenu(boolean loadProfile)
//   public boolean closeModalView(View view)
//   public void GASend(String screenName)
//   public void displayScreen(View view)
//   public void openTagsScreen(View view)
//   public void alert(String msg)
//   public void displayScreen(int id)
//   public boolean checkNetworkConnection(boolean showAlert)
//   public void manageUserPhotos(Object obj)
//   public void openAtrafAR360(View view)
//   public class NewMessageReceiver extends BroadcastReceiver
public class AtrafMain extends Activity implements android.content.ComponentCallbacks,AtrafAbsListView.Methods,android.content.ComponentCallbacks2 {

	
	public static boolean soundAlertFlag;
	public String mswStr,  mcStr, currentLanguage;
	public int firstLogin;
	public static String atrafDataFile = "atrafdt";	
	public double lonValue, latValue;
	// geocode items
	public String geoLocCountry, geoLocCity, geoLocRegion, geoLocLatitude, geoLocLongitude, geoLocCountryShortName;
	public String geoLocCountryHeb, geoLocCityHeb, geoLocRegionHeb;
	
	private boolean locationPermissionGranted = false;
	private int locationCounter; // increased after each location attempt
	private Timer locationTimeoutTimer;
	private int ATRAF_LOCATION_PERMISSION; // request id for location permission
	private int ATRAF_CAMERA_PERMISSIONS_MP; // request id for manage profile photo
	private int ATRAF_CAMERA_PERMISSIONS_CV; // request id for chat send picture
	private int ATRAF_CAMERA_PERMISSIONS_AR; // request id for atraf AR camera
	private int ATRAF_MEDIA_REC_PERMISSION; // request id for audio recording
	
	public Hashtable<String, String> atst;
	public boolean locationServicesEnabled;
	
	public GoogleApiClient mGoogleApiClient;
	
	public String atrafRegistrationURL;
	
	class LoginTimer {
		public Timer loginTimer;
		public LoginTimer(){
			// If the network is up, message 5 is sent at once. Otherwise the network is polled
			// every second, with 7 sent while offline. Once it is back, polling stops and 5 is
			// sent after 2 s. The timer runs on its own thread, so results go through thisHandler.
			if(checkNetworkConnection(true))
				thisHandler.sendEmptyMessage(5);
			else {
				loginTimer = new Timer();
			    loginTimer.schedule(new TimerTask() {
			        @Override
			        public void run() {
			            if(!checkNetworkConnection(false))
			            	thisHandler.sendEmptyMessage(7);
			            else {
			            	loginTimer.cancel();
			            	thisHandler.sendEmptyMessageDelayed(5, 2000);
			            }
			        }
			    }, 0, 1000);
			}
		}
	}
	
	NewMessageReceiver msgReceiver;
	
	
	@Override
    public void onRequestPermissionsResult(int requestCode,
            String permissions[], int[] grantResults) {
		
		if(requestCode == ATRAF_LOCATION_PERMISSION) {
			
			// This flag is set on the first location result whether or not it was granted, so only
			// one result is acted on. An empty grantResults array, which happens when the request
			// is cancelled, is treated as a denial.
			if(!locationPermissionGranted) {
				locationPermissionGranted = true;
		        if (grantResults.length > 0
		                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
		            // permission was granted
		        	GetLatLon();
		        } else {
		        	// permission denied
		        	latValue = 0.0;lonValue = 0.0;
		        	locationServicesEnabled = false;
					locationCounter++;
					new LoginTimer();
		        }
			}
			
		} else if(requestCode == this.ATRAF_CAMERA_PERMISSIONS_MP || requestCode == this.ATRAF_CAMERA_PERMISSIONS_CV || requestCode == this.ATRAF_CAMERA_PERMISSIONS_AR) {
			
			if (grantResults.length > 0
		        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				if(requestCode == ATRAF_CAMERA_PERMISSIONS_MP)
		        	manageUserPhotos("selectionDialog");
				else if(requestCode == ATRAF_CAMERA_PERMISSIONS_CV)
					msgReceiver.getTopActiveChatView().takePicAction(-1);
				else if(requestCode == ATRAF_CAMERA_PERMISSIONS_AR)
					openAtrafAR360(null);
			}
			
		} else if(requestCode == this.ATRAF_MEDIA_REC_PERMISSION) {
			
			// Only an explicit denial triggers the notice. An empty result array does nothing.
			if (grantResults.length > 0
			        && grantResults[0] != PackageManager.PERMISSION_GRANTED) 
			{
				AtrafAudioMessage.permissionNotGranted(this);
			}
		} 
		
	}
	
	
	public void GetLatLon_GoogleServices(){
		
		// Coarse permission alone decides whether to ask. The answer arrives in
		// onRequestPermissionsResult.
		if (Build.VERSION.SDK_INT >= 23 && checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
			// ask for permissions
			requestPermissions(new String[] { Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION },
			            ATRAF_LOCATION_PERMISSION);
			
        } else {
			// A client left connected from an earlier attempt is disconnected before a new one is
			// built and assigned to mGoogleApiClient.
			if( mGoogleApiClient != null && mGoogleApiClient.isConnected() ) {
				mGoogleApiClient.disconnect();
			}
            final LocationManager locman =(LocationManager)getSystemService(Activity.LOCATION_SERVICE);
            // With both providers off, login proceeds right away with (0, 0) and no client is
            // built.
            if(!locman.isProviderEnabled(LocationManager.NETWORK_PROVIDER) && !locman.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            	
            	latValue = 0.0;lonValue = 0.0;
            	locationCounter++;
				
				locationServicesEnabled = false;
            	new LoginTimer();
            } else {
			final class MyLocationFinder implements LocationListener,GpsStatus.Listener,GpsStatus.NmeaListener,
			GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {
				
				/**
				 * This field hides AtrafMain.locationTimeoutTimer, so every use inside this class
				 * refers to this finder's own timer.
				 */
				Timer locationTimeoutTimer;
				/**
				 * The first attempt waits 10 s for a fix and every later one waits 15 s.
				 * onConnectionFailed sets locationCounter to 1, so the retry after a failure also
				 * gets 15 s.
				 */
				long timeoutDuration = locationCounter==0? 10000 : 15000;
				/**
				 * A TimerTask can be scheduled only once. Scheduling it again throws
				 * IllegalStateException, which is why onGpsStatusChanged only schedules it while
				 * the timer is still null.
				 */
				TimerTask timeoutTask = new TimerTask(){
					@Override
					public void run() {
						// this only runs if the location has not already been found
						// stop receiving updates (if they're indeed being received)
						try {
							// As a fallback, the last known fused location is used when no update
							// arrived in time.
							Location mLastLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
							if (mLastLocation != null) {
								latValue = mLastLocation.getLatitude();
								lonValue = mLastLocation.getLongitude();
							}
							
							LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient,MyLocationFinder.this);
							mGoogleApiClient.unregisterConnectionCallbacks(MyLocationFinder.this);
							mGoogleApiClient.unregisterConnectionFailedListener(MyLocationFinder.this);
							mGoogleApiClient.disconnect();
							locationCounter++;
						} catch (SecurityException se) {
						} catch (Exception e) {
						}
						finally {
							// (0, 0) is the "no location" value throughout. The finally block runs
							// even when the calls above throw, so login always continues.
							if(latValue == 0 && lonValue == 0)
								locationServicesEnabled = false;
							new LoginTimer();
						}
					}
				};
				@Override
				public void onConnectionFailed(ConnectionResult arg0) {
					Toast.makeText(AtrafMain.this, "Failed to access location services", Toast.LENGTH_LONG).show();
					
					// Setting this to 1 rather than incrementing it makes any later attempt use
					// the 15 s timeout.
					locationCounter = 1;
					latValue = 0.0;lonValue = 0.0;
					locationServicesEnabled = false;
					new LoginTimer();
					
					
				}
				@Override
				public void onConnected(Bundle arg0) {
				// connection to the location services API has been established
					latValue = 0.0;lonValue = 0.0;
					
					boolean coarseLoc = false;
					boolean fineLoc = false;
					if( Build.VERSION.SDK_INT >= 23) {
						if ( checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)
							coarseLoc = true;
						if ( checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)
							fineLoc = true;
					} else {
						// Below API 23, permissions are granted at install time, so both count as
						// held.
						coarseLoc = true;
					    fineLoc = true;
					}
					    
					
					LocationManager locman =(LocationManager)getSystemService(Activity.LOCATION_SERVICE);
					// GPS status and NMEA listeners are registered only with fine permission. The
					// status listener is what starts the timeout once GPS starts.
					if(fineLoc)
						locman.addGpsStatusListener(this);
					if(fineLoc)
						locman.addNmeaListener(this);
					
					int locationMethod = LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY;
					// Only when the splash screen is showing does this branch end the attempt with
					// (0, 0). Otherwise execution falls through and requests high-accuracy
					// updates.
					if(!fineLoc && !coarseLoc && !locman.isProviderEnabled(LocationManager.NETWORK_PROVIDER) && !locman.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
						// location not available
						locationMethod = LocationRequest.PRIORITY_HIGH_ACCURACY;
						if(findViewById(R.id.splashText) != null) {
							latValue = 0.0;lonValue = 0.0;
							locationServicesEnabled = false;
							locationCounter++;
							new LoginTimer();
							return;
						}
					}
					else {
						locationServicesEnabled = true;
						// High accuracy is chosen only when the network provider is off and fine
						// permission allows GPS.
						if(!locman.isProviderEnabled(LocationManager.NETWORK_PROVIDER) && fineLoc)
							locationMethod = LocationRequest.PRIORITY_HIGH_ACCURACY;
						if(findViewById(R.id.splashText) != null) {
							((TextView)findViewById(R.id.splashText)).setText("FINDING LOCATION");
						}
					}
					LocationRequest locationRequest = LocationRequest.create().setPriority(locationMethod).setInterval(2000);
					// With GPS enabled, the update interval is 5 s instead of 2 s.
					if(locman.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
						locationRequest.setInterval(5000);
					}
					
					// The timeout is armed only when some provider is enabled. Without one, only a
					// GPS start event could arm it.
					if(locman.isProviderEnabled(LocationManager.GPS_PROVIDER) || locman.isProviderEnabled(LocationManager.NETWORK_PROVIDER))
					try {
						locationTimeoutTimer = new Timer();
						locationTimeoutTimer.schedule(timeoutTask,timeoutDuration);
					}catch(Exception e){}
					
					try {
						LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, locationRequest, this);
					} catch (SecurityException se) {
					} catch(Exception e){
					}
					
				}
				@Override
				public void onConnectionSuspended(int arg0) {
					
				}
				@Override
				public void onLocationChanged(Location location) {
				// when the location is found this listener will run
					if(locationTimeoutTimer != null)
						locationTimeoutTimer.cancel();
					LocationManager locman =(LocationManager)getSystemService(Activity.LOCATION_SERVICE);
					locman.removeGpsStatusListener(this);
					
					latValue = location.getLatitude();
					lonValue = location.getLongitude();
					try {
			        	if(mGoogleApiClient.isConnected()) {
							LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, this);
							mGoogleApiClient.unregisterConnectionCallbacks(this);
							mGoogleApiClient.unregisterConnectionFailedListener(this);
				            mGoogleApiClient.disconnect();
				            
			        	}
			        } catch(Exception e){}
					locationCounter++;
					
					// Geocoder lookups block, so they run on a worker thread. LoginTimer is
					// created after getGeocode returns, so the geo fields are filled before the
					// login message is sent.
					if(firstLogin == 1) {
						new Thread() { public void run() { 
							getGeocode();
							new LoginTimer();
						} }.start();
					} else {
						new LoginTimer();
					}
					
				}
				@Override
				public void onNmeaReceived(long arg0, String arg1) {
				}
				@Override
				public void onGpsStatusChanged(int arg0) {
					// update the splash text and start the timeout once the GPS starts
					if(findViewById(R.id.splashText) != null) {
						
						if( arg0 == (GpsStatus.GPS_EVENT_STARTED) )
						    {
								((TextView)findViewById(R.id.splashText)).setText("FINDING LOCATION");
								if(locationTimeoutTimer == null) {
									locationTimeoutTimer = new Timer();
									locationTimeoutTimer.schedule(timeoutTask,timeoutDuration);
								}
						    }
						
					}
					
				}
			}
			; MyLocationFinder locationFinder = new MyLocationFinder();
			try {
	            mGoogleApiClient =  new GoogleApiClient.Builder(this)
	            .addConnectionCallbacks(locationFinder)
	            .addOnConnectionFailedListener(locationFinder)
	            .addApi(LocationServices.API)
	            .build();
	            mGoogleApiClient.connect();
	        } catch (Exception e) {
	        	Log.d("MSG","failed to connect to location services");
	        }
            }
		
        }
	}
	public void getGeocode() {
		
		// Locale.US returns English names, so the *Heb fields receive the same values as the
		// others.
		Geocoder geocoder = new Geocoder(this, Locale.US);
		try {
			List<Address> la = geocoder.getFromLocation(latValue, lonValue, 10);

			// Fields are reset before the lookup. If it throws, or returns an empty list (get(0)
			// throws), they stay empty and "0.0".
			geoLocCountry = "";
			geoLocCity = "";
			geoLocRegion = "";

			geoLocCountryHeb = "";
			geoLocCityHeb = "";
			geoLocRegionHeb = "";
			
			geoLocLatitude = "0.0";
			geoLocLongitude = "0.0";
			geoLocCountryShortName = ""; 
			
			if (la != null) {
				Address addrs = (Address) la.get(0);
				if (addrs.getCountryName() != null) {
					// Values are URL-encoded as UTF-8 so they can go into query strings.
					geoLocCountry= URLEncoder.encode(addrs.getCountryName(), "UTF-8");
					geoLocCountryHeb= URLEncoder.encode(addrs.getCountryName(), "UTF-8");
					
				}
				if (addrs.getLocality() != null) {
					geoLocCity = URLEncoder.encode(addrs.getLocality(), "UTF-8");
					geoLocCityHeb = URLEncoder.encode(addrs.getLocality(), "UTF-8");
					
				}
				// The region is taken from the first of up to 10 results that has an admin area,
				// not necessarily from the first address.
				for(int i = 0; i < la.size(); i++) {
					if(la.get(i).getAdminArea() != null) {
						geoLocRegion = URLEncoder.encode(la.get(i).getAdminArea(), "UTF-8");
						geoLocRegionHeb = URLEncoder.encode(la.get(i).getAdminArea(), "UTF-8");
						break;
					}
				}
	
				if (addrs.getCountryCode() != null) {
					geoLocCountryShortName = URLEncoder.encode(addrs.getCountryCode(), "UTF-8");
				}
				// These are the geocoded address's coordinates, not the raw fix.
				geoLocLatitude = String.valueOf(addrs.getLatitude());
				geoLocLongitude = String.valueOf(addrs.getLongitude());
			}
		} catch (Exception e) {
		}
		
	}
	public void GetLatLon() {
		GetLatLon_GoogleServices();
	}
	
	
	public void openSignUpWindow(View v) {
 		GASend("registration_screen");
        	
			String screenTitle = "Atraf Registration";			
			String webURL = atrafRegistrationURL;
			
			try {
				Intent launchWebView = new Intent(this,AtrafWebView.class);
				// AtrafWebView reads these static fields, so they must be set before
				// startActivity.
				AtrafWebView.screenTitle = screenTitle;
				AtrafWebView.url = webURL;
				AtrafWebView.type = "reg"; // registration
				startActivity(launchWebView);
			} catch (Exception e) {
				alert(e.toString());
			}
		
	}
	
	
	public void openProfileWindow(View v) {
	// A null view builds and shows the settings modal. A click on the sound toggle saves its state
	// instead.
	if(v == null) {
		LayoutInflater inflater = (LayoutInflater) this.getSystemService( Context.LAYOUT_INFLATER_SERVICE );
		LinearLayout profScreen = (LinearLayout) inflater.inflate( R.layout.editprofile, null );
		
		final AtrafModalView newModalView = new AtrafModalView(this,profScreen);
		newModalView.setName("personal_settings");
		newModalView.showModal();
		newModalView.setData(R.id.profileTitleView, atst.get("profile:title"), null);
		final AtrafMain main = this;

		newModalView.setData(R.id.profileButton1, atst.get("profile:persprofile"), new View.OnClickListener() {
		  @Override
		  public void onClick(View v) {
			  
			final AtrafModalView newWebView = new AtrafModalView((Activity)main,inflater.inflate(R.layout.modalwebview, null));
			
			
				((WebView)newWebView.view.findViewById(R.id.modalWebViewContent)).getSettings().setJavaScriptEnabled(true);
			((WebView)newWebView.view.findViewById(R.id.modalWebViewContent)).setWebViewClient(new WebViewClient() {
			    public void onPageStarted(WebView view, String url, Bitmap favicon) {

			        if(!checkNetworkConnection(true))
			        	view.goBack();
			    }

			});
			
				
			newWebView.setData(R.id.webViewTitleView, (currentLanguage.compareTo("EN") == 0)?"Profile Details":"עדכון פרופיל אישי", null);
			
			    
			    ((WebView)newWebView.view.findViewById(R.id.modalWebViewContent)).clearView();
		    	if(checkNetworkConnection(true)) {
		    		((WebView)newWebView.view.findViewById(R.id.modalWebViewContent)).loadUrl((
		    				String.format(atst.get("profile:urleditprof"), mswStr, mcStr)));
		    		// The modal is shown only when the network is available. When it is not,
		    		// nothing appears.
		    		newWebView.showModal();
		    	}
			    
			
		  }
		});
		
		newModalView.setData(R.id.profileButton2, atst.get("profile:acctdetails"), new View.OnClickListener() {
		  @Override
		  public void onClick(View v) {

		    final AtrafModalView newWebView = new AtrafModalView((Activity)main,inflater.inflate(R.layout.modalwebview, null));
		    ((WebView)newWebView.view.findViewById(R.id.modalWebViewContent)).setWebChromeClient(new WebChromeClient() {
		    	  
		    });
		    ((WebView)newWebView.view.findViewById(R.id.modalWebViewContent)).getSettings().setJavaScriptEnabled(true);
		    ((WebView)newWebView.view.findViewById(R.id.modalWebViewContent)).setWebViewClient(new WebViewClient() {
			    int pageLoadCount = 0;
		   	 	public void onPageStarted(WebView view, String url, Bitmap favicon) {

		   	 		if(!checkNetworkConnection(true))
		   	 			view.goBack();
		   	 	}
		   	 	public void onPageFinished(WebView view,String url){
		   	 	// refresh the slider menu after every load except the first
		   	 		if(pageLoadCount > 0)
		   	 			setLeftSliderMenu(true);
		   	 		pageLoadCount++;
		   	 	}
   	 		});
		    newWebView.setData(R.id.webViewTitleView, (currentLanguage.compareTo("EN") == 0)?"Account Settings":"עדכון פרטי חשבון", null);
		    
		    ((WebView)newWebView.view.findViewById(R.id.modalWebViewContent)).clearView();
	     	if(checkNetworkConnection(true)) {
	     		((WebView)newWebView.view.findViewById(R.id.modalWebViewContent)).loadUrl((
	  					String.format(atst.get("profile:urleditacct"), mswStr, mcStr)));
	     		newWebView.showModal();
	     	}
		    
		    
		  }
		});
			
			
			newModalView.setData(R.id.profileButton3, atst.get("general:edittagssent2"), new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					openTagsScreen(null);
				}
			});
			
			
		ToggleButton mas = (ToggleButton)newModalView.view.findViewById(R.id.soundAlertToggleButton);
        if(currentLanguage.compareTo("EN") == 0) {
        	mas.setTextOff("New Message Sound - Off");
        	mas.setTextOn("New Message Sound - On");
        	
		} else {
			mas.setTextOff(this.getString(R.string.sound_alert_off));
        	mas.setTextOn(this.getString(R.string.sound_alert_on));
		}
		// The toggle is initialized from the in-memory flag, not read from preferences.
		if(soundAlertFlag)
			mas.setChecked(true);
		else 
			mas.setChecked(false);
        
	} else if( v == findViewById(R.id.soundAlertToggleButton)) {
		ToggleButton mas = (ToggleButton)findViewById(R.id.soundAlertToggleButton);
		if(mas.isChecked()){
			soundAlertFlag = true;
		}
		else {
			soundAlertFlag = false;
		}
		
		SharedPreferences sp = this.getSharedPreferences(atrafDataFile,Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        if(soundAlertFlag)
            editor.putString("soundAlert", "1");
        else 
            editor.putString("soundAlert", "0");
        
        // commit writes synchronously, and the value is then mirrored into
        // GCMIntentService.soundAlert as 1 or 0.
        editor.commit();
    	GCMIntentService.soundAlert = soundAlertFlag?1:0;
	}
		
	}
	
	
	public void deleteMessage(View v) {
	}
	public void openSavedMessages(View v) {
		String title;
		String url;
		// Any language other than "HE" gets the English title.
		if(currentLanguage.compareTo("HE") == 0)
			title = "הודעות שמורות";
		else
			title = "Saved Messages";
		url = String.format(atst.get("message:saved"), mswStr, mcStr);
		
		AtrafModalView.createMemberProfileView(this, title, url, "saved_messages").showModal();
	}
	
	public void openFilterSearchOnline(View v) {
		LayoutInflater inflater = (LayoutInflater) this.getSystemService( Context.LAYOUT_INFLATER_SERVICE );
		LinearLayout filterSearchScreen = (LinearLayout) inflater.inflate( R.layout.modalwebview, null );
		
		final AtrafModalView newModalView = new AtrafModalView(this,filterSearchScreen);
		newModalView.setName("search_settings");

		((WebView)newModalView.view.findViewById(R.id.modalWebViewContent)).setWebChromeClient(new WebChromeClient() {
	  	  
	  	});
		((WebView)newModalView.view.findViewById(R.id.modalWebViewContent)).getSettings().setJavaScriptEnabled(true);
		((WebView)newModalView.view.findViewById(R.id.modalWebViewContent)).setWebViewClient(new WebViewClient() {
		    public void onPageStarted(WebView view, String url, Bitmap favicon) {

		        if(!checkNetworkConnection(true))
		        	view.goBack();
		    }
		    
		});
		((WebView)newModalView.view.findViewById(R.id.modalWebViewContent)).setWebChromeClient(new WebChromeClient() {
			@Override
			 public void onReceivedTitle(WebView view, String title) {
			        // The page signals with this title to close the modal and open the online
			        // screen.
			        if (title.compareTo("goToOnlineIphoneApp")==0) {
			            closeModalView(null);
			            displayScreen(R.drawable.online);
			        } 
			 }
		});
			newModalView.setData(R.id.webViewTitleView, atst.get("online:srchupdtbtn"), null);
		    ((WebView)newModalView.view.findViewById(R.id.modalWebViewContent)).clearView();
	     	if(checkNetworkConnection(true)) {
	     		((WebView)newModalView.view.findViewById(R.id.modalWebViewContent)).loadUrl((
	  					String.format(atst.get("profile:urleditsrch"), mswStr, mcStr)));
	     		newModalView.showModal();
	     	}
		
	}
	
	
	
}
