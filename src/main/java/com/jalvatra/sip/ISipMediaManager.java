/*
 * Media controls for the SIP layer: start and stop pairs for ringing, beeps, knocking, dialing and
 * on-hold music, one-shot sounds, voice and ring volume steps, notifications, and video rendering,
 * preview and camera switching, the last part implemented in AbstractSipMediaManager.
 */
package com.jalvatra.sip;

import android.view.SurfaceView;

import com.jalvatra.media.video.renderer.IVideoRendererListener;

public interface ISipMediaManager {
	public void startRinging(SipUri contact);

	public void stopRinging();
	
	public void startBeepBeep();
	
	public void playBeepBeepShort();
	
	public void playMessageSent();
	
	public void stopBeepBeep();

	public void stopKnocking();

	public void startKnocking();
	
	public void startDialing();

	public void stopDialing();

	public void incVoiceVolume();

	public void decVoiceVolume();

	public void incRingVolume();

	public void decRingVolume();

	public void playNotification(String title, String text);

	public void setVideoRenderListener(IVideoRendererListener listener);

	public void setCameraPreview(SurfaceView surface);
	
	public void startPlayOnHoldMusic();
	
	public void stopPlayOnHoldMusic();

	public void switchCamera();

	public boolean isCameraSwitchAvailable();
	
}
