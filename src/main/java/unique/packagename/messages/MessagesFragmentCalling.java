/*
 * A messages fragment variant with its own compact layout and no options-menu entries, built from
 * a receiver URI alone.
 */
package unique.packagename.messages;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;

import com.jalvatra.sip.SipUri;

import unique.packagename.R;

public class MessagesFragmentCalling extends MessagesFragment {

    /**
     * Stores only the receiver URI in the arguments.
     */
    public static MessagesFragmentCalling newInstance(SipUri receiverUri) {
        MessagesFragmentCalling instance = new MessagesFragmentCalling();
        Bundle args = new Bundle();
        args.putParcelable("EXTRA_URI", receiverUri);
        instance.setArguments(args);
        return instance;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Focuses the input and opens the keyboard half a second after the view is created; the
        // null check skips this if the input field is not set by then.
        mHandler.postDelayed(new Runnable() {
            public void run() {
                if (mMessageEditText != null) {
                    mMessageEditText.requestFocus();
                    showKeyboard();
                }
            }
        }, 500);
    }

    @Override
    protected int getLayout() {
        return R.layout.messages_calling;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
    }
}
