/*
 * Parses a SIP NOTIFY carrying a multipart body into its SIP command plus an array of MIME-like
 * chunks, using the boundary parameter of the Content-Type header. Each chunk keeps its own header
 * map and body. Lookups by Content-ID go through the parsed chunks.
 */
package unique.packagename.rlmi;

import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class RlmiNotify {
	private SipCommand mSipCommand;
	private Chunk[] mChunks;
	
	private RlmiNotify(SipCommand command, Chunk[] chunks) {
		mSipCommand = command;
		mChunks = chunks;
	}
	
	public int getChunksCount() {
		return mChunks.length;
	}
	
	public Chunk getChunk(int index) {
		return mChunks[index];
	}
	
	public SipCommand getSipCommand() {
		return mSipCommand;
	}
	
	public static RlmiNotify parse(String xml) throws IOException {
		SipCommand command = SipCommand.parse(xml);
		String boundary = SipCommand.getParamValue(command.getHeaderValue("Content-Type"), "boundary");
		Chunk[] chunks = split(command.getBody(), boundary);
		return new RlmiNotify(command, chunks);		
	}
	
	private static Chunk[] split(String body, String boundary) {
		ArrayList<String> toParse = new ArrayList<String>(5);
		// Only boundaries followed by CRLF open a part; the closing form "--b--" is searched
		// separately.
		String delimiter = String.format("--%s\r\n", boundary);
		String endDelimiter = String.format("--%s--", boundary);
		int end = body.length() - 1;
		int start = 0;
		int nextStart = 0;			
		// Example with boundary "b" and body "--b\r\nA\r\n--b\r\nB\r\n--b--": parts are "A\r\n"
		// and "B\r\n". The next search starts at "--b--", finds no opening delimiter, and the loop
		// stops.
		while ((start = body.indexOf(delimiter, nextStart)) >= 0 && start < end) 
		{
			nextStart = body.indexOf(delimiter, start + 1);
			if (nextStart < 0) {
				// The last part ends at the closing delimiter; without one, that trailing part is
				// dropped.
				nextStart = body.indexOf(endDelimiter, start + 1);
				if (nextStart < 0) {
					break;
				}
			}
			
			// The part text excludes the opening delimiter but keeps the CRLF that precedes the
			// next delimiter.
			String value = body.substring(start + delimiter.length(), nextStart);
			toParse.add(value);						
		}

		Chunk[] chunks = new Chunk[toParse.size()];
		for (int i = 0; i < chunks.length; ++i) {
			try {
				// A chunk that throws IOException leaves a null slot at its index rather than
				// shrinking the array, so indices still match part order.
				chunks[i] = Chunk.parse(toParse.get(i));
			} catch (IOException e) {
				Log.w("Rlmi", "Cannot parse chunk", e);
			}
		}
		
		return chunks;
	}
	
	public Chunk getChunkById(String id) {
		// Null slots left by a failed chunk parse are skipped here.
		for (Chunk chunk : mChunks) {
			if (chunk != null && id.equals(chunk.getContentId())) {
				return chunk;
			}
		}
		
		return null;
	}
	
	public static class Chunk {
		private Map<String, SipCommand.Header> mHeaders;
		private String mBody;
		
		public Chunk(Map<String, SipCommand.Header> headers, String body) {
			mHeaders = headers;
			mBody = body;
		}
		
		public String getContentType() {
			return mHeaders.get("Content-Type").getValue();
		}
		
		public String getContentId() {
			SipCommand.Header header = mHeaders.get("Content-ID");
			String val = header != null ? header.getValue() : null;
			if (val != null) {
				// Drops the first and last characters, the angle brackets around the id.
				return val.substring(1, val.length() - 1);
			} else {
				return null;
			}
		}
		
		public String getBody() {
			return mBody;
		}
		
		public static Chunk parse(String chunk) throws IOException {
			// Headers end at the first blank line (CRLF CRLF); those four characters belong to
			// neither headers nor body.
			int cut = chunk.indexOf("\r\n\r\n");
			String headers = chunk.substring(0, cut);
			String body = chunk.substring(cut + 4);
			
			Map<String, SipCommand.Header> headersMap = new HashMap<>();
			SipCommand.parseHeaders(headers, headersMap);
			
			return new Chunk(headersMap, body);
		}
	}
}
