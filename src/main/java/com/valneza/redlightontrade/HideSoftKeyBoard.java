package com.valneza.redlightontrade;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

/**
 * Hides the soft keyboard of the activity's window.
 */
public class HideSoftKeyBoard {

	private final Context context;

	public HideSoftKeyBoard(Context context) {
		this.context = context;
	}

	public void hideKeyboard(Activity activity) {
		View focused = activity.getCurrentFocus();
		// Any view of the window carries its token
		if (focused == null) {
			focused = activity.getWindow().getDecorView();
		}
		InputMethodManager imm = (InputMethodManager) context
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(focused.getWindowToken(), 0);
	}
}
