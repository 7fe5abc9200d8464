/*
 * Shows a waiting screen after a request has been sent, counting down two seconds while a progress
 * bar spins. If the time runs out while the fragment is visible, it shows a no-response message,
 * hides the progress bar and asks MainActivity to show its toolbar buttons again. The timer is
 * created and started in onCreateView, stopped by onTick once the fragment is no longer visible,
 * and cancelled in onDestroyView.
 */
package com.sf.ms;

import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.util.concurrent.TimeUnit;

public class WaitFragment extends Fragment {
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private String mParam1;
    private String mParam2;

    public View vista;
    public ProgressBar pb;
    public CountDownTimer timer;
    public TextView tvTime,tvTitulo;

    public WaitFragment() {
        // Required empty public constructor
    }

    public static WaitFragment newInstance(String param1, String param2) {
        WaitFragment fragment = new WaitFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        vista = inflater.inflate(R.layout.fragment_wait, container, false);

        pb = vista.findViewById(R.id.progressBar);
        tvTime = vista.findViewById(R.id.tvTime);
        tvTitulo = vista.findViewById(R.id.tvTitulo);

        tvTitulo.setText("SOLICITUD ENVIADA\r\nESPERANDO RESPUESTA!");

        // The timer runs 2000 ms with ticks every 1000 ms; toSeconds truncates, so 1999 ms left
        // shows "1", and onFinish then writes "0".
        timer = new CountDownTimer(2000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                tvTime.setText(""+TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished));

                // Cancelling here stops onFinish from running once the fragment is hidden or
                // removed.
                if (!isVisible()) {
                    timer.cancel();
                }
            }

            @Override
            public void onFinish() {

                tvTitulo.setText("NO SE HA OBTENIDO RESPUESTA!");
                tvTime.setText("0");
                pb.setVisibility(View.GONE);


                // vuelve a mostrar los botones de la barra.
                if (isVisible()) {
                    MainActivity activity = (MainActivity) getActivity();
                    activity.showToolBarButtons();
                }

            }
        }.start();

        return vista;
    }

    @Override
    public void onDestroyView() {
        // Cancelling here keeps pending callbacks from writing to views that are being destroyed.
        timer.cancel();
        super.onDestroyView();
    }
}
