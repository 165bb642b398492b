/*
 * Shows an email and password form, prefilled from the app's shared preferences, and when
 * Utility.isWifiConnected reports true posts the entered credentials as JSON through JsonTask
 * while a progress dialog runs. JsonTask calls back onJSONResponseListener, which on a "true"
 * status writes the account fields, dashboard figures and Gson-serialized tehsil and district
 * lists into the same preferences and into static lists on Constants. It then updates
 * MainActivity's title and toolbar icons and swaps in UserDashboardFragment. The static fragment
 * manager set in initViews is what both the sign-up link and the response handler use to replace
 * the container view.
 */
package com.brivivia.fragments;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.gson.Gson;
import com.brivivia.inverter.MainActivity;
import com.brivivia.inverter.R;
import com.brivivia.models.DistrictDetailsModel;
import com.brivivia.models.DistrictModel;
import com.brivivia.models.TehsilListModel;
import com.brivivia.util.Constants;
import com.brivivia.util.JsonTask;
import com.brivivia.util.Utility;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import static android.content.ContentValues.TAG;

/**
 * Acts as the click listener for all four views and as the JsonTask listener, so one instance
 * handles both the form input and the server reply.
 */
public class LoginFragment extends Fragment implements View.OnClickListener, JsonTask.JSONResponseListener {
    EditText et_Email, et_Password;
    Button btn_Login;
    /**
     * Static, so it is shared by every instance; initViews sets it from the hosting activity, and
     * onClick and onJSONResponseListener read it later.
     */
    public static FragmentManager mFragmentManager;
    ProgressDialog progressDialog;
    TextView tv_SignUp;
    SharedPreferences sharedPreferences;
    /**
     * Obtained once in onCreateView; every write below goes through it and is flushed with commit,
     * which writes synchronously.
     */
    SharedPreferences.Editor editor;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View view = inflater.inflate(R.layout.fragment_login, null);
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        // Preferences must be open before initViews runs, because initViews reads the saved email
        // and password from them.
        sharedPreferences = getActivity().getSharedPreferences(Constants.SP_APPLICATION, Context.MODE_PRIVATE);
        editor = sharedPreferences.edit();
        initViews(view);
        return view;
    }

    private void initViews(View view) {
        progressDialog = new ProgressDialog(getActivity());
        et_Email = view.findViewById(R.id.et_Email);
        et_Password = view.findViewById(R.id.et_Password);
        btn_Login = view.findViewById(R.id.btn_Login);
        tv_SignUp = view.findViewById(R.id.tv_SignUp);
        mFragmentManager = getActivity().getSupportFragmentManager();
        btn_Login.setOnClickListener(this);
        tv_SignUp.setOnClickListener(this);
        // Taps on the two fields are routed to onClick as well, where they hide the bottom
        // navigation while typing.
        et_Email.setOnClickListener(this);
        et_Password.setOnClickListener(this);

        // Both keys must be present; a saved email without a password leaves both fields empty.
        // The stored password is the server's gen_password value, written in
        // onJSONResponseListener, not what the user typed.
        if (sharedPreferences.getString("email", null) != null && sharedPreferences.getString("password", null) != null) {
            et_Email.setText(sharedPreferences.getString("email", null));
            et_Password.setText(sharedPreferences.getString("password", null));
        }


    }

    @Override
    public void onClick(View view) {
        if (view == btn_Login) {
            // The field checks and the request all sit inside this branch, so without a connection
            // only the toast below appears.
            if (Utility.isWifiConnected(getContext())) {
                // Email is checked first, so with both fields blank only the email field gets the
                // error and focus.
                if (TextUtils.isEmpty(et_Email.getText().toString())) {
                    et_Email.setError(getResources().getString(R.string.required));
                    et_Email.requestFocus();
                } else if (TextUtils.isEmpty(et_Password.getText().toString())) {
                    et_Password.setError(getResources().getString(R.string.required));
                    et_Password.requestFocus();
                } else {
                    JSONObject jsonObject = new JSONObject();
                    try {
                        jsonObject.put("email", et_Email.getText());
                        jsonObject.put("password", et_Password.getText());
                        jsonObject.put("fcm_token", "abcfed");
                        // Runs on AsyncTask's shared thread pool rather than its default serial
                        // executor; the reply arrives through onJSONResponseListener.
                        new JsonTask(this, jsonObject).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, Constants.URL_LOGIN);
                        Utility.waitProgressDialog(getActivity(), progressDialog);
                        Utility.checkDialogStatus(getActivity(), progressDialog, 10000);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            } else {
                Toast.makeText(getActivity(), "Please connect to internet", Toast.LENGTH_SHORT).show();
            }
        } else if (view == tv_SignUp) {
//            Replacing fragment with SignUp fragment
            mFragmentManager.beginTransaction().replace(R.id.containerView, new SignUpFragment()).commit();
            MainActivity.TV_title.setText("Sign UP");
        } else if (view == et_Email || view == et_Password) {
            Constants.isKeyboardVisible = true;
            MainActivity.bottomNavigation.setVisibility(View.GONE);
        }

    }

    @Override
    public void onJSONResponseListener(Object objectResponse) {
        // These start empty and stay empty when dashboard_stats has no entries.
        String exportedEnergy = "", consumedEnergy = "", producedEnergy = "";
        String co2Produced = "";
        // The listener delivers an Object; this handler needs it to be the response body as a
        // String.
        String sResponse = (String) objectResponse;
        try {
            JSONObject jsonObject = new JSONObject(sResponse);
            // getString coerces values to text, so both a JSON boolean true and the string "true"
            // pass; anything else shows the "response" field as a toast.
            if (jsonObject.getString("status").equals("true")) {
                Gson gson = new Gson();
                // Fresh lists replace the static ones, so a second login does not append to
                // entries from an earlier one.
                Constants.tehsilList = new ArrayList<>();
                Constants.districtList = new ArrayList<>();
                Constants.districtDetailsList = new ArrayList<>();
                JSONObject jsonObjectRes = jsonObject.getJSONObject("response");
                JSONArray tehsilJsonArray = jsonObjectRes.getJSONArray("tehsil");
                JSONArray districtJsonArray = jsonObjectRes.getJSONArray("district");
                // A missing key among these three throws before any preference is written, though
                // the Constants lists have already been emptied.
                JSONArray dashbaordStatJsonArray = jsonObjectRes.getJSONArray("dashboard_stats");
                editor.putString("email", jsonObjectRes.getString("email"));
                editor.putString("name", jsonObjectRes.getString("name"));
                editor.putString("token", jsonObjectRes.getString("token"));
                editor.putString("user_id", jsonObjectRes.getString("id"));
                editor.putString("password", jsonObjectRes.getString("gen_password"));
                editor.putString("token_expiry", jsonObjectRes.getString("token_expiry"));
                editor.putString("login_status", "true");
                // Account fields are committed before the dashboard, tehsil and district data,
                // each of which is committed in its own block.
                editor.commit();
                Log.e(TAG, sharedPreferences.getString("token_expiry", ""));
                // Only the first element of dashboard_stats is read.
                if (dashbaordStatJsonArray.length() > 0) {
                    // Figures are kept with a dot in every locale, so they parse back below.
                    DecimalFormat df = new DecimalFormat("0.00", DecimalFormatSymbols.getInstance(Locale.US));
                    JSONObject jsonObjectEnergy = dashbaordStatJsonArray.getJSONObject(0);
                    // The grid value is stored as received; consumption and pv are rounded to two
                    // decimals, e.g. "3.456" becomes "3.46".
                    exportedEnergy = jsonObjectEnergy.getString("grid");
                    consumedEnergy = df.format(Float.parseFloat(jsonObjectEnergy.getString("consumption")));
                    producedEnergy = df.format(Float.parseFloat(jsonObjectEnergy.getString("pv")));
                    // Parses the rounded two-decimal text, not the raw value, so the figure below
                    // is derived from the rounded production.
                    double produced = Float.parseFloat(producedEnergy);
                    // Example: producedEnergy "10.00" gives 10 × 737.18 / 1000 = 7.3718, formatted
                    // as "7.37".
                    co2Produced = String.valueOf(df.format(produced * 737.18 / 1000.0));
                    editor.putString("exportedEnergy", exportedEnergy);
                    editor.putString("consumedEnergy", consumedEnergy);
                    editor.putString("co2Produced", co2Produced);
                    editor.putString("producedEnergy", producedEnergy);
                    editor.commit();

                }
                MainActivity.TV_title.setText("Dashboard");
                MainActivity.IV_logout.setVisibility(View.VISIBLE);
                MainActivity.IV_refresh.setVisibility(View.VISIBLE);
                // Each entry maps channel_id to the district ID, id to the tehsil ID and title to
                // the name; the list is saved to preferences only when non-empty, so an empty
                // array leaves any earlier saved tehsilList in place.
                if (tehsilJsonArray.length() > 0) {
                    for (int j = 0; j < tehsilJsonArray.length(); j++) {
                        JSONObject jsonObject1 = tehsilJsonArray.getJSONObject(j);
                        TehsilListModel tehsilListModel = new TehsilListModel();
                        tehsilListModel.setDistrictID(jsonObject1.getString("channel_id"));
                        tehsilListModel.setTehsilID(jsonObject1.getString("id"));
                        tehsilListModel.setTehsilName(jsonObject1.getString("title"));
                        Constants.tehsilList.add(tehsilListModel);
                    }
                    editor.putString("tehsilList", gson.toJson(Constants.tehsilList));
                    editor.commit();
                }
                // As with tehsils, an empty array leaves the previously saved districtList and
                // districtDetailsList untouched.
                if (districtJsonArray.length() > 0) {
                    for (int j = 0; j < districtJsonArray.length(); j++) {
                        JSONObject jsonObject1 = districtJsonArray.getJSONObject(j);
                        DistrictModel districtModel = new DistrictModel();
                        DistrictDetailsModel districtDetailsModel = new DistrictDetailsModel();
                        districtModel.setDistrictID(jsonObject1.getString("channel_id"));
                        districtModel.setDistrictName(jsonObject1.getString("channel_name"));

                        //District details model set
                        districtDetailsModel.setDistrictname(jsonObject1.getString("channel_name"));
                        districtDetailsModel.setToatlSites(jsonObject1.getString("total_devices"));
                        districtDetailsModel.setActiveSites(jsonObject1.getString("active_devices"));
                        // Inactive count is total minus active, e.g. "12" and "9" give "3"; both
                        // fields must hold integer text.
                        districtDetailsModel.setInActiveSites(String.valueOf(Integer.parseInt(jsonObject1.getString("total_devices")) -
                                Integer.parseInt(jsonObject1.getString("active_devices"))));

                        // Both lists grow in the same iteration, so the same index in each refers
                        // to the same district.
                        Constants.districtList.add(districtModel);
                        Constants.districtDetailsList.add(districtDetailsModel);
                    }
                    editor.putString("districtList", gson.toJson(Constants.districtList));
                    editor.putString("districtDetailsList", gson.toJson(Constants.districtDetailsList));
                    editor.commit();
                }
                FragmentTransaction fragmentTransaction = mFragmentManager.beginTransaction();
                UserDashboardFragment userDashboardFragment = new UserDashboardFragment();
                // Arguments are attached only when stats were present; otherwise
                // UserDashboardFragment is created with no arguments.
                if (dashbaordStatJsonArray.length() > 0) {
                    Bundle args = new Bundle();
                    args.putString("exportedEnergy", exportedEnergy);
                    args.putString("consumedEnergy", consumedEnergy);
                    args.putString("producedEnergy", producedEnergy);
                    args.putString("co2Produced", co2Produced);
                    userDashboardFragment.setArguments(args);

                }
                fragmentTransaction.replace(R.id.containerView, userDashboardFragment).commit();
                // Dismissed after the transaction is committed; the failure branch below dismisses
                // it before showing the server's message.
                progressDialog.dismiss();
            } else {
                progressDialog.dismiss();
                Toast.makeText(getActivity(), jsonObject.getString("response"), Toast.LENGTH_SHORT).show();
            }

        } catch (JSONException e) {
            // Parse failures are only printed; no toast or navigation follows.
            e.printStackTrace();
        }
    }
}
