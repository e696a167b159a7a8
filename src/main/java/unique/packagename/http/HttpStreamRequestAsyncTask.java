/*
 * Overrides parseResponse of HttpRequestAsyncTask to return raw bytes instead of text. A 200 reply
 * yields OK with the full body, a 404 yields OK with a null payload, and any other status yields
 * FAIL. Callers must therefore treat a null payload on OK as absent content.
 */
package unique.packagename.http;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;

public class HttpStreamRequestAsyncTask extends HttpRequestAsyncTask {
	public static final String TAG = "HttpStreamRequestAsy";
	
	public HttpStreamRequestAsyncTask(Context context) {
		super(context);
	}

	@Override
	protected HttpActionResponse parseResponse(String url, IHttpAction action, HttpResponse res) throws IOException
	{
		int statusCode = res.getStatusLine().getStatusCode();
		String.format("Action Url:%s|Status:%s|ResponseStreamLength:%s", url, statusCode, res.getEntity().getContentLength());
		switch (statusCode) {
		case HttpStatus.SC_OK:
			return new HttpActionResponse(HttpActionResponse.Status.OK, flushStreamToByteArray(res.getEntity().getContent()));
		case HttpStatus.SC_NOT_FOUND:
			return new HttpActionResponse(HttpActionResponse.Status.OK, null);
		default:
			return new HttpActionResponse(HttpActionResponse.Status.FAIL, null);
		}
	}
	
	/**
	 * Copies in 1024-byte chunks until read returns -1, so a 2500-byte body takes reads of 1024,
	 * 1024 and 452 bytes. Closing the buffered stream also closes the entity stream.
	 */
	private byte[] flushStreamToByteArray(InputStream is) throws IOException
	{
		BufferedInputStream bs = new BufferedInputStream(is);
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		byte[] buffer = new byte[1024];
		int bytesRead;

		while ((bytesRead = bs.read(buffer)) != -1) {
			bos.write(buffer, 0, bytesRead);
		}
		bos.flush();
		bos.close();
		bs.close();

		return bos.toByteArray();
	}	
}
