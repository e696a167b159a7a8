/*
 * Checks that a listener on the default EventBus, told that a contact or group video's seen flag
 * changed, reads the new value back from the matching singleton set. It registers the listener,
 * flips flags through both sets, unregisters, then compares the ordered log.
 */
package unique.packagename.messages.groupchat;

import com.jalvatra.contacts.ContactVideoSeenChange;
import com.jalvatra.contacts.ContactVideoSeenHashSet;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;

/** The seen state of contact and group videos, as a screen that hears of a change reads it. */
@RunWith(RobolectricTestRunner.class)
public class VideoSeenHashSetTest {

    @Test
    public void listenerReadsTheNewSeenState() {
        Listener listener = new Listener();
        EventBus.getDefault().register(listener);
        try {
            ContactVideoSeenHashSet.getInstance().setVideoSeenAndPublish("cv1", false);
            ContactVideoSeenHashSet.getInstance().setVideoSeenAndPublish("cv1", true);
            GroupVideoSeenHashSet.getInstance().setVideoSeenAndPublish("gv1", false);
        } finally {
            // Unregistering in finally keeps the listener off the shared default bus even if a
            // call throws.
            EventBus.getDefault().unregister(listener);
        }
        // Three calls give three entries in call order, and "cv1 true" appears only if the flag is
        // stored before the change is published.
        assertEquals(Arrays.asList("cv1 false", "cv1 true", "gv1 false"), listener.seen);
    }

    public static class Listener {
        final List<String> seen = new ArrayList<>();

        @Subscribe
        public void onContactVideo(ContactVideoSeenChange change) {
            // The flag is read from the set at handling time, not carried by the event.
            seen.add(change.getFilleId() + " " + ContactVideoSeenHashSet.getInstance().isVideoSeen(change.getFilleId()));
        }

        @Subscribe
        public void onGroupVideo(GroupVideoSeenChange change) {
            seen.add(change.getFilleId() + " " + GroupVideoSeenHashSet.getInstance().isVideoSeen(change.getFilleId()));
        }
    }
}
