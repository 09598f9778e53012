/*
 * A sensor page that shows the prompt for connecting to a probe. It inflates the sensor list
 * layout and keeps handles to its status text, progress bar, and connect and cancel buttons. It
 * registers as a probe listener, but its info-change callback only passes the probe to the
 * superclass.
 */
package com.alrevel.mobilemeter.metermode;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.alrevel.airflowhood.R;
import com.alrevel.mobilemeter.VelletiaActivity;
import com.alrevel.uhhinterface.Probe;

/**
 * This class is used for the ui of the process of being able to prompt the user to connect to a specific
 * probe.
 */
public class SensorConnectionFragment extends SensorPageFragment implements Probe.ProbeListener {
    private TextView mStatusText;
    private ProgressBar mConnectionProgress;
    private Button mConnectionButton;
    private Button mCancelButton;

    private Activity mActivity;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        VelletiaActivity.logTrackingMessage("[SensorConnectionFragment] [onCreate]");

        // onCreate runs after the fragment is attached, so getActivity returns the host activity
        // here.
        mActivity = getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View rootView = inflater.inflate(R.layout.sensor_list_layout, container, false);

        //Binds all the UI components to the handles.
        mStatusText = (TextView)rootView.findViewById(R.id.sensor_list_connection_status_text);
        mConnectionProgress = (ProgressBar)rootView.findViewById(R.id.sensor_list_connection_progressbar);
        mConnectionButton = (Button)rootView.findViewById(R.id.sensor_list_connection_connect_button);
        mCancelButton = (Button)rootView.findViewById(R.id.sensor_list_connection_cancel_button);


        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

    }

    @Override
    public void onInfoChange(Probe probe) {
        // The probe goes to SensorPageFragment unchanged; none of this page's views are updated
        // here.
        super.onInfoChange(probe);
    }
}
