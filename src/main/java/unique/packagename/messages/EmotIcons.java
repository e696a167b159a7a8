/*
 * Maps textual emoticons to drawable resource ids, and builds one regex that finds any of them in
 * message text. Each Entry quotes its string as a literal pattern and compiles it. The static
 * initializers then build a string-to-id map for lookup and join all entry patterns into
 * ALL_EMOT_STRINGS_PATTERN, which captures the whole match in group 1. Callers can find matches
 * with the pattern and resolve each matched string through getEmotIconResId.
 */
package unique.packagename.messages;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import unique.packagename.R;

public class EmotIcons {
	/**
	 * Several strings can share one drawable, for example ":-)" and ":)". In the combined pattern,
	 * alternatives are tried in this array's order at each position, so the earlier entry wins
	 * when two could match at the same start.
	 */
	private static final Entry[] sEmotIcons = {
		new Entry("<lol>", R.drawable.ic_emot_1),
		new Entry("<LOL>", R.drawable.ic_emot_1),
		new Entry(";-)", R.drawable.ic_emot_2),
		new Entry(";)", R.drawable.ic_emot_2),
		new Entry("8-)", R.drawable.ic_emot_3),
		new Entry("8)", R.drawable.ic_emot_3),
		new Entry("<bigeyes>", R.drawable.ic_emot_3),
		new Entry(";-P", R.drawable.ic_emot_4),
		new Entry(";P", R.drawable.ic_emot_4),
		new Entry(";-p", R.drawable.ic_emot_4),
		new Entry(";p", R.drawable.ic_emot_4),
		new Entry(";-D", R.drawable.ic_emot_5),
		new Entry(";D", R.drawable.ic_emot_5),
		new Entry(";-d", R.drawable.ic_emot_5),
		new Entry(";d", R.drawable.ic_emot_5),
		new Entry("B-|", R.drawable.ic_emot_6),
		new Entry("B|", R.drawable.ic_emot_6),
		new Entry("B-D", R.drawable.ic_emot_7),
		new Entry("BD", R.drawable.ic_emot_7),
		new Entry(":-o", R.drawable.ic_emot_8),
		new Entry(":o", R.drawable.ic_emot_8),
		new Entry(":-O", R.drawable.ic_emot_8),
		new Entry(":O", R.drawable.ic_emot_8),
		new Entry("O.o", R.drawable.ic_emot_9),
		new Entry("o.O", R.drawable.ic_emot_9),
		new Entry("X-D", R.drawable.ic_emot_10),
		new Entry("XD", R.drawable.ic_emot_10),
		new Entry("x-D", R.drawable.ic_emot_10),
		new Entry("xD", R.drawable.ic_emot_10),
		new Entry(":-*", R.drawable.ic_emot_11),
		new Entry(":*", R.drawable.ic_emot_11),
		new Entry(":-@", R.drawable.ic_emot_12),
		new Entry(":@", R.drawable.ic_emot_12),
		new Entry("<love>", R.drawable.ic_emot_13),
		new Entry("($)", R.drawable.ic_emot_14),
		new Entry("<dollars>", R.drawable.ic_emot_14),
		new Entry("(*)", R.drawable.ic_emot_15),
		new Entry("<stars>", R.drawable.ic_emot_15),
		new Entry(">:o", R.drawable.ic_emot_16),
		new Entry(">:-o", R.drawable.ic_emot_16),
		new Entry(">:O", R.drawable.ic_emot_16),
		new Entry(">:-O", R.drawable.ic_emot_16),
		new Entry("B->", R.drawable.ic_emot_17),
		new Entry("B>", R.drawable.ic_emot_17),
		new Entry("=P", R.drawable.ic_emot_18),
		new Entry("=p", R.drawable.ic_emot_18),
		new Entry("<3", R.drawable.ic_emot_19),
		new Entry("<hearts>", R.drawable.ic_emot_19),
		new Entry(":-)", R.drawable.ic_emot_20),
		new Entry(":)", R.drawable.ic_emot_20),
		new Entry("<omg>", R.drawable.ic_emot_21),
		new Entry(":-(", R.drawable.ic_emot_22),
		new Entry(":(", R.drawable.ic_emot_22),
		new Entry("<smoking>", R.drawable.ic_emot_23),
		new Entry(":'-(", R.drawable.ic_emot_24),
		new Entry(":'(", R.drawable.ic_emot_24),
		new Entry(":-x", R.drawable.ic_emot_25),
		new Entry(":x", R.drawable.ic_emot_25),
		new Entry(":-X", R.drawable.ic_emot_25),
		new Entry(":X", R.drawable.ic_emot_25),
		new Entry("=D", R.drawable.ic_emot_26),
		new Entry(">:-)", R.drawable.ic_emot_27),
		new Entry(">:)", R.drawable.ic_emot_27),
		new Entry(":-|", R.drawable.ic_emot_28),
		new Entry(":|", R.drawable.ic_emot_28),
		new Entry(":-P", R.drawable.ic_emot_29),
		new Entry(":P", R.drawable.ic_emot_29),
		new Entry(":-p", R.drawable.ic_emot_29),
		new Entry(":p", R.drawable.ic_emot_29),
		new Entry("8-*", R.drawable.ic_emot_30),
		new Entry("8*", R.drawable.ic_emot_30),
		new Entry("<search>", R.drawable.ic_emot_31),
		new Entry("B-)", R.drawable.ic_emot_32),
		new Entry("B)", R.drawable.ic_emot_32),
		new Entry(":-<", R.drawable.ic_emot_33),
		new Entry(":<", R.drawable.ic_emot_33),
		new Entry(">:-D", R.drawable.ic_emot_34),
		new Entry(">:D", R.drawable.ic_emot_34),
		new Entry(":-D", R.drawable.ic_emot_35),
		new Entry(":D", R.drawable.ic_emot_35),
		new Entry("<ayfkm>", R.drawable.ic_emot_36),
		new Entry("$-D", R.drawable.ic_emot_37),
		new Entry("$D", R.drawable.ic_emot_37),
		new Entry("|-O", R.drawable.ic_emot_38),
		new Entry("|O", R.drawable.ic_emot_38),
		new Entry("<tired>", R.drawable.ic_emot_38),
		new Entry(":->", R.drawable.ic_emot_39),
		new Entry(":>", R.drawable.ic_emot_39),
		new Entry("<mustache>", R.drawable.ic_emot_40),
		new Entry("<santa>", R.drawable.ic_emot_41),
		new Entry("x_x", R.drawable.ic_emot_42),
		new Entry("<dead>", R.drawable.ic_emot_42),
		new Entry("<reindeer>", R.drawable.ic_emot_43),
		new Entry(":-F", R.drawable.ic_emot_44),
		new Entry(":F", R.drawable.ic_emot_44),
		new Entry("O:-)", R.drawable.ic_emot_45),
		new Entry("O:)", R.drawable.ic_emot_45),
		new Entry("<sweat>", R.drawable.ic_emot_46),
		new Entry(":-]", R.drawable.ic_emot_47),
		new Entry(":]", R.drawable.ic_emot_47),
		new Entry("<clover>", R.drawable.ic_emot_48),
		new Entry("<sun>", R.drawable.ic_emot_49),
		new Entry("<flower>", R.drawable.ic_emot_50),
		new Entry("<bear>", R.drawable.ic_emot_51),
		new Entry("<clown>", R.drawable.ic_emot_52)
	};
	
	/**
	 * These initializers read sEmotIcons, so they must stay declared after the array. Static
	 * fields initialize in textual order, and moving them above it would leave the array null
	 * during class setup.
	 */
	private static final Map<String, Integer> EMOT_STRING_MAPPINGS = createEmotStringsMapping();
	public static final Pattern ALL_EMOT_STRINGS_PATTERN = createAllEmotStringsPattern();
	
	private static Map<String, Integer> createEmotStringsMapping() {
		// If a string appeared twice in the table, put would keep the later entry's resource id.
		Map<String, Integer> map = new HashMap<String, Integer>(sEmotIcons.length);
		for (Entry entry : sEmotIcons) {
			map.put(entry.emotString(), entry.iconResId());
		}
		return map;
	}

	private static Pattern createAllEmotStringsPattern() {
		// 512 is only the starting capacity, and the buffer grows as the alternation is appended.
		StringBuffer sb = new StringBuffer(512);
		sb.append("(");
		final int N = sEmotIcons.length;
		int n = 0;
		for (n = 0; n <= N-1; n++) {
			// Each entry is wrapped in a non-capturing group so its own alternations or lookbehind
			// stay scoped to it. Only the outer parentheses added above and below create group 1.
			sb.append(String.format("(?:%s)", sEmotIcons[n].regexPattern().pattern()));
			if (n < N-1) {
				sb.append("|");
			}
		}
		sb.append(")");
		return Pattern.compile(sb.toString());
	}
	
	/**
	 * Strings not in the table throw IllegalArgumentException rather than returning a sentinel id,
	 * so callers must pass exact matched text or catch the exception.
	 */
	public static synchronized int getEmotIconResId(String emotString) {
		if (EMOT_STRING_MAPPINGS.containsKey(emotString)) {
			return EMOT_STRING_MAPPINGS.get(emotString);
		} 
		throw new IllegalArgumentException("Icon not found for emot string: " + emotString);
	}
	
	public static synchronized Entry[] getEmotIcons() {
		// Returns the internal array itself, so a caller that writes into it changes the table
		// every other caller sees.
		return sEmotIcons;
	}
	
	public static class Entry {
		private String mEmotString;
		private int mEmotIconResId;
		private Pattern mRegexPattern;

		public Entry(String emotString, int emotIconResId) {
			// \Q...\E makes characters such as ")", "*", "|" and "$" match literally instead of
			// acting as regex operators.
			this(emotString, emotIconResId, String.format("\\Q%s\\E", emotString));
		}
		
		public Entry(String emotString, int emotIconResId, String regexPattern) {
			mEmotString = emotString;
			mEmotIconResId = emotIconResId;
			// The lookbehind is added only for strings that begin with ":". Entries like ">:o" or
			// "O:-)" keep their plain pattern.
			mRegexPattern = Pattern.compile(needMailtoFix(emotString) ? applyMailtoFix(regexPattern) : regexPattern);
		}
		
		public String emotString() { return mEmotString; }
		public int iconResId() { return mEmotIconResId; }
		
		public String toString() { return mEmotString; }
		
		public Pattern regexPattern() { return mRegexPattern; }
		
		private boolean needMailtoFix(String emotStr) {
			return emotStr.startsWith(":");
		}
		
		// Puts a negative lookbehind before the quoted emot string so "mailto:" is not matched as an emoticon
		private String applyMailtoFix(String strPattern) {
			String fixedPattern = strPattern;
			// For the default quoted form "\Q:-)\E", the first ":" is at index 2, so insertAt - 2
			// = 0 and the result is "(?<!mailto)\Q:-)\E". If a custom pattern has its first ":"
			// before index 2, nothing is inserted.
			int insertAt = fixedPattern.indexOf(":");
			if ((insertAt - 2) >= 0) {
				StringBuilder sb = new StringBuilder(fixedPattern);
				sb.insert(insertAt - 2, "(?<!mailto)");
				fixedPattern = sb.toString();
			}
			return fixedPattern;
		}
	}
}
