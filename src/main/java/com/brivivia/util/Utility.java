/*
 * Static helpers for an app that talks to an inverter. They save and read key/value strings in the
 * default shared preferences, check network state and send UDP packets to the inverter. They also
 * decode little-endian byte groups, format the current date and time, and map numeric parameter
 * keys to labels, units and text states. Every preference method fetches the default preferences
 * again and stores them in the shared static field, so no setup call is needed first. Some helpers
 * read static fields of MainActivity, so that activity must have set them before they run.
 */
package com.brivivia.util;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.telephony.SmsManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.brivivia.inverter.MainActivity;
import com.brivivia.models.ModelCommunication;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class Utility {

    /**
     * Shared by the three preference methods; each call overwrites it with the default preferences
     * of the given activity's application.
     */
    private static SharedPreferences preferences;
    private static String TAG = "Utility";

    public static void savePreferences(Activity context, ModelCommunication communication) {
        //Shared preferences is an OS Provided XML Storage for fast access to essential data
        preferences = PreferenceManager.getDefaultSharedPreferences(context.getApplication());
        // commit() writes synchronously before returning, while clearPreferences uses apply(),
        // which writes in the background.
        preferences.edit().putString(communication.getKey(), communication.getValue()).commit();
    }

    public static String getPreferencesValue(Activity context, String key) {

        preferences = PreferenceManager.getDefaultSharedPreferences(context.getApplication());
        // Returns null when the key was never saved or has been removed by clearPreferences.
        return preferences.getString(key, null);
    }

    public static void clearPreferences(Activity context, String key){
        preferences = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        preferences.edit().remove(key).apply();
    }

    public static int getIpAddress(Context c) {
        WifiManager wm = (WifiManager) c.getSystemService(Context.WIFI_SERVICE);
        WifiInfo myWifiInfo = wm.getConnectionInfo();
        // Returns the IPv4 address in the raw int form that WifiInfo gives, without conversion.
        return myWifiInfo.getIpAddress();
    }

    /**
     * Reads b[0] as the lowest byte (little-endian); the top byte is not masked, so its sign
     * carries into the result, e.g. {0x01,0x00,0x00,0x80} gives 0x80000001, a negative int.
     */
    public static int convert4ByteToInt(Byte[] b) {
        return (b[3] << 24) | (b[2] & 0xff) << 16 | (b[1] & 0xff) << 8 | (b[0] & 0xff);
    }

    /**
     * Because b[2] is shifted without a mask, its sign extends through the upper byte, giving a
     * signed 24-bit value; {0xFF,0xFF,0xFF} yields -1.
     */
    public static int convert3ByteToInt(Byte[] b) {
        return (b[2] << 16) | (b[1] & 0xff) << 8 | (b[0] & 0xff);
    }

    public static short convert2ByteToInt(byte[] b) {
        // Little-endian signed 16-bit value; {0x34,0x12} gives 0x1234 = 4660.
        return (short) ((b[1] << 8) | (b[0] & 0xff));
    }

    /**
     * Seconds since local midnight, e.g. 13:05:09 gives 13*3600 + 5*60 + 9 = 47109.
     */
    public static int convertCurrentTimeSeconds() {

        Calendar calendar = Calendar.getInstance();
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("HH:mm:ss");
        String[] splitTime = simpleDateFormat.format(calendar.getTime()).split(":");

        int hour = Integer.parseInt(splitTime[0]); //HH
        int minute = Integer.parseInt(splitTime[1]); //mm
        int seconds = Integer.parseInt(splitTime[2]); //ss
        return (hour * 3600) + (minute * 60) + seconds;
    }

    public static boolean isWifiConnected(Context context) {
        ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo mWifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        NetworkInfo mMobile = connManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

        // A network type the device does not support is reported as null
        if ((mWifi != null && mWifi.isConnected()) || (mMobile != null && mMobile.isConnected())) {
            return true;
        } else {
            return false;
        }
    }

    public static boolean isMobileDataConnected(Context context) {
        ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo mobileData = connManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

        if (mobileData != null && mobileData.isConnected()) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Returns {day, month, year - 2000}, so years from 2000 to 2099 come back as two digits.
     */
    public static int[] splitCurrentDate() {

        Calendar calendar = Calendar.getInstance();
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");

        String[] date = simpleDateFormat.format(calendar.getTime()).split("-");
        int day = Integer.parseInt(date[2]);
        int month = Integer.parseInt(date[1]);
        int year = Integer.parseInt(date[0]) - 2000;
        return new int[]{day, month, year};

    }

    /**
     * Runs one ping as a separate process and blocks the calling thread until it exits; only exit
     * code 0 counts as online, and any exception gives false.
     */
    public static Boolean isOnline() {
        try {
            Process p1 = java.lang.Runtime.getRuntime().exec("ping -c 1 www.google.com");
            int returnVal = p1.waitFor();
            return returnVal == 0;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    public static String getCurrentSsid(Context context) {
        // Returned unchanged when Wi-Fi is not connected or the connection info has no SSID.
        String ssid = "No Wifi";
        ConnectivityManager connectionManager = (ConnectivityManager) context
                .getSystemService(context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectionManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

        if (networkInfo.isConnected()) {
            final WifiManager wifiManager = (WifiManager) context.getSystemService(
                    Context.WIFI_SERVICE);
            final WifiInfo connectionInfo = wifiManager.getConnectionInfo();
            if (connectionInfo != null && !TextUtils.isEmpty(connectionInfo.getSSID())) {
                ssid = connectionInfo.getSSID();
            }
        }
        return ssid;
    }

    //Send message to inverter via UDP
    public static int sendMessage(byte[] bytes, int byteLength, String ipAddress, boolean isBroadCast) {

        DatagramSocket clientSocket = null;

        try {

            //client socket
            clientSocket = new DatagramSocket();
            if (isBroadCast) {
                clientSocket.setBroadcast(true);
            }
            //IP address of the target and the port number of the server
            InetAddress address = InetAddress.getByName(ipAddress);
            DatagramPacket packet = new DatagramPacket(bytes, byteLength, address, Constants.PORT_OFFLINE);

            //Send packet
            clientSocket.send(packet);

        } catch (Exception e) {
            e.printStackTrace();
        } finally {

            //close the socket
            if (clientSocket != null) {
                clientSocket.close();
            }

        }
        // Returns the requested length even when sending threw, so callers cannot tell success
        // from failure by the result.
        return byteLength;
    }

    /**
     * The dialog cannot be cancelled by the user; pair this with checkDialogStatus so that it is
     * dismissed after a timeout.
     */
    public static void waitProgressDialog(Context context, ProgressDialog progressDialog) {

        progressDialog.setMessage("Please Wait");
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    /**
     * new Handler() binds to the calling thread's looper, so this must be called from a thread
     * that has one; after duration milliseconds, a dialog still showing is taken as a failed
     * request.
     */
    public static void checkDialogStatus(final Context context, final ProgressDialog progressDialog, int duration) {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                        Toast.makeText(context, "Please check your internet connection and try again", Toast.LENGTH_SHORT).show();
                    }

                } catch (Exception e) {

                }
            }
        }, duration);

    }

    public static void hideKeyboard(Activity context) {
        Log.e(TAG, "hideKeyboard: ");
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        //Find the currently focused view, so we can grab the correct window token from it.
        View view = context.getCurrentFocus();
        //If no view currently has focus, create a new one, just so we can grab a window token from it
        if (view == null) {
            view = new View(context);
        }
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        // Also shows the bottom navigation again, so MainActivity.bottomNavigation must already be
        // set.
        MainActivity.bottomNavigation.setVisibility(View.VISIBLE);
    }

    /**
     * Reverses each block of size characters in place; the last, shorter block is reversed too.
     * "abcdefg" with size 3 gives "cbafedg". Applying it again with the same size restores the
     * input, and size must be positive for the loop to advance.
     */
    public static String EncryptDecrypt(String data, int size) {
        String result = "";
        int cipherBlockSize = size;
        String tempString = "";
        for (int currentIndex = 0; currentIndex < data.length(); currentIndex = currentIndex + cipherBlockSize) {
            if (currentIndex + cipherBlockSize <= data.length()) {
                tempString = data.substring(currentIndex, currentIndex + cipherBlockSize);
                StringBuilder tempStringBuffer = new StringBuilder(tempString);
                result = result + tempStringBuffer.reverse().toString();
            } else {
                tempString = data.substring(currentIndex, data.length());
                StringBuilder tempBuffer = new StringBuilder(tempString);
                result = result + tempBuffer.reverse().toString();
            }

        }
        return result;
    }

    public static void sendSMSMessage(Activity context, String phoneNumber, String message) {
        try {
            SmsManager smsManager = SmsManager.getDefault();
            // Sent and delivery intents are null, so the success toast only means the call did not
            // throw.
            smsManager.sendTextMessage(phoneNumber, null, message, null, null);
            Toast.makeText(context, "SMS sent.", Toast.LENGTH_LONG).show();
        } catch (Exception e) {
            Log.e("SMSExcception", e.toString());
            Toast.makeText(context, "SMS sending failed, please try again.", Toast.LENGTH_LONG).show();
            e.printStackTrace();
        }
    }


    /**
     * Attaches a date to a time of day given as HH:mm:ss. If that time is still ahead of the
     * current time, it is taken to belong to yesterday. At 01:00:00, "23:30:00" gets yesterday's
     * date and "00:30:00" gets today's.
     */
    public static String checkTimeBindDate(String time){

        SimpleDateFormat currentTimeFormat = new SimpleDateFormat("HH:mm:ss");
        SimpleDateFormat requiredFormat = new SimpleDateFormat("yyyy-MM-dd");
        Calendar calendar = Calendar.getInstance();

        try {
            // Both sides are parsed with the time-only format, so only the times of day are
            // compared.
            if (currentTimeFormat.parse(currentTimeFormat.format(calendar.getTime())).before(currentTimeFormat.parse(time))) {
                Calendar calendar1 = Calendar.getInstance();
                calendar1.add(Calendar.DATE, -1);
                return requiredFormat.format(calendar1.getTime()) + " " + time;
            }
            else {
                return requiredFormat.format(calendar.getTime()) + " " + time;
            }

        } catch (ParseException e) {
            e.printStackTrace();
        }

        // Reached only when a time fails to parse.
        return "Error!";
    }


    /**
     * Only keys "66" and "67" are translated. For "66", any value other than "1" reads as
     * Disconnected. For "67", values other than "1" and "2" are returned unchanged, and other keys
     * pass through as is.
     */
    public static String TranslateValues(String key, String value) {

        String updatedValue = value;

        if (key.equals("66")){
            if (value.equals("1")) {
                updatedValue = "Connected";
            } else {
                updatedValue = "Disconnected";
            }
        }
        if (key.equals("67")){
            if (value.equals("1")){
                updatedValue = "Charging";
            }
            if (value.equals("2")) {
                updatedValue = "Discharging";
            }
        }

        return updatedValue;
    }


    /**
     * Uses the same fourteen keys as setUnits, so a key's label and unit can be looked up
     * together.
     */
    public static Map<String , String> setMapParameters() {
        Map<String, String> parameters = new HashMap<String, String>();
        parameters.put("22", "Grid Voltage(22): ");
        parameters.put("24", "Grid Frequency(24): ");
        parameters.put("30", "Outout Load(30): ");
        parameters.put("33", "Battery Voltage(33): ");
        parameters.put("35", "Battery Capacity(35): ");
        parameters.put("36", "PV Power1(36): ");
        parameters.put("37", "PV Power2(37): ");
        parameters.put("39", "PV Voltage1(39): ");
        parameters.put("40", "PV Voltage2(40): ");
        parameters.put("45", "Load Power(45): ");
        parameters.put("65", "Battery Discharging(65): ");
        parameters.put("51", "Battery Charging(51): ");
        parameters.put("66", "Load Connection(66): ");
        parameters.put("67", "B-Power Direction(67): ");


        return parameters;
    }

    public static Map<String , String> setUnits() {
        Map<String, String> parameters = new HashMap<String, String>();
        parameters.put("22", " V");
        parameters.put("24", " Hz");
        parameters.put("30",  " %");
        parameters.put("33", " V");
        parameters.put("35", " %");
        parameters.put("36", " W");
        parameters.put("37", " W");
        parameters.put("39",  " V");
        parameters.put("40", " V");
        parameters.put("45", " W");
        parameters.put("65", " A");
        parameters.put("51", " A");
        parameters.put("66", "");
        parameters.put("67", "");

        return parameters;
    }


    /**
     * Scales, rounds half up with Math.round, then scales back: round(3.14159, 2) gives 314.159,
     * then 314, then 3.14.
     */
    public static double round(double value, int places) {
        if (places < 0) throw new IllegalArgumentException();

        long factor = (long) Math.pow(10, places);
        value = value * factor;
        long tmp = Math.round(value);
        return (double) tmp / factor;
    }


    /**
     * Returns true when the stored token_expiry has passed or is less than a minute away; a
     * missing or unparsable expiry throws inside the try, so the result stays false.
     */
    public static boolean checkTokenExpiry(){

        boolean status = false;

        try {
            SimpleDateFormat currentDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            SimpleDateFormat requiredFormat = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");

            Date startDate , endDate;

            // Formatting and parsing back through the same pattern drops milliseconds, so both
            // dates are compared at whole seconds.
            startDate = requiredFormat.parse(requiredFormat.format(new Date()));
            // Reads MainActivity.sharedPreferences, which must already be set; the stored value
            // must use yyyy-MM-dd HH:mm:ss.
            endDate = requiredFormat.parse(requiredFormat.format(currentDateFormat.parse(MainActivity.sharedPreferences.getString("token_expiry", ""))));

            long difference = startDate.getTime() - endDate.getTime();

            int daysBetween = (int) (difference / (1000 * 60 * 60 * 24));
            int daysHours = (int) (difference / (1000 * 60 * 60));
            int daysMinutes = (int) (difference / (1000 * 60));
            int daysSeconds = (int) (difference / (1000));

            // Each check tests whether the count is non-negative. Because integer division
            // truncates toward zero, an expiry 30 seconds ahead gives 0 minutes and passes, while
            // 90 seconds ahead gives -1 and fails.
            if ((daysBetween == 0 || !String.valueOf(daysBetween).contains("-")) && (daysHours == 0 || !String.valueOf(daysHours).contains("-")) && (daysMinutes == 0 || !String.valueOf(daysMinutes).contains("-"))) {
                status = true;
            }

            Log.e(TAG, String.valueOf(daysBetween));
            Log.e(TAG, String.valueOf(daysHours));
            Log.e(TAG, String.valueOf(daysMinutes));
            Log.e(TAG, String.valueOf(daysSeconds));
        }

        catch (Exception e) {
            e.printStackTrace();
        }

        return status;

    }
}
