/*
 * Robolectric tests for the My Prospects tab, the Prospect Info screen and its contact buttons,
 * removing a prospect, and Entity's outcome rules. myProspects() writes the user's campaign into
 * the server data, signs in and switches the tab host to tab 1. open() taps a row and returns the
 * ProspectInfoActivity that tap started. shown() flattens a view tree into its visible texts
 * joined by '|', so one string can be compared against a whole layout. started() takes the next
 * started activity off the queue, and the dialog helpers read the latest dialog, so calls must
 * follow each test's order of actions.
 */
package dalnelor.classagent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.google.gson.Gson;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import dalnelor.classagent.utility.SharedPreferencesUtility;

/** My Prospects, Prospect Info, contacting a prospect, removing one. */
@RunWith(RobolectricTestRunner.class)
public class ProspectsTest extends AppHost {

    /** Signs the agent in to the given campaign and opens the My Prospects tab. */
    private ActivityController<ClassAgentTabActivity> myProspects(String email, long campaignID) throws Exception {
        // Written before sign-in, so the session starts on this campaign.
        server.data().getAsJsonObject("users").getAsJsonObject(email).addProperty("campaignID", campaignID);
        ActivityController<LoginActivity> login = launch();
        signIn(login, email);
        ActivityController<ClassAgentTabActivity> tabs = next(login.get(), ClassAgentTabActivity.class);
        // Answers the tab screen's start-up requests before tab 1 is selected.
        runServices();
        ((TabHost) tabs.get().findViewById(android.R.id.tabhost)).setCurrentTab(1);
        // A second run after switching tabs, so the prospect tab's requests are answered before
        // its list is read.
        runServices();
        return tabs;
    }

    private static ListView list(Activity tabs) {
        return tabs.findViewById(R.id.myProspectsListview);
    }

    private static ActivityController<ProspectInfoActivity> open(Activity tabs, int row) {
        shadowOf(list(tabs)).performItemClick(row);
        // The row tap sends a request, which is answered before the started activity is fetched.
        runServices();
        return next(tabs, ProspectInfoActivity.class);
    }

    /** The texts of the visible TextViews in v, each followed by "|". */
    private static String shown(View v) {
        // Checks only this view's own visibility. Hidden children are dropped as the recursion
        // reaches them, so a hidden subtree adds nothing.
        if (v.getVisibility() != View.VISIBLE) {
            return "";
        }
        // Each visible TextView adds its text plus '|', even when the text is empty. That is why
        // an empty field appears as '||', as in "Contact||".
        StringBuilder sb = new StringBuilder(v instanceof TextView ? ((TextView) v).getText() + "|" : "");
        // The instanceof check keeps plain views out of the loop. Children are visited in order,
        // depth first.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            sb.append(shown(((ViewGroup) v).getChildAt(i)));
        }
        return sb.toString();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static Intent started(Activity a) {
        // getNextStartedActivity removes the intent from the queue, so each call returns the next
        // one, or null when none is left.
        return shadowOf(a).getNextStartedActivity();
    }

    private static AlertDialog dialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static String items() {
        // Arrays.toString gives "[a, b, Cancel]" from the list dialog's item labels.
        return Arrays.toString(shadowOf(dialog()).getItems());
    }

    private static void click(View v) {
        v.performClick();
        idle();
    }

    private static void press(int button) {
        dialog().getButton(button).performClick();
        idle();
    }

    /** Picks an item of the latest list dialog; returns the number put in the dialer, or null. */
    private static String dialed(Activity a, int item) {
        shadowOf(dialog()).clickOnItem(item);
        Intent dial = started(a);
        // The item's handler has run. A null intent means the item started nothing; otherwise the
        // part after the scheme is the dialed number.
        return dial == null ? null : dial.getData().getSchemeSpecificPart();
    }

    @Test
    public void myProspectsListsTheAgentsProspectsAndOpensProspectInfo() throws Exception {
        ClassAgentTabActivity tabs = myProspects("ann.agent@example.org", 101).get();
        // The header count is the number of prospects for this user in campaign 101.
        assertEquals("My Prospects (4)", text(tabs, R.id.myProspectsHeaderTitle));
        // Checks only the first row and the name of the second. The first prospect has never been
        // contacted, so every status reads as unset.
        assertTrue(shown(list(tabs)).startsWith("Dana Whitfield|What's Next: Make first contact|Donation Status: Not reported|"
                + "Last Contact: Never|Elliot Park|"));

        ProspectInfoActivity info = open(tabs, 1).get();
        assertEquals("Elliot Park", text(info, R.id.prospectName));
        assertEquals("Recontact on 02/01/2024", text(info, R.id.nextAction));
    }

    @Test
    public void rowTapFollowsTheCampaignPickedOnTheDashboard() throws Exception {
        ActivityController<ClassAgentTabActivity> tabs = myProspects("ann.agent@example.org", 101);
        TabHost host = tabs.get().findViewById(android.R.id.tabhost);
        host.setCurrentTab(0);
        runServices();
        tabs.get().findViewById(R.id.campaignNameLabel).performClick();
        shadowOf(dialog()).clickOnItem(3); // Spring Phonathon 2023, no longer active
        runServices();
        host.setCurrentTab(1);
        runServices();
        shadowOf(list(tabs.get())).performItemClick(0);
        assertEquals("No more actions for prospects in completed campaign \u2713", ShadowToast.getTextOfLatestToast());
        // The tap follows the completed campaign picked on the dashboard, not the one set at
        // sign-in: it shows the toast and sends no request.
        assertNull(shadowOf(tabs.get()).getNextStartedService());
    }

    @Test
    @Config(qualifiers = "h1200dp")
    public void prospectInfoShowsFieldsLatestActivityAndGivingHistory() throws Exception {
        ProspectInfoActivity info = open(myProspects("ann.agent@example.org", 101).get(), 2).get();
        ViewGroup lv = info.findViewById(R.id.prospectInfoListView);
        assertEquals("Prospect Info|Class Year|2010|Major|Economics|Preferred contact|Text|Latest Activity|"
                + "Outcome|01/20/2024|Result|will donate|Event|Going|Email|01/12/2024|Contact||"
                + "Giving History|FY 2020|$500.00|FY 2022|$750.00|", shown(lv));

        // The largest gift's bar takes three quarters of the list's width, the other one its share.
        View bar2020 = lv.getChildAt(8).findViewById(R.id.prospectInfoGivingHistoryGraph);
        View bar2022 = lv.getChildAt(9).findViewById(R.id.prospectInfoGivingHistoryGraph);
        assertEquals(lv.getWidth() * 3 / 4, bar2022.getLayoutParams().width);
        // Worked example: for an 800 px list the larger bar is 800*3/4 = 600 and the smaller is
        // 600*500/750 = 400. Both expectations use integer arithmetic in that order.
        assertEquals(lv.getWidth() * 3 / 4 * 500 / 750, bar2020.getLayoutParams().width);

        // Latest-activity rows open their details. The outcome row lists method, amount and notes;
        // the e-mail row lists only notes.
        click(lv.getChildAt(5));
        assertEquals("Activity Details", shadowOf(dialog()).getTitle().toString());
        assertEquals("Donation method: Online\nDonation amount: $250.00\nNotes: Pledged online.", shadowOf(dialog()).getMessage().toString());
        click(lv.getChildAt(6));
        assertEquals("Notes: Sent the reunion letter.", shadowOf(dialog()).getMessage().toString());
    }

    @Test
    public void contactByCallTextEmailAndCallScript() throws Exception {
        ProspectInfoActivity info = open(myProspects("ann.agent@example.org", 101).get(), 0).get();

        click(info.findViewById(R.id.infoCallBtn));
        assertEquals("Call Dana Whitfield", shadowOf(dialog()).getTitle().toString());
        // Item 0 is the primary phone and item 1 the mobile. After dialing, the report screen
        // starts with contact type Phone.
        assertEquals("555-0101", dialed(info, 1));
        assertEquals(ContactReportActivity.class.getName(), started(info).getComponent().getClassName());
        assertEquals("Phone", ContactReportActivity.contactType);

        click(info.findViewById(R.id.infoTextBtn));
        runServices();
        Intent sms = started(info);
        // The text goes to the mobile number through the smsto scheme.
        assertEquals("smsto:555-0101", sms.getDataString());
        assertTrue(sms.getStringExtra("sms_body").startsWith("Hi Dana, it's Ann Agent from Dalnelor College."));

        click(info.findViewById(R.id.infoEmailBtn));
        runServices();
        // The e-mail is wrapped in a chooser, and the inner intent carries the address and
        // subject.
        Intent email = started(info).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("dana.whitfield@example.net", email.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertEquals("See you at Reunion Weekend, Dana?", email.getStringExtra(Intent.EXTRA_SUBJECT));

        click(info.findViewById(R.id.callScriptBtn));
        runServices();
        assertEquals("Call Script", shadowOf(dialog()).getTitle().toString());
        assertTrue(shadowOf(dialog()).getMessage().toString().startsWith("Hi Dana! It's Ann Agent, Class of 2010 reunion volunteer."));
    }

    @Test
    public void oldWorkflowRowButtonsContactFromMyProspects() throws Exception {
        // This user sees the row-button layout with "Next Action" instead of the Prospect Info
        // workflow.
        ClassAgentTabActivity tabs = myProspects("cora.classic@example.org", 101).get();
        View jade = list(tabs).getChildAt(0);
        assertTrue(shown(jade).startsWith("Jade Liu|Next Action: make first contact|Last Contact: Never|"));
        // Kofi will donate (result code 1): no contact buttons.
        assertEquals(View.GONE, list(tabs).getChildAt(1).findViewById(R.id.prospectCallBtn).getVisibility());

        click(jade.findViewById(R.id.prospectCallBtn));
        // Primary phone comes before mobile, then Cancel.
        assertEquals("[Primary phone (555-0207), Mobile phone (555-0107), Cancel]", items());
        assertEquals("555-0207", dialed(tabs, 0));

        click(jade.findViewById(R.id.prospectTextBtn));
        Intent sms = started(tabs);
        assertEquals("smsto:555-0107", sms.getDataString());
        assertTrue(sms.getStringExtra("sms_body").startsWith("Hi Jade, it's Cora Classic"));

        click(jade.findViewById(R.id.prospectEmailBtn));
        Intent email = started(tabs).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("See you at Reunion Weekend, Jade?", email.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    @Test
    public void removeProspectAsksThenDropsItFromMyProspects() throws Exception {
        ActivityController<ClassAgentTabActivity> tabs = myProspects("cora.classic@example.org", 101);
        ActivityController<ProspectInfoActivity> info = open(tabs.get(), 1);
        // Paused while the info screen is on top, so the later resume reloads the list.
        tabs.pause();
        click(info.get().findViewById(R.id.removeUserBtn));
        assertEquals("Are you sure you want to remove this prospect?", shadowOf(dialog()).getMessage().toString());
        // Cancel leaves the info screen open.
        press(AlertDialog.BUTTON_NEGATIVE);
        assertFalse(info.get().isFinishing());

        click(info.get().findViewById(R.id.removeUserBtn));
        press(AlertDialog.BUTTON_POSITIVE);
        assertTrue(info.get().isFinishing());
        info.pause().stop().destroy();
        // Once the info screen is torn down and the tabs resume, the reloaded list has gone from
        // two prospects to one.
        tabs.resume();
        runServices();
        assertEquals("My Prospects (1)", text(tabs.get(), R.id.myProspectsHeaderTitle));
        assertEquals(1, list(tabs.get()).getAdapter().getCount());
        assertTrue(shown(list(tabs.get())).startsWith("Jade Liu|"));
    }

    @Test
    public void phoneListOrderAndWhatEachItemDials() throws Exception {
        // The second prospect's e-mail is emptied before sign-in, which greys that prospect's
        // e-mail button.
        server.data().getAsJsonObject("constituents").getAsJsonObject("C002").addProperty("email", "");
        ActivityController<ClassAgentTabActivity> tabs = myProspects("ann.agent@example.org", 101);
        ProspectInfoActivity dana = open(tabs.get(), 0).get();
        click(dana.findViewById(R.id.infoCallBtn));
        assertEquals("555-0201", dialed(dana, 0));
        // Takes the report-screen intent off the queue, so the next dialed() sees only what Cancel
        // starts.
        started(dana);
        // Item 2 is Cancel and starts nothing.
        assertNull(dialed(dana, 2));

        // Elliot has no primary phone ("n/a") and an empty email: mobile only, email greyed.
        ProspectInfoActivity elliot = open(tabs.get(), 1).get();
        click(elliot.findViewById(R.id.infoCallBtn));
        assertEquals("[Mobile phone (555-0102), Cancel]", items());
        assertEquals("555-0102", dialed(elliot, 0));
        assertTrue(elliot.findViewById(R.id.infoTextBtn).hasOnClickListeners());
        // hasOnClickListeners tells an active contact button from a greyed one.
        assertFalse(elliot.findViewById(R.id.infoEmailBtn).hasOnClickListeners());

        // Gus has no mobile: primary only, text greyed.
        ProspectInfoActivity gus = open(tabs.get(), 3).get();
        click(gus.findViewById(R.id.infoCallBtn));
        assertEquals("[Primary phone (555-0204), Cancel]", items());
        assertEquals("555-0204", dialed(gus, 0));
        assertFalse(gus.findViewById(R.id.infoTextBtn).hasOnClickListeners());
        assertTrue(gus.findViewById(R.id.infoEmailBtn).hasOnClickListeners());
    }

    @Test
    public void outcomeRulesLookOnlyAtTheSelectedCampaign() {
        // Activity 1 is an outcome in another campaign, 2 is not an outcome, 3 is typed lowercase
        // "outcome" in 101, and 4 is a later 101 outcome with ResultID 3.
        Entity.setSelectedProspect(new Gson().fromJson("{'activitiesJSON': ["
                + "{'ActivityID': '1', 'type': 'Outcome', 'campaignID': 104, 'ResultID': 3, 'donationAmount': ''},"
                + "{'ActivityID': '2', 'type': 'Phone', 'campaignID': 101},"
                + "{'ActivityID': '3', 'type': 'outcome', 'campaignID': 101, 'ResultID': 1, 'donationAmount': '$1,250.00'},"
                + "{'ActivityID': '4', 'type': 'Outcome', 'campaignID': 101, 'ResultID': 3, 'donationAmount': ''}]}", Entity.class));
        User.getUser().campaignID = 101L;
        // For campaign 101, activity 3 is picked over activity 4, even with its lowercase type.
        // The amount loses its '$' but keeps the comma.
        Entity.checkForOutcome();
        assertTrue(Entity.hasDonationStatusReported);
        assertEquals("3", Entity.outcomeActivityID);
        assertEquals("1,250.00", Entity.outcomeDonationAmount);
        assertEquals(Integer.valueOf(1), Entity.outcomeDonationStatusID);
        assertTrue(Entity.hasActivityForSelectedCampaign());

        User.getUser().campaignID = 104L;
        // Campaign 104 picks its only outcome, activity 1.
        Entity.checkForOutcome();
        assertEquals("1", Entity.outcomeActivityID);

        User.getUser().campaignID = 102L;
        // Campaign 102 has no activity at all, so the fields set by the earlier calls are cleared.
        Entity.checkForOutcome();
        assertFalse(Entity.hasDonationStatusReported);
        assertNull(Entity.outcomeActivityID);
        assertFalse(Entity.hasActivityForSelectedCampaign());
    }

    @Test
    public void myProspectsEmptyInactiveErrorAndTimeout() throws Exception {
        ClassAgentTabActivity empty = myProspects("ann.agent@example.org", 105).get();
        assertEquals("My Prospects (0)", text(empty, R.id.myProspectsHeaderTitle));
        // The empty list shows a single row with three text views: the message and two empty ones,
        // giving "...prospects|||".
        assertEquals("You have no assigned prospects|||", shown(list(empty)));

        ClassAgentTabActivity inactive = myProspects("ann.agent@example.org", 104).get();
        shadowOf(list(inactive)).performItemClick(0);
        assertEquals("No more actions for prospects in completed campaign \u2713", ShadowToast.getTextOfLatestToast());

        // Dana has left the campaign: the server answers [""] and the app shows its error.
        ClassAgentTabActivity tabs = myProspects("ann.agent@example.org", 101).get();
        // Removed after the list loaded, so the row can still be tapped.
        server.data().getAsJsonObject("constituents").getAsJsonObject("C001").getAsJsonObject("campaigns").remove("101");
        shadowOf(list(tabs)).performItemClick(0);
        runServices();
        assertEquals("Oops, looks like this is not working at this time", shadowOf(dialog()).getMessage().toString());

        // The session the app holds has ended: the timeout dialog, then logout.
        SharedPreferencesUtility.getEncryptedSharedPreferences().edit().putString("userLoginCookie", ";JSESSIONID=ENDED").commit();
        shadowOf(list(tabs)).performItemClick(1);
        runServices();
        assertEquals("Timeout", shadowOf(dialog()).getTitle().toString());
        press(AlertDialog.BUTTON_POSITIVE);
        // After OK, the tab screen finishes.
        assertTrue(tabs.isFinishing());
    }
}
