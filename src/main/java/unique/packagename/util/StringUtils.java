/*
 * Static helpers with no shared state: emptiness checks, joining, MD5 hex, reading a stream, XML
 * escaping, percent-encoding of URLs and truncating a time to its day. The hex table serves both
 * md5, in lower case, and URL escaping, where it is upper-cased.
 */
package unique.packagename.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Calendar;

/**
 * String helpers shared by the HTTP, sync, presence and database code.
 */
public class StringUtils {

	private static final char[] HEX_DIGITS = "0123456789abcdef".toCharArray();

	/**
	 * Characters allowed unescaped in a URL: the unreserved and reserved sets, plus "%" so that
	 * escapes already present are kept.
	 */
	private static final String URL_LEGAL_CHARACTERS =
			"ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-._~:/?#[]@!$&'()*+,;=%";

	public static boolean isNullOrEmpty(String s) {
		return s == null || s.length() == 0;
	}

	/**
	 * Whitespace-only strings count as empty.
	 */
	public static boolean isNullOrEmptyWhenTrimmed(String s) {
		return s == null || s.trim().length() == 0;
	}

	public static String join(String separator, String... parts) {
		StringBuilder builder = new StringBuilder();
		// The separator goes only between parts. No parts give "", and a null part appends "null".
		for (int i = 0; i < parts.length; i++) {
			if (i > 0) {
				builder.append(separator);
			}
			builder.append(parts[i]);
		}
		return builder.toString();
	}

	/**
	 * Lower-case hex MD5 of the string's UTF-8 bytes.
	 */
	public static String md5(String s) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"));
			StringBuilder hex = new StringBuilder(digest.length * 2);
			for (byte b : digest) {
				// Masking with 0x0f strips the sign extension of negative bytes; e.g. byte 0xA5
				// gives 'a' then '5'.
				hex.append(HEX_DIGITS[(b >> 4) & 0x0f]).append(HEX_DIGITS[b & 0x0f]);
			}
			return hex.toString();
		} catch (NoSuchAlgorithmException e) {
			// Every Java platform must provide MD5 and UTF-8, so these checked exceptions are
			// rethrown unchecked instead of being declared.
			throw new IllegalStateException(e);
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Reads the stream to its end as UTF-8; the caller closes it.
	 */
	public static String convertStreamToString(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int read;
		while ((read = in.read(buffer)) != -1) {
			out.write(buffer, 0, read);
		}
		// Decoding once at the end keeps a multi-byte character intact even when it is split
		// across two reads.
		return out.toString("UTF-8");
	}

	/**
	 * Escapes the five XML special characters; null gives "".
	 */
	public static String escapeXml(String s) {
		if (s == null) {
			return "";
		}
		StringBuilder builder = new StringBuilder(s.length());
		// Each character is handled once, with no check for entities already present, so an input
		// of "&amp;" becomes "&amp;amp;".
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
			case '&':
				builder.append("&amp;");
				break;
			case '<':
				builder.append("&lt;");
				break;
			case '>':
				builder.append("&gt;");
				break;
			case '"':
				builder.append("&quot;");
				break;
			case '\'':
				builder.append("&apos;");
				break;
			default:
				builder.append(c);
			}
		}
		return builder.toString();
	}

	/**
	 * Percent-encodes (as UTF-8) every character a URL may not hold, such as spaces, "|" or
	 * non-ASCII letters, and leaves the rest of the URL as it is.
	 */
	public static String urlEscapingIllegalCharacters(String url) {
		if (url == null) {
			return null;
		}
		StringBuilder builder = new StringBuilder(url.length());
		for (int i = 0; i < url.length(); i++) {
			char c = url.charAt(i);
			// "%" counts as legal, so existing escapes such as "%20" pass through unchanged
			// instead of becoming "%2520".
			if (URL_LEGAL_CHARACTERS.indexOf(c) >= 0) {
				builder.append(c);
				continue;
			}
			// A surrogate pair is encoded as one code point. E.g. a space gives "%20", "é" gives
			// "%C3%A9", and an emoji gives its four UTF-8 bytes.
			int end = Character.isHighSurrogate(c) && i + 1 < url.length() ? i + 2 : i + 1;
			try {
				for (byte b : url.substring(i, end).getBytes("UTF-8")) {
					builder.append('%').append(Character.toUpperCase(HEX_DIGITS[(b >> 4) & 0x0f]))
							.append(Character.toUpperCase(HEX_DIGITS[b & 0x0f]));
				}
			} catch (UnsupportedEncodingException e) {
				throw new IllegalStateException(e);
			}
			// Skips the low surrogate that was already encoded, since the loop then adds one.
			i = end - 1;
		}
		return builder.toString();
	}

	/**
	 * The timestamp of local midnight starting the day of the given timestamp.
	 */
	public static long truncateToDate(long timestamp) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(timestamp);
		// Uses the default time zone, so 15:45 on some day becomes 00:00:00.000 of that same local
		// day.
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		return calendar.getTimeInMillis();
	}
}
