/*
 * Copies a picked media URI into the attachments folder under a newly generated id. It records the
 * copy's path, a matching thumbnail path, the media type and an optional caption. Instances are
 * Parcelable; the copy happens only in the URI constructor, not when an instance is rebuilt from a
 * Parcel.
 */
package unique.packagename.features.attachment;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.IOException;

import unique.packagename.events.data.EventData;
import unique.packagename.util.StorageUtils;

public class MultiAttachmentModel implements Parcelable {
    private static final String TAG = "MultiAttachmentModel";

    private int type;
    private Uri uri;
    private Uri fullPath;
    private Uri thumbPath;
    private String caption;


    MultiAttachmentModel(Context context, Uri imageUri) throws IOException {
        uri = imageUri;
        String extension = null;
        String mimeType = getMimeType(context, imageUri);
        // type 2 is an image, 3 is a video
        if(mimeType!=null) {
            if (mimeType.startsWith("image/")) {
                extension = ".jpg";
                type = 2;
            } else if (mimeType.startsWith("video/")) {
                extension = ".mp4";
                type = 3;
            }
        } else {
            extension = ".jpg";
            type = 2;
        }

        File destinationFile = new File(new File(StorageUtils.getFolder("attachments/"), EventData.generateLocalAttId() + extension).getPath());
        try {
            StorageUtils.copyFromUriToFile(context, imageUri, destinationFile);
        } catch (IOException e) {
            Log.e(TAG, "", e);
            throw e;
        }

        // The Uri has no scheme and only wraps the file path, which the adapters read back with
        // getPath.
        fullPath = Uri.parse(destinationFile.getPath());

        StringBuilder thumbPathBuilder = new StringBuilder(fullPath.getPath());
        // Swaps the last slash for "/thumb_", so .../attachments/abc.mp4 becomes
        // .../attachments/thumb_abc.mp4. For a video, the text after the last dot then becomes
        // jpg, giving thumb_abc.jpg.
        thumbPathBuilder.replace(fullPath.getPath().lastIndexOf("/"), fullPath.getPath().lastIndexOf("/") + 1, "/thumb_");

        if (type == 3) {
            int dot = thumbPathBuilder.lastIndexOf(".");
            thumbPathBuilder.replace((dot + 1), thumbPathBuilder.length(), "jpg");
        }

        thumbPath = Uri.parse(thumbPathBuilder.toString());
    }

    public String getMimeType(Context context, Uri cr) {
        String type = null;
        // Content URIs ask the ContentResolver. Any other scheme maps the URL's file extension
        // through MimeTypeMap, which returns null for an unknown extension.
        if (cr.getScheme().equals("content")) {
            ContentResolver mcr = context.getContentResolver();
            type = mcr.getType(cr);
        }
        else {
            String extension = MimeTypeMap.getFileExtensionFromUrl(cr.toString());
            type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                    extension.toLowerCase());
        }
        return type;
    }

    public int getType() {
        return type;
    }

    public Uri getFullPath() {
        return fullPath;
    }

    public Uri getThumbPath() {
        return thumbPath;
    }

    public String getCaption() {
        return caption;
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must match the read order in the Parcel constructor below.
        dest.writeInt(this.type);
        dest.writeParcelable(this.uri, flags);
        dest.writeParcelable(this.fullPath, flags);
        dest.writeParcelable(this.thumbPath, flags);
        dest.writeString(this.caption);
    }

    protected MultiAttachmentModel(Parcel in) {
        this.type = in.readInt();
        this.uri = in.readParcelable(Uri.class.getClassLoader());
        this.fullPath = in.readParcelable(Uri.class.getClassLoader());
        this.thumbPath = in.readParcelable(Uri.class.getClassLoader());
        this.caption = in.readString();
    }

    public static final Creator<MultiAttachmentModel> CREATOR = new Creator<MultiAttachmentModel>() {
        @Override
        public final MultiAttachmentModel createFromParcel(Parcel in) {
            return new MultiAttachmentModel(in);
        }

        @Override
        public final MultiAttachmentModel[] newArray(int size) {
            return new MultiAttachmentModel[size];
        }
    };
}
