/*
 * Shows the app's help page as HTML inside a WebView. The page comes from one of two raw resources
 * chosen by the device's navigation type, and placeholders in it are filled from the package
 * version and the Constants branding. Tapping the main window closes the activity.
 */
package tell.easytrack;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;

import hu.taltalia.defendlocator.R;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

public class InfoWindow extends Activity {

    @Override
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.info_window);

        int navigation = getResources().getConfiguration().navigation;
        
        int infoHTML;
        
        // NAVIGATION_NONAV means the device has no trackball or directional pad, so it gets the
        // help page written without button hints.
        if (navigation == Configuration.NAVIGATION_NONAV) {
        	infoHTML = R.raw.help;
        } else {
        	infoHTML = R.raw.help_btn;
        }
        
        PackageInfo pInfo = null;
		try {
			pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
		}
        
		String version = pInfo.versionName;
		
		String html = loadRawResource(infoHTML);
		// Each placeholder is replaced everywhere it appears in the loaded page.
		html = html.replace("[VERSION]", version);
		html = html.replace("[DEVELOPER]", Constants.DEVELOPER_NAME);		
		html = html.replace("[INFO_DASHBOARD]", Constants.DASHBOARD_IMAGE);
        
        WebView wv = (WebView) findViewById(R.id.info_text);
        
        wv.loadDataWithBaseURL(null, html, "text/html", "utf-8", null);

        wv.setBackgroundColor(Color.TRANSPARENT);
        // setLayerType exists only from Honeycomb onward, so older devices skip the call.
        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB)
           	wv.setLayerType(WebView.LAYER_TYPE_SOFTWARE, null);
        
        
        findViewById(R.id.Info_Main_Window).setOnClickListener(new View.OnClickListener() {
           @Override
           public void onClick(View v) {
              finish();
           } 
        });
    }
    
    /**
     * Copies the whole raw resource into memory in 1024-byte reads. The bytes are decoded with the
     * platform default charset, and on a read error it returns whatever was read so far.
     */
    private String loadRawResource(int id) {
		
		InputStream ins = getResources().openRawResource(id);
		ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
		byte[] buffer = new byte[1024];
		int size;
		
		try {
			while ((size = ins.read(buffer, 0, 1024)) >= 0) {
				outputStream.write(buffer, 0, size);
			}
			ins.close();
		} catch (Exception e) {
		}
		return outputStream.toString();
		
	}
}
