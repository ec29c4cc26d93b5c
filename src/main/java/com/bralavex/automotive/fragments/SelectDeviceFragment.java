/*
 * Lists the Bluetooth devices known to BluetoothClassicManager and connects to the one the user
 * taps. A tap shows a progress message and asks Dakota to connect. The Dakota.Listener callbacks
 * close the progress message: a connected callback returns to the previous screen, and either
 * error callback shows a message. The click handler and the adapter read the same device list, so
 * list positions match devices.
 */
package com.bralavex.automotive.fragments;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.bralavex.automotive.MainActivity;
import com.bralavex.automotive.R;
import com.bralavex.automotive.comm.BluetoothClassicManager;
import com.bralavex.automotive.comm.Dakota;

import fr.arnaudguyon.smartfontslib.FontTextView;

import java.util.ArrayList;

public class SelectDeviceFragment extends BaseFragment implements Dakota.Listener {

    private ArrayList<BluetoothDevice> devices;

    /**
     * Overrides the base class hook to return false for this screen.
     */
    @Override
    public boolean sendDemoOffOnBack() { return false; }

    @Override
    public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState ) {
        View root = inflater.inflate( R.layout.select_device_fragment, container, false );

        // The manager's device list is cast to ArrayList and shared with the adapter, so list
        // positions index this same list.
        devices = ( ArrayList<BluetoothDevice> ) BluetoothClassicManager.getInstance().getDevices();
        ListView listView = root.findViewById( R.id.list_view );
        ListAdapter adapter = new ListAdapter( getContext(), devices );
        listView.setAdapter( adapter );

        listView.setOnItemClickListener( new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick( AdapterView<?> parent, View view, int position, long id ) {
                // The list has no header, so the clicked position indexes devices directly.
                BluetoothDevice device = devices.get( position );
                MainActivity.instance.showProgress( "Connecting to " + device.getName() );
                Dakota.getInstance().connect( getContext(), device );
            }
        } );

        return root;
    }

    public class ListAdapter extends ArrayAdapter< BluetoothDevice > {

        public ListAdapter( Context context, ArrayList< BluetoothDevice >devices ) {
            super( context, 0, devices );
        }

        @NonNull
        @Override
        public View getView( int position, @Nullable View convertView, @NonNull ViewGroup parent ) {
            BluetoothDevice device = getItem( position );
            // Inflates a row only when no recycled view is offered; otherwise the old row just
            // gets a new name.
            if( convertView == null ) {
                convertView = LayoutInflater.from( getContext() ).inflate( R.layout.select_device_item, parent, false );

            }

            FontTextView name = convertView.findViewById( R.id.name );

            name.setText( device.getName() );

            return convertView;
        }
    }

    @Override
    public void discovered( boolean start ) {
    }

    @Override
    public void connected( boolean connected ) {
        // Runs the same way whatever the flag's value: it drops the progress message and leaves
        // this screen.
        hideProgress();
        pop();
    }

    @Override
    public void disconnected() {
    }

    @Override
    public void connectionError( String msg ) {
        // Both error callbacks ignore msg and show the same fixed text.
        hideProgress();
        showMessage( "Error connecting to device. In Setup Only?"  );
    }

    @Override
    public void error( String msg ) {
        hideProgress();
        showMessage( "Error connecting to device. In Setup Only?"  );
    }

    @Override
    public void sentMessage( final String msg ) {
    }

    @Override
    public void recvMessage( final String msg ) {
    }
}
