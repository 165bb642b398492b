/*
 * Shows the devices of one district and tehsil, picked through two linked spinners, and lets the
 * user search them and register a new device through a dialog. District and tehsil lists are read
 * from shared preferences as Gson JSON into Constants. The last fetched device list is cached
 * there too, so the screen can fill itself before any request. Each request goes through JsonTask
 * with this fragment as listener, and CURRENT_URL tells onJSONResponseListener which reply it is
 * parsing. A progress dialog covers each request, and checkDialogStatus dismisses it after a
 * timeout. Constants.devicesList holds the full set and devicesListCopy holds the filtered view.
 */
package com.brivivia.fragments;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.brivivia.adapters.DevicesListAdapter;
import com.brivivia.inverter.MainActivity;
import com.brivivia.inverter.R;
import com.brivivia.models.DevicesListModel;
import com.brivivia.models.DistrictModel;
import com.brivivia.models.TehsilListModel;
import com.brivivia.util.Constants;
import com.brivivia.util.JsonTask;
import com.brivivia.util.Utility;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements JsonTask.JSONResponseListener, so every JsonTask started here hands its reply to
 * onJSONResponseListener on this same instance.
 */
public class FragmentDevicesList extends Fragment implements JsonTask.JSONResponseListener {

    /**
     * Static and shared by both request paths and the reply handler. Each handled reply dismisses
     * it and sets it to null, so the next request builds a fresh one.
     */
    public static ProgressDialog progressDialog;
    /**
     * Preferences file named by Constants.SP_APPLICATION. It holds the cached districtList,
     * tehsilList and devicesList JSON, plus the user_id and token sent with each request.
     */
    public static SharedPreferences sharedPreferences;
    public static SharedPreferences.Editor editor;
    /**
     * Dismissed when an edit reply succeeds. This class never assigns it, so it must already be
     * set whenever a URL_EDIT_DEVICE reply arrives.
     */
    public static Dialog editDialog;

    /**
     * One slot naming the request in flight. This class itself assigns only "URL_GET_DEVICES_LIST"
     * and "REGISTER_DEVICE". Because there is one slot, a reply is always parsed by whichever tag
     * was set last.
     */
    public static String CURRENT_URL = "";
    /**
     * Scratch string reused for the three cached JSON lists read in setData.
     */
    String json;

    /**
     * Kept in a field so that a successful REGISTER_DEVICE reply can dismiss the dialog that sent
     * it.
     */
    Dialog dialog;
    /**
     * Tehsils of the district chosen on the screen, in spinner order without the placeholder, so
     * index i is spinner position i+1. It stays null until a district is chosen.
     */
    List<TehsilListModel> tehsilListCopy;
    /**
     * The same list for the add-device dialog's own spinners. It is rebuilt whenever the dialog's
     * district changes.
     */
    List<TehsilListModel> tehsilListForAddDevice;

    Spinner spinnerDistrict, spinnerTehsil;
    /**
     * Index into Constants.districtList of the district to restore. When no name matches, it keeps
     * its previous value, which starts at 0.
     */
    int districtPosition = 0;
    /**
     * Index into tehsilListCopy. Refresh and the register, edit and unregister replies reload this
     * tehsil's devices.
     */
    int tehsilPosition = 0;
    int districtID = 0;

    Gson gson;
    RecyclerView recyclerView;
    EditText et_search;
    DevicesListAdapter devicesListAdapter;
    FloatingActionButton addDevice;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_devices_list, null);
        super.onCreate(savedInstanceState);
        // Locks the host activity to portrait while this screen is built.
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        // Pans the window instead of resizing it, so the soft keyboard slides over the list.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        // Must be assigned before initViews, because setData reads the cached lists from these
        // preferences.
        sharedPreferences = getActivity().getSharedPreferences(Constants.SP_APPLICATION, Context.MODE_PRIVATE);
        editor = sharedPreferences.edit();
        initViews(rootView);
        return rootView;
    }

    /**
     * Looks up every view first, because setData uses the spinners, the search box, the list and
     * the add button.
     */
    private void initViews(View v) {
        // Built eagerly here. After the first handled reply sets it to null, the request methods
        // recreate it on demand.
        progressDialog = new ProgressDialog(getActivity());
        recyclerView = v.findViewById(R.id.recyclerView);
        et_search = v.findViewById(R.id.et_search);
        addDevice = v.findViewById(R.id.btn_addDevice);
        spinnerTehsil = v.findViewById(R.id.spinnerTehsil);
        spinnerDistrict = v.findViewById(R.id.spinnerDistrict);
        gson = new Gson();

        setData();
    }

    /**
     * Restores the cached lists, builds both spinners with a placeholder at position 0, and wires
     * the spinner, toolbar, search and add-device listeners.
     */
    private void setData() {


        // When nothing is cached, Constants.districtList keeps whatever it held before, and the
        // loop below needs it to be non-null.
        json = sharedPreferences.getString("districtList", null);
        if (json != null) {
            Type type = new TypeToken<List<DistrictModel>>() {
            }.getType();
            Constants.districtList = gson.fromJson(json, type);
        }

        json = sharedPreferences.getString("tehsilList", null);
        if (json != null) {
            Type type = new TypeToken<List<TehsilListModel>>() {
            }.getType();
            Constants.tehsilList = gson.fromJson(json, type);
        }


        List<String> districtStringList = new ArrayList<>();

        // The placeholder shifts every district by one: districtList index i appears at spinner
        // position i+1.
        districtStringList.add("Select District");
        for (int i = 0; i < Constants.districtList.size(); i++) {
            districtStringList.add(Constants.districtList.get(i).getDistrictName());
        }


        // The tehsil spinner stays disabled until a real district is selected.
        spinnerTehsil.setEnabled(false);
        spinnerTehsil.setClickable(false);
        ArrayAdapter districtAdapter = new ArrayAdapter(getContext(), android.R.layout.simple_dropdown_item_1line, districtStringList);
        spinnerDistrict.setAdapter(districtAdapter);

        // Restores the last district. If currentDistrict matches districtList index 2, the spinner
        // is set to position 3. If no name matches, districtPosition keeps its old value, 0 at
        // first, so the first district is chosen.
        if (!Constants.currentDistrict.equals("")) {
            for (int i = 0; i < Constants.districtList.size(); i++) {
                if (Constants.districtList.get(i).getDistrictName().equals(Constants.currentDistrict)) {
                    districtPosition = i;
                    break;
                }
            }
            // Spinner reports selections to its listener after layout, so the listener attached
            // below still sees this restored choice and fills the tehsil spinner.
            spinnerDistrict.setSelection(districtPosition + 1);
        }


        // Until a district is chosen, the tehsil spinner offers only the placeholder.
        List<String> tehsilStringList = new ArrayList<>();
        tehsilStringList.add("Select Tehsil");
        ArrayAdapter tehsilAdapter = new ArrayAdapter(getContext(), android.R.layout.simple_dropdown_item_1line, tehsilStringList);
        spinnerTehsil.setAdapter(tehsilAdapter);

        spinnerDistrict.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                // The placeholder is recognised by its text, so it must match the string added
                // above exactly.
                if (!spinnerDistrict.getSelectedItem().equals("Select District")) {
                    // Saved in Constants so that reopening this screen or the add dialog
                    // preselects the same district.
                    Constants.currentDistrict = spinnerDistrict.getSelectedItem().toString();
                    spinnerTehsil.setEnabled(true);
                    spinnerTehsil.setClickable(true);
                    // Rebuilt on every district change. With the placeholder at 0, position 3
                    // means districtList.get(2), and each tehsil whose district id equals that
                    // district's id is kept, in Constants.tehsilList order.
                    tehsilListCopy = new ArrayList<>();

                    for (TehsilListModel tehsilData : Constants.tehsilList) {
                        if (tehsilData.getDistrictID().equals(Constants.districtList.get(position - 1).getDistrictID())) {
                            tehsilListCopy.add(tehsilData);
                        }
                    }


                    List<String> tehsilStringList = new ArrayList<>();
                    tehsilStringList.add("Select Tehsil");
                    for (int i = 0; i < tehsilListCopy.size(); i++) {
                        tehsilStringList.add(tehsilListCopy.get(i).getTehsilName());
                    }

                    ArrayAdapter tehsilAdapter = new ArrayAdapter(getContext(), android.R.layout.simple_dropdown_item_1line, tehsilStringList);
                    // A new adapter puts the tehsil spinner back on its placeholder, so no tehsil
                    // from the previous district stays selected.
                    spinnerTehsil.setAdapter(tehsilAdapter);


                }

            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        spinnerTehsil.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The selected position minus one is the tehsil's index in tehsilListCopy. That
                // index is stored after the fetch starts.
                if (!spinnerTehsil.getSelectedItem().equals("Select Tehsil")) {
                    Constants.currentTehsil = spinnerTehsil.getSelectedItem().toString();
                    // Shown once a device list is requested, because the search filters that list.
                    et_search.setVisibility(View.VISIBLE);
                    getDevicesData(tehsilListCopy.get(position - 1).getTehsilID());
                    tehsilPosition = position - 1;
                }

            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });


        // Two separate fromJson calls give two independent lists. Clearing the filtered copy in
        // filter therefore never empties the full list.
        json = sharedPreferences.getString("devicesList", null);
        if (json != null) {
            Type type = new TypeToken<List<DevicesListModel>>() {
            }.getType();
            Constants.devicesList = gson.fromJson(json, type);
            Constants.devicesListCopy = gson.fromJson(json, type);
            // The search box is visible whenever a cached list is restored, even before a tehsil
            // is picked.
            et_search.setVisibility(View.VISIBLE);
        } else {
            Constants.devicesList = new ArrayList<>();
            Constants.devicesListCopy = new ArrayList<>();
        }


        // The adapter gets the Constants.devicesList object itself. Replies clear and refill that
        // same list in place and then call notifyDataSetChanged.
        devicesListAdapter = new DevicesListAdapter(getActivity(), Constants.devicesList, this);

        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(devicesListAdapter);

        // The activity's back button returns to the dashboard and forgets the chosen district and
        // tehsil. Writing null through putString removes the devicesList key, so the next setData
        // starts with empty lists.
        MainActivity.iv_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MainActivity.mFragmentManager.beginTransaction().replace(R.id.containerView, new UserDashboardFragment()).commit();
                MainActivity.iv_back.setVisibility(View.GONE);
                MainActivity.IV_logout.setVisibility(View.VISIBLE);
                MainActivity.TV_title.setText("Dashboard");
                Constants.currentTehsil = "";
                Constants.currentDistrict = "";
                FragmentDevicesList.editor.putString("devicesList",null);
                FragmentDevicesList.editor.commit();

            }
        });

        // Refresh reloads the tehsil at tehsilPosition. The placeholder check comes first, so
        // tehsilListCopy is only read after a tehsil has been chosen.
        MainActivity.IV_refresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (spinnerTehsil.getSelectedItem().toString().equals("Select Tehsil")) {
                    Toast.makeText(getContext(), "Please select a  tehsil", Toast.LENGTH_LONG).show();
                } else {
                    getDevicesData(tehsilListCopy.get(tehsilPosition).getTehsilID());
                    // setText fires the search watcher, so filter runs with an empty string and
                    // shows the whole current list.
                    et_search.setText("");
                }
            }
        });


        // Only afterTextChanged does work: it refilters on every edit, with the full text of the
        // box.
        et_search.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {

                filter(s.toString());
            }
        });


        addDevice.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A new dialog is built on each click and kept in the field, which always points
                // at the latest one.
                dialog = new Dialog(getContext());
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setCancelable(true);
                dialog.setContentView(R.layout.add_device_layout);
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                // Copies the dialog's window attributes and then widens them to full width,
                // centred, so the layout's other window settings are kept.
                WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
                lp.copyFrom(dialog.getWindow().getAttributes());
                lp.width = WindowManager.LayoutParams.MATCH_PARENT;
                lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
                lp.gravity = Gravity.CENTER;
                dialog.getWindow().setAttributes(lp);

                EditText et_deviceTitle = dialog.findViewById(R.id.et_deviceTitle);
                EditText et_emisID = dialog.findViewById(R.id.et_emisID);
                EditText et_code = dialog.findViewById(R.id.et_code);
                RadioButton rb_online = dialog.findViewById(R.id.rb_online);
                RadioButton rb_offline = dialog.findViewById(R.id.rb_offline);
                // These local spinners hide the fields of the same name, so the listeners below
                // act on the dialog's own spinners.
                Spinner spinnerDistrict = dialog.findViewById(R.id.spinnerDistrict);
                Spinner spinnerTehsil = dialog.findViewById(R.id.spinnerTehsil);
                EditText et_deviceNumber = dialog.findViewById(R.id.et_deviceNumber);
                Button btn_addDevice = dialog.findViewById(R.id.btn_addDevice);

                // A one-element array lets the anonymous tehsil listener store the chosen tehsil
                // id while the variable stays effectively final.
                final String[] tehsilID = {""};

                List<String> districtStringList = new ArrayList<>();

                districtStringList.add("Select District");
                for (int i = 0; i < Constants.districtList.size(); i++) {
                    districtStringList.add(Constants.districtList.get(i).getDistrictName());
                }


                spinnerTehsil.setEnabled(false);
                spinnerTehsil.setClickable(false);
                ArrayAdapter districtAdapter = new ArrayAdapter(getContext(), android.R.layout.simple_dropdown_item_1line, districtStringList);
                spinnerDistrict.setAdapter(districtAdapter);


                List<String> tehsilStringList = new ArrayList<>();
                tehsilStringList.add("Select Tehsil");
                ArrayAdapter tehsilAdapter = new ArrayAdapter(getContext(), android.R.layout.simple_dropdown_item_1line, tehsilStringList);
                spinnerTehsil.setAdapter(tehsilAdapter);

                // Works like the screen's district listener but fills tehsilListForAddDevice. It
                // also preselects Constants.currentTehsil when that name is in the new list.
                spinnerDistrict.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                        if (!spinnerDistrict.getSelectedItem().equals("Select District")) {

                            spinnerTehsil.setEnabled(true);
                            spinnerTehsil.setClickable(true);
                            tehsilListForAddDevice = new ArrayList<>();

                            for (TehsilListModel tehsilData : Constants.tehsilList) {
                                if (tehsilData.getDistrictID().equals(Constants.districtList.get(position - 1).getDistrictID())) {
                                    tehsilListForAddDevice.add(tehsilData);
                                }
                            }

                            List<String> tehsilStringList = new ArrayList<>();
                            tehsilStringList.add("Select Tehsil");
                            for (int i = 0; i < tehsilListForAddDevice.size(); i++) {
                                tehsilStringList.add(tehsilListForAddDevice.get(i).getTehsilName());
                            }

                            ArrayAdapter tehsilAdapter = new ArrayAdapter(getContext(), android.R.layout.simple_dropdown_item_1line, tehsilStringList);
                            spinnerTehsil.setAdapter(tehsilAdapter);

                            // If currentTehsil matches list index 1, the spinner moves to position
                            // 2, because the placeholder takes position 0.
                            if (!Constants.currentTehsil.equals("")){
                                for (int i = 0; i < tehsilListForAddDevice.size(); i++) {
                                    if (tehsilListForAddDevice.get(i).getTehsilName().equals(Constants.currentTehsil)){
                                        spinnerTehsil.setSelection(i+1);
                                        break;
                                    }
                                }
                            }

                        }

                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {

                    }
                });


                // Here the district is preselected after its listener is attached. This reuses and
                // overwrites the shared districtPosition field.
                if (!Constants.currentDistrict.equals("")) {
                    for (int i = 0; i < Constants.districtList.size(); i++) {
                        if (Constants.districtList.get(i).getDistrictName().equals(Constants.currentDistrict)) {
                            districtPosition = i;
                            break;
                        }
                    }
                    spinnerDistrict.setSelection(districtPosition + 1);
                }





                spinnerTehsil.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        if (!spinnerTehsil.getSelectedItem().equals("Select Tehsil")) {
                            // The tehsil id that the register request sends as "spot". The
                            // selected position minus one indexes tehsilListForAddDevice.
                            tehsilID[0] = tehsilListForAddDevice.get(position - 1).getTehsilID();
                            // tehsilPosition indexes this screen's tehsilListCopy, so only a tehsil
                            // of the screen's district moves it.
                            int screenPosition = tehsilListCopy == null ? -1 : tehsilListCopy.indexOf(tehsilListForAddDevice.get(position - 1));
                            // When both lists were filled from the same Constants.tehsilList, they
                            // hold the same objects, so indexOf finds the tehsil even with default
                            // equals.
                            if (screenPosition >= 0) {
                                tehsilPosition = screenPosition;
                            }
                        }

                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {

                    }
                });

                // Switches the dialog to online when the number has exactly 13 characters and
                // starts with "+92". For example, "+92" followed by ten digits has length 13.
                // Length is tested first, so substring(0, 3) always has three characters to read.
                et_deviceNumber.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {

                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        if (s.toString().length() == 13 && s.toString().substring(0, 3).equals("+92")) {
                            rb_online.setChecked(true);
                            rb_offline.setChecked(false);
                        }
                    }
                });


                // The listener fires both on check and on uncheck. The isChecked test clears the
                // number only when offline becomes selected.
                rb_offline.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        if (rb_offline.isChecked()) {
                            et_deviceNumber.setText("");
                        }
                    }
                });

                // Checks connectivity, then runs the validations in order. The first one that
                // fails shows its error and nothing is sent.
                btn_addDevice.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (!Utility.isWifiConnected(getContext())) {
                            Toast.makeText(getActivity(), "Please connect to internet", Toast.LENGTH_SHORT).show();
                        } else {


                            // Title, EMIS id and code are required in that order, and focus moves
                            // to the first empty field.
                            if (TextUtils.isEmpty(et_deviceTitle.getText().toString())) {
                                et_deviceTitle.setError(getResources().getString(R.string.required));
                                et_deviceTitle.requestFocus();
                            } else if (TextUtils.isEmpty(et_emisID.getText().toString())) {
                                et_emisID.setError(getResources().getString(R.string.required));
                                et_emisID.requestFocus();
                            } else if (TextUtils.isEmpty(et_code.getText().toString())) {
                                et_code.setError(getResources().getString(R.string.required));
                                et_code.requestFocus();
                            }  else if (!TextUtils.isEmpty(et_deviceNumber.getText().toString()) && et_deviceNumber.getText().toString().length()<13) {
                                et_deviceNumber.setError("Invalid Number");
                                et_deviceNumber.requestFocus();
                            }
                            else if (!TextUtils.isEmpty(et_deviceNumber.getText().toString()) && !et_deviceNumber.getText().toString().substring(0,3).contains("+92")) {
                                et_deviceNumber.setError("Invalid Number");
                                et_deviceNumber.requestFocus();
                            } else if (rb_online.isChecked() && TextUtils.isEmpty(et_deviceNumber.getText().toString())) {
                                et_deviceNumber.setError("Required");
                                et_deviceNumber.requestFocus();
                            }else if (rb_online.isChecked() && (!TextUtils.isEmpty(et_deviceNumber.getText().toString()) && et_deviceNumber.getText().toString().length() < 13)) {
                                et_deviceNumber.setError("Invalid Number");
                                et_deviceNumber.requestFocus();
                            } else if (rb_online.isChecked() && (!TextUtils.isEmpty(et_deviceNumber.getText().toString())&&et_deviceNumber.getText().toString().length() < 13)&&!et_deviceNumber.getText().toString().substring(0,3).contains("+92") ) {
                                et_deviceNumber.setError("Invalid Number");
                                et_deviceNumber.requestFocus();
                            } else if (rb_online.isChecked() && !TextUtils.isEmpty(et_deviceNumber.getText().toString()) && et_deviceNumber.getText().toString().length() == 13 && !et_deviceNumber.getText().toString().substring(0,3).contains("+92")) {
                                et_deviceNumber.setError("Invalid Number");
                                et_deviceNumber.requestFocus();
                            } else if (spinnerDistrict.getSelectedItem().toString().equals("Select District")) {
                                Toast.makeText(getActivity(), "Please select a District", Toast.LENGTH_SHORT).show();
                            } else if (spinnerTehsil.getSelectedItem().toString().equals("Select Tehsil")) {
                                Toast.makeText(getActivity(), "Please select a Tehsil", Toast.LENGTH_SHORT).show();
                            } else {
                                JSONObject mJsonObj = new JSONObject();
                                try {
                                    // An expired token skips the request and sends the user to the
                                    // login screen instead.
                                    if (!Utility.checkTokenExpiry()) {
                                        String device_type = "0";
                                        // The server receives "1" for online and "0" for offline,
                                        // sent as strings.
                                        if (rb_online.isChecked()) {
                                            device_type = "1";
                                        } else {
                                            device_type = "0";
                                        }
                                        mJsonObj.put("user_id", sharedPreferences.getString("user_id", ""));
                                        mJsonObj.put("token", sharedPreferences.getString("token", ""));
                                        mJsonObj.put("title", et_deviceTitle.getText().toString());
                                        mJsonObj.put("code", et_code.getText().toString());
                                        mJsonObj.put("spot", tehsilID[0]);
                                        mJsonObj.put("contact_no", et_deviceNumber.getText().toString());
                                        mJsonObj.put("emis_id", et_emisID.getText().toString());
                                        mJsonObj.put("device_type", device_type);

                                        JsonTask jsonTask = new JsonTask(FragmentDevicesList.this, mJsonObj);
                                        jsonTask.execute(new String[]{Constants.URL_REGISTER_DEVICE});
                                        // The tag must be set before the reply is handled, because
                                        // onJSONResponseListener chooses its branch from
                                        // CURRENT_URL.
                                        CURRENT_URL = "REGISTER_DEVICE";

                                        // A previous reply may have set the shared dialog to null,
                                        // so it is rebuilt here before it is shown.
                                        if (progressDialog == null){
                                            progressDialog = new ProgressDialog(getActivity());
                                        }
                                        Utility.waitProgressDialog(getActivity(), progressDialog);
                                        // If no reply has dismissed this dialog within 15000 ms,
                                        // it is closed and a connection message is shown.
                                        checkDialogStatus(getActivity(), progressDialog, 15000);
                                    } else {
                                        MainActivity.mFragmentManager.beginTransaction().replace(R.id.containerView, new LoginFragment()).commit();
                                        MainActivity.IV_refresh.setVisibility(View.GONE);
                                        Toast.makeText(getContext(), "Session Expired. Please Login Again", Toast.LENGTH_LONG).show();
                                    }
                                } catch (Exception ignored) {

                                }
                            }
                        }
                    }
                });

                dialog.show();
            }
        });
    }

    // Method to get Devices List from API
    private void getDevicesData(String tehsilID) {
        // Sends user_id, token and tehsil_id to the devices-list endpoint. The reply is parsed
        // under the "URL_GET_DEVICES_LIST" tag.
        if (!Utility.isWifiConnected(getContext())) {
            Toast.makeText(getActivity(), "Please connect to internet", Toast.LENGTH_SHORT).show();
        } else {
            // As in the register path, an expired token leads to the login screen and no request
            // is made.
            if (!Utility.checkTokenExpiry()) {
                JSONObject mJsonObj = new JSONObject();
                try {
                    mJsonObj.put("user_id", sharedPreferences.getString("user_id", ""));
                    mJsonObj.put("token", sharedPreferences.getString("token", ""));
                    mJsonObj.put("tehsil_id", tehsilID);
                    JsonTask jsonTask = new JsonTask(FragmentDevicesList.this, mJsonObj);
                    jsonTask.execute(new String[]{Constants.URL_GET_DEVICES_LIST});
                    // Set right after execute, like the register path, so the reply is routed to
                    // the devices-list branch.
                    CURRENT_URL = "URL_GET_DEVICES_LIST";
                    if (progressDialog == null){
                        progressDialog = new ProgressDialog(getActivity());
                    }
                    Utility.waitProgressDialog(getActivity(), progressDialog);
                    checkDialogStatus(getActivity(), progressDialog, 15000);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                MainActivity.mFragmentManager.beginTransaction().replace(R.id.containerView, new LoginFragment()).commit();
                MainActivity.IV_refresh.setVisibility(View.GONE);
                Toast.makeText(getContext(), "Session Expired. Please Login Again", Toast.LENGTH_LONG).show();

            }

        }
    }

    /**
     * Rebuilds devicesListCopy from the full list. A device matches when its name contains the
     * text ignoring case, or its EMIS id contains it exactly. "abc" matches "ABC School", and
     * empty text matches every device.
     */
    private void filter(String text) {
        Constants.devicesListCopy.clear();
        //looping through existing elements
        for (DevicesListModel s : Constants.devicesList) {
            //if the existing elements contains the search input
            if (s.getSchoolName().toLowerCase().contains(text.toLowerCase())|| s.getEmis_id().contains(text)) {
                //adding the element to filtered list
                Constants.devicesListCopy.add(s);
            }
        }

        //calling a method of the adapter class and passing the filtered list
        devicesListAdapter.filterList(Constants.devicesListCopy);
    }

    /**
     * Runs for every JsonTask reply. A reply that is not valid JSON, or lacks a field, is dropped
     * by the JSONException catch, and the progress dialog is then left for checkDialogStatus to
     * close.
     */
    @Override
    public void onJSONResponseListener(Object object) {
        String response = (String) object;
        Log.e("JSON_RESPONSE", response);

        // Parsing the response of the last request
        try {
            JSONObject jsonObject = new JSONObject(response);
            JSONArray jsonArray;

            // Chooses the parser by the tag of the last request. A tag with no case does nothing.
            switch (CURRENT_URL) {

                case "URL_GET_DEVICES_LIST":
                    // status is compared as the string "true", so a JSON boolean true also matches
                    // through getString.
                    if (jsonObject.getString("status").equals("true")) {
                        // Both lists are cleared in place, so the adapter keeps the same list
                        // object it was given.
                        Constants.devicesList.clear();
                        Constants.devicesListCopy.clear();
                        if (progressDialog != null && progressDialog.isShowing()) {
                            progressDialog.dismiss();
                            progressDialog = null;
                        }
                        JSONObject jsonObject1 = jsonObject.getJSONObject("response");
                        jsonArray = jsonObject1.getJSONArray("devices");
                        if (jsonArray.length() > 0) {
                            // Each device's JSON fields are copied into one model object, which is
                            // added to both the full list and the filtered list.
                            for (int i = 0; i < jsonArray.length(); i++) {
                                DevicesListModel devicesList1 = new DevicesListModel();
                                JSONObject jo = jsonArray.getJSONObject(i);
                                devicesList1.setDeviceId(jo.getString("device_id"));
                                devicesList1.setSchoolName(jo.getString("name"));
                                devicesList1.setEmis_id(jo.getString("emis_id"));
                                devicesList1.setPv_today(jo.getString("pv_energy_total"));
                                devicesList1.setConsumed(jo.getString("today_energy_consumption"));
                                devicesList1.setDate(jo.getString("conn_time"));
                                devicesList1.setPhone_no(jo.getString("contact_no"));
                                Constants.devicesList.add(devicesList1);
                                Constants.devicesListCopy.add(devicesList1);
                            }
                        }
                        // Cached so that setData can show this list the next time the screen
                        // opens.
                        editor.putString("devicesList", gson.toJson(Constants.devicesList));
                        editor.commit();
                        devicesListAdapter.notifyDataSetChanged();
                    } else {

                        // On failure the server's message is shown and the list is emptied, so no
                        // stale devices from another tehsil remain.
                        if (progressDialog != null && progressDialog.isShowing()) {
                            progressDialog.dismiss();
                            progressDialog = null;
                        }
                        Toast.makeText(getActivity(), jsonObject.getString("response"), Toast.LENGTH_LONG).show();
                        Constants.devicesList.clear();
                        Constants.devicesListCopy.clear();
                        devicesListAdapter.notifyDataSetChanged();
                    }
                    break;
                case "REGISTER_DEVICE":
                    // On success the server's message is shown and the add dialog is closed before
                    // the list is reloaded.
                    if (jsonObject.getString("status").equals("true")) {
                        Toast.makeText(getActivity(), jsonObject.getString("response"), Toast.LENGTH_LONG).show();
                        if (progressDialog != null && progressDialog.isShowing()) {
                            progressDialog.dismiss();
                            progressDialog = null;
                        }
                       // Closes the add dialog and reloads the list for the tehsil at
                       // tehsilPosition, so a device added in this screen's district appears.
                       // With no district chosen on this screen there is no list to reload.
                       dialog.dismiss();
                        if (tehsilListCopy != null) {
                            // tehsilPosition + 1 maps the list index back to its spinner position
                            // past the placeholder.
                            spinnerTehsil.setSelection(tehsilPosition+1);
                            getDevicesData(tehsilListCopy.get(tehsilPosition).getTehsilID());
                        }

                    } else {

                        if (progressDialog != null && progressDialog.isShowing()) {
                            progressDialog.dismiss();
                            progressDialog = null;
                        }
                        Toast.makeText(getActivity(), jsonObject.getString("response"), Toast.LENGTH_LONG).show();
                    }

                    break;
                // A successful edit closes editDialog and reloads the current tehsil. A failed
                // edit empties the shown list.
                case "URL_EDIT_DEVICE":
                    if (jsonObject.getString("status").equals("true")) {
                        Toast.makeText(getActivity(), jsonObject.getString("response"), Toast.LENGTH_LONG).show();
                        if (progressDialog != null && progressDialog.isShowing()) {
                            progressDialog.dismiss();
                            progressDialog = null;
                        }
                        editDialog.dismiss();
                        getDevicesData(tehsilListCopy.get(tehsilPosition).getTehsilID());
                    } else {

                        if (progressDialog != null && progressDialog.isShowing()) {
                            progressDialog.dismiss();
                            progressDialog = null;
                        }
                        Constants.devicesList.clear();
                        Constants.devicesListCopy.clear();
                        devicesListAdapter.notifyDataSetChanged();
                        Toast.makeText(getActivity(), jsonObject.getString("response"), Toast.LENGTH_LONG).show();
                    }
                    break;

                // Works like the edit branch, but there is no dialog to close.
                case "URL_UNREGISTER_DEVICE":
                    if (jsonObject.getString("status").equals("true")) {
                        Toast.makeText(getActivity(), jsonObject.getString("response"), Toast.LENGTH_LONG).show();
                        if (progressDialog != null && progressDialog.isShowing()) {
                            progressDialog.dismiss();
                            progressDialog = null;
                        }
                        getDevicesData(tehsilListCopy.get(tehsilPosition).getTehsilID());
                    } else {

                        if (progressDialog != null && progressDialog.isShowing()) {
                            progressDialog.dismiss();
                            progressDialog = null;
                        }
                        Constants.devicesList.clear();
                        Constants.devicesListCopy.clear();
                        devicesListAdapter.notifyDataSetChanged();
                        Toast.makeText(getActivity(), jsonObject.getString("response"), Toast.LENGTH_LONG).show();
                    }

                    break;

            }

        } catch (JSONException ignored) {

        }
    }

    /**
     * Timeout for a request's progress dialog. The Handler is bound to the calling thread's
     * Looper, here the main thread. After time milliseconds, 15000 being 15 seconds, it checks the
     * exact dialog instance it was given. A reply that arrived in time has already dismissed that
     * instance, so no toast appears.
     */
    public static void checkDialogStatus(final Context context, final ProgressDialog progressDialogLocal, final int time) {
        Handler handler = new Handler();  // Handler is used to add a delay
        Runnable r = new Runnable() {
            @Override
            public void run() {
                try {
                    if (progressDialogLocal != null && progressDialogLocal.isShowing()) {  // Checking if the dialog is still showing
                        progressDialogLocal.dismiss();  // Dismissing the dialog
                        Toast.makeText(context, "Please check your internet connection and try again", Toast.LENGTH_SHORT).show();  // Displaying message
                    }
                } catch (Exception e) {

                }
            }
        };


        // Only this delayed run is scheduled. It is never cancelled, and it does nothing if the
        // dialog is no longer showing.
        handler.postDelayed(r, time);  // giving the handler delay
    }
}
