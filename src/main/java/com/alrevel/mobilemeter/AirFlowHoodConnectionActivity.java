/*
 * Screen that hosts AirFlowHoodConnectionFragment and keeps the display on while it is shown. The
 * action bar up arrow is routed through the back handler, so both ways of leaving are logged.
 */
package com.alrevel.mobilemeter;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.WindowManager;

import com.alrevel.airflowhood.R;

/**
 * This class is the activity for the connection screen for the Air Flow Hood.
 */

public class AirFlowHoodConnectionActivity extends VelletiaActivity
{
    private final static String AFHCONNECTION_FRAGMENT_TAG = "AirFlowHoodConnectionFragment";

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_air_flow_hood_connection);
        logTrackingMessage("[AirFlowHoodConnectionActivity] [onCreate]");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Adds the fragment only on first creation, because after recreation the fragment manager
        // restores it and a second add would stack a duplicate. commitAllowingStateLoss avoids the
        // exception thrown when state has already been saved.
        if(savedInstanceState == null && !isFinishing())
        {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.container, new AirFlowHoodConnectionFragment(), AFHCONNECTION_FRAGMENT_TAG)
                    .commitAllowingStateLoss();
        }
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch(item.getItemId())
        {
            // The up arrow goes through onBackPressed, so it leaves exactly as Back does.
            case android.R.id.home:
                logTrackingMessage("[AirFlowHoodConnectionActivity] [onOptionsItemSelected] - Selected the HOME button");
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onBackPressed()
    {
        logTrackingMessage("[AirFlowHoodConnectionActivity] [onBackPressed]");
        super.onBackPressed();
    }
}
