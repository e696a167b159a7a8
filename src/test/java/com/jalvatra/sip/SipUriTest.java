/*
 * Robolectric tests of SipUri: parsing a full address with a quoted display name, a port,
 * parameters and headers and printing it back; the external number form marked by an int prefix on
 * the user; and the country code added when a local number is formatted.
 */
package com.jalvatra.sip;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import unique.packagename.VippieApplication;
import unique.packagename.settings.SettingsEditor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** SIP addresses as calls and messages parse, dial and show them. */
@RunWith(RobolectricTestRunner.class)
public class SipUriTest {

    @Test
    public void addressFromTheStackRoundTrips() {
        SipUri uri = SipUri.parse("\"Ann \\\"A\\\" Lee\" <sip:ann@sip.example:5061;transport=tls?subject=x>");
        assertEquals("Ann \"A\" Lee", uri.getDisplayName());
        assertEquals("ann", uri.getUser());
        assertEquals("sip.example", uri.getHost());
        assertEquals(5061, uri.getPort());
        assertEquals(";transport=tls", uri.getParams());
        assertFalse(uri.isExternal());
        assertEquals("sip:ann@sip.example", uri.getUriString());
        // The full string keeps the display name's escaping, the port and the parameters but drops
        // the header part, and parsing it again gives an equal SipUri.
        assertEquals("\"Ann \\\"A\\\" Lee\" <sip:ann@sip.example:5061;transport=tls>", uri.getFullUriString());
        assertEquals(uri, SipUri.parse(uri.getFullUriString()));
        // A bare user with no scheme or host parses to that user alone.
        assertEquals("ann", SipUri.parse("ann").getUriString());
    }

    @Test
    public void externalNumbersAreDialledThroughThePrefix() {
        SipUri number = SipUri.parse("sip:int48600100200@sip.example");
        assertTrue(number.isExternal());
        assertEquals("48600100200", number.getNormalizedNumber());
        // The prefix stays in the dialled form, while getNormalizedNumber strips it.
        assertEquals("sip:int48600100200@sip.example", number.getFullUriWithPrefix());

        SipUri service = new SipUri("88881234", "sip.example", "", "");
        service.setExternal(true);
        // Marking a SipUri external with setExternal does not add the prefix to the dialled form.
        assertEquals("sip:88881234@sip.example", service.getFullUriWithPrefix());
    }

    @Test
    public void localNumberIsShownWithTheCountryCode() {
        SettingsEditor editor = VippieApplication.getSettings().getEditor();
        // The country code is committed to settings before parsing, so the formatted user becomes
        // 48 followed by 600100200.
        editor.get("settings_key_country_code").setValue("48");
        editor.commit();
        SipUri local = SipUri.parse("sip:int600100200@sip.example");
        SipFormattedUri formatted = local.buildFormattedUri();
        assertTrue(formatted.isExternal());
        assertEquals("48600100200", formatted.getUser());
    }
}
