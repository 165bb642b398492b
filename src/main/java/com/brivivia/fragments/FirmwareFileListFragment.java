/*
 * Shows a list of firmware files fetched by FirmwareDownloadTask. Creating the view shows a
 * blocking progress dialog, arms a ten-second timeout and starts the task on the shared thread
 * pool. The task reports back through ServerResponseListener, which closes the dialog and fills
 * the RecyclerView when the list has entries. If the timeout fires while the dialog is still up,
 * it closes the dialog and tells the user to retry.
 */
package com.brivivia.fragments;

import android.app.ProgressDialog;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.brivivia.adapters.FirmwareListAdapter;
import com.brivivia.inverter.R;
import com.brivivia.models.ModelFirmwareList;
import com.brivivia.util.FirmwareDownloadTask;

import java.util.ArrayList;
import java.util.List;

public class FirmwareFileListFragment extends Fragment implements FirmwareDownloadTask.ServerResponse {

    String MyLOG = "MyLOGG";
    List<ModelFirmwareList> firmwareList;
    ProgressDialog dialog;
    FirmwareListAdapter firmwareListAdapter;
    RecyclerView recyclerView;

    public FirmwareFileListFragment(){
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view =inflater.inflate(R.layout.fragment_firmware_file_list,
                container, false);
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        dialog = ProgressDialog.show(getActivity(), "Loading", "Please wait ...", true);
        FirmwareDownloadTask firmwareDownloadTask = new FirmwareDownloadTask(FirmwareFileListFragment.this, getActivity(),false,"load");
        checkDialog();
        firmwareDownloadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        recyclerView = view.findViewById(R.id.RV_FileList);
        return view;
    }

    public void checkDialog() {

        // The Handler is created on the thread that calls onCreateView, the main thread, so run
        // executes there after 10000 ms; exceptions inside it are printed instead of thrown.
        new Handler().postDelayed(new Runnable() {
            public void run() {

                try{
                    // If the response arrived in time it has already dismissed the dialog, so
                    // isShowing is false and no toast appears.
                    if(dialog.isShowing()){
                        dialog.dismiss();
                        Toast.makeText(getActivity(), "Please try again later..", Toast.LENGTH_SHORT).show();
                    }
                }catch (Exception e) {
                    e.printStackTrace();
                }

            }
        }, 10000);
    }

    @Override
    public void ServerResponseListener(List<ModelFirmwareList> list) {
        // A list that arrives after the screen was left has no activity to show it in, and its
        // dialog's window may be gone.
        if (!isAdded()) {
            return;
        }
        dialog.dismiss();
        firmwareList = new ArrayList<>();
        firmwareList =list;

        // A null or empty list leaves the RecyclerView without an adapter, so the screen stays
        // blank with no message.
        if(firmwareList != null && firmwareList.size()>0){

            firmwareListAdapter =new FirmwareListAdapter(firmwareList,getActivity(),getActivity());
            LinearLayoutManager layoutManager =new LinearLayoutManager(getContext());
            recyclerView.setLayoutManager(layoutManager);
            recyclerView.setItemAnimator(new DefaultItemAnimator());
            recyclerView.setAdapter(firmwareListAdapter);

        }

    }
}
