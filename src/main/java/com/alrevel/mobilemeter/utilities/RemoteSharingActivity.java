/*
 * A settings screen where the user switches remote sharing on or off and picks a master or slave
 * role. It reads and writes both settings through methods inherited from VelletiaActivity.
 * showRadioGroup links the two controls: it saves the checkbox state and enables or disables the
 * role buttons to match. Choosing slave also opens BlockingActivity.
 */
package com.alrevel.mobilemeter.utilities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.alrevel.airflowhood.R;
import com.alrevel.mobilemeter.BlockingActivity;
import com.alrevel.mobilemeter.VelletiaActivity;

public class RemoteSharingActivity extends VelletiaActivity {
	
	private CheckBox _enable_checkbox;
	private RadioGroup _button_group;
	private RadioButton _master_button;
	private RadioButton _slave_button;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.remote_sharing_layout);
		
		_enable_checkbox = (CheckBox) findViewById (R.id.remote_sharing_enable);
		_button_group = (RadioGroup) findViewById (R.id.remote_sharing_button_group);
		
		//Show the stored remote sharing setting
		_enable_checkbox.setChecked(getRemoteSharingEnable());
		
		// The checkbox listener runs only after onCreate returns, by which time both role buttons
		// are assigned, so showRadioGroup can safely use them.
		_enable_checkbox.setOnClickListener(new View.OnClickListener() { 
          
            @Override
            public void onClick(View v) {
                 showRadioGroup();
            }
         });
		_master_button = (RadioButton)findViewById (R.id.master_button);
		_master_button.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				setRemoteIsMaster(true);
				
			}
			
		});
		_slave_button = (RadioButton)findViewById (R.id.slave_button);
		_slave_button.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				setRemoteIsMaster(false);
				// Only a real click on the slave button reaches this launch.
				Intent intent = new Intent(RemoteSharingActivity.this, BlockingActivity.class);
				startActivity(intent);
			}
			
		});
		
		if (getRemoteIsMaster()){
			_master_button.setChecked(true);
		}
		else{
			// setChecked does not fire the OnClickListener, so restoring a stored slave role here
			// does not open BlockingActivity.
			_slave_button.setChecked(true);
		}
		
		// This call must stay after both buttons are looked up, because showRadioGroup uses them.
		// It applies the enabled or disabled state on startup and saves the checkbox value it just
		// read.
		showRadioGroup();
		
	}
	
	/**
	 * When sharing is on and the role is master, performClick runs the master listener, which
	 * saves master again. Sharing off disables the buttons but leaves their checked state as it
	 * was.
	 */
	public void showRadioGroup() {
		if (_enable_checkbox.isChecked()) {
			if (getRemoteIsMaster())
				setRemoteIsMaster(true);
			else
				setRemoteIsMaster(false);
			
			setRemoteSharingEnable(true);
			_button_group.setEnabled(true);
			_master_button.setEnabled(true);
			_slave_button.setEnabled(true);
			// With a stored master role this fires the master button's listener; otherwise the
			// slave button is checked to match the stored role.
			if (getRemoteIsMaster())
				_master_button.performClick();
			else
				_slave_button.setChecked(true);
		}
		else {
			setRemoteSharingEnable(false);
			_button_group.setEnabled(false);
			_master_button.setEnabled(false);
			_slave_button.setEnabled(false);
		}

	}
}
