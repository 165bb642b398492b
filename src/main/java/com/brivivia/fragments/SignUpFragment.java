/*
 * Collects sign-up details, checks them, posts them as JSON to the sign-up endpoint and reacts to
 * the server's answer. Taps arrive in onClick: the sign-up button checks the five fields in turn,
 * builds the request and hands it to JsonTask with this fragment as listener, while the login link
 * swaps in LoginFragment. JsonTask later calls onJSONResponseListener, which dismisses the shared
 * progress dialog and, on a "true" status, moves to the login screen. The progress dialog and
 * fragment manager are created in initViews, so onCreateView must run before any tap or response.
 */
package com.brivivia.fragments;

import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.brivivia.inverter.MainActivity;
import com.brivivia.inverter.R;
import com.brivivia.util.Constants;
import com.brivivia.util.JsonTask;
import com.brivivia.util.Utility;

import org.json.JSONException;
import org.json.JSONObject;

public class SignUpFragment extends Fragment implements JsonTask.JSONResponseListener, View.OnClickListener {
    FragmentManager mFragmentManager;
    SharedPreferences sharedPreferences;
    /**
     * Created once in initViews; shown while a sign-up request is in flight and dismissed when the
     * response arrives.
     */
    ProgressDialog progressDialog;
    EditText et_FirstName, et_LastName, et_Email, et_Password, et_Phone;
    Button btn_SignUp;
    TextView tv_Login;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View view = inflater.inflate(R.layout.fragment_sign_up, null);
        // Locks the host activity to portrait while this screen is shown.
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        sharedPreferences = getActivity().getSharedPreferences(Constants.SP_APPLICATION, 0);
        initViews(view);
        return view;
    }

    private void initViews(View view) {
        progressDialog = new ProgressDialog(getActivity());
        et_FirstName = view.findViewById(R.id.et_FirstName);
        et_LastName = view.findViewById(R.id.et_LastName);
        et_Email = view.findViewById(R.id.et_Email);
        et_Password = view.findViewById(R.id.et_Password);
        et_Phone = view.findViewById(R.id.et_Phone);

        btn_SignUp = view.findViewById(R.id.btn_SignUp);
        tv_Login = view.findViewById(R.id.tv_Login);

        mFragmentManager = getActivity().getSupportFragmentManager();

        // Both views route to onClick, which tells them apart by comparing the clicked view's
        // identity.
        btn_SignUp.setOnClickListener(this);
        tv_Login.setOnClickListener(this);
    }


    @Override
    public void onClick(View v) {
        if (v == btn_SignUp) {
            // Nothing is checked or sent unless Utility.isWifiConnected reports true; otherwise
            // only the toast below appears.
            if (Utility.isWifiConnected(getContext())) {
                // Fields are checked in on-screen order and only the first empty one gets the
                // error and focus per tap. For example, with the first name filled and the last
                // name empty, the last-name error shows and no request is sent. A field holding
                // only spaces counts as filled.
                if (TextUtils.isEmpty(et_FirstName.getText().toString())){
                    et_FirstName.setError(getResources().getString(R.string.required));
                    et_FirstName.requestFocus();
                }else if (TextUtils.isEmpty(et_LastName.getText().toString()))
                {
                    et_LastName.setError(getResources().getString(R.string.required));
                    et_LastName.requestFocus();
                }
                else if (TextUtils.isEmpty(et_Email.getText().toString())){
                    et_Email.setError(getResources().getString(R.string.required));
                    et_Email.requestFocus();
                }
                else if (TextUtils.isEmpty(et_Password.getText().toString()))
                {
                    et_Password.setError(getResources().getString(R.string.required));
                    et_Password.requestFocus();
                }
                else if (TextUtils.isEmpty(et_Phone.getText().toString()))
                {
                    et_Phone.setError(getResources().getString(R.string.required));
                    et_Phone.requestFocus();
                }else
                {
                    JSONObject jsonObject=new JSONObject();
                    try {
                        jsonObject.put("email",et_Email.getText());
                        jsonObject.put("first_name",et_FirstName.getText());
                        jsonObject.put("last_name",et_LastName.getText());
                        jsonObject.put("phone",et_Phone.getText());
                        jsonObject.put("password",et_Password.getText());

                        // The request runs asynchronously; its reply comes back to this fragment
                        // through onJSONResponseListener.
                        new JsonTask(SignUpFragment.this, jsonObject).execute(Constants.URL_SIGNUP);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // The dialog shown here is dismissed by the response handler.
                    Utility.waitProgressDialog(getActivity(), progressDialog);
                    Utility.checkDialogStatus(getActivity(), progressDialog, 10000);
                }
            } else {
                Toast.makeText(getActivity(), "Please connect to internet",
                        Toast.LENGTH_SHORT).show();
            }
        } else if (v == tv_Login) {
            mFragmentManager.beginTransaction().replace(R.id.containerView, new LoginFragment()).commit();
            // TV_title is a static view on MainActivity, so the screen title is set directly from
            // here.
            MainActivity.TV_title.setText("Login");

        }
    }

    @Override
    public void onJSONResponseListener(Object resultJSON) {
        // The result is cast to String, and the dialog is dismissed before parsing so it closes
        // even when the body is not valid JSON.
        String result = (String) resultJSON;
        progressDialog.dismiss();
        try {
            JSONObject jsonObject = new JSONObject(result);
            // The status is read as text and compared with "true"; any other value keeps the user
            // on this screen and shows the server's response message.
            if (jsonObject.getString("status").equals("true")) {

                Toast.makeText(getActivity(), jsonObject.getString("response"), Toast.LENGTH_SHORT).show();
                mFragmentManager.beginTransaction().replace(R.id.containerView, new LoginFragment()).commit();
                MainActivity.TV_title.setText("Login");

            } else {
                Toast.makeText(getActivity(), jsonObject.getString("response"),
                        Toast.LENGTH_SHORT).show();
            }
        } catch (JSONException e) {
            // A missing status or response key, or unparseable text, only prints the stack trace;
            // the user sees no message.
            e.printStackTrace();
        }
    }
}
