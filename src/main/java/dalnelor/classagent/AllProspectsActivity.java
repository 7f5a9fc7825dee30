package dalnelor.classagent;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/** Class to view all prospects for a particular campaign - all prospects can be added by the User to their own assigned list.
 * This Activity loads a custom Adapter (AddProspectsAdapter) and custom BroadcastReceivers (AllProspectsListener, ProspectInfoListener)
 * Activity Extends ReeherAbstractActivity, which contains some common application functionality
 *
 * Related AppWebService calls: getConstituentList (search and pagination) and getConstituentInformation (single prospect).
 *
 * Selecting a prospect opens ProspectInfoActivity with its isAdd variable set to true.
 */
public class AllProspectsActivity extends ReeherAbstractActivity {
    private EditText searchText;
    /**
     * This is static, so the term outlives this activity and is shown again on the next visit.
     */
    public static String searchTerm;
    private ImageView searchBtn;
    private ListView lv;
    private TextView resultsLabel;
    private TextView headerLabel;
    /**
     * This is the last row index requested so far, inclusive. The first page covers rows 0 to 49,
     * which is PAGINATION_SIZE rows.
     */
    private int endIndex = 49;
    private final int PAGINATION_SIZE = 50;   // call up to 50 rows from server
    private final int PAGINATION_THRESHOLD = 25; // load the next page when the visible end is within this many rows of endIndex
    private AddProspectsAdapter adapter;
    private AllProspectsListener receiver;
    private ProspectInfoListener piReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.overridePendingTransition(R.animator.slide_in_right,R.animator.slide_out_left);
        setContentView(R.layout.activity_all_prospects);
        // The shared add-prospects list is replaced with an empty one before any search is sent.
        Entity.setAddProspects(new ArrayList<Entity>());
        // populate search edittext field, preserving persistent field from previous Nav action
        searchText = (EditText) findViewById(R.id.searchAllProspects2);
        searchText.setText(searchTerm);
        searchBtn = (ImageView) findViewById(R.id.searchAllImg2);
        searchBtn.setOnClickListener(new View.OnClickListener() {

            public void onClick(View view) {
                searchTerm  = searchText.getText().toString();
                // A new search asks for rows 0 to 49 again, and endIndex is reset so paging
                // continues from row 50.
                adapter.clearList();
                performSearch(0,49,searchTerm,"getConstituentList");
                endIndex=49;
                lv.setSelection(0); // when click search set position of list back to 0;

            }
        });
        // server search execution on the keyboard's search action
        searchText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    searchTerm  = searchText.getText().toString();
                    // On the keyboard path the current rows are cleared before the new first page
                    // is requested.
                    adapter.clearList();
                    performSearch(0,49,searchTerm,"getConstituentList");
                    endIndex=49;
                    lv.setSelection(0); // when click search set position of list back to 0;
                    // close virtual keyboard after search button is pressed
                    if (v != null) {
                        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                    }

                    return true;
                }
                return false;
            }
        });
        resultsLabel = (TextView) findViewById(R.id.resultCounter);
        headerLabel = (TextView) findViewById(R.id.viewAllProspectsHeaderTitle);
        headerLabel.setText("Search by Name");
        // hide search field b/c search is not possible
        if (searchTerm == "") {
            searchText.setVisibility(View.GONE);
            searchBtn.setVisibility(View.GONE);
            headerLabel.setText("View All");
        }
        RelativeLayout backButton = (RelativeLayout) findViewById(R.id.backButtonView);
        backButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
                overridePendingTransition(R.animator.slide_in_left,R.animator.slide_out_right);
            }
        });

    }//oncreate end

    @Override
    public void onPause(){
        super.onPause();
        // These must pair with the registerReceiver calls in onResume. Unregistering a receiver
        // that is not registered throws IllegalArgumentException.
        unregisterReceiver(receiver);
        unregisterReceiver(piReceiver);
        // onResume sets this back to 49 when it requests the first page.
        endIndex = 0;
    }

    /**When the activity resumes, it will construct the adapter, register the two receivers, and start the first search
    * Instatiating custom adapter and loading with persisted Campaign parameter
     * Also register "onScrollListener" to detect server pagination needs
    */
    @Override
    public void onResume(){
        super.onResume();
        lv = (ListView) findViewById(R.id.allProspectsLV);
        lv.invalidate();
        // needed to pass campaign display name related parameters into the adapter
        Campaign campaign = User.getCampaignByID(User.getUser().campaignID);
        // A new adapter is built on every resume, so the list starts empty and is filled by the
        // search issued below.
        adapter = new AddProspectsAdapter(this,campaign.commonDisplayFieldName);
        // Called from onResume, which already runs on the UI thread, so this runs at once.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                adapter.notifyDataSetChanged();
            }
        });
        lv.setClickable(true);
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The row only gives the sourceID. The full prospect is fetched by a second call,
                // and its reply reaches ProspectInfoListener, which opens the detail screen.
                Entity item = adapter.getEntityList().get(position);
                // send another service call to bring back entire Prospect object using sourceID
                String campaignIDString = User.getCampaignByID(User.getUser().campaignID).campaignID;
                Map<String, String> params = new HashMap<String, String>();
                params.put("campaignID",campaignIDString);
                params.put("isAssigned","true");
                params.put("sourceID", item.sourceID);
                String action = "getConstituentInformation";
                String request = StringUtil.buildParameterURL(action, params);
                Intent getProspectIntent = new Intent(AllProspectsActivity.this, AppWebService.class);
                // The request URL and the action name travel together in a single "imsg" extra,
                // separated by five pipes.
                getProspectIntent.putExtra("imsg", request + "|||||" + action);
                startService(getProspectIntent);
            }
        });
        lv.setAdapter(adapter);
        IntentFilter filter = new IntentFilter(AllProspectsActivity.AllProspectsListener.ACTION_GET_ADD_PROSPECTS);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        receiver = new AllProspectsActivity.AllProspectsListener();
        // Only broadcasts sent from within this app reach this receiver.
        registerReceiver(receiver, filter,Context.RECEIVER_NOT_EXPORTED);
        // The list receiver is registered before the first page is requested, so the reply to that
        // request has a listener waiting for it.
        performSearch(0,49,searchTerm,"getConstituentList");
        endIndex=49;
        // receiver for the single prospect details call
        IntentFilter pfilter = new IntentFilter(AllProspectsActivity.ProspectInfoListener.ACTION_PROSPECT_INFO);
        pfilter.addCategory(Intent.CATEGORY_DEFAULT);
        piReceiver = new AllProspectsActivity.ProspectInfoListener();
        registerReceiver(piReceiver, pfilter,Context.RECEIVER_NOT_EXPORTED);
        // settting up scroll change listener here
        lv.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }
            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                /**Setting count at bottom of result list.*/
                if (totalItemCount == 0) {
                    // The counter follows the adapter's item count each time onScroll is called.
                    resultsLabel.setText("No results found");
                } else {
                    resultsLabel.setText(totalItemCount + " Prospects");
                }
                /**List scroll listener used to implement the "pagination" strategy
                 * The following IF test checks if the bottom of the visible window
                 * falls within PAGINATION_THRESHOLD rows of the current endIndex.
                 * If so, the next page is requested and endIndex is incremented by PAGINATION_SIZE.
                */
                if( ((firstVisibleItem + visibleItemCount) > (endIndex - PAGINATION_THRESHOLD))
                        && !(adapter.getEntityList().size() <= 0) ) {
                    // With endIndex 49 and a threshold of 25, paging starts once the visible
                    // bottom passes row 24 (say first 20 plus 5 visible gives 25). That requests
                    // rows 50 to 99 and moves endIndex to 99, so the next request comes after row
                    // 74.
                    performSearch((endIndex+1), (endIndex+PAGINATION_SIZE), searchTerm,"pagination");
                    // endIndex moves forward as soon as the request is sent. Further onScroll
                    // calls made before the reply arrives therefore do not ask for the same page
                    // again.
                    endIndex+=PAGINATION_SIZE;
                }
            }
        });
        // making prospect list scroll more slowly than normal
        lv.setFriction(ViewConfiguration.getScrollFriction() * 8);
    }//Onresume/setup end

    /**Method to perform the server search for callbacks from any button on this Activity
     * Parameters sent are campaignID, keyFieldCode [primary key field], listType, startIndex, endIndex and searchTerm*/
    protected void performSearch(int startIndex, int endIndex, String searchTerm, String action) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("campaignID",User.getUser().campaignID.toString());
        params.put("keyFieldCode",User.getCampaignByID(User.getUser().campaignID).keyFieldCode);
        params.put("listType", "all");
        params.put("startIndex",Integer.toString(startIndex));
        params.put("endIndex", Integer.toString(endIndex));
        params.put("searchTerm", searchTerm);
        String request = StringUtil.buildParameterURL("getConstituentList", params);
        Intent searchIntent = new Intent(AllProspectsActivity.this, AppWebService.class);
        // The request URL always names getConstituentList. The action argument only sets the label
        // after the five-pipe separator, so "pagination" and "getConstituentList" searches differ
        // only in that label.
        searchIntent.putExtra("imsg", request + "|||||" + action);
        startService(searchIntent);
    }

    /**Back button clears the result list before closing this activity
     */
    @Override
    public void onBackPressed() {
        adapter.clearList();
        finish();
        super.overridePendingTransition(R.animator.slide_in_left,R.animator.slide_out_right);
    }

    /** Setting up 2 custom BroadCastReceivers (called by Intents from AppWebService Service class)
     * 1 will handle any related Prospect search server responses and the other will handle remaining single prospect call
    */
    public class AllProspectsListener extends BroadcastReceiver {
        public  static final String ACTION_GET_ADD_PROSPECTS = "dalnelor.intent.action.GET_ADD_PROSPECTS";

        // get result from list of Entity calls
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only an "omsg" of "error" or "timeout" counts as a failure. Any other value,
            // including a missing extra, is treated as success.
            boolean isError = "error".equals(intent.getStringExtra("omsg"));
            boolean isTimeout = "timeout".equals(intent.getStringExtra("omsg"));
            // if there's no error
            if (!(isError || isTimeout)) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The rows parsed from the reply are taken from Entity's shared list and
                        // added to the adapter.
                        adapter.addToEntityList(Entity.getAddProspects());
                        adapter.notifyDataSetChanged();
                    }
                });
                return;
            }
            if (isError) displayError("Oops, looks like this is not working at this time",true);
            // An error keeps the user on this screen with a message, while a timeout ends the
            // session.
            if (isTimeout) showSessionTimeoutDialogAndLogout();
        }
    }

    // get Prospect object to view
    /**Custom BroadCastReceiver to handle ConstituentInformation return from Web Service Call
     * Simply Launches the ProspectInfoActivity (Detail view class)
     * This one in particular does not send any Extra objects
     */
    public class ProspectInfoListener extends BroadcastReceiver {
        public static final String ACTION_PROSPECT_INFO = "dalnelor.intent.action.PROSPECT_INFO";

        @Override
        public void onReceive(Context context, Intent intent) {
            // This uses the same "omsg" test as AllProspectsListener, so a missing value opens the
            // detail view.
            boolean isError = "error".equals(intent.getStringExtra("omsg"));
            boolean isTimeout = "timeout".equals(intent.getStringExtra("omsg"));
            if (!(isError || isTimeout)) {
                ProspectInfoActivity.isAdd = true; // marks the detail view as opened from the all prospects list
                Intent profile = new Intent(AllProspectsActivity.this,ProspectInfoActivity.class);
                startActivity(profile);
                return;
            }
            if (isError) displayError("Oops, looks like this is not working at this time",true);
            if (isTimeout) showSessionTimeoutDialogAndLogout();
        }
    }

}
