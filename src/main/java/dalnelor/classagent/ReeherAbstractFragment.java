/*
 * Fragment counterpart of the base activity: it secures the host window, shows error and timeout
 * dialogs, logs out and opens the options list. Every method goes through getActivity(), so each
 * expects the fragment to be attached to an activity. Logging out finishes the host activity, not
 * just the fragment.
 */
package dalnelor.classagent;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;

import androidx.fragment.app.Fragment;

import io.intercom.android.sdk.Intercom;

import java.util.HashMap;
import java.util.Map;

public abstract class ReeherAbstractFragment extends Fragment {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The flag is set on the host activity's window, because a fragment has no window of its
		// own.
		getActivity().getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
	}

	public void mnuOptPressed(View view) {

		startActivity(new Intent(getActivity(), OptionMenuListActivity.class));
		getActivity().overridePendingTransition(R.animator.slide_in_right, R.animator.slide_out_left);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// VolunteerUtil handles menu items against the host activity.
		return VolunteerUtil.onOptionsItemSelected(getActivity(), item);
	}

	public void displayError(String error, boolean isError) {

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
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
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle("Timeout");
		builder.setMessage("You have been inactive for over 30 minutes. Please login again.")
				.setCancelable(false)
				.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					// OK finishes the host activity and then starts the logout request.
					public void onClick(DialogInterface dialog, int id) {
						getActivity().finish();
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
		String url = StringUtil.buildParameterURL(tag, urlParameters);
		// The intent is built from the fragment's context, while the host activity starts the
		// service; the extra joins the URL and the tag with "|||||", the same format the base
		// activities use.
		Intent serviceIntent = new Intent(getContext(), AppWebService.class);
		serviceIntent.putExtra("imsg", url + "|||||" + tag);
		getActivity().startService(serviceIntent);
		getActivity().finish();

	}
}
