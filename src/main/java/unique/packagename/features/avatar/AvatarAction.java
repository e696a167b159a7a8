/*
 * Describes one POST request to the avatar endpoint: upload, delete, download or timestamp check,
 * chosen by the type that the static factories set. The HTTP layer reads the URL, headers, method
 * and multipart body from it, then hands the raw response string back to getActionResponse. The
 * multipart fields combine the stored account credentials, the action name, an optional login and
 * optional JPEG bytes.
 */
package unique.packagename.features.avatar;

import android.content.Context;
import android.util.Base64;

import com.jalvatra.settings.Settings;

import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MultipartEntityBuilder;

import unique.packagename.VippieApplication;
import unique.packagename.http.HttpActionResponse;
import unique.packagename.http.IHttpAction;

public class AvatarAction implements IHttpAction {

	public static enum TYPE {
		add, // upload
		del, // remove
		get, //download
		check // timestamps
	}

	//TODO: set from constructor, not from changable setter
	private byte[] mAvatarBytes;
	private Context mContext;
	private String mLogin;

	private static final String SUFIX_URL = "/avatar.ashx";
	//TODO: set from constructor, not from changable setter
	private AvatarAction.TYPE mType;

	/**
	 * Only the upload action carries bytes; the other factories leave them null, so no file part
	 * is sent.
	 */
	public static AvatarAction getUploadAction(String myLogin, byte[] avatarAsByte, Context context) {
		AvatarAction action = new AvatarAction(myLogin, context);
		action.setAvatarBytes(avatarAsByte);
		action.setType(TYPE.add);

		return action;
	}

	public static AvatarAction getDownloadAction(String myLogin, Context context) {
		AvatarAction action = new AvatarAction(myLogin, context);
		action.setType(TYPE.get);
		return action;
	}

	public static AvatarAction getRemoveAction(String myLogin, Context context) {
		AvatarAction action = new AvatarAction(myLogin, context);
		action.setType(TYPE.del); //delete
		return action;
	}

	/**
	 * Passes a null login, so the request body omits the av field.
	 */
	public static AvatarAction getTimestamps(Context context) {
		AvatarAction action = new AvatarAction(null, context);
		action.setType(TYPE.check);
		return action;
	}

	/**
	 * Leaves the type null, so callers using this constructor must call setType before
	 * getRequestBody, which reads mType.name() unconditionally.
	 */
	public AvatarAction(String login, Context context) {
		mLogin = login;
		mContext = context;
	}

	@Override
	public String getUrl() {
		return VippieApplication.getWAServersProvider().createUri(SUFIX_URL);
	}

	@Override
	public HttpActionResponse getActionResponse(String stringResult, Map<String, String> headers) {
		// Wraps the raw response text as an OK result with a single element, without inspecting
		// it.
		return new HttpActionResponse(HttpActionResponse.Status.OK, new String[]{stringResult});
	}

	@Override
	public HttpEntity getRequestBody() {
		MultipartEntityBuilder builder = MultipartEntityBuilder.create();

		Settings settings = VippieApplication.getSettings();

		builder.addTextBody("l", settings.getUserName());
		builder.addTextBody("p", settings.getPassword()); //TODO: getPassword or getSIPPassword

		//AvatarLib:Uploader GET/DEL/ADD
		builder.addTextBody("a", mType.name());

		//AvatarLib:Uploader myLogin
		if (mLogin != null) {
			builder.addTextBody("av", mLogin);
		}

		if (mAvatarBytes != null) {
			// The file part is always labelled image/jpeg with a fixed file name, whatever the
			// bytes actually hold.
			builder.addBinaryBody("datafile", mAvatarBytes, ContentType.create("image/jpeg"), "VippieAvatar123.jpg");
		}

		return builder.build();
	}

	@Override
	public HttpMethod getHttpMethod() {
		return HttpMethod.POST;
	}

	@Override
	public Map<String, String> getHeaders(Context context) {
		Map<String, String> headers = new HashMap<String, String>();
		// Builds a Basic authorization value from a fixed credential string, Base64-encoded
		// without line breaks. A fresh map is made on each call, and the context argument is not
		// used.
		headers.put("Authorization", "Basic " + Base64.encodeToString("YOUR_USER:YOUR_PASSWORD".getBytes(), Base64.NO_WRAP));
		return headers;
	}

	public void setAvatarBytes(byte[] mAvatarBytes) {
		this.mAvatarBytes = mAvatarBytes;
	}

	public void setType(AvatarAction.TYPE mType) {
		this.mType = mType;
	}
}
