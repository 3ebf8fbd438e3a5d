package app.launch;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import java.io.File;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Not a test: starts the module's app at its MAIN/LAUNCHER activity under Robolectric, as a person
 * tapping its icon would, prints the texts it shows and writes target/screenshots/launch.png.
 * Each app runs it through its own subclass (README.md has the commands); their names match none of
 * Surefire's patterns, so `mvn test` skips them.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public abstract class AppLauncher {

    @Test
    public void launch() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        assertNotNull("no MAIN/LAUNCHER activity in the manifest", intent);
        Class<? extends Activity> cls =
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(cls, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

        File png = Screens.capture(activity, "launch");
        System.out.println("Launched " + cls.getName() + " (" + intent + ")");
        System.out.println("Screenshot: " + png.getAbsolutePath());
        for (String text : Screens.visibleTexts(activity.getWindow().getDecorView())) {
            System.out.println("  visible text: " + text);
        }
    }
}
