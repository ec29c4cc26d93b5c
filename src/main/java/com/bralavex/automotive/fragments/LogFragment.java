package com.bralavex.automotive.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.bralavex.automotive.R;
import com.bralavex.automotive.comm.Dakota;

/**
 * Overlay listing Dakota's comm log, sent and received lines alike. Dakota refreshes the adapter
 * as messages pass; MainActivity.onBackPressed closes it.
 */
public class LogFragment extends BaseFragment {

    public ArrayAdapter<String> adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ListView listView = (ListView) inflater.inflate(R.layout.log_fragment, container, false);
        adapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, Dakota.getInstance().commLog);
        listView.setAdapter(adapter);
        return listView;
    }

    @Override
    public String getScreenTitle() {
        return "log";
    }
}
