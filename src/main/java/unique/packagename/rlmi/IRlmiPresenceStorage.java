package unique.packagename.rlmi;

import java.util.Map;

import unique.packagename.sip.PresenceInfo;

/**
 * Represents an object for storing Presence info in Android Storage (for example Database).
 *
 */
public interface IRlmiPresenceStorage {
	/**
	 * Get PresenceInfo for specific URI.
	 * 
	 * @param uri
	 * @return PresenceInfo
	 */
	PresenceInfo getPresenceInfo(String uri, long timestamp);
	
	/**
	 * Stores Presence info into an Android storage 
	 * 
	 * @param presenceInfos map containing collection of PresenceInfo
	 */
	void storePresenceInfo(Map<String, ? extends PresenceInfo> presenceInfos);
	
	/**
	 * Release used resources
	 */
	void release();
}
