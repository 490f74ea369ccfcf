/*
 * Robolectric tests that start MainActivity from the app's launcher intent and then drive it as
 * its page, the system and the user would. They feed WebView and chrome client callbacks, call the
 * object registered as the "mtrapservice" JavaScript interface, run DataSource with button
 * actions, deliver activity results and send key events. Each test then checks what reached the
 * page (last loaded URL or evaluated script), the ongoing notification 102, the dialog shown, or
 * whether the app ended. launch() rebuilds every fixture before each test, and the shadow at the
 * end replaces FileChooserParams.parseResult for the whole class through @Config.
 */
package com.weltanex.nefesokey;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.facebook.AccessToken;
import com.facebook.AccessTokenSource;
import com.facebook.FacebookActivity;
import com.facebook.internal.FacebookInitProvider;
import com.facebook.login.LoginClient;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowProcess;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = MainActivityTest.ShadowFileChooserParams.class)
public class MainActivityTest {

    /**
     * Expected first load of the activity; tests also pass it to the client callbacks as the page
     * that finished or failed, and reload it to reset the last loaded URL.
     */
    private static final String GAME_URL = "https://www.gamesite.example/oyun.php?device=Android";

    /**
     * Filled by the create listener set in launch(), so its size counts every MediaPlayer the
     * activity built, in creation order.
     */
    private final List<MediaPlayer> players = new ArrayList<>();
    private Application app;
    private NotificationManager notifications;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private WebView web;
    /**
     * The object the WebView exposes as "mtrapservice"; the cast proves it is a MainActivity.
     * Tests call its methods directly, as the page's JavaScript would through the bridge.
     */
    private MainActivity page;

    @Before
    public void launch() {
        app = RuntimeEnvironment.getApplication();
        notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Android creates the manifest's providers when the process starts; Robolectric does not.
        Robolectric.setupContentProvider(FacebookInitProvider.class);
        // Gives every data source a 2000 ms duration and no preparation delay, so the shadow
        // player accepts whatever source the activity sets and can start playing at once.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        // setup() runs create, start, postCreate, resume and makes the window visible, so every
        // test begins with a fully started activity.
        controller = Robolectric.buildActivity(MainActivity.class, launcherIntent()).setup();
        activity = controller.get();
        web = activity.findViewById(R.id.web);
        page = (MainActivity) shadowOf(web).getJavascriptInterface("mtrapservice");
    }

    private Intent launcherIntent() {
        // Building the intent from the manifest makes each test fail early if MainActivity stops
        // being the launcher entry.
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(MainActivity.class.getName(), launcher.getComponent().getClassName());
        return launcher;
    }

    @Test
    public void startShowsTheGameWithItsBridgeAndMusic() {
        assertEquals(View.VISIBLE, web.getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.progressBar).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.IslemYazi).getVisibility());
        // Robolectric grants no runtime permissions by default, so the activity is expected to
        // have requested notification posting during setup.
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[] {Manifest.permission.POST_NOTIFICATIONS}, asked.requestedPermissions);
        List<Intent> started = shadowOf(app).getAllStartedServices();
        assertEquals(1, started.size());
        assertEquals(DataSource.class.getName(), started.get(0).getComponent().getClassName());
        assertTrue(web.getSettings().getJavaScriptEnabled());
        assertTrue(web.getSettings().getDomStorageEnabled());
        assertTrue(web.getSettings().getAllowFileAccess());
        assertEquals(GAME_URL, shadowOf(web).getLastLoadedUrl());
        // Exactly one player must exist after start; a second one would mean the music was set up
        // twice.
        assertEquals(1, players.size());
        assertTrue(players.get(0).isLooping());
        assertTrue(players.get(0).isPlaying());
    }

    @Test
    public void startAsksNothingWhenNotificationsAreAllowed() {
        // Granted before the second activity is built, so a null last request on it shows that it
        // skipped asking.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        MainActivity again = Robolectric.buildActivity(MainActivity.class, launcherIntent()).setup().get();
        assertNull(shadowOf(again).getLastRequestedPermission());
    }

    @Test
    public void loadedPageHidesTheProgressAndGreetsThePage() {
        // The shadow WebView loads nothing, so the page-finished callback is invoked by hand to
        // reach the activity's reaction.
        shadowOf(web).getWebViewClient().onPageFinished(web, GAME_URL);
        assertEquals(View.GONE, activity.findViewById(R.id.progressBar).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.IslemYazi).getVisibility());
        assertEquals("metandroidservice(96);", shadowOf(web).getLastEvaluatedJavascript());
    }

    @Test
    public void unreachablePageShowsTheErrorAndTamamEndsTheApp() {
        // Simulates a failed load through the four-argument error callback; the checks that follow
        // expect the notification text, a hidden WebView and a dialog.
        shadowOf(web).getWebViewClient().onReceivedError(web, -2, "net::ERR_NAME_NOT_RESOLVED", GAME_URL);
        assertEquals("Bağlantı Kesildi", shownText());
        assertEquals(View.INVISIBLE, web.getVisibility());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Hata", ((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        assertEquals("Oyuna Bağlanılamadı", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        assertEquals("Tamam", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());

        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The click's effects are posted to the main looper, so it must run idle before the end of
        // the app can be checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertAppEnded();
    }

    @Test
    public void pageStatusPostsItsNotificationWithItsButton() {
        // Parallel arrays indexed by page state: for example state 1 shows the play icon and its
        // button sends "play" to DataSource, while states 0 and 3 start nothing from the button.
        String[] texts = {"Hoş Geldiniz", "Radyo Çalmıyor", "Radyo Çalıyor", "Bağlantı Kesildi"};
        int[] images = {R.drawable.notification_icon, R.drawable.ic_play_arrow_black_36dp,
                R.drawable.ic_pause_black_36dp, R.drawable.notification_icon};
        String[] buttonActions = {null, "play", "stop", null};
        for (int durum = 0; durum < 4; durum++) {
            // Clearing first means getNextStartedService returns only what this state's button
            // click started, or null when it started nothing.
            shadowOf(app).clearStartedServices();
            page.appdrm(durum);
            assertEquals(texts[durum], shownText());
            // The notification's RemoteViews are inflated into real views so the shown icon can be
            // read and its pending intent fired by a click.
            ImageView button = shownNotification().findViewById(R.id.BildirimBaslaDur);
            assertEquals(images[durum], shadowOf(button.getDrawable()).getCreatedFromResId());
            button.performClick();
            Intent sent = shadowOf(app).getNextStartedService();
            assertEquals(buttonActions[durum], sent == null ? null : sent.getAction());
            assertTrue(sent == null || sent.getComponent().getClassName().equals(DataSource.class.getName()));
        }
        // After the loop the notification holds state 3; these fields are expected to be the same
        // for every state.
        Notification notification = notification();
        assertEquals("1001", notification.getChannelId());
        assertEquals(R.mipmap.icon, notification.getSmallIcon().getResId());
        assertEquals(app.getString(R.string.app_name), notification.extras.getString(Notification.EXTRA_TITLE));
        assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        // Tapping the notification body must open MainActivity.
        assertTrue(shadowOf(notification.contentIntent).isActivityIntent());
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
    }

    @Test
    public void radioButtonsReachThePage() {
        // Each call builds a fresh DataSource; "next" leaves the last URL at the stop call, so an
        // unrecognised action must not touch the page.
        runDataSource("play");
        assertEquals("javascript:window.RadyoCal();", shadowOf(web).getLastLoadedUrl());
        runDataSource("stop");
        assertEquals("javascript:window.RadyoDur();", shadowOf(web).getLastLoadedUrl());
        runDataSource("next");
        assertEquals("javascript:window.RadyoDur();", shadowOf(web).getLastLoadedUrl());
        // A tap after the system ended the process finds no page.
        MainActivity.mwebview = null;
        runDataSource("play");
    }

    private void runDataSource(String action) {
        Intent intent = new Intent(app, DataSource.class).setAction(action);
        // startCommand with flags 0 and start id 1 drives onStartCommand just as a real service
        // start would.
        Robolectric.buildService(DataSource.class, intent).create().startCommand(0, 1);
    }

    @Test
    public void facebookLoginHandsTheTokenToThePage() {
        // The second argument comes back as the first FBLogin argument, so the page can match the
        // answer to its request.
        page.appfacelogin("1234567890", "gvnk");
        ShadowActivity.IntentForResult login = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(FacebookActivity.class.getName(), login.intent.getComponent().getClassName());
        // The login request is read from the intent the Facebook SDK started, so the token below
        // carries the application id and permissions that were actually asked for.
        LoginClient.Request request = loginRequest(login.intent);
        assertEquals("1234567890", request.getApplicationId());
        assertTrue(request.getPermissions().containsAll(List.of("public_profile", "email")));

        // User id "user" and token string "token" reappear, in that order after "gvnk", in the
        // script the page receives.
        AccessToken token = new AccessToken("token", request.getApplicationId(), "user", request.getPermissions(),
                null, null, AccessTokenSource.WEB_VIEW, null, null, null);
        Intent result = new Intent().putExtra("com.facebook.LoginFragment:Result",
                LoginClient.Result.Companion.createTokenResult(request, token));
        // Delivered as an activity result, so the activity must pass it on to the login handling
        // that builds the FBLogin call.
        shadowOf(activity).receiveResult(login.intent, Activity.RESULT_OK, result);
        assertEquals("javascript:window.FBLogin(\"gvnk\",\"user\",\"token\");", shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void facebookLoginCancelOrErrorTellsThePage() {
        page.appfacelogin("1234567890", "gvnk");
        Intent login = shadowOf(activity).getNextStartedActivityForResult().intent;
        // A cancelled login comes with no data at all.
        shadowOf(activity).receiveResult(login, Activity.RESULT_CANCELED, null);
        assertEquals("javascript:fbcansel()", shadowOf(web).getLastLoadedUrl());

        // Reloading moves the last URL away from fbcansel, so the next assertion proves the error
        // path sent it again.
        web.loadUrl(GAME_URL);
        page.appfacelogin("1234567890", "gvnk");
        login = shadowOf(activity).getNextStartedActivityForResult().intent;
        Intent error = new Intent().putExtra("com.facebook.LoginFragment:Result",
                LoginClient.Result.Companion.createErrorResult(loginRequest(login), "Hata", null));
        shadowOf(activity).receiveResult(login, Activity.RESULT_OK, error);
        assertEquals("javascript:fbcansel()", shadowOf(web).getLastLoadedUrl());
    }

    private static LoginClient.Request loginRequest(Intent login) {
        // The SDK nests the request as a parcelable under "request" inside this bundle extra.
        return login.getBundleExtra("com.facebook.LoginFragment:Request").getParcelable("request");
    }

    @Test
    public void fileInputHandsThePickedFileToThePage() {
        WebChromeClient chrome = shadowOf(web).getWebChromeClient();
        // Two choosers open in a row: the first callback must be answered with null when the
        // second arrives, leaving a single callback waiting.
        List<Uri[]> first = new ArrayList<>();
        List<Uri[]> second = new ArrayList<>();
        assertTrue(chrome.onShowFileChooser(web, first::add, new FileInput()));
        assertTrue(chrome.onShowFileChooser(web, second::add, new FileInput()));
        assertEquals(1, first.size());
        assertNull(first.get(0));

        // Skips the picker started for the first chooser; the second one is the request still
        // awaiting its result.
        shadowOf(activity).getNextStartedActivityForResult();
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(MainActivity.REQUEST_SELECT_FILE, picker.requestCode);
        Uri file = Uri.parse("content://media/external/images/1");
        // The shadowed parseResult turns an OK result with data into a one-element array holding
        // that Uri.
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(file));
        assertArrayEquals(new Uri[] {file}, second.get(0));
    }

    @Test
    public void fileInputWithoutPickerAppAnswersFalse() {
        // With activity checking on, starting an intent nothing resolves throws
        // ActivityNotFoundException, the case where no picker app exists.
        shadowOf(app).checkActivities(true);
        List<Uri[]> answers = new ArrayList<>();
        assertFalse(shadowOf(web).getWebChromeClient().onShowFileChooser(web, answers::add, new FileInput()));
        // On failure the pending callback is dropped and never answered, so a later result cannot
        // reach it.
        assertNull(activity.uploadMessage);
        assertTrue(answers.isEmpty());
    }

    @Test
    public void backGoesBackInThePageElseLeaves() {
        // While the page has history the back key is consumed by goBack and the activity stays
        // open.
        shadowOf(web).setCanGoBack(true);
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        assertFalse(activity.isFinishing());

        shadowOf(web).setCanGoBack(false);
        // Down and up go through dispatchKeyEvent so the framework's back handling runs; the
        // unchanged goBack count shows the page was not asked to go back.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void leavingPostsTheLastStateAgain() {
        // State 2 is posted, then removed, so the text seen after stop must come from stop posting
        // the last state again.
        page.appdrm(2);
        notifications.cancelAll();
        controller.pause().stop();
        assertEquals("Radyo Çalıyor", shownText());
    }

    @Test
    public void closingClearsNotificationsAndEndsTheApp() {
        page.appdrm(1);
        // Destroying the activity alone must clear notifications, stop DataSource and kill the
        // process.
        controller.pause().stop().destroy();
        assertAppEnded();
    }

    private void assertAppEnded() {
        // The three marks of an ended app: no notifications left, DataSource stopped, and this
        // process killed.
        assertEquals(0, shadowOf(notifications).size());
        assertEquals(DataSource.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
    }

    private Notification notification() {
        return shadowOf(notifications).getNotification(102);
    }

    private View shownNotification() {
        // apply inflates the RemoteViews with a FrameLayout as parent, giving a view tree that can
        // be searched by id.
        return notification().contentView.apply(app, new FrameLayout(app));
    }

    private String shownText() {
        return ((TextView) shownNotification().findViewById(R.id.BildirimBaslik2)).getText().toString();
    }

    /** A page's file input, as the WebView hands it to onShowFileChooser. */
    private static class FileInput extends WebChromeClient.FileChooserParams {
        /**
         * Single-file mode for images only, with no capture, title or file name hint.
         */
        @Override public int getMode() { return MODE_OPEN; }
        @Override public String[] getAcceptTypes() { return new String[] {"image/*"}; }
        @Override public boolean isCaptureEnabled() { return false; }
        @Override public CharSequence getTitle() { return null; }
        @Override public String getFilenameHint() { return null; }
        /**
         * A GET_CONTENT intent for openable images, which a picker app can answer.
         */
        @Override public Intent createIntent() {
            return new Intent(Intent.ACTION_GET_CONTENT).addCategory(Intent.CATEGORY_OPENABLE).setType("image/*");
        }
    }

    /** parseResult reaches the WebView provider, which Robolectric lacks; this parses as it does. */
    @Implements(WebChromeClient.FileChooserParams.class)
    public static class ShadowFileChooserParams {
        /**
         * Returns null for any result other than OK, and for missing data or a missing Uri;
         * otherwise one-element array, so RESULT_CANCELED gives null and an OK result with one Uri
         * gives that Uri alone.
         */
        @Implementation
        protected static Uri[] parseResult(int resultCode, Intent data) {
            if (resultCode != Activity.RESULT_OK || data == null || data.getData() == null) {
                return null;
            }
            return new Uri[] {data.getData()};
        }
    }
}
