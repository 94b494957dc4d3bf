/*
 * Holds the branding and configuration values shared across the app, plus fixed key names for
 * stored settings. Most fields stay null or zero until fixConstants runs; it picks one of three
 * configurations by the installed package name and fills them all in together. Code that reads
 * these fields must run after that call.
 */
package tell.easytrack;

import android.content.pm.PackageManager;

import hu.taltalia.defendlocator.R;

public class Constants {
	
	
	public static String PRODUCT_NAME;
	public static String DEVELOPER_NAME;
	public static String INFOWINDOW_NAME;
	public static String COMPANY_NAME;
	public static String PRODUCT_PREFIX;
	public static String STORAGE_PATH;
	
	public static int PRODUCT_ICON_ID;
	public static int ICON_ID_NO_IGN;
	public static int ICON_ID_CAR_INACTIVE;
	public static String  DASHBOARD_IMAGE;
	
	public static int SERVER_ARRAY;
	public static int SERVER_ARRAY_REAL;
	public static String  MAP_SERVER;

                 
    /**
     * Stays empty until fixConstants sets it to the product name, so log lines written earlier
     * carry an empty tag.
     */
    public static String  LOG_TAG = "";
    
    /**
     * Computed only once, when the class loads, from whatever PRODUCT_NAME holds then; later calls
     * to fixConstants leave it unchanged.
     */
    public static final String   PREFERENCE_NAME = PRODUCT_NAME + "Settings";

    /**
     * The following names are keys for stored settings and do not change between packages.
     */
    public static final String STORED_SERVER = "StoredServer";
    public static final String STORED_USER = "StoredUser";
    public static final String STORED_PASS = "StoredPass";
    public static final String STORED_ZOOM = "StoredZoom";
    public static final String STORED_CURRENT_CAR = "StoredCurrentCar";
    public static final String ACCOUNT_INDEX = "AccountIndex";
    public static final String CAR_INDEX = "CarIndex";

    public static final String ACCOUNTS = "Accounts";
    
	public static String  DEMO_USER_PASS;

    /**
     * Compares the running package name against three known names and assigns every branding field
     * from that branch's resources and literals. An unknown package throws
     * UnsupportedOperationException, which is not caught here and so reaches the caller.
     */
    public static void fixConstants() {

	    try {

		    // Reads the name back through PackageManager, so a NameNotFoundException skips every
		    // assignment below.
		    String currentPackage = App.getContext().getPackageManager()
		                    .getPackageInfo(App.getContext().getPackageName(), 0).packageName;

		    if (currentPackage.equals("hu.garvibex.easytrack")) {

			    PRODUCT_NAME = App.getContext().getResources().getString(R.string.app_name);
                INFOWINDOW_NAME = App.getContext().getResources().getString(R.string.info_window_title);
                COMPANY_NAME = "TELL";
			    PRODUCT_PREFIX = "EASY";

                PRODUCT_ICON_ID = R.drawable.icon;
                ICON_ID_NO_IGN = R.drawable.led_gray;
                ICON_ID_CAR_INACTIVE = R.drawable.led_red;
                DASHBOARD_IMAGE = "info_dashboard";

                DEVELOPER_NAME = App.getContext().getResources().getString(R.string.developer_name);

                SERVER_ARRAY = R.array.server_arrays;
                SERVER_ARRAY_REAL = R.array.server_arrays_real;
                MAP_SERVER = App.getContext().getResources().getString(R.string.default_server);

			    DEMO_USER_PASS = "DEMO";

		    } else if (currentPackage.equals("eu.prisavan.patroltrack")) {

			    PRODUCT_NAME = App.getContext().getResources().getString(R.string.patrol_app_name);
                INFOWINDOW_NAME = App.getContext().getResources().getString(R.string.patrol_info_window_title);
			    COMPANY_NAME = "PRISAVAN";
			    PRODUCT_PREFIX = "PATROL";

			    PRODUCT_ICON_ID = R.drawable.patrol_icon;
			    ICON_ID_NO_IGN = R.drawable.led_red;
			    ICON_ID_CAR_INACTIVE = R.drawable.led_red_light;
                DASHBOARD_IMAGE = "info_dashboard_patrol";

                DEVELOPER_NAME = App.getContext().getResources().getString(R.string.patrol_developer_name);

			    SERVER_ARRAY = R.array.patrol_server_arrays;
			    SERVER_ARRAY_REAL = R.array.patrol_server_arrays_real;
			    MAP_SERVER = App.getContext().getResources().getString(R.string.patrol_default_server);

			    DEMO_USER_PASS = "patroldemo";

		    } else if (currentPackage.equals("hu.taltalia.defendlocator")) {

			    PRODUCT_NAME = App.getContext().getResources().getString(R.string.defend_app_name);
			    INFOWINDOW_NAME = App.getContext().getResources().getString(R.string.defend_info_window_title);
			    COMPANY_NAME = "DEFEND";
			    PRODUCT_PREFIX = "DLC";

			    PRODUCT_ICON_ID = R.drawable.defend_icon;
			    ICON_ID_NO_IGN = R.drawable.led_red;
			    ICON_ID_CAR_INACTIVE = R.drawable.led_red_light;
			    DASHBOARD_IMAGE = "info_dashboard_defend";

			    DEVELOPER_NAME = App.getContext().getResources().getString(R.string.defend_developer_name);

			    SERVER_ARRAY = R.array.defend_server_arrays;
			    SERVER_ARRAY_REAL = R.array.defend_server_arrays_real;
			    MAP_SERVER = App.getContext().getResources().getString(R.string.defend_default_server);

			    DEMO_USER_PASS = "demo";

		    } else {

			    // Stops here so that no later code runs with the fields still unset.
			    throw new UnsupportedOperationException();

		    }

		    // Built from the branch just taken; for the "DEFEND" branch this gives "DEFEND/"
		    // followed by the defend app name.
		    Constants.STORAGE_PATH = COMPANY_NAME + "/" + PRODUCT_NAME;
		    Constants.LOG_TAG = Constants.PRODUCT_NAME;

	    } catch (PackageManager.NameNotFoundException e) {


	    }

    }
} // Constants
