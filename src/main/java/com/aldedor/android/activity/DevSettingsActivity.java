/*
 * Developer settings screen with two switches, each mirroring a boolean preference and writing it
 * back when toggled.
 */
package com.aldedor.android.activity;

import android.os.Bundle;
import android.widget.CompoundButton;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;

import com.aldedor.android.R;

import unnamed.AppPreferences;

public class DevSettingsActivity extends AppCompatActivity implements CompoundButton.OnCheckedChangeListener {


	private AppPreferences settings;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_dev_settings);

		settings = AppPreferences.getInstance(this);

		{
			SwitchCompat switchCompat = findViewById(R.id.scSendAdditionalLogs);
			// The state is set before the listener is attached, so filling in the stored value
			// does not trigger a write.
			switchCompat.setChecked(settings.isSendAdditionalLogs());
			switchCompat.setOnCheckedChangeListener(this);
		}
		{
			SwitchCompat switchCompat = findViewById(R.id.scUseBSearch);
			switchCompat.setChecked(settings.isBSearchEnabled());
			switchCompat.setOnCheckedChangeListener(this);
		}
	}

	@Override
	public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
		// One listener serves both switches, picked by view id; other ids are ignored.
		switch (compoundButton.getId()) {
			case R.id.scUseBSearch:
				// Writes only when the value actually differs from the stored one.
				if (settings.isBSearchEnabled() != isChecked) {
					settings.setBSearchEnabled(isChecked);
				}
				break;
			case R.id.scSendAdditionalLogs:
				if (settings.isSendAdditionalLogs() != isChecked) {
					settings.setSendAdditionalLogs(isChecked);
				}
				break;
		}
	}
}
