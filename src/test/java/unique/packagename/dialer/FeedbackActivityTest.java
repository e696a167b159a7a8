/*
 * Tests FeedbackActivity. Before each test an account is signed up and made current on the local
 * web API server, and the server is stopped after. One test sends feedback with no e-mail known:
 * the address is asked for in a dialog, stored, and the text is handed to a mail app as a SENDTO
 * intent. The other posts feedback to the server directly and waits for the confirming or refusing
 * toast.
 */
package unique.packagename.dialer;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import unique.packagename.MainLooperWait;
import unique.packagename.R;
import unique.packagename.features.profile.MyProfileManager;
import unique.packagename.registration.signup.action.WebApiAccounts;
import webapi.WebApiServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Feedback: the text goes to the mail app, after the user's e-mail is set on the server when none is known. */
@RunWith(RobolectricTestRunner.class)
public class FeedbackActivityTest {

    private final Application mApp = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        WebApiAccounts.startServer();
        String[] account = WebApiAccounts.signUp(mApp, "GB", "44", "7700900555");
        WebApiAccounts.useAccount(account[0], account[1]);
    }

    @After
    public void tearDown() {
        WebApiServer.stop();
    }

    @Test
    public void withoutAnEmailItIsAskedSetAndTheFeedbackMailed() throws Exception {
        FeedbackActivity feedback = Robolectric.buildActivity(FeedbackActivity.class).setup().get();
        EditText text = feedback.findViewById(R.id.feedback_text);
        text.setText("Calls & chat work well");
        // The background view starts out invisible.
        assertEquals(View.INVISIBLE, feedback.findViewById(R.id.feedback_bg).getVisibility());
        feedback.findViewById(R.id.feedback_send).performClick();

        // With no e-mail known, sending opens an alert whose view is the address field.
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(ask).getView()).setText("ada@example.com");
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The activity finishes only after the address is accepted and the mail intent has been
        // started.
        MainLooperWait.until("the feedback sent", feedback::isFinishing);
        // The accepted address is stored in the settings, where later screens read it.
        assertEquals("ada@example.com", new MyProfileManager().getEmailFromSettings(mApp));
        // The started intent wraps the SENDTO intent in EXTRA_INTENT.
        Intent mail = shadowOf(feedback).getNextStartedActivity();
        Intent sendTo = mail.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, sendTo.getAction());
        // The subject is "Feedback" and the body is percent-encoded: spaces become %20 and "&"
        // becomes %26.
        assertEquals("mailto:?subject=Feedback&body=Calls%20%26%20chat%20work%20well", sendTo.getData().toString());

        // With the e-mail known, sending goes straight to the mail app; an empty text only closes the screen.
        FeedbackActivity empty = Robolectric.buildActivity(FeedbackActivity.class).setup().get();
        empty.findViewById(R.id.feedback_send).performClick();
        assertTrue(empty.isFinishing());
        assertNull(shadowOf(empty).getNextStartedActivity());
    }

    @Test
    public void feedbackPostedToTheServerIsConfirmed() throws Exception {
        FeedbackActivity feedback = Robolectric.buildActivity(FeedbackActivity.class).setup().get();
        // doFeedback posts the text to the server, and the toast reports the result.
        feedback.doFeedback("Great app");
        String ok = mApp.getString(R.string.feedback_sent_ok);
        MainLooperWait.until("the confirmation", () -> ok.equals(ShadowToast.getTextOfLatestToast()));

        // With credentials the server does not know, the same post is refused and the error toast
        // is shown.
        WebApiAccounts.useAccount("nobody", "wrong");
        feedback.doFeedback("Great app");
        String error = mApp.getString(R.string.feedback_sent_error);
        MainLooperWait.until("the refusal", () -> error.equals(ShadowToast.getTextOfLatestToast()));
    }
}
