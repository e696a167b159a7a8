/*
 * Parses one media section, given as text following "m=", into its m-line fields, connection
 * address, bandwidth lines, an ordered attribute list and a CodecMap, and prints it again in
 * toString. The m line is parsed first so its payloads are registered in the CodecMap before any
 * rtpmap, fmtp or rtcp-fb line reaches it. The inner FilterBuilder edits the same attributes and
 * payloads lists in place, and toString prints whatever they hold at that moment.
 */
package org.webrtc;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.ListIterator;
import java.util.Scanner;
import java.util.Set;

public class MediaSdp {
    /**
     * Taken from the last direction attribute seen; stays null when the section has none.
     */
    public enum MediaState {
        SENDRECV,
        SENDONLY,
        RECVONLY,
        INACTIVE
    }

    public enum Field {
        RTPMAP,
        TRANSPORT,
        FMTP
    }

    private List<IceCandidate> iceCandidates;
    private String media;
    private int port;
    private String transport;
    /**
     * Third token of the section's c= line; toString writes a c= line only when this is non-empty.
     */
    private String conection;
    private MediaState mediaState;

    private String fingerprint = "";
    private List<MediaSdpAttr> bandw;
    /**
     * Every a= line in input order; toString prints this list, so reordering it reorders the
     * output.
     */
    private List<MediaSdpAttr> attributes;
    private CodecMap codecMap;
    /**
     * Formats in m-line order; FilterBuilder.build may replace the list with a filtered one.
     */
    private List<String> payloads;

    public MediaSdp(String media, int index) {
        iceCandidates = new ArrayList<>();
        bandw = new ArrayList<>();
        attributes = new ArrayList<>();
        codecMap = new CodecMap();
        payloads = new ArrayList<>();
        parseMedia(media, index);
    }

    public List<IceCandidate> getIceCandidates() {
        return iceCandidates;
    }

    public String getConnection() {
        return conection;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public String getMediaType() {
        return media;
    }

    public MediaState getMediaState() {
        return mediaState;
    }

    public String getFingerprint() {
        return fingerprint;
    }

    public String getTransport() {
        return transport;
    }

    /**
     * The first CRLF-separated token is the rest of the m line; later lines other than c=, b= and
     * a= are skipped and do not reappear in toString.
     */
    private void parseMedia(String s, int index) {
        Scanner scan = new Scanner(s);
        scan.useDelimiter("\r\n");

        parseMLine(scan.next());

        while (scan.hasNext()) {
            String line = scan.next();
            if (line.startsWith("c=")) {
                parseCLine(line);
            } else if (line.startsWith("b=")) {
                MediaSdpAttr mediaSdpAttr = MediaSdpAttr.parseAttr(line);
                bandw.add(mediaSdpAttr);
            } else if (line.startsWith("a=")) {
                parseAttributes(index, line);
            }
        }
        scan.close();
    }

    /**
     * Every attribute is kept in attributes whatever its name; the switch only extracts extra
     * state, and names it does not list are just stored.
     */
    private void parseAttributes(int index, String line) {
        MediaSdpAttr sdpAttr = MediaSdpAttr.parseAttr(line);
        attributes.add(sdpAttr);

        switch (sdpAttr.getName()) {
            case "fingerprint": {
                fingerprint = sdpAttr.getValue();
                break;
            }
            case "sendrecv": {
                mediaState = MediaState.SENDRECV;
                break;
            }
            case "sendonly": {
                mediaState = MediaState.SENDONLY;
                break;
            }
            case "recvonly": {
                mediaState = MediaState.RECVONLY;
                break;
            }
            case "inactive": {
                mediaState = MediaState.INACTIVE;
                break;
            }
            case "candidate": {
                // substring(2) strips "a=", so the candidate text starts with "candidate:"; index
                // is this section's position among the audio and video sections.
                iceCandidates.add(new IceCandidate(media, index, line.substring(2)));
                break;
            }
            case "rtpmap":
            case "fmtp":
            case "rtcp-fb": {
                codecMap.addAttr(sdpAttr);
                break;
            }
            case "ssrc":
                break;
        }
    }

    private void parseCLine(String s) {
        Scanner scan = new Scanner(s);
        scan.useDelimiter(" ");
        scan.next();
        scan.next();
        conection = scan.next();
        scan.close();
    }

    /**
     * For "audio 9 UDP/TLS/RTP/SAVPF 111 103" this sets media "audio", port 9 and that transport,
     * then registers payloads 111 and 103; a non-numeric port makes nextInt throw.
     */
    private void parseMLine(String mLine) {
        Scanner scan = new Scanner(mLine);
        scan.useDelimiter(" ");
        media = scan.next();
        port = scan.nextInt();
        transport = scan.next();

        while (scan.hasNext()) {
            String payload = scan.next();
            payloads.add(payload);
            codecMap.addPayload(payload);
        }
        scan.close();
    }

    /**
     * Adds the candidate as an attribute as well, so toString emits it; the CodecMap is not
     * involved.
     */
    public void addIceCandidate(IceCandidate iceCandidate) {
        iceCandidates.add(iceCandidate);
        MediaSdpAttr attr = MediaSdpAttr.parseAttr("a=" + iceCandidate.sdp);
        attributes.add(attr);
    }

    public List<String> getFmts() {
        return payloads;
    }

    public List<MediaSdpAttr> getAttributes() {
        return attributes;
    }

    public CodecMap getCodecMap() {
        return codecMap;
    }

    /**
     * Edits the enclosing section's attributes and payloads directly; build is the step that
     * rearranges codec attributes.
     */
    public class FilterBuilder {
        private Set<String> filterOutAttrSet;
        private List<String> filterCodecs;

        public void addFilterOutAttr(String attrName) {
            if (filterOutAttrSet == null) {
                filterOutAttrSet = new HashSet<>();
            }
            filterOutAttrSet.add(attrName);
        }

        /**
         * Appends companion codecs to the caller's list itself, so the list must be mutable and
         * names lowercase; for video ["vp8"] becomes ["vp8", "red", "ulpfec", "rtx"].
         */
        public void setFilterCodecOrder(List<String> codecs) {
            if ("video".equals(media)) {
                codecs.add("red");
                codecs.add("ulpfec");
                codecs.add("rtx");
            } else if ("audio".equals(media)) {
                codecs.add("cn");
                codecs.add("telephone-event");
            }
            filterCodecs = codecs;
        }

        /**
         * Removes every codec attribute plus any requested names, then reinserts the codec
         * attributes from the CodecMap as one block.
         */
        public void build() {
            addFilterOutAttr("rtpmap");
            addFilterOutAttr("fmtp");
            addFilterOutAttr("rtcp-fb");

            ListIterator i = attributes.listIterator();
            int idx = 0;
            while (i.hasNext()) {
                MediaSdpAttr attr = (MediaSdpAttr) i.next();

                if ("rtpmap".equals(attr.getName())) {
                    // idx becomes the position of the latest rtpmap in the list as already
                    // shortened, so for [mid, rtpmap 96, fmtp 96, rtpmap 97, ssrc] idx ends at 1
                    // and the block goes between mid and ssrc; with no rtpmap it goes first.
                    idx = i.nextIndex() - 1;
                }

                // Never null here, because build added the three codec names above.
                if (filterOutAttrSet.contains(attr.getName())) {
                    i.remove();
                }
            }

            // Keeps only the listed codecs in the listed order and rewrites the m-line formats to
            // match; codecs missing from the section are skipped.
            if (filterCodecs != null) {
                List<MediaSdpAttr> newAttrs = new ArrayList<>();
                List<String> newPayloads = new ArrayList<>();
                for (String codecName : filterCodecs) {
                    List<MediaSdpAttr> temp = codecMap.getAttrByCodecName(codecName);
                    if (temp != null) {
                        newAttrs.addAll(temp);
                    }

                    List<String> tmp = codecMap.getPayloadsByCodecName(codecName);
                    if (tmp != null) {
                        newPayloads.addAll(tmp);
                    }
                }

                attributes.addAll(idx, newAttrs);
                payloads = newPayloads;
            } else {
                List<MediaSdpAttr> newAttrs = new ArrayList<>();
                for (String payload : payloads) {
                    List<MediaSdpAttr> temp = codecMap.getAttrByPayload(payload);
                    if (temp != null) {
                        newAttrs.addAll(temp);
                    }
                }
                attributes.addAll(idx, newAttrs);
            }
        }

        /**
         * Only TRANSPORT is handled, and only when the current transport equals k exactly; other
         * fields change nothing.
         */
        public void replace(Field field, String k, String newV) {
            switch (field){
                case TRANSPORT:
                    if (transport.equals(k)) {
                        transport = newV;
                    }
                    break;
            }
        }


        /**
         * Goes to the end of the attribute list; after build this falls after the reinserted codec
         * block.
         */
        public void append(String sdpLine) {
            attributes.add(MediaSdpAttr.parseAttr(sdpLine));
        }

        /**
         * Acts only when codec k maps to exactly one payload. A replaced rtpmap or a new fmtp goes
         * only into the CodecMap list, so it reaches the output when build reinserts that list; an
         * existing fmtp is changed in place and shows at once.
         */
        public void addOrModifyCodecParam(Field field, String k, String v) {
            List<String> payloads = codecMap.getPayloadsByCodecName(k);
            if (payloads != null && payloads.size() == 1) {
                List<MediaSdpAttr> attrs = codecMap.getAttrByPayload(payloads.get(0));
                if (attrs != null) {
                    boolean found = false;
                    for (int i = 0; i < attrs.size(); i++) {
                        switch (field) {
                            case RTPMAP:
                                if ("rtpmap".equals(attrs.get(i).getName())) {
                                    found = true;
                                    MediaSdpAttr rtpmap = new MediaSdpAttr();
                                    rtpmap.setName("rtpmap");
                                    // The new rtpmap is "<payload> <v>", so payload 96 with
                                    // "H264/90000" gives "96 H264/90000"; the codec-name index
                                    // keeps the old name.
                                    rtpmap.setValue(payloads.get(0) + " " + v);
                                    attrs.set(i, rtpmap);
                                }
                                break;
                            case FMTP:
                                if ("fmtp".equals(attrs.get(i).getName())) {
                                    found = true;
                                    // Appends with a semicolon: "111 minptime=10" plus
                                    // "useinbandfec=1" becomes "111 minptime=10;useinbandfec=1".
                                    attrs.get(i).setValue(attrs.get(i).getValue() + ";" + v);
                                }
                                break;
                        }
                    }

                    // A missing fmtp is created as "<payload> <v>"; a missing rtpmap is not
                    // created.
                    if (!found) {
                        switch (field) {
                            case RTPMAP:
                                break;
                            case FMTP:
                                MediaSdpAttr fmtp = new MediaSdpAttr();
                                fmtp.setName("fmtp");
                                fmtp.setValue(payloads.get(0) + " " + v);
                                attrs.add(fmtp);
                                break;
                        }
                    }
                }
            }
        }
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();

        sb.append("m=").append(media)
                .append(" ")
                .append(port)
                .append(" ")
                .append(transport)
                .append(" ")
                .append(TextUtils.join(" ", payloads))
                .append("\r\n");

        if (!TextUtils.isEmpty(conection)) {
            sb.append("c=IN IP4 ")
                    .append(conection)
                    .append("\r\n");
        }

        for (MediaSdpAttr attr : bandw) {
            sb.append(attr.getFullLine()).append("\r\n");
        }

        for (MediaSdpAttr attr : attributes) {
            sb.append(attr.getFullLine()).append("\r\n");
        }
        return sb.toString();
    }


}
