/*
 * Abstract base for video backends that keeps the context and render listener and hands the
 * preview surface to the process-wide CameraPreviewHolder, whose listener then starts or stops
 * capture. Subclasses implement the remaining settings and call renderVideoFrame to push frames to
 * the listener.
 */
package com.jalvatra.media.video.backend;

import android.content.Context;
import android.view.SurfaceView;

import com.jalvatra.media.video.camera.CameraPreviewHolder;
import com.jalvatra.media.video.renderer.IVideoRendererListener;
import com.jalvatra.media.video.renderer.VideoRGBFrame;

import java.nio.ByteBuffer;

public abstract class VideoMediaBackend implements IVideoMediaBackend {

  protected IVideoRendererListener mVideoRendererListener = null;

  protected Context mContext;

  protected VideoMediaBackend() {
  }

  @Override
  public void release() {
    mVideoRendererListener = null;
  }

  @Override
  public void setContext(Context context) {
    mContext = context;
  }

  @Override
  public void setVideoRenderListener(IVideoRendererListener videoRendererListener) {
    mVideoRendererListener = videoRendererListener;
  }

  @Override
  public void setCameraPreview(SurfaceView cameraPreview) {
    CameraPreviewHolder.getInstance().setCameraPreview(cameraPreview);
  }

  /**
   * Wraps the buffer and size in a VideoRGBFrame. The frame is dropped when no listener is set,
   * which includes after release() clears it.
   */
  public void renderVideoFrame(ByteBuffer frame, int width, int height) {
    if (mVideoRendererListener != null) {
      mVideoRendererListener.renderFrame(new VideoRGBFrame(frame, width, height));
    }
  }
}
