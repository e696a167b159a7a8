/*
 * A PresenceInfo built from either a status and timestamp, or a status, text and avatar change
 * time.
 */
package unique.packagename.rlmi;

import unique.packagename.sip.PresenceInfo;

public class RlmiSinglePresenceInfo extends PresenceInfo {

  public RlmiSinglePresenceInfo(int presenceStatus, long timestamp) {
    setPresenceStatus(presenceStatus);
    setPresenceTimestamp(timestamp);
  }

  public RlmiSinglePresenceInfo(int presenceStatus, String presenceText, long lastChange) {
    setPresenceStatus(presenceStatus);
    setPresenceText(presenceText);
    setAvatarLastChange(lastChange);
  }
}
