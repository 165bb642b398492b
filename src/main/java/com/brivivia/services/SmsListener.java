/*
 * Receives incoming SMS broadcasts, turns each matching message body into readable lines and shows
 * them in the message screen's list. Each PDU in the broadcast becomes an SmsMessage, its body
 * goes through Utility.EncryptDecrypt with Constants.keySize, and only text containing the marker
 * in pattern goes further. The text is then read as one of three replies: data values, reboot or
 * status. Each recognised field becomes one string in a list. The list is shown through
 * MessageFragment's static views with an adapter bound to Constants.mainActivity, so those statics
 * must be set before a message arrives.
 */
package com.brivivia.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.SmsMessage;
import android.util.Log;
import android.widget.ArrayAdapter;

import com.brivivia.fragments.MessageFragment;
import com.brivivia.inverter.R;
import com.brivivia.util.Constants;
import com.brivivia.util.Utility;

import java.util.ArrayList;
import java.util.List;

public class SmsListener extends BroadcastReceiver {
    /**
     * Text must contain this marker after the EncryptDecrypt step to be shown; any other message
     * is dropped without touching the UI.
     */
    String pattern = "RMSSMS";
    String TAG = "SmsListener";
    /**
     * Hold the device id and formatted time of the last data reply parsed by this instance; the
     * status branch uses its own local deviceId instead.
     */
    String deviceId = "", time = "";
    Context context;

    @Override
    public void onReceive(Context context, Intent intent) {
        // Only the received-SMS action is handled; for any other action the receiver does nothing.
        if (intent.getAction().equals("android.provider.Telephony.SMS_RECEIVED")) {
            Bundle extras = intent.getExtras();
            this.context = context;
            try {
                if (extras != null) {
                    // Each PDU is parsed and handled on its own, so the parts of a multipart SMS
                    // are matched and shown separately, each replacing the list shown by the one
                    // before.
                    Object[] pdus = (Object[]) extras.get("pdus");
                    final SmsMessage[] messages = new SmsMessage[pdus.length];

                    for (int i = 0; i < messages.length; i++) {
                        messages[i] = SmsMessage.createFromPdu((byte[]) pdus[i]);
                        String str = messages[i].getMessageBody();
                        Log.e("EncryptedMSG: ", str);
                        // Every later check works on the EncryptDecrypt result, which is logged as
                        // the decrypted text, not on the raw body.
                        str = Utility.EncryptDecrypt(str, Constants.keySize);
                        Log.e("DecryptedMSG: ", str);
                        if (str.contains(pattern)) {
                            List<String> values = new ArrayList();
                            values.clear();
                            // The branches are tried in this order, so text containing both
                            // DataReq and Status is read as a data reply. Text matching none
                            // leaves values empty, and the empty list and the success icon are
                            // still shown.
                            if (str.contains("DataReq")) {
                                // A data reply is ';'-separated. The first field, split on ':',
                                // gives the device id as its third piece, and the second field is
                                // the time. For x:y:D1;T;P,5;Q the device id is D1, T goes to
                                // checkTimeBindDate, and the fields from index 2 on are code,value
                                // pairs.
                                String[] splitString = str.split("\\;");
                                deviceId = splitString[0].split("\\:")[2];
                                time = Utility.checkTimeBindDate(splitString[1]);

                                values.add("DeviceId: " + deviceId);
                                values.add("Time: " + time);

                                // Fields without a comma, such as Q above, are skipped. Each pair
                                // becomes a label, a translated value and a unit, all looked up by
                                // its code; a code missing from either map puts the text null in
                                // that place.
                                for (int i1 = 2; i1 < splitString.length; i1++) {
                                    String SplitData[] = splitString[i1].split("\\,");
                                    if (SplitData.length > 1) {
                                        str = Constants.parameters.get(SplitData[0]) + Utility.TranslateValues(SplitData[0], SplitData[1]) + Constants.units.get(SplitData[0]);
                                        values.add(str);
                                    }
                                }
                            } else if (str.contains("Reboot")) {
                                values.add("Device is being Rebooted");
                            } else if (str.contains("Status")) {
                                Log.e("QueryResponseType: ", "Status");

                                // A status reply keeps its items in the second ';' field,
                                // separated by two commas, with each item written key=value.
                                String splittedValues[] = str.split("\\;")[1].split("\\,,");
                                Log.e("SplittedDataLength", "" + splittedValues.length);

                                for (int j = 0; j < splittedValues.length; j++) {
                                    Log.e("Values: ", splittedValues[j]);

                                    // An empty ssid means access point mode. The item ssid= splits
                                    // on '=' into one piece only, so the check below skips it and
                                    // no Station line is added.
                                    if (splittedValues[j].equals("ssid=")) {
                                        values.add("Device Mode: AP");
                                    }
                                    // Only items with exactly one '=' and a non-empty value go on.
                                    // Keys are matched with contains over the whole item, value
                                    // included, so one item can add lines for more than one key.
                                    if (splittedValues[j].split("\\=").length == 2) {

                                        if (splittedValues[j].contains("did")) {
                                            String deviceId = splittedValues[j].split("\\=")[1];
                                            Log.e("did: ", deviceId);

                                            // Both halves of did are parsed as integers and
                                            // zero-padded, 7 digits before the dot and 8 after:
                                            // 123.45 becomes 0000123.00000045. A non-numeric half
                                            // or a missing dot throws, and the catch below then
                                            // aborts the whole message.
                                            deviceId = String.format("%07d",
                                                    Integer.valueOf(deviceId.split("\\.")[0])) + "."
                                                    + String.format("%08d",
                                                    Integer.valueOf(deviceId.split("\\.")[1]));
                                            values.add("Device ID: " + deviceId);
                                        }
                                        if (splittedValues[j].contains("ssid")) {
                                            values.add("Device Mode: Station");
                                            values.add("SSID: " + splittedValues[j].split("\\=")[1]);
                                        }

                                        if (splittedValues[j].contains("pass")) {
                                            values.add("Password: " + splittedValues[j].split("\\=")[1]);
                                        }

                                        if (splittedValues[j].contains("mip")) {
                                            values.add("Master IP: " + splittedValues[j].split("\\=")[1]);
                                        }

                                        if (splittedValues[j].contains("sip")) {
                                            values.add("Server IP: " + splittedValues[j].split("\\=")[1]);
                                        }

                                        if (splittedValues[j].contains("sn")) {
                                            values.add("Server NO: " + splittedValues[j].split("\\=")[1]);
                                        }
                                        if (splittedValues[j].contains("sf")) {
                                            values.add("Latency: " + splittedValues[j].split("\\=")[1]);
                                        }
                                        if (splittedValues[j].contains("dn")) {
                                            values.add("Device NO: " + splittedValues[j].split("\\=")[1]);
                                        }
                                        if (splittedValues[j].contains("cv")) {
                                            values.add("Version: " + splittedValues[j].split("\\=")[1]);
                                        }
                                        if (splittedValues[j].contains("fs")) {
                                            double fileSize = Double.valueOf(splittedValues[j].split("\\=")[1]);
                                            Log.i("FileSize", "" + fileSize);
                                            // fs is a byte count shown in the largest unit that is
                                            // at least 1. For 1572864, dividing by 1048576 gives
                                            // 1.5, shown as MB through Utility.round; 2048 gives
                                            // 2.0 KB; 500 stays in bytes.
                                            if (fileSize / (1024.0 * 1024.0) >= 1) {
                                                double result = fileSize / (1024.0 * 1024.0);
                                                values.add("File Size: " + Utility.round(result, 2) + " MB");
                                            } else {
                                                if (fileSize / (1024.0) >= 1) {
                                                    double result = fileSize / (1024.0);
                                                    values.add("File Size: " + Utility.round(result, 2) + " KB");
                                                } else {
                                                    values.add("File Size: " + fileSize + " Bytes");
                                                }
                                            }
                                        }
                                        if (splittedValues[j].contains("sq")) {
                                            int SignalStrength = Integer.valueOf(splittedValues[j].split("\\=")[1]);
                                            String SignalQuality = "Not Defined";
                                            // Bands in dBm: -73 and above is Excellent, -74 to -83
                                            // Good, -84 to -94 OK and -95 to -109 Poor. Anything
                                            // below -109 keeps Not Defined. For -80 the line reads
                                            // -80 dbm (Good).
                                            if (SignalStrength >= -73) {
                                                SignalQuality = "Excellent";
                                            } else if (SignalStrength >= -83 && SignalStrength <= -74) {
                                                SignalQuality = "Good";
                                            } else if (SignalStrength >= -94 && SignalStrength <= -84) {
                                                SignalQuality = "OK";
                                            } else if (SignalStrength >= -109 && SignalStrength <= -95) {
                                                SignalQuality = "Poor";
                                            }
                                            values.add("Signal Quality: " + SignalStrength + " dbm  (" + SignalQuality + ")");
                                        }

                                    }
                                }
                            }

                            // update ui
                            MessageFragment.cancelTimer();
                            // The static MessageFragment views are used directly; if they are
                            // null, the exception is caught below and nothing is shown.
                            MessageFragment.smsNotify.setImageResource(R.drawable.success);
                            // A new adapter replaces the list's contents each time, so only the
                            // latest matching message stays visible.
                            ArrayAdapter<String> adapter = new ArrayAdapter<String>(Constants.mainActivity, android.R.layout.simple_list_item_1, values);
                            MessageFragment.lv_Message.setAdapter(adapter);

                        }
                    }
                }
            } catch (Exception e) {
                // The try wraps the whole PDU loop. An exception in one message therefore stops
                // processing of every PDU after it, and the exception is only logged.
                Log.d(TAG, e.toString());
            }
        }
    }
}
