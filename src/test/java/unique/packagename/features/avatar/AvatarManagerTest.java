/*
 * Two signed-up accounts exchange pictures through AvatarManager against the local web API server.
 * One account uploads a profile avatar, the other downloads it, and the first then removes it. A
 * group chat's creator uploads a picture and a video with its thumbnail, and the member fetches
 * all three. useAccount sets which account the next request uses, so the order of calls decides
 * who acts.
 */
package unique.packagename.features.avatar;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import unique.packagename.VippieApplication;
import unique.packagename.http.HttpActionResponse;
import unique.packagename.http.HttpRequestAsyncTask;
import unique.packagename.messages.groupchat.action.GcCreateAction;
import unique.packagename.registration.signup.action.WebApiAccounts;
import unique.packagename.util.StorageUtils;
import unique.packagename.util.VersionManager;
import webapi.WebApiServer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AvatarManagerTest {

    private final Context mContext = RuntimeEnvironment.getApplication();
    private String[] mAda;
    private String[] mBob;

    @Before
    public void setUp() throws Exception {
        WebApiAccounts.startServer();
        mAda = WebApiAccounts.signUp(mContext, "PL", "48", "600300401");
        mBob = WebApiAccounts.signUp(mContext, "PL", "48", "600300402");
    }

    @After
    public void tearDown() {
        WebApiServer.stop();
    }

    @Test
    public void myAvatarIsUploadedAndOthersDownloadIt() throws Exception {
        WebApiAccounts.useAccount(mAda[0], mAda[1]);
        // Ten bytes framed by the JPEG start and end markers; the download is compared with them
        // byte for byte.
        byte[] photo = {(byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xE0, 1, 2, 3, 4, (byte) 0xFF, (byte) 0xD9};
        File file = write("VippieAvatarTemp.jpg", photo);
        // The returned string is a time, and parse below throws if it does not match
        // VersionManager.SDF's format.
        String time = AvatarManager.sendAvatar(file.getPath());
        VersionManager.SDF.parse(time); // the photo dialog stores it as the profile's avatar time

        WebApiAccounts.useAccount(mBob[0], mBob[1]);
        List<String> downloaded = new ArrayList<>();
        // The listener records the path of each full-size avatar that a download reports.
        AvatarManager.getInstance().addAvatarListener(new IAvatarListener() {
            @Override
            public void onNewAvatarDownloaded(String imagePath) {
                downloaded.add(imagePath);
            }

            @Override
            public void onNewAvatarThumbnailDownloaded(String imagePath) {
            }

            @Override
            public void onMyProfileAvatarDownloaded() {
            }
        });
        // The count is checked right after the call, so the download and the listener callback
        // must both happen inside getAvatar.
        AvatarManager.getInstance().getAvatar(mAda[0]);
        assertEquals(1, downloaded.size());
        assertArrayEquals(photo, Files.readAllBytes(new File(downloaded.get(0)).toPath()));

        WebApiAccounts.useAccount(mAda[0], mAda[1]);
        assertTrue(AvatarManager.deleteMyAvatar().length() > 3);
        WebApiAccounts.useAccount(mBob[0], mBob[1]);
        // After ada deletes her avatar, bob's request must report no new download, so the list
        // stays at one entry.
        AvatarManager.getInstance().getAvatar(mAda[0]);
        assertEquals("no avatar left to download", 1, downloaded.size());
    }

    @Test
    public void groupPictureAndVideoReachTheMembers() throws Exception {
        WebApiAccounts.useAccount(mAda[0], mAda[1]);
        // runInSyncMode returns the server's reply directly, and the group's id is its second
        // result.
        HttpActionResponse created = new HttpRequestAsyncTask(mContext)
                .runInSyncMode(new GcCreateAction("Climbing", new JSONArray().put(mBob[0]).toString()));
        String gcId = created.getResults()[1];
        // the parameters and the reading of the reply as GroupChatEventFactory sends and reads them
        JSONObject params = new JSONObject().put("id", Long.parseLong(gcId))
                .put("dn", VippieApplication.getSettings().getDisplayName()).put("mid", true);
        byte[] picture = {(byte) 0xFF, (byte) 0xD8, 7, 7, (byte) 0xFF, (byte) 0xD9};
        JSONObject reply = new JSONObject(AvatarManager.sendGroupChatAvatar(
                write("group.jpg", picture).getPath(), params.toString()));
        // The reply's "at" field is the picture's time, and "vt" below is the video's time, both
        // in VersionManager.SDF's format.
        VersionManager.SDF.parse(reply.getString("at"));
        byte[] video = {0, 0, 0, 24, 'f', 't', 'y', 'p'};
        byte[] thumbnail = {(byte) 0xFF, (byte) 0xD8, 9, (byte) 0xFF, (byte) 0xD9};
        reply = new JSONObject(AvatarManager.sendGroupChatAvatarVideo(write("clip.mp4", video).getPath(),
                write("clip_thumbnail.jpg", thumbnail).getPath(), params.toString()));
        VersionManager.SDF.parse(reply.getString("vt"));

        WebApiAccounts.useAccount(mBob[0], mBob[1]);
        AvatarManager manager = AvatarManager.getInstance();
        // As a member, bob can fetch the picture, which is saved as avatars/<gcId>.jpg.
        assertEquals(AvatarManager.DOWNLOAD_OK, manager.getGCAvatar(gcId, AvatarManager.AvatarType.FULL_SIZE));
        assertArrayEquals(picture, Files.readAllBytes(new File(StorageUtils.getFolder("avatars/") + gcId + ".jpg").toPath()));
        // The video and its thumbnail are fetched by separate calls, each to its own path from
        // AvatarManager.
        assertEquals(AvatarManager.DOWNLOAD_OK, manager.getGCVideoAvatar(gcId));
        assertArrayEquals(video, Files.readAllBytes(new File(AvatarManager.getFileGroupVideoPath(gcId)).toPath()));
        assertEquals(AvatarManager.DOWNLOAD_OK, manager.getGCVideoAvatarThumbnail(gcId));
        assertArrayEquals(thumbnail, Files.readAllBytes(new File(AvatarManager.getFileGroupChatVideoThumbPath(gcId)).toPath()));
    }

    /**
     * Files go into the temp/ folder under the given name, replacing any earlier file with that
     * name.
     */
    private static File write(String name, byte[] data) throws Exception {
        File file = new File(StorageUtils.getFolder("temp/"), name);
        Files.write(file.toPath(), data);
        return file;
    }
}
