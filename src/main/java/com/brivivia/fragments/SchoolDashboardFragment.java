/*
 * Shows one device's live inverter readings and two line charts for a day: consumption and PV
 * power, and battery capacity. onCreateView reads device_id, binds the views and starts a request
 * for today's stats through JsonTask. The date picker requests power-analysis data for a chosen
 * day instead. Both answers arrive in onJSONResponseListener, which picks its parsing branch from
 * URL_TYPE. URL_TYPE is set when a request is sent, so each response is read as the most recent
 * request's kind. The chart series live in static lists shared by every instance; the graph
 * builders read and write them, and initViews replaces them each time a view is created.
 */
package com.brivivia.fragments;

import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.formatter.IndexAxisValueFormatter;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.brivivia.inverter.MainActivity;
import com.brivivia.inverter.R;
import com.brivivia.util.Constants;
import com.brivivia.util.JsonTask;
import com.brivivia.util.Utility;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as click listener for the date label and the two info icons, and as the callback that
 * receives JsonTask's response text.
 */
public class SchoolDashboardFragment extends Fragment implements View.OnClickListener,
        JsonTask.JSONResponseListener {


    TextView energyConsumedLoad, energyConsumedTotal;
    /**
     * Static, so these lists outlive the fragment instance; the battery ones are appended to and
     * must be cleared before each refill, while the power ones are replaced on every build.
     */
    public static ArrayList<ILineDataSet> lineDataSetpowerAnalysisChart, lineDataSetbatteryCapacityChart;
    public static ArrayList<Entry> yAxispowerAnalysisChart, yAxisbatteryCapacityChart;
    /**
     * Axis labels run parallel to the entries: the label at index i names the entry whose x value
     * is i.
     */
    public static ArrayList<String> xAxispowerAnalysisChart, xAxisbatteryCapacityChart;
    SharedPreferences sharedPreferences;
    SharedPreferences.Editor editor;
    /**
     * Taken from the fragment arguments; it stays null when none are given and is then sent in
     * requests as it is.
     */
    String device_id;
    /**
     * Shown while a request is pending and dismissed at the end of every response, whatever branch
     * ran.
     */
    ProgressDialog progressDialog;
    LineChart powerAnalysisChart, batteryCapacityChart;
    ImageView iv_energy_produced, iv_energy_consumed;
    TextView tv_gridVoltage, tv_batteryPercentage, tv_pvWatt, tv_energyProducedPv, tv_energyProducedTotal, tv_totalLoad, tv_datePicker;
    DatePickerDialog picker;
    /**
     * Selects how the next response is parsed; while it is still empty no case matches, and a
     * response only dismisses the dialog.
     */
    String URL_TYPE = "";

    /**
     * Order matters here: initViews must run before the first request, because the request shows
     * progressDialog and the response writes into the bound views.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View view = inflater.inflate(R.layout.fragment_school_dashboard, null);
        // The screen is locked to portrait while this fragment is shown.
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        Bundle args = getArguments();
        if (args != null) {
            device_id = args.getString("device_id");
        }
        // The date-picker request reads its token from these preferences, with an empty string if
        // none is stored.
        editor = (sharedPreferences = getActivity().getSharedPreferences(Constants.SP_APPLICATION, Context.MODE_PRIVATE)).edit();
        Utility.hideKeyboard(getActivity());
        initViews(view);
        getCurrentDeviceData();

        return view;
    }

    private void getCurrentDeviceData() {
        getDeviceData();
    }

    /**
     * Fresh lists are created on every view creation, so series left by an earlier instance are
     * dropped before any chart is drawn.
     */
    private void initViews(View view) {
        xAxisbatteryCapacityChart = new ArrayList<>();
        yAxisbatteryCapacityChart = new ArrayList<>();
        xAxispowerAnalysisChart = new ArrayList<>();
        yAxispowerAnalysisChart = new ArrayList<>();
        lineDataSetpowerAnalysisChart = new ArrayList<>();
        lineDataSetbatteryCapacityChart = new ArrayList<>();
        progressDialog = new ProgressDialog(getActivity());
        //initialize views
        tv_gridVoltage = view.findViewById(R.id.tv_gridVoltage);
        tv_batteryPercentage = view.findViewById(R.id.tv_batteryPercentage);
        tv_pvWatt = view.findViewById(R.id.tv_pvWatt);
        tv_energyProducedPv = view.findViewById(R.id.tv_energyProducedPv);
        tv_energyProducedTotal = view.findViewById(R.id.tv_energyProducedTotal);
        tv_totalLoad = view.findViewById(R.id.tv_totalLoad);
        energyConsumedLoad = view.findViewById(R.id.energyConsumedLoad);
        energyConsumedTotal = view.findViewById(R.id.energyConsumedTotal);
        tv_datePicker = view.findViewById(R.id.tv_datePicker);

        iv_energy_produced = view.findViewById(R.id.iv_energy_produced);
        iv_energy_consumed = view.findViewById(R.id.iv_energy_consumed);

        powerAnalysisChart = view.findViewById(R.id.powerAnalysisChart);
        batteryCapacityChart = view.findViewById(R.id.batteryCapacityChart);

        tv_datePicker.setOnClickListener(this);
        iv_energy_produced.setOnClickListener(this);
        iv_energy_consumed.setOnClickListener(this);
        // The label starts at today in dd/MM/yyyy, matching what the current-stats response sets
        // again on success.
        Date date = Calendar.getInstance().getTime();
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd/MM/yyyy");
        String formattedDate = simpleDateFormat.format(date);
        tv_datePicker.setText(formattedDate);
        // The refresh and back buttons belong to MainActivity; each creation installs new
        // listeners, replacing the old ones so they act on the newest fragment.
        MainActivity.IV_refresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Labels drop back to a bare "0" because a successful response appends the units
                // after writing the numbers.
                tv_gridVoltage.setText("0");
                tv_batteryPercentage.setText("0");
                tv_pvWatt.setText("0");
                tv_totalLoad.setText("0");
                tv_energyProducedPv.setText("0");
                tv_energyProducedTotal.setText("0");
                energyConsumedLoad.setText("0");
                energyConsumedTotal.setText("0");
                // Only the battery lists are cleared, because setBatteryCapacityGraph appends to
                // them while setPowerAnalysisGraph builds new lists itself.
                batteryCapacityChart.invalidate();
                yAxisbatteryCapacityChart.clear();
                xAxisbatteryCapacityChart.clear();
                lineDataSetbatteryCapacityChart.clear();
                getDeviceData();
            }
        });

        MainActivity.iv_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The fragment is removed and the device list put in its place, with the title
                // reset to match.
                MainActivity.mFragmentManager.beginTransaction().remove(SchoolDashboardFragment.this).replace(R.id.containerView, new FragmentDevicesList()).commit();
                MainActivity.TV_title.setText("Devices");
            }
        });
    }

    /**
     * A request is sent only over Wi-Fi with an unexpired token; an expired token sends the user
     * to login and hides refresh, and no Wi-Fi just shows a toast.
     */
    private void getDeviceData() {
        if (Utility.isWifiConnected(getContext())) {
            if (!Utility.checkTokenExpiry()) {
                Date date = Calendar.getInstance().getTime();
                // The server is sent today in yyyy-MM-dd, unlike the dd/MM/yyyy used on screen.
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
                String formattedDate = simpleDateFormat.format(date);
                JSONObject jsonObject = new JSONObject();
                try {
                    // The token is read from FragmentDevicesList's shared preferences, not from
                    // this fragment's own field.
                    jsonObject.put("token", FragmentDevicesList.sharedPreferences.getString("token", ""));
                    jsonObject.put("device_id", device_id);
                    jsonObject.put("date", formattedDate);
                    new JsonTask(this, jsonObject)
                            .execute(Constants.URL_GET_DEVICE_CURRENT_STATS);
                    // The mode is set on the main thread right after the task starts, before its
                    // response is handed back.
                    URL_TYPE = "URL_GET_DEVICE_CURRENT_STATS";
                    Log.e("ContentValues", "device_id=" + device_id + ", date=" + formattedDate);
                    Utility.waitProgressDialog(getContext(), progressDialog);
                    // The time value passed here is 60000, where the date-picker request passes
                    // 30000.
                    Utility.checkDialogStatus(getActivity(), progressDialog, 60000);
                    Log.e("ContentValues", "device_id=" + device_id + ", date=" + formattedDate);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                // With an expired session the login screen takes over the container and the
                // refresh button is hidden.
                MainActivity.mFragmentManager.beginTransaction().replace(R.id.containerView, new LoginFragment()).commit();
                MainActivity.IV_refresh.setVisibility(View.GONE);
                Toast.makeText(getContext(), "Session Expired. Please Login Again", Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(getActivity(), "Please connect to internet", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onClick(View v) {
        // Clicks are told apart by comparing the view object itself against the stored fields.
        if (v == tv_datePicker) {
            final Calendar calendar = Calendar.getInstance();
            // The picker opens on today; Calendar months are zero-based, which is the form
            // DatePickerDialog takes.
            int day = calendar.get(Calendar.DAY_OF_MONTH);
            int month = calendar.get(Calendar.MONTH);
            int year = calendar.get(Calendar.YEAR);
            picker = new DatePickerDialog(getActivity(), new DatePickerDialog.OnDateSetListener() {
                @Override
                public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                    // monthOfYear is zero-based, so 1 is added; nothing is zero-padded, so day 5
                    // of month index 2 shows as 5/3, unlike the dd/MM/yyyy label set on load.
                    tv_datePicker.setText(dayOfMonth + "/" + (monthOfYear + 1) + "/" + year);
                    if (Utility.isWifiConnected(getContext())) {
                        if (!Utility.checkTokenExpiry()) {
                            JSONObject obj = new JSONObject();
                            try {

                                obj.put("device_id", device_id);
                                obj.put("token", sharedPreferences.getString("token", ""));
                                // The date sent has the same unpadded parts, joined with dashes in
                                // year-month-day order.
                                obj.put("date", String.valueOf(year + "-" + (monthOfYear + 1) + "-" + dayOfMonth));
                                new JsonTask(SchoolDashboardFragment.this, obj).execute(Constants.URL_GET_POWER_ANAYLYSI_DATA);
                                Utility.waitProgressDialog(getContext(), progressDialog);
                                Utility.checkDialogStatus(getContext(), progressDialog, 30000);
                                // Both charts and their lists are emptied while the answer is
                                // still pending, so the old day's graph is not shown and the
                                // battery builder starts from empty lists.
                                powerAnalysisChart.invalidate();
                                powerAnalysisChart.clear();
                                xAxispowerAnalysisChart.clear();
                                yAxispowerAnalysisChart.clear();
                                lineDataSetpowerAnalysisChart.clear();

                                batteryCapacityChart.invalidate();
                                batteryCapacityChart.clear();
                                yAxisbatteryCapacityChart.clear();
                                xAxisbatteryCapacityChart.clear();
                                lineDataSetbatteryCapacityChart.clear();
                                // Marks the pending response as chart data only; that branch
                                // leaves the stat labels untouched.
                                URL_TYPE = "URL_GET_POWER_ANAYLYSI_DATA";
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        } else {
                            MainActivity.mFragmentManager.beginTransaction().replace(R.id.containerView, new LoginFragment()).commit();
                            MainActivity.IV_refresh.setVisibility(View.GONE);
                            Toast.makeText(getContext(), "Session Expired. Please Login Again", Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(getActivity(), "Please connect to internet", Toast.LENGTH_SHORT).show();
                    }
                }
            }, year, month, day);
            picker.show();
        } else if (v == iv_energy_consumed) {
            viewAlertDialog("Energy Consumed", "Following row represent Consumed Energy at a specific site");
        } else if (v == iv_energy_produced) {
            viewAlertDialog("Energy Produced", "Following row represent Produced Energy at a specific site");
        }
    }

    /**
     * The dialog cannot be dismissed by tapping outside or pressing back; only OK closes it.
     */
    void viewAlertDialog(String title, String msg) {
        AlertDialog.Builder builder1 = new AlertDialog.Builder(getContext());
        builder1.setTitle(title);
        builder1.setMessage(msg).setCancelable(false)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });


        AlertDialog alert11 = builder1.create();
        alert11.show();
    }

    @Override
    public void onJSONResponseListener(Object result) {
        String jsonResult = (String) result;
        Log.e("ContentValues", jsonResult);
        JSONObject json_response = null;
        try {
            json_response = new JSONObject(jsonResult);
            switch (URL_TYPE) {
                case "URL_GET_DEVICE_CURRENT_STATS":
                    // status is compared as the text "true", so a boolean true on the server side
                    // also matches through getString.
                    if (json_response.getString("status").equals("true")) {
                        // A current-stats answer is always for today, so the date label is reset
                        // to today even if another day was picked earlier.
                        Date date = Calendar.getInstance().getTime();
                        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd/MM/yyyy");
                        String formattedDate = simpleDateFormat.format(date);
                        tv_datePicker.setText(formattedDate);
                        // Both charts come from this same response, so it must carry the
                        // consumption, pv and battery_usage arrays that the graph builders read.
                        setPowerAnalysisGraph(json_response);
                        setBatteryCapacityGraph(json_response);
                        //device stats

                        JSONObject jsonObject = json_response.getJSONObject("response");
                        // The array is fetched only for its check: if battery_usage is missing,
                        // this throws and the remaining labels are not filled.
                        jsonObject.getJSONArray("battery_usage");
                        JSONArray JSONArrayDeviceCurrentStats = jsonObject.getJSONArray("energy_stats");
                        // Each element overwrites the same labels, so with several entries the
                        // last one's values are shown.
                        for (int i = 0; i < JSONArrayDeviceCurrentStats.length(); i++) {
                            JSONObject jsonObjectDeviceCurrentStats = JSONArrayDeviceCurrentStats.getJSONObject(i);
                            // The three PV inputs are summed and shown in whole watts, e.g. "120" +
                            // "80.4" + "0" shows 200. A null or non-numeric input counts as 0.
                            tv_pvWatt.setText(String.valueOf(Math.round(
                                    jsonObjectDeviceCurrentStats.optDouble("pv_input_power_1", 0) +
                                            jsonObjectDeviceCurrentStats.optDouble("pv_input_power_2", 0) +
                                            jsonObjectDeviceCurrentStats.optDouble("pv_input_power_3", 0)
                            )));
                            // getString throws when a key is missing, which ends parsing of the
                            // whole response at that point.
                            tv_gridVoltage.setText(jsonObjectDeviceCurrentStats.getString("grid_voltage_r"));
                            tv_totalLoad.setText(jsonObjectDeviceCurrentStats.getString("load_1_power"));
                            tv_batteryPercentage.setText(jsonObjectDeviceCurrentStats.getString("battery_capaccity"));
                        }
                        // Units are added once, after the loop; if energy_stats is empty, the unit
                        // is appended to whatever the label already held, such as "0" after a
                        // refresh.
                        tv_gridVoltage.setText(tv_gridVoltage.getText() + "V");
                        tv_batteryPercentage.setText(tv_batteryPercentage.getText() + "%");
                        tv_pvWatt.setText(tv_pvWatt.getText() + "W");
                        tv_totalLoad.setText(tv_totalLoad.getText() + "W");
                        // Energy figures get exactly two decimals, for example "12.3456" is parsed
                        // as a float and shown as 12.35 followed by KWh.
                        DecimalFormat form = new DecimalFormat("0.00");

                        JSONArray energy = jsonObject.getJSONArray("energy");
                        JSONArray pv_consumption_total = jsonObject.getJSONArray("pv_consumption_total");
                        // The first element of pv_consumption_total is required; an empty array
                        // throws here and the produced-energy labels below are left as they were.
                        JSONObject pv_consumption_total_object = pv_consumption_total.getJSONObject(0);
                        energyConsumedTotal.setText(form.format(Float.parseFloat(pv_consumption_total_object.getString("total_consumption")))+"KWh");
                        // When energy is empty, the produced and load-consumed labels keep their
                        // earlier text.
                        if (energy.length() > 0) {
                            JSONObject energyObject = energy.getJSONObject(0);


                            tv_energyProducedPv.setText(form.format(Float.parseFloat(energyObject.getString("pv_today")))+"KWh");
                            tv_energyProducedTotal.setText(form.format(Float.parseFloat(energyObject.getString("pv_energy_total")))+"KWh");

                            energyConsumedLoad.setText(form.format(Float.parseFloat(energyObject.getString("today_energy_consumption")))+"KWh");
                            Float.parseFloat(energyObject.getString("today_energy_consumption"));
                            Float.parseFloat(energyObject.getString("battery_discharging_current"));
                        }


                    } else {
                        // On a false status the server's response text is shown to the user as a
                        // toast.
                        Toast.makeText(getActivity(), json_response.getString("response"), Toast.LENGTH_LONG).show();
                    }
                    break;
                // A power-analysis answer only redraws the two charts.
                case "URL_GET_POWER_ANAYLYSI_DATA":
                    if (json_response.getString("status").equals("true")) {
                        //power analysis graph
                        setPowerAnalysisGraph(json_response);
                        setBatteryCapacityGraph(json_response);
                    } else {
                        Toast.makeText(getActivity(), json_response.getString("response"), Toast.LENGTH_LONG).show();
                    }
                    break;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Dismissal sits outside the try block, so a JSON error still closes the dialog.
        progressDialog.dismiss();
    }


    /**
     * Points are appended to the static battery lists, so the caller must empty them first;
     * refresh and the date picker do, and a new view starts with empty lists. An empty
     * battery_usage array leaves the chart as it was.
     */
    void setBatteryCapacityGraph(JSONObject json_response) {
        try {
            JSONObject jsonObjectBatteryGraph = json_response.getJSONObject("response");
            JSONArray batteryUsageGraph = jsonObjectBatteryGraph.getJSONArray("battery_usage");
            if (batteryUsageGraph.length() > 0) {
                for (int i = 0; i < batteryUsageGraph.length(); i++) {
                    JSONObject jsonObjectBatteryUsageGraph = batteryUsageGraph.getJSONObject(i);
                    // Characters 10 to 15 of log_time become the label; for a timestamp laid out
                    // as yyyy-MM-dd HH:mm:ss this is a space followed by HH:mm.
                    xAxisbatteryCapacityChart.add(jsonObjectBatteryUsageGraph.getString("log_time").substring(10, 16));
                    // The x value is the array index, which IndexAxisValueFormatter turns back
                    // into the label stored at the same position.
                    yAxisbatteryCapacityChart.add(new Entry(i, Float.parseFloat(jsonObjectBatteryUsageGraph.getString("battery_capaccity"))));
                }
                LineDataSet lineDataSet1 = new LineDataSet(yAxisbatteryCapacityChart, "Battery Capacity (%)");
                lineDataSet1.setDrawCircles(true);
                lineDataSet1.setDrawValues(false);
                lineDataSet1.setCircleColors(new int[]{getResources().getColor(R.color.web_red)});
                lineDataSet1.setColor(getResources().getColor(R.color.web_red));
                lineDataSetbatteryCapacityChart.add(lineDataSet1);
                XAxis xAxis = batteryCapacityChart.getXAxis();
                xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
                // A granularity of 1 keeps labels on whole indexes, so no label falls between two
                // points.
                xAxis.setGranularity(1f);
                xAxis.setValueFormatter(new IndexAxisValueFormatter(xAxisbatteryCapacityChart));
                YAxis yAxis = batteryCapacityChart.getAxisLeft();
                YAxis yAxisR = batteryCapacityChart.getAxisRight();
                yAxisR.setEnabled(false);
                // The y range is fixed to 0–100 to suit a percentage, whatever the data holds.
                yAxis.setAxisMaximum(100f);
                yAxis.setAxisMinimum(0f);
                LineData data1 = new LineData(lineDataSetbatteryCapacityChart);
                batteryCapacityChart.setData(data1);
                batteryCapacityChart.setTouchEnabled(true);
                batteryCapacityChart.setDragEnabled(true);
                batteryCapacityChart.animateX(1000);
                batteryCapacityChart.setBackgroundColor(Color.WHITE);
                batteryCapacityChart.getDescription().setEnabled(false);
                // The x range ends at the last index: 24 readings give indexes 0 to 23, so the
                // maximum is 23.
                xAxis.setAxisMaximum(batteryCapacityChart.getData().getDataSetByIndex(0).getXMax());
                xAxis.setAxisMinimum(0);
                Legend l = batteryCapacityChart.getLegend();
                l.setVerticalAlignment(Legend.LegendVerticalAlignment.BOTTOM);
                l.setHorizontalAlignment(Legend.LegendHorizontalAlignment.LEFT);
                l.setOrientation(Legend.LegendOrientation.HORIZONTAL);
                l.setWordWrapEnabled(true);
                l.setDrawInside(false);
                l.setYOffset(5f);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Unlike the battery builder, this one creates new lists on each call, so earlier points never
     * pile up. Axis labels come only from the consumption entries, and PV values are matched to
     * them by array index.
     */
    void setPowerAnalysisGraph(JSONObject json_response) {
        try {
            JSONObject jsonObjectGraph = json_response.getJSONObject("response");
            JSONArray valuesGraph = jsonObjectGraph.getJSONArray("consumption");
            JSONArray pv = jsonObjectGraph.getJSONArray("pv");
            // Only one series needs entries here; the x axis spans the longer one. Any exception
            // in building the chart leaves the chart as it was.
            if (valuesGraph.length() > 0 || pv.length() > 0) {
                xAxispowerAnalysisChart = new ArrayList<>();
                lineDataSetpowerAnalysisChart = new ArrayList<>();
                yAxispowerAnalysisChart = new ArrayList<>();
                for (int i = 0; i < valuesGraph.length(); i++) {
                    JSONObject jsonObjectGraphValues = valuesGraph.getJSONObject(i);
                    xAxispowerAnalysisChart.add(jsonObjectGraphValues.getString("log_time").substring(10, 16));
                    yAxispowerAnalysisChart.add(new Entry(i, Float.parseFloat(jsonObjectGraphValues.getString("value"))));
                }
                LineDataSet lineDataSet0 = new LineDataSet(yAxispowerAnalysisChart, "Consumption (Watt)");
                lineDataSet0.setDrawCircles(true);
                lineDataSet0.setCircleColors(new int[]{getResources().getColor(R.color.blue)});
                lineDataSet0.setDrawValues(false);
                lineDataSet0.setColor(getResources().getColor(R.color.blue));
                lineDataSetpowerAnalysisChart.add(lineDataSet0);
                // A new list is assigned so the consumption data set keeps its own entries;
                // afterwards the static field holds the PV entries.
                yAxispowerAnalysisChart = new ArrayList<>();
                for (int i = 0; i < pv.length(); i++) {
                    JSONObject pvG = pv.getJSONObject(i);
                    yAxispowerAnalysisChart.add(new Entry(i, Float.parseFloat(pvG.getString("value"))));
                }
                LineDataSet lineDataSet1 = new LineDataSet(yAxispowerAnalysisChart, "PV (Watt)");
                lineDataSet1.setDrawCircles(true);
                lineDataSet1.setCircleColors(new int[]{getResources().getColor(R.color.web_red)});
                lineDataSet1.setDrawValues(false);
                lineDataSet1.setColor(getResources().getColor(R.color.web_red));
                lineDataSetpowerAnalysisChart.add(lineDataSet1);
                XAxis xAxis = powerAnalysisChart.getXAxis();
                xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
                xAxis.setGranularity(1f);
                xAxis.setEnabled(true);
                xAxis.setValueFormatter(new IndexAxisValueFormatter(xAxispowerAnalysisChart));
                YAxis yAxis = powerAnalysisChart.getAxisLeft();
                YAxis yAxisR = powerAnalysisChart.getAxisRight();
                yAxisR.setEnabled(false);
                // Only the minimum is fixed at 0; the maximum follows the data.
                yAxis.setAxisMinimum(0f);
                LineData data1 = new LineData(lineDataSetpowerAnalysisChart);
                powerAnalysisChart.setData(data1);
                powerAnalysisChart.setTouchEnabled(true);
                powerAnalysisChart.setDragEnabled(true);
                powerAnalysisChart.animateX(1000);
                powerAnalysisChart.setBackgroundColor(Color.WHITE);
                powerAnalysisChart.getDescription().setEnabled(false);
                // With 10 consumption and 12 PV points the axis ends at index 11;
                // IndexAxisValueFormatter gives an empty label for indexes 10 and 11, past the 10
                // time labels.
                xAxis.setAxisMaximum(Math.max(lineDataSet0.getXMax(), lineDataSet1.getXMax()));
                xAxis.setAxisMinimum(0);

                Legend l = powerAnalysisChart.getLegend();
                l.setVerticalAlignment(Legend.LegendVerticalAlignment.BOTTOM);
                l.setHorizontalAlignment(Legend.LegendHorizontalAlignment.LEFT);
                l.setOrientation(Legend.LegendOrientation.HORIZONTAL);
                l.setWordWrapEnabled(true);
                l.setDrawInside(false);
                l.setYOffset(5f);
            }
        } catch (Exception e) {
            // malformed data leaves the chart unchanged
        }
    }
}
