/*
 * Fetches HTTP GET responses, either as a raw stream or as a whole string, through one shared
 * client. Both fetch methods first check connectivity and return null when offline or on any
 * exception, logging the failure. They are synchronized, so calls on the same instance run one at
 * a time through the client.
 */
package tell.easytrack;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class HttpTools {

    private HttpClient client = new DefaultHttpClient();

    /**
     * Treats the device as online only when an active network exists and is both available and
     * connected.
     */
    private boolean isOnline() {
        ConnectivityManager cm =
                (ConnectivityManager) App.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        if (netInfo != null && netInfo.isAvailable() && netInfo.isConnected()) {
            return true;
        }
        return false;
    }


    public synchronized InputStream HttpGetStream(String host) {
        URI uri;
        InputStream is = null;

        if (isOnline()) {
            try {
                // The three-argument URI constructor takes a scheme, a scheme-specific part and a
                // fragment. The host argument therefore becomes everything after "http:", so
                // callers pass it in the "//server/path" form.
                uri = new URI("http", host, null);

                HttpGet get = new HttpGet(uri);
                HttpResponse response = client.execute(get);
                HttpEntity entity = response.getEntity();

                is = entity.getContent();
            } catch (Exception e) {
                Log.d(Constants.LOG_TAG, "HttpGetStream(\"http" + host + "\"): " + e.toString());
            }
        }
        return is;
    }


    public synchronized String HttpGetString(String host) {
        URI uri;
        String responseString = null;

        if (isOnline()) {
            try {
                uri = new URI("http", host, null);
                HttpGet get = new HttpGet(uri);
                HttpResponse response = client.execute(get);
                HttpEntity entity = response.getEntity();

                responseString = convertStreamToString(entity.getContent());
            } catch (Exception e) {
                Log.d(Constants.LOG_TAG, "HttpGetString(\"http" + host + "\"): " + e.toString());
            }
        }
        return responseString;
    }


    /**
     * Reads 1024-byte chunks and decodes each one as ISO-8859-1. That charset maps every byte to
     * exactly one char, so chunk boundaries never split a character. It returns null if a read
     * fails.
     */
    private String convertStreamToString(InputStream is) {
        byte[] b = new byte[1024];
        int len;
        String res = null;

        try {
            StringBuilder sb = new StringBuilder();
            while (true) {
                len = is.read(b);
                if (len == -1)
                    break;
                sb.append(new String(b, 0, len, "ISO-8859-1"));
            }
            res = sb.toString();
        } catch (IOException e) {
        }
        return res;
    }
} // HttpTools
