package unique.packagename.settings.cert;

import android.app.Application;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;

import unique.packagename.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The DTLS key store screen: the PEM texts typed in are saved and shown the next time. */
@RunWith(RobolectricTestRunner.class)
public class DtlsKeyStoreActivityTest {

    private final Application mApp = RuntimeEnvironment.getApplication();

    @Test
    public void savedKeysAreShownAgain() {
        DtlsKeyStoreActivity screen = Robolectric.buildActivity(DtlsKeyStoreActivity.class).setup().get();
        EditText privateKey = screen.findViewById(R.id.private_key_pem);
        assertEquals("", privateKey.getText().toString());
        privateKey.setText("-----BEGIN PRIVATE KEY-----\nAAA\n-----END PRIVATE KEY-----");
        ((EditText) screen.findViewById(R.id.public_key_pem)).setText("-----BEGIN PUBLIC KEY-----\nBBB");
        screen.findViewById(R.id.save).performClick();
        assertTrue(screen.isFinishing());

        DtlsKeyStoreActivity again = Robolectric.buildActivity(DtlsKeyStoreActivity.class).setup().get();
        assertEquals("-----BEGIN PRIVATE KEY-----\nAAA\n-----END PRIVATE KEY-----\n",
                ((EditText) again.findViewById(R.id.private_key_pem)).getText().toString());
        assertEquals("-----BEGIN PUBLIC KEY-----\nBBB\n", new DtlsKeyStore().readPublicKey(mApp));
    }

    @Test
    public void keyTextsAreReadLineByLine() {
        DtlsKeyStore store = new DtlsKeyStore();
        assertEquals("a\nb\n", store.readFromInputStream(new ByteArrayInputStream("a\r\nb".getBytes(StandardCharsets.UTF_8))));
        assertEquals("", store.readFromInputStream(null));
        assertNull(store.readFromFile(new File(mApp.getFilesDir(), "missing.pem")));
        assertEquals("", store.readFromFile(mApp, "missing.pem"));
    }
}
