/*
 * Uploads one attachment to the server in two steps and reports the outcome as progress events.
 * uploadAttachment first POSTs a multipart form holding the recipient in field "r" and an optional
 * JPEG thumbnail. A 200 reply whose body is longer than three characters is taken as an upload id
 * and appended to the chunk URL, and MediaHttpUploader then streams the file itself there. Chunk
 * progress travels ProgressListener, updateProgress, publishProgress and onProgressUpdate, which
 * posts Progress events; onPostExecuteSync turns the final Result into a success or error
 * ProgressStateChange. The same work runs either as an AsyncTask or directly on the caller's
 * thread through uploadToServerSync.
 */
package unique.packagename.attachement;

import android.os.AsyncTask;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Base64;
import android.util.Log;
import android.util.Pair;

import com.google.api.client.googleapis.media.MediaHttpUploader;
import com.google.api.client.googleapis.media.MediaHttpUploaderProgressListener;
import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.HttpHeaders;
import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpRequestInitializer;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.http.InputStreamContent;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.jalvatra.settings.Settings;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.SocketTimeoutException;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.TextUtils;

import unique.packagename.VippieApplication;
import unique.packagename.events.data.EventData;
import unique.packagename.http.ResellerHttpAuthorizationHelper;

@SuppressWarnings("WeakerAccess")
public class AttachmentUploader extends AsyncTask<Void, Pair<Long, Long>, AttachmentUploader.Result> {
    public static final String TAG = "AttachmentUploader";
    /**
     * Both the initial POST and the chunk upload use this path; the chunk URL adds "/" and the id
     * returned by the POST.
     */
    private static final String UploadLink = "/attachment-chunk";
    private static final String UploadParticipantsLink = "/attachment";

    private final String path;
    private final String destinationNumber;
    private final String contentType;
    private String thumbPath;
    private final EventData eventForProgress;
    private Mode mode = Mode.ASYNC;


    private AttachmentUploader(String path, String destinationNumber, String contentType, String thumbPath, EventData eventForProgress) {
        this.path = path;
        this.destinationNumber = destinationNumber;
        this.contentType = contentType;
        this.thumbPath = thumbPath;
        this.eventForProgress = eventForProgress;
    }


    /**
     * Runs the whole upload on the calling thread and returns its Result; the final state event is
     * still published through onPostExecuteSync when eventForProgress is non-null.
     */
    public static Result uploadToServerSync(String path, String destinationNumber, String contentType, String thumbPath, EventData eventForProgress) {
        return new AttachmentUploader(path, destinationNumber, contentType, thumbPath, eventForProgress).runInSyncMode();
    }


    /**
     * Sends the recipient list jids as form field "r" in a PUT to the participants endpoint under
     * path, and returns the raw HTTP status code; on an IOException it logs and returns 998
     * instead of a status.
     */
    public static int uploadParticipantsToServer(String jids, String path) {
        DefaultHttpClient httpClient = new DefaultHttpClient();
        final HttpPut request = buildHttpPutRequest(path);

        MultipartEntityBuilder entity = MultipartEntityBuilder.create();
        entity.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
        entity.addTextBody("r", jids);

        request.setEntity(entity.build());

        try {
            HttpResponse response = httpClient.execute(request);
            int statusCode = response.getStatusLine().getStatusCode();
            return statusCode;
        } catch (IOException e) {
            Log.e(TAG, "UploadRecipientsToServer", e);
            return 998;
        }
    }


    @Override
    protected Result doInBackground(Void... uri) {
        try {
            return uploadAttachment(path, destinationNumber, contentType, thumbPath, eventForProgress);
        } catch (IOException e) {
            Log.e(TAG, "", e);
            return new Result("-1", 0);
        }
    }

    @Override
    protected void onPostExecute(Result result) {
        onPostExecuteSync(result);
    }

    /**
     * Success and failure are told apart by the length of statusCode: a server upload id is longer
     * than three characters, while the HTTP codes and the local codes "-1", "0" and "408" are
     * three or fewer. For example, a chunk reply of 500 gives Result("500", size) and an error
     * event with fail code "500", while an id such as "a1b2c3" gives a success event carrying the
     * file size.
     */
    protected void onPostExecuteSync(Result result) {
        if (eventForProgress != null) {
            if (result.statusCode.length() > 3) {
                ProgressStateChange.newInstance(eventForProgress, result.size).publish();
            } else
                ProgressStateChange.newErrorInstance(eventForProgress, result.statusCode).publish();
        }
    }

    @Override
    protected void onProgressUpdate(Pair<Long, Long>[] values) {
        if (eventForProgress != null) {
            Progress.newInstance(eventForProgress, values[0].first, values[0].second).publish();
        }
    }


    /**
     * On full success this returns the upload id with the file size. Otherwise it returns a
     * numeric string: the POST status if that was not 200, or the chunk upload status if that was
     * not 200. A POST body of three characters or fewer is passed back as it is.
     */
    private Result uploadAttachment(String path, String destinationNumber, String contentType, String thumbPath, @Nullable EventData eventForProgress) throws IOException {
        DefaultHttpClient httpClient = new DefaultHttpClient();
        final HttpPost request = buildHttpRequest();

        MultipartEntityBuilder entity = MultipartEntityBuilder.create();
        entity.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
        entity.addTextBody("r", destinationNumber);
        // The thumbnail part is added only when a path is given and the file exists; otherwise it
        // is left out and the POST still goes ahead.
        if (!TextUtils.isEmpty(thumbPath)) {
            File thumb = new File(thumbPath);
            if (thumb.exists()) {
                entity.addPart("thumbnail", new FileBody(thumb, ContentType.create("image/jpg"), thumb.getName()));
            }
        }

        request.setEntity(entity.build());

        HttpResponse response = httpClient.execute(request);
        int statusCode = response.getStatusLine().getStatusCode();

        if (statusCode == HttpStatus.SC_OK) {
            String bodyResponse = getBodyResponse(response);
            // A body of three characters or fewer is not treated as an id; it is returned as it
            // is, and the length test in onPostExecuteSync reports it as an error.
            if (bodyResponse.length() > 3) {
                //upload content
                String chunkLinkUri = VippieApplication.getWAServersProvider().createUri(UploadLink) + "/" + bodyResponse;

                Result result = sendBigFileViaChunkingSender(chunkLinkUri, path, contentType, eventForProgress);

                // sendBigFileViaChunkingSender returns only decimal strings ("408", "0" or
                // String.valueOf of the status), so parsing its result here yields a number.
                int respCode = Integer.parseInt(result.statusCode);
                long size = result.size;
                if (respCode == HttpStatus.SC_OK) {
                    return new Result(bodyResponse, size);
                } else
                    return new Result(Integer.toString(respCode), size);
            } else
                return new Result(bodyResponse, 0);
        } else
            return new Result(Integer.toString(statusCode), 0);
    }

    @NonNull
    private String getBodyResponse(HttpResponse response) throws IOException {
        InputStream inputStream = response.getEntity().getContent();

        final ByteArrayOutputStream baos = new ByteArrayOutputStream();
        byte[] buffer = new byte[512];
        int readBytes;
        while ((readBytes = inputStream.read(buffer)) != -1) {
            baos.write(buffer, 0, readBytes);
        }

        final String bodyResponse = new String(baos.toByteArray());
        inputStream.close();
        baos.close();

        return bodyResponse;
    }


    /**
     * Streams the file at path to uri with MediaHttpUploader and returns the final HTTP status
     * with the file length. A socket timeout is reported as "408"; any other IOException publishes
     * an error event here and returns "0".
     */
    private Result sendBigFileViaChunkingSender(String uri, String path, String contentType, @Nullable EventData eventForProgress) {
        com.google.api.client.http.HttpResponse response = null;
        long sizeInBytes = 0;
        try {
            Settings settings = VippieApplication.getSettings();
            File fileToSend = new File(path);
            InputStreamContent mediaContent1 = new InputStreamContent(contentType, new BufferedInputStream(new FileInputStream(fileToSend)));
            // The length is set explicitly so the uploader knows the total size, which is also
            // used as sizeInBytes and as the ProgressListener total.
            mediaContent1.setLength(fileToSend.length());

            HttpTransport transport = new NetHttpTransport();

            sizeInBytes = mediaContent1.getLength();

            HttpRequestInitializer httpRequestInitializer = new HttpRequestInitializer() {
                @Override
                public void initialize(HttpRequest httpRequest) {
                    // no per-request setup needed
                }
            };
            MediaHttpUploader uploader = new MediaHttpUploader(mediaContent1, transport, httpRequestInitializer);
            if (eventForProgress != null) uploader.setProgressListener(new ProgressListener(mediaContent1.getLength()));
            // Chunks are twice the library minimum, which keeps each chunk a multiple of that
            // minimum.
            uploader.setChunkSize(MediaHttpUploader.MINIMUM_CHUNK_SIZE * 2);
            HttpHeaders requestHeaders = new HttpHeaders();
            requestHeaders.setUserAgent(ResellerHttpAuthorizationHelper.getDialerUserAgent());
            // The credentials and user agent are attached through the initiation headers, since
            // the request initializer adds nothing.
            requestHeaders.setBasicAuthentication(settings.getUserName(), settings.getPassword());
            uploader.setInitiationHeaders(requestHeaders);

            try {
                response = uploader.upload(new GenericUrl(uri));
            } catch (SocketTimeoutException e) {
                Log.e(TAG, "end sending big file for path: " + path + " with status:socket timeout expcetion");
                return new Result("408", sizeInBytes);
            }

            return new Result(String.valueOf(response.getStatusCode()), sizeInBytes);
        } catch (IOException e) {
            Log.e(TAG, "", e);
            //special case for this file. We manualy sending Error progress
            if (eventForProgress != null) {
                // If upload itself threw, response was never assigned and the fail code is an
                // empty string; otherwise it is the status code prefixed by a space.
                ProgressStateChange.newErrorInstance(eventForProgress, response != null ? (" " + response.getStatusCode()) :
                        "").publish();
            }
            return new Result("0", sizeInBytes);
        }
    }

    /**
     * Builds the initial POST with a hand-made Basic Authorization header; NO_WRAP keeps the
     * Base64 text on one line, as a header value needs. For example, user "a" and password "b"
     * give "Basic YTpi".
     */
    private HttpPost buildHttpRequest() {
        Settings settings = VippieApplication.getSettings();
        final HttpPost request = new HttpPost(VippieApplication.getWAServersProvider().createUri(UploadLink));
        String authorizationString = "Basic " + Base64.encodeToString(
                (String.format("%s:%s", settings.getUserName(), settings.getPassword())).getBytes(), Base64.NO_WRAP);

        request.setHeader("Authorization", authorizationString);
        request.setHeader("User-Agent", ResellerHttpAuthorizationHelper.getDialerUserAgent());
        return request;
    }

    /**
     * Uses the same headers as buildHttpRequest, but sends a PUT to the participants endpoint with
     * path appended after "/".
     */
    private static HttpPut buildHttpPutRequest(String path) {
        Settings settings = VippieApplication.getSettings();
        final HttpPut request = new HttpPut(VippieApplication.getWAServersProvider().createUri(UploadParticipantsLink) + "/" + path);
        String authorizationString = "Basic " + Base64.encodeToString(
                (String.format("%s:%s", settings.getUserName(), settings.getPassword())).getBytes(), Base64.NO_WRAP);

        request.setHeader("Authorization", authorizationString);
        request.setHeader("User-Agent", ResellerHttpAuthorizationHelper.getDialerUserAgent());
        return request;
    }


    /**
     * Replays the AsyncTask lifecycle by hand: onPreExecute, then doInBackground, then
     * onPostExecuteSync called directly instead of onPostExecute. The network work therefore runs
     * on whatever thread calls this method.
     */
    public Result runInSyncMode() {
        mode = Mode.SYNC;
        onPreExecute();
        Result result = doInBackground();
        onPostExecuteSync(result);
        return result;
    }

    enum Mode {SYNC, ASYNC}

    /**
     * The pair is ordered (uploaded, total), which onProgressUpdate reads back as first and
     * second.
     */
    private void updateProgress(long totalSize, long uploadedBytes) {
        publishProgress(new Pair<>(uploadedBytes, totalSize));
    }


    /**
     * Non-static so it can reach the enclosing task's updateProgress; size is the total length
     * fixed when the upload starts, and each callback reports the uploader's byte count against
     * it.
     */
    class ProgressListener implements MediaHttpUploaderProgressListener {
        private long size = 0;

        public ProgressListener(long size) {
            this.size = size;
        }

        public void progressChanged(MediaHttpUploader uploader) {
            long uploadedBytes = uploader.getNumBytesUploaded();
            updateProgress(this.size, uploadedBytes);
        }
    }

    /**
     * statusCode holds either the server's upload id on success or a numeric status as text; size
     * is the file length in bytes, or 0 when the upload never reached the file.
     */
    public static class Result {
        final public String statusCode;
        final public long size;

        public Result(String statusCode, long size) {
            this.statusCode = statusCode;
            this.size = size;
        }
    }
}
