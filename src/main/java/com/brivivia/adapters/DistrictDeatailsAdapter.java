/*
 * Binds each DistrictDetailsModel to a row with the district name and its total, active and
 * inactive site counts, and turns a tap on the name into navigation to the devices list. The tap
 * handler puts FragmentDevicesList into MainActivity's container, stores the chosen district in
 * Constants.currentDistrict, removes the saved "devicesList" preference through
 * UserDashboardFragment's shared editor, and sets the activity's toolbar to a "Devices" title with
 * back shown and logout hidden.
 */
package com.brivivia.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.brivivia.fragments.FragmentDevicesList;
import com.brivivia.fragments.UserDashboardFragment;
import com.brivivia.inverter.MainActivity;
import com.brivivia.inverter.R;
import com.brivivia.models.DistrictDetailsModel;
import com.brivivia.util.Constants;

import java.util.List;

public class DistrictDeatailsAdapter extends RecyclerView.Adapter<DistrictDeatailsAdapter.MyViewHolder> {


    List<DistrictDetailsModel> districtList;
    Context context;
    Fragment fragment;

    public DistrictDeatailsAdapter(Context context,List<DistrictDetailsModel> districtList,Fragment fragment) {
        this.context = context;
        this.districtList = districtList;
        this.fragment = fragment;
    }


    @NonNull
    @Override
    public DistrictDeatailsAdapter.MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.district_details_layout,parent,false);
        return new MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(@NonNull DistrictDeatailsAdapter.MyViewHolder holder, int position) {

        // The model is read once per bind, so a recycled holder always shows the row at its
        // current position.
        final DistrictDetailsModel model =  districtList.get(position);
        holder.districtname.setText(model.getDistrictname());
        holder.toatlSites.setText(model.getToatlSites());
        holder.activeSites.setText(model.getActiveSites());
        holder.inActiveSites.setText(model.getInActiveSites());

        holder.districtname.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MainActivity.mFragmentManager.beginTransaction().replace(R.id.containerView, new FragmentDevicesList()).commit();
                // The position captured at bind time picks the district again when tapped, so the
                // list must not be reordered without a rebind.
                Constants.currentDistrict = districtList.get(position).getDistrictname();
                // Putting null for a key removes that preference entry, and commit() writes it
                // synchronously before the toolbar changes.
                UserDashboardFragment.editor.putString("devicesList", null);
                UserDashboardFragment.editor.commit();

                MainActivity.TV_title.setText("Devices");
                MainActivity.iv_back.setVisibility(View.VISIBLE);
                MainActivity.IV_logout.setVisibility(View.GONE);
            }
        });
    }

    @Override
    public int getItemCount() {

        return districtList.size();
    }

    /**
     * Looks up the four text views once per inflated row, so each bind only sets their text.
     */
    public class MyViewHolder extends RecyclerView.ViewHolder {

        TextView districtname;
        TextView toatlSites;
        TextView activeSites;
        TextView inActiveSites;

        public MyViewHolder(@NonNull View itemView) {
            super(itemView);

            districtname = itemView.findViewById(R.id.tv_ditrictName);
            toatlSites = itemView.findViewById(R.id.tv_totalSites);
            activeSites = itemView.findViewById(R.id.tv_activeSites);
            inActiveSites = itemView.findViewById(R.id.tv_inActiveSites);
        }
    }
}
