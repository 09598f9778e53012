/*
 * Shows the sensor list page of the meter screen and keeps its SensorListAdapter current. onCreate
 * builds the adapter from the inherited probe, onCreateView attaches it to the list, and onResume
 * re-fetches the probe by the register manager's handle and passes it to the adapter. Connection
 * and data callbacks from the base page redraw the list. Tapping the diffuser row on an "SAH"
 * probe opens the register editor, and its result sets the activity's diffuser register.
 */
package com.alrevel.mobilemeter.metermode;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.alrevel.airflowhood.R;
import com.alrevel.mobilemeter.BranchManager;
import com.alrevel.mobilemeter.VelletiaActivity;
import com.alrevel.mobilemeter.Log;
import com.alrevel.mobilemeter.balancing.AddEditRegister;
import com.alrevel.mobilemeter.util.Register;
import com.alrevel.uhhinterface.Probe;
import com.alrevel.uhhinterface.Sensor;
import com.alrevel.uhhinterface.UHHAdapter;

public class SensorListFragment extends SensorPageFragment implements Probe.ProbeListener
{
    private static final String TAG = "DiffuserSelection";
    private SensorListAdapter mAdapter;
    private ListView mListView;
    private SensorActivity mActivity;
    private BranchManager mRegManager;


    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        VelletiaActivity.logTrackingMessage("[SensorListFragment] [onCreate]");
        // If mProbe is null, the adapter starts with only the diffuser row.
        mAdapter = new SensorListAdapter(getActivity(), mProbe);

        // The host activity must be a SensorActivity; both this field and the register manager
        // come from that cast.
        mActivity = (SensorActivity) getActivity();
        mRegManager = ((SensorActivity) getActivity()).getRegManager();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState)
    {
        VelletiaActivity.logTrackingMessage("[SensorListFragment] [onCreateView]");
        View v = inflater.inflate(R.layout.sensor_list_layout, container, false);
        mListView = (ListView) v.findViewById(R.id.sensors_list);
        mListView.setEnabled(true);
        mListView.setVisibility(View.VISIBLE);
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                // Only the diffuser row at position 0 responds, and only for probes of type "SAH";
                // sensor rows ignore taps.
                if (position == 0)
                {
                    if(mProbe.getType().equals("SAH")) {
                        VelletiaActivity.logTrackingMessage("[SensorListFragment] [onCreateView] [onItemClick] - Clicked on the diffuser");
                        Intent intent = new Intent(mActivity, AddEditRegister.class);

                        Bundle addEditRegBundle = new Bundle();
                        // Asks the editor to edit register index 0 in meter mode; request code 999
                        // is matched again in onActivityResult.
                        addEditRegBundle.putInt("EditRegisterIndexKey", 0);
                        addEditRegBundle.putBoolean("IsInMeterMode", true);
                        intent.putExtras(addEditRegBundle);
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivityForResult(intent, 999);
                    }
                }
            }
        });
        super.setupLogViews(v);
        return v;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        Log.i(TAG, "[SensorActivity][onActivityResult] RequestCode: " + requestCode);
        Log.i(TAG, "[SensorActivity][onActivityResult] ResultCode: " + resultCode);

        // The result code is not checked: whatever the editor returns, the manager's current
        // register, possibly null, is passed to the activity.
        if (requestCode == 999)
        {
            Register currReg = mRegManager.getCurrentRegister();
            VelletiaActivity.logTrackingMessage("[SensorListFragment] [onActivityResult] [DIFFUSER_SELECTION_ACTIVITY_REQUEST_CODE] - Register: " + ((currReg != null)? currReg.getRegisterName(): "NULL"));
            mActivity.setDiffuserRegister(currReg);
        }

    }

    @Override
    public void onResume()
    {
        super.onResume();
        // The probe is looked up again on every resume, so the adapter follows the probe tied to
        // the register manager's handle; a null result leaves the adapter's probe as it was.
        String probeHandle = mRegManager.getProbeHandle();
        Probe p = UHHAdapter.getInstance((mActivity)).getProbe(probeHandle);
        mAdapter.reSetProbe(p);
    }

    @Override
    protected void updateConnectionStatus()
    {
        super.updateConnectionStatus();
        // Redrawing the rows lets updateHolder recolor their text for the new connection state.
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void onDataChange(final Sensor sensor)
    {
        super.onDataChange(sensor);
        mAdapter.dataChange();
        mAdapter.notifyDataSetChanged();

    }

    @Override
    public void updateFlowValue()
    {
        super.updateFlowValue();
        // Unlike onDataChange, this does not call notifyDataSetChanged.
        mAdapter.dataChange();
    }
}
