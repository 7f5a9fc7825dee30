/*
 * Shows the options menu as a full-screen list and turns a tapped row back into a menu id.
 * onCreate reads the current User and its campaign and builds the row labels. The click listener
 * maps each label back to an id by its prefix and hands that id to
 * VolunteerUtil.onOptionsItemSelected. The back button closes the screen with a slide animation.
 */
package dalnelor.classagent;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.List;

public class OptionMenuListActivity extends ReeherAbstractActivity {

	/**
	 * Kept so the anonymous click listener can pass this activity to VolunteerUtil.
	 */
	private Activity activity;
	/**
	 * These prefixes double as keys: the click handler matches rows with startsWith, so every row
	 * label must begin with exactly one of these strings, including the trailing space or
	 * parenthesis.
	 */
	private static final String CONTACT = "Contact ";
	private static final String NOTIFICATIONS = "Notifications (";
	private static final String VIEW_RESOURCES = "View Resources (";
	private static final String LOGOUT = "Logout" ;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.option_menu_list);
		activity = this;

		String contactItem;
		String notificationsItem;
		String resourcesItem;

		ListView lvOptionsList = (ListView) findViewById(R.id.listview);

		// An empty footer added as not selectable; it carries no data and cannot be clicked.
		View footer = new View(activity);
		lvOptionsList.addFooterView(footer, null, false);

		List<String> optionList = new ArrayList<String>();

		User user = User.getUser();
		String managerName = user.managerName;
		String notificationCount = user.allNotificationCount;
		String totalFiles = user.totalFiles;
		Campaign currentCampaign = User.getCampaignByID(user.campaignID);

		contactItem = CONTACT + managerName;
		optionList.add(contactItem);
		// The notifications and resources rows appear only for an active campaign, so an inactive
		// one gives just the Contact and Logout rows.
		if(currentCampaign.isActive) {
			StringBuilder notificationsValue = new StringBuilder();
			notificationsValue.append(NOTIFICATIONS);
			// An empty count shows as 0; a count of "3" gives the label "Notifications (3)". The
			// resources row below follows the same rule.
			if(StringUtil.isEmpty(notificationCount)) {
				notificationsValue.append("0");
			} else {
				notificationsValue.append(notificationCount);
			}
			notificationsValue.append(")");
			notificationsItem = notificationsValue.toString();

			optionList.add(notificationsItem);

			StringBuilder resourcesValue = new StringBuilder();
			resourcesValue.append(VIEW_RESOURCES);
			if(StringUtil.isEmpty(totalFiles)) {
				resourcesValue.append("0");
			} else {
				resourcesValue.append(totalFiles);
			}
			resourcesValue.append(")");
			resourcesItem = resourcesValue.toString();

			optionList.add(resourcesItem);
		}
		optionList.add(LOGOUT);

		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.option_menu_item, optionList);
		lvOptionsList.setAdapter(adapter);
		lvOptionsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> av, View view, int position, long id) {
				// Stays 0 when no prefix matches, and 0 is still passed on to VolunteerUtil.
				int menuItemId = 0;
				String selectedItem = (String) av.getItemAtPosition(position);
				if(selectedItem.startsWith(CONTACT)) {
					menuItemId = R.id.mnuOptContactManager;
				} else if(selectedItem.startsWith(NOTIFICATIONS)) {
					menuItemId = R.id.mnuOptNotifications;
				} else if(selectedItem.startsWith(VIEW_RESOURCES)) {
					menuItemId = R.id.mnuOptViewResources;
				} else if(selectedItem.startsWith(LOGOUT)) {
					menuItemId = R.id.mnuOptLogout;
				}
				VolunteerUtil.onOptionsItemSelected(activity, menuItemId);
			}
		});

		RelativeLayout backButtonView = (RelativeLayout) findViewById(R.id.backButtonView);
		backButtonView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// finish comes before overridePendingTransition so the exit uses slide_in_left and
				// slide_out_right, the reverse of the slide mnuOptPressed uses to open this
				// screen.
				finish();
				overridePendingTransition(R.animator.slide_in_left, R.animator.slide_out_right);
			}
		}); 
	}
}
