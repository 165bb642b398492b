/*
 * Holds values the app reads through static fields: server base paths and the endpoint URLs built
 * from them, local database names and version, CRUD codes, message type codes, packet lengths,
 * ports and timings. It also carries mutable shared state that other classes set and read
 * directly. That state includes device, tehsil and district lists, the current selection, sync
 * flags, and references to the main activity and a Context. Nothing here is synchronized, and most
 * fields are not final, so any class can reassign them.
 */
package com.brivivia.util;

import android.content.Context;
import android.widget.ImageView;

import com.brivivia.fragments.DashboardFragment;
import com.brivivia.inverter.MainActivity;
import com.brivivia.models.DevicesListModel;
import com.brivivia.models.DistrictDetailsModel;
import com.brivivia.models.DistrictModel;
import com.brivivia.models.ModelInverterList;
import com.brivivia.models.TehsilListModel;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class Constants {

    public static String SP_APPLICATION = "shared_preferences";

    /**
     * The endpoint URLs below are concatenated from base_path once, when the class is initialised;
     * assigning a new base_path later does not change them.
     */
    public static String base_path = "http://rms.example/rms_portal/api/";
    public static String dev_user_base_path = "http://203.0.113.10/rms_portal/api/";

    public static String hostname = "rms.example";
    public static String username = "USERNAME";
    public static String password = "PASSWORD";
    public static String workingdirectory ="/var/www/html/sync/up";
    public static String firmwaredirectory = "/var/www/html/sync/firmware";
    public static String sftphostname = "203.0.113.10";


    public static String URL_SIGNUP = base_path + "signup";
    public static String URL_LOGIN = base_path + "login";
    public static String URL_HOME_PAGE_STATS = base_path + "home_page_stats";
    public static String URL_GET_DEVICES_LIST = base_path + "tehsil_devices_list";
    public static String URL_REGISTER_DEVICE = base_path + "register_device";
    public static String URL_EDIT_DEVICE = base_path + "edit_device";
    public static String URL_UNREGISTER_DEVICE = base_path + "unregister_device";
    public static String URL_GET_POWER_ANAYLYSI_DATA = base_path + "power_analysis_graph";
    public static String URL_GET_DEVICE_CURRENT_STATS = base_path + "device_current_stats";

    public static int Minutes = 0;

    public static String outputFileName = "1287.txt";
    public static String InputIverterFile = "1287.dat";

    /**
     * Built once by Utility at class load. SmsListener looks up a field code in parameters for its
     * label and in units for its suffix; a missing code gives null.
     */
    public static final Map<String, String> parameters = Utility.setMapParameters();
    public static final Map<String, String> units = Utility.setUnits();
    public static int CountRecords = 0;

    public static boolean IsOnline = false;

    public static int timeCounter = 0;
    public static int currInverter = 0;
    public static String AUTO_SYNC = "autoSync";
    public static String GF;
    public static String SP;
    public static String BS;
    public static String OL;
    public static String BC;
    public static String GV;
    public static String BV;

    public static ArrayList<DashboardFragment> fragments = null;

    public static ArrayList<ModelInverterList> spaces = null;

    public static ImageView IV_add = null;
    public static ImageView IV_online = null;

    /**
     * Like the URLs above, these are fixed from base_path at class initialisation.
     */
    public static String API_PUSH_IVERTER_DATA = base_path + "push_inverter_data";
    public static String API_GET_IVERTER_ALERTS = base_path + "fetch_inverter_alerts";

    /**
     * DBManager's raw SQL uses DB_TABLE_INVERTERS_DATA as the table name, while its other calls
     * use the name from DatabaseHelper.
     */
    public static String DB_NAME = "INVERTER.DB";
    public static int DB_VERSION = 1;
    public static String DB_TABLE_INVERTERS = "INVERTERS";
    public static String DB_TABLE_INVERTERS_DATA = "INVERTERS_DATA";


    public static int CRUD_INSERT = 1;
    public static int CRUD_UPDATE = 2;
    public static int CRUD_DELETE = 3;


    public static int PUBLISH_TIME = 60;
    /**
     * Evaluates to 90. It is a separate literal sum, so changing PUBLISH_TIME leaves it unchanged.
     */
    public static int maxOnlineWait = 60 + 30;
    public static int DISCOVERY_THREAD_TIME = 20000;
    public static int PORT_OFFLINE = 1885;
    public static int PORT_ONLINE = 1888;


    /**
     * The message type codes are final bytes with distinct values, so they are compile-time
     * constants usable as switch case labels; the length fields below are not final and cannot be
     * used that way.
     */
    public static final byte MSG_ADVERTISE = 0;
    public static final byte MSG_SEARCH = 1;
    public static final byte MSG_CONNECT = 4;
    public static final byte MSG_CONN_ACK = 5;
    public static final byte MSG_REGISTER = 10;
    public static final byte MSG_REG_ACK = 11;
    public static final byte MSG_PUBLISH = 12;
    public static final byte MSG_PUB_ACK = 13;
    public static final byte MSG_ACTION = 14;
    public static final byte MSG_ACT_ACK = 15;
    public static final byte MSG_REQ = 22;


    public static byte ADV_LEN = 18;
    public static byte CONN_ACK_LEN = 5;
    public static byte PUB_ACK_LEN = 9;
    public static byte REG_ACK_LEN = 9;

    /**
     * These start as true, and filenotfound as false, until other code assigns them.
     */
    public static boolean success = true;
    public static boolean download_success = true;
    public static boolean upload_success = true;
    public static boolean filenotfound = false;

    /**
     * These lists stay null until assigned, so readers must check for null before use.
     */
    public static List<DevicesListModel> devicesList = null;
    public static List<DevicesListModel> devicesListCopy = null;

    public static List<TehsilListModel> tehsilList = null;

    public static List<DistrictModel> districtList = null;

    public static List<DistrictDetailsModel> districtDetailsList = null;

    public static String currentDistrict = "";
    public static String currentTehsil = "";
    public static String currentSchool = "";

    public static boolean isKeyboardVisible = false;

    /**
     * SmsListener passes this as the second argument of Utility.EncryptDecrypt for every incoming
     * SMS body; changing it changes the text that is matched and parsed.
     */
    public static int keySize = 11;


    /**
     * SmsListener builds its list adapter with mainActivity, so it must be assigned before an SMS
     * arrives.
     */
    public static MainActivity mainActivity = null;
    public static Context context = null;
}
