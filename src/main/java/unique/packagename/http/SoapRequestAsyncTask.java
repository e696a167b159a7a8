package unique.packagename.http;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;

import com.jalvatra.util.Log;

import java.io.IOException;

import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;
import org.xmlpull.v1.XmlPullParserException;

import unique.packagename.R;

/**
 * Abstract class that uses the AsyncTask class to perform a SOAP call. A ProgressDialog can be
 * shown during the request and a timeout can be set. After the request the onResponseResult is
 * called with the result of the request.
 * <p/>
 * Example implementation:
 * <p/>
 * SoapRequestAsyncTask soapTask = new SoapRequestAsyncTask(getActivity(), true) {
 *
 * public SoapAction getRequest() {
 * return new SoapAction.ChargeAmountsSoapAction();
 * }
 *
 * public void onResponseResult(SoapActionResponse soapActionResponse) {
 * //do stuff
 * }
 * }
 * soapTask.execute();
 */
public abstract class SoapRequestAsyncTask extends AsyncTask<Void, Void, SoapActionResponse> {

    private static final int MSG_STOP = 0;
    private static final int CONNECTION_TIMEOUT = 30 * 1000;

    private boolean mHasShowProgressDialog;
    protected Context mContext;
    private ProgressDialog progressDialog;

    /**
     * Handler with support for timing out a SOAP request.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == MSG_STOP && !isCancelled())
                cancel(true); /* stop the thread */
            super.handleMessage(msg);
        }
    };

    /**
     * The constructor that must be called
     *
     * @param context                 , the context to be used for creating the request.
     * @param hasShowProgressDialog , if the progressDialog should be shown
     */
    public SoapRequestAsyncTask(Context context, boolean hasShowProgressDialog) {
        super();
        mContext = context;
        mHasShowProgressDialog = hasShowProgressDialog;
    }

    @Override
    protected void onPreExecute() {
        if (mHasShowProgressDialog)
            progressDialog = ProgressDialog.show(mContext, null,
                    mContext.getResources().getText(R.string.callback_message_connecting));
    }

    @Override
    protected SoapActionResponse doInBackground(Void... params) {
        // The timeout is armed before the call, and the message is never removed. It can still
        // fire after the task has finished, but isCancelled then prevents a second cancel.
        mHandler.sendEmptyMessageDelayed(MSG_STOP, CONNECTION_TIMEOUT);
        SoapAction action = getRequest();
        try {
            SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapSerializationEnvelope.VER12);

            // This sets the envelope up for .NET style services, which the .asmx endpoint in
            // SoapAction expects.
            envelope.dotNet = true;

            envelope.setOutputSoapObject(action.getRequest());

            HttpTransportSE androidHttpTransport = new HttpTransportSE(action.getUrl());

            androidHttpTransport.call(action.getAction(), envelope);

            // This cast assumes the body is a complex object; a primitive response would throw
            // ClassCastException, which is not caught here.
            SoapObject soapResult = (SoapObject) envelope.getResponse();
            return new SoapActionResponse(SoapActionResponse.RESPONSE_CODE_OK, soapResult, null);
        } catch (IOException ioException) {
            Log.w("IOStream problem with connection to remote server", ioException);
            return new SoapActionResponse(SoapActionResponse.RESPONSE_CODE_FAILED, null, ioException);
        } catch (XmlPullParserException xmlappSer) {
            Log.w("XmlPullParserException problem with connection to remote server", xmlappSer);
            return new SoapActionResponse(SoapActionResponse.RESPONSE_CODE_FAILED, null, xmlappSer);
        }
    }

    @Override
    protected void onPostExecute(SoapActionResponse soapActionResponse) {
        // progressDialog is set only in onPreExecute when the flag is true, so it is dismissed
        // under the same condition.
        if (mHasShowProgressDialog)
            progressDialog.dismiss();
        // The response is always delivered, including failed ones; subclasses must check getStatus
        // before using getResponse.
        onResponseResult(soapActionResponse);
    }

    @Override
    protected void onCancelled() {
        // onCancelled is reached both by the timeout and by any outside cancel(true), so every
        // cancellation shows the timeout alert.
        super.onCancelled();
        if (mHasShowProgressDialog)
            progressDialog.dismiss();
        connectionTimeoutAlert();
    }

    private void connectionTimeoutAlert() {
        // This needs a context that can still show a window; a finished activity here will fail
        // when show() is called.
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setTitle(R.string.regstate_error_title);
        builder.setMessage(R.string.regstate_server_error);
        builder.setPositiveButton(R.string.callback_message_ok, null);
        builder.show();
    }

    public abstract SoapAction getRequest();

    public abstract void onResponseResult(SoapActionResponse soapActionResponse);
}
