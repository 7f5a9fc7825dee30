/*
 * Base for FragmentActivity screens, with the same behaviour as the base activity. It provides a
 * secure window, an options menu from VolunteerUtil, error and session-timeout dialogs, and a
 * logout. The one-argument displayError chooses between the timeout dialog and a plain error. The
 * timeout dialog's only button leads to logOut, which resets Intercom, sends a "logout" request to
 * AppWebService and finishes the screen.
 */
package dalnelor.classagent;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;

import androidx.fragment.app.FragmentActivity;

import io.intercom.android.sdk.Intercom;

import java.util.HashMap;
import java.util.Map;

public abstract class ReeherAbstractFragmentActivity extends FragmentActivity {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Keeps this window's content out of screenshots and off non-secure displays.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
	}

	/**
	 * Opens OptionMenuListActivity sliding in from the right; that screen's back button plays the
	 * reverse slide.
	 */
	public void mnuOptPressed(View view) {

		startActivity(new Intent(this, OptionMenuListActivity.class));
		overridePendingTransition(R.animator.slide_in_right, R.animator.slide_out_left);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		VolunteerUtil.createOptionsMenu(menu, getMenuInflater());
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		return VolunteerUtil.onOptionsItemSelected(this, item);
	}

	public void displayError(String error) {

		// Only the exact text "session timed out" leads to logout; every other message gets an
		// "Error" title.
		if("session timed out".equals(error)) {
			showSessionTimeoutDialogAndLogout();
		} else {
			displayError(error, true);
		}
	}

	public void displayError(String error, boolean isError) {

		// A cancelable dialog whose single OK button only dismisses it; when isError is false the
		// title is "Notice".
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setIcon(R.drawable.little_b_circle_small);
		if(isError) {
			builder.setTitle("Error");
		} else {
			builder.setTitle("Notice");
		}
		builder.setMessage(error);
		builder.setCancelable(true);
		builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();

			}
		});
		builder.create();
		builder.show();

	}

	public void showSessionTimeoutDialogAndLogout() {

		//Prompt for logout
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Timeout");
		// Not cancelable, so OK is the only way out; it finishes this activity and then calls
		// logOut.
		builder.setMessage("You have been inactive for over 30 minutes. Please login again.")
				.setCancelable(false)
				.setPositiveButton("ok", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						finish();
						logOut();
					}
				});
		AlertDialog alert = builder.create();
		alert.show();
	}

	public void logOut() {

		Intercom.client().reset();
		String tag = "logout";
		Map <String,String> urlParameters = new HashMap<String,String>();
		// Builds the "logout" URL with no parameters and passes it with the tag in the "imsg"
		// extra, joined by "|||||".
		String url = StringUtil.buildParameterURL(tag, urlParameters);
		Intent serviceIntent = new Intent(this, AppWebService.class);
		serviceIntent.putExtra("imsg", url + "|||||" + tag);
		this.startService(serviceIntent);
		finish();
	}
}
