package dalnelor.classagent;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.HashMap;
import java.util.Map;

public class MyProspectsActivity extends ReeherAbstractFragment {

    /**
     * Local variables
     */
    private static TextView pageTitle;
    public static int myProspects;
    public static boolean isAddProspect;
    public static boolean isRemoveProspect;
    private ProspectInfoListener receiver;
    private MyProspectsListener pReceiver;
    private View loadingOverlay;
	private View view;
    private MyProspectsAdapter myProspectsAdapter;
    

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {        
        if (container == null) {
            // We have different layouts, and in one of them this fragment's containing frame doesn't exist.
            // The fragment may still be created from its saved state, but there is no reason to try to
            // create its view hierarchy because it isn't displayed. Note this isn't needed -- we could
            // just run the code below, where we would create and return the view hierarchy; it would
            // just never be used.
            return null;
        }
        if (view != null) {
			return view;
		}
        view = inflater.inflate(R.layout.activity_my_prospects, container, false);
        loadingOverlay = view.findViewById(R.id.loadingOverlay);

        pageTitle = (TextView) view.findViewById(R.id.myProspectsHeaderTitle);
        if (myProspects > 0) {
            pageTitle.setText("My Prospects (" + myProspects + ")");
        } else {
            pageTitle.setText("My Prospects (0)");
        }

        ListView prospectListView = (ListView) view.findViewById(R.id.myProspectsListview);
        myProspectsAdapter = new MyProspectsAdapter(getActivity());
        prospectListView.setClickable(true);
        prospectListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> l, View v, int position, long id) {
                if (myProspects > 0 && User.getCampaignByID(User.getUser().campaignID).isActive) {
                    final Entity prospect = Entity.getMyProspects().get(position);
                    Map<String, String> prospectMap = new HashMap<String, String>();
                    prospectMap.put("campaignID", User.getCampaignByID(User.getUser().campaignID).campaignID);
                    prospectMap.put("isAssigned", "true");
                    prospectMap.put("sourceID", prospect.sourceID);
                    String prospectRequest = StringUtil.buildParameterURL("getConstituentInformation", prospectMap);
                    Intent i = new Intent(getActivity(), AppWebService.class);
                    i.putExtra("imsg", prospectRequest + "|||||" + "getConstituentInformation");
                    loadingOverlay.setVisibility(View.VISIBLE);
                    getActivity().startService(i);
                } else {
                    Toast.makeText(getActivity(), "No more actions for prospects in completed campaign \u2713", Toast.LENGTH_SHORT).show();
                }
            }
        });
        prospectListView.setAdapter(myProspectsAdapter);
        prospectListView.setCacheColorHint(Color.TRANSPARENT);

        return view;
    }

    @Override
    public void onPause() {
        super.onPause();
        getActivity().unregisterReceiver(receiver);
        getActivity().unregisterReceiver(pReceiver);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Set up a listener to get the prospect's information
        IntentFilter filter = new IntentFilter(ProspectInfoListener.ACTION_PROSPECT_INFO);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        receiver = new ProspectInfoListener();
        getActivity().registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);

        // Set up a listener to refresh the My Prospects list
        IntentFilter filter2 = new IntentFilter(MyProspectsListener.ACTION_MY_PROSPECTS);
        filter2.addCategory(Intent.CATEGORY_DEFAULT);
        pReceiver = new MyProspectsListener();
        getActivity().registerReceiver(pReceiver, filter2, Context.RECEIVER_NOT_EXPORTED);

        // If a different campaign ID was selected, ensure it switches
        // to that correct campaign query
        VolunteerUtil.switchCampaign(this, false);
        VolunteerUtil.closeSoftInputKeyboard(getActivity(), view);
        updateMyProspectsCount();

        // Upon opening the My Prospects page, automatically retrieve the latest scripts
        if (Entity.getMyProspects().size() > 0) {
            final Entity firstProspect = Entity.getMyProspects().get(0);
            Map<String, String> scriptMap = new HashMap<String, String>();
            scriptMap.put("scriptType", "Text");
            scriptMap.put("campaignID", User.getUser().campaignID.toString());
            scriptMap.put("sourceID", firstProspect.sourceID);
            String scriptRequest = StringUtil.buildParameterURL("getScript", scriptMap);
            Intent i = new Intent(getActivity(), AppWebService.class);
            i.putExtra("imsg", scriptRequest + "|||||" + "getScript");
            getActivity().startService(i);

            Map<String, String> scriptMap2 = new HashMap<String, String>();
            scriptMap2.put("scriptType", "Email");
            scriptMap2.put("campaignID", User.getUser().campaignID.toString());
            scriptMap2.put("sourceID", firstProspect.sourceID);
            String scriptRequest2 = StringUtil.buildParameterURL("getScript", scriptMap2);
            Intent j = new Intent(getActivity(), AppWebService.class);
            j.putExtra("imsg", scriptRequest2 + "|||||" + "getScript");
            getActivity().startService(j);
        }
    }

    public static void updateMyProspectsCount() {
        // Results are given from an updated My Prospects list as
        // a result of adding a new prospect (+ 1) or removing/deleting
        // a prospect (-1), otherwise just update the current prospect's size
        myProspects = Entity.getMyProspects().size();

        if (isAddProspect) {
            myProspects = myProspects + 1;
            isAddProspect = false;
        } else if (isRemoveProspect) {
            myProspects = myProspects - 1;
            isRemoveProspect = false;
        }

        if (myProspects > 0) {
            pageTitle.setText("My Prospects (" + myProspects + ")");
        } else {
            pageTitle.setText("My Prospects (0)");
        }
    }

    /*Local classes */

    public class ProspectInfoListener extends BroadcastReceiver {
        /**
         * This is the listener to handle when the client has
         * returned the requested prospect's information
         * and is ready to display on the Prospect Info page
         */
        public static final String ACTION_PROSPECT_INFO = "dalnelor.intent.action.PROSPECT_INFO";

        public void onReceive(Context context, Intent intent) {
            // Remove loading message for user as we've received feedback (success or error)
            loadingOverlay.setVisibility(View.INVISIBLE);

            final boolean hasError = "error".equals(intent.getStringExtra("omsg"));
            final boolean isTimeout = "timeout".equals(intent.getStringExtra("omsg"));

            // Determine if this is a success or an error
            if (!hasError && !isTimeout) {
                // Success
                ProspectInfoActivity.isAdd = false;
                Intent i = new Intent(getActivity(), ProspectInfoActivity.class);
                startActivity(i);
            } else {
                // There was an error
                if (hasError) {
                    displayError("Oops, looks like this is not working at this time", true);
                } else if (isTimeout) {
                    showSessionTimeoutDialogAndLogout();
                }
            }
        }
    }

    public class MyProspectsListener extends BroadcastReceiver {
        /**
         * This is the listener to handle when the client has
         * returned the updated My Prospects list
         */
        public static final String ACTION_MY_PROSPECTS = "dalnelor.intent.action.MY_PROSPECTS";

        public void onReceive(Context context, Intent intent) {
            final boolean hasError = "error".equals(intent.getStringExtra("omsg"));
            final boolean isTimeout = "timeout".equals(intent.getStringExtra("omsg"));

            if (!hasError && !isTimeout) {
                myProspectsAdapter.notifyDataSetChanged();
            } else {
                // There was an error
                if (hasError) {
                    displayError("Oops, looks like this is not working at this time", true);
                } else if (isTimeout) {
                    showSessionTimeoutDialogAndLogout();
                }
            }
        }
    }
}
