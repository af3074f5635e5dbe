package com.valvalix.mean;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import adserver.AdServerStandIn;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Collections;
import java.util.List;
import java.util.Timer;
import java.util.concurrent.Callable;

import org.elnono.gobang.activity_eax.GobangActivity;
import org.elnono.gobang.activity_eax.R;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

/** The ad SDK's jobs, with the game as the host and the ad server's stand-in behind the proxy. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AdSdkTest {
    private static final String APK_TYPE = "application/vnd.android.package-archive";
    private AdServerStandIn server;
    private GobangActivity game;

    @After
    public void stop() {
        server.stop();
    }

    /** Starts the stand-in and the game, and waits for the game's connect to be answered. */
    private void startGame(String update) throws Exception {
        server = AdServerStandIn.startAsProxy(update);
        QuMiConstants.connectflg = false;
        QuMiConnectCore.toreturn = false;
        game = Robolectric.buildActivity(GobangActivity.class).setup().get();
        waitFor(() -> QuMiOfConnect.queryflg());
    }

    private QMOfsActivity openWall() {
        // Clicking the menu only records the start intent; the wall activity is then built from
        // that intent by hand.
        shadowOf(game).clickMenuItem(R.id.menu_offers);
        return Robolectric.buildActivity(QMOfsActivity.class, shadowOf(game).getNextStartedActivity()).setup().get();
    }

    private static QMOfsActivity.WallBoardJavaScriptInterfaceNow wallboard() {
        // The wall keeps its WebView in a static field, so this reads the interface of the most
        // recently set-up wall.
        return (QMOfsActivity.WallBoardJavaScriptInterfaceNow) shadowOf(QMOfsActivity.webView).getJavascriptInterface("wallboard");
    }

    private static void waitFor(Callable<Boolean> condition) throws Exception {
        // Up to 200 tries 50 ms apart, about ten seconds, then asserts the condition, so a timeout
        // fails the test.
        for (int i = 0; i < 200 && !condition.call(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.call());
    }

    /** The banner's ad views that show a picture, once there are that many. */
    private List<View> bannerAds(int count) throws Exception {
        // The banner is taken as the second child of the game view's parent; only children with a
        // BitmapDrawable background count as shown ads.
        ViewGroup adView = (ViewGroup) ((ViewGroup) game.findViewById(R.id.game_view).getParent()).getChildAt(1);
        List<View> ads = new java.util.ArrayList<View>();
        waitFor(() -> {
            // The list is refilled on each try, so it holds the final snapshot once the count
            // matches exactly.
            ads.clear();
            for (int i = 0; i < adView.getChildCount(); i++) {
                if (adView.getChildAt(i).getBackground() instanceof BitmapDrawable) {
                    ads.add(adView.getChildAt(i));
                }
            }
            return ads.size() == count;
        });
        return ads;
    }

    private void install(String packageName) {
        // Makes the package and a launchable <package>.Main visible to the package manager without
        // sending PACKAGE_ADDED, so each test decides whether the broadcast follows.
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        shadowOf(game.getPackageManager()).installPackage(info);
        ComponentName main = new ComponentName(packageName, packageName + ".Main");
        shadowOf(game.getPackageManager()).addActivityIfNotPresent(main);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(game.getPackageManager()).addIntentFilterForActivity(main, filter);
    }

    private static int points() {
        return QuMiOfConnect.getQumiConnectInstance().showpoints();
    }

    private static String state(String offer) throws Exception {
        // Asks the wall for the offer's state and picks it out of the returned JSON by the offer's
        // ad_id.
        String states = wallboard().dispatch("checkstate", "{\"o\":" + offer + "}");
        return new JSONObject(states).getJSONObject(new JSONObject(offer).getString("ad_id")).getString("state");
    }

    @Test
    public void connectMarksTheWallConnectedAndTakesTheUpdateNotice() throws Exception {
        // The update argument names the game's package and version 2.0, which come back in the
        // update name and download URL.
        startGame("org.elnono.gobang.activity_eax=2.0");
        assertTrue(QuMiConstants.connectflg);
        waitFor(() -> QuMiConnectCore.versionUpdate);
        assertEquals("org.elnono.gobang.activity_eax", QuMiConnectCore.updateAppName);
        assertTrue(QuMiConnectCore.updateUrl.endsWith("/download/org.elnono.gobang.activity_eax-2.0.apk"));
    }

    @Test
    public void bannerShowsThePageAdAndOpensItsPageOnClick() throws Exception {
        startGame(null);
        View ad = bannerAds(1).get(0);
        // The page ad's picture is 320 wide and is the banner's only child.
        assertEquals(320, ((BitmapDrawable) ad.getBackground()).getBitmap().getWidth());
        assertEquals(1, ((ViewGroup) ad.getParent()).getChildCount());
        // The display report for ad 101 arrives later, so it is polled.
        waitFor(() -> server.reported("displayed", 101));

        // A click starts QuMiActivity with the page URL in includeUrl, and its WebView has to load
        // exactly that URL.
        ad.performClick();
        Intent intent = shadowOf(game).getNextStartedActivity();
        assertEquals(QuMiActivity.class.getName(), intent.getComponent().getClassName());
        QuMiActivity page = Robolectric.buildActivity(QuMiActivity.class, intent).setup().get();
        WebView webView = (WebView) ((ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(intent.getStringExtra("includeUrl"), shadowOf(webView).getLastLoadedUrl());
        assertTrue(intent.getStringExtra("includeUrl").endsWith("/page/101"));
        waitFor(() -> server.reported("clicked", 101));
    }

    @Test
    public void bannerRequestThatFailsStillSchedulesTheNextRefresh() throws Exception {
        startGame(null);
        View adView = (View) bannerAds(1).get(0).getParent();
        QumiDisplayAd display = new QumiDisplayAd(game);
        // the network is gone for a moment: the proxy's port answers nothing
        try (ServerSocket closed = new ServerSocket(0)) {
            System.setProperty("http.proxyPort", String.valueOf(closed.getLocalPort()));
        }
        display.getDisplayAd((TapjoyDisplayAdNotifier) adView);
        // The test passes only if the failed request still creates the refresh timer, which is
        // cancelled so it doesn't outlive the test.
        waitFor(() -> display.timer != null);
        display.timer.cancel();
    }

    @Test
    public void bannerDownloadAdSavesTheAppAsksToInstallItAndAnnouncesTheInstall() throws Exception {
        startGame(null);
        View adView = (View) bannerAds(1).get(0).getParent();
        // A second request adds a second picture, and that second ad is the one clicked.
        QuMiConnect.getQumiConnectInstance().getDisplayAd((TapjoyDisplayAdNotifier) adView);
        bannerAds(2).get(1).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Confirming the dialog starts the download; the installer intent with the APK MIME type
        // marks that it has finished.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> {
            Intent next = shadowOf(game).peekNextStartedActivity();
            return next != null && APK_TYPE.equals(next.getType());
        });
        assertTrue(new File(Environment.getExternalStorageDirectory(), "qumi/SpeedChess.apk").length() > 0);
        waitFor(() -> server.reported("downloaded", 102));

        // The check runs by hand: before the package exists it reports nothing, and after the
        // install it reports installed for 102.
        BInstallApkCheck check = new BInstallApkCheck(game, "SpeedChess", "102", "t102", new Timer(), "com.example.speedchess");
        check.run();
        assertFalse(server.reported("installed", 102));
        install("com.example.speedchess");
        check.run();
        assertTrue(server.reported("installed", 102));
    }

    @Test
    public void bannerReceiverAnnouncesTheActivationOfAnInstalledAdApp() throws Exception {
        startGame(null);
        bannerAds(1);
        // The broadcast alone, with no package registered, has to be enough for the activation
        // report for ad 101.
        game.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.newsdaily")));
        waitFor(() -> server.reported("actived", 101));
    }

    @Test
    public void wallLoadsItsPageWhenConnectedAndShowsItsFailurePageWhenNot() throws Exception {
        startGame(null);
        shadowOf(game).clickMenuItem(R.id.menu_offers);
        Intent intent = shadowOf(game).getNextStartedActivity();
        QMOfsActivity wall = Robolectric.buildActivity(QMOfsActivity.class, intent).setup().get();
        // The expected URL ends with an empty publisher_user_id, and that trailing parameter is
        // part of the comparison.
        String wallUrl = "http://exp.qumi.com/api/sdk/wallboard?" + intent.getStringExtra("URL_PARAMS") + "&publisher_user_id=";
        assertEquals(wallUrl, shadowOf(QMOfsActivity.webView).getLastLoadedUrl());
        // a link that merely names the redirect host opens in the browser, not in the page with the wallboard interface
        String link = "http://news.example/read?from=" + QuMiConstants.TJC_BASE_REDIRECT_DOMAIN;
        shadowOf(QMOfsActivity.webView).getWebViewClient().shouldOverrideUrlLoading(QMOfsActivity.webView, link);
        // The started intent has to carry the link, and the WebView's last URL has to stay the
        // wall's.
        assertEquals(link, shadowOf(wall).getNextStartedActivity().getDataString());
        assertEquals(wallUrl, shadowOf(QMOfsActivity.webView).getLastLoadedUrl());

        // started without the wall's parameters, it shows the failure page too
        QMOfsActivity noParams = Robolectric.buildActivity(QMOfsActivity.class).setup().get();
        assertEquals("连接失败,请检查网络或返回重试", failureText(noParams));

        // With the connect flag cleared, the same intent that loaded the wall now gives the
        // failure page.
        QuMiConstants.connectflg = false;
        QMOfsActivity failed = Robolectric.buildActivity(QMOfsActivity.class, intent).setup().get();
        assertEquals("连接失败,请检查网络或返回重试", failureText(failed));
    }

    private static String failureText(QMOfsActivity wall) {
        // The failure page is a layout whose first child is the message TextView.
        ViewGroup layout = (ViewGroup) ((ViewGroup) wall.findViewById(android.R.id.content)).getChildAt(0);
        return ((TextView) layout.getChildAt(0)).getText().toString();
    }

    @Test
    public void wallDownloadAnnouncesAndCreditsTheInstallOnce() throws Exception {
        startGame(null);
        openWall();
        // The offer JSON for ad 201, as the wall page would pass it to dispatch.
        String offer = server.offer(201);
        assertEquals("0", state(offer));
        // a download that the server answers with an error saves, announces and installs nothing
        wallboard().dispatch("download", offer.replace("/download/", "/missing/"));
        waitFor(() -> server.reported("clicked", 201));
        // A second's pause after the click report gives the failed download time to end before
        // checking that nothing followed it.
        Thread.sleep(1000);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(server.reported("downloaded", 201));
        assertNull(shadowOf(game).getNextStartedActivity());
        assertFalse(new File(Environment.getExternalStorageDirectory(), "qumi/StarFarm.apk").exists());
        assertEquals("0", state(offer));

        // The working download returns nothing from dispatch; the reports, the installer intent
        // and state "2" show it went through.
        assertNull(wallboard().dispatch("download", offer));
        waitFor(() -> server.reported("downloaded", 201) && server.reported("clicked", 201));
        assertEquals(APK_TYPE, shadowOf(game).getNextStartedActivity().getType());
        assertEquals("2", state(offer));

        install("com.example.starfarm");
        QMOfsActivity wall = (QMOfsActivity) QMOfsActivity.webView.getContext();
        // The inner check class needs the wall instance; it reports the install, credits the
        // offer's 50 points and moves the state to "1".
        wall.new InstallApkCheck("com.example.starfarm", "201", 50, null).run();
        assertTrue(server.reported("installed", 201));
        assertEquals(50, points());
        assertEquals("1", state(offer));
        // A second check through the other class credits nothing more, so the total stays 50.
        new InstallApkChecka(game, "com.example.starfarm", "201", 50, null).run();
        assertEquals(50, points());
    }

    @Test
    public void installFoundWhenADownloadEndsIsAnnouncedForThatOfferNotTheLastTapped() throws Exception {
        startGame(null);
        openWall();
        // StarFarm's download is held until the test answers it; meanwhile WordHunt is tapped and StarFarm installed
        try (ServerSocket slow = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            // The offer's download host and path prefix are replaced with the slow socket's port,
            // so only StarFarm's download goes there.
            wallboard().dispatch("download", server.offer(201).replaceFirst("http://localhost:\\d+/download/",
                    "http://localhost:" + slow.getLocalPort() + "/"));
            wallboard().dispatch("download", server.offer(202));
            install("com.example.starfarm");
            try (Socket download = slow.accept()) {
                // A minimal three-byte HTTP/1.0 reply ends the download; the install found then
                // has to be credited to 201 with 50 points.
                download.getOutputStream().write("HTTP/1.0 200 OK\r\nContent-Length: 3\r\n\r\napk".getBytes("UTF-8"));
                waitFor(() -> server.reported("installed", 201) && points() == 50);
            }
        }
        // WordHunt, the offer tapped last, gets no install report.
        assertFalse(server.reported("installed", 202));
    }

    @Test
    public void installedOfferIsStartedAndItsActivationCredited() throws Exception {
        startGame(null);
        install("com.example.wordhunt");
        openWall();
        // With WordHunt already installed, its offer launches the app rather than downloading it,
        // and the activation is credited 10 points.
        wallboard().dispatch("download", server.offer(202));
        assertEquals("com.example.wordhunt", shadowOf(game).getNextStartedActivity().getComponent().getPackageName());
        waitFor(() -> points() == 10);
    }

    @Test
    public void offerAppIsCreditedItsActivationOnceItRuns() throws Exception {
        startGame(null);
        openWall();
        wallboard().dispatch("download", server.offer(201));
        waitFor(() -> server.reported("downloaded", 201));
        install("com.example.starfarm");
        // A recent task whose base intent is StarFarm's launch intent makes the app look as if it
        // is running when PACKAGE_ADDED arrives, and the activation then brings the total to 25.
        ActivityManager.RecentTaskInfo task = new ActivityManager.RecentTaskInfo();
        task.baseIntent = game.getPackageManager().getLaunchIntentForPackage("com.example.starfarm");
        ActivityManager activityManager = (ActivityManager) game.getSystemService(Context.ACTIVITY_SERVICE);
        shadowOf(activityManager).setRecentTasks(Collections.singletonList(task));
        game.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.starfarm")));
        waitFor(() -> server.reported("actived", 201));
        waitFor(() -> points() == 25);
    }

    @Test
    public void wallBackPagesGoBackOrClose() throws Exception {
        startGame(null);
        QMOfsActivity wall = openWall();
        shadowOf(QMOfsActivity.webView).setCanGoBack(true);
        // a key other than back, such as a volume key, is not taken as back
        wall.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        assertEquals(0, shadowOf(QMOfsActivity.webView).getGoBackInvocations());
        // page_level view goes back in the WebView and keeps the wall open, list closes the wall,
        // and backPage1 closes a newly opened wall.
        wallboard().dispatch("backPage", "{\"page_level\":\"view\"}");
        assertEquals(1, shadowOf(QMOfsActivity.webView).getGoBackInvocations());
        assertFalse(wall.isFinishing());
        wallboard().dispatch("backPage", "{\"page_level\":\"list\"}");
        assertTrue(wall.isFinishing());
        QMOfsActivity other = openWall();
        wallboard().dispatch("backPage1", "{}");
        assertTrue(other.isFinishing());
    }

    @Test
    public void updateNoticeOffersTheNewVersionAndLaterHoldsItBack() throws Exception {
        startGame("org.elnono.gobang.activity_eax=2.0");
        waitFor(() -> QuMiConnectCore.versionUpdate);
        openWall();
        // The notice appears some time after the wall opens, so the test waits for a showing
        // dialog.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        AlertDialog notice = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("应用org.elnono.gobang.activity_eax有新版本", shadowOf(notice).getTitle().toString());
        notice.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // After the notice is declined, reopening the wall and waiting six seconds must bring no
        // new dialog: the latest dialog stays the declined one.
        openWall();
        Thread.sleep(6000);
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(notice, ShadowAlertDialog.getLatestAlertDialog());
    }
}
