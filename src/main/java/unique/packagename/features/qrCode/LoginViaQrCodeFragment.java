/*
 * Shows a web-login screen with a scan button, a log-out button and an info line with the web
 * address in bold. The scan button opens the barcode reader through BarcodeHelper, set to read
 * only QR codes, use autofocus and show a hint. The reader's result comes back to this fragment's
 * onActivityResult. The scanned text is then passed to QrLoginConnector, which posts it to the
 * server on its own thread. Nothing from that request is reported back to this screen.
 */
package unique.packagename.features.qrCode;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.samples.vision.barcodereader.BarcodeHelper;

import unique.packagename.R;
import unique.packagename.VippieFragment;

public class LoginViaQrCodeFragment extends VippieFragment implements View.OnClickListener {

    /**
     * Passed to withQROnly in doQrScan so the reader accepts only QR codes.
     */
    private static final boolean QR_CODE_ONLY = true;

    private View mScanCode;
    private View mLogOut;
    private TextView mConnectText;

    /**
     * Passed to withAutoFocus in doQrScan.
     */
    private static final boolean USE_FOCUS = true;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.login_via_qr_code_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        // The order matters: initWidgets fills the view fields that setupWidgets and setupOnClicks
        // then use, so calling them first would dereference null fields.
        super.onViewCreated(view, savedInstanceState);
        initWidgets(view);
        setupWidgets();
        setupOnClicks();
    }

    private void setupOnClicks() {
        mScanCode.setOnClickListener(this);
        mLogOut.setOnClickListener(this);
    }

    private void initWidgets(View view) {
        mScanCode = view.findViewById(R.id.web_scan_qr);
        mLogOut = view.findViewById(R.id.web_log_out);
        mConnectText = (TextView) view.findViewById(R.id.web_connect_text);

    }

    private void setupWidgets() {
        // Html.fromHtml turns the <b> tags into bold text instead of showing them literally.
        mConnectText.setText(Html.fromHtml(buildInfoMsg()));
    }

    @NonNull
    private String buildInfoMsg() {
        return getString(R.string.web_connect) + " " + "<b>" + "https://web.provider.example/QrLogin " + "</b>";
    }

    @NonNull
    private String buildQRInfoMsg() {
        // This text is shown inside the scanner screen through withInfo, not in this fragment's
        // layout.
        return getString(R.string.web_qr_msg_start) + " " + "<b>" + "https://web.provider.example/QrLogin " + "</b>" + " " + getString(R.string.web_qr_msg_end);
    }

    @Override
    public String getName(Context context) {
        return context.getString(R.string.web_title);
    }

    @Override
    public void onClick(View v) {
        // Clicks are dispatched by view id, and any id other than the two buttons is ignored.
        switch (v.getId()) {
            case R.id.web_scan_qr:
                doQrScan();
                break;
            case R.id.web_log_out:
                doLogOut();
                break;
        }
    }

    private void doLogOut() {

    }

    /**
     * The builder gets this fragment rather than its activity.
     */
    private void doQrScan() {
        // result is delivered back to this fragment's onActivityResult
        new BarcodeHelper.Builder(this)
                .withAutoFocus(USE_FOCUS)
                .withQROnly(QR_CODE_ONLY)
                .withInfo(buildQRInfoMsg())
                .build()
                .startBarCodeForResult();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        /**
         * handle returned result
         */
        BarcodeHelper.BarcodeWrapper result = BarcodeHelper.handleResult(requestCode, resultCode, data);
        // isHandled false means the result belongs to some other request, so only then is it
        // handed to the superclass. A handled result without a barcode is dropped.
        if (result.isHandled()) {
            if (result.hasBarcode()) {
                // send the scanned code to the server
                final String codeString = result.getBarcode().displayValue;
                // sendQRCode returns at once and the request runs on a background thread, so the
                // UI thread never waits on the network.
                new QrLoginConnector().sendQRCode(codeString);
            }
        } else {
            // not a barcode result, pass it on
            super.onActivityResult(requestCode, resultCode, data);
        }
    }



}
