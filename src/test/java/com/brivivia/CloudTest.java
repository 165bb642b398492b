/*
 * Drives the portal-backed screens end to end: sign-up, login and logout, dashboard refresh and
 * session expiry, the device list with search, adding, editing and removing devices, and the
 * per-device dashboard with its charts. Each test acts through the AppTest helpers and then checks
 * both what the screen shows and what Hosts.portal holds, so a pass confirms that the request
 * reached the portal as well as that the screen updated. Tests that need devices start with
 * openModelTown(), which leaves the two Model Town devices as rows 0 and 1.
 */
package com.brivivia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.appcompat.app.AlertDialog;

import com.brivivia.fragments.FragmentDevicesList;
import com.brivivia.fragments.LoginFragment;
import com.brivivia.fragments.SchoolDashboardFragment;
import com.brivivia.fragments.SignUpFragment;
import com.brivivia.inverter.MainActivity;
import com.brivivia.inverter.R;
import com.brivivia.util.Constants;
import com.github.mikephil.charting.charts.LineChart;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Calendar;
import java.util.Locale;

import stubs.Hosts;
import stubs.RmsPortal;

/** The screens that talk to the RMS portal, against its stand-in. */
public class CloudTest extends AppTest {

    /** A finger held on the row past the long-press timeout, then lifted: the menu stays up. */
    private void longPress(int position) {
        // The row's root view sits two levels above its school name text.
        View row = (View) rowView(position, R.id.tv_schoolName).getParent().getParent();
        long down = SystemClock.uptimeMillis();
        // ACTION_DOWN at (5, 5) starts the long-press timer; no UP follows until the looper has
        // moved past the timeout.
        row.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 5, 5, 0));
        // idleFor advances the paused main looper's clock by the long-press timeout plus 100 ms,
        // which runs the posted long-press callback.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 100));
        assertEquals(View.VISIBLE, MainActivity.RL_menu.getVisibility());
        // The UP keeps the DOWN time as its gesture start and arrives after the long press has
        // fired.
        row.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 5, 5, 0));
        idle();
        assertEquals(View.VISIBLE, MainActivity.RL_menu.getVisibility());
    }

    @Test
    public void signUpStoresTheUserAndReturnsToLogin() {
        start();
        click(R.id.tv_SignUp);
        assertTrue(shown() instanceof SignUpFragment);
        // Submitting the empty form sets Required on the first name field.
        click(R.id.btn_SignUp);
        assertEquals("Required", ((EditText) screen().findViewById(R.id.et_FirstName)).getError().toString());

        type(screen(), R.id.et_FirstName, "Sana");
        type(screen(), R.id.et_LastName, "Khan");
        type(screen(), R.id.et_Email, "sana@example.com");
        type(screen(), R.id.et_Password, "pw123");
        type(screen(), R.id.et_Phone, "+923004445556");
        click(R.id.btn_SignUp);
        // The toast and the stored user are checked once the login screen is back; the portal
        // keeps the password exactly as it was typed.
        waitFor(() -> shown() instanceof LoginFragment);
        assertEquals("Account created successfully. Please login", ShadowToast.getTextOfLatestToast());
        RmsPortal.User user = Hosts.portal.users.get("sana@example.com");
        assertEquals("Sana", user.firstName);
        assertEquals("pw123", user.password);
    }

    @Test
    public void logInSavesTokenAndShowsFiguresComputedByThePortal() {
        Hosts.portal.signUp("ali@example.com", "Ali", "Raza", "+923001112223", "secret1");
        start();
        // An empty login sets Required on the email field at once, without any wait.
        click(R.id.btn_Login);
        assertEquals("Required", ((EditText) screen().findViewById(R.id.et_Email)).getError().toString());
        type(screen(), R.id.et_Email, "ali@example.com");
        type(screen(), R.id.et_Password, "wrong");
        click(R.id.btn_Login);
        // A wrong password brings a toast and leaves the login screen in place.
        waitFor(() -> "Invalid email or password".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(shown() instanceof LoginFragment);

        type(screen(), R.id.et_Password, "secret1");
        click(R.id.btn_Login);
        waitFor(() -> title().equals("Dashboard"));
        String token = MainActivity.sharedPreferences.getString("token", null);
        // The saved token must be one that the portal issued.
        assertTrue(Hosts.portal.tokens.containsKey(token));
        // PV 11.25 kWh and load 2.85 kWh over the seed's hourly readings
        assertEquals("11.25 KWh", text(R.id.producedEnergy));
        assertEquals("2.85 KWh", text(R.id.consumedEnergy));
        // 8.40 is produced minus consumed: 11.25 - 2.85.
        assertEquals("8.40 KWh", text(R.id.exportedEnergy));
        assertEquals("8.29 KG", text(R.id.co2Produced));
        // In row 0 the total equals active plus inactive: 3 = 2 + 1.
        assertEquals("Lahore", rowText(0, R.id.tv_ditrictName));
        assertEquals("3", rowText(0, R.id.tv_totalSites));
        assertEquals("2", rowText(0, R.id.tv_activeSites));
        assertEquals("1", rowText(0, R.id.tv_inActiveSites));

        // Logout removes the token from the preferences and shows the login screen again.
        click(MainActivity.IV_logout);
        assertTrue(shown() instanceof LoginFragment);
        assertNull(MainActivity.sharedPreferences.getString("token", null));
    }

    @Test
    public void refreshRecomputesAndAnExpiredTokenGoesBackToLogin() {
        // figures are parsed back after formatting, also where the decimal separator is a comma
        Locale locale = Locale.getDefault();
        // The German locale uses a comma as its decimal separator, yet the expected texts below
        // keep dots.
        Locale.setDefault(Locale.GERMANY);
        try {
            logIn();
            RmsPortal.Reading reading = new RmsPortal.Reading();
            reading.deviceId = "201";
            // The reading is stamped today at 11:00, so it counts toward today's totals.
            reading.time = new SimpleDateFormat("yyyy-MM-dd").format(Calendar.getInstance().getTime()) + " 11:00:00";
            reading.registers.put("36", 1750.0);
            reading.registers.put("45", 150.0);
            Hosts.portal.readings.add(reading);
            click(MainActivity.IV_refresh);
            // Produced rises from 11.25 to 13.00 and consumed from 2.85 to 3.00, by 1.75 and 0.15,
            // a thousandth of the 1750 and 150 just added.
            waitFor(() -> text(R.id.producedEnergy).equals("13.00 KWh"));
            assertEquals("3.00 KWh", text(R.id.consumedEnergy));
            // The second district's row then shows one active site.
            assertEquals("1", rowText(1, R.id.tv_activeSites));

            // An expiry in the past makes the next refresh return to login.
            MainActivity.sharedPreferences.edit().putString("token_expiry", "2020-01-01 00:00:00").commit();
            click(MainActivity.IV_refresh);
            // No waitFor is needed here: the switch to login happens within the click and the idle
            // that follows it.
            assertTrue(shown() instanceof LoginFragment);
            assertEquals("Session Expired. Please Login Again", ShadowToast.getTextOfLatestToast());
        } finally {
            // Restored in finally so that a failing assertion cannot leak the German locale into
            // later tests.
            Locale.setDefault(locale);
        }
    }

    @Test
    public void browseATehsilsDevicesAndSearchByNameOrEmisId() {
        openModelTown();
        assertEquals("Govt Girls High School Model Town", rowText(0, R.id.tv_schoolName));
        assertEquals("35220101", rowText(0, R.id.tv_emisId));
        assertEquals("1.25 KWh", rowText(0, R.id.tv_Consumption));
        // The SIM icon shows for the first device and is hidden for the second.
        assertEquals(View.VISIBLE, rowView(0, R.id.iv_sim).getVisibility());
        assertEquals(View.GONE, rowView(1, R.id.iv_sim).getVisibility());

        type(screen(), R.id.et_search, "boys");
        // Typing does not idle, so this idle lets the filter apply before the rows are counted.
        idle();
        assertEquals(1, list().getAdapter().getItemCount());
        // Lowercase "boys" matches "Boys", so the search ignores case.
        assertEquals("Govt Boys Primary School Model Town", rowText(0, R.id.tv_schoolName));
        type(screen(), R.id.et_search, "35220101");
        idle();
        assertEquals(1, list().getAdapter().getItemCount());
        assertEquals("Govt Girls High School Model Town", rowText(0, R.id.tv_schoolName));
    }

    @Test
    public void registerADeviceAfterABadNumberIsRefused() {
        openModelTown();
        click(R.id.btn_addDevice);
        Dialog dialog = ShadowDialog.getLatestDialog();
        type(dialog.getWindow().getDecorView(), R.id.et_deviceTitle, "Govt Model School");
        type(dialog.getWindow().getDecorView(), R.id.et_emisID, "35220103");
        type(dialog.getWindow().getDecorView(), R.id.et_code, "0095021.0000019.0000777");
        type(dialog.getWindow().getDecorView(), R.id.et_deviceNumber, "+92300");
        click(dialog.findViewById(R.id.btn_addDevice));
        // A short number is refused inside the dialog with an Invalid Number error.
        assertEquals("Invalid Number", ((EditText) dialog.findViewById(R.id.et_deviceNumber)).getError().toString());

        type(dialog.getWindow().getDecorView(), R.id.et_deviceNumber, "+923009998887");
        click(dialog.findViewById(R.id.btn_addDevice));
        // The new device appears as a third row in the current tehsil.
        waitFor(() -> list().getAdapter().getItemCount() == 3);
        RmsPortal.Device added = null;
        for (RmsPortal.Device d : Hosts.portal.devices.values()) {
            if (d.name.equals("Govt Model School")) {
                added = d;
            }
        }
        // The portal holds the tehsil id, contact number and device type that the app sent.
        assertEquals("11", added.tehsilId);
        assertEquals("+923009998887", added.contactNo);
        assertEquals("1", added.deviceType);
        assertFalse(dialog.isShowing());

        // a device added in another district's tehsil leaves this screen on its own tehsil
        Spinner tehsils = screen().findViewById(R.id.spinnerTehsil);
        tehsils.setSelection(2);
        waitFor(() -> list().getAdapter().getItemCount() == 1 && Constants.currentTehsil.equals("Shalimar"));
        click(R.id.btn_addDevice);
        Dialog other = ShadowDialog.getLatestDialog();
        ((Spinner) other.findViewById(R.id.spinnerDistrict)).setSelection(2);
        // The district is chosen first and the looper idled, so that its tehsils have loaded
        // before the tehsil spinner is set.
        idle();
        ((Spinner) other.findViewById(R.id.spinnerTehsil)).setSelection(1);
        idle();
        type(other.getWindow().getDecorView(), R.id.et_deviceTitle, "Govt School Shujabad");
        type(other.getWindow().getDecorView(), R.id.et_emisID, "36330102");
        type(other.getWindow().getDecorView(), R.id.et_code, "0095021.0000019.0000778");
        type(other.getWindow().getDecorView(), R.id.et_deviceNumber, "+923009998886");
        click(other.findViewById(R.id.btn_addDevice));
        // Waits for the dialog to close, then idles so that any follow-up refresh has run before
        // the list is read.
        waitFor(() -> !other.isShowing());
        idle();
        // The portal stores the device under tehsil id 21, while the screen stays on Shalimar.
        assertTrue(Hosts.portal.devices.values().stream().anyMatch(d -> d.name.equals("Govt School Shujabad") && d.tehsilId.equals("21")));
        assertEquals("Shalimar", Constants.currentTehsil);
        assertEquals("Govt High School Shalimar", rowText(0, R.id.tv_schoolName));
    }

    @Test
    public void editADeviceFromItsRow() {
        openModelTown();
        // Row 1 is the second Model Town device, which the portal keys as 102.
        longPress(1);
        click(MainActivity.iv_edit);
        // The edit dialog is read from FragmentDevicesList's static editDialog field.
        Dialog dialog = FragmentDevicesList.editDialog;
        assertEquals("Govt Boys Primary School Model Town",
                ((EditText) dialog.findViewById(R.id.et_deviceTitle)).getText().toString());
        type(dialog.getWindow().getDecorView(), R.id.et_deviceTitle, "Govt Boys Elementary School");
        click(dialog.findViewById(R.id.btn_editDevice));
        // One condition waits both for the dialog to close and for the row to show the new name.
        waitFor(() -> !dialog.isShowing() && rowText(1, R.id.tv_schoolName).equals("Govt Boys Elementary School"));
        assertEquals("Govt Boys Elementary School", Hosts.portal.devices.get("102").name);
    }

    @Test
    public void unregisterADeviceFromItsRow() {
        openModelTown();
        longPress(1);
        click(MainActivity.iv_delete);
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        // The positive button confirms the removal; the list then shrinks from two rows to one and
        // the portal drops device 102.
        click(confirm.getButton(DialogInterface.BUTTON_POSITIVE));
        waitFor(() -> list().getAdapter().getItemCount() == 1);
        assertFalse(Hosts.portal.devices.containsKey("102"));
    }

    @Test
    public void deviceDashboardShowsTodayAndAnotherDaysCharts() {
        openModelTown();
        longPress(0);
        click(MainActivity.iv_view);
        assertTrue(shown() instanceof SchoolDashboardFragment);
        // The title joins district, tehsil and school name with slashes.
        assertEquals("Lahore/Model Town/Govt Girls High School Model Town", title());
        // Waits for tv_pvWatt; the other figures are read once it shows.
        waitFor(() -> text(R.id.tv_pvWatt).equals("2500W"));
        assertEquals("231V", text(R.id.tv_gridVoltage));
        assertEquals("81%", text(R.id.tv_batteryPercentage));
        assertEquals("500W", text(R.id.tv_totalLoad));
        assertEquals("4.95KWh", text(R.id.tv_energyProducedPv));
        assertEquals("9.35KWh", text(R.id.tv_energyProducedTotal));
        assertEquals("2.30KWh", text(R.id.energyConsumedTotal));
        LineChart power = screen().findViewById(R.id.powerAnalysisChart);
        LineChart battery = screen().findViewById(R.id.batteryCapacityChart);
        assertEquals(3, power.getData().getDataSetByIndex(0).getEntries().size());
        // The battery chart's third point, 81, matches the 81% label.
        assertEquals(81f, battery.getData().getDataSetByIndex(0).getEntries().get(2).getY(), 0);

        click(screen().findViewById(R.id.tv_datePicker));
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        Calendar yesterday = Calendar.getInstance();
        yesterday.add(Calendar.DATE, -1);
        // updateDate moves the picker to yesterday, and the positive button applies it.
        picker.updateDate(yesterday.get(Calendar.YEAR), yesterday.get(Calendar.MONTH), yesterday.get(Calendar.DAY_OF_MONTH));
        click(picker.getButton(DialogInterface.BUTTON_POSITIVE));
        // getData() is checked for null first so that the condition cannot throw while the chart
        // holds no data; yesterday has two points.
        waitFor(() -> power.getData() != null && power.getData().getDataSetByIndex(0).getEntries().size() == 2);
        // yesterday's PV at 12:00: 1500 + 1400 W
        assertEquals(2900f, power.getData().getDataSetByIndex(1).getEntries().get(1).getY(), 0);
        assertEquals(90f, battery.getData().getDataSetByIndex(0).getEntries().get(1).getY(), 0);
    }
}
