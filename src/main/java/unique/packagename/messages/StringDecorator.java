/*
 * Turns inline markup into styled text: *bold*, _italic_ and ~strike~ around a word. The marker
 * positions for each style are found by regex, merged and sorted by index. Each marker character
 * is then removed and later positions are shifted left, and consecutive markers of one style are
 * paired into spans. The CharSequence overload keeps existing spans through a
 * SpannableStringBuilder; the String overload always returns a SpannableString.
 */
package unique.packagename.messages;

import android.graphics.Typeface;
import android.support.annotation.NonNull;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.StrikethroughSpan;
import android.text.style.StyleSpan;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StringDecorator {

    /**
     * An opening marker must sit at the start or after whitespace, and the closing marker must
     * follow a non-space character; in "a *hi*" the match is " *hi*", while "a*hi*" has none.
     */
    private static final String TAG_REGEX = "(?:^|\\s)%s(.*?\\S)%s";
    public static CharSequence getDecoratedString(CharSequence tempContent) {
        if (canBeDecorated(tempContent.toString())) {
            List<SpanInfo> spansInfoList = getDecorationSpansInfoList(tempContent.toString());
            tempContent = trimDecorationTagsAndAdjustSpans(tempContent, spansInfoList);
            if(!spansInfoList.isEmpty()) {
                SpannableString spanString = new SpannableString(tempContent);
                applySpans(spansInfoList, spanString);
                return spanString;
            } else {
                return tempContent;
            }
        } else {
            return tempContent;
        }
    }

    public static CharSequence getDecoratedString(String text) {
        SpannableString spanString = new SpannableString(text);
        if (canBeDecorated(text)) {
            List<SpanInfo> spansInfoList = getDecorationSpansInfoList(text);
            spanString = new SpannableString(trimDecorationTagsAndAdjustSpans(text, spansInfoList));
            if(!spansInfoList.isEmpty()) {
                applySpans(spansInfoList, spanString);
            }
        }
        return spanString;
    }

    @NonNull
    public static String trimDecorationTagsAndAdjustSpans(String content, List<SpanInfo> spansInfoList) {
        int idx = 0;
        StringBuilder builder = new StringBuilder();
        for(int i = 0; i < spansInfoList.size(); i++) {
            SpanInfo spanInfo = spansInfoList.get(i);
            builder.append(content.substring(idx, spanInfo.index));
            idx = spanInfo.index + 1;
            spanInfo.index -= i;
        }
        if(spansInfoList.size() > 0) {
            builder.append(content.substring(idx, content.length()));
        }
        return builder.toString();
    }

    @NonNull
    public static CharSequence trimDecorationTagsAndAdjustSpans(CharSequence content, List<SpanInfo> spansInfoList) {
        int idx = 0;
        SpannableStringBuilder builder = new SpannableStringBuilder();
        for(int i = 0; i < spansInfoList.size(); i++) {
            SpanInfo spanInfo = spansInfoList.get(i);
            builder.append(content.subSequence(idx, spanInfo.index));
            idx = spanInfo.index + 1;
            spanInfo.index -= i;
        }
        if(spansInfoList.size() > 0) {
            builder.append(content.subSequence(idx, content.length()));
        }
        return builder;
    }

    @NonNull
    public static List<SpanInfo> getDecorationSpansInfoList(String content) {
        List<SpanInfo> spansInfoList = new ArrayList<>();
        spansInfoList.addAll(getSpanInfosFortype(content, 0, SpanInfo.CHARACTER_BOLD));
        spansInfoList.addAll(getSpanInfosFortype(content, 1, SpanInfo.CHARACTER_ITALIC));
        spansInfoList.addAll(getSpanInfosFortype(content, 2, SpanInfo.CHARACTER_STRIKETHROUGH));
        // Sorting by index interleaves the three styles so trimming can walk the text once.
        Collections.sort(spansInfoList);
        return spansInfoList;
    }

    @NonNull
    public static void applySpans(List<SpanInfo> spanInfoList, Spannable spannableString) {
        SpanInfo boldSpanInfo = null;
        SpanInfo italicSpanInfo = null;
        SpanInfo strikeThroughSpanInfo = null;
        for (SpanInfo spanInfo : spanInfoList){
            switch (spanInfo.type){
                case SpanInfo.TYPE_BOLD:
                    if(boldSpanInfo != null) {
                        spannableString.setSpan(new StyleSpan(Typeface.BOLD), boldSpanInfo.index, spanInfo.index, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                        boldSpanInfo = null;
                    } else {
                        boldSpanInfo = spanInfo;
                    }
                    break;
                case SpanInfo.TYPE_ITALIC:
                    if(italicSpanInfo != null) {
                        spannableString.setSpan(new StyleSpan(Typeface.ITALIC), italicSpanInfo.index, spanInfo.index, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                        italicSpanInfo = null;
                    } else {
                        italicSpanInfo = spanInfo;
                    }
                    break;
                case SpanInfo.TYPE_STRIKETHROUGH:
                    if(strikeThroughSpanInfo != null) {
                        spannableString.setSpan(new StrikethroughSpan(), strikeThroughSpanInfo.index, spanInfo.index, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                        strikeThroughSpanInfo = null;
                    } else {
                        strikeThroughSpanInfo = spanInfo;
                    }
                    break;
            }
        }
    }

    @NonNull
    private static List<SpanInfo> getSpanInfosFortype(String content, int type, String tag){
        String regex = String.format(TAG_REGEX, tag, tag);
        List<SpanInfo> spanInfoList = new ArrayList<>();
        Matcher matcher = Pattern.compile(regex)
                .matcher(content);
        String lineSeparator = System.getProperty("line.separator");
        while (matcher.find()) {
            // matcher.start() is the whitespace before the marker, so +1 reaches the marker; a
            // match at the very start consumes no whitespace, and when the text begins with the
            // marker (the tag without its regex backslash) the index goes back to 0. The closing
            // marker is the last matched character.
            int start = matcher.start() + 1;
            if(start == 1 && content.startsWith(tag.replace("\\", "")))
                start--;
            spanInfoList.add(new SpanInfo(start, type, true));
            spanInfoList.add(new SpanInfo(matcher.end() - 1, type, false));
        }
        return spanInfoList;
    }

    public static class SpanInfo implements Comparable<SpanInfo>{
        /**
         * Type codes match the literal 0, 1 and 2 passed in getDecorationSpansInfoList.
         */
        static final int TYPE_BOLD = 0;
        static final int TYPE_ITALIC = 1;
        static final int TYPE_STRIKETHROUGH = 2;
        static final String CHARACTER_BOLD = "\\*";
        static final String CHARACTER_ITALIC = "_";
        static final String CHARACTER_STRIKETHROUGH = "~";

        int index = -1;
        int type;
        boolean isStart;

        public SpanInfo(int index, int type, boolean isStart) {
            this.index = index;
            this.type = type;
            this.isStart = isStart;
        }

        @Override
        public int compareTo(SpanInfo another) {
            // Orders by ascending index.
            if(another.index > index) {
                return -1;
            } else {
                return 1;
            }
        }
    }

    /**
     * True when any style has at least one matched pair, using the same regex that builds the span
     * list.
     */
    public static boolean canBeDecorated(String content) {
        return containsDecorationTag(content, SpanInfo.CHARACTER_BOLD) || containsDecorationTag(content, SpanInfo.CHARACTER_ITALIC) || containsDecorationTag(content, SpanInfo.CHARACTER_STRIKETHROUGH);
    }

    private static boolean containsDecorationTag(String content, String decorationTag) {
        return Pattern.compile(String.format(TAG_REGEX, decorationTag, decorationTag)).matcher(content).find();
    }
}
