package unique.packagename;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the app the way Android starts it, under Robolectric: the launcher intent opens the
 * launcher activity, and each activity that a screen starts is opened in turn while the main
 * looper runs, as long as the screens ask for one.
 */
public class AndroidHost {

    private final List<Activity> mReached = new ArrayList<>();
    private final File mScreens;

    public AndroidHost(File screens) {
        mScreens = screens;
    }

    /** Starts the launcher activity and follows the screens it opens, for at most the given time. */
    public List<Activity> launch(Duration limit) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        long end = System.currentTimeMillis() + limit.toMillis();
        while (intent != null && System.currentTimeMillis() < end) {
            Activity activity = open(intent);
            intent = null;
            while (intent == null && System.currentTimeMillis() < end) {
                ShadowLooper.idleMainLooper(500, java.util.concurrent.TimeUnit.MILLISECONDS);
                intent = shadowOf(app).getNextStartedActivity();
                if (intent == null && activity.isFinishing()) {
                    Thread.sleep(50);
                }
            }
        }
        return mReached;
    }

    private Activity open(Intent intent) throws Exception {
        @SuppressWarnings("unchecked")
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        ShadowLooper.idleMainLooper();
        mReached.add(activity);
        System.out.println("reached " + type.getName());
        if (mScreens != null) {
            screenshot(activity, new File(mScreens, String.format("%02d-%s.png", mReached.size(), type.getSimpleName())));
        }
        return activity;
    }

    /** Draws the activity's window into a PNG file. */
    public static void screenshot(Activity activity, File file) throws IOException {
        View root = activity.getWindow().getDecorView();
        if (root.getWidth() == 0 || root.getHeight() == 0) {
            return;
        }
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
