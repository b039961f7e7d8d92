/*
 * Decides on each app launch whether to ask the user to rate the app, and shows the rating dialog.
 * app_launched keeps a launch count and the first-launch time in a private preferences file. Once
 * both the launch and day thresholds are met, it calls showRateDialog and hands over its own
 * Editor. The dialog's buttons then write to that same Editor and commit it. A stored don't-show
 * flag, set by the rate and decline buttons, stops all further counting, while the remind button
 * only resets the launch count.
 */
package com.torsavex.ipadio;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

public class appRater {
	/**
	 * Both thresholds must hold at once: at least this many days since the first recorded launch,
	 * and at least LAUNCHES_UNTIL_PROMPT launches.
	 */
	private final static int DAYS_UNTIL_PROMPT = 15;
	private final static int LAUNCHES_UNTIL_PROMPT = 15;
	private final static int LAUNCHES_UNTIL_REPEAT_PROMPT = 15;
	private final static String APP_TITLE = "ipadio";
	private final static String APP_PNAME = "com.torsavex.ipadio";//package name
	private final static String PREF_SHARED_PREFERENCES_NAME = "apprater";
	private final static String PREF_LAUNCH_COUNT = "launch_count";
	private final static String PREF_DATE_FIRST_LAUNCH = "date_firstlaunch";
	private final static String PREF_DONT_SHOW_AGAIN = "appraterdontshowagain";

	public static void app_launched(Context mContext) {
		SharedPreferences prefs = mContext.getSharedPreferences(
				PREF_SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
		// Once the flag is set the method returns before touching the counter, so the launch count
		// stays frozen at its last value.
		if (prefs.getBoolean(PREF_DONT_SHOW_AGAIN, false)) { 
			return ;
		}
		
		SharedPreferences.Editor editor = prefs.edit();
		
		// Increment launch counter
		long launch_count = prefs.getLong(PREF_LAUNCH_COUNT, 0) + 1;
		editor.putLong(PREF_LAUNCH_COUNT, launch_count);

		// Get date of first launch
		Long date_firstLaunch = prefs.getLong(PREF_DATE_FIRST_LAUNCH, 0); 
		// Zero means no first launch was stored yet. The current time is recorded once and never
		// overwritten, so the day threshold keeps counting from the very first launch, even after
		// a reminder.
		if (date_firstLaunch == 0) {
			date_firstLaunch = System.currentTimeMillis();
			editor.putLong(PREF_DATE_FIRST_LAUNCH, date_firstLaunch);
		}
		
		// Wait at least n days before opening
		if (launch_count >= LAUNCHES_UNTIL_PROMPT) {
			// The day span is computed in int: 15 × 24 × 60 × 60 × 1000 is 1,296,000,000 ms, which
			// fits in an int, then widened to long for the addition.
			if (System.currentTimeMillis() >= date_firstLaunch + 
					(DAYS_UNTIL_PROMPT * 24 * 60 * 60 * 1000)) {
				// A failure while building or showing the dialog is only printed, so the launch
				// count below is still committed.
				try {
					showRateDialog(mContext, editor);
				} catch (Exception ex) { ex.printStackTrace(); }
			}
		}
		
		// Commits the counter and, on first run, the first-launch time. This runs after the dialog
		// is shown, and the buttons later reuse this same Editor for their own writes.
		editor.commit();
		Log.i("AppRate", "launch_count: " + launch_count + ".");
	}

	/**
	 * Builds and shows the rating dialog; nothing is written until a button is pressed. Each
	 * handler needs a non-null editor and otherwise throws NullPointerException from the click,
	 * since its choice could not be saved.
	 */
	public static void showRateDialog(final Context mContext, final SharedPreferences.Editor editor) {
		final Dialog dialog = new Dialog(mContext);
		String appTitle = "ipadio";
		dialog.setTitle("Rate " + appTitle);
		LinearLayout ll = (LinearLayout) ((LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.appratedialog, null, false);
		TextView tv = (TextView) ll.findViewById(R.id.rating_description);
		tv.setText("If you enjoy using " + appTitle + ", please help us out by taking a moment to rate/review the app. Thank you for your support!");
		
		Button b1 = (Button)ll.findViewById(R.id.rating_ratebtn);
		b1.setText("Rate " + appTitle);
		b1.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (editor != null) {
					// Setting the flag before opening the store means the prompt stays off even if
					// the store cannot be opened.
					editor.putBoolean(PREF_DONT_SHOW_AGAIN, true);
					editor.commit();
				} else {
					   throw new NullPointerException("Must pass a valid SharedPreferences Editor");
				}
				try {
					// Targets the package of the running context rather than a fixed name. If no
					// app handles market: links, the toast is shown and the dialog still closes.
					mContext.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + mContext.getPackageName())));
				} catch (ActivityNotFoundException ex) {
					Toast.makeText(mContext, "There is no app installed to open the store.", Toast.LENGTH_LONG).show();
				}
				dialog.dismiss();
			}
		});        

		Button b2 = (Button)ll.findViewById(R.id.rating_remindbtn);
		b2.setText("Remind me later");
		b2.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {		
				if (editor != null) {
					// Only the counter is reset, and the first-launch date is kept, so the day
					// threshold is already met. The next launch stores 1, and the dialog returns
					// when the count reaches 15 again.
					editor.putLong(PREF_LAUNCH_COUNT, 0);
					editor.commit();
				} else {
					   throw new NullPointerException("Must pass a valid SharedPreferences Editor");
				}
				dialog.dismiss();
			}
		});

		Button b3 = (Button)ll.findViewById(R.id.rating_nothanksbtn);
		b3.setText("No thanks/Already have");
		b3.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (editor != null) {
					editor.putBoolean(PREF_DONT_SHOW_AGAIN, true);
					editor.commit();
				}
				else
				{
					   throw new NullPointerException("Must pass a valid SharedPreferences Editor");
				}
				dialog.dismiss();
			}
		});
		
		dialog.setContentView(ll);        
		dialog.show();        
	}
}
