/*
 * Shows the blocking layout and ignores the Back key, and the only button that would finish it is
 * hidden as soon as the screen is built.
 */
package com.alrevel.mobilemeter;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;

import com.alrevel.airflowhood.R;

public class BlockingActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_blocking);
		
		VelletiaActivity.logTrackingMessage("[BlockingActivity] [onCreate]");
		
		Button btn = (Button) findViewById(R.id.Button01);
		btn.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				finish();
			}
		});
		// The button is hidden right after its finishing listener is attached, so that listener
		// cannot be triggered while the button stays GONE.
		btn.setVisibility(View.GONE);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) 
	{
		// Returning true consumes Back so the default finish does not run; every other key goes to
		// the superclass.
		if(keyCode == KeyEvent.KEYCODE_BACK)
		{
			VelletiaActivity.logTrackingMessage("[BlockingActivity] [onKeyDown] - Back button pressed");
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	protected void onPause() 
	{
		Log.i("tag", "tag");

		super.onPause();
		VelletiaActivity.logTrackingMessage("[BlockingActivity] [onPause]");
	}
	
	protected void onDestroy() 
	{
        super.onDestroy();
        VelletiaActivity.logTrackingMessage("[BlockingActivity] [onDestroy]");
	}
}
