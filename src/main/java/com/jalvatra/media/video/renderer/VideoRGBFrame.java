/*
 * Mutable holder that pairs an RGB ByteBuffer with its width and height; the buffer reference is
 * stored, not copied.
 */
package com.jalvatra.media.video.renderer;

import java.nio.ByteBuffer;

public class VideoRGBFrame {
	public VideoRGBFrame(ByteBuffer rgb, int w, int h) {
		mRGB = rgb;
		mWidth = w;
		mHeight = h;
	}
	
	public ByteBuffer mRGB;	
	public int	mWidth;
	public int	mHeight;
}
