package com.jalvatra.media.audio;

/**
 * Holds a text description of stream statistics as given.
 */
public class AudioStreamStats
{
	String mInfo;

	
	/**
	 * @param info
	 *            in text format
	 */
	public AudioStreamStats(String info)
	{
		super();
		mInfo = info;
	}

	/**
	 * Get current info as a text
	 */
	public String getInfo()
	{
		return mInfo;
	}
}
