/*
 * Lists the inverters stored in the local database and lets the user add new ones. Each time the
 * view is created it loads all rows into a fresh list, binds them to a SwitchesAdapter and points
 * MainActivity's shared add button at an insert dialog owned by this fragment. Because it
 * implements updateSwitchResult, a successful save in that dialog calls updateResult, which
 * reloads the whole table and replaces the adapter.
 */
package com.brivivia.fragments;

import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.brivivia.adapters.SwitchesAdapter;
import com.brivivia.dialogs.DialogCRUDInverter;
import com.brivivia.inverter.MainActivity;
import com.brivivia.inverter.R;
import com.brivivia.models.ModelInverterList;
import com.brivivia.util.Constants;
import com.brivivia.util.DBManager;

import java.util.ArrayList;
import java.util.List;

public class InvertersFragment extends Fragment implements DialogCRUDInverter.updateSwitchResult {


    RecyclerView recyclerView;

    SwitchesAdapter adapter;

    private DBManager dbManager;

    List<ModelInverterList> list = null;

    public InvertersFragment(){

    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.inverters_layout,null);
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        recyclerView = view.findViewById(R.id.recyclerView);
        fetchInverterData();

        // IV_add is a static view on MainActivity, and setting its listener here replaces any
        // earlier one, so the most recently created inverter screen handles the add button.
        MainActivity.IV_add.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Insert needs no row id, name or device id, so all three are null.
                DialogCRUDInverter updateSwitches =new DialogCRUDInverter(InvertersFragment.this,Constants.CRUD_INSERT,null,null,null);
                updateSwitches.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                updateSwitches.show();
            }
        });

        return view;
    }

    /**
     * Opens its own DBManager and copies every column the list rows need. It then closes the
     * cursor and the database before building the adapter, so nothing stays open between reloads.
     */
    public void fetchInverterData(){
        list = new ArrayList<ModelInverterList>();

        dbManager = new DBManager(getActivity());
        dbManager.open();
        Cursor cursor = dbManager.fetchInverters();

        if(cursor.getCount() != 0){

            if(cursor.moveToFirst()){

                do{
                    ModelInverterList modelInverterList =new ModelInverterList();
                    modelInverterList.setId(cursor.getLong(cursor.getColumnIndex("_id"))+"");
                    modelInverterList.setName(cursor.getString(cursor.getColumnIndex("inverter_name")));
                    modelInverterList.setDeviceId(cursor.getString(cursor.getColumnIndex("inverter_device_id")));
                    modelInverterList.setIs_file_uploaded(cursor.getString(cursor.getColumnIndex("IS_FILE_UPLOADED")));
                    modelInverterList.setIs_file_downloaded(cursor.getString(cursor.getColumnIndex("IS_FILE_DOWNLOADED")));
                    modelInverterList.setFile_uploaded_date(cursor.getString(cursor.getColumnIndex("FILE_UPLOADED_DATE")));
                    modelInverterList.setDownloadDate(cursor.getString(cursor.getColumnIndex("FILE_DOWNLOADED_DATE")));
                    list.add(modelInverterList);

                }while(cursor.moveToNext());
            }
        }
        cursor.close();
        dbManager.close();

        // A new adapter and layout manager replace the old ones on every reload; an empty table
        // gives an empty list, not null.
        adapter = new SwitchesAdapter(list,this,getActivity());
        LinearLayoutManager layoutManager =new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(adapter);
    }

    @Override
    public void updateResult() {
        // Called from the dialog's click handler after the row is written, so the reload already
        // sees the change.
        fetchInverterData();
    }
}
