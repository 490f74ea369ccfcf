/*
 * Hosts a web game page in a WebView and bridges it to native features. The page calls
 * appfacelogin and appdrm through the "mtrapservice" JavaScript interface, and the activity
 * answers by running page functions with loadUrl or evaluateJavascript. appfacelogin starts a
 * Facebook login, and the callback registered in onCreate hands gvnk, the user id and the token
 * back to the page. appdrm and onStop call bildirim, which replaces a single ongoing notification
 * whose button sends "play" or "stop" to DataSource, which then calls into the static mwebview.
 * File picks go from onShowFileChooser through uploadMessage to onActivityResult.
 */
package com.weltanex.nefesokey;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.RemoteViews;
import android.widget.TextView;

import androidx.activity.EdgeToEdge;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

import java.util.Arrays;

public class MainActivity extends AppCompatActivity {

    /**
     * Last state given to bildirim, kept so onStop can repost it; it is 0 until the page reports a
     * state.
     */
    static int durums;
    /**
     * Static so DataSource can reach the page without a reference to this activity; it stays null
     * until onCreate sets it, which DataSource checks for.
     */
    static WebView mwebview;
    private ProgressBar mProgressBar;
    private TextView islemyazi;

    /**
     * Value passed by the page to appfacelogin, held until the login success callback returns it
     * as the first argument of window.FBLogin.
     */
    private String gvnk;

    /**
     * Pending callback for the page's current file request; at most one is held, and it is cleared
     * once answered.
     */
    public ValueCallback<Uri[]> uploadMessage;
    public static final int REQUEST_SELECT_FILE = 100;
    private final static int FILECHOOSER_RESULTCODE = 1;
    /**
     * Callback stored by the openFileChooser overloads, which launch their chooser with
     * FILECHOOSER_RESULTCODE.
     */
    private ValueCallback<Uri> mUploadMessage;


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == REQUEST_SELECT_FILE) {
            if (uploadMessage == null)
                return;
            // parseResult yields null for a cancelled pick, so the page's request is still
            // answered; the field is cleared afterwards so a later chooser never reuses a finished
            // callback.
            uploadMessage.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(resultCode, intent));
            uploadMessage = null;
        }
        // Every result is also forwarded to the callback manager, which is how a login started in
        // appfacelogin reaches the callback registered in onCreate.
        mCallbackManager.onActivityResult(requestCode, resultCode, intent);
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back steps through the page history first; only when there is no history does the
        // default handling run.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && mwebview.canGoBack()) {
            mwebview.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Built during field initialization, so it exists before onCreate registers the login callback
     * and before onActivityResult forwards to it.
     */
    CallbackManager mCallbackManager = CallbackManager.Factory.create();
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FacebookSdk.setIsDebugEnabled(true);

        // Every login outcome is reported to the page: success calls window.FBLogin with gvnk, the
        // user id and the access token, while cancel and error both call fbcansel.
        LoginManager.getInstance().registerCallback(mCallbackManager,
                new FacebookCallback<LoginResult>() {
                    @Override
                    public void onSuccess(LoginResult loginResult) {
                        mwebview.loadUrl("javascript:window.FBLogin(\"" + gvnk + "\",\"" + loginResult.getAccessToken().getUserId() + "\",\"" + loginResult.getAccessToken().getToken() + "\");" );
                    }

                    @Override
                    public void onCancel() {
                        Log.i("fblogin","cansel");
                        mwebview.loadUrl("javascript:fbcansel()" );
                    }

                    @Override
                    public void onError(FacebookException exception) {
                        Log.i("fblogin","" + exception);
                        mwebview.loadUrl("javascript:fbcansel()" );
                    }
                });

        EdgeToEdge.enable(this);
        setContentView(R.layout.activity_main);
        int PERMISSION_ALL = 1;
        String[] PERMISSIONS = {
                Manifest.permission.POST_NOTIFICATIONS,
        };

        // Permission is requested only while it is denied; the status notification from bildirim
        // depends on it on newer Android versions.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_DENIED) {
            ActivityCompat.requestPermissions(this, PERMISSIONS, PERMISSION_ALL);
        }

        Context context = getApplicationContext();
        Intent intent = new Intent(context, DataSource.class);
        // Started with no action, so DataSource's onStartCommand matches neither "play" nor "stop"
        // here and just runs.
        context.startService(intent);

        mwebview = findViewById(R.id.web);
        mProgressBar = findViewById(R.id.progressBar);
        mProgressBar.setVisibility(View.VISIBLE);
        islemyazi = findViewById(R.id.IslemYazi);
        islemyazi.setVisibility(View.VISIBLE);
        mwebview.getSettings().setJavaScriptEnabled(true);
        mwebview.getSettings().setDomStorageEnabled(true);
        // Exposes this activity's @JavascriptInterface methods, appfacelogin and appdrm, to the
        // page as window.mtrapservice.
        mwebview.addJavascriptInterface(this, "mtrapservice");
        mwebview.getSettings().setAllowFileAccess(true);
        // This client is replaced by Browser_home right after the page load is queued, so
        // Browser_home receives the error and page-finished events.
        mwebview.setWebViewClient(new WebViewClient());
        mwebview.setWebChromeClient(new WebChromeClient() {

            // Image-only chooser whose result comes back with FILECHOOSER_RESULTCODE.
            public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
                mUploadMessage = uploadMsg;
                Intent i = new Intent(Intent.ACTION_GET_CONTENT);
                i.addCategory(Intent.CATEGORY_OPENABLE);
                i.setType("image/*");
                MainActivity.this.startActivityForResult(Intent.createChooser(i, "Dosya Yükleyin"), FILECHOOSER_RESULTCODE);
            }

            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
                // An earlier unanswered request is completed with null first, because the page
                // expects one answer per request; the new callback is then saved for
                // onActivityResult.
                if (uploadMessage != null) {
                    uploadMessage.onReceiveValue(null);
                    uploadMessage = null;
                }

                uploadMessage = filePathCallback;
                Intent intent = fileChooserParams.createIntent();
                try {
                    startActivityForResult(intent, REQUEST_SELECT_FILE);
                } catch (ActivityNotFoundException e) {
                    // When no activity can handle the intent, the callback is dropped and false
                    // tells the WebView that no chooser was shown.
                    uploadMessage = null;
                    return false;
                }
                return true;
            }

            protected void openFileChooser(ValueCallback<Uri> uploadMsg) {
                mUploadMessage = uploadMsg;
                Intent i = new Intent(Intent.ACTION_GET_CONTENT);
                i.addCategory(Intent.CATEGORY_OPENABLE);
                i.setType("image/*");
                MainActivity.this.startActivityForResult(Intent.createChooser(i, "Dosya Yükleyin"), FILECHOOSER_RESULTCODE);
            }

            protected void openFileChooser(ValueCallback uploadMsg, String acceptType) {
                mUploadMessage = uploadMsg;
                Intent i = new Intent(Intent.ACTION_GET_CONTENT);
                i.addCategory(Intent.CATEGORY_OPENABLE);
                i.setType("image/*");
                MainActivity.this.startActivityForResult(
                        Intent.createChooser(i, "File Browser"),
                        FILECHOOSER_RESULTCODE);
            }
        });

        mwebview.loadUrl("https://www.gamesite.example/oyun.php?device=Android");
        mwebview.setWebViewClient(new Browser_home());

        // A looping raw sound starts as soon as the activity is created.
        final MediaPlayer player = MediaPlayer.create(this, R.raw.okey);
        player.setLooping(true);
        player.start();

    }
    /**
     * Called from the page. It keeps gvnkk for the success callback, sets the application id the
     * page supplies, and opens login for public_profile and email; the result returns through
     * onActivityResult.
     */
    @JavascriptInterface
    public void appfacelogin (String appid,String gvnkk) {
        gvnk = gvnkk;
        Log.i("facelogin","sss " + appid);
        FacebookSdk.setApplicationId(appid);
        LoginManager.getInstance().logInWithReadPermissions(MainActivity.this, mCallbackManager, Arrays.asList("public_profile","email"));
    }

    /**
     * Passes the page's state straight to bildirim; values outside 0 to 3 still post the
     * notification, using the layout's default text and image.
     */
    @JavascriptInterface
    public void appdrm (int durum) {
        // bildirim icin durum 1 pasi 2 aktif 3 baglanti kesildi 0 giris
        Log.i("webview","sss " + durum);
        bildirim(durum);
    }

    /**
     * Handles load errors, page completion and URL logging for the game page once it is installed
     * after the load call.
     */
    private class Browser_home extends WebViewClient {
        Browser_home() {
        }

        @Override
        public void onReceivedError(WebView wv, int errorCode, String description, String failingUrl) {
            // A failed load switches the notification to state 3 and hides the page before showing
            // a dialog whose only button ends the app.
            bildirim(3);
            mwebview.setVisibility(View.INVISIBLE);
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(MainActivity.this);
            // set title
            alertDialogBuilder.setTitle("Hata");
            // set dialog message
            alertDialogBuilder
                    .setMessage("Oyuna Bağlanılamadı")
                    .setPositiveButton("Tamam", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            // clear notifications, stop the service and end the process

                            Context context = getApplicationContext();
                            Intent intent = new Intent(context, DataSource.class);
                            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                            notificationManager.cancelAll();
                            stopService(intent);
                            // Cleanup has to come before killProcess, which ends the process at
                            // once; the ongoing notification cannot be swiped away and would
                            // otherwise remain.
                            android.os.Process.killProcess(android.os.Process.myPid());
                            dialog.cancel();

                        }
                    });
            // create alert dialog
            AlertDialog alertDialog = alertDialogBuilder.create();
            // show it
            alertDialog.show();
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // Hides the loading indicator, then calls the page function metandroidservice with 96,
            // ignoring its result.
            mProgressBar.setVisibility(View.GONE);
            islemyazi.setVisibility(View.GONE);
            mwebview.evaluateJavascript("metandroidservice(96);", null);
            super.onPageFinished(view, url);
        }
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {

            Log.i("Url",url);
            // The URL is only logged; super returns false, so the WebView loads the URL itself.
            return super.shouldOverrideUrlLoading(view, url);
        }
    }

    /**
     * Loads every navigation into the same view and reports it as handled.
     */
    private class xWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            view.loadUrl(url);
            return true;
        }
    }

    @Override
    public void onDestroy(){
        super.onDestroy();

        // Same teardown as the error dialog; killing the process also stops the looping player and
        // discards the static mwebview that DataSource reads.
        Context context = getApplicationContext();
        Intent intent = new Intent(context, DataSource.class);
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancelAll();
        stopService(intent);
        android.os.Process.killProcess(android.os.Process.myPid());
    }
    @Override
    public void onStop() {
        // Reposts the last known state so the notification stays current while the activity is off
        // screen.
        bildirim(durums);
        super.onStop();
    }
    public void bildirim(int durum){


        // Stored first so that onStop can later rebuild the same notification.
        durums = durum;
        Context context = getApplicationContext();
        RemoteViews notificationLayout = new RemoteViews(context.getPackageName(), R.layout.notification_small);
        if (durum == 0) {
            notificationLayout.setTextViewText(R.id.BildirimBaslik2, "Hoş Geldiniz");
            notificationLayout.setImageViewResource(R.id.BildirimBaslaDur, R.drawable.notification_icon);
        }
        if (durum == 1) {
            Intent i=new Intent(context, DataSource.class);
            i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            i.setAction("play");
            // Request code 0 is shared with the "stop" intent in state 2; the two PendingIntents
            // still stay distinct because the action is part of intent equality.
            PendingIntent pi=PendingIntent.getService(context, 0, i, PendingIntent.FLAG_IMMUTABLE);
            notificationLayout.setTextViewText(R.id.BildirimBaslik2, "Radyo Çalmıyor");
            notificationLayout.setImageViewResource(R.id.BildirimBaslaDur, R.drawable.ic_play_arrow_black_36dp);
            notificationLayout.setOnClickPendingIntent(R.id.BildirimBaslaDur, pi);
        }
        if (durum == 2) {
            Intent i=new Intent(context, DataSource.class);
            i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            i.setAction("stop");
            PendingIntent pi=PendingIntent.getService(context, 0, i, PendingIntent.FLAG_IMMUTABLE);
            notificationLayout.setTextViewText(R.id.BildirimBaslik2, "Radyo Çalıyor");
            notificationLayout.setImageViewResource(R.id.BildirimBaslaDur, R.drawable.ic_pause_black_36dp);
            notificationLayout.setOnClickPendingIntent(R.id.BildirimBaslaDur, pi);
        }
        if (durum == 3) {
            notificationLayout.setTextViewText(R.id.BildirimBaslik2, "Bağlantı Kesildi");
            notificationLayout.setImageViewResource(R.id.BildirimBaslaDur, R.drawable.notification_icon);
        }
        Log.d("myTag", "Bağlandı");
        // Tapping the notification body reopens the activity; SINGLE_TOP with CLEAR_TOP brings the
        // existing instance forward instead of stacking a new one.
        Intent i = new Intent(context, MainActivity.class);
        i.putExtra("Title", "Message");
        i.setAction(Intent.ACTION_MAIN);
        i.addCategory(Intent.CATEGORY_LAUNCHER);
        i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);

        PendingIntent pi = PendingIntent.getActivity(context, 1, i, PendingIntent.FLAG_MUTABLE);

        // Ongoing and not auto-cancelled, so it stays until cancelAll; setSilent and
        // setOnlyAlertOnce keep repeated state updates quiet, and the RemoteViews layout supplies
        // the visible text and button.
        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(this, "channelId")
                        .setSmallIcon(R.mipmap.icon)
                        .setContentTitle(getString(R.string.app_name))
                        .setContentText("Hoş Geldiniz")
                        .setOngoing(true)
                        .setAutoCancel(false)
                        .setContent(notificationLayout)
                        .setSilent(true)
                        .setNumber(0)
                        .setPriority(NotificationCompat.PRIORITY_LOW)
                        .setContentIntent(pi);
        mBuilder.setOnlyAlertOnce(true);

        NotificationManager mNotificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // From Android O a channel is required, so one is created on every call; creating a
        // channel that already exists has no effect, and the builder's placeholder channel id is
        // replaced.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel notificationChannel = new NotificationChannel("1001", "Title", importance);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
            notificationChannel.setLightColor(Color.WHITE);
            notificationChannel.enableLights(true);
            mNotificationManager.createNotificationChannel(notificationChannel);
            mBuilder.setChannelId("1001");
        }
        try {
            // Fixed id 102 makes each call replace the previous notification instead of adding
            // another; any failure is only logged.
            mNotificationManager.notify(102,  mBuilder.build());
        } catch (Exception e) {
            Log.i("hataa", e + "");
        }
    }

}
