package com.valneza.redlightontrade;

import android.app.Activity;
import android.app.AlertDialog;

/**
 * Help dialogs: entry n of help_text with a close button. A number past the end of help_text
 * (TestActivityBlackBox passes its mode) shows entry 0.
 */
public class HelpButtonHandler {

	public void showHelp(int n, Activity activity) {
		show(n, activity);
	}

	public void showHelpClose(int n, Activity activity) {
		show(n, activity);
	}

	public void showHelpLocation(int n, Activity activity) {
		show(n, activity);
	}

	public void showHelpTerretory(int n, Activity activity) {
		show(n, activity);
	}

	private void show(int n, Activity activity) {
		String[] help = activity.getResources().getStringArray(R.array.help_text);
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setMessage(help[n < help.length ? n : 0])
				.setPositiveButton(activity.getString(R.string.HELP_CLOSE), null);
		builder.create().show();
	}
}
