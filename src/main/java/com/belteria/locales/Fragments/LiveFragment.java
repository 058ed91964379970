/*
 * Shows the fragment_live layout with no data or listeners; setUserVisibleHint only defers to the
 * base class, unlike the chats and users tabs, which also select their bottom-navigation item.
 */
package com.belteria.locales.Fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.belteria.locales.R;

public class LiveFragment extends Fragment {

    public LiveFragment() {
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view=inflater.inflate(R.layout.fragment_live, container, false);

        return view;
    }

}
