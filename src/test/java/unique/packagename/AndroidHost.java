/*
 * Drives the app's screens under Robolectric as Android would. launch or deliver hands an intent
 * to open, which builds the named activity class through setup, records it in mReached and can
 * save a screenshot. run advances the main looper, then drains the intents the app started and
 * opens each one, so waitFor can poll top() until the wanted activity appears. mReached is the
 * shared record: top picks the newest activity that is not finishing, and screenshot names are
 * numbered by its size. tap and screenshot are static, so they can be used without a host.
 */
package unique.packagename;

import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the app the way Android starts it, under Robolectric: the launcher intent opens the
 * launcher activity, and each activity that a screen starts is opened in turn while the main
 * looper runs (and the app's own threads get time), the way Android would show it.
 */
public class AndroidHost {

    /**
     * Every activity opened, oldest first. Entries are never removed, so finished ones stay in the
     * list and top() skips them by isFinishing.
     */
    private final List<Activity> mReached = new ArrayList<>();
    private final File mScreens;

    /** @param screens where a screenshot of each activity reached is saved, or null */
    public AndroidHost(File screens) {
        mScreens = screens;
    }

    /**
     * Opens the launcher activity, as the launcher's intent does, once the content providers of the
     * manifest are created, as Android creates them when it starts the app's process (Robolectric
     * creates each only when it is first used).
     */
    public Activity launch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        for (ProviderInfo provider : app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_PROVIDERS).providers) {
            @SuppressWarnings("unchecked")
            Class<? extends ContentProvider> type = (Class<? extends ContentProvider>) Class.forName(provider.name);
            // create(provider) passes the manifest's ProviderInfo, so each provider is created
            // with its declared entry before the launcher activity's onCreate runs.
            Robolectric.buildContentProvider(type).create(provider);
        }
        // getLaunchIntentForPackage returns the MAIN/LAUNCHER intent with its component set, so
        // open can build the activity class directly.
        return open(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
    }

    /** Opens the activity that Android resolves the intent to, as another app's intent reaches this one. */
    public Activity deliver(Intent intent) throws Exception {
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
        // The copy gets the resolved component because open only builds intents that name a class;
        // the caller's intent is left unchanged.
        return open(new Intent(intent).setClassName(info.activityInfo.packageName, info.activityInfo.name));
    }

    /**
     * Lets the app run, opening each activity it starts, until one of the given type is open or
     * the time is up; returns it, or null.
     */
    public <T extends Activity> T waitFor(Class<T> type, Duration limit) throws Exception {
        // Wall-clock time bounds the wait. Each round also sleeps 20 ms inside run, so a 20 s
        // limit allows at most about 1000 rounds, each advancing the looper clock by 200 ms.
        long end = System.currentTimeMillis() + limit.toMillis();
        while (System.currentTimeMillis() < end) {
            Activity top = top();
            // isInstance of null is false, so having no open activity simply means another round.
            if (type.isInstance(top)) {
                return type.cast(top);
            }
            run(200);
        }
        return null;
    }

    /** Runs the main looper for the given time of its clock, opening the activities started meanwhile. */
    public void run(long millis) throws Exception {
        // Advances the main looper's clock by millis and runs what falls due, so the app's delayed
        // posts fire without waiting in real time.
        ShadowLooper.idleMainLooper(millis, TimeUnit.MILLISECONDS);
        // The real sleep gives the app's own threads time to work and post their results before
        // the next idle.
        Thread.sleep(20);
        List<Intent> started = new ArrayList<>();
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            started.add(0, intent); // the newest comes first
        }
        // The queue was fully drained before opening. Any activity started while one of these
        // opens, since open idles the looper, waits for the next run.
        for (Intent next : started) {
            open(next);
        }
    }

    /** The last activity opened that is still running. */
    public Activity top() {
        // Scans from the newest entry down, so the result is the latest opened activity that is
        // not finishing; it is null when none was opened or all are finishing.
        for (int i = mReached.size() - 1; i >= 0; i--) {
            if (!mReached.get(i).isFinishing()) {
                return mReached.get(i);
            }
        }
        return null;
    }

    /**
     * Returns the live list itself, not a copy, so it grows with later opens.
     */
    public List<Activity> reached() {
        return mReached;
    }

    private Activity open(Intent intent) throws Exception {
        // An implicit intent names no class to build, so it is only logged and null is returned.
        if (intent.getComponent() == null) {
            System.out.println("started " + intent);
            return null;
        }
        @SuppressWarnings("unchecked")
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        // setup runs create, start, postCreate, resume and visible, leaving the activity shown as
        // it is when Android brings it to the front.
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        mReached.add(activity);
        System.out.println("reached " + type.getName());
        // Lets the new activity's posted work run first, so the screenshot shows its first layout.
        ShadowLooper.idleMainLooper();
        if (mScreens != null) {
            // Files are numbered by the count reached; for example, a WelcomeActivity opened third
            // is saved as 03-WelcomeActivity.png, so the files sort in the order visited.
            screenshot(activity, new File(mScreens, String.format("%02d-%s.png", mReached.size(), type.getSimpleName())));
        }
        return activity;
    }

    /** Draws the activity's window into a PNG file. */
    public static void screenshot(Activity activity, File file) throws IOException {
        View root = activity.getWindow().getDecorView();
        // A window that is not laid out yet has zero size, which createBitmap rejects, so nothing
        // is written.
        if (root.getWidth() == 0 || root.getHeight() == 0) {
            return;
        }
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // Creates missing directories, such as target/screens/new-user, on the first screenshot.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /** A finger's tap in the middle of a shown view, dispatched through one of its ancestors as the screen dispatches it. */
    public static void tap(ViewGroup root, View view) {
        assertTrue("not shown", view.isShown() && view.getWidth() > 0 && view.getHeight() > 0);
        Rect rect = new Rect(0, 0, view.getWidth(), view.getHeight());
        // Converts the view's local bounds to root coordinates. For example, a 100x40 button
        // placed at 20,300 in root gives a centre of 70,320, the point both events carry.
        root.offsetDescendantRectToMyCoords(view, rect);
        long now = SystemClock.uptimeMillis();
        root.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, rect.centerX(), rect.centerY(), 0));
        // The up comes 50 ms of event time after the down at the same point, which the view reads
        // as a click; idling then runs the click handling the view posted.
        root.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, rect.centerX(), rect.centerY(), 0));
        ShadowLooper.idleMainLooper();
    }
}
