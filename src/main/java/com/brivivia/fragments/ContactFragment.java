/*
 * Shows the about layout as a fragment and locks the host activity to portrait each time its view
 * is created.
 */
package com.brivivia.fragments;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.brivivia.inverter.R;

public class ContactFragment extends Fragment {

    public ContactFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Lock screen orientation
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // Inflated with no parent, so the layout parameters of the layout's root are not applied
        // against a container.
        return inflater.inflate(R.layout.activity_about,null);
    }
}
