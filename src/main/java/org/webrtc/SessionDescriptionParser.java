/*
 * Splits SDP text at "m=" into a session part and media sections. Session lines are kept as
 * MediaSdpAttr objects, with origin and connection fields pulled out, and audio and video sections
 * become MediaSdp objects. getModifiedSdp reassembles text from these objects, rebuilding the o=
 * line from the origin fields, while getDescription returns the unchanged input. The inner
 * FilterBuilder forwards edits to per-section builders and to the session lines.
 */
package org.webrtc;

import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

public class SessionDescriptionParser {
    /**
     * Input text as given; getDescription returns it unaltered.
     */
    String description;

    String originUser;
    String originId;
    long originVersion;
    String connection;
    String originAddr;
    /**
     * Every session-level line in order, including v=, o=, s= and t=; getModifiedSdp prints them
     * back.
     */
    private List<MediaSdpAttr> lines;
    /**
     * Only one section of each kind is kept; a later audio or video section replaces an earlier
     * one.
     */
    private MediaSdp audio;
    private MediaSdp video;
    private SessionDescription.Type type;
    private int callId;

    private SessionDescriptionParser() {
        lines = new ArrayList<>();
    }

    public MediaSdp getAudioSdp() {
        return audio;
    }

    public MediaSdp getVideoSdp() {
        return video;
    }

    public String getConnection() {
        return connection;
    }

    public SessionDescription.Type getType() {
        return type;
    }

    public static SessionDescriptionParser parseSdp(SessionDescription sdp) {
        SessionDescriptionParser parser = parseSdp(sdp.description);
        parser.setType(sdp.type);
        parser.setCallId(sdp.callId);
        return parser;
    }

    /**
     * The first token is everything before the first "m="; when there is none, the whole text is
     * the session part.
     */
    public static SessionDescriptionParser parseSdp(String s) {
        SessionDescriptionParser provider = new SessionDescriptionParser();
        provider.description = s;
        int index = 0;
        Scanner scan = new Scanner(s);
        scan.useDelimiter("m=");

        String base = scan.next();
        parseBase(base, provider);

        while (scan.hasNext()) {
            String media = scan.next();
            // The "m=" delimiter is consumed, so each section starts with its media type; sections
            // that are neither audio nor video are skipped and do not advance index.
            if (media.startsWith("audio")) {
                provider.audio = provider.parseMedia(media, index++);
            } else if (media.startsWith("video")) {
                provider.video = provider.parseMedia(media, index++);
            }
        }
        scan.close();
        return provider;
    }

    private static void parseBase(String base, SessionDescriptionParser provider) {
        Scanner scanner = new Scanner(base);
        scanner.useDelimiter("\r\n");

        while (scanner.hasNext()) {
            String line = scanner.next();
            if (line.startsWith("o=")) {
                String origin = line.substring(2);
                provider.parseOrigin(origin);
            } else if (line.startsWith("c=")) {
                String c = line.substring(2);
                provider.parseConnectionLine(c);
            }
            // Lines pass through parseAttr as well, including o= and c=, so every session line
            // keeps its order.
            provider.lines.add(MediaSdpAttr.parseAttr(line));
        }
        scanner.close();
    }

    private void parseOrigin(String origin) {
        Scanner scanner = new Scanner(origin);
        scanner.useDelimiter(" ");

        originUser = scanner.next();
        originId = scanner.next();
        originVersion = scanner.nextLong();

        scanner.next();
        scanner.next();
        originAddr = scanner.next();

        scanner.close();
    }

    /**
     * The address is only exposed through getConnection; the session c= line is printed back from
     * lines unchanged.
     */
    private void parseConnectionLine(String connection) {
        Scanner scanner = new Scanner(connection);
        scanner.useDelimiter(" ");

        scanner.next();
        scanner.next();
        this.connection = scanner.next();
        scanner.close();
    }

    private MediaSdp parseMedia(String media, int index) {
        MediaSdp mediaSdp = new MediaSdp(media, index);
        return mediaSdp;
    }

    public long getOriginVersion() {
        return originVersion;
    }

    public String getOriginAddress() {
        return originAddr;
    }

    public void setType(SessionDescription.Type type) {
        this.type = type;
    }

    /**
     * Built from the stored text, so filters and edits do not appear here.
     */
    public SessionDescription getDescription() {
        return new SessionDescription(callId, type, description);
    }

    public void setCallId(int callId) {
        this.callId = callId;
    }

    public String getOriginId() {
        return originId;
    }

    public SessionDescription getModifiedDescription() {
        return new SessionDescription(callId, type, getModifiedSdp());
    }

    /**
     * The o= line is rebuilt from the stored fields and always says "IN IP4"; audio is printed
     * before video whatever their input order.
     */
    public String getModifiedSdp() {
        StringBuilder sb = new StringBuilder();
        for (MediaSdpAttr attr : lines) {
            if (attr.getKey() == 'o') {
                sb.append("o=")
                        .append(originUser)
                        .append(" ")
                        .append(getOriginId())
                        .append(" ")
                        .append(getOriginVersion())
                        .append(" IN IP4 ")
                        .append(getOriginAddress())
                        .append("\r\n");
            } else {
                sb.append(attr.getFullLine()).append("\r\n");
            }
        }
        if (null != getAudioSdp()) {
            sb.append(getAudioSdp().toString());
        }

        if (null != getVideoSdp()) {
            sb.append(getVideoSdp().toString());
        }

        return sb.toString();
    }

    /**
     * Session-level a= lines only; media attributes stay in the MediaSdp objects.
     */
    public List<MediaSdpAttr> getAttrs() {
        List<MediaSdpAttr> attrs = new ArrayList<>();

        for (MediaSdpAttr attr : lines) {
            if (attr.getKey() == 'a') {
                attrs.add(attr);
            }
        }
        return attrs;
    }


    public FilterBuilder getFilterBuilder() {
        return new FilterBuilder();
    }

    /**
     * Per-section builders are created once here, so a getter returns null when that section was
     * absent at construction.
     */
    public class FilterBuilder {
        private MediaSdp.FilterBuilder audioFilterBuilder;
        private MediaSdp.FilterBuilder videoFilterBuilder;

        public FilterBuilder() {
            if (audio != null) {
                audioFilterBuilder = audio.new FilterBuilder();
            }

            if (video != null) {
                videoFilterBuilder = video.new FilterBuilder();
            }
        }

        /**
         * The same name is removed from both sections when build runs.
         */
        public void addFilterOutAttr(String attr) {
            if (audioFilterBuilder != null) {
                audioFilterBuilder.addFilterOutAttr(attr);
            }

            if (videoFilterBuilder != null) {
                videoFilterBuilder.addFilterOutAttr(attr);
            }
        }

        public MediaSdp.FilterBuilder getAudioFilter() {
            return audioFilterBuilder;
        }

        public MediaSdp.FilterBuilder getVideoFilter() {
            return videoFilterBuilder;
        }

        public void build() {
            if (audioFilterBuilder != null) {
                audioFilterBuilder.build();
            }
            if (videoFilterBuilder != null) {
                videoFilterBuilder.build();
            }
        }

        /**
         * Added after the existing session lines, so it prints before the media sections.
         */
        public void append(String sdpLine) {
            lines.add(MediaSdpAttr.parseAttr(sdpLine));
        }
    }
}
