/*
 * Builds the dashboard screen: the user's name, the selected campaign and client logo, two pie
 * charts of progress, a "next action" panel, and a toggle to a campaign ranking list. Data arrives
 * asynchronously. Requests go to AppWebService through startService, with an "imsg" extra made of
 * a parameter URL, "|||||" and the action name. Replies come back as broadcasts to four receivers
 * that onResume registers and onPause unregisters. The inflated view, logo data and toggle state
 * are kept in fields. The next-action views are static, so updateNextAction can restyle them
 * without an instance, but only after onCreateView has assigned them.
 */
package dalnelor.classagent;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Bundle;
import android.util.Base64;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import java.util.HashMap;
import java.util.Map;

public class DashboardActivity extends ReeherAbstractFragment {

	/**
	 * Logo and prospects receivers; onResume creates fresh instances and onPause unregisters them,
	 * so the two calls must stay paired.
	 */
	private LogoListener receiver;
	private MyProspectsListener pReceiver;
	private Button rankingBtn;
	private Button myActivityBtn;
	private RelativeLayout thankedView;
	private RelativeLayout donatedView;
	private RelativeLayout rankingView;
	private TextView thanked;
	private TextView donations;
	private ImageView icon;
	private TextView userName;
	private TextView campaignName;
	private TextView caret;
	private View thankedArc;
	private View donatedArc;
	private View view;
	/**
	 * Static so the static updateNextAction can reach it; it holds the view from the most recent
	 * onCreateView.
	 */
	private static View nextActionView;
	/**
	 * Base64 logo text from the last LogoListener broadcast, decoded again when onCreateView
	 * reuses the existing view.
	 */
	private String imageData;
	/**
	 * True while the activity tab is shown; both toggle handlers act only when it changes, and the
	 * campaign menu opens only while it is true.
	 */
	private boolean activityClicked = true;
	/**
	 * Chart centres, taken from the count text views' layout bounds in their parent's coordinates.
	 */
	private int thankedX;
	private int thankedY;
	private int donatedX;
	private int donatedY;
	private View campaignLabelView;
	private TextView campaignNameMenu;
	/**
	 * Loading cover for the dashboard, shown at creation and before a prospect-info request, and
	 * hidden by the receivers.
	 */
	private View overlay;
	private View overlayCampaignRanking;
	private Toast notifToast;
	private Toast resToast;
	/**
	 * One-shot flags: each toast is shown at most once per fragment instance, even when prospect
	 * broadcasts repeat.
	 */
	private boolean displayResToast = true;
	private boolean displayNotifToast = true;
	private RankingListener lReceiver;
	private CampaignRankingAdapter adapter;
	private LinearLayout graphView;
	/**
	 * Static, like nextActionView, so updateNextAction can swap between the complete panel and the
	 * next-action panel.
	 */
	private static RelativeLayout campaignCompleteView;
	private static TextView nextActionHeader;
	private static TextView nextActionFooter;
	private ProspectInfoListener piReceiver;

	/**
	 * Inflates and wires the layout once; later calls only redraw the cached logo and return the
	 * same view.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// With no parent container there is nothing to attach to, so no view is built.
		if(container == null){
			return null;
		}

		// If the view was already created, restore the logo and reuse it
		if(view != null){
			if(this.imageData != null) {
				byte[] bytes = Base64.decode(this.imageData, Base64.DEFAULT);
				Bitmap image = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
				icon.setImageBitmap(image);
			}
			return view;
		}

		view = inflater.inflate(R.layout.activity_dashboard, container, false);
		icon = (ImageView) view.findViewById(R.id.clientLogo);
		campaignName = (TextView) view.findViewById(R.id.campaignNameLabel);
		// Campaign lookup by the user's current ID; its name, colours and active flag drive the
		// rest of the setup.
		final Campaign selectedCampaign = User.getCampaignByID(User.getUser().campaignID);
		if (selectedCampaign != null) {
			campaignName.setText(selectedCampaign.campaignName);
			campaignName.setTextColor(LoginActivity.primaryTextColor);
		}

		campaignLabelView = this.view.findViewById(R.id.campaignSelector);
		campaignLabelView.setBackgroundColor(LoginActivity.primaryColor);

		campaignNameMenu = (TextView) view.findViewById(R.id.campaignNameMenu);

		// The menu arrow is hidden when there are zero or one campaigns, because there would be
		// nothing to switch to.
		if (User.getUser().campaignList == null || User.getUser().campaignList.isEmpty() || User.getUser().campaignList.size() == 1) {
			campaignNameMenu.setVisibility(View.GONE);
		}
		else {
			campaignNameMenu.setTextColor(LoginActivity.primaryTextColor);

			campaignName.setClickable(true);
			// The label and the arrow each get a CampaignMenuView, so tapping either one opens the
			// same campaign list.
			campaignName.setOnClickListener(new CampaignMenuView(this));

			campaignNameMenu.setClickable(true);
			campaignNameMenu.setOnClickListener(new CampaignMenuView(this));
		}

		campaignCompleteView = (RelativeLayout) view.findViewById(R.id.campaignCompleteInfo);
		nextActionView = view.findViewById(R.id.myNextAction);
		nextActionHeader = (TextView) view.findViewById(R.id.nextActionHeader);
		nextActionFooter = (TextView) view.findViewById(R.id.nextActionFooter);
		// Inactive campaigns show the campaign-complete panel in place of the next-action panel.
		if(selectedCampaign.isActive) {
			nextActionView.setBackgroundColor(LoginActivity.secondaryColor);
			nextActionHeader.setTextColor(LoginActivity.secondaryTextColor);
			nextActionHeader.setBackgroundColor(LoginActivity.secondaryColor);
			nextActionFooter.setTextColor(LoginActivity.secondaryTextColor);
			nextActionFooter.setBackgroundColor(LoginActivity.secondaryColor);
		}
		else {
			nextActionView.setVisibility(View.GONE);
			nextActionHeader.setVisibility(View.GONE);
			nextActionFooter.setVisibility(View.GONE);
			campaignCompleteView.setVisibility(View.VISIBLE);
		}

		userName = (TextView) view.findViewById(R.id.nameLabel);
		userName.setText(User.getUser().fullName);
		graphView = (LinearLayout) view.findViewById(R.id.activityGraphs);
		rankingView = (RelativeLayout) view.findViewById(R.id.rankingContainer);
		// This is the same id as campaignNameMenu, so caret is the menu arrow that the toggle
		// handlers hide and restore.
		caret = (TextView) view.findViewById(R.id.campaignNameMenu);

		myActivityBtn = ((ToggleButton) view.findViewById(R.id.activityBtn));
		myActivityBtn.setBackgroundColor(LoginActivity.primaryColor);
		myActivityBtn.setTextColor(LoginActivity.primaryTextColor);
		this.myActivityBtn.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View view){
				// Clicking the already-selected tab does nothing; only a switch back from ranking
				// restores the activity views.
				if(!activityClicked){
					activityClicked = true;
					myActivityBtn.setBackgroundColor(LoginActivity.primaryColor);
					myActivityBtn.setTextColor(LoginActivity.primaryTextColor);
					rankingBtn.setBackgroundColor(Color.WHITE);
					rankingBtn.setTextColor(Color.BLACK);
					graphView.setVisibility(View.VISIBLE);
					// The next action and the campaign menu arrow come back only where they were
					// shown: an active campaign, and more than one campaign to pick from.
					nextActionView.setVisibility(User.getCampaignByID(User.getUser().campaignID).isActive ? View.VISIBLE : View.GONE);
					rankingView.setVisibility(View.GONE);
					// Arrow visibility repeats the rule at the top: shown only when there is more
					// than one campaign.
					caret.setVisibility(User.getUser().campaignList.size() > 1 ? View.VISIBLE : View.GONE);
				}
			}
		});

		// Ranking button
		this.rankingBtn = ((ToggleButton) view.findViewById(R.id.rankingBtn));
		this.rankingBtn.setBackgroundColor(Color.WHITE);
		this.rankingBtn.setTextColor(Color.BLACK);
		this.rankingBtn.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View view){
				// Switches to the ranking tab only if the activity tab was active.
				if(activityClicked){
					activityClicked = false;
					rankingBtn.setBackgroundColor(LoginActivity.primaryColor);
					rankingBtn.setTextColor(LoginActivity.primaryTextColor);
					myActivityBtn.setBackgroundColor(Color.WHITE);
					myActivityBtn.setTextColor(Color.BLACK);

					// Ranking is fetched when none is cached, or on the first toggle after login.
					// Clearing isLogin means later toggles reuse the cached list until a campaign
					// switch resets it to null.
					if(User.getCampaignByID(User.getUser().campaignID).campaignRankList == null
							|| LoginActivity.isLogin){
						LoginActivity.isLogin = false;

						// construct the http request to retrieve campaign ranking data
						overlayCampaignRanking.setVisibility(View.VISIBLE);
						Map<String, String> aParam = new HashMap<>();
						aParam.put("campaignID", User.getUser().campaignID.toString());
						aParam.put("primaryColor", User.getUser().primaryColor);
						aParam.put("secondaryColor", User.getUser().secondaryColor);
						aParam.put("keyFieldCode", User.getCampaignByID(User.getUser().campaignID).keyFieldCode);
						String actionURL = "getCampaignData";
						String s = StringUtil.buildParameterURL(actionURL, aParam);
						Intent intent = new Intent(getActivity(), AppWebService.class);
						// The service receives the built URL and the action name joined by the
						// "|||||" separator.
						intent.putExtra("imsg", s + "|||||" + actionURL);
						getActivity().startService(intent);
					}

					graphView.setVisibility(View.GONE);
					nextActionView.setVisibility(View.GONE);
					rankingView.setVisibility(View.VISIBLE);
					// INVISIBLE keeps the arrow's space in the header, so the layout does not
					// shift between tabs.
					caret.setVisibility(View.INVISIBLE);
				}
			}
		});

		overlay = view.findViewById(R.id.overlayDashboard);
		overlayCampaignRanking = view.findViewById(R.id.overlayCampaignRanking);
		// Covers the dashboard until MyProspectsListener receives the first prospects broadcast.
		overlay.setVisibility(View.VISIBLE);

		return view;
	}

	/**
	 * Cancels any pending toasts so they do not stay on screen after the fragment stops.
	 */
	@Override
	public void onStop() {
		super.onStop();
		if(notifToast!=null){
			notifToast.cancel();
		}
		if(resToast!=null){
			resToast.cancel();
		}
	}

	/**
	 * Unregisters exactly the four receivers that onResume registered; calling this without a
	 * prior onResume would pass null receivers.
	 */
	@Override
	public void onPause() {
		super.onPause();
		getActivity().unregisterReceiver(receiver);
		getActivity().unregisterReceiver(pReceiver);
		getActivity().unregisterReceiver(lReceiver);
		getActivity().unregisterReceiver(this.piReceiver);
	}

	/**
	 * Registers one receiver per broadcast action with RECEIVER_NOT_EXPORTED, so other apps cannot
	 * deliver to them. It then calls VolunteerUtil.switchCampaign with false; the campaign menu
	 * makes the same call with true.
	 */
	@Override
	public void onResume() {
		super.onResume();

		IntentFilter filter = new IntentFilter(LogoListener.ACTION_LOGO);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		receiver = new LogoListener();
		getActivity().registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);

		filter = new IntentFilter(MyProspectsListener.ACTION_MY_PROSPECTS);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		pReceiver = new MyProspectsListener();
		getActivity().registerReceiver(pReceiver, filter, Context.RECEIVER_NOT_EXPORTED);

		IntentFilter lFilter = new IntentFilter(RankingListener.ACTION_GET_RANKING);
		lFilter.addCategory(Intent.CATEGORY_DEFAULT);
		this.lReceiver = new RankingListener();
		getActivity().registerReceiver(this.lReceiver, lFilter, Context.RECEIVER_NOT_EXPORTED);

		IntentFilter piFilter = new IntentFilter(ProspectInfoListener.ACTION_PROSPECT_INFO);
		piFilter.addCategory(Intent.CATEGORY_DEFAULT);
		this.piReceiver = new ProspectInfoListener();
		getActivity().registerReceiver(this.piReceiver, piFilter, Context.RECEIVER_NOT_EXPORTED);

		VolunteerUtil.switchCampaign(this, false);
		VolunteerUtil.closeSoftInputKeyboard(this.getActivity(), this.view);
	}


	// Draw the pies
	private void getVolunteerCharts(String aResult) {
		// Instantiate the Circle's
		thanked = (TextView) this.view.findViewById(R.id.thankedCount);
		// Midpoint of the count text. For example, left 40 and right 120 give x = 80, so the
		// circle and arc centre on the number.
		this.thankedX = (thanked.getLeft() + thanked.getRight())/2;
		this.thankedY = (thanked.getTop() + thanked.getBottom())/2;
		this.thankedView = (RelativeLayout) this
				.view.findViewById(R.id.thanked);
		// Container width acts as the size base. For a width of 280, Circle draws radius 280*2/7 =
		// 80, and Arc draws (280*3/8)*1175/1000 = 105*1175/1000 = 123, so the arc extends past the
		// circle as a ring.
		int rad = this.thankedView.getWidth();
		View circle = new Circle(this.getActivity(), this.thankedX,
				this.thankedY, rad);
		this.thankedView.addView(circle);

		// Drops the previous arc, so a repeat broadcast leaves only one arc for each chart.
		if(this.thankedArc != null)
			this.thankedView.removeView(this.thankedArc);

		// Instantiate the Arcs
		View arc = new Arc(this.getActivity(), "Thanked", this.thankedX,
				this.thankedY, aResult, rad);
		this.thankedArc = arc;
		this.thankedView.addView(arc);

		// Bring instantiated circle and text to the front
		circle.bringToFront();
		this.thanked.bringToFront();

		// Instantiate the Circles
		donations = (TextView) this.view.findViewById(R.id.donatedCount);
		donatedX = (donations.getLeft() + donations.getRight())/2;
		donatedY  = (donations.getTop() + donations.getBottom())/2;
		donatedView = (RelativeLayout) this
				.view.findViewById(R.id.donated);
		rad = donatedView.getWidth();
		circle = new Circle(this.getActivity(), donatedX,
				donatedY, rad);
		donatedView.addView(circle);

		if(this.donatedArc != null)
			donatedView.removeView(donatedArc);

		// Instantiate the Arcs
		arc = new Arc(this.getActivity(), "donated", donatedX,
				donatedY, aResult, rad);

		donatedArc = arc;
		donatedView.addView(arc);

		// Bring instantiated circle and text to the front
		circle.bringToFront();
		donations.bringToFront();
	}

	/**
	 * Sets the next-action texts from the current prospect list and installs a click handler that
	 * checks the list again when tapped.
	 */
	private void getNextActionView(final View myView){

		final Campaign selectedCampaign = User
				.getCampaignByID(User.getUser().campaignID);

		// With no prospects, the panel invites the user to start or explains that none were added,
		// depending on whether the campaign allows adding.
		if(Entity.getMyProspects().size() == 0){
			nextActionHeader.setText(getResources().getText(R.string.welcomeText));

			if(selectedCampaign.canAddAgents()){
				nextActionFooter.setText("Tap here to get started");
			}
			else{
				nextActionFooter.setText("No Prospects have been added yet");
				ImageView iv = (ImageView) view
						.findViewById(R.id.nextActionArrow);
				// The arrow is hidden when tapping would do nothing, matching the click handler,
				// which ignores taps in this case.
				iv.setVisibility(View.INVISIBLE);
			}
		} else if(Entity.getMyProspects().size() > 0){
			boolean complete = Entity.areAllProspectsComplete(Entity
					.getMyProspects());
			if(!complete){
				// The first prospect in the list is treated as the one to focus on next.
				Entity nextProspect = Entity.getMyProspects().get(0);
				nextActionHeader.setText(nextProspect.name);
				nextActionFooter.setText("is the next prospect you should focus on");
			}
			else{
				nextActionHeader.setText("You're all done!");
				nextActionFooter.setText("Tap here to find more");
			}
		}

		// Conditions are checked again at click time, because the prospect list may have changed
		// since the texts were set.
		nextActionView.setOnClickListener(new View.OnClickListener(){

			public void onClick(View v) {
				if(Entity.getMyProspects().size() == 0){
					if(selectedCampaign.canAddAgents()){
						ClassAgentTabActivity.changeCurrentTab(myView);
					}
				}
				else{
					boolean complete = Entity.areAllProspectsComplete(Entity
							.getMyProspects());
					if(!complete){

						// Covers the screen until ProspectInfoListener hides it after the request
						// returns.
						overlay.setVisibility(View.VISIBLE);

						Entity nextProspect = Entity.getMyProspects().get(0);

						Map<String, String> aParam = new HashMap<String, String>();
						// The campaignID sent here comes from the campaign object itself, unlike
						// the ranking request, which uses the user's ID.
						aParam.put("campaignID", User
								.getCampaignByID(User.getUser().campaignID)
								.campaignID);
						aParam.put("isAssigned", "true");
						aParam.put("sourceID", nextProspect.sourceID);
						String actionURL = "getConstituentInformation";
						String s = StringUtil.buildParameterURL(actionURL,
								aParam);
						Intent intent = new Intent(getActivity(),
								AppWebService.class);
						intent.putExtra("imsg", s + "|||||"
								+ actionURL);
						getActivity().startService(intent);

					}
					else if(selectedCampaign.canAddAgents()){
						ClassAgentTabActivity.changeCurrentTab(myView);
					}
				}
			}
		});

	}

	/**
	 * Restyles the next-action panel or shows the complete panel for the current campaign. Unlike
	 * onCreateView, it also hides the complete panel and shows the next-action views again for an
	 * active campaign.
	 */
	public static void updateNextAction()
	{
		Campaign selectedCampaign = User.getCampaignByID(User.getUser().campaignID);

		if(selectedCampaign.isActive) {
			nextActionView.setBackgroundColor(LoginActivity.secondaryColor);
			nextActionHeader.setTextColor(LoginActivity.secondaryTextColor);
			nextActionHeader.setBackgroundColor(LoginActivity.secondaryColor);
			nextActionFooter.setTextColor(LoginActivity.secondaryTextColor);
			nextActionFooter.setBackgroundColor(LoginActivity.secondaryColor);

			campaignCompleteView.setVisibility(View.GONE);
			nextActionView.setVisibility(View.VISIBLE);
			nextActionHeader.setVisibility(View.VISIBLE);
			nextActionFooter.setVisibility(View.VISIBLE);
		}
		else {
			nextActionView.setVisibility(View.GONE);
			nextActionHeader.setVisibility(View.GONE);
			nextActionFooter.setVisibility(View.GONE);
			campaignCompleteView.setVisibility(View.VISIBLE);
		}
	}

	// Custom circle view
	private class Circle extends View {

		/**
		 * Filled dot in the primary colour, drawn at two sevenths of the size passed in.
		 */
		Paint paint = new Paint();
		int x;
		int y;
		int radius;

		public Circle(Context context, int x, int y, int radius) {
			super(context);
			this.x = x;
			this.y = y;
			this.radius = radius;
		}

		@Override
		public void onDraw(Canvas c) {
			paint.setColor(LoginActivity.primaryColor);
			// Integer arithmetic: radius 280 gives 560/7 = 80.
			c.drawCircle(this.x,this.y, (radius*2)/7, paint);
		}
	}

	// Custom arc view
	private class Arc extends View {

		Paint paint = new Paint();
		String chartName;
		int x;
		int y;
		String data;
		int innerCircleRadius;

		public Arc(Context context, String chartName, int x, int y, String data, int innerCircleRadius) {
			super(context);

			this.chartName = chartName;
			this.x = x;
			this.y = y;
			this.data = data;
			this.innerCircleRadius = innerCircleRadius;
		}

		/**
		 * Parses data as "thanked|asked|donated". It draws a wedge and also updates the matching
		 * count label on each draw.
		 */
		@Override
		public void onDraw(Canvas c) {
			// calcRad is three eighths of the container width, and the next scaling makes the arc
			// 17.5 percent larger than that.
			int calcRad = (this.innerCircleRadius*3)/8;

			float degrees = 0;

			String[] nums = this.data.split("\\|");
			int numThanked = Integer.parseInt(nums[0]);
			int numAsked = Integer.parseInt(nums[1]);
			int numDonated = Integer.parseInt(nums[2]);
			int radius = (calcRad*1175)/1000;

			RectF rec = new RectF(this.x - radius, this.y - radius, this.x + radius, this.y + radius);
			paint.setColor(LoginActivity.secondaryColor);

			// Case-insensitive, so "Thanked" and "donated" from getVolunteerCharts both match.
			if("thanked".equalsIgnoreCase(this.chartName)){
				if(numDonated != 0){
					// Integer division. Thanked 3 of donated 8 gives 3*360/8 = 135 degrees; a zero
					// donated count leaves the sweep at 0.
					degrees = (numThanked*360)/numDonated;
				}
				thanked = (TextView) view.findViewById(R.id.thankedCount);
				thanked.setText(numThanked + "/" + numDonated);
				thanked.setTextColor(LoginActivity.primaryTextColor);
			}
			else if("donated".equalsIgnoreCase(this.chartName)){
				if(numAsked != 0){
					// Donated 5 of asked 20 gives 5*360/20 = 90 degrees.
					degrees = (numDonated*360)/numAsked;
				}
				donations = (TextView) view.findViewById(R.id.donatedCount);
				donations.setText(numDonated + "/" + numAsked);
				donations.setTextColor(LoginActivity.primaryTextColor);
			}
			// 270 degrees is the top of the circle in Android canvas angles; the sweep runs
			// clockwise, and useCenter draws a pie wedge.
			c.drawArc(rec, 270, (int)degrees, true, paint);
		}
	}

	public class LogoListener extends BroadcastReceiver {

		public static final String ACTION_LOGO = "dalnelor.intent.action.LOGO";

		@Override
		public void onReceive(Context context, Intent intent) {
			// Stores the Base64 text so a reused view can show the logo again without another
			// broadcast.
			imageData = intent.getStringExtra("omsg");
			byte[] bytes = Base64.decode(imageData, Base64.DEFAULT);
			Bitmap image = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
			icon.setImageBitmap(image);

		}

	}

	public class MyProspectsListener extends BroadcastReceiver {

		public static final String ACTION_MY_PROSPECTS = "dalnelor.intent.action.MY_PROSPECTS";

		@Override
		public void onReceive(Context context, Intent intent) {
			// The first prospects reply ends the dashboard loading state, whatever it contains.
			overlay.setVisibility(View.INVISIBLE);

			// The notification count arrives as text and is parsed here; this toast keeps the text
			// from the toast layout.
			if(Integer.parseInt(User.getUser().newNotificationCount) > 0 && displayNotifToast){
				displayNotifToast = false;

				LayoutInflater inflater = getLayoutInflater(new Bundle());
				View layout = inflater.inflate(R.layout.toast,
						(ViewGroup) view.findViewById(R.id.toastView));
				layout.setBackgroundColor(LoginActivity.primaryColor);
				TextView text = (TextView) layout.findViewById(R.id.toastText);
				text.setTextColor(LoginActivity.primaryTextColor);

				notifToast = new Toast(view.getContext());
				notifToast.setDuration(Toast.LENGTH_LONG);
				notifToast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 0);
				notifToast.setView(layout);
				notifToast.show();
			}

			// Unread files use the secondary colours and fixed text, so the two toasts can be told
			// apart.
			if(Integer.parseInt(User.getUser().unreadFiles) > 0 && displayResToast){
				displayResToast = false;
				LayoutInflater inflater = getLayoutInflater(new Bundle());
				View layout = inflater.inflate(R.layout.toast,
						(ViewGroup) view.findViewById(R.id.toastView));
				layout.setBackgroundColor(LoginActivity.secondaryColor);
				TextView text = (TextView) layout.findViewById(R.id.toastText);
				text.setText("Your manager has posted new file(s)!");
				text.setTextColor(LoginActivity.secondaryTextColor);

				resToast = new Toast(view.getContext());
				resToast.setDuration(Toast.LENGTH_LONG);
				resToast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 0);
				resToast.setView(layout);
				resToast.show();
			}

			// "error" and "timeout" are sentinel replies; anything else is the chart data string.
			boolean hasError = "error".equals(intent
					.getStringExtra("omsg"));
			boolean hasTimeout = "timeout".equals(intent
					.getStringExtra("omsg"));
			if (hasError || hasTimeout) {
				if (hasError) {
					displayError("Oops, looks like this is not working at this time", true);
				} else if (hasTimeout) {
					showSessionTimeoutDialogAndLogout();
				}
			} else {

				// Get return data
				String aResult = intent.getStringExtra("omsg");

				// Draw the charts
				getVolunteerCharts(aResult);

				// Next-action texts are refreshed after every successful prospects broadcast.
				getNextActionView(view);
			}

		}

	}

	public class RankingListener extends BroadcastReceiver {

		public static final String ACTION_GET_RANKING = "dalnelor.intent.action.GET_RANKING";

		@Override
		public void onReceive(Context aContext, Intent anIntent) {

			boolean hasError = "error".equals(anIntent
					.getStringExtra("omsg"));
			boolean hasTimeout = "timeout".equals(anIntent
					.getStringExtra("omsg"));

			// The rank count is read only on success; the short-circuit keeps the list from being
			// touched on error or timeout.
			int rankNum = hasError || hasTimeout ? 0 : User.getCampaignByID(User.getUser().campaignID).campaignRankList.ranks.size();

			if (hasError || hasTimeout || rankNum <= 0) {
				if (hasError) {
					displayError("Oops, looks like this is not working at this time", true);
					overlayCampaignRanking.setVisibility(View.INVISIBLE);
				} else if (hasTimeout) {
					showSessionTimeoutDialogAndLogout();
					overlayCampaignRanking.setVisibility(View.INVISIBLE);
				} else{
					// No ranks: a cleared adapter empties the list, and a non-fatal message
					// explains why.
					ListView listView = (ListView) view.findViewById(R.id.rankingLV);
					adapter = new CampaignRankingAdapter(getActivity(), listView.getWidth());
					adapter.clearData();
					listView.setAdapter(adapter);
					overlayCampaignRanking.setVisibility(View.INVISIBLE);

					displayError("This campaign does not have any ranks", false);
				}
			} else {
				ListView listView = (ListView) view.findViewById(R.id.rankingLV);
				adapter = new CampaignRankingAdapter(getActivity(), listView.getWidth());

				listView.setAdapter(adapter);
				overlayCampaignRanking.setVisibility(View.INVISIBLE);
			}

			// Every path ends with the ranking overlay hidden.
			overlayCampaignRanking.setVisibility(View.INVISIBLE);
		}
	}

	public class ProspectInfoListener extends BroadcastReceiver {

		public static final String ACTION_PROSPECT_INFO = "dalnelor.intent.action.PROSPECT_INFO";

		@Override
		public void onReceive(Context context, Intent intent) {

			// Hides both overlays, because a prospect-info request can follow either loading
			// state.
			overlay.setVisibility(View.GONE);
			overlayCampaignRanking.setVisibility(View.GONE);

			boolean hasError = "error".equals(intent
					.getStringExtra("omsg"));
			boolean hasTimeout = "timeout".equals(intent
					.getStringExtra("omsg"));
			if (hasError || hasTimeout) {
				if (hasError) {
					displayError("Oops, looks like this is not working at this time", true);
				} else if (hasTimeout) {
					showSessionTimeoutDialogAndLogout();
				}
			} else {
				// On success, the prospect screen is opened.
				Intent prosInfoIntent = new Intent(getActivity(), ProspectInfoActivity.class);
				startActivity(prosInfoIntent);
			}
		}

	}

	/**
	 * Click handler shared by the campaign label and the arrow. It shows the campaign list as a
	 * context menu and sends the choice back to the fragment.
	 */
	public class CampaignMenuView extends Activity implements View.OnClickListener
	{
		private ReeherAbstractFragment objFragment;

		public	CampaignMenuView(ReeherAbstractFragment fragment)
		{
			objFragment = fragment;
		}

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			setContentView(R.layout.activity_dashboard);
		}

		/**
		 * Registers the view just long enough to open its context menu, then unregisters it, so
		 * long presses do not open it later.
		 */
		public void onClick(View view) {
			if (activityClicked) {
				registerForContextMenu(view);
				openContextMenu(view);
				unregisterForContextMenu(view);
			}
		}

		/**
		 * Rebuilds the menu on each open, with one item per campaign; the item id is the campaign
		 * ID converted to an int.
		 */
		@Override
		public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
			super.onCreateContextMenu(menu, v, menuInfo);
			CampaignMenuItemListener l = new CampaignMenuItemListener(objFragment);
			menu.clear();
			for (Campaign campaign : User.getUser().campaignList){
				menu.add(Menu.NONE, Integer.valueOf(campaign.campaignID), Menu.NONE, campaign.campaignName)
						.setOnMenuItemClickListener(l);
			}
		}

		public class CampaignMenuItemListener implements MenuItem.OnMenuItemClickListener{
			private ReeherAbstractFragment objFragment;

			public CampaignMenuItemListener(ReeherAbstractFragment fragment){
				objFragment = fragment;
			}

			/**
			 * Maps the item id back to a campaign. It clears that campaign's cached ranking so the
			 * next ranking toggle fetches again, and it updates the label before calling
			 * switchCampaign with true.
			 */
			public boolean onMenuItemClick(MenuItem item) {
				Campaign campaign = User.getCampaignByID(Long.valueOf(item.getItemId()));
				if(campaign != null) {
					User.getUser().campaignID = Long.valueOf(campaign.campaignID);
					User.getCampaignByID(User.getUser().campaignID).campaignRankList = null;
					campaignName.setText(campaign.campaignName);
					VolunteerUtil.switchCampaign(this.objFragment, true);
				}

				// Returns false, so the click is not reported as consumed.
				return false;
			}
		}
	}

}
