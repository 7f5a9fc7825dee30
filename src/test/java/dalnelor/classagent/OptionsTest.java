/*
 * Robolectric tests drive the app from sign-in through the dashboard's Options button into the
 * options list, the notification and resource pages, logout and session timeout, all against the
 * server data inherited from AppHost. The helpers chain: options() signs in and opens the options
 * screen, open() taps a row and answers the resulting request, and rows() populates a ListView so
 * its rows exist. The dialog helpers always read the latest AlertDialog, so each assertion refers
 * to whatever the last action raised. Edits to server.data() made before options() or open()
 * change what the following requests return.
 */
package dalnelor.classagent;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** Options list, notifications, resources, logout, session timeout. */
@RunWith(RobolectricTestRunner.class)
public class OptionsTest extends AppHost {
    /**
     * Kept so tabs() and the logout test can pause, resume and sign in again on the same login
     * activity.
     */
    private ActivityController<LoginActivity> login;
    /**
     * Tab screen of the most recent sign-in; reassigned each time tabs() runs.
     */
    private ClassAgentTabActivity tab;

    /** Signs the agent in and presses the dashboard's Options button. */
    private OptionMenuListActivity options(String email) throws Exception {
        login = launch();
        signIn(login, email);
        tab = tabs();
        ArrayList<View> found = new ArrayList<>();
        // Finds the button by its visible text rather than an id. If no view shows that text,
        // found.get(0) throws.
        tab.getWindow().getDecorView().findViewsWithText(found, "Options", View.FIND_VIEWS_WITH_TEXT);
        found.get(0).performClick();
        // next() gives the activity the tab screen started, and get() returns its built instance.
        return next(tab, OptionMenuListActivity.class).get();
    }

    /** Opens the tab screen the login started; the login screen goes to the background. */
    private ClassAgentTabActivity tabs() {
        ClassAgentTabActivity opened = next(login.get(), ClassAgentTabActivity.class).get();
        // Paused before the requests run, so the login is in the background as it would be on a
        // device.
        login.pause();
        runServices();
        return opened;
    }

    private static ListView rows(Activity activity, int id) {
        ListView list = activity.findViewById(id);
        // Under Robolectric a ListView has no child rows until populateItems() runs. Without it,
        // getChildAt and performItemClick find nothing.
        shadowOf(list).populateItems();
        return list;
    }

    /** Taps the option row and opens the screen it started, running its request once the screen listens. */
    private static NotificationsResourcesActivity open(OptionMenuListActivity options, int row) {
        shadowOf(rows(options, R.id.listview)).performItemClick(row);
        NotificationsResourcesActivity page = next(options, NotificationsResourcesActivity.class).get();
        runServices();
        return page;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static AlertDialog dialog() {
        // Robolectric remembers the most recently shown AlertDialog, so this returns the dialog of
        // the last action, whichever it was.
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static void press() {
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the work the button handler posted, so the next assertion sees its effects.
        idle();
    }

    private static String message() {
        return shadowOf(dialog()).getMessage().toString();
    }

    @Test
    public void optionsListContactsManager() throws Exception {
        ListView list = rows(options("ann.agent@example.org"), R.id.listview);
        assertEquals(5, list.getCount()); // four rows and the footer
        assertEquals("Contact Morgan Reyes", list.getItemAtPosition(0));
        assertEquals("Notifications (2)", list.getItemAtPosition(1));
        assertEquals("View Resources (2)", list.getItemAtPosition(2));
        assertEquals("Logout", list.getItemAtPosition(3));

        // Row 0 starts an e-mail chooser wrapping an ACTION_SENDTO intent addressed to the
        // campaign manager, with a greeting as its body.
        shadowOf(list).performItemClick(0);
        Intent chooser = shadowOf((Activity) list.getContext()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, email.getAction());
        assertArrayEquals(new String[] {"morgan.reyes@example.org"}, email.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("Dear Morgan Reyes,", email.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void inactiveCampaignListsNoNotificationsOrResourcesAndRowsMapByLabel() throws Exception {
        // Moved to campaign 104 before sign-in. That campaign has no Notifications or Resources
        // rows, so the list holds Contact, Logout and the footer (three items), and Logout moves
        // to position 1.
        server.data().getAsJsonObject("users").getAsJsonObject("ann.agent@example.org").addProperty("campaignID", 104);
        ListView list = rows(options("ann.agent@example.org"), R.id.listview);
        assertEquals(3, list.getCount());
        assertEquals("Logout", list.getItemAtPosition(1));
        shadowOf(list).performItemClick(1);
        assertEquals("Are you sure you want to log out?", message());
        // Position 1 raised the logout question and started nothing, so a row acts by its label,
        // not by a fixed position.
        assertNull(shadowOf((Activity) list.getContext()).getNextStartedActivity());
    }

    @Test
    public void notificationsListAndReadOne() throws Exception {
        // For this user, row 1 is Notifications: the first notice is already read and the second
        // is unread.
        NotificationsResourcesActivity page = open(options("cora.classic@example.org"), 1);
        assertEquals("Notifications", text(page.getWindow().getDecorView(), R.id.pageTitle));
        ListView list = rows(page, R.id.listView);
        // getChildCount counts the laid-out rows, here one per notice.
        assertEquals(2, list.getChildCount());
        View read = list.getChildAt(0);
        View unread = list.getChildAt(1);
        assertEquals("Welcome, agents", text(read, R.id.listViewItem));
        assertEquals("Thank you for volunteering! Your prospects are ready in My Prospects.", text(read, R.id.listViewSubItem));
        assertEquals(View.INVISIBLE, read.findViewById(R.id.unreadIndicator).getVisibility());
        assertEquals(View.VISIBLE, unread.findViewById(R.id.unreadIndicator).getVisibility());
        // An empty promotion link stores none; a given one is stored without its quotes.
        assertNull(Notifications.getMyNotifications().get(0).promotionURL);
        assertEquals("https://www.example.org/reunion", Notifications.getMyNotifications().get(1).promotionURL);

        shadowOf(list).performItemClick(1);
        assertEquals("Reunion challenge", shadowOf(dialog()).getTitle().toString());
        assertEquals("Gifts made before Friday are matched.", message());
        // The unread dot clears as soon as the notice is opened, before any reply arrives.
        assertEquals(View.INVISIBLE, unread.findViewById(R.id.unreadIndicator).getVisibility());
        // Answers the mark-as-read request, after which the server's readBy list for the second
        // notification includes this user.
        runServices();
        JsonArray readBy = server.data().getAsJsonArray("notifications").get(1).getAsJsonObject().getAsJsonArray("readBy");
        assertTrue(readBy.toString().contains("cora.classic@example.org"));
    }

    @Test
    public void notificationFieldsAreParsedFromTheReply() throws Exception {
        // A third notification with an empty link, a message holding escaped quotes, HTML tags and
        // an entity, and already read by this user.
        JsonObject note = JsonParser.parseString("{\"id\": 3, \"title\": \"Phonathon\", \"promotionURL\": \"\","
                + " \"message\": \"Say \\\"thanks\\\" <b>today</b> &amp; call\", \"to\": [\"ann.agent@example.org\"],"
                + " \"readBy\": [\"ann.agent@example.org\"]}").getAsJsonObject();
        server.data().getAsJsonArray("notifications").add(note);
        ListView list = rows(open(options("ann.agent@example.org"), 1), R.id.listView);
        assertEquals(3, list.getChildCount());
        assertEquals("Phonathon", text(list.getChildAt(2), R.id.listViewItem));
        assertEquals(View.INVISIBLE, list.getChildAt(2).findViewById(R.id.unreadIndicator).getVisibility());
        // The seeded first notice is unread for this user, while the added one is read.
        assertEquals(View.VISIBLE, list.getChildAt(0).findViewById(R.id.unreadIndicator).getVisibility());

        shadowOf(list).performItemClick(2);
        // The dialog shows the message's plain text: quotes kept, the b tags dropped, &amp; turned
        // into &.
        assertEquals("Say \"thanks\" today & call", message());
        Intent mark = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService();
        // Opening a notice that is already read still queues a mark request carrying its id.
        // peekNextStartedService reads it without taking it off the queue.
        assertTrue(mark.getStringExtra("imsg").contains("notificationID=3"));

        // A JSON null link stores none either.
        DashboardTest.CannedReplyService.answer(new Intent().putExtra("imsg", "action=getNotifications|||||getNotifications"),
                "[{\"notificationsAndroid\": [{\"id\": 4, \"title\": \"t\", \"message\": \"m\", \"hasBeenRead\": \"0\", \"promotionURL\": null}]}]");
        assertNull(Notifications.getMyNotifications().get(0).promotionURL);
    }

    @Test
    public void notificationWithdrawnAfterSignInIsNotListed() throws Exception {
        OptionMenuListActivity options = options("ann.agent@example.org");
        // Removed after sign-in but before the page opens, so the page lists what its own request
        // returns, not what sign-in counted.
        server.data().getAsJsonArray("notifications").remove(0);
        ListView list = rows(open(options, 1), R.id.listView);
        assertEquals(1, list.getChildCount());
        assertEquals("Reunion challenge", text(list.getChildAt(0), R.id.listViewItem));
    }

    @Test
    public void resourceOpensThroughFileProvider() throws Exception {
        // Adds the txt to text/plain mapping to Robolectric's MimeTypeMap, so the row and the view
        // intent report that type.
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("txt", "text/plain");
        NotificationsResourcesActivity page = open(options("ann.agent@example.org"), 2);
        assertEquals("Resources", text(page.getWindow().getDecorView(), R.id.pageTitle));
        ListView list = rows(page, R.id.listView);
        assertEquals(2, list.getChildCount());
        assertEquals("Talking-points.txt", text(list.getChildAt(0), R.id.listViewItem));
        assertEquals("text/plain", text(list.getChildAt(0), R.id.listViewSubItem));

        shadowOf(list).performItemClick(0);
        // The tap writes the file under filesDir/documents before asking a viewer to open it.
        File saved = new File(page.getFilesDir(), "documents/Talking-points.txt");
        assertTrue(new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8).startsWith("Talking points\n"));
        Intent view = shadowOf(page).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // The viewer gets a content URI (file provider authority, the documents path, then the
        // name) with a read grant, not a file path.
        assertEquals("content://dalnelor.classagent.fileprovider/documents/Talking-points.txt", view.getData().toString());
        assertEquals("text/plain", view.getType());
        assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    public void resourceNamedOutsideDocumentsIsRefused() throws Exception {
        // One name climbs out of documents; the other reaches a sibling folder whose name only
        // begins with documents. Both must be refused.
        for (String name : new String[] {"../escape.txt", "../documents2/sibling.txt"}) {
            JsonObject file = new JsonObject();
            file.addProperty("fileName", name);
            file.addProperty("contentType", "text/plain");
            file.addProperty("text", "x");
            file.add("readBy", new JsonArray());
            server.data().getAsJsonArray("files").add(file);
        }
        NotificationsResourcesActivity page = open(options("ann.agent@example.org"), 2);
        ListView list = rows(page, R.id.listView);
        // The two added files come after the two seeded ones, at rows 2 and 3.
        for (int row = 2; row < 4; row++) {
            shadowOf(list).performItemClick(row);
            assertEquals("Oops, looks like this is not working at this time", message());
            assertNull(shadowOf(page).getNextStartedActivity());
        }
        // Neither the escaping file nor the sibling folder was written.
        assertFalse(new File(page.getFilesDir(), "escape.txt").exists());
        assertFalse(new File(page.getFilesDir(), "documents2").exists());
    }

    @Test
    public void logoutFromOptionsOrTabScreen() throws Exception {
        OptionMenuListActivity options = options("ann.agent@example.org");
        // For this user, row 3 is Logout.
        shadowOf(rows(options, R.id.listview)).performItemClick(3);
        assertEquals("Are you sure you want to log out?", message());
        press();
        // The options screen started a NotificationsResourcesActivity, which is already finishing
        // after sending the user back to login.
        NotificationsResourcesActivity page = next(options, NotificationsResourcesActivity.class).get();
        assertTrue(page.isFinishing());
        Intent back = shadowOf(page).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), back.getComponent().getClassName());
        // The returned intent is delivered to the paused login, which is then resumed; once the
        // requests run, it shows the logged-out message.
        login.newIntent(back).resume();
        runServices();
        assertEquals("Logged out successfully", message());

        signIn(login, "ann.agent@example.org");
        tab = tabs();
        // Back on the tab screen asks the same logout question.
        tab.onBackPressed();
        assertEquals("Are you sure you want to log out?", message());
        press();
        assertTrue(tab.isFinishing());
        login.resume();
        runServices();
        assertEquals("Logged out successfully", message());
        // The old session is refused.
        AppWebService service = Robolectric.buildService(AppWebService.class).create().get();
        // A fresh AppWebService calling the server directly gets the session-timeout array back.
        assertEquals("[\"session timeout\"]", service.getJSONFromServer(User.server, "action=getFiles", "getFiles", ""));
    }

    @Test
    public void sessionTimeoutShowsDialogAndLogsOut() throws Exception {
        OptionMenuListActivity options = options("ann.agent@example.org");
        // Moves the server's idle clock past the 30-minute limit (31 > 30), so the page's first
        // request is answered as timed out.
        server.passIdleTime(31 * 60 * 1000L);
        NotificationsResourcesActivity page = open(options, 1);
        assertEquals("Timeout", shadowOf(dialog()).getTitle().toString());
        assertEquals("You have been inactive for over 30 minutes. Please login again.", message());
        press();
        assertTrue(page.isFinishing());
        Intent logout = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService();
        // Pressing OK queued a logout request. Its imsg ends with the action name after the
        // '|||||' separator, like the getNotifications message above.
        assertTrue(logout.getStringExtra("imsg").endsWith("|||||logout"));
    }
}
