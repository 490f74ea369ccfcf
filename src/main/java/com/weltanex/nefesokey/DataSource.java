/*
 * Started service that relays notification button taps to the page: an intent with action "play"
 * or "stop" runs the matching window function in the activity's static WebView, but only while
 * that view exists.
 */
package com.weltanex.nefesokey;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class DataSource extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if("play".equals(intent.getAction()) && MainActivity.mwebview != null) {
            MainActivity.mwebview.loadUrl("javascript:window.RadyoCal();");
        }
        if("stop".equals(intent.getAction()) && MainActivity.mwebview != null) {
            MainActivity.mwebview.loadUrl("javascript:window.RadyoDur();");
        }
        super.onStartCommand(intent, flags, startId);
        // Not sticky, so the system does not restart it with a null intent after killing it.
        return START_NOT_STICKY;
    }

    @Override
    public void onCreate() {
        super.onCreate();

    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
