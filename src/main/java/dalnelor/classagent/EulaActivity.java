/*
 * Shows the license agreement in a WebView and records the user's answer. Agreeing sends a
 * submitEula request through AppWebService and shows a spinner; the reply comes back as a
 * broadcast to EulaListener, which opens ClassAgentTabActivity on "true" and otherwise hides the
 * spinner and shows an error. Declining opens a dialog whose button finishes this activity. The
 * receiver is registered in onCreate and unregistered in onDestroy, so replies are handled for the
 * whole life of the screen.
 */
package dalnelor.classagent;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ProgressBar;

import java.util.HashMap;
import java.util.Map;

public class EulaActivity extends ReeherAbstractActivity {

    String eulaURL;
    private EulaListener eulaReceiver;
    private IntentFilter eulaFilter;
    private WebView eulaView;
    private ProgressBar notifyEulaProgressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_eula);

        eulaView  = (WebView) findViewById(R.id.eulaWebView);
        eulaURL = User.server;
        // Every "webservicesso" in the server address is swapped for the agreement page path; if
        // the address lacks that text, the WebView loads the server address unchanged.
        eulaURL = eulaURL.replace("webservicesso", "mobile-android-end-user-license-agreements");
        eulaView.loadUrl(eulaURL);

        // hide the spinner until the user agrees
        notifyEulaProgressBar = (ProgressBar) findViewById(R.id.notify_eula);
        notifyEulaProgressBar.setVisibility(View.INVISIBLE);

        final Button eulaAgreeButton = (Button) findViewById(R.id.eulaAgreeButton);
        eulaAgreeButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                goClassAgentTab();
            }
        });

        final Button eulaDoNotAgreeButton = (Button) findViewById(R.id.eulaDoNotAgreeButton);
        eulaDoNotAgreeButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                goLoginActivity();
            }
        });

        eulaFilter = new IntentFilter(EulaListener.ACTION_EULA);
        eulaFilter.addCategory(Intent.CATEGORY_DEFAULT);
        eulaReceiver = new EulaListener();

        // RECEIVER_NOT_EXPORTED limits this receiver to broadcasts sent from within the app.
        registerReceiver(eulaReceiver, eulaFilter, RECEIVER_NOT_EXPORTED);

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
                WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
    }

    @Override
    public void onDestroy() {
        // Pairs with the registerReceiver call in onCreate.
        unregisterReceiver(eulaReceiver);
        super.onDestroy();
    }

    // go to next activity
    private void goClassAgentTab() {

        // The request carries the user's answer plus a flag marking the Android client.
        Map<String, String> params = new HashMap<String, String>();
        params.put("eulaResponse", "agree");
        params.put("android", "true");

        String url = StringUtil.buildParameterURL("submitEula", params);
        Intent msg = new Intent(this, AppWebService.class);
        // The request URL and the operation name are joined with five pipes, the same message
        // layout that logActivity uses in LogActivityActivity.
        msg.putExtra("imsg", url + "|||||submitEula");
        startService(msg);

        // The spinner shows until the submitEula reply; the receiver starts ClassAgentTabActivity
        // when the reply is "true".
        notifyEulaProgressBar.setVisibility(View.VISIBLE);
    }

    private void goLoginActivity() {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Eula Declined");
        builder.setMessage("You will not be able to access Acme Giving Portal unless you accept the End User License Agreement terms. Try logging in to access the terms again.");
        // Finishing closes this screen and returns the user to the activity beneath it in the back
        // stack.
        builder.setPositiveButton("Go back to login", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // Close the dialog and return to login page
                EulaActivity.this.finish();
            }
        });

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * These lifecycle overrides only forward to the superclass.
     */
    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /*
     * Listener for EULA webservice calls
     */
    public class EulaListener extends BroadcastReceiver {
        public static final String ACTION_EULA = "dalnelor.intent.action.EULA";

        @Override
        public void onReceive(Context context, Intent intent) {
            // deal with when we get the results
            String submitEulaResults = intent.getStringExtra("omsg");
            // isEmpty is checked before equals, so a null or empty reply goes to the error branch,
            // as does any text other than exactly "true".
            if(!StringUtil.isEmpty(submitEulaResults) && submitEulaResults.equals("true")) {
                Intent dashboardIntent = new Intent(EulaActivity.this, ClassAgentTabActivity.class);
                startActivity(dashboardIntent);
            } else {
                notifyEulaProgressBar.setVisibility(View.INVISIBLE);
                displayError("Oops, looks like this is not working at this time");
            }
        }
    }
}
