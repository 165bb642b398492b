package com.brivivia;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import com.brivivia.inverter.MainActivity;
import com.brivivia.inverter.R;
import com.brivivia.util.Constants;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import java.util.function.BooleanSupplier;

import stubs.Hosts;

/** Starts the hosts of stubs/ in their first state and drives the app from MainActivity. */
@RunWith(AppTestRunner.class)
public abstract class AppTest {
    protected MainActivity activity;

    @Before
    public void startHosts() throws Exception {
        Hosts.start();
        Constants.sftphostname = "127.0.0.1";
        Constants.currentDistrict = "";
        Constants.currentTehsil = "";
        Constants.download_success = true;
        Constants.upload_success = true;
        Constants.filenotfound = false;
        Constants.IsOnline = false;
    }

    protected MainActivity start() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        return activity;
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper until the condition holds, for up to 20 s. */
    protected static void waitFor(BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 20000;
        while (true) {
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > deadline) {
                fail("condition not reached");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    protected void click(int id) {
        click(activity.findViewById(id));
    }

    protected static void click(View view) {
        view.performClick();
        idle();
    }

    protected static void type(View root, int id, String text) {
        ((EditText) root.findViewById(id)).setText(text);
    }

    protected Fragment shown() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.containerView);
    }

    protected String title() {
        return MainActivity.TV_title.getText().toString();
    }

    /** Signs a user up at the portal and logs in through the login screen. */
    protected void logIn() {
        Hosts.portal.signUp("ali@example.com", "Ali", "Raza", "+923001112223", "secret1");
        start();
        type(activity.getWindow().getDecorView(), R.id.et_Email, "ali@example.com");
        type(activity.getWindow().getDecorView(), R.id.et_Password, "secret1");
        click(R.id.btn_Login);
        waitFor(() -> title().equals("Dashboard") && shown().getClass().getSimpleName().equals("UserDashboardFragment"));
    }
}
