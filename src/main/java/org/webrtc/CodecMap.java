/*
 * Indexes one media section's SDP attributes by RTP payload type and by codec name. Payloads must
 * be registered with addPayload before addAttr runs, because addAttr only files an attribute under
 * a payload that already has a list. An rtpmap attribute also records which payloads carry its
 * codec. The lookups return the live lists, so edits made through them change what later callers
 * see.
 */
package org.webrtc;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CodecMap {

    /**
     * Matches an rtpmap value such as "96 VP8/90000", giving payload "96" in group 1 and codec
     * "VP8" in group 2, which is stored lowercased as "vp8".
     */
    private static final Pattern PATTERN = Pattern.compile("([0-9]+) ([^/]+)/.*");

    /**
     * Payload type to its attributes, in the order they were added.
     */
    private Map<String, List<MediaSdpAttr>> payloadToAttrMap;
    /**
     * Lowercased codec name to every payload carrying it, since one codec (for example two H264
     * profiles) can appear under several payloads.
     */
    private Map<String, List<String>> codecToPayloadMap;

    public CodecMap() {
        payloadToAttrMap = new HashMap<>();
        codecToPayloadMap = new HashMap<>();
    }

    public void addPayload(String payload) {
        payloadToAttrMap.put(payload, new ArrayList<MediaSdpAttr>());
    }

    public void addAttr(MediaSdpAttr sdpAttr) {

        String payload = "";
        if ("rtpmap".equals(sdpAttr.getName())) {
            String value = sdpAttr.getValue();
            Matcher m = PATTERN.matcher(value);
            if (m.find()) {
                payload = m.group(1);
                String codec = m.group(2).toLowerCase();

                List<String> pls = codecToPayloadMap.get(codec);
                if (pls == null) {
                    pls = new ArrayList<>();
                }
                pls.add(payload);
                codecToPayloadMap.put(codec, pls);
            }
        } else {
            // Other attributes take the text before the first space as the payload, so "111
            // minptime=10" files under "111"; a value with no space makes substring throw.
            payload = sdpAttr.getValue().substring(0, sdpAttr.getValue().indexOf(' '));
        }

        // Attributes for payloads never passed to addPayload are dropped, and an rtpmap that does
        // not match PATTERN leaves the payload empty.
        List<MediaSdpAttr> attrList = payloadToAttrMap.get(payload);
        if (attrList != null) {
            attrList.add(sdpAttr);
        }
    }

    public List<MediaSdpAttr> getAttrByPayload(String payload) {
        return payloadToAttrMap.get(payload);
    }

    /**
     * Concatenates the attribute lists of each payload for the codec in payload order; the name
     * must be lowercase to match, and an unknown name gives null rather than an empty list.
     */
    public List<MediaSdpAttr> getAttrByCodecName(String codecName) {
        List<String> payloads = codecToPayloadMap.get(codecName);
        if (payloads != null) {
            List<MediaSdpAttr> attrs = new ArrayList<>();
            for (String payload : payloads) {
                // An rtpmap can name a payload missing from the m= line, whose list is then null.
                List<MediaSdpAttr> temp = payloadToAttrMap.get(payload);
                if (temp != null) {
                    attrs.addAll(temp);
                }
            }
            return attrs;
        }
        return null;
    }

    public List<String> getPayloadsByCodecName(String codecName) {
        return codecToPayloadMap.get(codecName);
    }
}
