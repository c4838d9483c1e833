package com.valneza.redlightontrade;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;

/**
 * Help with a video link, and the terms agreement that YourDetails asks for until it is accepted.
 */
public class HelpButtonHandlerH {

	/**
	 * Entry n of help_text; HELP_MORE plays the link in PlayVideo, HELP_CLOSE only closes.
	 */
	public void showVideoHelp(int n, final String link, final Activity activity) {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setMessage(activity.getResources().getStringArray(R.array.help_text)[n])
				.setPositiveButton(activity.getString(R.string.HELP_MORE),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								Intent intent = new Intent(activity, PlayVideo.class);
								intent.putExtra("link", link);
								activity.startActivity(intent);
							}
						})
				.setNegativeButton(activity.getString(R.string.HELP_CLOSE), null);
		builder.create().show();
	}

	/**
	 * Not cancelable: AGREE stores "agree" so it is not asked again, DECLINE closes the screen.
	 */
	public void showHelpAggrement(final Activity activity) {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(R.string.agree_hd)
				.setMessage(R.string.agree_msg)
				.setCancelable(false)
				.setPositiveButton(activity.getString(R.string.AGREE),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								SharedPreferences.Editor editor = activity
										.getSharedPreferences("redlightprefs", Activity.MODE_PRIVATE).edit();
								editor.putBoolean("agree", true);
								editor.commit();
							}
						})
				.setNegativeButton(activity.getString(R.string.DECLINE),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								activity.finish();
							}
						});
		builder.create().show();
	}
}
