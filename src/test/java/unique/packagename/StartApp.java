package unique.packagename;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;

import java.io.File;
import java.time.Duration;

/**
 * The start command (see README): starts the app from its launcher under Robolectric, prints each
 * activity it reaches and saves a screenshot of each under target/screens.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AuthenticatorHostShadow.class, qualifiers = "w411dp-h891dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.PAUSED)
public class StartApp {

    @Test
    public void start() throws Exception {
        new AndroidHost(new File("target/screens")).launch(Duration.ofSeconds(20));
    }
}
