/*
 * Tests the dashboard fragment: the thanked and donated charts, the logo, the next-action prompt,
 * the toasts, the ranking view, campaign switching and its error dialogs. dashboard signs Ann in
 * and returns the fragment's view. pick then switches campaign through the name menu, and
 * runServices fetches the new campaign's data. thank edits the server's data directly, so the
 * change shows only after the next fetch. CannedReplyService handles a request with a fixed reply,
 * for reply shapes the server never sends.
 */
package dalnelor.classagent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowViewGroup;

import dalnelor.classagent.utility.SharedPreferencesUtility;

/** The dashboard's charts, logo, next action and toasts; the ranking tab; switching campaign. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {DashboardTest.RealTabHost.class, DashboardTest.RealTabSpec.class})
public class DashboardTest extends AppHost {

    /** Robolectric's TabHost shadow keeps the tabs off the TabWidget, which updateTabs counts: run the real one. */
    @Implements(TabHost.class)
    public static class RealTabHost extends ShadowViewGroup {
    }

    // An empty shadow paired with RealTabHost, so TabSpec also runs its framework code.
    @Implements(TabHost.TabSpec.class)
    public static class RealTabSpec {
    }

    // Set by dashboard(), and read by tabHost and the tests that pause and resume the tab screen.
    private ActivityController<ClassAgentTabActivity> tabs;

    /** Ann signs in; the tab screen opens on her dashboard (Class of 2010 Reunion Fund) and its requests are answered. */
    private View dashboard() throws Exception {
        ActivityController<LoginActivity> login = launch();
        signIn(login, "ann.agent@example.org");
        tabs = next(login.get(), ClassAgentTabActivity.class);
        runServices();
        // The dashboard fragment is registered under the tag "dashboard".
        return tabs.get().getSupportFragmentManager().findFragmentByTag("dashboard").getView();
    }

    /** Opens the campaign name's menu and picks the campaign at index (101, 102, 103, 104, 105). */
    private static void pick(View dashboard, int index) {
        // Tapping the campaign name opens the menu. pick does not run services, so callers run
        // them to load the campaign.
        dashboard.findViewById(R.id.campaignNameLabel).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(index);
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    // Drawing at 320 by 470 lays out the charts so their count texts are set before they are read.
    private static void draw(View view) {
        view.draw(new Canvas(Bitmap.createBitmap(320, 470, Bitmap.Config.ARGB_8888)));
    }

    /** Records a thank-you for the prospect in that campaign, which completes it there. */
    private void thank(String sourceID, int campaignID) {
        // The thank-you is written straight into the server's data with ResultID 0, and no request
        // is made.
        server.data().getAsJsonObject("constituents").getAsJsonObject(sourceID).getAsJsonArray("activities")
                .add(JsonParser.parseString("{\"campaignID\": " + campaignID + ", \"type\": \"Thank You\", \"ResultID\": 0}"));
    }

    private TabHost tabHost() {
        // The framework TabHost under android.R.id.tabhost, which the real shadow leaves with its
        // TabWidget.
        return tabs.get().findViewById(android.R.id.tabhost);
    }

    @Test
    public void dashboardDrawsChartsLogoNextProspectAndToasts() throws Exception {
        View d = dashboard();
        // On a device the logo reply lands once the tab screen is up; signIn answered it before, so it lands now.
        for (Intent reply : new ArrayList<>(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents())) {
            if ("dalnelor.intent.action.LOGO".equals(reply.getAction())) {
                tabs.get().sendBroadcast(reply);
            }
        }
        idle();
        draw(d);
        // 1 of 2 donors thanked, and 2 of 4 prospects donated.
        assertEquals("1/2", text(d, R.id.thankedCount));
        assertEquals("2/4", text(d, R.id.donatedCount));
        // The logo bitmap from the broadcast is 96 px wide.
        assertEquals(96, ((BitmapDrawable) ((ImageView) d.findViewById(R.id.clientLogo)).getDrawable()).getBitmap().getWidth());
        assertEquals("Dana Whitfield", text(d, R.id.nextActionHeader));
        assertEquals("is the next prospect you should focus on", text(d, R.id.nextActionFooter));
        List<Toast> toasts = shadowOf(RuntimeEnvironment.getApplication()).getShownToasts();
        // The notifications toast is shown before the files toast.
        assertEquals("You have new notification(s)!", text(toasts.get(0).getView(), R.id.toastText));
        assertEquals("Your manager has posted new file(s)!", text(toasts.get(1).getView(), R.id.toastText));

        // Tapping the next action fetches Dana's details, selects her as the prospect and starts
        // Prospect Info.
        d.findViewById(R.id.myNextAction).performClick();
        runServices();
        assertEquals(ProspectInfoActivity.class.getName(), shadowOf(tabs.get()).getNextStartedActivity().getComponent().getClassName());
        assertEquals("Dana Whitfield", Entity.getSelectedProspect().name);
    }

    private static void assertBar(View row, String name, String value, int width) {
        assertEquals(name, text(row, R.id.rankingCategory));
        assertEquals(value, text(row, R.id.rankingValue));
        assertEquals(width, row.findViewById(R.id.rankingGraph).getLayoutParams().width);
    }

    @Test
    public void rankingTabListsSegmentsAndBarsOrSaysNoRanks() throws Exception {
        View d = dashboard();
        d.findViewById(R.id.rankingBtn).performClick();
        runServices();
        ListView list = d.findViewById(R.id.rankingLV);
        // populateItems creates the rows. Child 0 is the segment spinner, and the bars start at
        // child 1.
        shadowOf(list).populateItems();
        Spinner segments = (Spinner) list.getChildAt(0);
        assertEquals(3, segments.getAdapter().getCount());
        assertEquals("Participation by class year", segments.getAdapter().getItem(0));
        // The longest bar spans the list's 320 px less its 50 px margin.
        assertBar(list.getChildAt(1), "1998", "50.00%", 270);

        segments.setSelection(1);
        idle();
        shadowOf(list).populateItems();
        // Bars scale to the largest value: 100 / 1250 × 270 = 21.6, which is cut to 21 px.
        assertBar(list.getChildAt(1), "Ann Agent", "$1,250.00", 270);
        assertBar(list.getChildAt(2), "Cora Classic", "$100.00", 21);

        d.findViewById(R.id.activityBtn).performClick();
        // Index 4 is campaign 105, which has no ranks, so an alert shows and the list empties.
        pick(d, 4);
        runServices();
        d.findViewById(R.id.rankingBtn).performClick();
        runServices();
        assertEquals("This campaign does not have any ranks", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertEquals(0, list.getAdapter().getCount());

        // A segment with no ranks ahead of two others: each label still shows its own segment.
        d.findViewById(R.id.activityBtn).performClick();
        pick(d, 0);
        runServices();
        d.findViewById(R.id.rankingBtn).performClick();
        // The first segment in the canned reply is empty. The spinner then starts at Donors, and
        // each bar keeps its own label and format: "L" shows 2 as a plain number, while "D" shows
        // 100 as dollars.
        CannedReplyService.answer(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService(),
                "[{\"options\": [[], [{\"id\": \"Donors\", \"name\": \"Ann Agent\", \"color\": \"#1f4e79\", \"displayType\": \"L\", \"y\": 2}],"
                + " [{\"id\": \"Dollars\", \"name\": \"Cora Classic\", \"color\": \"#f2a900\", \"displayType\": \"D\", \"y\": 100}]]}]");
        idle();
        shadowOf(list).populateItems();
        segments = (Spinner) list.getChildAt(0);
        assertEquals("Donors", segments.getAdapter().getItem(0));
        // As the only bar in its segment, each one spans the full 270 px.
        assertBar(list.getChildAt(1), "Ann Agent", "2", 270);
        segments.setSelection(1);
        idle();
        shadowOf(list).populateItems();
        assertBar(list.getChildAt(1), "Cora Classic", "$100.00", 270);
    }

    @Test
    public void campaignMenuSwitchesCampaignTabsAndNextAction() throws Exception {
        View d = dashboard();
        // Campaign 101 shows three tabs.
        assertEquals(3, tabHost().getTabWidget().getTabCount());
        d.findViewById(R.id.campaignNameLabel).performClick();
        ListView menu = ShadowAlertDialog.getLatestAlertDialog().getListView();
        assertEquals(5, menu.getAdapter().getCount());
        assertEquals("Spring Phonathon 2023", menu.getAdapter().getItem(3).toString());
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);

        // The pick updates the user's campaign and the dashboard at once, before any service runs.
        assertEquals(104L, (long) User.getUser().campaignID);
        assertEquals("Spring Phonathon 2023", text(d, R.id.campaignNameLabel));
        assertEquals(View.VISIBLE, d.findViewById(R.id.campaignCompleteInfo).getVisibility());
        assertEquals(View.GONE, d.findViewById(R.id.myNextAction).getVisibility());
        // Tab 2 is Add Prospects, which is hidden for the completed campaign 104.
        assertEquals(View.GONE, tabHost().getTabWidget().getChildTabViewAt(2).getVisibility());
        runServices();
        // runServices sends the switch, and the server then stores 104 as Ann's campaign.
        assertEquals(104, server.data().getAsJsonObject("users").getAsJsonObject("ann.agent@example.org").get("campaignID").getAsInt());
        draw(d);
        assertEquals("0/2", text(d, R.id.donatedCount));

        pick(d, 2);
        runServices();
        assertEquals(View.VISIBLE, d.findViewById(R.id.myNextAction).getVisibility());
        assertEquals(View.GONE, d.findViewById(R.id.campaignCompleteInfo).getVisibility());
        // In campaign 103 the next action returns, and it names Hana Sato.
        assertEquals("Hana Sato", text(d, R.id.nextActionHeader));
        pick(d, 0);
        assertEquals(3, tabHost().getTabWidget().getTabCount());
        assertEquals(View.VISIBLE, tabHost().getTabWidget().getChildTabViewAt(2).getVisibility());
        // The Add Prospects tab shows again; no second one was added behind it.
        tabHost().setCurrentTab(3);
        assertEquals(0, tabHost().getCurrentTab());
    }

    @Test
    public void nextActionSaysAllDoneOrWelcomesByWhetherAgentsMayAdd() throws Exception {
        // An empty prospect list counts as all complete.
        assertTrue(Entity.areAllProspectsComplete(Arrays.asList()));
        Campaign campaign = new Campaign();
        campaign.allowAgentsToAddProspects = "TRUE";
        // "TRUE" allows agents to add prospects, while a null value does not.
        assertTrue(campaign.canAddAgents());
        campaign.allowAgentsToAddProspects = null;
        assertFalse(campaign.canAddAgents());

        View d = dashboard();
        // Ann's one Athletics Challenge prospect is thanked, then unassigned; agents may not add there.
        thank("C005", 103);
        pick(d, 2);
        runServices();
        // With her only prospect in 103 thanked, Ann sees the all-done prompt.
        assertEquals("You're all done!", text(d, R.id.nextActionHeader));
        assertEquals("Tap here to find more", text(d, R.id.nextActionFooter));
        server.data().getAsJsonObject("constituents").getAsJsonObject("C005").getAsJsonObject("campaigns")
                .getAsJsonObject("103").remove("agent");
        pick(d, 2);
        runServices();
        // With no prospect assigned, the welcome text shows and the arrow is hidden.
        assertEquals(d.getResources().getString(R.string.welcomeText), text(d, R.id.nextActionHeader));
        assertEquals("No Prospects have been added yet", text(d, R.id.nextActionFooter));
        assertEquals(View.INVISIBLE, d.findViewById(R.id.nextActionArrow).getVisibility());

        pick(d, 4);
        runServices();
        draw(d);
        // Campaign 105 has no prospects for Ann, so the chart reads 0/0 and the footer invites her
        // to start. The tap opens Add Prospects.
        assertEquals("0/0", text(d, R.id.donatedCount));
        assertEquals("Tap here to get started", text(d, R.id.nextActionFooter));
        d.findViewById(R.id.myNextAction).performClick();
        assertEquals("add prospects", tabHost().getCurrentTabTag());
    }

    @Test
    public void allDoneTapOpensAddProspectsOnlyWhereTheTabExists() throws Exception {
        View d = dashboard();
        // Ann's one Athletics Challenge prospect (agents may not add) and her one Annual Fund prospect are thanked.
        thank("C005", 103);
        thank("C001", 102);
        // In 103 agents may not add, so the tab is hidden and tapping the all-done prompt leaves
        // the dashboard current.
        pick(d, 2);
        runServices();
        assertEquals(View.GONE, tabHost().getTabWidget().getChildTabViewAt(2).getVisibility());
        assertEquals("Tap here to find more", text(d, R.id.nextActionFooter));
        d.findViewById(R.id.myNextAction).performClick();
        assertEquals("dashboard", tabHost().getCurrentTabTag());

        // Campaign 102 has the tab, so the same prompt opens Add Prospects.
        pick(d, 1);
        runServices();
        assertEquals("Tap here to find more", text(d, R.id.nextActionFooter));
        d.findViewById(R.id.myNextAction).performClick();
        assertEquals("add prospects", tabHost().getCurrentTabTag());
    }

    private static void assertDialog(String title, String message) {
        // The dialog is dismissed after the checks, so each call reads the dialog of the step just
        // run.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(title, shadowOf(dialog).getTitle().toString());
        assertEquals(message, shadowOf(dialog).getMessage().toString());
        dialog.dismiss();
    }

    @Test
    public void chartAndRankingRepliesShowTimeoutAndErrorDialogs() throws Exception {
        View d = dashboard();
        String timeout = "You have been inactive for over 30 minutes. Please login again.";
        String oops = "Oops, looks like this is not working at this time";
        // The session is gone: the server answers ["session timeout"].
        SharedPreferencesUtility.getEncryptedSharedPreferences().edit().putString("userLoginCookie", "").commit();
        // Pausing and resuming refetches the chart data, which gets the timeout dialog.
        tabs.pause().resume();
        runServices();
        assertDialog("Timeout", timeout);
        d.findViewById(R.id.rankingBtn).performClick();
        runServices();
        assertDialog("Timeout", timeout);
        // After the failed ranking request, the ranking overlay stays hidden.
        assertEquals(View.INVISIBLE, d.findViewById(R.id.overlayCampaignRanking).getVisibility());

        // With the server stopped, requests fail to connect and show the generic Error dialog
        // instead of Timeout.
        server.stop();
        d.findViewById(R.id.activityBtn).performClick();
        d.findViewById(R.id.rankingBtn).performClick();
        runServices();
        assertDialog("Error", oops);
        tabs.pause().resume();
        runServices();
        assertDialog("Error", oops);
    }

    // Stands in for the server's getMyConstituentList reply, with graphData shapes the stand-in never sends.
    public static class CannedReplyService extends AppWebService {
        /**
         * Static, so answer can set it before the framework builds the service instance.
         */
        static String reply;

        /**
         * Returns the fixed reply for any request, so no connection is made.
         */
        @Override
        protected String getJSONFromServer(String url, String body, String action, String token) {
            return reply;
        }

        /** Handles the request as the app's service does, with the given reply from the server. */
        static void answer(Intent request, String reply) {
            // The request runs through the same onHandleIntent as the app's service, so it yields
            // the same broadcast the app would get.
            CannedReplyService.reply = reply;
            Robolectric.buildService(CannedReplyService.class, request).create().get().onHandleIntent(request);
        }
    }

    private static String chartPayload(String graphData) {
        // The graphData is wrapped in an otherwise empty getMyConstituentList reply. The returned
        // value is the omsg of the newest broadcast, "completed|total|gift".
        CannedReplyService.answer(new Intent().putExtra("imsg", "action=getMyConstituentList|||||getMyConstituentList"),
                "[{\"constituentList\": [], \"graphData\": " + graphData + "}]");
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        return sent.get(sent.size() - 1).getStringExtra("omsg");
    }

    @Test
    public void chartPayloadFallsBackOnMissingCounts() {
        // An empty graphData gives zeros, and a missing completedCount alone falls back to 0.
        assertEquals("0|0|0", chartPayload("[]"));
        assertEquals("4|9|5", chartPayload("[{\"completedCount\": 4, \"totalCount\": 9, \"giftCount\": 5}]"));
        assertEquals("0|9|5", chartPayload("[{\"totalCount\": 9, \"giftCount\": 5}]"));
    }
}
