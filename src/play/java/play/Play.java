/*
 * Hosts the game in Robolectric as an interactive session. Commands inject taps and back keys,
 * choose menu items, answer dialogs, call the wallboard JavaScript interface, register installs,
 * advance time or save a screenshot. After each command, idle runs the main-thread work that is
 * due, pushes activities the app started onto a stack and tears down finished ones, and report
 * prints the front activity and any intents sent outside the app. The activity stack, the
 * recent-tasks list and the per-WebView URL memory carry over from one command to the next.
 */
package play;

import adserver.AdServerStandIn;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import org.elnono.gobang.activity_eax.GobangActivity;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowUiAutomation;

/**
 * Starts the game in Robolectric for a person to play: the device's part only. It runs the
 * ad server's stand-in, launches the game as the Android launcher would, and reads commands
 * from standard input (see README), printing one line after each.
 * Not a test: main hands this class to JUnitCore so that Robolectric hosts it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Play {
    /**
     * Captured before play redirects System.out, so the session's own lines still reach the real
     * standard output.
     */
    private final PrintStream out = System.out;
    /**
     * The top of the deque is the front activity; front and report need it to be non-empty.
     */
    private final Deque<ActivityController<? extends Activity>> activities = new ArrayDeque<>();
    /**
     * Newest first; a copy goes to the ActivityManager shadow each time an app of another package
     * is started.
     */
    private final List<ActivityManager.RecentTaskInfo> recentTasks = new ArrayList<>();
    /**
     * Descriptions of intents aimed outside the app, printed and cleared by report.
     */
    private final List<String> sent = new ArrayList<>();
    /**
     * The last URL handled for each WebView, so page callbacks fire once per new URL; weak keys
     * let a destroyed wall's WebView go.
     */
    private final Map<WebView, String> lookedAtUrls = new WeakHashMap<>();

    public static void main(String[] args) {
        // An optional first argument reaches the session as a system property, since runClasses
        // takes no arguments.
        if (args.length > 0 && !args[0].isEmpty()) {
            System.setProperty("adserver.update", args[0]);
        }
        Result result = JUnitCore.runClasses(Play.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        // Exit status is 0 only when the run succeeded; failure traces go to standard error.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void play() throws Exception {
        // the app's own prints go to standard error, the launcher's lines to standard output
        System.setOut(System.err);
        AdServerStandIn.startAsProxy(System.getProperty("adserver.update"));
        out.println("ad server stand-in: http://localhost:" + System.getProperty("http.proxyPort"));
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), GobangActivity.class);
        // setup takes the activity through create, start and resume, as a launch from the home
        // screen would.
        activities.push(Robolectric.buildActivity(GobangActivity.class, launch).setup());
        // Work posted during startup runs before the first report.
        idle();
        report();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        // Stops at end of input or at a line reading quit; blank lines are skipped and get no
        // report.
        for (String line; (line = in.readLine()) != null && !line.trim().equals("quit"); ) {
            if (line.isBlank()) {
                continue;
            }
            try {
                // Split into at most three words, so the js command keeps a JSON argument that
                // contains spaces whole in words[2].
                command(line.trim().split("\\s+", 3));
            } catch (Exception e) {
                // A bad command prints an error, and the session goes on.
                out.println("error: " + e);
            }
            idle();
            // Once the last activity has finished, the session prints front: none and ends.
            if (activities.isEmpty()) {
                out.println("front: none");
                return;
            }
            report();
        }
    }

    private void command(String[] words) throws Exception {
        switch (words[0]) {
            case "tap":
                // Down and up share one down time, and the up is stamped 50 ms later, so the pair
                // reads as a short tap at screen coordinates x, y.
                long now = SystemClock.uptimeMillis();
                float x = Float.parseFloat(words[1]);
                float y = Float.parseFloat(words[2]);
                ShadowUiAutomation.injectInputEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
                ShadowUiAutomation.injectInputEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
                break;
            case "menu":
                // Builds a fresh menu through the activity's own onCreateOptionsMenu and matches
                // items by their displayed title.
                Activity activity = front();
                RoboMenu menu = new RoboMenu(activity);
                activity.onCreateOptionsMenu(menu);
                for (int i = 0; i < menu.size(); i++) {
                    MenuItem item = menu.getItem(i);
                    if (item.getTitle().toString().equals(words[1])) {
                        activity.onOptionsItemSelected(item);
                        return;
                    }
                }
                out.println("no menu item " + words[1]);
                break;
            case "back":
                ShadowUiAutomation.injectInputEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
                ShadowUiAutomation.injectInputEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
                break;
            case "dialog":
                Dialog dialog = ShadowDialog.getLatestDialog();
                // Only a showing AlertDialog can be answered; any word other than positive presses
                // the negative button.
                if (dialog instanceof AlertDialog && dialog.isShowing()) {
                    ((AlertDialog) dialog).getButton(words[1].equals("positive")
                            ? AlertDialog.BUTTON_POSITIVE : AlertDialog.BUTTON_NEGATIVE).performClick();
                } else {
                    out.println("no dialog");
                }
                break;
            case "js":
                // Finds the first WebView under the front window and calls the wallboard
                // interface's dispatch by reflection, with {} when no argument is given, then
                // prints what it returns.
                Object wallboard = Shadows.shadowOf(findWebView(front().getWindow().getDecorView()))
                        .getJavascriptInterface("wallboard");
                Method dispatch = wallboard.getClass().getMethod("dispatch", String.class, String.class);
                dispatch.setAccessible(true);
                out.println("js: " + dispatch.invoke(wallboard, words[1], words.length > 2 ? words[2] : "{}"));
                break;
            case "install":
                install(words[1]);
                break;
            case "wait":
                // Time moves in 50 ms slices, each with a matching real sleep, so background
                // threads and the main looper's clock advance together and activities started
                // along the way are picked up; wait 120 runs slices of 50, 50 and 20.
                for (long left = Long.parseLong(words[1]); left > 0; left -= 50) {
                    Thread.sleep(Math.min(50, left));
                    Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(50, left)));
                    takeStartedActivities();
                }
                break;
            case "shot":
                View root = front().getWindow().getDecorView();
                // Draws the front window, then each showing dialog moved to its screen position,
                // into one ARGB bitmap that is saved as a PNG at the given path.
                Bitmap screen = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(screen);
                root.draw(canvas);
                for (Dialog shown : ShadowDialog.getShownDialogs()) {
                    if (shown.isShowing()) {
                        View decor = shown.getWindow().getDecorView();
                        int[] at = new int[2];
                        decor.getLocationOnScreen(at);
                        canvas.save();
                        canvas.translate(at[0], at[1]);
                        decor.draw(canvas);
                        canvas.restore();
                    }
                }
                try (OutputStream file = new FileOutputStream(words[1])) {
                    screen.compress(Bitmap.CompressFormat.PNG, 100, file);
                }
                break;
            default:
                out.println("unknown command " + words[0]);
        }
    }

    /** What the system does after its install screen: the package is there, PACKAGE_ADDED goes out. */
    private void install(String packageName) {
        Context context = RuntimeEnvironment.getApplication();
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        Shadows.shadowOf(context.getPackageManager()).installPackage(info);
        // Registers a launcher activity named <package>.Main, so a launch intent for the package
        // can be resolved.
        ComponentName main = new ComponentName(packageName, packageName + ".Main");
        Shadows.shadowOf(context.getPackageManager()).addActivityIfNotPresent(main);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        Shadows.shadowOf(context.getPackageManager()).addIntentFilterForActivity(main, filter);
        context.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + packageName)));
    }

    /** Runs what is due on the main thread, brings the app's started activities to the front, closes finished ones. */
    private void idle() {
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        takeStartedActivities();
        // Finished activities are popped and taken through pause, stop and destroy, and the one
        // below is restarted; the loop repeats because a resumed activity may finish in turn.
        while (!activities.isEmpty() && front().isFinishing()) {
            activities.pop().pause().stop().destroy();
            if (!activities.isEmpty()) {
                activities.peek().restart().start().resume();
            }
            Shadows.shadowOf(Looper.getMainLooper()).idle();
        }
        // Runs last, once the front activity is settled.
        loadPage();
    }

    /** What the WebView does on a device: the page that the front activity's WebView was asked to load has loaded. */
    private void loadPage() {
        WebView webView = activities.isEmpty() ? null : findWebView(front().getWindow().getDecorView());
        if (webView == null) {
            return;
        }
        String url = Shadows.shadowOf(webView).getLastLoadedUrl();
        String looked = lookedAtUrls.put(webView, url);
        WebViewClient client = Shadows.shadowOf(webView).getWebViewClient();
        // Callbacks fire only for a URL this WebView has not already handled, and javascript: URLs
        // are skipped because they run inside the current page instead of loading one.
        if (url != null && !url.equals(looked) && !url.startsWith("javascript:") && client != null) {
            client.onPageStarted(webView, url, null);
            client.onPageFinished(webView, url);
        }
    }

    @SuppressWarnings("unchecked")
    private void takeStartedActivities() {
        Context context = RuntimeEnvironment.getApplication();
        // Takes every intent the app has started since the last call.
        for (Intent intent; (intent = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
            ComponentName component = intent.getComponent();
            // Intents for the app's own package become real activities: the current front is
            // paused and stopped, and the new one is set up on top.
            if (component != null && component.getPackageName().equals(context.getPackageName())) {
                try {
                    Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(component.getClassName());
                    if (!activities.isEmpty()) {
                        activities.peek().pause().stop();
                    }
                    activities.push(Robolectric.buildActivity(type, intent).setup());
                } catch (ClassNotFoundException e) {
                    // A class that can't be loaded is reported, and the command does not fail.
                    sent.add("no activity " + component.getClassName());
                }
                continue;
            }
            // Other intents are described by action, data, type and component, with empty parts
            // collapsed, so a view intent for a page prints as its action and URL.
            sent.add(String.join(" ", String.valueOf(intent.getAction()),
                    intent.getData() == null ? "" : intent.getData().toString(),
                    intent.getType() == null ? "" : intent.getType(),
                    component == null ? "" : component.flattenToShortString()).replaceAll(" +", " ").trim());
            if (component != null) {
                // an app of another package that the app starts is taken as running
                ActivityManager.RecentTaskInfo task = new ActivityManager.RecentTaskInfo();
                task.baseIntent = intent;
                // Newest task first; a copy is handed over, so later additions don't change the
                // list already set.
                recentTasks.add(0, task);
                Shadows.shadowOf((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE))
                        .setRecentTasks(new ArrayList<>(recentTasks));
            }
        }
    }

    private void report() {
        // Appends the intents sent since the last report, joined by " ; ", and then empties the
        // list.
        out.println("front: " + front().getClass().getSimpleName()
                + (sent.isEmpty() ? "" : " | sent: " + String.join(" ; ", sent)));
        sent.clear();
    }

    private Activity front() {
        // Fails on an empty stack; play checks for that before it reports after a command.
        return activities.peek().get();
    }

    /**
     * Depth-first search that returns the first WebView in child order, or null.
     */
    private static WebView findWebView(View view) {
        if (view instanceof WebView) {
            return (WebView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                WebView found = findWebView(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
