/*
 * Adds one method to the platform MediaController that calls show(0), where a timeout of zero
 * keeps the controls up until hide is called.
 */
package unique.packagename.features.attachment;

import android.content.Context;
import android.widget.MediaController;

/**
 * Media controller of the video pages in the attachment preview. The page shows it on a tap with
 * showController and it then stays until hide is called, either by the user toggling the video
 * or by the pager when another page is built.
 */
public class MyMediaControler extends MediaController {

    public MyMediaControler(Context context) {
        super(context);
    }

    /**
     * Shows the controls without the automatic timeout.
     */
    public void showController() {
        show(0);
    }
}
