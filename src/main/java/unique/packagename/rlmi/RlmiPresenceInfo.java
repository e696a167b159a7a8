/*
 * Converts a parsed RLMI notify into a map from each presence URI's user part to its PresenceInfo.
 * Each non-null chunk goes to every registered parser whose content type is a prefix of the
 * chunk's. A PIDF parser is the only one registered. The result is always marked as version 1, not
 * full state.
 */
package unique.packagename.rlmi;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import unique.packagename.sip.PresenceInfo;

public class RlmiPresenceInfo {
	static private List<IPresenceInfoParser> PRESENCE_INFO_TYPES = new ArrayList<>();
	
	static {
		PRESENCE_INFO_TYPES.add(new PidfPresenceInfo());
	}
	
	private boolean mFullState;
	private int mVersion;
	private Map<String, PresenceInfo> mPresences;
	
	public RlmiPresenceInfo(boolean fullState, int version, Map<String, PresenceInfo> presences) {
		mFullState = fullState;
		mVersion = version;
		mPresences = presences;
	}
	
	public boolean isFullState() {
		return mFullState;
	}
	
	public int getVersion() {
		return mVersion;
	}
	
	public Map<String, PresenceInfo> getPresenceInfoMap() {
		return mPresences;
	}
	
	public static RlmiPresenceInfo parse(RlmiNotify notify)
	{
		Map<String, PresenceInfo> presences = new HashMap<>();
		for (int i = 0; i < notify.getChunksCount(); ++i) {
			RlmiNotify.Chunk chunk = notify.getChunk(i);
			// A chunk that failed to parse is left as a null slot and skipped.
			if (chunk == null) continue;
			for (IPresenceInfoParser parser : PRESENCE_INFO_TYPES) {
				// A prefix match lets a chunk whose type carries parameters after the media type
				// still reach the parser.
				if (!chunk.getContentType().startsWith(parser.getContentType())) continue;
				
				PresenceInfo presence = parser.parse(chunk);
				if (presence != null) {
					// Chunks are keyed by URI user, so a later chunk for the same user replaces an
					// earlier one.
					presences.put(presence.getUri().getUser(), presence);
				}
			}
		}
		
		return new RlmiPresenceInfo(
				false,
				1,
				presences);
	}
}
