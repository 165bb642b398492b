/*
 * Shows four energy figures and a list of device counts per district, and refreshes them from the
 * home stats service. The figures come first from the fragment arguments and are then overridden
 * by values cached in shared preferences. The district, tehsil and detail lists load from the same
 * cache into static lists on Constants. Tapping MainActivity's refresh icon sends the stored user
 * id and token through a JsonTask, and the reply arrives in onJSONResponseListener. That method
 * refills the lists in place, updates the text views, writes everything back to the cache and
 * notifies the adapter, so initViews must have run before any reply arrives.
 */
package com.brivivia.fragments;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.brivivia.adapters.DistrictDeatailsAdapter;
import com.brivivia.inverter.MainActivity;
import com.brivivia.inverter.R;
import com.brivivia.models.DistrictDetailsModel;
import com.brivivia.models.DistrictModel;
import com.brivivia.models.TehsilListModel;
import com.brivivia.util.Constants;
import com.brivivia.util.JsonTask;
import com.brivivia.util.Utility;

import java.lang.reflect.Type;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import static android.content.ContentValues.TAG;
import static com.brivivia.util.Constants.SP_APPLICATION;
import static com.brivivia.util.Constants.URL_HOME_PAGE_STATS;

/**
 * Acts as the JsonTask listener, so home stats replies are handled by onJSONResponseListener on
 * this instance.
 */
public class UserDashboardFragment extends Fragment implements JsonTask.JSONResponseListener {
    RecyclerView recyclerView;
    Gson gson;
    String json;
    DistrictDeatailsAdapter districtDeatailsAdapter;
    TextView tv_co2Produced, tv_consumedEnergy, tv_exportedEnergy, tv_producedEnergy;
    /**
     * Shown as the figures when the fragment is created without an arguments bundle.
     */
    String co2Produced = "0", exportedEnergy = "0", consumedEnergy = "0", producedEnergy = "0";
    ProgressDialog progressDialog;
    SharedPreferences sharedPreferences;
    /**
     * Static, and replaced each time onCreateView runs; the response callback writes the cache
     * through it.
     */
    public static SharedPreferences.Editor editor;

    @SuppressLint("SetTextI18n")
    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View view = inflater.inflate(R.layout.fragment_user_dashboard, null);
        // Locks the screen to portrait while this dashboard is shown.
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        Bundle bundle = getArguments();
        if(bundle != null)
        {
            // Figures passed by the caller; the cached values read in initViews replace them when
            // present.
            co2Produced = bundle.getString("co2Produced");
            exportedEnergy = bundle.getString("exportedEnergy");
            consumedEnergy = bundle.getString("consumedEnergy");
            producedEnergy = bundle.getString("producedEnergy");
        }

        // Must be set before initViews, which reads every cached list and figure from these
        // preferences.
        sharedPreferences = getActivity().getSharedPreferences(SP_APPLICATION, Context.MODE_PRIVATE);
        editor = sharedPreferences.edit();
        Utility.hideKeyboard(getActivity());
        initViews(view);
        return view;
    }

    private void initViews(View view) {
        recyclerView = view.findViewById(R.id.recyclerView);
        gson = new Gson();

        // Initializing Progress Dialog Object
        progressDialog = new ProgressDialog(getActivity());

        tv_co2Produced = view.findViewById(R.id.co2Produced);
        tv_consumedEnergy = view.findViewById(R.id.consumedEnergy);
        tv_exportedEnergy = view.findViewById(R.id.exportedEnergy);
        tv_producedEnergy = view.findViewById(R.id.producedEnergy);

        tv_co2Produced.setText(co2Produced + " KG");
        tv_consumedEnergy.setText(consumedEnergy + " KWh");
        tv_exportedEnergy.setText(exportedEnergy + " KWh");
        tv_producedEnergy.setText(producedEnergy + " KWh");

        // JSON saved by an earlier successful refresh; without it, an empty list is used so the
        // adapter never receives null.
        json = sharedPreferences.getString("districtDetailsList", null);
        if (json != null) {
            // The anonymous TypeToken subclass keeps the generic element type that Gson needs to
            // rebuild the list.
            Type type = new TypeToken<List<DistrictDetailsModel>>() {
            }.getType();
            Constants.districtDetailsList = gson.fromJson(json, type);
        } else {
            Constants.districtDetailsList = new ArrayList<>();
        }

        // Unlike the details list, the district and tehsil lists stay untouched when nothing is
        // cached.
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

        // Cached figures are already formatted strings, so they are shown with only the unit
        // appended.
        json = sharedPreferences.getString("exportedEnergy", null);
        if (json != null) {
            tv_exportedEnergy.setText(json + " KWh");
        }

        json = sharedPreferences.getString("consumedEnergy", null);
        if (json != null) {
            tv_consumedEnergy.setText(json + " KWh");
        }

        json = sharedPreferences.getString("co2Produced", null);
        if (json != null) {
            tv_co2Produced.setText(json + " KG");
        }

        json = sharedPreferences.getString("producedEnergy", null);
        if (json != null) {
            tv_producedEnergy.setText(json + " KWh");
        }

        // The adapter gets the Constants list; the callback clears and refills that same list
        // rather than assigning a new one, then notifies this adapter.
        districtDeatailsAdapter = new DistrictDeatailsAdapter(getActivity(), Constants.districtDetailsList, this);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(districtDeatailsAdapter);

        // The refresh icon is a static view on MainActivity, so each call to initViews replaces
        // its listener with one bound to this fragment.
        MainActivity.IV_refresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                JSONObject jsonObject = new JSONObject();
                try {
                    // When checkTokenExpiry returns true the session is treated as expired and no
                    // request is sent.
                    if(!Utility.checkTokenExpiry()) {
                        jsonObject.put("user_id", sharedPreferences.getString("user_id", ""));
                        jsonObject.put("token", sharedPreferences.getString("token", ""));
                        // The reply is delivered to onJSONResponseListener on this fragment.
                        new JsonTask(UserDashboardFragment.this, jsonObject).execute(URL_HOME_PAGE_STATS);
                        // The dialog stays up until the callback dismisses it, on the success path
                        // and on the failure path.
                        Utility.waitProgressDialog(getActivity(), progressDialog);
                        Utility.checkDialogStatus(getActivity(), progressDialog, 15000);
                    }else {
                        // Swaps the dashboard for the login screen and hides the logout and
                        // refresh icons, which the success path makes visible again.
                        MainActivity.mFragmentManager.beginTransaction().replace(R.id.containerView, new LoginFragment()).commit();
                        MainActivity.IV_logout.setVisibility(View.GONE);
                        MainActivity.IV_refresh.setVisibility(View.GONE);
                        Toast.makeText(getContext(), "Session Expired. Please Login Again", Toast.LENGTH_LONG).show();
                    }
                } catch (JSONException e) {
                    // A JSONException while building the request is only logged, and no request is
                    // sent.
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    public void onJSONResponseListener(Object o) {
        // The task is expected to deliver the raw response body as a String.
        String response = (String) o;
        Log.e(TAG, response);
        try {
            JSONObject jsonObject = new JSONObject(response);
            // Status is compared as the string "true"; any other value goes to the else branch,
            // which shows the "response" field as a toast.
            if (jsonObject.getString("status").equals("true")) {
                gson = new Gson();

                // The lists are cleared only when all three exist; if any is null, none is
                // cleared.
                if(Constants.tehsilList != null && Constants.districtList != null && Constants.districtDetailsList != null) {
                    Constants.tehsilList.clear();
                    Constants.districtList.clear();
                    Constants.districtDetailsList.clear();
                }

                JSONObject responseObject = jsonObject.getJSONObject("response");
                // A missing key throws JSONException, which is caught at the end of the method, so
                // none of the later updates happen.
                JSONArray tehsilArray = responseObject.getJSONArray("tehsil");
                JSONArray districtArray = responseObject.getJSONArray("district");

                JSONArray dashboardStatsArray = responseObject.getJSONArray("dashboard_stats");
                // Only the first stats entry is used.
                if (dashboardStatsArray.length() > 0) {
                    // Figures are kept with a dot in every locale, so pv parses back below.
                    DecimalFormat decimalFormat = new DecimalFormat("0.00", DecimalFormatSymbols.getInstance(Locale.US));
                    JSONObject dashboardStatusObject = dashboardStatsArray.getJSONObject(0);

                    // The grid figure is stored and shown exactly as received, without the
                    // two-decimal formatting.
                    String grid = dashboardStatusObject.getString("grid");
                    String consumption = decimalFormat.format(Float.parseFloat(dashboardStatusObject.getString("consumption")));
                    String pv = decimalFormat.format(Float.parseFloat(dashboardStatusObject.getString("pv")));
                    // Uses the already rounded pv string. For example, a raw pv of "12.5" becomes
                    // "12.50", and 12.5 × 737.18 / 1000 = 9.21475, which formats to "9.21".
                    double co2 = Float.parseFloat(pv) * 737.18 / 1000.0;
                    String co2Saved = String.valueOf(decimalFormat.format(co2));

                    tv_co2Produced.setText(co2Saved + " KG");
                    tv_consumedEnergy.setText(consumption + " KWh");
                    tv_exportedEnergy.setText(grid + " KWh");
                    tv_producedEnergy.setText(pv + " KWh");

                    // These keys are the ones initViews reads, so the next view creation shows
                    // these figures.
                    editor.putString("exportedEnergy", grid);
                    editor.putString("consumedEnergy", consumption);
                    editor.putString("co2Produced", co2Saved);
                    editor.putString("producedEnergy", pv);
                    // commit writes synchronously before continuing.
                    editor.commit();
                }

                // Title and icons are set only when the status is "true".
                MainActivity.TV_title.setText("Devices");
                MainActivity.IV_logout.setVisibility(View.VISIBLE);
                MainActivity.IV_refresh.setVisibility(View.VISIBLE);

                if (tehsilArray.length() > 0) {
                    for (int i = 0; i < tehsilArray.length(); i++) {
                        JSONObject summaryObject = tehsilArray.getJSONObject(i);
                        TehsilListModel tehsilListModel = new TehsilListModel();
                        // A tehsil's channel_id links it to the district carrying the same
                        // channel_id.
                        tehsilListModel.setDistrictID(summaryObject.getString("channel_id"));
                        tehsilListModel.setTehsilID(summaryObject.getString("id"));
                        tehsilListModel.setTehsilName(summaryObject.getString("title"));

                        Constants.tehsilList.add(tehsilListModel);
                    }
                    // The whole list is serialized under the key initViews deserializes from.
                    editor.putString("tehsilList", gson.toJson(Constants.tehsilList));
                    editor.commit();
                }

                // District and details lists are built from the same array, so their entries stay
                // index-aligned.
                if (districtArray.length() > 0) {
                    for (int i = 0; i < districtArray.length(); i++) {
                        JSONObject summaryObject = districtArray.getJSONObject(i);
                        DistrictModel districtModel = new DistrictModel();
                        DistrictDetailsModel districtDetailsModel = new DistrictDetailsModel();

                        districtModel.setDistrictID(summaryObject.getString("channel_id"));
                        districtModel.setDistrictName(summaryObject.getString("channel_name"));

                        districtDetailsModel.setDistrictname(summaryObject.getString("channel_name"));
                        districtDetailsModel.setToatlSites(summaryObject.getString("total_devices"));
                        districtDetailsModel.setActiveSites(summaryObject.getString("active_devices"));
                        // Inactive count is total minus active, parsed as integers; for example,
                        // "10" and "7" give "3".
                        int inActiveDevices = Integer.parseInt(summaryObject.getString("total_devices")) - Integer.parseInt(summaryObject.getString("active_devices"));
                        districtDetailsModel.setInActiveSites(String.valueOf(inActiveDevices));

                        Constants.districtList.add(districtModel);
                        Constants.districtDetailsList.add(districtDetailsModel);
                    }

                    editor.putString("districtList", gson.toJson(Constants.districtList));
                    editor.putString("districtDetailsList", gson.toJson(Constants.districtDetailsList));
                    editor.commit();
                }

                // Makes the recycler view rebind from the refilled details list.
                districtDeatailsAdapter.notifyDataSetChanged();
            } else {
                // Failure path dismisses here and returns early; the success path dismisses after
                // the lists are rebuilt.
                progressDialog.dismiss();
                Toast.makeText(getActivity(), jsonObject.getString("response"), Toast.LENGTH_SHORT).show();
                return;
            }
            progressDialog.dismiss();
        } catch (JSONException e) {
            // Parse errors are only logged, so the views keep their previous values.
            e.printStackTrace();
        }
    }
}
