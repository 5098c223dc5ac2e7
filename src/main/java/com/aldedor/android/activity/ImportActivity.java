/*
 * Screen that only shows the activity_import layout; any behaviour comes from what that layout
 * contains.
 */
package com.aldedor.android.activity;

import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;

import com.aldedor.android.R;

public class ImportActivity extends FragmentActivity {

	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_import);
	}
}
