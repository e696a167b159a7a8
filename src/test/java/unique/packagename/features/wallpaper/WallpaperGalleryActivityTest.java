package unique.packagename.features.wallpaper;

import android.app.Activity;
import android.app.Application;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

import unique.packagename.R;
import unique.packagename.features.MediaHost;
import unique.packagename.features.policies.PoliciesRepository;
import unique.packagename.features.policies.Policy;
import unique.packagename.messages.MessagesFragmentActivity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WallpaperGalleryActivityTest {

    private static final String PEER = "48600100200";

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void bundledWallpaperPickedForAChatBecomesItsBackground() throws Exception {
        WallpaperGalleryActivity gallery = Robolectric.buildActivity(WallpaperGalleryActivity.class).setup().get();
        RecyclerView tiles = (RecyclerView) gallery.findViewById(R.id.gallery_recycler);
        String[] bundled = app.getAssets().list("wallpaper");
        assertEquals(bundled.length, tiles.getAdapter().getItemCount());
        assertEquals(View.GONE, gallery.findViewById(R.id.gallery_message).getVisibility());

        tile(tiles, 1).itemView.performClick();
        assertTrue(gallery.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(gallery).getResultCode());
        Uri picked = shadowOf(gallery).getResultIntent().getParcelableExtra(WallpaperGalleryFragment.KEY_RESULT_URI);
        assertArrayEquals(asset("wallpaper/" + bundled[1]), Files.readAllBytes(new File(picked.getPath()).toPath()));

        // kept in the chat's policy as the chat options keep it, the chat then draws it behind the messages
        MediaHost.signedIn("48600000001", "secret");
        Policy policy = new PoliciesRepository().fetch(PEER, Policy.TYPE_SIP_LOGIN);
        policy.setBackgroundImage(picked.toString(), true);
        policy.save();
        MessagesFragmentActivity chat = MediaHost.openChat(PEER);
        View messages = chat.findViewById(R.id.messages_layout);
        assertNotNull(messages);
        assertTrue(String.valueOf(messages.getBackground()), messages.getBackground() instanceof BitmapDrawable);
    }

    private static RecyclerView.ViewHolder tile(RecyclerView recycler, int position) {
        recycler.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 1080, 1920);
        RecyclerView.ViewHolder holder = recycler.findViewHolderForAdapterPosition(position);
        assertNotNull(holder);
        return holder;
    }

    private byte[] asset(String name) throws Exception {
        try (InputStream in = app.getAssets().open(name)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int read; (read = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, read);
            }
            return out.toByteArray();
        }
    }
}
