/*
 * Lists alert records in a dialog. The list given at construction is kept in arrData and shown
 * through an inner BaseAdapter, one row per alert with its message, creation time and location.
 * Any click routed to onClick closes the dialog.
 */
package com.brivivia.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.brivivia.inverter.R;
import com.brivivia.models.ModelAlerts;

import java.util.ArrayList;

public class DialogDetails extends Dialog implements View.OnClickListener {

    ListView lViewAlerts;
    /**
     * Holds the caller's list by reference, not a copy; the adapter reads its size and items
     * directly.
     */
    ArrayList<ModelAlerts> arrData;

    Button IV_btnCloseDetails;
    String[] ListItemss = {"User Logged in","User Loggout","Error","User Loggout","Error",
                            "User Loggout","Error","User Loggout","Error","User Loggout",
                            "Error","User Loggout","Error","User Loggout","Error",
                            "User Loggout","Error","User Loggout","Error","User Loggout",
                            "Error","User Loggout","Error","User Loggout","Error",
                            "User Loggout","Error"};


    public DialogDetails(Context context, ArrayList<ModelAlerts> arrData) {
        super(context);
        this.arrData = arrData;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_details_layout);

        lViewAlerts = findViewById(R.id.lViewAlerts);
        IV_btnCloseDetails = findViewById(R.id.BTN_OKDET);

        // Only the close button registers this dialog as its listener, so every onClick here comes
        // from that button.
        IV_btnCloseDetails.setOnClickListener(this);

        AlertsAdapter alertsAdapter = new AlertsAdapter();
        lViewAlerts.setAdapter(alertsAdapter);

    }

    @Override
    public void onClick(View view) {
        dismiss();
    }

    //Will scan the Activity
    private static Activity scanForActivity(Context cont) {
        if (cont == null)
            return null;
        else if (cont instanceof Activity)
            return (Activity) cont;
        else if (cont instanceof ContextWrapper)
            return scanForActivity(((ContextWrapper) cont).getBaseContext());

        return null;
    }

    //Alerts Adapter
    class AlertsAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return arrData.size();
        }

        /**
         * Rows are built by position in getView, which reads arrData directly rather than through
         * getItem or getItemId.
         */
        @Override
        public Object getItem(int i) {
            return null;
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            // A new row is inflated on every call and the recycled view is ignored, so each row
            // shown costs one inflation.
            view = getLayoutInflater().inflate(R.layout.alert_row_layout, null);
            TextView alertTitle = view.findViewById(R.id.alertTitle);
            TextView alertTime = view.findViewById(R.id.alertTime);
            TextView alertLocation = view.findViewById(R.id.alertLocation);

            alertTitle.setText(arrData.get(i).getMessage());
            alertTime.setText("CreatedOn: "+arrData.get(i).getCreatedOn());
            alertLocation.setText("Location: "+arrData.get(i).getLocation());

            return view;
        }
    }
}
