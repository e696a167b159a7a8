/*
 * Produces two installation identifiers. The first is a random UUID stored once in the app
 * settings. The second is a SHA-1 hex digest of the Android id, or of that UUID when there is no
 * Android id, joined with the package name. The udid therefore depends on the UUID only on devices
 * without an Android id, and it changes whenever the package name does.
 */
package unique.packagename.registration;

import android.content.Context;
import android.provider.Settings;
import android.text.TextUtils;

import com.jalvatra.util.Log;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.util.UUID;

import unique.packagename.VippieApplication;
import unique.packagename.settings.AndroidSettings;

/**
 * Identifiers of this installation: the UUID sent as the SIP instance and in the device header of
 * web requests, and the device id (udid) that registration sends to the web API.
 */
public class DeviceId {

    /**
     * A fixed charset keeps the digest bytes, and so the udid, independent of the platform
     * default.
     */
    private static final Charset UTF_8 = Charset.forName("UTF-8");

    /**
     * A UUID such as "3f2c8a8e-5b7d-4c1e-9a0b-6d2e1f4a7c90", made once and kept in the settings as
     * the SIP instance, so SIP and web requests name the same device.
     */
    public static synchronized String getDeviceIdSipInstanceLikeFormat() {
        // synchronized, so two first calls can't each store a different UUID.
        AndroidSettings settings = VippieApplication.getSettings();
        String instance = settings.getSipInstance();
        if (TextUtils.isEmpty(instance)) {
            instance = UUID.randomUUID().toString();
            settings.setSipInstance(instance);
        }
        return instance;
    }

    /**
     * Forty lower-case hex digits: the SHA-1 of the Android id and the package name, so the same
     * device and app give the same udid after a reinstall. Without an Android id the SIP instance
     * UUID is hashed instead.
     */
    public static String generateVippieRegistrationLikeUdidNew(Context context) {
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        String source = TextUtils.isEmpty(androidId) ? getDeviceIdSipInstanceLikeFormat() : androidId;
        // E.g. Android id "abc" in package "x.y" hashes the string "abc:x.y".
        return sha1Hex(source + ":" + context.getPackageName());
    }

    private static String sha1Hex(String value) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-1").digest(value.getBytes(UTF_8));
            StringBuilder hex = new StringBuilder(digest.length * 2);
            for (byte b : digest) {
                // b & 0xff stops negative bytes from sign-extending, and %02x pads each byte to
                // two digits, so 0x0a gives "0a".
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (Exception e) {
            // SHA-1 is always present on Android; this only guards the checked exception.
            Log.e("DeviceId: SHA-1 not available", e);
            throw new IllegalStateException(e);
        }
    }
}
