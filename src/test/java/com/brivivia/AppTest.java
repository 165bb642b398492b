/*
 * Sets up and drives the app for its UI tests. Before each test it starts the hosts in Hosts and
 * resets the static Constants fields the app reads; after each test it tears down the activity and
 * any service it started. Tests build MainActivity through start() or logIn(), then act through
 * the click, type and row helpers. Work queued on the main looper runs only when idle() is called,
 * so the action helpers idle after acting, and waitFor polls for results that come from background
 * threads.
 */
package com.brivivia;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import androidx.fragment.app.Fragment;

import com.brivivia.fragments.FragmentDevicesList;
import com.brivivia.inverter.MainActivity;
import com.brivivia.inverter.R;
import com.brivivia.util.Constants;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.util.function.BooleanSupplier;

import stubs.Hosts;

/** Starts the hosts of stubs/ in their first state and drives the app from MainActivity. */
@RunWith(AppTestRunner.class)
public abstract class AppTest {
    protected MainActivity activity;
    private ActivityController<MainActivity> controller;
    private ServiceController<?> service;

    @Before
    public void startHosts() throws Exception {
        Hosts.start();
        Constants.sftphostname = "127.0.0.1";
        // Constants fields are static and can carry a previous test's values, so each one the
        // tests depend on is reset here.
        Constants.currentDistrict = "";
        Constants.currentTehsil = "";
        // They start true because FirmwareDownloadTask sets them to false when a transfer
        // succeeds.
        Constants.download_success = true;
        Constants.upload_success = true;
        Constants.filenotfound = false;
        Constants.IsOnline = false;
    }

    @After
    public void stopAppAndService() {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        if (service != null) {
            service.destroy();
        }
    }

    /** Runs the service that MainActivity started, as Android would. */
    protected void runService(Class<? extends Service> serviceClass) {
        Intent intent;
        do {
            // Consumes started-service intents in order until one names the requested class;
            // start() must run first, and the intents skipped here cannot be fetched again.
            intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        } while (!intent.getComponent().getClassName().equals(serviceClass.getName()));
        // startCommand(0, 1) passes no flags and start id 1, as for a first start.
        service = Robolectric.buildService(serviceClass, intent).create().startCommand(0, 1);
    }

    protected MainActivity start() {
        // setup() drives create, start, resume and visible, so onCreate has started both services
        // and committed the home fragment by the time it returns.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        idle();
        return activity;
    }

    /** Destroys the activity and restores its state in a new one, as Android does. */
    protected void recreate() {
        // The new onCreate rebinds MainActivity's static header fields, so afterwards they refer
        // to the new activity's views.
        controller.recreate();
        activity = controller.get();
        idle();
    }

    protected static void idle() {
        // Runs only the tasks queued on the main looper, such as fragment commits and
        // AsyncTask.onPostExecute; it does not wait for background threads, which is what waitFor
        // is for.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper until the condition holds, for up to 20 s. */
    protected static void waitFor(BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 20000;
        // Each round idles first, so results posted from background threads are delivered before
        // the check; rounds are 20 ms apart.
        while (true) {
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > deadline) {
                // fail() throws AssertionError, which ends the loop.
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

    /**
     * setText fires any TextWatcher at once but does not idle, so callers idle themselves when the
     * watcher posts work.
     */
    protected static void type(View root, int id, String text) {
        ((EditText) root.findViewById(id)).setText(text);
    }

    protected Fragment shown() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.containerView);
    }

    protected String title() {
        return MainActivity.TV_title.getText().toString();
    }

    protected View screen() {
        return activity.getWindow().getDecorView();
    }

    protected String text(int id) {
        return ((TextView) screen().findViewById(id)).getText().toString();
    }

    /** The RecyclerView with that id, laid out so that its rows exist. */
    protected RecyclerView laidOut(int id) {
        RecyclerView list = activity.findViewById(id);
        // An exact 480x2000 measure and layout make the RecyclerView bind its rows; without a
        // layout, findViewHolderForAdapterPosition finds no holders.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 2000);
        return list;
    }

    protected RecyclerView list() {
        return screen().findViewById(R.id.recyclerView);
    }

    protected View rowView(int position, int id) {
        // A position with no bound row gives a null holder and a NullPointerException here.
        return laidOut(R.id.recyclerView).findViewHolderForAdapterPosition(position).itemView.findViewById(id);
    }

    protected String rowText(int position, int id) {
        return ((TextView) rowView(position, id)).getText().toString();
    }

    /** Logs in, opens Lahore's devices and picks the tehsil Model Town. */
    protected void openModelTown() {
        logIn();
        click(rowView(0, R.id.tv_ditrictName));
        assertTrue(shown() instanceof FragmentDevicesList);
        Spinner tehsils = screen().findViewById(R.id.spinnerTehsil);
        // Selects the second entry; the wait confirms that it is Model Town and that its two
        // devices have loaded.
        tehsils.setSelection(1);
        waitFor(() -> list().getAdapter().getItemCount() == 2 && Constants.currentTehsil.equals("Model Town"));
    }

    /** Signs a user up at the portal and logs in through the login screen. */
    protected void logIn() {
        // The account exists at the portal before the activity starts.
        Hosts.portal.signUp("ali@example.com", "Ali", "Raza", "+923001112223", "secret1");
        start();
        type(activity.getWindow().getDecorView(), R.id.et_Email, "ali@example.com");
        type(activity.getWindow().getDecorView(), R.id.et_Password, "secret1");
        click(R.id.btn_Login);
        waitFor(() -> title().equals("Dashboard") && shown().getClass().getSimpleName().equals("UserDashboardFragment"));
    }
}
