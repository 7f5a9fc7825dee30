package dalnelor.classagent;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import java.util.HashMap;
import java.util.Map;

/**
 * Static helpers shared by screens for the options menu, campaign switching and the soft keyboard.
 */
public final class VolunteerUtil {


	private VolunteerUtil() {
		// Non instantiable
	}

	/**
	 * Inflates the options menu.
	 * 
	 * @param parent A {@link Menu} object
	 * @param inflater A {@link MenuInflater} object
	 */
	public static final void createOptionsMenu(Menu parent, MenuInflater inflater) {
		inflater.inflate(R.menu.options_menu, parent);
	}

	/**
	 * Methods through which various actions from the activity's options menu are carried out.
	 *
	 * @param activity The calling {@link Activity}
	 * @param item The {@link MenuItem} item that was selected.
	 * @return True
	 */
	public static final boolean onOptionsItemSelected(Activity activity, MenuItem item) {
		// Delegates by id, so callers holding only an id reach the same actions.
		return onOptionsItemSelected(activity, item.getItemId());
	}
		
	/**
	 * Methods through which various actions from the activity's options menu are carried out.
	 * 
	 * @param activity The calling {@link Activity}
	 * @param itemID The integer id value of the menu item that was selected.
	 * @return True
	 */
	public static final boolean onOptionsItemSelected(Activity activity, int itemID) {
		// Get the current campaign.
		Campaign currCamp = User.getCampaignByID(User.getUser().campaignID);
		switch (itemID) {
			
			case R.id.mnuOptViewResources:
				// start AppWebService to get resources
				Map<String, String> mapGetResources = new HashMap<String, String>();
				mapGetResources.put("campaignID", currCamp.campaignID);
				String parameterURLGetResources = StringUtil.buildParameterURL("getFiles", mapGetResources);
				
				// The fetch request is sent before the screen opens; the two run independently.
				Intent intentGetResources = new Intent(activity, AppWebService.class);
				// The service message is the parameter URL, five pipe characters, then the method
				// name, which repeats the name given to buildParameterURL.
				intentGetResources.putExtra("imsg", parameterURLGetResources + "|||||getFiles");
				activity.startService(intentGetResources);
				Intent resourceIntent = new Intent(activity, NotificationsResourcesActivity.class);
				// All three menu actions open the same activity; the "page" extra selects
				// resources, notifications or logout.
				resourceIntent.putExtra("page", "resources");
				activity.startActivity(resourceIntent);
				break;

			case R.id.mnuOptNotifications:
				// start AppWebService to get notifications
				Map<String, String> mapGetNotifications = new HashMap<String, String>();
				mapGetNotifications.put("campaignID", currCamp.campaignID);
				// Only the notifications request carries this flag.
				mapGetNotifications.put("androidIndicator", "1");
				String parameterURLGetNotifications = StringUtil.buildParameterURL("getNotifications", mapGetNotifications);
				
				Intent intentGetNotifications = new Intent(activity, AppWebService.class);
				intentGetNotifications.putExtra("imsg", parameterURLGetNotifications + "|||||getNotifications");
				activity.startService(intentGetNotifications);
				Intent notificationIntent = new Intent(activity, NotificationsResourcesActivity.class);
				notificationIntent.putExtra("page", "notifications");
				activity.startActivity(notificationIntent);
				break;

			case R.id.mnuOptLogout:

				AlertDialog.Builder alert = new AlertDialog.Builder(activity);
				alert.setMessage(R.string.logoutAlert);
				// Logout happens only after the user confirms; cancel just closes the dialog.
				alert.setPositiveButton(R.string.logout, new android.content.DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						Intent notificationIntent = new Intent(activity, NotificationsResourcesActivity.class);
						notificationIntent.putExtra("page", "logout");
						activity.startActivity(notificationIntent);
					}
				});

				alert.setNegativeButton(R.string.cancel, new android.content.DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
				alert.create().show();
				break;

			case R.id.mnuOptContactManager:
				String managerName = User.getUser().managerName;
				String[] TO = {User.getUser().managerEmail};

				Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
				emailIntent.setType("text/plain");
				// ACTION_SENDTO with a mailto: URI targets email apps; the recipient goes in
				// EXTRA_EMAIL, not the URI.
				emailIntent.setData(Uri.parse("mailto:"));
				
				emailIntent.putExtra(Intent.EXTRA_EMAIL, TO);
				emailIntent.putExtra(Intent.EXTRA_TEXT, "Dear " + managerName + ",");

				activity.startActivity(Intent.createChooser(emailIntent, "Send Email"));
				break;

	        default:
	        	break;
		}
		// True is returned for every id, including unhandled ones, so the item is always reported
		// as consumed.
		return true;
	}

	/**
	 * Always requests the constituent list for the current campaign; tabs and next action refresh
	 * only when didChangeCampaign is true. It must not be null, since it is unboxed and converted
	 * with toString.
	 */
	public static void switchCampaign(ReeherAbstractFragment caller, Boolean didChangeCampaign) {
		// call AppWebService to pull constituent list
		Map<String, String> mapGetMyConstituentList = new HashMap<String, String>();
		
		mapGetMyConstituentList.put("campaignID", User.getUser().campaignID.toString());
		mapGetMyConstituentList.put("didChangeCampaign", didChangeCampaign.toString());
		mapGetMyConstituentList.put("keyFieldCode", User.getCampaignByID(User.getUser().campaignID).keyFieldCode);
		
		String parameterURLGetMyConstituentList = StringUtil.buildParameterURL("getMyConstituentList",
				mapGetMyConstituentList);
		
		Intent intentGetMyConstituentList = new Intent(caller.getActivity(), AppWebService.class);
		intentGetMyConstituentList.putExtra("imsg", parameterURLGetMyConstituentList + "|||||getMyConstituentList");
		// call AppWebService
		caller.getActivity().startService(intentGetMyConstituentList);
		
		if (didChangeCampaign) {
			// Update tabs.
			ClassAgentTabActivity.updateTabs();
			// Update next action
			DashboardActivity.updateNextAction();
		}	
	}
	public static void closeSoftInputKeyboard(Activity activity, View view) {
		// A null view is ignored and nothing is hidden.
		if (view != null) {
			InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
		}
	}
}
