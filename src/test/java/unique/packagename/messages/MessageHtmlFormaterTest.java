/*
 * Round-trips message bodies through MessageHtmlFormater.formatAsHtml and then Html.fromHtml,
 * which gets an EmotIconsImageGetter and no tag handler. The shown helper produces the rendered
 * text. The links helper turns its URLSpans into text=url strings in span order. Each test
 * compares the plain text, the links or the image sources against fixed expected values.
 */
package unique.packagename.messages;

import android.text.Html;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.text.style.URLSpan;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;

/**
 * A message body as the message rows show it: formatted to HTML, then read back by Html.fromHtml with the emoticon
 * image getter. The text must come back unchanged, with the links and emoticons as spans.
 */
@RunWith(RobolectricTestRunner.class)
public class MessageHtmlFormaterTest {

    private static Spanned shown(String body) {
        return Html.fromHtml(MessageHtmlFormater.formatAsHtml(body),
                new EmotIconsImageGetter(RuntimeEnvironment.getApplication()), null);
    }

    private static List<String> links(Spanned text) {
        List<String> links = new ArrayList<>();
        for (URLSpan span : text.getSpans(0, text.length(), URLSpan.class)) {
            links.add(text.subSequence(text.getSpanStart(span), text.getSpanEnd(span)) + "=" + span.getURL());
        }
        return links;
    }

    @Test
    public void webAddressesBecomeLinksWithoutTrailingPunctuation() {
        Spanned text = shown("Visit www.example.com, or (https://a.example/p?q=1).");
        assertEquals("Visit www.example.com, or (https://a.example/p?q=1).", text.toString());
        // The comma, the closing parenthesis and the final period stay outside the links, while
        // the query string "?q=1" stays inside the second one.
        assertEquals("[www.example.com=http://www.example.com, https://a.example/p?q=1=https://a.example/p?q=1]",
                links(text).toString());
    }

    @Test
    public void emailBeatsTheWebAddressInsideIt() {
        Spanned text = shown("write to john.doe@www.example.com today");
        // Only one span is expected, covering the whole address as mailto. No separate web link is
        // made for the host part after the at sign.
        assertEquals("[john.doe@www.example.com=mailto:john.doe@www.example.com]", links(text).toString());
    }

    @Test
    public void phoneNumbersBecomeTelLinksButDatesAndShortNumbersDoNot() {
        Spanned text = shown("call +48 600-100-200 or 0123456789, not on 2021-03-05 at 12345");
        // Spaces and dashes are dropped from the tel target, so "+48 600-100-200" links to
        // tel:+48600100200. The date and the five-digit 12345 get no span at all.
        assertEquals("[+48 600-100-200=tel:+48600100200, 0123456789=tel:0123456789]", links(text).toString());
    }

    @Test
    public void markupIsEscapedAndLineBreaksKept() {
        String body = "a < b & c \"quoted\" 'single' <b>not bold</b>\nsecond line";
        // Angle brackets, ampersand, both quote kinds and the newline all come back unchanged, so
        // the formatter escapes them and keeps the line break.
        assertEquals(body, shown(body).toString());
        // A null body formats to an empty string rather than throwing.
        assertEquals("", MessageHtmlFormater.formatAsHtml(null));
    }

    @Test
    public void emoticonsBecomeImagesButNotInsideMailto() {
        Spanned text = shown("hi :-) <lol> see mailto:Dan");
        List<String> images = new ArrayList<>();
        for (ImageSpan span : text.getSpans(0, text.length(), ImageSpan.class)) {
            images.add(span.getSource());
        }
        // Exactly two image spans are expected, and none is made inside "mailto:Dan". "<lol>"
        // still becomes an emoticon even though markup is escaped elsewhere.
        assertEquals("[:-), <lol>]", images.toString());
    }
}
