// Stand-in for the AOSP camera/gallery CropImage activity (platform app code, in no library): crops the image at the
// intent's data Uri to the centred largest area of aspect aspectX:aspectY, scales it to outputX x outputY, writes it
// to the Uri in MediaStore.EXTRA_OUTPUT and returns that Uri as the result's data.
package com.android.camera;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class CropImageActivity extends Activity {

    private static final String TAG = "CropImage";
    private static final int MAX_DECODE_SIDE = 2048;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Crops at once with no screen, unlike the AOSP activity, which lets the user move and
        // resize a crop box (placed by face detection unless noFaceDetection is set) before
        // saving; this stub always takes the centred largest area and ignores return-data,
        // circleCrop and any other extra it does not read.
        Intent intent = getIntent();
        Bundle extras = intent.getExtras() != null ? intent.getExtras() : new Bundle();
        int aspectX = extras.getInt("aspectX");
        int aspectY = extras.getInt("aspectY");
        int outputX = extras.getInt("outputX");
        int outputY = extras.getInt("outputY");
        boolean scale = extras.getBoolean("scale", true);
        Uri output = extras.getParcelable(MediaStore.EXTRA_OUTPUT);
        try {
            Bitmap image = decode(intent.getData(), Math.max(outputX, outputY));
            Bitmap cropped = crop(image, aspectX, aspectY);
            if (scale && outputX > 0 && outputY > 0) {
                cropped = Bitmap.createScaledBitmap(cropped, outputX, outputY, true);
            }
            Intent result = new Intent();
            if (output != null) {
                save(cropped, output);
                result.setData(output);
            } else {
                result.putExtra("data", cropped);
            }
            setResult(RESULT_OK, result);
        } catch (IOException | RuntimeException e) {
            Log.w(TAG, "Cannot crop " + intent.getData(), e);
            setResult(RESULT_CANCELED);
        }
        finish();
    }

    /** Decodes the image upright (by its EXIF orientation), subsampled while it stays larger than needed. */
    private Bitmap decode(Uri source, int needed) throws IOException {
        if (source == null) {
            throw new IOException("no image given");
        }
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        try (InputStream in = getContentResolver().openInputStream(source)) {
            BitmapFactory.decodeStream(in, null, bounds);
        }
        int target = Math.max(needed, MAX_DECODE_SIDE);
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 1;
        while (Math.max(bounds.outWidth, bounds.outHeight) / (options.inSampleSize * 2) >= target) {
            options.inSampleSize *= 2;
        }
        Bitmap bitmap;
        try (InputStream in = getContentResolver().openInputStream(source)) {
            bitmap = BitmapFactory.decodeStream(in, null, options);
        }
        if (bitmap == null) {
            throw new IOException("not an image: " + source);
        }
        int degrees;
        try (InputStream in = getContentResolver().openInputStream(source)) {
            switch (new ExifInterface(in).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
                case ExifInterface.ORIENTATION_ROTATE_90: degrees = 90; break;
                case ExifInterface.ORIENTATION_ROTATE_180: degrees = 180; break;
                case ExifInterface.ORIENTATION_ROTATE_270: degrees = 270; break;
                default: degrees = 0;
            }
        }
        if (degrees != 0) {
            Matrix rotate = new Matrix();
            rotate.postRotate(degrees);
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), rotate, true);
        }
        return bitmap;
    }

    /** The largest centred part of the image with the given aspect; the whole image when no aspect is asked. */
    private static Bitmap crop(Bitmap image, int aspectX, int aspectY) {
        int width = image.getWidth();
        int height = image.getHeight();
        if (aspectX <= 0 || aspectY <= 0) {
            return image;
        }
        int cropWidth = width;
        int cropHeight = height;
        if ((long) width * aspectY > (long) height * aspectX) {
            cropWidth = Math.max(1, (int) ((long) height * aspectX / aspectY));
        } else {
            cropHeight = Math.max(1, (int) ((long) width * aspectY / aspectX));
        }
        return Bitmap.createBitmap(image, (width - cropWidth) / 2, (height - cropHeight) / 2, cropWidth, cropHeight);
    }

    private void save(Bitmap bitmap, Uri output) throws IOException {
        Bitmap.CompressFormat format = output.toString().toLowerCase().endsWith(".png")
                ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG;
        try (OutputStream out = getContentResolver().openOutputStream(output)) {
            if (out == null || !bitmap.compress(format, 90, out)) {
                throw new IOException("cannot write " + output);
            }
        }
    }
}
