/*
 * Stores the application instance in a static field for code that has no Context, and runs
 * Constants.fixConstants at startup.
 */
package tell.easytrack;

import android.app.Application;
import android.content.Context;

/**
 * Application startup class.
 * 
 * Referenced in manifest.
 */
public class App extends Application
{
	private static Context mContext;

	@Override
	public void onCreate()
	{
		super.onCreate();
		mContext = this;
		Constants.fixConstants();
	}


	public static Context getContext()
	{
		return mContext;
	}
}
