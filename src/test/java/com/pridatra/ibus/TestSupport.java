package com.pridatra.ibus;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.lidroid.xutils.HttpUtils;
import com.pridatra.ibus.tools.MakePassword;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Shared steps of the job tests: the backend stand-in, the provisioned appkey, a logged-in user. */
public final class TestSupport {

    public static final String APPKEY = "test-appkey";
    public static final String BASE = "http://localhost:18080/";
    private static final AtomicInteger PHONES = new AtomicInteger((int) (System.nanoTime() % 1000000));

    private TestSupport() {
    }

    /** Starts the backend stand-in once per JVM and forgets replies cached by an earlier test. */
    public static void backend() {
        server.BackendServer.ensureStarted();
        HttpUtils.sHttpCache.clear();
    }

    public static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("ticket_info", Context.MODE_PRIVATE);
    }

    /** Stores an appkey as the app's provisioning would; nothing in the app writes one. */
    public static void provisionAppkey() {
        prefs().edit().putString("appkey", APPKEY).commit();
    }

    /** Runs the main looper while work on other threads comes back, until the condition holds. */
    public static void idleUntil(BooleanSupplier condition) {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            sleep(20);
        }
        fail("condition not met in 10 s");
    }

    /** Runs the main looper for a while, for replies that change nothing a test can wait on. */
    public static void idleFor(long millis) {
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    public static <T extends Activity> T start(Class<T> screen) {
        return start(screen, new Intent(RuntimeEnvironment.getApplication(), screen));
    }

    public static <T extends Activity> T start(Class<T> screen, Intent intent) {
        T activity = Robolectric.buildActivity(screen, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** Opens the screen that the given one started last, as Android would. */
    public static Activity follow(Activity from) {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertNotNull("no screen was started", next);
        try {
            return start(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    public static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    public static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    public static String text(Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    public static String uid() {
        return prefs().getString("uid", "");
    }

    public static void click(Activity activity, int id) {
        View view = activity.findViewById(id);
        assertNotNull("no view to click", view);
        view.performClick();
    }

    public static String newPhone() {
        return "139" + String.format("%08d", PHONES.incrementAndGet() % 100000000);
    }

    /** A plain request to the stand-in, for what a test sets up outside the screen under test. */
    public static String request(String name, String... keysAndValues) {
        StringBuilder url = new StringBuilder(BASE).append(name).append("?appkey=").append(APPKEY);
        try {
            for (int i = 0; i < keysAndValues.length; i += 2) {
                url.append('&').append(keysAndValues[i]).append('=')
                        .append(URLEncoder.encode(keysAndValues[i + 1], "UTF-8"));
            }
            HttpURLConnection connection = (HttpURLConnection) new URL(url.toString()).openConnection();
            try (InputStream in = connection.getInputStream()) {
                return new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Registers a new user on the stand-in; returns the phone number. */
    public static String registerUser(String password) {
        String phone = newPhone();
        String reply = request("IfGetIdentifying", "uid", "", "type", "1", "phone", phone);
        String code = reply.replaceAll(".*\"number\"\\s*:\\s*\"([^\"]+)\".*", "$1");
        request("IfUserRegister", "phone", phone, "password", new MakePassword().getPwd(password),
                "identifying", code, "name", "乘客", "sex", "男", "invite", "");
        return phone;
    }

    /** Logs in through the login screen, as a user does; the user's uid is then stored and the screens it started are forgotten. */
    public static void logIn(String phone, String password) {
        FragmentMyLand land = start(FragmentMyLand.class);
        type(land, R.id.my_phonenum, phone);
        type(land, R.id.my_passw, password);
        click(land, R.id.my_land);
        idleUntil(() -> !prefs().getString("uid", "").isEmpty());
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
    }

    /** A new user, provisioned and logged in; returns the phone number. */
    public static String loggedInUser() {
        backend();
        provisionAppkey();
        String phone = registerUser("secret1");
        logIn(phone, "secret1");
        return phone;
    }
}
