package com.valneza.redlightontrade;

import android.content.Intent;

/**
 * ConnectActivity for a left or right light: its own layout, and TestActivity gets the "type".
 */
public class ConnectActivityType extends ConnectActivity {

	@Override
	protected int getLayout() {
		return R.layout.connect_type;
	}

	@Override
	protected Intent getTestIntent() {
		Intent intent = new Intent(this, TestActivity.class);
		intent.putExtra("type", getIntent().getStringExtra("type"));
		return intent;
	}
}
