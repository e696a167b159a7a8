/*
 * Event carrying the id of the file whose seen state changed, posted on EventBus.
 */
package unique.packagename.messages.groupchat;

public class GroupVideoSeenChange {
    private String filleId = "";

    public GroupVideoSeenChange(String filleId) {
        this.filleId = filleId;
    }

    public String getFilleId() {
        return filleId;
    }
}
