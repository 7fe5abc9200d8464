/*
 * Shows one device's screen, reading from the Firebase Realtime Database under paths prefixed with
 * the device id taken from the fragment arguments. While the fragment is started, one listener
 * copies the installer text into a field, and another follows the connection state. "offline"
 * greys the background and disables three image buttons, "online" turns it white and enables them,
 * and any other value leaves the views as they were. The fourth button shows the last installer
 * text in a dialog. onCreate must set deviceID before onStart builds the paths, and onCreateView
 * must have found the views before the connection callback touches them.
 */
package com.sf.ms;

import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.appcompat.app.AlertDialog;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

public class User2Fragment extends Fragment {
    private static final String TAG = "User2Fragment";

    View vista;
    ImageView btnF2B3,btnF2B4,btnF2B5,btnF2B6;
    String deviceID,nombreAPP;
    /**
     * Copied from the last "offline" or "online" value the connection listener saw; stays false
     * until one arrives.
     */
    Boolean connected = false;
    ConstraintLayout clU2;
    /**
     * Last installer text from the especiales listener; null until its first callback or when that
     * child is absent.
     */
    private String datosInstalador;

    // Lectura de la Base de datos.
    private FirebaseDatabase database = null;
    private DatabaseReference connectedRef = null, myRef = null, refEspeciales = null;
    /**
     * The listener objects are kept so that the same instances can be passed to
     * removeEventListener in onStop and onDetach.
     */
    private ValueEventListener connectedListener = null;
    private ValueEventListener especialesListener = null;

    public User2Fragment() {
        // Required empty public constructor
    }

    /**
     * Puts the two values under "DEVICE_ID" and "NOMBRE"; onCreate reads them back with the same
     * keys, so the keys must stay in step.
     */
    public static User2Fragment newInstance(String deviceID, String nombre) {
        User2Fragment fragment = new User2Fragment();
        Bundle args = new Bundle();
        args.putString("DEVICE_ID", deviceID);
        args.putString("NOMBRE", nombre);

        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // The defaults apply only when the arguments exist but lack a key; with no arguments
            // at all both fields stay null.
            deviceID = getArguments().getString("DEVICE_ID", "00000000");
            nombreAPP = getArguments().getString("NOMBRE", "Vigia");
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        vista = inflater.inflate(R.layout.fragment_user2, container, false);
        btnF2B3 = vista.findViewById(R.id.ivF2B3);
        btnF2B4 = vista.findViewById(R.id.ivF2B4);
        btnF2B5 = vista.findViewById(R.id.ivF2B5);
        btnF2B6 = vista.findViewById(R.id.ivF2B6);
        clU2 = vista.findViewById(R.id.clU2);


        btnF2B3.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

            }
        });
        btnF2B4.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

            }
        });

        btnF2B5.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

            }
        });


        // This button is not disabled when the device goes offline, so the installer details stay
        // reachable without a connection.
        btnF2B6.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Utils.performHapticFeedback(getContext());
                AlertDialog.Builder builder;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    builder = new AlertDialog.Builder(getContext(), android.R.style.Theme_Material_Dialog_Alert);
                } else {
                    builder = new AlertDialog.Builder(getContext());
                }
                // Shows the value held at the moment of the click, so text that changes later
                // appears only on the next click.
                builder.setTitle("Datos de su instalador")
                        .setMessage(datosInstalador)
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        })
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .show();
            }
        });

        return vista;
    }

    @Override
    public void onStart() {
        // inicio el listener

        database = FirebaseDatabase.getInstance();

        // Each path is "<deviceID>/<child>", so a device id of "A1" reads "A1/conexion" and
        // "A1/config/especiales".
        connectedRef = database.getReference(deviceID + "/conexion");
        myRef = database.getReference(deviceID + "/estadoGlobal");
        refEspeciales = database.getReference(deviceID + "/config/especiales");


        // Capturo los cambios en los datos del instalador.
        especialesListener = refEspeciales.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                // This method is called once with the initial value and again
                // whenever data at this location is updated.
                datosInstalador = snapshot.child("/datosInstalador").getValue(String.class);
                Log.d(TAG, "CONN: " + datosInstalador);
            }

            @Override
            public void onCancelled(DatabaseError error) {
                // Failed to read value
                Log.d(TAG, "Failed to read value.", error.toException());
            }
        });


        // Capturo cada cuanto cambia el estado de la conexion.
        connectedListener = connectedRef.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                // This method is called once with the initial value and again
                // whenever data at this location is updated.
                String refEstadoConn = snapshot.child("/estado").getValue(String.class);
                Log.d(TAG, "CONN: " + refEstadoConn);


                // The constant goes first so that a missing estado, read as null, fails the test
                // instead of throwing.
                if ("offline".equals(refEstadoConn)){
                    connected = false;
                    // getContext() returns null once the fragment is detached, so this callback
                    // must not outlive the attachment; onStop removes it.
                    clU2.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.colorGris));
                    btnF2B3.setEnabled(false);
                    btnF2B4.setEnabled(false);
                    btnF2B5.setEnabled(false);
                }

                // A separate check rather than else, so a value that is neither "online" nor
                // "offline" changes nothing.
                if ("online".equals(refEstadoConn)){
                    connected = true;
                    clU2.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.colorBlanco));
                    btnF2B3.setEnabled(true);
                    btnF2B4.setEnabled(true);
                    btnF2B5.setEnabled(true);
                }

            }

            @Override
            public void onCancelled(DatabaseError error) {
                // Failed to read value
                Log.d(TAG, "Failed to read value.", error.toException());
            }
        });

        // Listeners are registered before the superclass call; either order works, since the
        // callbacks arrive asynchronously.
        super.onStart();
    }


    @Override
    public void onStop() {
        // Detach listeners on stop; onStart adds them again
        connectedRef.removeEventListener(connectedListener);
        refEspeciales.removeEventListener(especialesListener);
        super.onStop();
    }

    @Override
    public void onDetach() {
        // Detach listeners on detach, if onStart ever added them
        if (connectedRef != null) {
            connectedRef.removeEventListener(connectedListener);
            refEspeciales.removeEventListener(especialesListener);
        }
        super.onDetach();
    }




}
