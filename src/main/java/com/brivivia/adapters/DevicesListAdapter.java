/*
 * Binds devices to RecyclerView rows that show the school name, EMIS id, date, PV output and
 * consumption, and turns a long-press into a row selection that drives a shared action bar on
 * MainActivity. A long-press stores the row in index, highlights it and swaps the title bar for
 * the menu. The menu's view, delete and edit icons then act on Constants.devicesListCopy at that
 * index: view opens SchoolDashboardFragment, delete confirms and posts an unregister request, and
 * edit opens a form dialog whose district and tehsil spinners cascade from Constants lists before
 * posting an edit request. Both requests run through JsonTask with the owning fragment, set
 * FragmentDevicesList.CURRENT_URL and show the fragment's shared progress dialog. filterList swaps
 * the backing list for a filtered one.
 */
package com.brivivia.adapters;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Vibrator;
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.RecyclerView;

import com.brivivia.fragments.FragmentDevicesList;
import com.brivivia.fragments.MessageFragment;
import com.brivivia.fragments.SchoolDashboardFragment;
import com.brivivia.inverter.MainActivity;
import com.brivivia.inverter.R;
import com.brivivia.models.DevicesListModel;
import com.brivivia.models.TehsilListModel;
import com.brivivia.util.Constants;
import com.brivivia.util.JsonTask;
import com.brivivia.util.Utility;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Row selection lives in the adapter field index rather than in the models, so every row's
 * highlight is recomputed from it on each rebind.
 */
public class DevicesListAdapter extends RecyclerView.Adapter<DevicesListAdapter.MyViewHolder> {
    Context context;
    /**
     * Owning fragment; it is handed to every JsonTask so that the request's response is delivered
     * back to it.
     */
    Fragment fragment;
    /**
     * Rows currently shown. filterList replaces this reference, so positions and index always
     * refer to whichever list was set last.
     */
    List<DevicesListModel> devicesList;
    /**
     * Tehsils of the district picked in the edit dialog, rebuilt on every district selection.
     * Entry i backs tehsil spinner position i+1 because position 0 is the "Select Tehsil"
     * placeholder.
     */
    List<TehsilListModel> tehsilListCopy;

    /**
     * Indexes into the district list and the filtered tehsil list for the current district and
     * tehsil, plus the matched district id. They are fields, so a value found for one dialog
     * carries over to the next if no match is found.
     */
    int districtPosition=0,tehsilPosition=0,districtID=0;

    public DevicesListAdapter(Context context, List<DevicesListModel> devicesList,Fragment fragment) {
        this.context = context;
        this.devicesList = devicesList;
        this.fragment=fragment;
    }

    @NonNull
    @Override
    public DevicesListAdapter.MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Inflates with attachToRoot false because the RecyclerView attaches the row itself.
        View view=LayoutInflater.from(parent.getContext()).inflate(R.layout.devices_list_layout,parent,false);
        return new DevicesListAdapter.MyViewHolder(view);
    }

    // Position of the long-pressed (selected) row, -1 when nothing is selected
    int index=-1;
    /**
     * Fills one row and sets its highlight. It also reattaches the click handlers of
     * MainActivity's shared menu icons on every bind, so the row bound last owns them. For that
     * reason the handlers look up data through the shared index rather than through their own
     * captured position.
     */
    @Override
    public void onBindViewHolder(@NonNull MyViewHolder holder,  int position) {
        DevicesListModel devicesListModel=devicesList.get(position);
        // Numbering is one-based with a trailing dash, for example position 0 shows "1-".
        holder.count.setText(String.valueOf(position+1)+"-");
        // Missing numbers arrive either as the literal text "null" or as an empty string. Both
        // hide the SIM icon, so only rows with a number can open diagnostics.
        if(devicesListModel.getPhone_no().equals("null") ||devicesListModel.getPhone_no().equals(""))
            holder.iv_sim.setVisibility(View.GONE);
        else
            holder.iv_sim.setVisibility(View.VISIBLE);
        // The SIM icon opens SMS diagnostics for this device's number.
        holder.iv_sim.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Replaces the main container with MessageFragment and passes the row's phone
                // number under the "phone_no" key.
                Fragment messageFragment = new MessageFragment();
                Bundle bundle = new Bundle();
                bundle.putString("phone_no", devicesListModel.getPhone_no());
                messageFragment.setArguments(bundle);
                MainActivity.mFragmentManager.beginTransaction().replace(R.id.containerView, messageFragment).commit();
                MainActivity.TV_title.setText("SMS Diagnostics");
            }
        });
        SimpleDateFormat simpleDateFormat=new SimpleDateFormat("dd/MM/yyyy");
        // Shows only the first ten characters of the stored date. A date shorter than ten
        // characters makes substring throw StringIndexOutOfBoundsException.
        holder.tv_Date.setText(devicesListModel.getDate().substring(0,10));
        DecimalFormat decimalFormat=new DecimalFormat("0.00");
        holder.schoolName.setText(devicesListModel.getSchoolName());
        holder.tv_emisId.setText(devicesListModel.getEmis_id());
        // Consumption below 1 is scaled by 1000 and shown in Wh, otherwise it is shown in KWh with
        // two decimals. For example "0.25" gives "250.00 Wh" and "3.456" gives "3.46 KWh". Only
        // the literal "null" is replaced by "0 KWh"; any other text goes straight to parseFloat.
        if(!devicesListModel.getConsumed().equals("null")) {
            if(Float.parseFloat(devicesListModel.getConsumed())<1)
                holder.tv_Consumption.setText(decimalFormat.format(Float.parseFloat(devicesListModel.getConsumed())*1000) + " Wh");
            else
                holder.tv_Consumption.setText(decimalFormat.format(Float.parseFloat(devicesListModel.getConsumed())) + " KWh");
        }
        else
            holder.tv_Consumption.setText("0 KWh");

        // PV output today is always shown in KWh with two decimals, falling back to "0 KWh" when
        // the value is the text "null".
        if(!devicesListModel.getPv_today().equals("null"))
            holder.tv_PvToday.setText(decimalFormat.format(Float.parseFloat(devicesListModel.getPv_today())) +" KWh");
        else
            holder.tv_PvToday.setText("0 KWh");



        holder.itemView.setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View v) {
                // A plain tap while the action menu is open cancels the selection and restores the
                // title bar. When no menu is showing, the tap only triggers a rebind.
                notifyDataSetChanged();
                if(MainActivity.RL_menu.getVisibility()==View.VISIBLE)
                {
                    index=-1;
                    MainActivity.RL_menu.setVisibility(View.GONE);
                    MainActivity.RL_title.setVisibility(View.VISIBLE);
                }
            }
        });
        holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Gives a 100 ms haptic pulse to confirm the selection.
                Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
                vibrator.vibrate(100);
                notifyDataSetChanged();
                // Stores the pressed row as the selection. The rebinds around it repaint the
                // previous row white and this row light green.
                index =position;
                notifyDataSetChanged();

                // Shows the action menu in place of the title. Its icons act on the row now held
                // in index.
                MainActivity.RL_menu.setVisibility(View.VISIBLE);
                MainActivity.RL_title.setVisibility(View.GONE);


                // consumed, so releasing the finger does not click the row and hide the menu
                return true;
            }
        });
        // Both branches set a colour because holders are recycled: a holder that once showed the
        // selected row must be repainted white when it is reused for another row.
        if(index==position)
        {
            holder.LL_EMIS.setBackgroundColor(context.getResources().getColor(R.color.light_green));
            holder.LL_EMISData.setBackgroundColor(context.getResources().getColor(R.color.light_green));
            holder.LL_Name.setBackgroundColor(context.getResources().getColor(R.color.light_green));

        }
        else
        {
            holder.LL_EMIS.setBackgroundColor(context.getResources().getColor(R.color.white));
            holder.LL_EMISData.setBackgroundColor(context.getResources().getColor(R.color.white));
            holder.LL_Name.setBackgroundColor(context.getResources().getColor(R.color.white));

        }

        // The close icon clears the selection and brings back the title bar.
        MainActivity.iv_cross.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                index=-1;
                notifyDataSetChanged();
                MainActivity.RL_menu.setVisibility(View.GONE);
                MainActivity.RL_title.setVisibility(View.VISIBLE);
                // Because index was just set to -1, this test passes for any bound position, so
                // the holder this listener captured is painted white at once.
                if(index!=position)
                {
                    holder.LL_EMIS.setBackgroundColor(context.getResources().getColor(R.color.white));
                    holder.LL_EMISData.setBackgroundColor(context.getResources().getColor(R.color.white));
                    holder.LL_Name.setBackgroundColor(context.getResources().getColor(R.color.white));

                }

            }
        });
        // Opens the dashboard for the selected device. It passes device_id taken from
        // Constants.devicesListCopy at index, not from devicesList.
        MainActivity.iv_view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentTransaction fragmentTransaction=MainActivity.mFragmentManager.beginTransaction();
                Fragment currentFragment=new SchoolDashboardFragment();
                Bundle bundle=new Bundle();
                bundle.putString("device_id",Constants.devicesListCopy.get(index).getDeviceId());
                currentFragment.setArguments(bundle);

                fragmentTransaction.replace(R.id.containerView,currentFragment).commit();
                // The title is built as district/tehsil/school from the globally remembered
                // district and tehsil names. The back icon is shown so the user can leave the
                // dashboard.
                MainActivity.TV_title.setText(Constants.currentDistrict+"/"+Constants.currentTehsil+"/"+Constants.devicesListCopy.get(index).getSchoolName());
                MainActivity.iv_back.setVisibility(View.VISIBLE);
                MainActivity.RL_menu.setVisibility(View.GONE);
                MainActivity.RL_title.setVisibility(View.VISIBLE);

            }
        });
        // Hides the menu first, then asks for confirmation. The dialog is not cancelable, so only
        // Yes or No closes it.
        MainActivity.iv_delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                MainActivity.RL_menu.setVisibility(View.GONE);
                MainActivity.RL_title.setVisibility(View.VISIBLE);
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle("Unregister Device");
                builder.setMessage("Are you sure you want to unregister this device?")
                        .setCancelable(false)
                        .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialog, int id) {
                                // The request is sent only with Wi-Fi connected and a token that
                                // has not expired; otherwise a toast explains why nothing
                                // happened.
                                if(Utility.isWifiConnected(context)) {
                                    if(!Utility.checkTokenExpiry()) {
                                        // The request body carries the saved user id and token
                                        // from the fragment's shared preferences plus the selected
                                        // device's id. Missing preferences are sent as empty
                                        // strings.
                                        JSONObject object = new JSONObject();
                                        try {
                                            object.put("user_id", FragmentDevicesList.sharedPreferences.getString("user_id", ""));
                                            object.put("token", FragmentDevicesList.sharedPreferences.getString("token", ""));
                                            object.put("device_id", Constants.devicesListCopy.get(index).getDeviceId());
                                            JsonTask jsonTask = new JsonTask(fragment, object);
                                            jsonTask.execute(Constants.URL_UNREGISTER_DEVICE);
                                            // Marks the pending request as an unregister, so the
                                            // fragment can tell which call its response belongs
                                            // to.
                                            FragmentDevicesList.CURRENT_URL = "URL_UNREGISTER_DEVICE";
                                            // Reuses the fragment's shared progress dialog and
                                            // creates it only on first use. It is then shown and
                                            // watched by checkDialogStatus with a limit of 15000.
                                            if(FragmentDevicesList.progressDialog==null)
                                                FragmentDevicesList.progressDialog = new ProgressDialog(context);
                                            Utility.waitProgressDialog(context, FragmentDevicesList.progressDialog);
                                            FragmentDevicesList.checkDialogStatus(context, FragmentDevicesList.progressDialog, 15000);
                                            // Clears the selection right after sending, without
                                            // waiting for the response.
                                            index=-1;
                                            notifyDataSetChanged();
                                        } catch (Exception e) {
                                        }
                                    }
                                    else
                                    {
                                        Toast.makeText(context, "Session Expired. Please Login Again", Toast.LENGTH_LONG).show();
                                    }
                                }
                                else
                                    Toast.makeText(context, "Please connect to internet", Toast.LENGTH_SHORT).show();

                            }
                        })
                        .setNegativeButton("No", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });
                androidx.appcompat.app.AlertDialog alert = builder.create();
                alert.show();
            }
        });
        MainActivity.iv_edit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The edit form opens only while the token is valid. The dialog is stored in
                // FragmentDevicesList.editDialog, and its final setCancelable(false) means back or
                // outside taps do not close it.
                if(!Utility.checkTokenExpiry()) {
                    MainActivity.RL_menu.setVisibility(View.GONE);
                    MainActivity.RL_title.setVisibility(View.VISIBLE);
                    notifyDataSetChanged();
                    FragmentDevicesList.editDialog = new Dialog(context);
                    FragmentDevicesList.editDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    FragmentDevicesList.editDialog.setCancelable(true);
                    FragmentDevicesList.editDialog.setContentView(R.layout.edit_device_layout);
                    FragmentDevicesList.editDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                    FragmentDevicesList.editDialog.setCancelable(false);
                    // Copies the window's attributes and then widens them to full width, centred,
                    // so the form spans the screen.
                    WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
                    lp.copyFrom(FragmentDevicesList.editDialog.getWindow().getAttributes());
                    lp.width = WindowManager.LayoutParams.MATCH_PARENT;
                    lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
                    lp.gravity = Gravity.CENTER;
                    FragmentDevicesList.editDialog.getWindow().setAttributes(lp);
                    EditText et_deviceTitle = FragmentDevicesList.editDialog.findViewById(R.id.et_deviceTitle);
                    EditText et_emisID = FragmentDevicesList.editDialog.findViewById(R.id.et_emisID);
                    EditText et_code = FragmentDevicesList.editDialog.findViewById(R.id.et_code);

                    Spinner spinnerDistrict = FragmentDevicesList.editDialog.findViewById(R.id.spinnerDistrict);
                    Spinner spinnerTehsil = FragmentDevicesList.editDialog.findViewById(R.id.spinnerTehsil);
                    EditText et_deviceNumber = FragmentDevicesList.editDialog.findViewById(R.id.et_deviceNumber);
                    RadioButton rb_online = FragmentDevicesList.editDialog.findViewById(R.id.rb_online);
                    RadioButton rb_offline = FragmentDevicesList.editDialog.findViewById(R.id.rb_offline);
                    ImageView iv_cancel = FragmentDevicesList.editDialog.findViewById(R.id.iv_cancel);
                    // Cancelling the form also clears the row selection.
                    iv_cancel.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            index=-1;
                            notifyDataSetChanged();
                            FragmentDevicesList.editDialog.cancel();
                        }
                    });
                    // Holds the id of the chosen tehsil. It is a one-element array so the spinner
                    // listener, an anonymous class, can write to it; the value is sent as "spot"
                    // and stays "" until a tehsil is chosen.
                    final String[] tehsilListPosition = {""};

                    Button btn_editDevice = FragmentDevicesList.editDialog.findViewById(R.id.btn_editDevice);
                    TextView tv_deviceType = FragmentDevicesList.editDialog.findViewById(R.id.tv_deviceType);

                    // Pre-fills the form from the selected device in Constants.devicesListCopy.
                    et_deviceTitle.setText(Constants.devicesListCopy.get(index).getSchoolName());
                    et_emisID.setText(Constants.devicesListCopy.get(index).getEmis_id());
                    // Device code is a fixed prefix followed by the device id; not editable
                    et_code.setText("0095021.0000019.0000"+Constants.devicesListCopy.get(index).getDeviceId());
                    et_code.setEnabled(false);
                    et_code.setClickable(false);
                    // A device with a stored number starts as online with that number filled in,
                    // otherwise as offline. These calls run before the radio listener is attached,
                    // so they do not clear the number field.
                    if(!Constants.devicesListCopy.get(index).getPhone_no().equals("null") && !Constants.devicesListCopy.get(index).getPhone_no().equals("")) {
                        rb_online.setChecked(true);
                        et_deviceNumber.setText(Constants.devicesListCopy.get(index).getPhone_no());
                    }
                    else {
                        rb_offline.setChecked(true);
                    }

                    // Position 0 is the placeholder, so district i from Constants.districtList
                    // sits at spinner position i+1.
                    List<String> districtArrayList = new ArrayList<>();
                    districtArrayList.add("Select District");

                    for (int i = 0; i < Constants.districtList.size(); i++)
                        districtArrayList.add(Constants.districtList.get(i).getDistrictName());

                    // The tehsil spinner stays disabled until a real district is picked.
                    spinnerTehsil.setEnabled(false);
                    spinnerTehsil.setClickable(false);
                    spinnerDistrict.setAdapter(new ArrayAdapter(context, android.R.layout.simple_dropdown_item_1line, districtArrayList));
                    // Preselects the district last used in the app. If Constants.districtList has
                    // 3 entries and the match is at i=1, the spinner is set to position 2; with no
                    // match, the old districtPosition is used.
                    if(!Constants.currentDistrict.equals(""))
                    {
                        for(int i=0;i<Constants.districtList.size();i++) {
                            if (Constants.districtList.get(i).getDistrictName().equals(Constants.currentDistrict)) {
                                districtPosition=i;
                                districtID=Integer.parseInt(Constants.districtList.get(i).getDistrictID());
                                break;
                            }
                        }
                        spinnerDistrict.setSelection(districtPosition+1);
                    }
                    List<String> tehsilArrayList = new ArrayList<>();
                    tehsilArrayList.add("Select Tehsil");

                    spinnerTehsil.setAdapter(new ArrayAdapter(context, android.R.layout.simple_dropdown_item_1line, tehsilArrayList));
                    // Choosing a district rebuilds the tehsil list. It keeps only tehsils whose
                    // district id equals that of district position-1 and preselects the remembered
                    // current tehsil if it is present. Setting the district selection above fires
                    // this listener too, which is how the tehsil spinner gets filled when the
                    // dialog opens.
                    spinnerDistrict.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                        @Override
                        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                            if (!spinnerDistrict.getSelectedItem().equals("Select District")) {
                                spinnerTehsil.setEnabled(true);
                                spinnerTehsil.setClickable(true);
                                tehsilListCopy = new ArrayList<>();
                                for (TehsilListModel model : Constants.tehsilList) {
                                    if (model.getDistrictID().equals(Constants.districtList.get(position - 1).getDistrictID()))
                                        tehsilListCopy.add(model);
                                }
                                List<String> tehsilArrayList = new ArrayList<>();
                                tehsilArrayList.add("Select Tehsil");

                                for (int i = 0; i < tehsilListCopy.size(); i++) {
                                    tehsilArrayList.add(tehsilListCopy.get(i).getTehsilName());
                                }
                                ArrayAdapter<String> tehsilAdapter = new ArrayAdapter<String>(context, android.R.layout.simple_dropdown_item_1line, tehsilArrayList);
                                spinnerTehsil.setAdapter(tehsilAdapter);

                                for(int i=0;i<tehsilListCopy.size();i++) {
                                    if (tehsilListCopy.get(i).getTehsilName().equals(Constants.currentTehsil)) {
                                        tehsilPosition=i;
                                        spinnerTehsil.setSelection(tehsilPosition+1);
                                        break;
                                    }
                                }

                            }
                        }
                        @Override
                        public void onNothingSelected(AdapterView<?> parent) {
                        }
                    });

                    // Maps the chosen tehsil back through tehsilListCopy, again offset by one for
                    // the placeholder, to record its id.
                    spinnerTehsil.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                        @Override
                        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                            if (!spinnerTehsil.getSelectedItem().equals("Select Tehsil"))
                                tehsilListPosition[0] = tehsilListCopy.get(position - 1).getTehsilID();
                        }

                        @Override
                        public void onNothingSelected(AdapterView<?> parent) {

                        }
                    });
                    // Typing a full 13-character number that starts with "+92", for example
                    // "+923001234567", switches the device type to online automatically.
                    et_deviceNumber.addTextChangedListener(new TextWatcher() {
                        @Override
                        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                        }
                        @Override
                        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                        }
                        @Override
                        public void afterTextChanged(Editable editable) {
                            if(editable.toString().length()==13)
                                if(editable.toString().substring(0,3).equals("+92")) {
                                    rb_online.setChecked(true);
                                    rb_offline.setChecked(false);
                                }
                        }
                    });

                    // Switching to offline empties the number field, so an offline device is saved
                    // with an empty contact_no.
                    rb_offline.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                            if(rb_offline.isChecked())
                                et_deviceNumber.setText("");
                        }
                    });

                    // Validates in order: title, EMIS id, number length and prefix, number present
                    // when online, district, then tehsil. The first failure shows an error and
                    // stops. Once a non-empty number has passed the length check it has at least
                    // 13 characters, so the substring(0,3) prefix checks cannot go out of range.
                    btn_editDevice.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if(Utility.isWifiConnected(context)) {
                                if (TextUtils.isEmpty(et_deviceTitle.getText().toString())) {
                                    et_deviceTitle.setError(context.getResources().getString(R.string.required));
                                    et_deviceTitle.requestFocus();
                                } else if (TextUtils.isEmpty(et_emisID.getText().toString())) {
                                    et_emisID.setError(context.getResources().getString(R.string.required));
                                    et_emisID.requestFocus();
                                } else  if (!TextUtils.isEmpty(et_deviceNumber.getText().toString()) && et_deviceNumber.getText().toString().length() < 13) {
                                    {
                                        et_deviceNumber.setError("Invalid Number");
                                        et_deviceNumber.requestFocus();
                                    }
                                } else  if (!TextUtils.isEmpty(et_deviceNumber.getText().toString()) && !et_deviceNumber.getText().toString().substring(0,3).contains("+92")) {
                                    {
                                        et_deviceNumber.setError("Invalid Number");
                                        et_deviceNumber.requestFocus();
                                    }
                                } else if (rb_online.isChecked() && TextUtils.isEmpty(et_deviceNumber.getText().toString())) {
                                    et_deviceNumber.setError("Required");
                                    et_deviceNumber.requestFocus();
                                } else if ((rb_online.isChecked() && !TextUtils.isEmpty(et_deviceNumber.getText().toString()) && (et_deviceNumber.getText().toString().length() < 13))) {
                                    et_deviceNumber.setError("Invalid Number");
                                    et_deviceNumber.requestFocus();
                                }
                                else if ((rb_online.isChecked() && !TextUtils.isEmpty(et_deviceNumber.getText().toString()) && (et_deviceNumber.getText().toString().length() < 13) && !et_deviceNumber.getText().toString().substring(0,3).contains("+92"))) {
                                    et_deviceNumber.setError("Invalid Number");
                                    et_deviceNumber.requestFocus();
                                }
                                else if ((rb_online.isChecked() && !TextUtils.isEmpty(et_deviceNumber.getText().toString()) && (et_deviceNumber.getText().toString().length() == 13) && !et_deviceNumber.getText().toString().substring(0,3).contains("+92"))) {
                                    et_deviceNumber.setError("Invalid Number");
                                    et_deviceNumber.requestFocus();
                                }else if (spinnerDistrict.getSelectedItem().toString().equals("Select District")) {
                                    Toast.makeText(context, "Please select a District", Toast.LENGTH_SHORT).show();
                                } else if (spinnerTehsil.getSelectedItem().toString().equals("Select Tehsil")) {
                                    Toast.makeText(context, "Please select a Tehsil", Toast.LENGTH_SHORT).show();
                                } else {
                                    JSONObject object = new JSONObject();
                                    try {
                                        // The radio state maps to device_type "1" for online and
                                        // "0" for offline.
                                        String device_type = rb_online.isChecked() ? "1" : "0";

                                        // The edit request carries the user id and token, the form
                                        // values, the locked code, the tehsil id as "spot", and
                                        // the id of the device selected in
                                        // Constants.devicesListCopy.
                                        object.put("user_id", FragmentDevicesList.sharedPreferences.getString("user_id", ""));
                                        object.put("token", FragmentDevicesList.sharedPreferences.getString("token", ""));
                                        object.put("title", et_deviceTitle.getText().toString());
                                        object.put("code", et_code.getText().toString());
                                        object.put("spot", tehsilListPosition[0].toString());
                                        object.put("contact_no", et_deviceNumber.getText().toString());
                                        object.put("id", String.valueOf(Constants.devicesListCopy.get(index).getDeviceId()));
                                        object.put("emis_id", et_emisID.getText().toString());
                                        object.put("device_type", device_type);
                                        JsonTask jsonTask = new JsonTask(fragment, object);
                                        jsonTask.execute(Constants.URL_EDIT_DEVICE);
                                        // Marks the pending request as an edit, so the fragment
                                        // knows which response it is handling.
                                        FragmentDevicesList.CURRENT_URL = "URL_EDIT_DEVICE";
                                        if(FragmentDevicesList.progressDialog==null)
                                            FragmentDevicesList.progressDialog = new ProgressDialog(context);
                                        Utility.waitProgressDialog(context, FragmentDevicesList.progressDialog);
                                        FragmentDevicesList.checkDialogStatus(context, FragmentDevicesList.progressDialog, 15000);

                                    } catch (Exception ex) {
                                        // An exception while building or sending is only logged.
                                        // The selection is still cleared below.
                                        Log.e(TAG, String.valueOf(ex));
                                    }
                                    // Clearing index before the check means the captured holder is
                                    // always repainted white. The dialog itself stays open here.
                                    index=-1;
                                    notifyDataSetChanged();
                                    if(index!=position)
                                    {
                                        holder.LL_EMIS.setBackgroundColor(context.getResources().getColor(R.color.white));
                                        holder.LL_EMISData.setBackgroundColor(context.getResources().getColor(R.color.white));
                                        holder.LL_Name.setBackgroundColor(context.getResources().getColor(R.color.white));

                                    }
                                }
                            }
                            else
                                Toast.makeText(context, "Please connect to internet", Toast.LENGTH_SHORT).show();
                        }
                    });
                    FragmentDevicesList.editDialog.show();
                }
                else
                {
                    Toast.makeText(context, "Session Expired. Please Login Again", Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        // The count follows whichever list filterList last set.
        return devicesList.size();
    }

    /**
     * Looks up the row's views once per holder so that binding does not repeat the findViewById
     * calls.
     */
    public class MyViewHolder extends  RecyclerView.ViewHolder {
        TextView schoolName,count,tv_emisId,tv_Date,tv_PvToday,tv_Consumption;
        LinearLayout LL_Name,LL_EMISData,LL_EMIS;
        ImageView ic_delete,ic_edit,ic_view,iv_sim;
        public MyViewHolder(@NonNull View itemView) {
            super(itemView);
            schoolName=itemView.findViewById(R.id.tv_schoolName);
            count=itemView.findViewById(R.id.tv_count);
            tv_emisId=itemView.findViewById(R.id.tv_emisId);
            tv_Date=itemView.findViewById(R.id.tv_Date);
            tv_PvToday=itemView.findViewById(R.id.tv_PvToday);
            tv_Consumption=itemView.findViewById(R.id.tv_Consumption);
            iv_sim=itemView.findViewById(R.id.iv_sim);
            LL_Name=itemView.findViewById(R.id.LL_Name);
            LL_EMISData=itemView.findViewById(R.id.LL_EMISData);
            LL_EMIS=itemView.findViewById(R.id.LL_EMIS);
        }
    }
    private static final String TAG = "ContentValues";
    /**
     * Shows the given list in place of the current one and redraws every row. The selection index
     * is kept as it was.
     */
    public void filterList(List<DevicesListModel> filterList){
        devicesList=filterList;
        notifyDataSetChanged();
    }

}
