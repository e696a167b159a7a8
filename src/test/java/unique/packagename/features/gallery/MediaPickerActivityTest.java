/*
 * Tests MediaPickerActivity over the fake PhoneMediaStore. One test lists albums, opens one, and
 * taps a picture; the picker finishes and the chat opens a preview of that single picture. The
 * other test checks that the max_items limit caps how many pictures can be selected, and that the
 * pick action returns exactly those. setUp grants storage permissions and installs the store,
 * clearing its lists, before any picture is added. holder lays the RecyclerView out before each
 * row lookup, and tap runs the main looper after clicking.
 */
package unique.packagename.features.gallery;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import unique.packagename.R;
import unique.packagename.features.MediaHost;
import unique.packagename.features.attachment.MultiAttachmentsActivity;
import unique.packagename.messages.MessagesFragmentActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MediaPickerActivityTest {

    private Application app;
    private File mDcim;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        PhoneMediaStore.install();
        // Pictures are written into the app's external DCIM folder.
        mDcim = app.getExternalFilesDir("DCIM");
    }

    @Test
    public void pictureTappedInAnAlbumIsPreviewedForTheChat() throws Exception {
        PhoneMediaStore.addPicture(mDcim, "Camera");
        PhoneMediaStore.addPicture(mDcim, "Download");
        // The store lists newest first, so this picture is position 0 in the Camera album.
        Uri newest = PhoneMediaStore.addPicture(mDcim, "Camera");

        MessagesFragmentActivity chat = MediaHost.openChat("48600100200");
        Intent pick = MediaHost.pickAttachment(chat, MediaHost.GALLERY);
        MediaPickerActivity picker = Robolectric.buildActivity(MediaPickerActivity.class, pick).setup().get();
        ShadowLooper.idleMainLooper();

        RecyclerView albums = recycler(picker.getSupportFragmentManager().getFragments().get(0));
        // The list shows one "all files" entry plus one entry per album: 3 pictures in all, 2 in
        // Camera, 1 in Download.
        assertEquals(3, albums.getAdapter().getItemCount());
        assertEquals(Arrays.asList(app.getString(R.string.all_files) + " 3", "Camera 2", "Download 1"),
                Arrays.asList(album(albums, 0), album(albums, 1), album(albums, 2)));

        // Position 1 is Camera; opening it adds the album fragment tagged "fr".
        tap(albums, 1);
        RecyclerView pictures = recycler(picker.getSupportFragmentManager().findFragmentByTag("fr"));
        assertEquals(2, pictures.getAdapter().getItemCount());
        tap(pictures, 0);
        assertTrue(picker.isFinishing());

        // Hands the picker's result back to the chat, which then starts the preview for a result
        // with the picked URI.
        MediaHost.deliverResult(chat, pick, picker);
        Intent preview = shadowOf(chat).getNextStartedActivityForResult().intent;
        assertEquals(MultiAttachmentsActivity.class.getName(), preview.getComponent().getClassName());
        assertEquals(Arrays.asList(newest), preview.getParcelableArrayListExtra("uris"));
    }

    @Test
    public void noMorePicturesThanTheChatTakesCanBeSelected() throws Exception {
        List<Uri> all = new ArrayList<>();
        for (int i = 0; i < 4; i++) {
            // Inserting at index 0 follows the store's newest-first order, so all.get(i) is the
            // picture at grid position i.
            all.add(0, PhoneMediaStore.addPicture(mDcim, "Camera"));
        }
        Intent intent = new Intent(app, MediaPickerActivity.class).putExtra("max_items", 2);
        MediaPickerActivity picker = Robolectric.buildActivity(MediaPickerActivity.class, intent).setup().get();
        ShadowLooper.idleMainLooper();
        // Position 1 is Camera, the only album after the "all files" entry.
        tap(recycler(picker.getSupportFragmentManager().getFragments().get(0)), 1);
        ImagesGalleryPickerFragment album = (ImagesGalleryPickerFragment) picker.getSupportFragmentManager().findFragmentByTag("fr");
        RecyclerView pictures = recycler(album);

        // A long press on picture 0 starts selection. Taps on 1 to 3 then try to add more, but
        // with max_items 2 only pictures 0 and 1 stay selected.
        holder(pictures, 0).itemView.performLongClick();
        for (int i = 1; i < 4; i++) {
            tap(pictures, i);
        }
        assertEquals(2, album.mAdapter.getSelectedItemCount());

        MenuItem pickItem = album.mActionMode.getMenu().findItem(ImagesGalleryPickerFragment.MENU_ITEM_PICK);
        album.onActionItemClicked(album.mActionMode, pickItem);
        assertTrue(picker.isFinishing());
        // The result carries the first two pictures, in grid order.
        assertEquals(all.subList(0, 2), shadowOf(picker).getResultIntent().getParcelableArrayListExtra("multi_uris"));
    }

    // ------------------------------------------------------------------

    private static RecyclerView recycler(Fragment fragment) {
        return (RecyclerView) fragment.getView().findViewById(R.id.gallery_recycler);
    }

    /** The row as the grid lays it out on a tall screen. */
    static RecyclerView.ViewHolder holder(RecyclerView recycler, int position) {
        // The RecyclerView only binds rows once it is measured and laid out, so every lookup does
        // both first at 1080 by 4000 pixels.
        recycler.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 1080, 4000);
        RecyclerView.ViewHolder holder = recycler.findViewHolderForAdapterPosition(position);
        assertNotNull("no row " + position, holder);
        return holder;
    }

    static void tap(RecyclerView recycler, int position) {
        // Runs what the click posts, such as a fragment transaction or the picker finishing.
        holder(recycler, position).itemView.performClick();
        ShadowLooper.idleMainLooper();
    }

    private static String album(RecyclerView albums, int position) {
        RecyclerView.ViewHolder holder = holder(albums, position);
        // The title and count are joined by a space, so the Camera album reads "Camera 2".
        return ((TextView) holder.itemView.findViewById(R.id.album_title)).getText() + " "
                + ((TextView) holder.itemView.findViewById(R.id.album_size)).getText();
    }
}
