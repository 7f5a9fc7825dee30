/*
 * Hosts the main tabs: Dashboard and My Prospects always, plus Add Prospects when the user's
 * campaign exists, is active and allows adding agents. The tab host is kept in a static field so
 * the static methods changeCurrentTab and updateTabs can act on it. Both methods rely on onCreate
 * having already run. onResume colors the tab titles white on a black bar, and Back asks for
 * confirmation before logging out.
 */
package dalnelor.classagent;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.FragmentTabHost;

public class ClassAgentTabActivity extends ReeherAbstractFragmentActivity
{
	/**
	 * Static so the static methods reach the live host; it is assigned in onCreate.
	 */
	private static FragmentTabHost tabHost;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_class_agent_tab);
		ClassAgentTabActivity.tabHost = (FragmentTabHost)findViewById(android.R.id.tabhost);
		// setup has to run before addTab, and each tab's fragment is loaded into
		// android.R.id.tabcontent.
		tabHost.setup(this, getSupportFragmentManager(), android.R.id.tabcontent);

		tabHost.addTab(tabHost.newTabSpec("dashboard").setIndicator("Dashboard"), DashboardActivity.class, null);
		tabHost.addTab(tabHost.newTabSpec("my prospects").setIndicator("My Prospects"), MyProspectsActivity.class, null);

		// A null campaignID skips the campaign lookup and leaves just the two fixed tabs.
		if(User.getUser().campaignID != null)
		{
			Campaign campaign = User.getCampaignByID(User.getUser().campaignID);
			if(campaign != null && campaign.canAddAgents() && campaign.isActive)
			{
				tabHost.addTab(tabHost.newTabSpec("add prospects").setIndicator("Add Prospects"), AddProspectsActivity.class, null);
			}
		}

		tabHost.setCurrentTab(0);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		// Set title to white
		for(int i = 0; i < ClassAgentTabActivity.tabHost.getTabWidget().getChildCount(); i++)
		{
			TextView tv = (TextView)ClassAgentTabActivity.tabHost.getTabWidget().getChildAt(i).findViewById(android.R.id.title);
			tv.setTextColor(Color.parseColor("#FFFFFF"));
		}
		ClassAgentTabActivity.tabHost.getTabWidget().setBackgroundColor(Color.BLACK);
	}

	public void onBackPressed()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(R.string.logoutAlert);
		builder.setPositiveButton(R.string.logout, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int id)
			{
				logOut();
			}
		});
		builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int id)
			{
				dialog.dismiss();
			}
		});

		AlertDialog alert = builder.create();
		alert.show();
	}

	public static void changeCurrentTab(View v)
	{
		// Index 2 is the Add Prospects tab, which exists only if it was added in onCreate or
		// updateTabs.
		ClassAgentTabActivity.tabHost.setCurrentTab(2);
	}

	public static void updateTabs()
	{
		Campaign campaign = User.getCampaignByID(User.getUser().campaignID);
		if(campaign != null && campaign.canAddAgents() && campaign.isActive)
		{
			// A tab count of 2 means Add Prospects was never added, so it is added here and its
			// title is made white to match onResume. With 3 tabs it already exists and may be
			// hidden, so it is made visible again.
			if(tabHost.getTabWidget().getTabCount() == 2)
			{
				tabHost.addTab(tabHost.newTabSpec("add prospects").setIndicator("Add Prospects"), AddProspectsActivity.class, null);
				TextView tv = (TextView)tabHost.getTabWidget().getChildAt(2).findViewById(android.R.id.title); //Unselected Tabs
				tv.setTextColor(Color.WHITE);
			}
			else
			{
				tabHost.getTabWidget().getChildTabViewAt(2).setVisibility(View.VISIBLE);
			}
		} else {
			if(tabHost.getTabWidget().getTabCount() == 3)
			{
				// Hides the tab indicator at index 2. The tab stays in the host, so it is shown
				// again above rather than added twice.
				tabHost.getTabWidget().getChildTabViewAt(2).setVisibility(View.GONE);
			}
		}
	}
}
