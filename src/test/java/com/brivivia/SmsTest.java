/*
 * Drives the diagnostics screen, the Settings status SMS and the alerts dialog through
 * Robolectric, on the start-up and navigation helpers of AppTest. Outgoing texts are read back
 * from the shadow SmsManager. Device answers are injected as SMS_RECEIVED broadcasts built from
 * hand-made PDUs, so the app's receiver and list rendering run as on a phone. The recurring sender
 * is a static thread in SettingsFragment, reached by reflection, and its static flag is cleared
 * after every test.
 */
package com.brivivia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.telephony.SmsManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.brivivia.dialogs.DialogDetails;
import com.brivivia.fragments.MessageFragment;
import com.brivivia.fragments.SettingsFragment;
import com.brivivia.inverter.R;
import com.brivivia.models.ModelAlerts;
import com.brivivia.util.DBManager;
import com.brivivia.util.Utility;

import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSmsManager;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

/** SMS diagnostics, the status SMS and the alerts dialog. */
public class SmsTest extends AppTest {

    /**
     * Null until a text is sent, and null again after clearLastSentTextMessageParams, which is
     * what the waitFor polls rely on.
     */
    private static ShadowSmsManager.TextSmsParams lastSms() {
        return shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
    }

    /** An SMS-DELIVER PDU from the number, its body in UCS-2. */
    private static byte[] pdu(String from, String body) {
        ByteArrayOutputStream pdu = new ByteArrayOutputStream();
        // The F pads an odd count of digits to whole octets. With an even count, such as the 12
        // digits of the number reply uses, the loop stops before the F and it is dropped.
        String digits = from.replace("+", "") + "F";
        pdu.write(0); // no service centre
        pdu.write(0x04); // SMS-DELIVER
        // The address length counts digits, not octets or the pad: 13 characters with the F give
        // 12.
        pdu.write(digits.length() - 1);
        // Type of address: an international number, matching the plus that was stripped.
        pdu.write(0x91);
        for (int i = 0; i + 1 < digits.length(); i += 2) {
            // Semi-octets are swapped, low digit first: the pair 9,2 becomes the byte 0x29.
            pdu.write(Character.digit(digits.charAt(i + 1), 16) << 4 | Character.digit(digits.charAt(i), 16));
        }
        pdu.write(0); // protocol
        pdu.write(0x08); // UCS-2
        // Fills the seven-octet timestamp field that precedes the user data length.
        pdu.writeBytes(new byte[]{0x62, 0x21, 0x71, 0x01, 0x00, 0x00, 0x00});
        byte[] text = body.getBytes(StandardCharsets.UTF_16BE);
        // For UCS-2 the length counts octets, two per character. write keeps only the low eight
        // bits, so a body must stay under 128 characters.
        pdu.write(text.length);
        pdu.writeBytes(text);
        return pdu.toByteArray();
    }

    /** The device answers: its reply, encoded as the commands are, reaches SmsListener. */
    private void reply(String text) {
        Intent sms = new Intent("android.provider.Telephony.SMS_RECEIVED");
        // The body goes through the same EncryptDecrypt call and key that encode the commands, so
        // the listener's decoding yields the plain text.
        sms.putExtra("pdus", new Object[]{pdu("+923001234567", Utility.EncryptDecrypt(text, 11))});
        sms.putExtra("format", "3gpp");
        RuntimeEnvironment.getApplication().sendBroadcast(sms);
        // The broadcast only queues delivery. idle runs the main looper so the receiver and the
        // list update finish before the caller asserts.
        idle();
    }

    private static String row(int i) {
        // Items are compared as their string form, so each assertion checks the whole rendered
        // row.
        return String.valueOf(MessageFragment.lv_Message.getAdapter().getItem(i));
    }

    /** Logs in, opens Model Town and the diagnostics of its first device, which has a number. */
    private void openDiagnostics() {
        // Robolectric grants no runtime permission by default, so SEND_SMS is granted before the
        // screen opens.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.SEND_SMS);
        openModelTown();
        click(rowView(0, R.id.iv_sim));
        assertTrue(shown() instanceof MessageFragment);
    }

    @Test
    public void diagnosticsCommandGoesOutEncodedAndTheDataReplyIsListed() {
        openDiagnostics();
        click(MessageFragment.DIAG_BTN_NO);
        assertEquals("+923001234567", lastSms().getDestinationAddress());
        // Decoding the sent text with the same call and key gives back the plain command, so
        // EncryptDecrypt undoes itself.
        assertEquals("RMSSMS: DataReq", Utility.EncryptDecrypt(lastSms().getText(), 11));
        // While an answer is awaited, the seconds counter shows and the button hides; the reply
        // brings the button back.
        assertEquals(View.VISIBLE, MessageFragment.LL_seconds.getVisibility());
        assertEquals(View.GONE, MessageFragment.DIAG_BTN_NO.getVisibility());

        // Traced: 42 is the device id, and the bare time gets today's date. Each code,value pair
        // becomes a named row: 22,230 a grid voltage of 230 V, 66,1 Connected, 67,2 Discharging
        // and 35,81 a capacity of 81 %. The trailing 66x gives no row, which the count of six
        // confirms.
        reply("RMSSMS:DataReq:42;10:15:00;22,230;66,1;67,2;35,81;66x");
        assertEquals(R.drawable.success, shadowOf(MessageFragment.smsNotify.getDrawable()).getCreatedFromResId());
        assertEquals(View.VISIBLE, MessageFragment.DIAG_BTN_NO.getVisibility());
        assertEquals("DeviceId: 42", row(0));
        assertTrue(row(1), row(1).matches("Time: \\d{4}-\\d{2}-\\d{2} 10:15:00"));
        assertEquals("Grid Voltage(22): 230 V", row(2));
        assertEquals("Load Connection(66): Connected", row(3));
        assertEquals("B-Power Direction(67): Discharging", row(4));
        assertEquals("Battery Capacity(35): 81 %", row(5));
        assertEquals(6, MessageFragment.lv_Message.getAdapter().getCount());
    }

    @Test
    public void statusAndRebootRepliesAreDecoded() {
        openDiagnostics();
        // Fields split on double commas. did=18.42 is zero-padded to seven and eight digits. A
        // non-empty ssid gives Station mode and its own row, fs=2048 gives 2.0 KB, and -80 dbm
        // rates Good.
        reply("RMSSMS:Status;did=18.42,,ssid=Farm,,fs=2048,,sq=-80");
        assertEquals("Device ID: 0000018.00000042", row(0));
        assertEquals("Device Mode: Station", row(1));
        assertEquals("SSID: Farm", row(2));
        assertEquals("File Size: 2.0 KB", row(3));
        assertEquals("Signal Quality: -80 dbm  (Good)", row(4));

        // Each reply replaces the list, so rows restart at zero. An empty ssid gives AP mode and
        // no SSID row, 3145728 bytes give 3.0 MB, and -70 dbm rates Excellent.
        reply("RMSSMS:Status;ssid=,,fs=3145728,,sq=-70");
        assertEquals("Device Mode: AP", row(0));
        assertEquals("File Size: 3.0 MB", row(1));
        assertEquals("Signal Quality: -70 dbm  (Excellent)", row(2));

        reply("RMSSMS:Reboot");
        assertEquals("Device is being Rebooted", row(0));
    }

    @Test
    public void statusSmsCarriesTheDashboardFiguresAndRecursEveryNMinutes() throws Exception {
        start();
        DBManager db = new DBManager(activity).open();
        db.insertInverter("42", "Roof", "0000019.00000042");
        // Codes 22, 36 and 35 feed grid volt, solar power and battery in the SMS. No output load
        // row is stored, and the SMS reports 0.0 %.
        db.insertInverterData("42", "22", "231.0", "2026-12-01 10:00:00");
        db.insertInverterData("42", "36", "1500.0", "2026-12-01 10:00:00");
        db.insertInverterData("42", "35", "76.0", "2026-12-01 10:00:00");
        click(R.id.nav_dashboard);
        click(R.id.nav_settings);
        type(screen(), R.id.IV_txtMobNum, "+923001112223");
        click(R.id.IV_sendMessage);
        assertEquals("+923001112223", lastSms().getDestinationAddress());
        assertEquals("Solar Power: 1500.0 W\nGrid Volt: 231.0 V\nOutput Load: 0.0 %\nBattery Status: 76.0 %", lastSms().getText());

        CheckBox recurring = screen().findViewById(R.id.recurringCHK);
        EditText minutes = screen().findViewById(R.id.IV_reccuringMinutes);
        // With the minutes box empty, checking is refused: an error is set on the minutes field
        // and the box stays unchecked.
        click(recurring);
        assertEquals("Required", minutes.getError().toString());
        assertFalse(recurring.isChecked());

        // Cleared so that waitFor only sees a text sent by the recurring sender.
        shadowOf(SmsManager.getDefault()).clearLastSentTextMessageParams();
        minutes.setText("1");
        click(recurring);
        assertTrue(recurring.isChecked());
        // The text is sent off the main thread, so the test polls instead of asserting at once.
        waitFor(() -> lastSms() != null);
        assertEquals("+923001112223", lastSms().getDestinationAddress());
        assertTrue(lastSms().getText().startsWith("Solar Power: 1500.0 W"));

        // the box of a new Settings screen stops the sender: woken as if its minute had passed, it sends nothing
        click(R.id.nav_dashboard);
        click(R.id.nav_settings);
        recurring = screen().findViewById(R.id.recurringCHK);
        // The new Settings screen shows the box already checked while the sender is still running.
        assertTrue(recurring.isChecked());
        click(recurring);
        shadowOf(SmsManager.getDefault()).clearLastSentTextMessageParams();
        // Interrupting wakes the sender early. With the box unchecked it must not send, and half a
        // second plus idle gives it time to do so if it would.
        sender().interrupt();
        Thread.sleep(500);
        idle();
        assertEquals(null, lastSms());
        // Checking the box again restarts sending.
        click(recurring);
        waitFor(() -> lastSms() != null);
    }

    private static Thread sender() throws Exception {
        // threadSMS is static, hence get(null). The Thread is needed to interrupt its wait.
        Field sender = SettingsFragment.class.getDeclaredField("threadSMS");
        sender.setAccessible(true);
        return (Thread) sender.get(null);
    }

    @After
    public void stopRecurringSms() throws Exception {
        // Static fields survive from one test to the next in the same JVM, so updateSMSThreadFlag
        // is set back to false after every test.
        Field flag = SettingsFragment.class.getDeclaredField("updateSMSThreadFlag");
        flag.setAccessible(true);
        flag.set(null, false);
    }

    @Test
    public void alertsDialogListsEachAlert() {
        start();
        ArrayList<ModelAlerts> alerts = new ArrayList<>();
        alerts.add(new ModelAlerts("Battery low", "2026-12-01 10:00", "Model Town"));
        alerts.add(new ModelAlerts("Grid lost", "2026-12-01 11:00", "Shalimar"));
        // Each ModelAlerts takes title, time and location, in that order.
        new DialogDetails(activity, alerts).show();
        idle();
        ListView list = ShadowDialog.getLatestDialog().findViewById(R.id.lViewAlerts);
        ListAdapter adapter = list.getAdapter();
        assertEquals(2, adapter.getCount());
        // A null convertView makes the adapter build the row afresh. Time and location get
        // CreatedOn and Location prefixes.
        View second = adapter.getView(1, null, list);
        assertEquals("Grid lost", ((TextView) second.findViewById(R.id.alertTitle)).getText().toString());
        assertEquals("CreatedOn: 2026-12-01 11:00", ((TextView) second.findViewById(R.id.alertTime)).getText().toString());
        assertEquals("Location: Shalimar", ((TextView) second.findViewById(R.id.alertLocation)).getText().toString());
    }
}
