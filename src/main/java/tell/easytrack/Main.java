/*
 * Shows one tracked vehicle at a time on a Google map, with a dashboard of its latest readings and
 * the phone's own position. A static CarUniverse holds the account, the car list and the selected
 * index. It is given a Handler and four Runnables, and these set the login and network flags
 * before calling RedrawCarIconLayer. RedrawCarIconLayer fills the dashboard from
 * Cars.get(CurrentCar), replaces the map markers and moves the camera. onCreate wires the
 * callbacks and the stored account, onResume starts the universe and registers for connectivity
 * broadcasts, and onPause stops both and saves account, car index and zoom. Buttons, keys and
 * child-activity results change the selection or flags, then post RefreshMap.
 */
package tell.easytrack;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import hu.taltalia.defendlocator.R;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Silences warnings from the deprecated map, connectivity, Play services and drawable calls used
 * below.
 */
@SuppressWarnings("deprecation")
public class Main extends FragmentActivity {

    /**
     * Truncated coordinates of the last car drawn; Integer.MAX_VALUE marks that nothing is drawn,
     * which ClearDashboard sets again.
     */
    private static int Lastx = Integer.MAX_VALUE;
   	private static int Lasty = Integer.MAX_VALUE;
   	/**
   	 * Static so it outlives the activity. It is restored from preferences in onCreate, applied in
   	 * onResume, saved in onPause and updated when a zoom animation finishes.
   	 */
   	private static float LastZoomLevel = 15;

	/**
	 * The Runnables posted here run on the looper of the thread that created this Handler. It is
	 * also handed to easyCarUniverse as parentHandler.
	 */
	private static final Handler MapRefreshHandler=new Handler();

	/**
	 * Static and public, so every instance of this activity and any other class share one account,
	 * car list and CurrentCar.
	 */
	public  static CarUniverse easyCarUniverse      = new CarUniverse();

	/**
	 * Resource id of the LED image last set on dash_led. A redraw only calls setImageResource when
	 * the id changes; 0 forces the first set.
	 */
	private static int    LastLedIcon  		   	= 0;
	/**
	 * Static gate for showActivity. While it is true no further child activity is launched;
	 * onResume passes its negation to Run and then clears it.
	 */
	private static boolean isActivityStarted	   	= false;
 	/**
 	 * Distinct request codes so onActivityResult can tell which child returned.
 	 */
 	private static final int REQUEST_CODE_ACCOUNTS 	= 0;
 	private static final int REQUEST_CODE_CARS 		= 1;
 	private static final int REQUEST_CODE_RECOVER_PLAY_SERVICES = 2;

 	/**
 	 * Set only by the three connection Runnables. When isLoginOk is false, RedrawCarIconLayer uses
 	 * isNetOk to choose between the invalid-password and no-connection messages.
 	 */
 	private static boolean isLoginOk               	= false;
    private static boolean isNetOk                 	= false;

    private GoogleMap mapView;
	private PhoneLocation phoneLocation;
	/**
	 * Latest phone position delivered through locationInfoHandler. It stays null when
	 * PhoneLocation is not created, and then no phone marker is drawn.
	 */
	private PhoneLocation.LocationInfo locInfo = null;
	private PhoneLocation.LocationInfo lastLocInfo = null;

	/**
	 * When true a redraw recenters the camera on the car. A map drag sets it false and shows the
	 * pin button, which sets it back.
	 */
	private boolean isAnimatePosition = true;
	private boolean isAnimatingPosition = false;
	/**
	 * Connectivity state from the last broadcast, kept to spot the step from offline to online.
	 */
	private boolean isInternetConnected = false;
	private boolean isRegisteredConnectivityAction = false;
	/**
	 * Chooses animateCamera over moveCamera when recentering. Car switches set it false so the
	 * view jumps, and each redraw resets it to true.
	 */
	private boolean isAnimateMove = true;

   	/**
   	 * Connectivity and wifi broadcasts are both reduced to whether an active WIFI or MOBILE
   	 * network exists. Only a change from disconnected to connected calls update(100L). For example
   	 * false then wifi up calls it, while repeated broadcasts while connected only store true
   	 * again.
   	 */
   	private BroadcastReceiver connectivityActionReceiver = new BroadcastReceiver() {
  		@Override
		public void onReceive(Context context, Intent intent) {
        	String intentAction = intent.getAction();
        	if(intentAction.equals(ConnectivityManager.CONNECTIVITY_ACTION) || intentAction.equals("android.net.wifi.WIFI_STATE_CHANGED"))
        	{
        	    boolean isConnected=false;
        		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        		NetworkInfo aNetworkInfo = cm.getActiveNetworkInfo();
        	    if (aNetworkInfo != null && (aNetworkInfo.getType()==ConnectivityManager.TYPE_WIFI || aNetworkInfo.getType()==ConnectivityManager.TYPE_MOBILE))
        	    {
        	    	isConnected=true;
        	    }
				if(Main.this.isInternetConnected != isConnected && isConnected)
				{
				    isInternetConnected=isConnected;
					easyCarUniverse.update(100L);
				} else {
					isInternetConnected=isConnected;
				}
			}
		}
	};

 	/**
 	 * Assigned as parentConnectionInfo: marks login and network as working, calls Run(false), then
 	 * redraws the car.
 	 */
 	private Runnable ConnectionInfo = new Runnable() { public void run() {
 		isLoginOk=true;
	    isNetOk=true;
	 	easyCarUniverse.Run(false);
	 	RedrawCarIconLayer();
	}};
 	/**
 	 * Assigned as parentLoginFailed: with the network marked working and login not, the redraw
 	 * shows the invalid-password message after the universe is stopped.
 	 */
 	private Runnable LoginFailed = new Runnable() { public void run() {
 		isLoginOk=false;
	    isNetOk=true;
      	easyCarUniverse.Stop();
	 	RedrawCarIconLayer();
	}};
	/**
	 * Assigned as parentNoInternetConnection: the redraw shows the no-connection message first,
	 * and then ReLogin is called.
	 */
	private Runnable NoInternetConnection= new Runnable() { public void run() {
	 	isLoginOk=false;
	    isNetOk=false;
      	RedrawCarIconLayer();
      	easyCarUniverse.ReLogin();
	}};
    /**
     * Posted after each user change and assigned as parentRefreshMap, so every redraw runs through
     * the handler's looper.
     */
    private Runnable RefreshMap=  new Runnable() {
		@Override
        public void run() {
    		RedrawCarIconLayer();
        }
    };

    /**
     * Turns a tell.easytrack class into the app's own class of the same simple name in the app's
     * package, or keeps the given class where there is none. Every activity launch goes through it.
     */
    private Class <?> convertToAppClass(Class <?> superClass) {
    	// For example, with an application package of "a.b", Cars.class is looked up as
    	// "a.b.Cars".
    	try {
    		return Class.forName(getPackageName() + "." + superClass.getSimpleName());
    	} catch (ClassNotFoundException e) {
     		// No such class in the application package, so the library class itself is launched.
     		return superClass;
    	}
    }



    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {

    	super.onCreate(savedInstanceState);
    	setContentView(R.layout.main);
 		this.setTitle(Constants.PRODUCT_NAME);

   		// getMap on this fragment returns null when the map cannot be created, for example without
   		// Play services. Then only the else branch runs, and the lifecycle and key handlers skip
   		// their work because they check mapView.
   		CustomMapFragment mf = (CustomMapFragment) getSupportFragmentManager().findFragmentById(R.id.mapview);
   		this.mapView = mf.getMap();
   		if (this.mapView!=null) {

   			// Wires every button, including the car, zoom, map-type and account buttons.
   			subscribeButtons(true);

   			// A tap on the dashboard opens the car list for a result under REQUEST_CODE_CARS.
   			LinearLayout dashboard = (LinearLayout)findViewById(R.id.LinearLayoutDashBoard);
   			dashboard.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
   	    			showActivity(new Intent(Main.this, convertToAppClass(Cars.class)), true, Main.REQUEST_CODE_CARS);
				}
   			});


	  	    SharedPreferences settings = getSharedPreferences(Constants.PREFERENCE_NAME, MODE_PRIVATE);
    		AccountAddOrEdit.Account unlockerAccount = AccountAddOrEdit.getAccountByName(settings, "unlock");
    		if(unlockerAccount != null) {
    			// The lock is enabled when the "unlock" account exists and its Login result is
    			// anything but LOGIN_OK.
    			easyCarUniverse.isEnableLock = easyCarUniverse.Login(unlockerAccount.getServer(), unlockerAccount.getUsername(), unlockerAccount.getPassword(), false)!=CarUniverse.LOGIN_OK;
    		}
    		// Phone tracking starts only when the lock is off, so with the lock on, locInfo stays
    		// null and no phone marker appears.
    		if(!easyCarUniverse.isEnableLock) {
    			this.phoneLocation    = new PhoneLocation(true, true, 20, locationInfoHandler);
    		}
    		// No stored car index marks a first run. The default account gets MAP_SERVER and the
    		// DEMO_USER_PASS constant as both user and password, and the info window opens. That
    		// launch sets isActivityStarted, so the following onResume calls Run(false).
    		if(settings.getInt(Constants.STORED_CURRENT_CAR, -1)==-1) {
    	    	AccountAddOrEdit.CheckAndSetDefaultAccount(settings, Constants.MAP_SERVER, Constants.DEMO_USER_PASS, Constants.DEMO_USER_PASS);
    	    	showActivity(new Intent(this, convertToAppClass(InfoWindow.class)), false, 0);
    	    }

			// The callbacks and context are set before SetAccount and before onResume calls Run,
			// so they are in place before the universe is started.
			easyCarUniverse.parentHandler                = MapRefreshHandler;
			easyCarUniverse.parentRefreshMap             = RefreshMap;
			easyCarUniverse.parentConnectionInfo         = ConnectionInfo;
			easyCarUniverse.parentLoginFailed            = LoginFailed;
			easyCarUniverse.parentNoInternetConnection   = NoInternetConnection;
    		easyCarUniverse.CurrentCarDownloadIntervalSec  = 3;
			easyCarUniverse.AllCarDownloadIntervalMultiplier = 5;
   		    easyCarUniverse.parentContext = this;
    		easyCarUniverse.SetAccount(
    			settings.getString(Constants.STORED_SERVER, Constants.MAP_SERVER),
    			settings.getString(Constants.STORED_USER, Constants.DEMO_USER_PASS),
    			settings.getString(Constants.STORED_PASS, Constants.DEMO_USER_PASS)
    		);
 			// Defaults to 0 here, while the check above used -1 to detect that nothing was stored.
 			easyCarUniverse.CurrentCar = settings.getInt(Constants.STORED_CURRENT_CAR, 0);
 			// A drag stops automatic recentering and shows the pin button so the user can turn it
 			// back on.
 			mf.setOnDragListener(new CustomMapFragment.OnDragListener(){
 				@Override
				public void onDrag(MotionEvent motionEvent) {
 					isAnimatePosition = false;
 					ImageView iv = (ImageView)findViewById(R.id.image_pin);
 		 			iv.setVisibility(View.VISIBLE);
				}
 			});
			mapView.getUiSettings().setZoomControlsEnabled(false);
			// A top padding of 100 px moves the map's visible center and controls below the top
			// strip.
			mapView.setPadding(0, 100, 0, 0);

  			// The dashboard shows the refreshing text until the first callback leads to a redraw.
  			ClearDashboard(R.string.refreshing);

  			Main.LastZoomLevel = settings.getFloat(Constants.STORED_ZOOM, 15);

  			subscribePadlockImageAnimation();

   		} else {
   			// When the map is unavailable, a Play services error dialog is shown with
   			// REQUEST_CODE_RECOVER_PLAY_SERVICES, and onActivityResult finishes the activity on
   			// that code.
   			int result = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
   			if (result != ConnectionResult.SUCCESS) {
 		       	GooglePlayServicesUtil.getErrorDialog(result, this, REQUEST_CODE_RECOVER_PLAY_SERVICES).show();
 		    }
   		}
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
       super.onConfigurationChanged(newConfig);
       ImageView iv = (ImageView)findViewById(R.id.image_pin);
	   // Keeps the pin button's visibility in step with isAnimatePosition: hidden while
	   // recentering is on, shown while it is off.
	   iv.setVisibility( this.isAnimatePosition ? View.INVISIBLE : View.VISIBLE);
	}

    private void registerConnectivityAction() {
		// The flag stops a second registration, and in unregisterConnectivityAction it keeps
		// unregisterReceiver from being called for a receiver that is not registered, which throws
		// IllegalArgumentException.
		if(!isRegisteredConnectivityAction) {
			isRegisteredConnectivityAction = true;
			IntentFilter filter = new IntentFilter();
			filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
			filter.addAction("android.net.wifi.WIFI_STATE_CHANGED");
			registerReceiver(connectivityActionReceiver, filter);
		}
	}

    private void unregisterConnectivityAction() {
		if(isRegisteredConnectivityAction) {
			isRegisteredConnectivityAction = false;
			unregisterReceiver(connectivityActionReceiver);
		}
	}

    
    /**
     * Stores each delivered LocationInfo only. The phone marker appears on the next
     * RedrawCarIconLayer.
     */
    Handler locationInfoHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			Main.this.locInfo = (PhoneLocation.LocationInfo) msg.obj;
		}
	};

	/**
	 * Launches only while isActivityStarted is false, so a double tap opens a single child.
	 * Further launches stay blocked until onResume clears the flag.
	 */
	private void showActivity( Intent intent, boolean isNeedResult, int requestCode) {

		if (isActivityStarted == false) {
			if(isNeedResult) {
 			    startActivityForResult(intent, requestCode);
			} else {
				startActivity(intent);
			}
			isActivityStarted = true;
		}
	}

	/**
	 * The info button is wired in every case; the other buttons are wired only when
	 * isShowAllButtons is true.
	 */
	private void subscribeButtons(boolean isShowAllButtons) {


   			// info
   			findViewById(R.id.image_kerdojel).setOnClickListener(new View.OnClickListener() {
   				@Override
   				public void onClick(View v) {
   	   				Intent intent = new Intent(Main.this, convertToAppClass(InfoWindow.class));
   					showActivity(intent, false, 0);
   				}
			});
		if(isShowAllButtons) {
   			// zoom in
   			findViewById(R.id.image_zoom_in).setOnClickListener(new View.OnClickListener() {
   				@Override
   				public void onClick(View v) {
   						// Zooms by 2 levels. On finish, the camera's actual zoom is stored so the
   						// clamped value is kept, which onPause saves and onResume restores.
   						mapView.animateCamera(CameraUpdateFactory.zoomBy(2), new GoogleMap.CancelableCallback() {
   						@Override
			       		public void onFinish() {
   	   						LastZoomLevel = mapView.getCameraPosition().zoom;
   						}
   						@Override
   						public void onCancel() {
   						}
   					});
   				}
			});
   			// zoom out
   			findViewById(R.id.image_zoom_out).setOnClickListener(new View.OnClickListener() {
   				@Override
   				public void onClick(View v) {
   						mapView.animateCamera(CameraUpdateFactory.zoomBy(-2), new GoogleMap.CancelableCallback() {
   						@Override
			       		public void onFinish() {
   	   						LastZoomLevel=mapView.getCameraPosition().zoom;
   						}
   						@Override
   						public void onCancel() {
   						}
   					});
   				}
			});
   			// map type
   			findViewById(R.id.image_globe).setOnClickListener(new View.OnClickListener() {
   				@Override
   				public void onClick(View v) {
   					// Toggles between satellite and normal. Any type other than satellite switches
   					// to satellite.
   					if(mapView.getMapType()!=GoogleMap.MAP_TYPE_SATELLITE) { mapView.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
   					} else {
   						mapView.setMapType(GoogleMap.MAP_TYPE_NORMAL);
   					}
    				MapRefreshHandler.post(RefreshMap);
   				}
			});
   			// edit account
   			findViewById(R.id.image_menu).setOnClickListener(new View.OnClickListener() {
   				@Override
   				public void onClick(View v) {
   	   				Intent intent=new Intent(Main.this, convertToAppClass(Accounts.class));
   	   				showActivity(intent, true, REQUEST_CODE_ACCOUNTS);
				}
			});

   			// prev car
   			findViewById(R.id.image_arrow_left).setOnClickListener(new View.OnClickListener() {
   				@Override
   				public void onClick(View v) {
   	   				// Acts only on a valid, non-empty list and wraps backwards. For example, with
   	   				// 3 cars, CurrentCar 0 becomes 2, and 1 becomes 0. The new car is jumped to,
   	   				// not animated.
   	   				if(easyCarUniverse.Cars != null && easyCarUniverse.CarListValid==true) {
	   	   				if(easyCarUniverse.Cars.size()>0) {
	   	   					isAnimateMove = false;
	   		   				if( easyCarUniverse.CurrentCar> 0 ) easyCarUniverse.CurrentCar--;
	   		   				else                                easyCarUniverse.CurrentCar=easyCarUniverse.Cars.size()-1;
	   	 	   				isAnimatePosition = true;
	   	 	   				ImageView iv = (ImageView)findViewById(R.id.image_pin);
	   			 			iv.setVisibility(View.INVISIBLE);
	   		   				MapRefreshHandler.post(RefreshMap);
	   	   				}
   	   				}
   				}
			});

   			// next car
   			findViewById(R.id.image_arrow_right).setOnClickListener(new View.OnClickListener() {
   				@Override
   				public void onClick(View v) {
   	   				if(easyCarUniverse.Cars!=null && easyCarUniverse.CarListValid==true) {
	   	   				// The size check skips the change when CurrentCar is out of range. For
	   	   				// example, with 3 cars, CurrentCar 2 wraps to 0 and 0 becomes 1.
	   	   				if(easyCarUniverse.Cars.size()>easyCarUniverse.CurrentCar) {
	    	   					isAnimateMove = false;
		   		   				if( easyCarUniverse.CurrentCar<(easyCarUniverse.Cars.size()-1) ) easyCarUniverse.CurrentCar++;
		   		   				else                                                             easyCarUniverse.CurrentCar=0;
		 	   	   				isAnimatePosition = true;
		 	   	   				ImageView iv = (ImageView)findViewById(R.id.image_pin);
		   			 			iv.setVisibility(View.INVISIBLE);
		   		   				MapRefreshHandler.post(RefreshMap);
	   	   				}
   	   				}
				}
			});

   			// refresh pos
   			findViewById(R.id.image_pin).setOnClickListener(new View.OnClickListener() {
   				@Override
   				public void onClick(View v) {
	   				// Turns recentering back on and hides the pin until the next drag.
	   				isAnimatePosition=true;
	   				ImageView iv = (ImageView)findViewById(R.id.image_pin);
	   	 			iv.setVisibility(View.INVISIBLE);
	   				MapRefreshHandler.post(RefreshMap);
    			}
   			});

		}
	}

	/**
	 * Sets up an endless pulse: the end of each fade starts the other fade. The start is posted to
	 * the view so it happens after the listener returns. RedrawCarIconLayer and ClearDashboard
	 * only swap the image, so the pulse keeps running with or without one.
	 */
	private void subscribePadlockImageAnimation() {
  		final Animation fadeInAnimation = AnimationUtils.loadAnimation(this, R.anim.fade_in);
   		final Animation fadeOutAnimation = AnimationUtils.loadAnimation(this, R.anim.fade_out);
   		final ImageView padlockImage = (ImageView) findViewById(R.id.image_main_padlock);
   		fadeInAnimation.setAnimationListener(new Animation.AnimationListener() {
   			@Override
   			public void onAnimationStart(Animation animation) {
   			}
   			@Override
   			public void onAnimationRepeat(Animation animation) {
   			}
   			@Override
   			public void onAnimationEnd(Animation animation) {
   				padlockImage.post(new Runnable() {
   					@Override
   					public void run() {
   						padlockImage.startAnimation(fadeOutAnimation);
   					}
   				});
   			}
   		});
   		fadeOutAnimation.setAnimationListener(new Animation.AnimationListener() {
   			@Override
   			public void onAnimationStart(Animation animation) {
   			}
   			@Override
   			public void onAnimationRepeat(Animation animation) {
   			}
   			@Override
   			public void onAnimationEnd(Animation animation) {
   				padlockImage.post(new Runnable() {
   		   			@Override
   		   			public void run() {
   		   				padlockImage.startAnimation(fadeInAnimation);
   		   			}
   		   		});
   			}
   		});
   		// initially start animation
   		padlockImage.startAnimation(fadeInAnimation);
	}

	private MenuItem carsMenuItem;
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		 MenuInflater inflater = getMenuInflater();
		 inflater.inflate(R.menu.main_menu, menu);
		 // The enabled state is computed once, when the menu is created, from the car count at
		 // that moment.
		 carsMenuItem = menu.findItem(R.id.menu_cars);
		 carsMenuItem.setEnabled(easyCarUniverse.Cars.size()>0);
		 return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// Unhandled items fall through to super, whose result is returned.
		boolean isPerformed = true;

		switch (item.getItemId())
		{
		case R.id.menu_accounts:
            showActivity(new Intent(this, convertToAppClass(Accounts.class)), true, REQUEST_CODE_ACCOUNTS);
			break;

		case R.id.menu_cars:
  	   		showActivity(new Intent(this, convertToAppClass(Cars.class)), true, REQUEST_CODE_CARS);
			break;
		default:
	        isPerformed = super.onOptionsItemSelected(item);
		}

		return isPerformed;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Accounts returns an index into the stored account array. The dashboard is cleared, the
		// next recenter is set to jump, and the universe is switched to that account and logged in
		// again.
		if(requestCode==REQUEST_CODE_ACCOUNTS && data!=null) {
    		int index       = data.getIntExtra(Constants.ACCOUNT_INDEX, -1);
    		if(index!=-1) {
	            SharedPreferences settings = getSharedPreferences(Constants.PREFERENCE_NAME, MODE_PRIVATE);
	  	        AccountAddOrEdit.Account[] accounts = AccountAddOrEdit.getAccounts(settings);
	  	        AccountAddOrEdit.Account acc        = accounts[index];
	 	   		ClearDashboard(R.string.refreshing);
    			this.isAnimatePosition = true;
   				this.isAnimateMove = false;
	   			ImageView iv = (ImageView)findViewById(R.id.image_pin);
		 		iv.setVisibility(View.INVISIBLE);
	  	        easyCarUniverse.SetAccount(acc.getServer(), acc.getUsername(), acc.getPassword());
    	  	    easyCarUniverse.RefreshAccount();
    	  	    easyCarUniverse.ReLogin();
    		}
		}
		if(requestCode==REQUEST_CODE_CARS && data!=null) {
    		int index = data.getIntExtra(Constants.CAR_INDEX, -1);
    		if(index!=-1) {
    			// A car index is used only when it is within the current valid list. For example,
    			// index 3 with 3 cars is ignored.
    			if(easyCarUniverse.Cars != null && easyCarUniverse.CarListValid==true) {
	   	   			if(easyCarUniverse.Cars.size()>index) {
	   	   				ClearDashboard(R.string.refreshing);
	   	   				easyCarUniverse.CurrentCar = index;
    	   				this.isAnimatePosition = true;
   	   					this.isAnimateMove = false;
   	   					ImageView iv = (ImageView)findViewById(R.id.image_pin);
   	   		 			iv.setVisibility(View.INVISIBLE);
		   				MapRefreshHandler.post(RefreshMap);
	 	   			}
    			}
    		}
		}
		// Returning from the Play services dialog ends the activity whatever the result was.
		if(requestCode==REQUEST_CODE_RECOVER_PLAY_SERVICES) {
			this.finish();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
    @Override
    protected void onResume() {
    	super.onResume();
    	if(mapView != null) {
    		// Restores the zoom kept in LastZoomLevel from onCreate or from before the pause.
    		mapView.animateCamera(CameraUpdateFactory.zoomTo(Main.LastZoomLevel));
			this.registerConnectivityAction();
			// Run(true) on an ordinary resume, and Run(false) when returning from a child opened
			// through showActivity. The flag is then cleared so launches work again.
			easyCarUniverse.Run(!Main.isActivityStarted);
			Main.isActivityStarted = false;
    	}
    }

	@Override
	protected void onPause() {
		if(mapView != null) {
			// Stops the universe and broadcasts before saving its account, selection and zoom.
			// commit writes synchronously before the pause continues.
			this.unregisterConnectivityAction();
      	   	easyCarUniverse.Stop();
	        SharedPreferences settings = getSharedPreferences(Constants.PREFERENCE_NAME, MODE_PRIVATE);
    	    SharedPreferences.Editor editor = settings.edit();
    	    editor.putString(Constants.STORED_SERVER,     easyCarUniverse.ServerAddress);
    	    editor.putString(Constants.STORED_USER,       easyCarUniverse.UserName);
    	    editor.putString(Constants.STORED_PASS,       easyCarUniverse.Password);
    	    editor.putInt(Constants.STORED_CURRENT_CAR,    easyCarUniverse.CurrentCar);
            editor.putFloat(Constants.STORED_ZOOM,        Main.LastZoomLevel);
    		editor.commit();
	    }
	    super.onPause();
	}
	
    /**
     * Builds lines like "<success>\n<server label>  host\n<user label>  \"name\"\n<cars label>
     * 3". The count is left off when Cars is null.
     */
    public String GetConnectionStatusString() {
    	StringBuilder sb = new StringBuilder();
    	
    	if(easyCarUniverse!=null) {
    		sb.append(getString(R.string.connection_success));
    		sb.append("\n");
    		sb.append(getString(R.string.account_server)+"  ");
    		sb.append(easyCarUniverse.ServerAddress);
    		sb.append("\n");
    		sb.append(getString(R.string.account_username)+"  \"");
    		sb.append(easyCarUniverse.UserName+"\"\n");
    		sb.append(getString(R.string.number_of_cars)+"  ");
    		if(easyCarUniverse.Cars != null) {
    			sb.append(easyCarUniverse.Cars.size());
    		}
    	}
    	return sb.toString();
    }
    
    private void updateDashBoardBackground(boolean isEnabled) {
    	// Each listed view except the container gets a colour with alpha 0x80, which is half
    	// transparent. The container gets a background drawable instead.
    	int[] ids = {R.id.LinearLayoutDashBoard, R.id.dash_carname, R.id.dash_carid,    R.id.dash_led_bg,
				      R.id.dash_speedicon, R.id.dash_speed, R.id.dash_battery_icon, R.id.dash_battery,
				      R.id.dash_sat_icon, R.id.dash_sat, R.id.dash_rfpower_icon, R.id.dash_rfpower,
				      R.id.dash_temperature1_icon, R.id.dash_temperature1, R.id.dash_temperature2_icon, R.id.dash_temperature2,
				      R.id.dash_fuel_icon, R.id.dash_fuel, R.id.dash_time_icon, R.id.dash_time,
				      R.id.supplementary1_title, R.id.supplementary1,
				      R.id.supplementary2_title, R.id.supplementary2
    	           };
     	for(int id : ids) {
     		View v=findViewById(id);
     		if(id==R.id.LinearLayoutDashBoard) {
      			v.setBackgroundResource(isEnabled ? R.drawable.dashboardbackground : R.drawable.dashboardbackground_grey);
       		} else {
     			v.setBackgroundColor(isEnabled ? 0x80000010 : 0x80808080);
     		}
     	}
     	
     	// Only the car name and id change text colour: light grey when enabled, white when greyed.
     	int[] idsText = {R.id.dash_carname, R.id.dash_carid};
     	for(int id : idsText) {
     		TextView v=(TextView)findViewById(id);
     		v.setTextColor(isEnabled ? 0xffdddddd : 0xffffffff);
     	}
    }
    
    // updates display with car data stored in currentCar
  	private void RedrawCarIconLayer() {

  		if(isLoginOk) {

  			// Draws only for a valid list and an in-range index. Otherwise the dashboard and map
  			// stay as they were.
  			if(easyCarUniverse.Cars!=null && easyCarUniverse.CarListValid==true) if(easyCarUniverse.CurrentCar < easyCarUniverse.Cars.size()) {
    			CarData car = easyCarUniverse.Cars.get(easyCarUniverse.CurrentCar);
   	    		// Without Android access, a clone with zeroed speed, battery, satellites, GSM
   	    		// power and position is shown instead. The marker then sits at 0,0. If cloning
   	    		// fails, the original car is used.
   	    		if(!easyCarUniverse.isAndroidAccess) {
   	    			CarData lockedCar;
					try {
						lockedCar = (CarData)car.clone();
						lockedCar.Speed  = 0;
						lockedCar.Battery =0;
						lockedCar.Sats = 0;
						lockedCar.Sleep = false;
						lockedCar.Active = true;
						lockedCar.Ign = false;
						lockedCar.GPSx = 0;
						lockedCar.GPSy = 0;
						lockedCar.GSMPower = 0;
						car = lockedCar;
					} catch (CloneNotSupportedException e) {
					}
   	    		}

				TextView tv;
				ImageView iv;

				tv=(TextView)findViewById(R.id.dash_carname);
				if(car.PlateNr == null) {
					tv.setText(car.ShortName);
				} else {
					tv.setText(car.ShortName+" ("+car.PlateNr+")");
				}
    			tv=(TextView)findViewById(R.id.dash_carid);
    			// Prefix plus at least four uppercase hex digits, so ID 255 gives PRODUCT_PREFIX +
    			// "00FF".
    			tv.setText(String.format("%s%04X", Constants.PRODUCT_PREFIX, car.ID));

				tv=(TextView)findViewById(R.id.dash_speed);
				tv.setText(String.format("%d km/h", car.Speed));

				tv=(TextView)findViewById(R.id.dash_battery);
				// One decimal in the default locale, so 12.34 gives "12.3V", or "12,3V" where a
				// comma is the separator.
				tv.setText(String.format("%.1fV", car.Battery));

				tv=(TextView)findViewById(R.id.dash_sat);
				tv.setText(String.format("%d", car.Sats));

				tv=(TextView)findViewById(R.id.dash_rfpower);
				// "%%" prints a literal percent sign, for example "75 %".
				tv.setText(String.format("%d %%", car.GSMPower));

				// Only positive fuel values count. For example, Fuel1 20.5 and Fuel2 -1 show the
				// panel with "20.5 L".
				boolean isShowFuel = (car.Fuel1 > 0 || car.Fuel2 >0);

				// -128 marks a missing temperature value
				LinearLayout llFueltemp = (LinearLayout)findViewById(R.id.panel_tempfuel);
				// This panel is null-checked because the current layout may not contain it; the
				// others are used directly.
				if(llFueltemp != null) {
					llFueltemp.setVisibility((car.Temp1 != -128 || car.Temp2 != -128 ||  isShowFuel) ? View.VISIBLE : View.GONE);
				}
				LinearLayout llTemp1 = (LinearLayout)findViewById(R.id.panel_temp1);
				if(car.Temp1 != -128) {
					tv=(TextView)findViewById(R.id.dash_temperature1);
					tv.setText(String.format("%d \u00b0C", car.Temp1));
					llTemp1.setVisibility(View.VISIBLE);
				} else {
					llTemp1.setVisibility(View.GONE);
				}

				LinearLayout llTemp2 = (LinearLayout)findViewById(R.id.panel_temp2);
				if(car.Temp2 != -128) {
					tv=(TextView)findViewById(R.id.dash_temperature2);
					tv.setText(String.format("%d \u00b0C", car.Temp2));
					llTemp2.setVisibility(View.VISIBLE);
				} else {
					llTemp2.setVisibility(View.GONE);
				}

				LinearLayout llFuel = (LinearLayout)findViewById(R.id.panel_fuel);
				if(isShowFuel) {
					llFuel.setVisibility(View.VISIBLE);
					double fuel = 0;
					if(car.Fuel1 > 0) fuel += car.Fuel1;
					if(car.Fuel2 > 0) fuel += car.Fuel2;
					tv=(TextView)findViewById(R.id.dash_fuel);
					tv.setText(String.format("%.1f L", fuel));
	 			} else {
					llFuel.setVisibility(View.GONE);
				}

				LinearLayout llDriver = (LinearLayout)findViewById(R.id.panel_driver);
				String driver = null;
				// The driver panel is shown only when DriverId maps to a known entry in
				// driverList.
				if(car.DriverId != null) {
					CarUniverse.GetDriverListItem d = easyCarUniverse.driverList.get(car.DriverId);
					if(d != null) {
						driver = d.name;
					}
				}

				if(driver != null) {
	 				tv=(TextView)findViewById(R.id.driver);
					tv.setText(driver);
					llDriver.setVisibility(View.VISIBLE);
				} else {
					llDriver.setVisibility(View.GONE);
				}

				LinearLayout llS1 = (LinearLayout)findViewById(R.id.panel_supplementary1);
				LinearLayout llS2 = (LinearLayout)findViewById(R.id.panel_supplementary2);
				CarUniverse.SupplementaryIdGroup sig;
		    	String s1_title=null, s1=null, s2_title=null, s2=null;
				// Each entry holds a group key in kv[0] and a value key in kv[1]. The second entry
				// is only read when the first group is known, and a missing group zeroes
				// lastSupplementaryTime. A second row appears only under a shown first row.
				if(car.IdentificationGroupValues.size() > 0) {
					String[] kv = car.IdentificationGroupValues.get(0);
					sig = easyCarUniverse.supplementaryIdGroupList.get(kv[0]);
					if(sig != null)  {
						String title = sig.Description + ":";
						String value = sig.values.get(kv[1]);
						if(value != null) {
							s1_title = title;
							s1 = value;
						}
						if(car.IdentificationGroupValues.size() > 1) {
							kv = car.IdentificationGroupValues.get(1);
							sig = easyCarUniverse.supplementaryIdGroupList.get(kv[0]);
							if(sig != null)  {
								title = sig.Description + ":";
								value = sig.values.get(kv[1]);
								if(value != null) {
									s2_title = title;
									s2 = value;
								}
							} else {
								easyCarUniverse.lastSupplementaryTime=0;
							}
						}
					} else {
						easyCarUniverse.lastSupplementaryTime=0;
					}
				}

				if(s1 != null) {
   					tv = (TextView)findViewById(R.id.supplementary1_title);
                	tv.setText(s1_title);
   					tv = (TextView)findViewById(R.id.supplementary1);
					tv.setText(s1);
					llS1.setVisibility(View.VISIBLE);
					if(s2 != null) {
						tv = (TextView)findViewById(R.id.supplementary2_title);
	                	tv.setText(s2_title);
	   					tv = (TextView)findViewById(R.id.supplementary2);
						tv.setText(s2);
						llS2.setVisibility(View.VISIBLE);
					} else {
						llS2.setVisibility(View.GONE);
					}
				} else {
					llS1.setVisibility(View.GONE);
					llS2.setVisibility(View.GONE);
				}

				boolean isDashboardEnabled = true;
   				// Takes the colour of whatever TextView tv last held, such as the driver or a
   				// supplementary field, or dash_rfpower if none was set after it.
   				int 	defaultTextColor = tv.getCurrentTextColor();

   				tv=(TextView)findViewById(R.id.dash_time);
				if(car.lastUpdateTime != null) {
			        // Shown in the device's zone. For example, at an offset of +1 h, 10:00:00 UTC is
			        // shown as 11:00:00.
			        Date date = car.lastUpdateTime;
					// Uses the default locale, for example "2024.01.05.  11:00:00".
					tv.setText(new SimpleDateFormat("yyyy.MM.dd.  HH:mm:ss").format(date));
					// The car counts as fresh if its time is under 3*60*1000 = 180000 ms
					// old. Otherwise the time turns red and the dashboard is greyed.
					if((new Date().getTime() - date.getTime()) < 3*60*1000) {
						tv.setTextColor(defaultTextColor);
		    		} else {
		    			tv.setTextColor(0xffff0000);
		    			isDashboardEnabled = false;
					}
				} else {
					tv.setText("-");
					tv.setTextColor(defaultTextColor);
					isDashboardEnabled = false;
				}
 				// A sleeping car keeps the dashboard enabled even when its time is stale or
 				// missing.
 				if(car.Sleep) {
					isDashboardEnabled = true;
				}

				iv = (ImageView)findViewById(R.id.dash_led);
				int ledIcon = Cars.getLedIcon(car);
				// Setting the image only on a change avoids reloading the same drawable on each
				// periodic redraw.
				if(Main.LastLedIcon != ledIcon) {
					iv.setImageResource(ledIcon);
				}
				Main.LastLedIcon = ledIcon;

				updateDashBoardBackground(isDashboardEnabled);

				// Clears all markers so only the phone and car markers below remain after each
				// redraw.
				mapView.clear();

				Drawable drawable;
				// A car bitmap is scaled by screen density, so 32x32 at density 1.5 becomes 48x48.
				// Without one, the product icon is used.
				if(car.IconBitmap == null) {
				 	drawable = getResources().getDrawable(Constants.PRODUCT_ICON_ID);
				} else {
					DisplayMetrics dm = getResources().getDisplayMetrics();
					final float scale = dm.density;
 					Bitmap resizedBitmap = Bitmap.createScaledBitmap(car.IconBitmap, (int)(car.IconBitmap.getWidth()*scale), (int)(car.IconBitmap.getHeight()*scale), true);
 					drawable = new BitmapDrawable(resizedBitmap);
				}

				// draw user position if available
				if(locInfo != null) {
    				Bitmap carBitmap = ((BitmapDrawable)drawable).getBitmap();
   					Bitmap phoneBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.phone);
					// The phone image is scaled to the car icon's size. This relies on the
					// drawable being a BitmapDrawable.
					Bitmap resizedBitmap = Bitmap.createScaledBitmap(phoneBitmap, carBitmap.getWidth(), carBitmap.getHeight(), true);
					mapView.addMarker(new MarkerOptions().icon(BitmapDescriptorFactory.fromBitmap(resizedBitmap)).anchor(0.5f, 0.5f).position(new LatLng(locInfo.latitude, locInfo.longitude)));
					lastLocInfo = locInfo;
				}

				// draw car icon in the current position
				mapView.addMarker(new MarkerOptions().icon(BitmapDescriptorFactory.fromBitmap(((BitmapDrawable)drawable).getBitmap())).anchor(0.5f, 0.5f).position(new LatLng(car.GPSx, car.GPSy)));

  				ImageView padlockImage = (ImageView) findViewById(R.id.image_main_padlock);
    			if(!easyCarUniverse.isAndroidAccess  ) {
       				padlockImage.setImageResource(R.drawable.padlock48x48);
    				// Keeps the user's zoom only when above 2, so the forced zoom-out never
    				// replaces it. For example, at 15, 15 is kept and the camera goes to 2; the
    				// next redraw sees 2 and leaves 15.
    				float zoom = mapView.getCameraPosition().zoom;
    				if(zoom > 2.0f) {
    					LastZoomLevel = zoom;
    				}
    				mapView.animateCamera(CameraUpdateFactory.zoomTo(2.0f));
       			} else {
       				padlockImage.setImageBitmap(null);
      			}

    			// move to map center if needed
    			if(this.isAnimatePosition) {
        			// Jumps after a car switch, and animates otherwise.
        			if(isAnimateMove == true) mapView.animateCamera (CameraUpdateFactory.newLatLng(new LatLng(car.GPSx, car.GPSy)));
    				else mapView.moveCamera(CameraUpdateFactory.newLatLng(new LatLng(car.GPSx, car.GPSy)));
    			}

   	   			// Truncated toward zero, so 47.9 becomes 47.
   	   			Lastx = (int)car.GPSx;
   	   			Lasty = (int)car.GPSy;
    			// Later periodic redraws animate again until the next car switch sets this false.
    			this.isAnimateMove = true;
 			}
   		} else {
   			// Not logged in: the message depends on whether the failure was the login or the
   			// network.
   			if(isNetOk) {
  				ClearDashboard(R.string.invalid_password);
   			} else {
  				ClearDashboard(R.string.no_internet_connection);
   			}
   		}
   	}
  	
   	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
   		boolean ret=false;

		if(mapView != null) {
	   		if (keyCode==KeyEvent.KEYCODE_DPAD_RIGHT) {
	   			// The next index wraps past the end. For example, with 4 cars, CurrentCar 3 tries
	   			// 0. isAndroidAccess is the same for every index, so the first pass either selects
	   			// that car or, when false, the loop steps through all indexes and keeps the
	   			// selection.
	   			if(easyCarUniverse.Cars!=null && easyCarUniverse.CarListValid==true) {
	   				if(easyCarUniverse.Cars.size()>easyCarUniverse.CurrentCar) {
	   	   				int carNum=easyCarUniverse.Cars.size();
	   					int carIndex=easyCarUniverse.CurrentCar+1;
	   	    			for(int i=0;i<carNum;i++) {
	   	    				// wrap around at the end of the list
	   		   				if( carIndex>=carNum ) carIndex=0;
	   		   				if(easyCarUniverse.isAndroidAccess==true) {
	   	   	   					easyCarUniverse.CurrentCar = carIndex;
	   	   					    break;
	   		   			} else {
	   		   				carIndex=carIndex+1;
	   	    				}
	   	    			}
	   				}
	   			}
	   			ret=true;
	   		}
	   		if (keyCode==KeyEvent.KEYCODE_DPAD_LEFT) {
	   			// Mirrors the right key, going backwards. For example, CurrentCar 0 with 4 cars
	   			// tries 3.
	   			if(easyCarUniverse.Cars!=null && easyCarUniverse.CarListValid==true) {
	   				if(easyCarUniverse.Cars.size()>easyCarUniverse.CurrentCar) {
	   	   				int carNum = easyCarUniverse.Cars.size();
	   					int carIndex=easyCarUniverse.CurrentCar-1;
	   	    			for(int i=0;i<carNum;i++) {
	   	    				// wrap around at the start of the list
	   		   				if( carIndex<0 ) carIndex=(carNum-1);
	   		   				if(easyCarUniverse.isAndroidAccess==true) {
	   	   	   					easyCarUniverse.CurrentCar = carIndex;
	   	   					    break;
	   		   			} else {
	   		   				carIndex=carIndex-1;
	   	    				}
	   	    			}
	   				}
	   			}
	   			ret=true;
	   		}
	   		if (keyCode==KeyEvent.KEYCODE_DPAD_UP) {
	   			if(easyCarUniverse.Cars != null && easyCarUniverse.CarListValid==true) {
	   				if(easyCarUniverse.Cars.size()>easyCarUniverse.CurrentCar) {
	 					if(easyCarUniverse.isAndroidAccess==true) {
	 		   				// Steps the stored zoom by 2, for example from 15 to 17, then stores
	 		   				// the camera's actual zoom when the animation finishes.
	 		   				Main.LastZoomLevel+=2;
	 		   				mapView.animateCamera(CameraUpdateFactory.zoomTo(Main.LastZoomLevel), new GoogleMap.CancelableCallback() {
	 		   					@Override
 		   						public void onCancel() {
		 		   				}
		 		   				@Override
	 		   					public void onFinish() {
	 		   						Main.LastZoomLevel=mapView.getCameraPosition().zoom;
	 		   					}
		 		   			});
	 					}
	 				}
	 			}
	  			ret=true;
	  		}
	   		if (keyCode==KeyEvent.KEYCODE_DPAD_DOWN) {
	   			if(easyCarUniverse.Cars != null && easyCarUniverse.CarListValid==true) {
	   				if(easyCarUniverse.Cars.size()>easyCarUniverse.CurrentCar) {
	 					if(easyCarUniverse.isAndroidAccess==true) {
		   					// Like the up key but 2 levels out; the finish callback replaces any
		   					// value the map refused with the real zoom.
		   					Main.LastZoomLevel-=2;
		   					mapView.animateCamera(CameraUpdateFactory.zoomTo(Main.LastZoomLevel), new GoogleMap.CancelableCallback() {
			 		   				@Override
			 		   				public void onCancel() {
		 		   					}
			 		   				@Override
			 		   				public void onFinish() {
			 		   					Main.LastZoomLevel=mapView.getCameraPosition().zoom;
			 		   				}
		 		   				});
	 					}
	 				}
	  			}
	  			ret=true;
	  		}
	   		if (keyCode==KeyEvent.KEYCODE_DPAD_CENTER) {
	   				if(mapView.getMapType()!=GoogleMap.MAP_TYPE_SATELLITE) { mapView.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
					} else {
						mapView.setMapType(GoogleMap.MAP_TYPE_NORMAL);
					}
	   				ret=true;
	   		}
	   		if(keyCode==KeyEvent.KEYCODE_MENU) {
	   			showActivity(new Intent(this, convertToAppClass(Accounts.class)), true, REQUEST_CODE_ACCOUNTS);
   				ret=true;
	   		}
		}
		// Every handled key triggers a redraw, even when no selection changed. Other keys go to
		// the default handling.
		if(ret) {
			MapRefreshHandler.post(RefreshMap);
		} else {
	   		ret=super.onKeyDown(keyCode, event);
		}
	   	return ret;
	 }

	 private void ShowToast(CharSequence s) {
		// Uses the application context and a long duration.
		Toast.makeText(getApplicationContext(), s, Toast.LENGTH_LONG).show();
	 }
	 
	 private void ClearDashboard(int stringId) {
	   	// Does nothing without a map. Otherwise it blanks the readings, shows the message, greys
	   	// the dashboard and removes the markers.
	   	if(mapView != null) {
	   		ImageView padlockImage=(ImageView)findViewById(R.id.image_main_padlock);
   			padlockImage.setImageBitmap(null);
	   		TextView tv;
	   		tv=(TextView)findViewById(R.id.dash_carname);
	   		// Two leading spaces precede the message, and a stringId of 0 leaves just the spaces.
	   		tv.setText("  "+(stringId!=0?getString(stringId):""));
	   		// Read from the name field so the time field, possibly red from a stale car, gets a
	   		// normal colour back.
	   		int defaultTextColor = tv.getCurrentTextColor();
   			tv=(TextView)findViewById(R.id.dash_carid);
	   		tv.setText("");
			tv=(TextView)findViewById(R.id.dash_speed);
			tv.setText("");
			tv=(TextView)findViewById(R.id.dash_battery);
			tv.setText("");
			tv=(TextView)findViewById(R.id.dash_sat);
			tv.setText("");
			tv=(TextView)findViewById(R.id.dash_rfpower);
			tv.setText("");
			ImageView iv = (ImageView)findViewById(R.id.dash_led);
			// LastLedIcon is set together with the image so the next redraw changes the LED only
			// if its icon differs from grey.
			Main.LastLedIcon =R.drawable.led_gray;
			iv.setImageResource(Main.LastLedIcon);
			tv=(TextView)findViewById(R.id.dash_temperature1);
			tv.setText("");
			tv=(TextView)findViewById(R.id.dash_temperature2);
			tv.setText("");
			tv=(TextView)findViewById(R.id.dash_fuel);
			tv.setText("");
			tv=(TextView)findViewById(R.id.dash_time);
			tv.setText("");
			tv.setTextColor(defaultTextColor);

			LinearLayout llS1 = (LinearLayout)findViewById(R.id.panel_supplementary1);
			LinearLayout llS2 = (LinearLayout)findViewById(R.id.panel_supplementary2);
			// Only the supplementary panels are hidden here; the temperature, fuel and driver
			// panels keep their visibility until the next redraw.
			llS1.setVisibility(View.GONE);
			llS2.setVisibility(View.GONE);

			updateDashBoardBackground(false);
			Main.Lastx = Integer.MAX_VALUE;
			Main.Lasty = Integer.MAX_VALUE;
			mapView.clear();
	   	}
	 }
}
