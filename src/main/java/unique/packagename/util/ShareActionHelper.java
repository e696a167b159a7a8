/*
 * Holds back a share until the SIP manager reports registration, and copies shared data from an
 * incoming intent into another intent. handleShareFromIntentIfProvided creates the progress dialog
 * and posts a message. The handler then checks registration: if registered, it dismisses the
 * dialog, calls onRegistered and detaches the SIP listener. Otherwise it shows the dialog and
 * attaches a listener, and a successful registration result posts the same message again.
 * extractDataFromStartIntent is static and works apart from this cycle.
 */
package unique.packagename.util;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.FileProvider;

import com.jalvatra.sip.ISipManager;
import com.jalvatra.util.Log;

import java.io.File;
import java.io.IOException;

import unique.packagename.VippieApplication;

public class ShareActionHelper {
	private static final int MSG_SHARE_ATTACHMENT = 9;
	private Context mContext;

	ProgressDialog progressDialog;
	
	public interface IShareActionHelper {
		void onRegistered();
	}
	
	private IShareActionHelper mListener;
	
	public ShareActionHelper(Context context, IShareActionHelper shareActionHelperListener) {
		mListener = shareActionHelperListener;
		mContext = context; 
	}
	
	/**
	 * The no-argument Handler binds to the looper of the thread that builds this helper, so the
	 * dialog and the listener callback run on that thread.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_SHARE_ATTACHMENT:
				try {	
					Log.d("ShareActionHelper handle attachment");
					// progressDialog is set here, because only handleShareFromIntentIfProvided
					// posts the first message and it creates the dialog before doing so.
					if (VippieApplication.getSipManager().isRegistered()) {
						Log.d("ShareActionHelper: register and ready to go!");
						progressDialog.dismiss();
						mListener.onRegistered();
						// Detaching the listener stops later registration results from posting
						// further messages.
						clean();
					} else {
						progressDialog.show();
						waitUntilRegistered();
					}
				} catch (Exception e) {
					// Any failure, including one thrown by the listener, ends the wait and hides
					// the dialog.
					Log.w("ShareActionHelper Error while handling attachment: ", e);
					clean();
				}
				break;
			}
		}
	};

	private void scheduleShareAttachmentAfterRegistration() {
		handler.sendEmptyMessage(MSG_SHARE_ATTACHMENT);
	}

	private void clean() {
		unregisterSipManagerListener();
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
	}

	public void handleShareFromIntentIfProvided(Intent startIntent) {
		if (isActionShareForIntent(startIntent)) {
			Log.d("ShareActionHelper: handleShareFromIntentIfProvided");
			progressDialog = new ProgressDialog(mContext);
			progressDialog.setTitle("Waiting for registration");
			scheduleShareAttachmentAfterRegistration();
		}
	}
	
	public static boolean isActionShareForIntent(Intent startIntent) {
		String action = startIntent.getAction();
		startIntent.getType();
		return Intent.ACTION_SEND.equals(action) || Intent.ACTION_SEND_MULTIPLE.equals(action);
	}

	private void waitUntilRegistered() {
		Log.d("ShareActionHelper waiting until register");
		registerSipManagerListener();
		// Checks again after attaching the listener, because registration may have finished before
		// the listener was attached.
		if (VippieApplication.getSipManager().isRegistered()) {
			scheduleShareAttachmentAfterRegistration();
		}
	}

	private void registerSipManagerListener() {
		VippieApplication.getSipManager().registerListener(sipManagerListener);
	}

	private void unregisterSipManagerListener() {
		VippieApplication.getSipManager().unregisterListener(sipManagerListener);
	}

	private ISipManager.SipManagerListener sipManagerListener = new ISipManager.SipManagerListener() {
		
		@Override
		public void onRegistrationStarted(ISipManager manager) {}
		
		@Override
		public void onReady(ISipManager manager) {}
		
		@Override
		public void onRegistrationResult(ISipManager manager, int statusCode, int registrationState, String statusText) {
			// For example, status 200 with state 0 counts as registered and reposts the message,
			// while status 403 only logs and keeps waiting.
			boolean registered = statusCode == 200 && registrationState != 200;
			if(!registered) {
				 Log.d("ShareActionHelper: share failed");
				 return;
			 }
			scheduleShareAttachmentAfterRegistration();
		}
		
		@Override
		public void onOpen(ISipManager manager) {}
		
		@Override
		public void onClose(ISipManager manager) {}
		
		@Override
		public void onAccounts(ISipManager manager) {}
	};

	/**
	 * The type and action are always copied, even when the action is null or is neither send
	 * action.
	 */
	public static void extractDataFromStartIntent(Intent startIntent, Intent targetIntent, Context context) {
		String action = startIntent.getAction();
		String type = startIntent.getType();
		if(action != null) { 
			if(action.equals(Intent.ACTION_SEND)) {
				Uri path = startIntent.getParcelableExtra(Intent.EXTRA_STREAM);
				// plain text shares carry no stream; fall back to the text extra below
				File sharedFile = path != null ? new File(path.getPath()) : null;
				// Files inside the app's own data directory are not exposed. In that case uri
				// stays null and the text extra is used instead. A path outside that directory
				// becomes a content URI under a fixed provider authority.
				Uri uri = sharedFile != null && !isInsideAppDataDir(context, sharedFile)
						? FileProvider.getUriForFile(context, "com.dalromex.whizxpress.provider", sharedFile)
						: null;
				targetIntent.putExtra(Intent.EXTRA_STREAM, uri);  
				Log.d("ShareActionHelper: uri: " + uri);
				if(uri == null) {
					String dataString = startIntent.getExtras().getString(Intent.EXTRA_TEXT);
					targetIntent.putExtra(Intent.EXTRA_TEXT, dataString);
					Log.d("ShareActionHelper: string: " + dataString);
				}
			} else if(action.equals(Intent.ACTION_SEND_MULTIPLE)) {
				// Multiple streams are passed on as they are, with no FileProvider conversion.
				targetIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, startIntent.getParcelableArrayListExtra(Intent.EXTRA_STREAM));
			}
		}
		targetIntent.setType(type);
		targetIntent.setAction(action);
	}

	/**
	 * Compares canonical paths, so ".." segments and symlinks are resolved first. Adding the
	 * separator keeps a sibling such as "/data/data/appx" from matching "/data/data/app". An
	 * IOException counts as inside.
	 */
	private static boolean isInsideAppDataDir(Context context, File file) {
		try {
			String dataDir = new File(context.getApplicationInfo().dataDir).getCanonicalPath();
			String filePath = file.getCanonicalPath();
			return filePath.equals(dataDir) || filePath.startsWith(dataDir + File.separator);
		} catch (IOException e) {
			return true;
		}
	}
	
}
