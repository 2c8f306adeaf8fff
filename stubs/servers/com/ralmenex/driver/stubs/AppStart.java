package com.ralmenex.driver.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.ralmenex.driver.R;

import java.time.Duration;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start command's host (README): brings the stand-in servers up with one driver, runs the
 * manifest's launcher activity under Robolectric and prints each screen the app reaches. Given
 * -Dstart.login and -Dstart.password it signs in with them on the login screen.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    static final String LOGIN = "driver";
    static final String PASSWORD = "secret";

    @Test
    public void start() throws Exception {
        StandIns standIns = StandIns.start();
        try {
            DispatchServer.Driver driver = standIns.dispatch.addDriver(LOGIN, PASSWORD, Device.IMEI);
            driver.name = "Demo Driver";
            driver.carNumber = "AB 123 C";
            driver.rating = 4.5;
            System.out.println("Stand-ins up: dispatch API on 127.0.0.1:443, GDriver push on port " + standIns.gdriver.getPort()
                    + ", IPS on port " + standIns.ips.getPort() + "; driver " + LOGIN + " / " + PASSWORD);
            Device.setUp();
            Intent launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("com.ralmenex.driver");
            Activity screen = Robolectric.buildActivity(activityClass(launch), launch).setup().get();
            print(screen);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            screen = next(screen);
            print(screen);
            String login = System.getProperty("start.login", "");
            if (!login.isEmpty()) {
                signIn(screen, login, System.getProperty("start.password", ""));
                if (shadowOf(screen).peekNextStartedActivity() != null) {
                    screen = next(screen);
                    Device.runServices();
                    Device.await(() -> standIns.dispatch.calls.contains("get_profile"));
                }
                print(screen);
            }
        } finally {
            standIns.stop();
        }
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> activityClass(Intent intent) throws ClassNotFoundException {
        return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
    }

    /** Types the login and password on the login screen and taps sign in; returns once the server answered. */
    public static void signIn(Activity loginScreen, String login, String password) {
        ((EditText) loginScreen.findViewById(R.id.login)).setText(login);
        ((EditText) loginScreen.findViewById(R.id.password)).setText(password);
        ArrayList<View> button = new ArrayList<>();
        loginScreen.findViewById(R.id.container).findViewsWithText(button, loginScreen.getString(R.string.login_proceed), View.FIND_VIEWS_WITH_TEXT);
        button.get(0).performClick();
        Device.await(() -> shadowOf(loginScreen).peekNextStartedActivity() != null
                || !((TextView) loginScreen.findViewById(R.id.error)).getText().toString().isEmpty());
    }

    /** The activity the given one started, created and resumed. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T next(Activity current) throws ClassNotFoundException {
        Intent intent = shadowOf(current).getNextStartedActivity();
        // The current activity is not paused or stopped when the next is built, unlike on Android,
        // where starting an activity over it pauses it.
        return (T) Robolectric.buildActivity(activityClass(intent), intent).setup().get();
    }

    private static void print(Activity screen) {
        StringBuilder texts = new StringBuilder();
        collect(screen.getWindow().getDecorView(), texts);
        System.out.println("Screen " + screen.getClass().getSimpleName() + ":" + texts);
    }

    private static void collect(View view, StringBuilder texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            String shown = text.getText().length() > 0 ? text.getText().toString() : text.getHint() == null ? "" : "(" + text.getHint() + ")";
            if (!shown.isEmpty()) {
                texts.append(" [").append(shown).append(']');
            }
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
