/*
 * Keeps the seen state of group chat videos in memory and posts each change on the default
 * EventBus as a GroupVideoSeenChange. The set holds the ids of videos not yet seen, so an id
 * counts as seen until it is marked unseen.
 */
package unique.packagename.messages.groupchat;

import android.text.TextUtils;

import java.util.HashSet;

import org.greenrobot.eventbus.EventBus;

public class GroupVideoSeenHashSet {
    /**
     * Holds unseen ids; an id that is absent means seen.
     */
    private HashSet<String> seenVideoFileIdsSet = new HashSet<>();
    private static GroupVideoSeenHashSet instance;

    public static GroupVideoSeenHashSet getInstance() {
        if (instance == null) {
            instance = new GroupVideoSeenHashSet();
        }

        return instance;
    }

    private GroupVideoSeenHashSet() {

    }

    /**
     * An empty or null id is ignored. The event is posted after the set changes, and only when
     * the state actually flips.
     */
    public void setVideoSeenAndPublish(String fileId, boolean seen) {
        if (TextUtils.isEmpty(fileId)) {
            return;
        }

        boolean videoSeen = isVideoSeen(fileId);

        // Marking seen removes the id and marking unseen adds it. For example,
        // setVideoSeenAndPublish("a", false) on an empty set adds "a" and posts one event, and a
        // second identical call posts nothing.
        if (videoSeen != seen) {
            if (seen) {
                seenVideoFileIdsSet.remove(fileId);
            } else {
                seenVideoFileIdsSet.add(fileId);
            }
            publish(fileId);	// refresh
        }
    }

    /**
     * Any id that was never passed in, including null, reports true.
     */
    public boolean isVideoSeen(String fileId) {
        boolean isNotSeen = seenVideoFileIdsSet.contains(fileId);
        return !isNotSeen;
    }

    public void publish(String fileId) {
        GroupVideoSeenChange groupVideoSeenChange = new GroupVideoSeenChange(fileId);
        EventBus.getDefault().post(groupVideoSeenChange);
    }
}
