/*
 * Holds one SDP line split into its key letter, a name and a value, and getFullLine joins them
 * back as "key=name:value". parseAttr does the split for lines read from text.
 */
package org.webrtc;

import android.text.TextUtils;

public class MediaSdpAttr {
    /**
     * Defaults to 'a', so attributes built with setName and setValue print as a= lines.
     */
    private char key = 'a';
    private String name;
    private String value;

    @Override
    public String toString() {
        // With an empty value only the name is printed, so "a=sendrecv" prints without a colon.
        if (TextUtils.isEmpty(value)) {
            return name;
        }

        return name + ":" + value;
    }

    public String getFullLine() {
        return key + "=" + toString();
    }

    /**
     * "a=rtpmap:111 opus/48000/2" gives key 'a', name "rtpmap" and value "111 opus/48000/2"; with
     * no colon the whole text after "x=" is the name and is not lowercased, as with "v=0".
     */
    public static MediaSdpAttr parseAttr(String line) {
        MediaSdpAttr mediaSdpAttr = new MediaSdpAttr();

        mediaSdpAttr.key = line.charAt(0);
        int i = line.indexOf(":");
        if (i > 0) {
            mediaSdpAttr.name = line.substring(2, i).toLowerCase();
            mediaSdpAttr.value = line.substring(i + 1);
        } else {
            mediaSdpAttr.name = line.substring(2);
            mediaSdpAttr.value = "";
        }
        return mediaSdpAttr;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    /**
     * Returns the char code, which callers compare with char literals such as 'o'.
     */
    public int getKey() {
        return key;
    }
}
