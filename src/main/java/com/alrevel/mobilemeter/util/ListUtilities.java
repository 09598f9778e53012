package com.alrevel.mobilemeter.util;

import android.os.Bundle;

import com.alrevel.airflowhood.R;
import com.alrevel.mobilemeter.VelletiaActivity;

/**
 * This Activity Class allows the user to Browse a master list of applied
 * utilities to use.
 */
public class ListUtilities extends VelletiaActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        logTrackingMessage("[ListUtilities] [onCreate]");
        // Shows the Up arrow, so the activity's theme must provide a support action bar.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setContentView(R.layout.activity_list_utilities);
    }
}
