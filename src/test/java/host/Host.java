package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.TextView;

import com.android.vending.billing.IInAppBillingService;
import com.android.vending.billing.InAppBillingStandIn;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPausedLooper;
import org.robolectric.util.ReflectionHelpers;

/**
 * The host's part that Robolectric leaves out: it launches the launcher activity as Android does
 * (the Application is already created), starts each activity that is started with its intent,
 * delivers results to startActivityForResult callers, finishes activities and runs the main
 * looper while the app's background threads work. It binds the Play Store billing stand-in, and
 * it takes a user's actions: tap a view by its text or id, type into a view, back, menu key.
 */
public class Host {

    private static final class Entry {
        ActivityController<? extends Activity> controller;
        Intent intent;
        Activity caller;
        int requestCode;
        boolean resumed;
    }

    public final Application app = RuntimeEnvironment.getApplication();
    /** Intents for activities outside the app (browser, share, store...), in order. */
    public final List<Intent> externalIntents = new ArrayList<>();
    /** Every activity of the app that was started, in order. */
    public final List<Class<? extends Activity>> started = new ArrayList<>();
    private final List<Entry> stack = new ArrayList<>();

    /**
     * A new start of the app's process. Robolectric makes a new Application for each test but
     * keeps the classes loaded and the threads running, so the app's threads are ended, what
     * they left for the main thread is run, and the app's static fields are set back to their
     * initial values.
     */
    public Host() {
        // the old process's threads end first (a sleeping one may still set a static as it ends),
        // and what they leave for the main thread runs, until nothing of the app is left working
        for (int round = 0; round < 20; round++) {
            boolean ended = false;
            for (java.util.Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
                for (StackTraceElement frame : thread.getValue()) {
                    if ((frame.getClassName().startsWith("it.dortelor.ricettepercucinare") || frame.getClassName().startsWith("com.calrolin.bdarenaconnector.ghostover"))
                            && thread.getKey() != Thread.currentThread()) {
                        end(thread.getKey());
                        ended = true;
                        break;
                    }
                }
            }
            sleep(50);
            ShadowPausedLooper looper = (ShadowPausedLooper) shadowOf(Looper.getMainLooper());
            boolean pending = !looper.isIdle();
            looper.idle();
            if (!ended && !pending) {
                break;
            }
        }
        bindBilling(new InAppBillingStandIn());
        // the device's standard pictures folder
        new File(android.os.Environment.getExternalStorageDirectory(), "Pictures").mkdirs();
        setStatic("it.dortelor.ricettepercucinare.Splashscreen", "canCloseSplash", false);
        setStatic("it.dortelor.ricettepercucinare.Splashscreen", "mHandler", null);
        setStatic("it.dortelor.ricettepercucinare.Splashscreen", "mainHandler", null);
        setStatic("it.dortelor.ricettepercucinare.db.GenericDAO", "isInReading", false);
        setStatic("it.dortelor.ricettepercucinare.db.GenericDAO", "dbPopulateInProgress", false);
        setStatic("it.dortelor.ricettepercucinare.RicettePerCucinareApplication", "INTERSTITIAL_CLOSED_COUNTER", 0);
    }

    /** Ends a thread of the old process: interrupted, and stopped when it goes on all the same. */
    @SuppressWarnings("deprecation")
    private static void end(Thread thread) {
        try {
            thread.interrupt();
            thread.join(500);
            if (thread.isAlive()) {
                thread.stop();
                thread.join(500);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private static void setStatic(String className, String field, Object value) {
        ReflectionHelpers.setStaticField(ReflectionHelpers.loadClass(Host.class.getClassLoader(), className), field, value);
    }

    /** Registers the billing service that bindService finds for the Play Store's intent. */
    public void bindBilling(IInAppBillingService.Stub billing) {
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName("com.android.vending", "com.android.vending.billing.InAppBillingService"), billing);
    }

    /** Starts the launcher activity, as a tap on the app's icon does, and lets it settle. */
    public Host launch() {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        ResolveInfo launcher = app.getPackageManager().queryIntentActivities(main, 0).get(0);
        main.setClassName(app, launcher.activityInfo.name).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        start(main, null, -1);
        settle(false);
        return this;
    }

    /** Starts an activity from outside the app, as a tap on its notification does, and settles. */
    public Host open(Intent intent) {
        start(intent, null, -1);
        settle();
        return this;
    }

    /** Launches and waits, at most 30 s, until the launcher activity is the only screen left. */
    public Host launchToHome() {
        launch();
        if (!waitFor(() -> stack.size() == 1 && top().getClass() == started.get(0), 30000)) {
            throw new AssertionError("The launcher activity is not alone on screen: " + activities());
        }
        settle();
        return this;
    }

    public Activity top() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).controller.get();
    }

    public List<Activity> activities() {
        List<Activity> activities = new ArrayList<>();
        for (Entry entry : stack) {
            activities.add(entry.controller.get());
        }
        return activities;
    }

    private void start(Intent intent, Activity caller, int requestCode) {
        ComponentName component = intent.getComponent();
        if (component == null) {
            ResolveInfo resolved = app.getPackageManager().resolveActivity(intent, 0);
            if (resolved != null && app.getPackageName().equals(resolved.activityInfo.packageName)) {
                component = new ComponentName(app, resolved.activityInfo.name);
            }
        }
        Class<? extends Activity> activityClass = null;
        if (component != null && app.getPackageName().equals(component.getPackageName())) {
            try {
                activityClass = Class.forName(component.getClassName()).asSubclass(Activity.class);
            } catch (ClassNotFoundException e) {
                activityClass = null;
            }
        }
        if (activityClass == null) {
            externalIntents.add(intent);
            return;
        }
        started.add(activityClass);
        Entry below = stack.isEmpty() ? null : stack.get(stack.size() - 1);
        if (below != null && below.resumed) {
            below.controller.pause();
            below.resumed = false;
        }
        Entry entry = new Entry();
        entry.intent = intent;
        entry.caller = caller;
        entry.requestCode = requestCode;
        entry.controller = Robolectric.buildActivity(activityClass, intent);
        stack.add(entry);
        entry.controller.setup();
        entry.resumed = true;
        if (below != null) {
            below.controller.stop();
        }
    }

    /** Starts what the app started and removes what finished; true when anything changed. */
    private boolean pump() {
        boolean changed = false;
        Activity top;
        ShadowActivity.IntentForResult next;
        while ((top = top()) != null && (next = shadowOf(top).getNextStartedActivityForResult()) != null) {
            changed = true;
            start(next.intent, next.requestCode >= 0 ? top : null, next.requestCode);
        }
        for (int i = stack.size() - 1; i >= 0; i--) {
            Entry entry = stack.get(i);
            if (entry.controller.get().isFinishing()) {
                changed = true;
                finish(entry);
            }
        }
        return changed;
    }

    private void finish(Entry entry) {
        boolean wasTop = entry == stack.get(stack.size() - 1);
        stack.remove(entry);
        if (entry.resumed) {
            entry.controller.pause();
        }
        Activity finished = entry.controller.get();
        if (entry.caller != null && activities().contains(entry.caller)) {
            ShadowActivity result = shadowOf(finished);
            shadowOf(entry.caller).receiveResult(entry.intent, result.getResultCode(), result.getResultIntent());
        }
        if (wasTop && !stack.isEmpty()) {
            Entry below = stack.get(stack.size() - 1);
            if (!below.resumed && !below.controller.get().isFinishing()) {
                below.controller.restart().start().resume();
                below.resumed = true;
                // Back in front, the window is drawn again, as the window manager asks for it.
                below.controller.get().getWindow().getDecorView().requestLayout();
            }
        }
        entry.controller.stop().destroy();
    }

    private final java.util.Map<Thread, Long> sleepingSince = new java.util.HashMap<>();

    /**
     * A thread of the app at work. One seen sleeping for 2 s on end in this settle waits for a time
     * or for the user, as a delayed task does, and doesn't count; without sleepers, no sleeping one
     * counts.
     */
    private boolean appThreadsBusy(boolean sleepers) {
        long now = System.currentTimeMillis();
        boolean busy = false;
        for (java.util.Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
            StackTraceElement[] frames = thread.getValue();
            boolean app = false;
            for (StackTraceElement frame : frames) {
                app |= frame.getClassName().startsWith("it.dortelor.ricettepercucinare");
            }
            if (thread.getKey() == Thread.currentThread() || !thread.getKey().isAlive() || !app) {
                continue;
            }
            if (frames[0].getClassName().equals("java.lang.Thread") && frames[0].getMethodName().startsWith("sleep")) {
                long since = sleepingSince.computeIfAbsent(thread.getKey(), t -> now);
                busy |= sleepers && now - since < 2000;
            } else {
                sleepingSince.remove(thread.getKey());
                busy = true;
            }
        }
        return busy;
    }

    /**
     * Runs the main looper, with its clock following real time, while the app's threads work or
     * its tasks fall due within 3 s, handling every start and finish; at most 60 s.
     */
    public void settle() {
        settle(true);
    }

    /** As settle, but threads that sleep (waiting for a time or a user) don't hold it. */
    private void settle(boolean sleepers) {
        sleepingSince.clear();
        ShadowPausedLooper looper = (ShadowPausedLooper) shadowOf(Looper.getMainLooper());
        long quietSince = System.currentTimeMillis();
        long end = quietSince + 60000;
        while (System.currentTimeMillis() < end) {
            looper.idleFor(Duration.ofMillis(25));
            boolean changed = pump();
            if (changed || appTaskSoon() || appThreadsBusy(sleepers)) {
                quietSince = System.currentTimeMillis();
            } else if (System.currentTimeMillis() - quietSince > 400) {
                return;
            }
            sleep(25);
        }
    }

    /** A message of the app due within 3 s on the main looper, other than frames and cursor blinks. */
    private static boolean appTaskSoon() {
        Object message = ReflectionHelpers.getField(Looper.getMainLooper().getQueue(), "mMessages");
        for (; message != null; message = ReflectionHelpers.getField(message, "next")) {
            android.os.Message m = (android.os.Message) message;
            String kind = (m.getCallback() != null ? m.getCallback() : m.getTarget() != null ? m.getTarget() : m).getClass().getName();
            if (!kind.contains("Choreographer") && !kind.contains("Editor$Blink") && m.getWhen() - SystemClock.uptimeMillis() < 3000) {
                return true;
            }
        }
        return false;
    }

    /** Settles until the condition holds; false when it does not within the time. */
    public boolean waitFor(BooleanSupplier condition, long millis) {
        ShadowPausedLooper looper = (ShadowPausedLooper) shadowOf(Looper.getMainLooper());
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            looper.idleFor(Duration.ofMillis(25));
            pump();
            if (condition.getAsBoolean()) {
                return true;
            }
            sleep(25);
        }
        return false;
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** The root views of the shown windows, bottom first: the top activity, then dialogs and popups. */
    public List<View> windows() {
        List<View> windows = allWindows();
        for (Entry entry : stack) {
            if (entry.controller.get() != top()) {
                windows.remove(entry.controller.get().getWindow().getDecorView());
            }
        }
        return windows;
    }

    private static List<View> allWindows() {
        Object global = ReflectionHelpers.callStaticMethod(
                ReflectionHelpers.loadClass(Host.class.getClassLoader(), "android.view.WindowManagerGlobal"), "getInstance");
        List<View> windows = new ArrayList<>();
        for (View root : ReflectionHelpers.<List<View>>getField(global, "mViews")) {
            if (root.isShown()) {
                windows.add(root);
            }
        }
        return windows;
    }

    /** The texts (and descriptions of images) that the shown windows show, top window last. */
    public List<String> texts() {
        List<String> texts = new ArrayList<>();
        for (View window : windows()) {
            collect(window, texts);
        }
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        } else if (!(view instanceof TextView) && view.getContentDescription() != null) {
            texts.add(view.getContentDescription().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    public boolean shows(String text) {
        return texts().contains(text);
    }

    /** A shown view with that text (or description), or with that id for "id/NAME"; top window first. */
    public View find(String target) {
        List<View> windows = windows();
        for (int w = windows.size() - 1; w >= 0; w--) {
            View found = find(windows.get(w), target);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private View find(View view, String target) {
        if (!view.isShown()) {
            return null;
        }
        if (target.startsWith("id/")) {
            int id = app.getResources().getIdentifier(target.substring(3), "id", app.getPackageName());
            if (view.getId() == id) {
                return view;
            }
        } else if ((view instanceof TextView && target.contentEquals(((TextView) view).getText()))
                || (!(view instanceof TextView) && view.getContentDescription() != null && target.contentEquals(view.getContentDescription()))) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), target);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Taps the view as a finger does: the view, or the nearest ancestor that takes the tap. */
    public Host tap(String target) {
        View view = find(target);
        if (view == null) {
            throw new AssertionError("Nothing shown as \"" + target + "\"; the screen shows " + texts());
        }
        for (View v = view; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
            if (v.getParent() instanceof AbsListView) {
                AbsListView list = (AbsListView) v.getParent();
                int position = list.getPositionForView(v);
                list.performItemClick(v, position, list.getItemIdAtPosition(position));
                break;
            }
            if (v.isClickable() && v.isEnabled()) {
                v.performClick();
                break;
            }
        }
        settle();
        return this;
    }

    public Host type(String id, String text) {
        ((EditText) find("id/" + id)).setText(text);
        settle();
        return this;
    }

    /** The keyboard's search key in the given text field. */
    public Host search(String id) {
        ((EditText) find("id/" + id)).onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        settle();
        return this;
    }

    /** Back: the dialog or popup on top takes it (a window that takes no focus takes no key), else the top activity. */
    public Host back() {
        View topWindow = null;
        for (View window : windows()) {
            if ((((WindowManager.LayoutParams) window.getLayoutParams()).flags & WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE) == 0) {
                topWindow = window;
            }
        }
        if (topWindow != null && topWindow != top().getWindow().getDecorView()) {
            topWindow.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            topWindow.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        } else {
            Activity activity = top();
            activity.onBackPressed();
            if (stack.size() == 1 && !activity.isFinishing()) {
                // The task's root leaves on Back, as before Android 12 (the app targets 23).
                activity.finish();
            }
        }
        settle();
        return this;
    }

    /**
     * What a WebView's engine does and Robolectric's does not: fetches the page that the WebView
     * was last told to load, and tells its client that the page finished or failed.
     */
    public Host loadPage(WebView page) {
        String url = shadowOf(page).getLastLoadedUrl();
        try {
            new URL(url).openStream().close();
            shadowOf(page).getWebViewClient().onPageFinished(page, url);
        } catch (IOException e) {
            shadowOf(page).getWebViewClient().onReceivedError(page, WebViewClient.ERROR_CONNECT, e.toString(), url);
        }
        settle();
        return this;
    }

    /** The system makes the top activity again, as on a rotation, and it settles. */
    public Host recreate() {
        stack.get(stack.size() - 1).controller.recreate();
        settle();
        return this;
    }

    public Host menuKey() {
        top().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        top().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
        settle();
        return this;
    }

    /** Draws the shown windows (with what their surfaces hold), the first full size and the others centred on it, to a PNG. */
    public void screenshot(File file) throws IOException {
        List<View> windows = windows();
        if (windows.isEmpty()) {
            return;
        }
        View base = windows.get(0);
        Bitmap bitmap = Bitmap.createBitmap(Math.max(base.getWidth(), 1), Math.max(base.getHeight(), 1), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        for (View window : windows) {
            int save = canvas.save();
            canvas.translate((bitmap.getWidth() - window.getWidth()) / 2f, (bitmap.getHeight() - window.getHeight()) / 2f);
            Bitmap surface = window instanceof SurfaceView ? ((ShownSurfaceView) Shadow.extract(window)).surface() : null;
            if (!(window instanceof SurfaceView)) {
                window.draw(canvas);
            } else if (surface != null) {
                // a window that is a surface shows what is drawn on the surface
                canvas.drawBitmap(surface, 0, 0, null);
            }
            canvas.restoreToCount(save);
        }
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
