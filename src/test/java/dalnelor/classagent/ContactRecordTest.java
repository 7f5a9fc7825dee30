/*
 * Tests the Prospect Info flows that record a contact: log activity, report outcome, the contact
 * report wizard and Say Thanks, plus the StringUtil rules they rest on. The fields carry
 * controllers from one helper to the next. signInTo sets tabs, tapProspect sets info, and opened
 * sets screen, so a test calls them in that order before replyWhileAway or back. Each flow is
 * checked from both sides: stored reads the newest activity in the server's data, and
 * latestActivity, text and selected read what the app shows.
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
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TextView;

import com.google.gson.JsonArray;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Log activity, report outcome, the contact report wizard, say thanks; and the rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class ContactRecordTest extends AppHost {
    /**
     * Today's date in the app's month/day/year form. A newly recorded activity shows this date in
     * Latest Activity.
     */
    private static final String TODAY = LocalDate.now().format(DateTimeFormatter.ofPattern("MM/dd/yyyy"));
    /**
     * Set by signInTo and resumed when a test returns from Prospect Info.
     */
    private ActivityController<ClassAgentTabActivity> tabs;
    /**
     * Set by tapProspect; opened, back and the Latest Activity reader all use it.
     */
    private ActivityController<ProspectInfoActivity> info;
    /**
     * The screen last opened from Prospect Info, which replyWhileAway pauses and resumes.
     */
    private ActivityController<? extends Activity> screen;

    private void signInTo(String email) throws Exception {
        ActivityController<LoginActivity> login = launch();
        signIn(login, email);
        tabs = next(login.get(), ClassAgentTabActivity.class);
        runServices();
    }

    /**
     * Each tab's fragment is registered under the same tag as the tab, so the tag finds both.
     */
    private View tab(String tag) {
        ((TabHost) tabs.get().findViewById(android.R.id.tabhost)).setCurrentTabByTag(tag);
        runServices();
        return tabs.get().getSupportFragmentManager().findFragmentByTag(tag).getView();
    }

    /** Taps the prospect's row on My Prospects, as the app opens Prospect Info. */
    private ProspectInfoActivity tapProspect(String name) {
        // Every row whose name matches gets clicked, since the loop does not stop at the first
        // match. If none matches, no click is made.
        ListView list = tab("my prospects").findViewById(R.id.myProspectsListview);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (name.equals(((TextView) row.findViewById(R.id.prospectName)).getText().toString())) {
                list.performItemClick(row, i, i);
            }
        }
        // runServices answers the request that the tap queued before Prospect Info is built.
        runServices();
        tabs.pause();
        info = next(tabs.get(), ProspectInfoActivity.class);
        return info.get();
    }

    private ProspectInfoActivity open(String email, String name) throws Exception {
        signInTo(email);
        return tapProspect(name);
    }

    /** Prospect Info pauses and the screen it opened starts. */
    private <T extends Activity> T opened(Class<T> type) {
        // Prospect Info is paused before the screen it started is built, as it would be on a
        // device.
        info.pause();
        ActivityController<T> opened = next(info.get(), type);
        screen = opened;
        return opened.get();
    }

    /** The user leaves the screen before the reply arrives, and comes back. */
    private void replyWhileAway() {
        // The reply is delivered while the screen is paused. The test then checks that the screen
        // handles the reply once it resumes.
        screen.pause();
        runServices();
        screen.resume();
    }

    private ReportOutcomeActivity outcome() {
        // tap already idles, so the start intent is recorded by the time opened reads it.
        tap(info.get(), R.id.reportOutcomeBtn);
        return opened(ReportOutcomeActivity.class);
    }

    /** Back on Prospect Info, which refreshes when a contact was recorded. */
    private void back() {
        // Resuming queues the refresh, and runServices answers it so the new activity and next
        // action are shown.
        info.resume();
        runServices();
    }

    /**
     * idle runs what the click posts, such as dialogs and started intents.
     */
    private static void tap(Activity a, int id) {
        a.findViewById(id).performClick();
        idle();
    }

    private static void type(Activity a, int id, String text) {
        ((TextView) a.findViewById(id)).setText(text);
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * idle lets the spinner's selection listener run before the next step reads or submits.
     */
    private static void select(Activity a, int id, int position) {
        ((Spinner) a.findViewById(id)).setSelection(position);
        idle();
    }

    private static String selected(Activity a, int id) {
        // String.valueOf turns an empty selection into the text "null" instead of throwing.
        return String.valueOf(((Spinner) a.findViewById(id)).getSelectedItem());
    }

    /**
     * Arrays.toString yields the "[Email, Phone, ...]" form that the tests compare against.
     */
    private static String items() {
        return Arrays.toString(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems());
    }

    /**
     * The item is found by its label. A missing label gives index -1 to clickOnItem.
     */
    private static void choose(String item) {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(d).clickOnItem(Arrays.asList(shadowOf(d).getItems()).indexOf(item));
        idle();
    }

    private static String alert() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    /** The first Latest Activity row as "type|date|result". */
    private String latestActivity() {
        // In the expandable list, group 1 holds Latest Activity, and child 0 is its newest row.
        ExpandableListView list = info.get().findViewById(R.id.prospectInfoListView);
        View row = list.getExpandableListAdapter().getChildView(1, 0, false, null, list);
        return ((TextView) row.findViewById(R.id.typeText)).getText() + "|" + ((TextView) row.findViewById(R.id.dateText)).getText()
                + "|" + ((TextView) row.findViewById(R.id.resultText)).getText();
    }

    /** The given values of the prospect's newest activity on the server, joined by "|". */
    private String stored(String sourceID, String... keys) {
        // The prospect's activities are appended on the server, so the last element is the newest.
        JsonArray all = server.data().getAsJsonObject("constituents").getAsJsonObject(sourceID).getAsJsonArray("activities");
        // Each key is read as a string and the values are joined in order. For example, keys type,
        // notes and RecontactDate give "Phone|Left a voicemail|03/07/2030".
        return String.join("|", Arrays.stream(keys).map(k -> all.get(all.size() - 1).getAsJsonObject().get(k).getAsString()).toArray(String[]::new));
    }

    private static String request() {
        // peek leaves the request queued, so a later runServices still sends it.
        return shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService().getStringExtra("imsg");
    }

    @Test
    public void logActivitySendsTypeNotesAndPickedDateAndShowsIt() throws Exception {
        open("ann.agent@example.org", "Elliot Park");
        tap(info.get(), R.id.logActivityBtn);
        // Elliot's next step asks for no thank-you, so only the five basic types are offered.
        assertEquals("[Email, Phone, Letter, Text, Other]", items());
        choose("Phone");
        LogActivityActivity log = opened(LogActivityActivity.class);
        type(log, R.id.notes, "Left a voicemail");
        ((CompoundButton) log.findViewById(R.id.reminderToggle)).setChecked(true);
        // Custom recontact lets the date picker set the date that is sent.
        tap(log, R.id.recontactCustom);
        ((DatePicker) log.findViewById(R.id.recontactDatePicker)).updateDate(2030, 2, 7);
        tap(log, R.id.submitButton);
        // The submit reply arrives while the log screen is paused. It still finishes the screen,
        // and the server has saved type, notes and date.
        replyWhileAway();
        assertTrue(log.isFinishing());
        assertEquals("Phone|Left a voicemail|03/07/2030", stored("C002", "type", "notes", "RecontactDate"));
        back();
        // The confirmation toast appears only after returning to Prospect Info.
        assertEquals("Activity logged \u2713", ShadowToast.getTextOfLatestToast());
        // A plain logged activity has no result, so the third field is empty.
        assertEquals("Phone|" + TODAY + "|", latestActivity());
        assertEquals("Recontact on 03/07/2030", text(info.get(), R.id.nextAction));
    }

    @Test
    public void reportOutcomeSendsDonationAndAttendance() throws Exception {
        open("ann.agent@example.org", "Elliot Park");
        ReportOutcomeActivity out = outcome();
        // An empty form is refused on the spot and nothing is sent.
        tap(out, R.id.submitButton);
        assertEquals("Please choose a donation status or an event attendance.", alert());
        select(out, R.id.donationDropDown, 1);
        // The typed "$1,250.50" is stored as "$1250.50", without the comma.
        type(out, R.id.amountEditText, "$1,250.50");
        select(out, R.id.eventStatusDropDown, 2);
        tap(out, R.id.submitButton);
        // The chosen event answer is sent as willAttend=1.
        assertTrue(request().contains("willAttend=1"));
        replyWhileAway();
        assertTrue(out.isFinishing());
        assertEquals("will donate|Online|$1250.50", stored("C002", "result", "donationMethod", "donationAmount"));
        back();
        // Once an outcome exists, the button becomes Edit Outcome.
        assertEquals("Edit Outcome", text(info.get(), R.id.reportOutcomeBtn));
        assertEquals("Outcome|" + TODAY + "|will donate", latestActivity());
        assertEquals("Send thank you", text(info.get(), R.id.nextAction));
    }

    @Test
    public void contactReportWizardWalksThreeStepsBackOneAndSubmits() throws Exception {
        // Cora's campaign uses the three-step contact report wizard instead of the outcome form,
        // with its own contact types.
        open("cora.classic@example.org", "Jade Liu");
        tap(info.get(), R.id.reportOutcomeBtn);
        assertEquals("[Phone, Text, Letter/Email]", items());
        choose("Letter/Email");
        ContactReportActivity wizard = opened(ContactReportActivity.class);
        // row4 moves to step 2 before an answer is picked. onBackPressed then returns to step 1
        // instead of leaving the wizard.
        tap(wizard, R.id.row4);
        assertEquals("Step 2 of 3|When should you re-contact?", text(wizard, R.id.steps) + "|" + text(wizard, R.id.stepLabel));
        wizard.onBackPressed();
        assertEquals("Step 1 of 3", text(wizard, R.id.steps));
        tap(wizard, R.id.row3);
        // On step 1, row3 is taken as a pledge to donate. The amount 75 is stored as "$75" with
        // "Send Pledge Card" as the method.
        type(wizard, R.id.donatedAmt, "75");
        tap(wizard, R.id.row4);
        assertEquals("Step 3 of 3|Submit", text(wizard, R.id.steps) + "|" + text(wizard, R.id.row3Text));
        type(wizard, R.id.notes, "Card in the mail");
        // On step 3, row3 reads Submit. The success message shows first, and the report reaches
        // the server only when runServices runs after OK.
        tap(wizard, R.id.row3);
        assertEquals("Contact report successfully submitted", alert());
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        runServices();
        assertEquals("Letter/Email|will donate|Send Pledge Card|$75|Card in the mail",
                stored("C007", "type", "result", "donationMethod", "donationAmount", "notes"));
        back();
        assertEquals("Letter/Email|" + TODAY + "|will donate", latestActivity());
        // After the wizard, the next action reads "send thank you" in lower case, unlike the
        // outcome form's "Send thank you".
        assertEquals("send thank you", text(info.get(), R.id.nextAction));
    }

    private String thankedOnDashboard() {
        // The chart is drawn onto a 200 by 200 bitmap before its count text is read.
        View chart = tab("dashboard").findViewById(R.id.thanked);
        chart.draw(new Canvas(Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888)));
        return ((TextView) chart.findViewById(R.id.thankedCount)).getText().toString();
    }

    /** Taps Say Thanks, picks the way and runs the requests it sends. */
    private void thank(String way) {
        ArrayList<View> found = new ArrayList<>();
        // Say Thanks is found by its text, and the first match is tapped.
        info.get().getWindow().getDecorView().findViewsWithText(found, "Say Thanks", View.FIND_VIEWS_WITH_TEXT);
        found.get(0).performClick();
        idle();
        choose(way);
        runServices();
    }

    @Test
    public void sayThanksDraftsOrDialsAndRecordsTheThankYou() throws Exception {
        signInTo("ann.agent@example.org");
        // At first, one of Ann's two donors is thanked.
        assertEquals("1/2", thankedOnDashboard());
        tapProspect("Farah Qureshi");
        thank("Email");
        // The email goes out through a chooser, so the draft is the intent inside EXTRA_INTENT.
        Intent email = shadowOf(info.get()).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Thank you, Farah!", email.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("Thanked by email", stored("C003", "notes"));

        thank("Call");
        // Call offers each of the prospect's numbers, and the mobile number dials 555-0103.
        assertTrue(items().endsWith("Call home phone, Call mobile phone]"));
        choose("Call mobile phone");
        assertEquals("tel:555-0103", shadowOf(info.get()).getNextStartedActivity().getData().toString());
        // The thank-you is recorded only after the agent confirms the call worked.
        assertEquals("Was your call successful?", alert());
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        runServices();
        assertEquals("Thanked by call", stored("C003", "notes"));

        // Other records the thank-you at once and confirms it with a toast.
        thank("Other");
        assertEquals("Contact completed \u2713", ShadowToast.getTextOfLatestToast());
        assertEquals("Thanked by other", stored("C003", "notes"));
        info.pause();
        tabs.resume();
        // With Farah thanked, the dashboard count rises from 1/2 to 2/2 once the tabs resume.
        assertEquals("2/2", thankedOnDashboard());
    }

    @Test
    public void failedScriptRequestAfterTextThanksShowsErrorAndSendsNoSecondThanks() throws Exception {
        open("ann.agent@example.org", "Farah Qureshi");
        // Text opens the messaging app for the same mobile number.
        thank("Text");
        assertEquals("smsto:555-0103", shadowOf(info.get()).getNextStartedActivity().getDataString());
        // With the server stopped, the next script request fails. The error is shown and no second
        // messaging intent is started.
        server.stop();
        tap(info.get(), R.id.infoTextBtn);
        runServices();
        assertEquals("Oops, looks like this is not working at this time", alert());
        assertNull(shadowOf(info.get()).getNextStartedActivity());
    }

    @Test
    public void stringRulesForAmountsDatesAndFlags() {
        // Accepted inputs are digits with at most one dot, which may lead or trail, such as ".5"
        // and "12.".
        for (String yes : new String[] {"0", "12", "1250.50", "12.", ".5"}) {
            assertTrue(yes, StringUtil.isNumeric(yes));
        }
        // Rejected inputs are empty or null values, a leading zero before other digits ("012"), a
        // sign, an exponent, letters and commas.
        for (String no : new String[] {"", null, "012", "-3", "1e3", "12abc", "1,250"}) {
            assertFalse(no, StringUtil.isNumeric(no));
        }
        // Month and day are padded to two digits: 9 and 5 become "09/05".
        assertEquals("09/05/2030", StringUtil.buildDateString(9, 5, 2030));
        assertEquals("12/31/2026", StringUtil.buildDateString(12, 31, 2026));
        // "on", "TRUE", "1" and "Y" count as true, while "yes", "false", "0", empty and null do
        // not.
        for (String on : new String[] {"on", "TRUE", "1", "Y"}) {
            assertTrue(on, StringUtil.isOnOrTrue(on));
        }
        for (String off : new String[] {null, "0", "false", "yes", ""}) {
            assertFalse(off, StringUtil.isOnOrTrue(off));
        }
    }

    @Test
    public void thankYouTypeOnlyWhenNextStepAsksAndItHidesTheReminder() throws Exception {
        open("ann.agent@example.org", "Farah Qureshi");
        tap(info.get(), R.id.logActivityBtn);
        // Farah's next step is a thank-you, so Thank You is offered as a sixth type.
        assertEquals("[Email, Phone, Letter, Text, Other, Thank You]", items());
        choose("Thank You");
        LogActivityActivity log = opened(LogActivityActivity.class);
        // A thank-you sets no recontact, so the reminder toggle is hidden.
        assertEquals(View.INVISIBLE, log.findViewById(R.id.reminderToggle).getVisibility());
        tap(log, R.id.submitButton);
        assertTrue(request().contains("recontactValue=None"));
        runServices();
        // The stored RecontactDate is empty, so the joined value ends in "|".
        assertEquals("Thank You|", stored("C003", "type", "RecontactDate"));
    }

    @Test
    public void outcomeRefusedWithoutActivityStatusOrNumberInACampaignWithoutEvent() throws Exception {
        // A blank eventID gives campaign 101 no event, so the form asks only for a donation
        // status.
        server.data().getAsJsonObject("campaigns").getAsJsonObject("101").addProperty("eventID", "");
        open("ann.agent@example.org", "Dana Whitfield");
        tap(info.get(), R.id.reportOutcomeBtn);
        // Dana has no activity logged in this campaign, so the outcome screen is refused and never
        // started.
        assertTrue(alert().startsWith("There are no activities logged for this campaign."));
        assertNull(shadowOf(info.get()).getNextStartedActivity());

        info.pause();
        tabs.resume();
        tapProspect("Elliot Park");
        ReportOutcomeActivity out = outcome();
        tap(out, R.id.submitButton);
        assertEquals("Please choose a donation status.", alert());
        select(out, R.id.donationDropDown, 1);
        // "12abc" fails the numeric rule, and the newest server activity is still Elliot's earlier
        // Phone entry, showing nothing was sent.
        type(out, R.id.amountEditText, "12abc");
        tap(out, R.id.submitButton);
        assertEquals("Please enter a valid 'How Much' value", alert());
        assertEquals("Phone", stored("C002", "type"));

        select(out, R.id.donationDropDown, 3);
        tap(out, R.id.submitButton);
        // Position 3 is sent as willDonate=2. With no event in the campaign, attendance is sent as
        // -1.
        assertTrue(request().contains("willDonate=2") && request().contains("willAttend=-1"));
        runServices();
        back();
        // The saved No Response is preselected when the form is opened again.
        assertEquals("No Response", selected(outcome(), R.id.donationDropDown));
    }

    @Test
    public void donorWithoutOutcomeMustChooseAnAttendance() throws Exception {
        // Marking Elliot as a donor in 101 still leaves the form needing an answer, and no request
        // is queued.
        server.data().getAsJsonObject("constituents").getAsJsonObject("C002").getAsJsonObject("campaigns")
                .getAsJsonObject("101").addProperty("hasDonated", true);
        open("ann.agent@example.org", "Elliot Park");
        ReportOutcomeActivity out = outcome();
        tap(out, R.id.submitButton);
        assertEquals("Please choose a donation status or an event attendance.", alert());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService());
    }

    @Test
    public void editListsPreselectTheStoredOutcomeAndSendItsCodes() throws Exception {
        open("ann.agent@example.org", "Farah Qureshi");
        ReportOutcomeActivity out = outcome();
        // Farah's stored outcome fills the form: Will Donate, 250.00 and Going.
        assertEquals("Will Donate|250.00|Going", selected(out, R.id.donationDropDown) + "|" + text(out, R.id.amountEditText)
                + "|" + selected(out, R.id.eventStatusDropDown));
        select(out, R.id.donationDropDown, 1);
        select(out, R.id.eventStatusDropDown, 2);
        tap(out, R.id.submitButton);
        // From this preselected form, position 1 is sent as willDonate=0 and event position 2 as
        // willAttend=2.
        assertTrue(request().contains("willDonate=0") && request().contains("willAttend=2"));
        runServices();
        // The edit is stored under ActivityID 503 as "won't donate".
        assertEquals("503|won't donate", stored("C003", "ActivityID", "result"));
        back();
        out = outcome();
        assertEquals("Won't Donate|Maybe", selected(out, R.id.donationDropDown) + "|" + selected(out, R.id.eventStatusDropDown));
    }
}
