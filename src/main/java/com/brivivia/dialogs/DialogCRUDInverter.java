/*
 * Adds, edits or deletes one inverter row through DBManager, from a dialog whose fields and button
 * label depend on the operation code passed in. onCreate loads the existing inverter names into
 * two lists and sets up the views. The save button then runs performOperation, which checks the
 * name and device id (except on delete), writes the row, shows a toast and returns true. Only on
 * true does onClick call updateResult on the host fragment, so that fragment must implement
 * updateSwitchResult before the dialog closes.
 */
package com.brivivia.dialogs;

import android.app.Dialog;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.brivivia.inverter.R;
import com.brivivia.models.ModelInverterList;
import com.brivivia.util.Constants;
import com.brivivia.util.DBManager;

import java.util.ArrayList;
import java.util.List;

public class DialogCRUDInverter extends Dialog implements View.OnClickListener{

    /**
     * id is the row key, parsed with Long.valueOf for update and delete; value is the current name
     * and ip the current device id, used to prefill or word the dialog; insert passes null for all
     * three.
     */
    String id,value,ip;

    Fragment context;
    Button BSave,BCancel;
    TextView TV_message,TV_deviceId;
    EditText ET_name, ET_ip;
    int crudOperation;
    private DBManager dbManager;
    List<ModelInverterList> spacesList;
    List<String> list = new ArrayList<String>();


    /**
     * Implemented by the host fragment; onClick casts the fragment to this type after a successful
     * save.
     */
    public interface updateSwitchResult{
        void updateResult();
    }

    public DialogCRUDInverter(Fragment context, int crudOperation, String id, String value, String ip) {
        super(context.getActivity());

        this.context = context;
        this.crudOperation = crudOperation;
        this.value = value;
        this.ip = ip;
        this.id = id;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_crud_switch);

        BSave = findViewById(R.id.button1);
        BCancel = findViewById(R.id.button2);
        TV_message = findViewById(R.id.TV_message);
        TV_deviceId = findViewById(R.id.TV_deviceId);
        ET_name = findViewById(R.id.ET_name);
        ET_ip = findViewById(R.id.ET_ip);

        // The connection opened here stays in dbManager and is reused by the insert, update and
        // delete helpers.
        dbManager = new DBManager(context.getActivity());
        dbManager.open();
        spacesList = new ArrayList<ModelInverterList>();
        Cursor cursor = dbManager.fetchInverters();
        // Each row adds a model with its _id and name to spacesList and the bare name to list, in
        // cursor order; an empty table leaves both lists empty.
        if(cursor.getCount() != 0){
            if(cursor.moveToFirst()){
                do{
                    ModelInverterList spaces = new ModelInverterList();
                    spaces.setId(cursor.getLong(cursor.getColumnIndex("_id")) + "");
                    spaces.setName(cursor.getString(cursor.getColumnIndex("inverter_name")));
                    spacesList.add(spaces);
                    list.add(cursor.getString(cursor.getColumnIndex("inverter_name")));
                }while(cursor.moveToNext());
            }
        }
        cursor.close();

        BSave.setOnClickListener(this);
        BCancel.setOnClickListener(this);

        // An operation code that matches none of the three branches leaves the layout's default
        // texts and all fields visible.
        if(crudOperation == Constants.CRUD_DELETE) {
            // delete
            TV_message.setText("Delete Inverter");
            // Delete hides both inputs, which is why performOperation skips validation for it.
            ET_ip.setVisibility(View.GONE);
            TV_deviceId.setVisibility(View.GONE);
            ET_name.setVisibility(View.GONE);
            TV_message.setText("Are you sure you want to delete "+value+" Inverter?");
            BSave.setText("Delete");
        }else if(crudOperation == Constants.CRUD_UPDATE){
            // update
            TV_message.setText("Update Inverter");
            ET_name.setText(value);
            ET_ip.setText(ip);
            BSave.setText("Update");
        }else if(crudOperation == Constants.CRUD_INSERT){
            // Insert
            TV_message.setText("Add Inverter");
            ET_name.setFocusableInTouchMode(true);
            BSave.setText("Save");
        }
    }

    @Override
    public void onClick(View view) {

        switch (view.getId()) {

            case R.id.button1:
                // updateResult and dismiss run only once a row was written; a refused input
                // keeps the dialog open with its error showing.
                if (performOperation()) {
                    ((DialogCRUDInverter.updateSwitchResult)context).updateResult();
                    dismiss();
                }
                break;
            case R.id.button2:
                dismiss();
                break;
            default:
                break;
        }
    }

    public boolean performOperation(){


        // An empty name or IP, or a device id that is not <model>.<number>, stops the operation
        // with an error on its field.
        if(crudOperation != Constants.CRUD_DELETE){

            boolean valid = true;
            if(TextUtils.isEmpty(ET_name.getText())){
                ET_name.setError("Mandatory Field!");
                valid = false;
            }
            if(TextUtils.isEmpty(ET_ip.getText())){
                ET_ip.setError("Mandatory Field!");
                valid = false;
            } else if(!ET_ip.getText().toString().matches("\\d{1,9}\\.\\d{1,9}")){
                // the id is parsed as numbers: its second part names the row, its first the model
                ET_ip.setError("Invalid Device ID!");
                valid = false;
            }
            if(!valid){
                return false;
            }

        }

        // Insert ignores id, but update and delete need it to parse as a long, or Long.valueOf
        // throws NumberFormatException.
        if(crudOperation == Constants.CRUD_DELETE){
            // DELETE OPERATION
            DeleteInverter(id);
            updateUserWithMessage("Inverter has been deleted");
        }else if(crudOperation == Constants.CRUD_UPDATE){
            // EDIT OPERATION
            UpdateInverter(id,ET_name.getText().toString(),ET_ip.getText().toString());
            String message = "Inverter "+ET_ip.getText().toString()+" has been Updated!";
            updateUserWithMessage(message);

        }else if(crudOperation == Constants.CRUD_INSERT){
            // ADD OPERATION
            InsertInverter(ET_name.getText().toString(),ET_ip.getText().toString());
            String message2 = "Inverter "+ET_ip.getText().toString()+" has been added!";
            updateUserWithMessage(message2);
        }
        return true;
    }

    public void updateUserWithMessage(String message){

        Toast.makeText(context.getActivity(),message,Toast.LENGTH_SHORT).show();
    }

    //INSERT inverter, using the second octet of the IP as its number
    public void InsertInverter(String spaceName,String deviceId) {

        // When reached from performOperation, the regex has already allowed only one to nine
        // digits on each side of the dot, so Integer.valueOf cannot overflow. For example, device
        // id 3.017 splits into 3 and 017, and 017 becomes 17, stored as the string 17.
        String dateNtime = String.valueOf(Integer.valueOf(deviceId.split("\\.")[1]));
        dbManager.insertInverter(dateNtime, spaceName, deviceId);
    }

    //UPDATE inverter
    public void UpdateInverter(String id,String spaceName,String deviceID) {
        // Only the name and device id are passed, and the row is found by id parsed as a long.
        dbManager.updateInverter(Long.valueOf(id), spaceName, deviceID);

    }

    //DELETE inverter
    public void DeleteInverter(String id){
        dbManager.deleteInverter(Long.valueOf(id));
    }
}
