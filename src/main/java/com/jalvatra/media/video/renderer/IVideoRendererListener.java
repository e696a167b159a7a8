/*
 * Callback that receives RGB video frames, one VideoRGBFrame per call.
 */
package com.jalvatra.media.video.renderer;

public interface IVideoRendererListener {
	void renderFrame(VideoRGBFrame rgb);
}
