/*
 * Inflates one fixed layout and keeps no state or listeners.
 */
package com.normelor.paletto.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.normelor.paletto.R;

public class NeedSelectImageFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the view to its container.
        View v = inflater.inflate(R.layout.fragment_need_select_image, container, false);

        return v;
    }
}
