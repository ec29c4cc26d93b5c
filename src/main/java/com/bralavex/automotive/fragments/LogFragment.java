package com.bralavex.automotive.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.bralavex.automotive.MainActivity;
import com.bralavex.automotive.R;
import com.bralavex.automotive.comm.Dakota;

/**
 * Overlay listing Dakota's comm log, sent and received lines alike. Dakota refreshes the adapter
 * as messages pass; MainActivity.onBackPressed closes it.
 */
public class LogFragment extends BaseFragment {

    /** Made with the fragment, so Dakota can refresh it before the view is up. */
    public ArrayAdapter<String> adapter = new ArrayAdapter<>(MainActivity.instance, android.R.layout.simple_list_item_1, Dakota.getInstance().commLog);

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout's root is the ListView itself; the cast relies on that.
        ListView listView = (ListView) inflater.inflate(R.layout.log_fragment, container, false);
        listView.setAdapter(adapter);
        return listView;
    }

    @Override
    public String getScreenTitle() {
        return "log";
    }
}
