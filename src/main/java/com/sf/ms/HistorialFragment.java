/*
 * Shows one device's history log from Firebase Realtime Database as a list, newest entry first,
 * and tints the screen grey or white to match the device's reported connection state. The device
 * id comes in through the fragment arguments set by newInstance and is read in onCreate.
 * onCreateView builds the list, adapter and views, and the listeners attached in onStart write
 * into them, so the view must exist before onStart runs. The connection listener stays attached
 * until onStop or onDetach, while the history is fetched once per start.
 */
package com.sf.ms;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;
import java.util.Collections;

public class HistorialFragment extends Fragment {

    String deviceID;
    /**
     * Backing list of the adapter; it is replaced on each onCreateView, and the history callback
     * fills it in place.
     */
    ArrayList<String> list;
    View vista;
    ListView lvHistorial;
    ConstraintLayout clHistorial;
    ArrayAdapter<String> adapter;
    /**
     * Written only by the connection listener: true after "online", false after "offline".
     */
    Boolean connected = false;
    private static final String TAG = "HistorialFragment";
    private FirebaseDatabase database = null;
    private DatabaseReference connectedRef = null;
    private DatabaseReference myRef = null;
    private ValueEventListener listenerConnect = null;

    public HistorialFragment() {}

    /**
     * Only deviceID is stored, under the "DEVICE_ID" key that onCreate reads back.
     */
    public static HistorialFragment newInstance(String deviceID, String param2) {
        HistorialFragment fragment = new HistorialFragment();
        Bundle args = new Bundle();
        args.putString("DEVICE_ID", deviceID);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // The second argument is used only when the key is absent from the arguments bundle.
            deviceID = getArguments().getString("DEVICE_ID", "00000000");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        vista = inflater.inflate(R.layout.fragment_historial, container, false);
        clHistorial = vista.findViewById(R.id.clHistorial);
        lvHistorial = vista.findViewById(R.id.lvHistorial);
        list = new ArrayList<>();
        // The adapter wraps the list itself, so filling the list has no visible effect until
        // notifyDataSetChanged is called.
        adapter = new ArrayAdapter<String>(vista.getContext(), android.R.layout.simple_expandable_list_item_1, list);
        lvHistorial.setAdapter(adapter);
        return vista;
    }


    public void onStart(){
        database = FirebaseDatabase.getInstance();

        connectedRef = database.getReference(deviceID + "/conexion");
        myRef = database.getReference(deviceID + "/log/historial");
        // Persistent listener: it fires once with the current value and again on every change, so
        // its handle is kept for removal in onStop and onDetach.
        listenerConnect = connectedRef.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                String value = dataSnapshot.child("/estado"). getValue(String.class);
                Log.d(TAG, "CONN: " + value);
                // Any estado value other than "offline" or "online", including a missing child,
                // leaves both the flag and the colour unchanged.
                if ("offline".equals(value)) {
                    connected = false;
                    clHistorial.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.colorGris));
                }
                if ("online".equals(value)) {
                    connected = true;
                    clHistorial.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.colorBlanco));
                }

            }

            @Override
            public void onCancelled(DatabaseError error) {
                Log.d(TAG, "Failed to read value.", error.toException());
            }
        });

        // A single-value read detaches itself after one delivery, so unlike the connection
        // listener it needs no removal.
        myRef.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // The full history is reloaded on every start
                list.clear();
                for (DataSnapshot messageInfo : dataSnapshot.getChildren()) {
                    list.add(messageInfo.getValue().toString());
                }
                // Children arrive in key order, so reversing puts the last child first; for
                // example, entries a, b, c are shown as c, b, a.
                Collections.reverse(list);
                adapter.notifyDataSetChanged();
            }

            @Override
            public void onCancelled(DatabaseError error) {
                Log.d(TAG, "Failed to read value.", error.toException());
            }
        });

        super.onStart();
    }

    public void onStop() {
        // The history read needs no removal here; only the persistent connection listener is
        // detached.
        connectedRef.removeEventListener(listenerConnect);
        super.onStop();
    }

    @Override
    public void onDetach() {
        // Removes the same listener again; the fragment can reach onDetach without going through
        // onStop.
        connectedRef.removeEventListener(listenerConnect);
        super.onDetach();
    }
}
