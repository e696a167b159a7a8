/*
 * Uploads and deletes the user's voicemail greeting and gives an address for streaming it, all at
 * the one server path "/voicemail/greeting". sendFile and sendDeleteFile each start a plain
 * background thread. On that thread the upload runs UploadGreetingAsyncTask synchronously instead
 * of executing it as an AsyncTask. Outcomes go out as a Status through the single registered
 * listener, called from that worker thread, so a listener that touches views must move to the main
 * thread itself. If no listener is set when a request finishes, its status is dropped.
 */
package unique.packagename.voicemail.greeting;

import android.app.ProgressDialog;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Pair;

import com.jalvatra.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import unique.packagename.VippieApplication;
import unique.packagename.attachement.AttachmentUploader;
import unique.packagename.features.avatar.AvatarManager;
import unique.packagename.http.FastPostHttp;
import unique.packagename.http.FastPostHttpUserAuthDelete;

public class GreetingManager {

    public interface GreetingManagerListener {
        void onResponseStatus(Status status);
    }

    private GreetingManagerListener greetingManagerListener;
    public void setGreetingManagerListener(GreetingManagerListener greetingManagerListener) {
        this.greetingManagerListener = greetingManagerListener;
    }

    public void removeGreetingManagerListener() {
        this.greetingManagerListener = null;
    }

    private ProgressDialog dialog;

    public void sendFile(final File file, final ProgressDialog dialog) {
        new Thread() {
            public void run() {
                sendFileThread(file, dialog);
            }
        }.start();
    }

    private void sendFileThread(final File file, final ProgressDialog dialog) {

        List<AvatarManager.MultiPartFile> files = new ArrayList<AvatarManager.MultiPartFile>(1);
        files.add(new AvatarManager.MultiPartFile(file.getAbsolutePath(), "audio/wav", "datafile"));
        String link = "/voicemail/greeting";
        String uri = VippieApplication.getWAServersProvider().createUri(link);

        // runInSyncMode() blocks this worker thread until the upload has finished and its status
        // has been reported.
        new UploadGreetingAsyncTask(file.getAbsolutePath(), uri, dialog).runInSyncMode();
    }

    public class UploadGreetingAsyncTask extends AsyncTask<Void, Pair<Long, Long>, AttachmentUploader.Result> {
        private String filePath;
        private String url;

        private final ProgressDialog dialog;

        UploadGreetingAsyncTask(String filePath, String url, ProgressDialog dialog) {
            this.filePath = filePath;
            this.dialog = dialog;
            this.url = url;
        }

        /**
         * Calls onPreExecute() and doInBackground() directly on the calling thread, bypassing
         * AsyncTask's executor, onProgressUpdate and onPostExecute; the bare call passes a
         * zero-length params array.
         */
        public AttachmentUploader.Result runInSyncMode() {
            onPreExecute();
            return doInBackground();
        }

        @Override
        protected AttachmentUploader.Result doInBackground(Void... params) {
            // Stays null if the upload throws, in which case UPLOAD_ERROR is reported from the
            // catch block.
            AttachmentUploader.Result result = null;
            try {
                final String link = "/voicemail/greeting";

                // Sends the file as audio/wav to the greeting path; an IOException leaves result
                // null, so the status check below is skipped.
                result = AvatarManager.uploadAttachment(filePath, "audio/wav", link);
            } catch (IOException e) {
                e.printStackTrace();
                onResponseStatus(GreetingManager.Status.UPLOAD_ERROR);
            }
            if (result != null) {
                // statusCode is compared as a String, so only an exact "200" counts as success;
                // any other code, such as "201", reports UPLOAD_ERROR.
                if (result.statusCode.equals("200")) {
                    onResponseStatus(GreetingManager.Status.UPLOAD_OK);
                } else {
                    onResponseStatus(GreetingManager.Status.UPLOAD_ERROR);
                }
            }
            // Always returns null; the outcome reaches callers only through the listener.
            return null;
        }
    }

    public enum Status {
        UPLOAD_OK, UPLOAD_ERROR, DELETE_OK, DELETE_ERROR
    }

    public void sendDeleteFile() {
        new Thread() {
            public void run() {
                sendDeleteFileThread();
            }
        }.start();
    }

    public static final String Link = "/voicemail/greeting";
    public static final String CONTENT_TYPE = "audio/mpeg";

    private void sendDeleteFileThread() {

        // Starts from the empty response so that, if the request throws, the status check below
        // still runs on a non-null object.
        FastPostHttp.FullResponse response = FastPostHttp.FullResponse.getEmptyResponse();
        try {
            response = new FastPostHttpUserAuthDelete().requestFullResponse(null, null,
                    VippieApplication.getWAServersProvider().createUri(Link), null);
        } catch (Exception e) {
            com.jalvatra.util.Log.e("GreetingManager error delete  ", e);
        }

        // Only HTTP 200 counts as a successful delete; any other code, 204 included, gives
        // DELETE_ERROR.
        if (response.httpResponse == 200) {
            onResponseStatus(Status.DELETE_OK);
        } else {
            onResponseStatus(Status.DELETE_ERROR);
        }
    }

    private void onResponseStatus(Status status) {

        if (greetingManagerListener != null) {
            greetingManagerListener.onResponseStatus(status);
        }
    }

    /**
     * Uses the same greeting path as upload and delete, parsed into a Uri for playback.
     */
    public Uri getUriToStreaming() {
        return Uri.parse(VippieApplication.getWAServersProvider().createUri(Link));
    }
}
