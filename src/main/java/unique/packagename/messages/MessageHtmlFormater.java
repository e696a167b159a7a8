/*
 * Builds HTML for a message body in two passes: findLinks collects web, e-mail and phone matches
 * and drops overlapping ones, then formatAsHtml walks the text. It emits an anchor for each kept
 * match and passes the stretches between matches through appendWithEmotIcons. Every piece of text
 * and every attribute value goes through escape, so the result only contains the tags written
 * here. The class keeps no state; all methods are static.
 */
package unique.packagename.messages;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Turns a plain message body into the HTML that the message rows hand to Html.fromHtml: links,
 * e-mail addresses and phone numbers become anchors, emoticon strings become img tags whose
 * source is the emoticon string itself (EmotIconsImageGetter resolves it), everything else is
 * escaped and line breaks become br tags.
 */
public class MessageHtmlFormater {

    /**
     * A web address starting with a scheme (http, https, ftp) or with "www.". Group 1 is the whole
     * address; LinkEventData stores it as the link of the message. Trailing punctuation is left out,
     * so "see www.example.com." yields "www.example.com".
     */
    public static final Pattern WEB_URL_PATTERN = Pattern.compile(
            "((?:(?:https?|ftp)://|www\\.)[\\w\\-]+(?:\\.[\\w\\-]+)*(?::\\d{1,5})?"
                    + "(?:[/?#](?:[^\\s<>\"]*[^\\s<>\".,;:!?'()\\[\\]])?)?)",
            Pattern.CASE_INSENSITIVE);

    /**
     * An e-mail address such as "john.doe@example.com".
     */
    public static final Pattern EMAIL_PATTERN = Pattern.compile(
            "([a-zA-Z0-9._%+\\-]+@[a-zA-Z0-9\\-]+(?:\\.[a-zA-Z0-9\\-]+)*\\.[a-zA-Z]{2,})");

    /**
     * A phone number of 7 to 15 digits, e.g. "+48 123 456 789" or "0123456789". Digits may be
     * separated by single spaces; hyphens only in numbers starting with '+', so dates such as
     * "2021-03-05" stay plain text.
     */
    public static final Pattern PHONE_PATTERN = Pattern.compile(
            "(?<![\\w+\\-])(\\+\\d(?:[ \\-]?\\d){6,14}|\\d(?: ?\\d){6,14})(?![\\w\\-])");

    /**
     * The values also rank the kinds in the findLinks sort: at an equal start the lower value
     * comes first and is the one kept.
     */
    private static final int LINK_WEB = 0;
    private static final int LINK_EMAIL = 1;
    private static final int LINK_PHONE = 2;

    /**
     * Returns the HTML form of the message. A null message gives an empty string.
     */
    public static String formatAsHtml(String message) {
        if (message == null) {
            return "";
        }
        List<LinkSpan> links = findLinks(message);
        // The size is only an initial capacity; the builder grows as tags are added.
        StringBuilder html = new StringBuilder(message.length() + 32);
        int position = 0;
        for (LinkSpan link : links) {
            // Link text is never scanned for emoticons, so an emoticon string inside an address
            // stays part of the link text.
            appendWithEmotIcons(html, message.substring(position, link.start));
            String text = message.substring(link.start, link.end);
            html.append("<a href=\"").append(escape(link.getHref(text))).append("\">")
                    .append(escape(text)).append("</a>");
            position = link.end;
        }
        // The tail after the last link, or the whole message when there are no links, gets the
        // same treatment.
        appendWithEmotIcons(html, message.substring(position));
        return html.toString();
    }

    /**
     * Collects web, e-mail and phone matches without overlaps. The earlier match wins; at the same
     * start a web address beats an e-mail address, which beats a phone number.
     */
    private static List<LinkSpan> findLinks(String message) {
        List<LinkSpan> candidates = new ArrayList<LinkSpan>();
        addMatches(candidates, WEB_URL_PATTERN.matcher(message), LINK_WEB);
        addMatches(candidates, EMAIL_PATTERN.matcher(message), LINK_EMAIL);
        addMatches(candidates, PHONE_PATTERN.matcher(message), LINK_PHONE);
        Collections.sort(candidates, new Comparator<LinkSpan>() {
            @Override
            public int compare(LinkSpan a, LinkSpan b) {
                if (a.start != b.start) {
                    return a.start < b.start ? -1 : 1;
                }
                // Kinds are 0 to 2, so the subtraction cannot overflow.
                return a.kind - b.kind;
            }
        });

        List<LinkSpan> result = new ArrayList<LinkSpan>();
        int lastEnd = 0;
        for (LinkSpan candidate : candidates) {
            // Spans are kept greedily in start order; a candidate starting exactly at the previous
            // end is still kept, because ends are exclusive.
            if (candidate.start >= lastEnd) {
                result.add(candidate);
                lastEnd = candidate.end;
            }
        }
        return result;
    }

    private static void addMatches(List<LinkSpan> spans, Matcher matcher, int kind) {
        while (matcher.find()) {
            // Bounds come from group 1, which in all three patterns covers the whole match.
            spans.add(new LinkSpan(matcher.start(1), matcher.end(1), kind));
        }
    }

    /**
     * Escapes the text and replaces every emoticon string with an img tag.
     */
    private static void appendWithEmotIcons(StringBuilder html, String text) {
        // Matching runs on the raw text before escaping, so emoticon strings containing characters
        // such as < or & are still found.
        Matcher matcher = EmotIcons.ALL_EMOT_STRINGS_PATTERN.matcher(text);
        int position = 0;
        while (matcher.find()) {
            html.append(escape(text.substring(position, matcher.start())));
            html.append("<img src=\"").append(escape(matcher.group())).append("\">");
            position = matcher.end();
        }
        html.append(escape(text.substring(position)));
    }

    /**
     * HTML-escapes the text; a line break becomes a br tag.
     */
    private static String escape(String text) {
        StringBuilder sb = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                case '&':
                    sb.append("&amp;");
                    break;
                case '<':
                    sb.append("&lt;");
                    break;
                case '>':
                    sb.append("&gt;");
                    break;
                case '"':
                    sb.append("&quot;");
                    break;
                case '\'':
                    sb.append("&#39;");
                    break;
                case '\n':
                    sb.append("<br>");
                    break;
                // Carriage returns are dropped, so a \r\n pair yields a single br.
                case '\r':
                    break;
                default:
                    sb.append(c);
            }
        }
        return sb.toString();
    }

    private static class LinkSpan {
        final int start;
        final int end;
        final int kind;

        LinkSpan(int start, int end, int kind) {
            this.start = start;
            this.end = end;
            this.kind = kind;
        }

        /**
         * "www.example.com" links to "http://www.example.com", an e-mail address to "mailto:" and a
         * phone number to "tel:" without separators.
         */
        String getHref(String text) {
            switch (kind) {
                case LINK_EMAIL:
                    return "mailto:" + text;
                case LINK_PHONE:
                    return "tel:" + text.replace(" ", "").replace("-", "");
                case LINK_WEB:
                default:
                    return text.regionMatches(true, 0, "www.", 0, 4) ? "http://" + text : text;
            }
        }
    }
}
