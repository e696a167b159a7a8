/*
 * Turns an attachment type code into preview text: an emoji character, a space, and either a
 * localized label or a caption from the caller. A static table built when the class loads maps
 * each code to a code point and a string resource. Both getContent methods return null for codes
 * not in the table.
 */
package unique.packagename.util;

import android.content.Context;

import java.util.LinkedHashMap;

import unique.packagename.R;

public final class EmojiMap {

	/**
	 * Keys are the type codes 1 to 6. Lookups are by key only, so the insertion order does not
	 * matter.
	 */
	static final LinkedHashMap<Integer, EmojiMap> emojiMap = new LinkedHashMap<Integer, EmojiMap>();
	private int unicode;
	private int textId;

	static {		
		emojiMap.put(1, new EmojiMap(0x1F4CC, R.string.location_attachment));
		emojiMap.put(2, new EmojiMap(0x1F4F7, R.string.image_attachment));
		emojiMap.put(4, new EmojiMap(0x1F3B5, R.string.audio_attachment));
		emojiMap.put(3, new EmojiMap(0x1F4F9, R.string.video_attachment));
		emojiMap.put(6, new EmojiMap(0x1F4C4,  R.string.notification_file_attachment));
		emojiMap.put(5, new EmojiMap(0x1F464,  R.string.notification_vcard_attachment));

	}

	private EmojiMap(int unicode, int textId) {
		this.unicode = unicode;
		this.textId = textId;
	}

	private static LinkedHashMap<Integer, EmojiMap> getEmojiList() {
		return emojiMap;
	}

	public static String getContent(Context ctx, int type) {
		String content = null;
		if (getEmojiList().containsKey(type)) {
			final EmojiMap mapEmoji = getEmojiList().get(type);
			// Character.toChars is needed because these code points lie above 0xFFFF and must
			// become a surrogate pair of two chars.
			final String stringEmoji = new String(Character.toChars(mapEmoji.unicode));
			content = stringEmoji + " " + ctx.getString(mapEmoji.textId);
		}
		return content;
	}
	
	public static String getContent(int type, String caption) {
		String content = null;
		if (getEmojiList().containsKey(type)) {
			final EmojiMap mapEmoji = getEmojiList().get(type);
			final String stringEmoji = new String(Character.toChars(mapEmoji.unicode));
			content = stringEmoji + " " + caption;
		}
		return content;
	}

}
