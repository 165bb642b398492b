package com.brivivia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.brivivia.fragments.DashboardFragment;
import com.brivivia.fragments.TabFragment;
import com.brivivia.inverter.MainActivity;
import com.brivivia.inverter.R;
import com.brivivia.services.DiscoveryMessageService;
import com.brivivia.services.MainService;
import com.brivivia.util.Constants;
import com.brivivia.util.DBManager;
import com.brivivia.util.DatabaseHelper;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

import java.lang.reflect.Field;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.time.Duration;
import java.util.Calendar;

import stubs.Inverter;

/** The inverter rows, the UDP link with the inverter stand-in, discovery, dashboards. */
public class InverterTest extends AppTest {
    /**
     * It does not check that the dialog closed, so a refused entry leaves the dialog open, and the
     * test reuses it through getLatestDialog.
     */
    private void addInverter(String name, String deviceId) {
        click(R.id.nav_inverters);
        click(MainActivity.IV_add);
        Dialog dialog = ShadowDialog.getLatestDialog();
        type(dialog.getWindow().getDecorView(), R.id.ET_name, name);
        type(dialog.getWindow().getDecorView(), R.id.ET_ip, deviceId);
        click(dialog.findViewById(R.id.button1));
    }

    /**
     * The DBManager stays open with the cursor; callers read a column straight away or use
     * getCount() == 0 for an id that was removed.
     */
    private Cursor inverter(String id) {
        DBManager db = new DBManager(activity).open();
        return db.fetchInverter(id);
    }

    /**
     * Returns null while no row exists for this pair, so waitFor can poll on it; otherwise it
     * returns the value as stored text, such as "231.0".
     */
    private String latest(String inverterId, String register) {
        Cursor c = new DBManager(activity).open().fetchInverterData(inverterId, register);
        return c.getCount() == 0 ? null : c.getString(c.getColumnIndex("value"));
    }

    /**
     * This is a substring match over every message logged under the MainService tag, so it serves
     * as a wait condition when a message must appear and as an assertion when a message must not.
     */
    private static boolean logged(String text) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("MainService")) {
            if (item.msg.contains(text)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void manageInvertersInTheDatabase() {
        start();
        // The empty device id triggers the field error; every later attempt types into this same
        // dialog.
        addInverter("Roof", "");
        Dialog refused = ShadowDialog.getLatestDialog();
        assertEquals("Mandatory Field!", ((EditText) refused.findViewById(R.id.ET_ip)).getError().toString());
        assertTrue(refused.isShowing());
        // a device id that is not <model>.<number> is refused in the same dialog, which stays open
        type(refused.getWindow().getDecorView(), R.id.ET_ip, "0000018");
        click(refused.findViewById(R.id.button1));
        assertEquals("Invalid Device ID!", ((EditText) refused.findViewById(R.id.ET_ip)).getError().toString());
        assertTrue(refused.isShowing());
        // A count of zero here shows that neither refused id was stored.
        assertEquals(0, list().getAdapter().getItemCount());

        // The accepted id "0000018.00000042" appears in the row as "42", the part after the dot
        // without its leading zeros, and later lookups use that "42".
        type(refused.getWindow().getDecorView(), R.id.ET_ip, "0000018.00000042");
        click(refused.findViewById(R.id.button1));
        assertFalse(refused.isShowing());
        assertEquals("Inverter 0000018.00000042 has been added!", ShadowToast.getTextOfLatestToast());
        assertEquals(1, list().getAdapter().getItemCount());
        assertEquals("42", rowText(0, R.id.firmwarefile));

        click(rowView(0, R.id.editFile));
        Dialog edit = ShadowDialog.getLatestDialog();
        type(edit.getWindow().getDecorView(), R.id.ET_name, "Roof east");
        click(edit.findViewById(R.id.button1));
        Cursor c = inverter("42");
        assertEquals("Roof east", c.getString(c.getColumnIndex("inverter_name")));

        click(rowView(0, R.id.deleteFile));
        click(ShadowDialog.getLatestDialog().findViewById(R.id.button1));
        assertEquals(0, inverter("42").getCount());
        assertEquals(0, list().getAdapter().getItemCount());
    }

    @Test
    public void receiveRegisterConnectAndPublishFromAKnownInverter() throws Exception {
        start();
        addInverter("Roof", "0000018.00000042");
        runService(MainService.class);
        Inverter roof = new Inverter(18, 42);

        roof.register();
        // the register ack [9, 11, 42, 0, 0, ...] goes to the inverter's port 1885, here MainService's own
        waitFor(() -> logged("Unknown Message  911 42 0 0"));

        roof.connect();
        // The row is read with raw SQL through DatabaseHelper, which shows that the connection
        // status is stored as the text "true" together with the sender's address.
        waitFor(() -> Constants.IsOnline);
        Cursor c = new DatabaseHelper(activity).getReadableDatabase().rawQuery(
                "select inverter_conn_status, inverter_ip from INVERTERS where _id = ?", new String[]{"42"});
        c.moveToFirst();
        assertEquals("true", c.getString(0));
        assertEquals("127.0.0.1", c.getString(1));

        // model 18 scales grid current (25) and PV currents (48, 49) by 10, charge current (51) by 100
        roof.publish(new int[][]{{22, 231}, {25, 52}, {48, 65}, {51, 1234}, {36, -5}});
        waitFor(() -> latest("42", "51") != null);
        assertEquals("231.0", latest("42", "22"));
        // The raw value 52 divided by 10 gives "5.2", and 1234 divided by 100 gives "12.34"; 231
        // is stored unscaled as "231.0", and -5 shows that the value keeps its sign.
        assertEquals("5.2", latest("42", "25"));
        assertEquals("6.5", latest("42", "48"));
        assertEquals("12.34", latest("42", "51"));
        assertEquals("-5.0", latest("42", "36"));
        waitFor(() -> logged("Unknown Message  913"));
    }

    @Test
    public void anInverterTheAppDoesNotKnowIsIgnored() throws Exception {
        start();
        addInverter("Roof", "0000018.00000042");
        runService(MainService.class);
        // Device 77 was never added; 42's reading is sent after the stranger's messages, so
        // waiting for it gives the stranger's datagrams time to be handled before the null check.
        Inverter stranger = new Inverter(18, 77);
        stranger.register();
        stranger.connect();
        stranger.publish(new int[][]{{22, 231}});
        new Inverter(18, 42).publish(new int[][]{{22, 229}});
        waitFor(() -> latest("42", "22") != null);
        assertEquals(null, latest("77", "22"));
        // No register ack is logged, so the unknown inverter's register got no reply.
        assertFalse(logged("Unknown Message  911"));
    }

    @Test
    public void discoveryAdvertCarriesThisPhonesAddressTimeAndDate() throws Exception {
        start();
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        shadowOf(wifi).setInetAddress(java.net.InetAddress.getByName("127.0.0.1"));
        shadowOf((WifiManager) activity.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);

        // The socket binds port 1885 here so that the test catches the advert; the 15 s timeout
        // turns a missing advert into a failure instead of a hang, and try-with-resources frees
        // the port afterwards.
        try (DatagramSocket phoneNetwork = new DatagramSocket(1885)) {
            phoneNetwork.setSoTimeout(15000);
            runService(DiscoveryMessageService.class);
            byte[] advert = new byte[64];
            DatagramPacket packet = new DatagramPacket(advert, advert.length);
            phoneNetwork.receive(packet);
            Calendar now = Calendar.getInstance();

            assertEquals(18, packet.getLength());
            assertEquals(Constants.MSG_ADVERTISE, advert[1]);
            assertEquals(127, advert[2]);
            assertEquals(1, advert[5]);
            // Seconds since midnight are packed in three bytes, low byte first: 10:00:00 is 36000,
            // 0x8CA0, sent as A0 8C 00. The 30 s margin covers the delay between sending and
            // reading the clock.
            int seconds = (advert[6] & 0xff) | (advert[7] & 0xff) << 8 | (advert[8] & 0xff) << 16;
            int nowSeconds = now.get(Calendar.HOUR_OF_DAY) * 3600 + now.get(Calendar.MINUTE) * 60 + now.get(Calendar.SECOND);
            assertTrue(Math.abs(nowSeconds - seconds) < 30);
            assertEquals(now.get(Calendar.DAY_OF_MONTH), advert[11]);
            assertEquals(now.get(Calendar.MONTH) + 1, advert[12]);
            // The month goes from Calendar's zero-based value to 1 to 12, and the year is sent as
            // years since 2000.
            assertEquals(now.get(Calendar.YEAR) - 2000, advert[13]);
        }
    }

    @Test
    public void dashboardTabsShowEachInvertersLatestValues() throws Exception {
        start();
        addInverter("Roof", "0000019.00000042");
        addInverter("Shed", "0000018.00000043");
        runService(MainService.class);
        Inverter roof = new Inverter(19, 42);
        roof.connect();
        // Register 22 is sent twice, 229 and then 0, and the page shows "0.0 V", so the later
        // value wins; registers 36 and 37, 1200 + 800, give "Power: 2000.0 W".
        roof.publish(new int[][]{{22, 229}, {22, 0}, {36, 1200}, {37, 800}, {35, 76}});
        waitFor(() -> latest("42", "35") != null);

        click(R.id.nav_dashboard);
        assertTrue(shown() instanceof TabFragment);
        // There is one tab per added inverter, so two.
        assertEquals(2, TabFragment.viewPager.getAdapter().getCount());
        DashboardFragment first = (DashboardFragment) Constants.fragments.get(0);
        View page = first.getView();
        waitFor(() -> ((TextView) page.findViewById(R.id.TV_batteryCharge)).getText().toString().equals("76.0 %"));
        assertEquals("0.0 V", ((TextView) page.findViewById(R.id.TV_gridLoad)).getText().toString());
        assertEquals("Power: 2000.0 W", ((TextView) page.findViewById(R.id.TV_pvWatts)).getText().toString());
        assertEquals(View.GONE, page.findViewById(R.id.LL_CURRENT1).getVisibility());
        assertEquals(R.drawable.icon_online, shadowOf(MainActivity.IV_online.getDrawable()).getCreatedFromResId());

        // The second page belongs to 43, a model 18 inverter, and shows other labels and sections
        // than the model 19 page does.
        View second = Constants.fragments.get(1).getView();
        assertEquals("Pout", ((TextView) second.findViewById(R.id.TV_GRID)).getText().toString());
        assertEquals(View.GONE, second.findViewById(R.id.LL_BS31).getVisibility());
        assertEquals("43", ((TextView) second.findViewById(R.id.TV_inverterId)).getText().toString());

        // a third page pushes the first one's view out and back; its refresh loop stays the only one
        addInverter("Barn", "0000018.00000044");
        click(R.id.nav_dashboard);
        DashboardFragment roofPage = (DashboardFragment) Constants.fragments.get(0);
        // The refresh thread is private, so reflection reads it and keeps it to compare after the
        // view is rebuilt.
        Field loop = DashboardFragment.class.getDeclaredField("threadUpdate");
        loop.setAccessible(true);
        Thread refresh = (Thread) loop.get(roofPage);
        View roofView = roofPage.getView();
        // Showing page 2 and then page 0, with the looper idled in between, makes the pager drop
        // page 0's view and rebuild it. A new view with the same thread object means that
        // rebuilding the view did not start a second loop.
        TabFragment.viewPager.setCurrentItem(2, false);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        TabFragment.viewPager.setCurrentItem(0, false);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertTrue(roofPage.getView() != roofView);
        assertSame(refresh, loop.get(roofPage));
    }
}
