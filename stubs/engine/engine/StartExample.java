package engine;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.brararia.astwo.GameActivity;
import com.brararia.sige.AlertHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start example: does the host's part. It launches GameActivity under Robolectric with the
 * engine's stand-in, then makes the engine's startup calls into the helpers, printing the
 * engine's log. Run it with: mvn test -Dtest=StartExample
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

    @Test
    public void start() {
        GameActivity activity = Robolectric.buildActivity(GameActivity.class).setup().get();
        System.out.println("started " + activity.getClass().getSimpleName() + " " + activity.getVersion());

        AlertHelper alert = new AlertHelper(activity);
        alert.show("Welcome", "The engine has started.");
        idle();
        alert.close();
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
