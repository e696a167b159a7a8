/*
 * Reports an uncaught exception by logging it, then posting to the activity's UI thread a dialog
 * that cannot be dismissed by back or outside taps. The dialog's title carries the message of the
 * innermost cause, and its scrollable body holds the full stack trace. Pressing OK ends the
 * process with status 1. The handler keeps only the activity it was built with, and the two
 * helpers depend on nothing but the throwable.
 */
package unique.packagename.calling;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.util.Log;
import android.util.TypedValue;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Installed while the call screen runs: an uncaught exception is shown in a dialog with its stack trace, and the
 * process ends when the dialog is closed, so a broken call does not linger.
 */
public class UnhandledExceptionHandler implements Thread.UncaughtExceptionHandler {

    private static final String TAG = "CallExceptionHandler";

    private final Activity activity;

    public UnhandledExceptionHandler(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void uncaughtException(Thread thread, final Throwable e) {
        Log.e(TAG, "Uncaught exception in " + thread.getName(), e);
        // The exception may arrive on any thread, but views and dialogs must be built on the UI
        // thread, so the work is posted there.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                TextView errorView = new TextView(activity);
                errorView.setText(stackTraceOf(e));
                // Small 8sp text lets more of a long trace fit; the ScrollView lets the rest be
                // scrolled.
                errorView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 8);
                ScrollView container = new ScrollView(activity);
                container.addView(errorView);
                new AlertDialog.Builder(activity)
                        .setTitle("Fatal error: " + rootCauseMessage(e))
                        .setView(container)
                        .setCancelable(false)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                // The process ends only after the user acknowledges, so the trace
                                // stays readable until then.
                                System.exit(1);
                            }
                        })
                        .show();
            }
        });
    }

    private static String rootCauseMessage(Throwable e) {
        Throwable root = e;
        // Follows the cause chain to its last link; for example, a RuntimeException wrapping an
        // IOException("timeout") yields "timeout".
        while (root.getCause() != null) {
            root = root.getCause();
        }
        // Falls back to the simple class name when the root has no message, giving
        // "NullPointerException" for example.
        return root.getMessage() != null ? root.getMessage() : root.getClass().getSimpleName();
    }

    private static String stackTraceOf(Throwable e) {
        StringWriter writer = new StringWriter();
        // The printed trace includes the "Caused by" sections, so the body shows the whole chain.
        e.printStackTrace(new PrintWriter(writer));
        return writer.toString();
    }
}
