package go.dev.newui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/** Runs the app under Robolectric against the stand-in server of stubs/server, as a user would. */
public final class AppHarness {
    public static final int PORT = java.net.URI.create(go.dev.newui.utility.AppParameters.APP_NEW_SERVICE_TAG).getPort();
    private static Process server;

    private AppHarness() {
    }

    /** Forgets the process-wide state that a previous test's app left in static fields. */
    public static void reset() throws Exception {
        org.robolectric.shadows.ShadowLog.stream = System.out;
        java.lang.reflect.Field db = go.dev.newui.db.MatDB.class.getDeclaredField("sInstance");
        db.setAccessible(true);
        db.set(null, null);
        go.dev.newui.objects.NUserData.getInstance().resetData();
        go.dev.newui.utility.AppControl.Token = go.dev.newui.utility.AppControl.PushToken = "";
        go.dev.newui.utility.AppControl.ActiveActivity = null;
        BaseActivity.instance = null;
        NMainActivity.instance = null;
        go.dev.newui.fragments.BaseFragment.instance = null;
        go.dev.newui.objects.GiftSliderManager.isOpen = false;
        // Android creates the manifest's content providers at start; Robolectric leaves that to the host.
        Robolectric.setupContentProvider(com.facebook.internal.FacebookInitProvider.class, "com.lordetra.cheeky.FacebookInitProvider");
        Robolectric.setupContentProvider(com.squareup.picasso.PicassoProvider.class, "com.lordetra.cheeky.com.squareup.picasso");
    }

    /** Starts stubs/server/server.py on PORT unless a server already answers there. */
    public static synchronized void startServer() throws Exception {
        if (answers()) return;
        server = new ProcessBuilder("python3", "stubs/server/server.py", "--port", String.valueOf(PORT))
                .redirectErrorStream(true).redirectOutput(new File("target/stand-in-server.log")).start();
        Runtime.getRuntime().addShutdownHook(new Thread(() -> server.destroy()));
        long end = System.currentTimeMillis() + 15000;
        while (!answers()) {
            if (System.currentTimeMillis() > end) throw new IllegalStateException("stand-in server did not start");
            Thread.sleep(100);
        }
    }

    private static boolean answers() {
        try (Socket s = new Socket("127.0.0.1", PORT)) {
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /** Posts a raw form body to the stand-in server, as the other phone would, and returns the reply text. */
    public static String post(String path, String body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + PORT + path).openConnection();
        c.setDoOutput(true);
        try (OutputStream o = c.getOutputStream()) {
            o.write(body.getBytes(StandardCharsets.UTF_8));
        }
        StringBuilder b = new StringBuilder();
        try (BufferedReader r = new BufferedReader(new InputStreamReader(c.getInputStream(), StandardCharsets.UTF_8))) {
            for (String l; (l = r.readLine()) != null; ) b.append(l);
        }
        return b.toString();
    }

    /** Runs the main looper until the condition holds; the server's replies arrive on worker threads meanwhile. */
    public static void waitFor(BooleanSupplier condition, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("condition not met in " + timeoutMs + " ms");
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Opens the activity that the given one started last, as the system would. */
    public static <T extends Activity> T follow(Activity from, Class<T> expected) {
        Intent next = shadowOf(from).getNextStartedActivity();
        if (next == null || !expected.getName().equals(next.getComponent().getClassName()))
            throw new AssertionError("expected " + expected.getSimpleName() + " to start, got " + next);
        return Robolectric.buildActivity(expected, next).setup().get();
    }

    public static <T extends Activity> ActivityController<T> launch(Class<T> cls, Intent intent) {
        return Robolectric.buildActivity(cls, intent).setup();
    }

    /** The texts of the visible text views on the screen, top to bottom. */
    public static List<String> texts(Activity a) {
        return textsOf(a.getWindow().getDecorView());
    }

    private static void collect(View v, List<String> out) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0)
            out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), out);
    }

    /** Draws the screen into target/screens/NAME.png (needs native graphics mode). */
    public static File screenshot(Activity a, String name) throws Exception {
        View root = a.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File f = new File("target/screens/" + name + ".png");
        f.getParentFile().mkdirs();
        try (FileOutputStream o = new FileOutputStream(f)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, o);
        }
        return f;
    }

    /** What the stand-in server has logged so far (the records it keeps, the codes it would send). */
    public static String serverLog() throws Exception {
        return new String(java.nio.file.Files.readAllBytes(new File("target/stand-in-server.log").toPath()), StandardCharsets.UTF_8);
    }

    /**
     * What the stand-in server would have sent by text or mail: group 1 of each line of its log
     * (target/stand-in-server.log, written when startServer started it) that matches, oldest first;
     * waits for the first one.
     */
    public static List<String> logged(String regex) {
        java.util.regex.Pattern p = java.util.regex.Pattern.compile(regex);
        List<String> found = new ArrayList<>();
        waitFor(() -> {
            found.clear();
            try {
                for (String line : java.nio.file.Files.readAllLines(new File("target/stand-in-server.log").toPath())) {
                    java.util.regex.Matcher m = p.matcher(line);
                    if (m.find()) found.add(m.group(1));
                }
            } catch (java.io.IOException e) {
                throw new AssertionError(e);
            }
            return !found.isEmpty();
        }, 5000);
        return found;
    }

    /** Taps the visible view that shows this text, as a user would. */
    public static void click(Activity a, String text) {
        View v = find(a.getWindow().getDecorView(), text);
        if (v == null) throw new AssertionError("no view shows " + text);
        v.performClick();
    }

    private static View find(View v, String text) {
        if (v.getVisibility() != View.VISIBLE) return null;
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = find(((ViewGroup) v).getChildAt(i), text);
                if (found != null) return found;
            }
        return null;
    }

    /** Picks the row that shows this text in the list of the dialog shown last. */
    public static void choose(String text) {
        shadowOf(Looper.getMainLooper()).idle();
        android.widget.ListView list = find(org.robolectric.shadows.ShadowDialog.getLatestDialog().getWindow().getDecorView(), android.widget.ListView.class);
        for (int i = 0; i < list.getCount(); i++)
            if (text.equals(String.valueOf(list.getItemAtPosition(i)))) {
                list.performItemClick(null, i, list.getItemIdAtPosition(i));
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        throw new AssertionError("no row shows " + text);
    }

    /** The first view of this type under v, depth first. */
    public static <T extends View> T find(View v, Class<T> type) {
        if (type.isInstance(v)) return type.cast(v);
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T found = find(((ViewGroup) v).getChildAt(i), type);
                if (found != null) return found;
            }
        return null;
    }

    /** The texts of the visible text views under one view (a list row, a dialog's decor view), top to bottom. */
    public static List<String> textsOf(View v) {
        List<String> out = new ArrayList<>();
        collect(v, out);
        return out;
    }

    /** What a pull to refresh calls, for pulls quicker than a reply. */
    public static android.support.v4.widget.SwipeRefreshLayout.OnRefreshListener refreshListener(View swipe) throws Exception {
        java.lang.reflect.Field f = android.support.v4.widget.SwipeRefreshLayout.class.getDeclaredField("mListener");
        f.setAccessible(true);
        return (android.support.v4.widget.SwipeRefreshLayout.OnRefreshListener) f.get(swipe);
    }

    /** Drags a finger down from the top of a pull-to-refresh layout and lets its spinner settle, so it starts a refresh. */
    public static void pull(View refresh) {
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
        long t = android.os.SystemClock.uptimeMillis();
        float x = refresh.getWidth() / 2f;
        refresh.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, x, 5, 0));
        for (int i = 1; i <= 10; i++)
            refresh.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + i * 10, android.view.MotionEvent.ACTION_MOVE, x, 5 + i * 60, 0));
        refresh.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 110, android.view.MotionEvent.ACTION_UP, x, 605, 0));
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(300));
        // The spinner's move ends (and would start the refresh) only when the view is drawn, which nothing does here.
        ViewGroup g = (ViewGroup) refresh;
        if (((android.support.v4.widget.SwipeRefreshLayout) refresh).isRefreshing())
            for (int i = 0; i < g.getChildCount(); i++) {
                if (!g.getChildAt(i).getClass().getSimpleName().equals("CircleImageView")) continue;
                try {
                    java.lang.reflect.Method end = View.class.getDeclaredMethod("onAnimationEnd");
                    end.setAccessible(true);
                    end.invoke(g.getChildAt(i));
                } catch (ReflectiveOperationException e) {
                    throw new AssertionError(e);
                }
            }
    }

    /** Fetches a page of the stand-in server with a plain GET, as a web view would, and returns its text. */
    public static String get(String url) throws Exception {
        StringBuilder b = new StringBuilder();
        try (BufferedReader r = new BufferedReader(new InputStreamReader(new URL(url).openStream(), StandardCharsets.UTF_8))) {
            for (String l; (l = r.readLine()) != null; ) b.append(l);
        }
        return b.toString();
    }
}
