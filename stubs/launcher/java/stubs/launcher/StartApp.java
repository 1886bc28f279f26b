/*
 * The start command (README): starts the stand-in backend, then starts the app under Robolectric
 * from SplashActivity as a launcher does, follows the activities it starts until one waits for
 * the user, prints that screen's visible texts and controls, and writes it to target/screen.png.
 * Run: mvn -B -q test -Dtest=StartApp
 */
package stubs.launcher;

import android.app.Activity;

import com.renlevik.learn.app.startup.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class StartApp {
    @Test
    public void start() throws Exception {
        Host.backend();
        Host.deviceSettings();
        Activity screen = Host.launch(SplashActivity.class, 5000);
        System.out.println(Host.describe(screen));
        File png = new File("target/screen.png");
        Host.writePng(screen, png);
        System.out.println("screen written to " + png.getPath());
    }
}
