package unique.packagename.rlmi;

import unique.packagename.sip.PresenceInfo;

/**
 * Turns one RLMI notify chunk of a given content type into presence data.
 */
public interface IPresenceInfoParser {
	/**
	 * Returns content type supported by this parser.
	 */
	String getContentType();
	
	/**
	 * Parses chunk that contains PresenceInfo info into
	 * PresenceInfo instance.
	 * 
	 * @param chunk
	 * @return PresenceInfo
	 */
	PresenceInfo parse(RlmiNotify.Chunk chunk);
}
