/*
 * Declares what an audio backend must provide: toggling voice-processing features, muting a call
 * and reading its statistics by an int call id, and reporting connectivity and loudspeaker state.
 */
package com.jalvatra.media.audio.backend;

import android.content.Context;

import com.jalvatra.media.audio.AudioStreamStats;

public interface IAudioMediaBackend {
	void release();

	void setContext(Context context);

	AudioStreamStats getCallAudioStreamStatistics(final int callId);

	int setEchoCancellation(final boolean enable);

	int setNoiseSuppresion(final boolean enable);

	int setAutoGainControl(final boolean enable);

	int setCallMuted(final int callId, final boolean mute);

	void setInternetConnectionInfo(boolean connected);

	boolean isLoudspeakerOn();

	int setDtmfMode(boolean sipInfo);
}
