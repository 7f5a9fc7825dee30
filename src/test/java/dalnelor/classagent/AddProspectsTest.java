/*
 * Tests the Add Prospects tab end to end under Robolectric. Each test signs an agent in through
 * addProspectsTab, then taps rows, searches and answers dialogs. Requests the app queues for
 * AppWebService reach the server only when runServices runs them, so every action that talks to
 * the server is followed by runServices before its result is checked. A screen the app starts is
 * built with next only after the screen that started it is paused. The row, header and counter
 * helpers turn shown text into plain strings, so one assertEquals can cover several views.
 */
package dalnelor.classagent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** The Add Prospects tab, search, View All, paging and adding a prospect. */
@RunWith(RobolectricTestRunner.class)
public class AddProspectsTest extends AppHost {

    @Test
    public void addingRecommendedProspectPutsItInMyProspects() throws Exception {
        // The helper returns with the recommended list already fetched, so the list can be checked
        // without further service runs.
        ActivityController<ClassAgentTabActivity> tabs = addProspectsTab("ann.agent@example.org");
        ListView list = tabs.get().findViewById(R.id.addProspectsLV);
        // The server's data gives this agent seven recommended prospects.
        assertEquals(7, list.getAdapter().getCount());
        // row joins name, display field and assignee with "|", so this checks all three TextViews
        // of the first row at once.
        assertEquals("Alumnus 06|Class Year: 2010|Assigned to: Unassigned", row(list, 0));

        // The tap queues a request, and runServices answers it before Prospect Info is built from
        // the started intent.
        shadowOf(list).performItemClick(0);
        runServices();
        // Pausing the tabs first follows the device order, where the launching activity pauses
        // before the new one starts.
        tabs.pause();
        ActivityController<ProspectInfoActivity> info = next(tabs.get(), ProspectInfoActivity.class);
        // For this unassigned prospect the screen hides Report Outcome and offers Add instead.
        assertEquals(View.GONE, info.get().findViewById(R.id.reportOutcomeBtn).getVisibility());
        info.get().findViewById(R.id.addProspectBtn).performClick();
        runServices();
        // The reply to the add request brings up this confirmation, named after the prospect.
        AlertDialog added = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Alumnus 06 was added to your prospects", shadowOf(added).getMessage().toString());
        // idle runs the work the OK click posts, and only then does Prospect Info report that it
        // is finishing.
        added.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(info.get().isFinishing());

        // Returning to the tabs resumes them. runServices answers whatever requests the resume
        // queued before the tab is switched, so My Prospects reads fresh data.
        info.pause();
        tabs.resume();
        runServices();
        ((TabHost) tabs.get().findViewById(android.R.id.tabhost)).setCurrentTabByTag("my prospects");
        runServices();
        // The agent started with four prospects, so the count is now five, and the added one is
        // listed first.
        assertEquals("My Prospects (5)", ((TextView) tabs.get().findViewById(R.id.myProspectsHeaderTitle)).getText().toString());
        ListView mine = tabs.get().findViewById(R.id.myProspectsListview);
        View first = mine.getAdapter().getView(0, null, mine);
        assertEquals("Alumnus 06", ((TextView) first.findViewById(R.id.prospectName)).getText().toString());
    }

    @Test
    public void searchPagesPastFiftyMatchesAndSearchesAgain() throws Exception {
        // Searching from the tab opens AllProspectsActivity with the typed term, and the first
        // page holds 50 matches.
        ActivityController<ClassAgentTabActivity> tabs = addProspectsTab("ann.agent@example.org");
        ((EditText) tabs.get().findViewById(R.id.searchAllProspects)).setText("alumnus");
        tabs.get().findViewById(R.id.searchAllImg).performClick();
        tabs.pause();
        AllProspectsActivity all = next(tabs.get(), AllProspectsActivity.class).get();
        runServices();
        assertEquals("Search by Name", header(all));
        assertEquals("50 Prospects", counter(all));

        ListView list = all.findViewById(R.id.allProspectsLV);
        // Scrolling to row 40 of the 50 loaded makes the screen queue the next page. peek reads
        // that request without taking it off the queue, so the runServices below still delivers
        // it.
        list.setSelection(40);
        idle();
        String page = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService().getStringExtra("imsg");
        // The page request asks for rows 50 to 99 under the pagination action, which follows the
        // "|||||" separator. The whole request is the failure message.
        assertTrue(page, page.contains("startIndex=50") && page.contains("endIndex=99") && page.endsWith("|||||pagination"));
        runServices();
        // The server has 60 matches, so the second page adds 10 rows and index 59 is the last.
        assertEquals("60 Prospects", counter(all));
        assertEquals("Alumnus 60|Class Year: 2014|Assigned to: Unassigned", row(list, 59));

        // A new search from this screen shows its own results only, by the button or the keyboard.
        EditText search = all.findViewById(R.id.searchAllProspects2);
        // No prospect matches "zzz", so the counter shows the empty-result text instead of a
        // number.
        search.setText("zzz");
        all.findViewById(R.id.searchAllImg2).performClick();
        runServices();
        assertEquals("No results found", counter(all));
        // An empty search sent through the keyboard's search action goes back to a first page of
        // 50.
        search.setText("");
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        runServices();
        assertEquals("50 Prospects", counter(all));
    }

    @Test
    public void viewAllListsEveryoneAndAssignedProspectOffersNoAdd() throws Exception {
        ActivityController<ClassAgentTabActivity> tabs = addProspectsTab("ann.agent@example.org");
        // View All opens the same activity as a search, but with its own header and no search box.
        tabs.get().findViewById(R.id.viewAllBtn).performClick();
        tabs.pause();
        ActivityController<AllProspectsActivity> all = next(tabs.get(), AllProspectsActivity.class);
        runServices();
        assertEquals("View All", header(all.get()));
        assertEquals(View.GONE, all.get().findViewById(R.id.searchAllProspects2).getVisibility());
        ListView list = all.get().findViewById(R.id.allProspectsLV);
        // Selecting row 45 fetches the next page, and the 68 prospects are all loaded after one
        // more reply.
        list.setSelection(45);
        runServices();
        assertEquals("68 Prospects", counter(all.get()));
        // Row 60 is already assigned to Ann, unlike the recommended rows.
        assertEquals("Dana Whitfield|Class Year: 2010|Assigned to: Ann Agent", row(list, 60));

        shadowOf(list).performItemClick(60);
        runServices();
        all.pause();
        ProspectInfoActivity info = next(all.get(), ProspectInfoActivity.class).get();
        assertEquals("Dana Whitfield", ((TextView) info.findViewById(R.id.prospectName)).getText().toString());
        // Add is hidden for a prospect who is already assigned.
        assertEquals(View.GONE, info.findViewById(R.id.addProspectBtn).getVisibility());
    }

    @Test
    public void tabOnlyForActiveCampaignThatLetsAgentsAdd() throws Exception {
        // The campaign is set on the server before sign-in. DashboardTest uses 103 as the campaign
        // where agents may not add, and 104 as the completed one. In both, asking for the Add
        // Prospects tab leaves the dashboard current.
        for (int campaign : new int[] {103, 104}) {
            server.data().getAsJsonObject("users").getAsJsonObject("ann.agent@example.org").addProperty("campaignID", campaign);
            ActivityController<LoginActivity> login = launch();
            signIn(login, "ann.agent@example.org");
            TabHost host = next(login.get(), ClassAgentTabActivity.class).get().findViewById(android.R.id.tabhost);
            host.setCurrentTabByTag("add prospects");
            assertEquals("dashboard", host.getCurrentTabTag());
        }
    }

    @Test
    public void errorAndTimeoutRepliesAreShown() throws Exception {
        ActivityController<ClassAgentTabActivity> tabs = addProspectsTab("ann.agent@example.org");
        ListView list = tabs.get().findViewById(R.id.addProspectsLV);
        shadowOf(list).performItemClick(0);
        runServices();
        tabs.pause();
        ProspectInfoActivity info = next(tabs.get(), ProspectInfoActivity.class).get();

        // With campaign 101 gone from the server's data, the add request fails and the generic
        // error text is shown.
        server.data().getAsJsonObject("campaigns").remove("101");
        info.findViewById(R.id.addProspectBtn).performClick();
        runServices();
        assertEquals("Oops, looks like this is not working at this time",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        // The session ends on the server; the next reply is ["session timeout"].
        RuntimeEnvironment.getApplication().startService(new Intent(RuntimeEnvironment.getApplication(), AppWebService.class)
                .putExtra("imsg", "action=logout|||||logout"));
        runServices();
        info.findViewById(R.id.addProspectBtn).performClick();
        runServices();
        AlertDialog timeout = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Timeout", shadowOf(timeout).getTitle().toString());
        // Confirming the timeout finishes Prospect Info and queues a logout request.
        // getNextStartedService takes that request off the queue to check its action.
        timeout.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(info.isFinishing());
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getStringExtra("imsg").endsWith("|||||logout"));
    }

    /** Signs the agent in and opens the Add Prospects tab with its recommended list loaded. */
    private ActivityController<ClassAgentTabActivity> addProspectsTab(String email) throws Exception {
        // Sign-in queues the first data requests of the tab screen, and the first runServices
        // answers them.
        ActivityController<LoginActivity> login = launch();
        signIn(login, email);
        ActivityController<ClassAgentTabActivity> tabs = next(login.get(), ClassAgentTabActivity.class);
        runServices();
        ((TabHost) tabs.get().findViewById(android.R.id.tabhost)).setCurrentTabByTag("add prospects");
        runServices();
        return tabs;
    }

    /**
     * getView with a null convertView inflates a fresh row, so it reads the adapter's data even
     * for rows that were never laid out.
     */
    private static String row(ListView list, int position) {
        View row = list.getAdapter().getView(position, null, list);
        return ((TextView) row.findViewById(R.id.prospectNameAdd)).getText() + "|"
                + ((TextView) row.findViewById(R.id.commonDisplayField)).getText() + "|"
                + ((TextView) row.findViewById(R.id.assignedTo)).getText();
    }

    /**
     * The header title tells a name search ("Search by Name") from View All ("View All").
     */
    private static String header(AllProspectsActivity all) {
        return ((TextView) all.findViewById(R.id.viewAllProspectsHeaderTitle)).getText().toString();
    }

    /**
     * Shows either "N Prospects" for the rows loaded so far, or "No results found".
     */
    private static String counter(AllProspectsActivity all) {
        return ((TextView) all.findViewById(R.id.resultCounter)).getText().toString();
    }
}
