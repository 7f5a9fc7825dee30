/*
 * Shows either the notifications list or the resources list, chosen by the "page" intent extra, or
 * logs out and returns to login when that extra is "logout". The list is not filled in onCreate.
 * Instead, two broadcast receivers registered in onResume and removed in onPause wait for the
 * service result, and on success call populateListView, which attaches the tap handler and the
 * adapter for the page. Tapping a resource writes its decoded contents into the app's documents
 * folder and opens the file in another app; tapping a notification shows its HTML message and
 * reports it as read to the web service.
 */
package dalnelor.classagent;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class NotificationsResourcesActivity extends ReeherAbstractActivity{
    private ListView listView;
    private ResourcesListener resReceiver;
    private NotificationsListener notifReceiver;
    private NotificationsResourcesAdapter adapter;
    private String page;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        overridePendingTransition(R.animator.slide_in_right, R.animator.slide_out_left);
        setContentView(R.layout.activity_notifications_resources);

        // The launching intent is expected to carry this extra; page is compared directly below
        // and again when the list is filled.
        page = getIntent().getStringExtra("page");

        TextView pageTitle = (TextView) findViewById(R.id.pageTitle);
        TextView listViewHeader = (TextView) findViewById(R.id.listViewHeader);

        if(page.equals("notifications")){
            pageTitle.setText("Notifications");
            listViewHeader.setText("Tap to view notification");
        }
        else if(page.equals("logout")){
            // Logout clears the session through logOut() and then opens the login screen with
            // CLEAR_TOP, which removes activities above an existing login instance in the task.
            logOut();
            Intent loginIntent = new Intent(this, LoginActivity.class);
            loginIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(loginIntent);
        }
        else
            pageTitle.setText("Resources");

        RelativeLayout backButton = (RelativeLayout) findViewById(R.id.backButtonView);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                overridePendingTransition(R.animator.slide_in_left, R.animator.slide_out_right);
            }
        });
    }

    @Override
    public void onPause(){
        super.onPause();
        // A new receiver is created in every onResume and removed here, so each registration is
        // matched by exactly one unregister.
        unregisterReceiver(resReceiver);
        unregisterReceiver(notifReceiver);
    }

    @Override
    public void onResume(){
        super.onResume();

        IntentFilter iFilter = new IntentFilter(ResourcesListener.ACTION_GET_FILES);
        iFilter.addCategory(Intent.CATEGORY_DEFAULT);
        resReceiver = new ResourcesListener();

        // RECEIVER_NOT_EXPORTED limits delivery to broadcasts sent from within this app.
        registerReceiver(resReceiver, iFilter, Context.RECEIVER_NOT_EXPORTED);

        // The filter variable is reused for the second action; the first registration already
        // holds its own filter object.
        iFilter = new IntentFilter(NotificationsListener.ACTION_GET_NOTIFICATIONS);
        iFilter.addCategory(Intent.CATEGORY_DEFAULT);

        notifReceiver = new NotificationsListener();

        registerReceiver(notifReceiver, iFilter, Context.RECEIVER_NOT_EXPORTED);
    }

    @Override
    public void onBackPressed(){
        finish();
        overridePendingTransition(R.animator.slide_in_left, R.animator.slide_out_right);
    }

    /**
     * Called from either receiver after a successful fetch. It installs the click handler for the
     * page and then a new adapter, which reads the shared notification or resource lists.
     */
    private void populateListView(String page){
        listView = (ListView) findViewById(R.id.listView);

        if(page.equals("resources"))
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    Intent intent = new Intent(Intent.ACTION_VIEW);

                    String fileName = Resources.getMyResources().get(position).fileName;
                    // The server-supplied name must resolve inside files/documents: isInsideDir
                    // rejects names such as "../x" that would write elsewhere, and a null name
                    // fails before anything is decoded.
                    if(fileName == null || !isInsideDir(new File(getFilesDir(), "documents"), new File(new File(getFilesDir(), "documents"), fileName))){
                        displayError("Oops, looks like this is not working at this time", true);
                        return;
                    }
                    // Contents arrive as Base64 text and are decoded to raw bytes before being
                    // written.
                    byte[] fileBytes = Base64.decode( Resources.getMyResources().get(position).contents, Base64.DEFAULT);
                    File dir = new File(getFilesDir(), "documents");
                    dir.mkdirs();
                    // try-with-resources closes the stream even if write throws; on failure the
                    // error is shown and nothing is opened.
                    try (FileOutputStream stream = new FileOutputStream(new File(dir, fileName))) {
                        stream.write(fileBytes);
                    }catch (Exception e){
                        displayError("Oops, looks like this is not working at this time", true);
                        Log.e("saveToInternalStorage()", e.getMessage());
                        return;
                    }
                    File file = new File(dir, fileName);
                    // The file is shared through the app's FileProvider authority instead of a raw
                    // file path, and its MIME type is guessed from the file name's extension.
                    intent.setDataAndType(FileProvider.getUriForFile(view.getContext(), "dalnelor.classagent.fileprovider", file),
                            MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(file.getAbsolutePath())));
                    // FLAG_GRANT_READ_URI_PERMISSION lets the receiving app read the content URI.
                    intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                }
            });
        else if(page.equals("notifications")){
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, final View view, final int position, long id) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(view.getContext());
                    builder.setTitle(Notifications.getMyNotifications().get(position).title);
                    // Escaped quotes (a backslash followed by a quote) are turned into plain
                    // quotes before the message is parsed as HTML, so quoted attributes such as
                    // link targets parse.
                    builder.setMessage(Html.fromHtml(Notifications.getMyNotifications().get(position).message.replace("\\\"", "\""), Html.FROM_HTML_MODE_LEGACY));
                    builder.setNegativeButton("Close", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    AlertDialog alertDialog = builder.create();
                    alertDialog.show();

                    ((TextView)alertDialog.findViewById(android.R.id.message)).setMovementMethod(LinkMovementMethod.getInstance());

                    // Marking a notification as read sends the campaign and notification IDs to
                    // the web service; the "imsg" extra joins the request URL and the action name
                    // with five pipe characters.
                    Campaign campaign = User.getCampaignByID(User.getUser().campaignID);

                    Map<String, String> parmsMap = new HashMap<String, String>();

                    parmsMap.put("campaignID", campaign.campaignID);
                    parmsMap.put("notificationID", Notifications.getMyNotifications().get(position).notificationID);

                    String url = StringUtil.buildParameterURL("markNotification", parmsMap);

                    Intent serviceIntent = new Intent(view.getContext(), AppWebService.class);
                    serviceIntent.putExtra("imsg", url + "|||||" + "markNotification");
                    view.getContext().startService(serviceIntent);
                    // Once the request is sent, the local notificationID is blanked and this row's
                    // indicator is hidden, without waiting for the service's answer.
                    Notifications.getMyNotifications().get(position).notificationID = "";
                    view.findViewById(R.id.unreadIndicator).setVisibility(View.INVISIBLE);
                }
            });
        }
        // A new adapter is created on every successful broadcast, so repeated results rebuild the
        // list from the current shared data.
        adapter = new NotificationsResourcesAdapter(this, page);
        listView.setAdapter(adapter);
        adapter.notifyDataSetChanged();
    }

    /**
     * Canonical paths resolve ".." and symbolic links before the comparison. Appending the
     * separator to the base stops a sibling path such as files/documents2/a from matching
     * files/documents. Any IOException counts as outside.
     */
    private static boolean isInsideDir(File dir, File file){
        try {
            String base = dir.getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(base);
        } catch (IOException e){
            return false;
        }
    }

    /**
     * Both receivers handle a result the same way: "error" in omsg shows a generic message,
     * "timeout" ends the session, and any other value, including a missing one, fills the list.
     */
    public class ResourcesListener extends BroadcastReceiver {
        public static final String ACTION_GET_FILES = "dalnelor.intent.action.ACTION_GET_FILES";

        @Override
        public void onReceive(Context context, Intent intent) {
            boolean hasError = "error".equals(intent.getStringExtra("omsg"));
            boolean requireLogin = "timeout".equals(intent.getStringExtra("omsg"));
            if(!hasError && !requireLogin){
                populateListView(page);
            }
            else if(hasError)
                displayError("Oops, looks like this is not working at this time", true);
            else if(requireLogin)
                showSessionTimeoutDialogAndLogout();
        }
    }

    public class NotificationsListener extends BroadcastReceiver {
        public static final String ACTION_GET_NOTIFICATIONS = "dalnelor.intent.action.ACTION_GET_NOTIFICATIONS";

        @Override
        public void onReceive(Context context, Intent intent) {
            boolean hasError = "error".equals(intent.getStringExtra("omsg"));
            boolean requireLogin = "timeout".equals(intent.getStringExtra("omsg"));

            if(!hasError && !requireLogin){
                populateListView(page);
            }
            else if(hasError)
                displayError("Oops, looks like this is not working at this time", true);
            else if(requireLogin)
                showSessionTimeoutDialogAndLogout();
        }
    }
}
