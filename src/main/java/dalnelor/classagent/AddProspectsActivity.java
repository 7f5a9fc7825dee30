/*
 * Shows the prospects for the current user's campaign, loaded by a background web service, and
 * lets the user search, open the full list, or fetch one prospect's details. Each resume clears
 * the shared prospect list, builds a fresh adapter, registers two broadcast receivers and starts a
 * getConstituentList request. When the service broadcasts back, AddProspectsListener appends
 * Entity.getAddProspects() to the adapter. Tapping a row sends getConstituentInformation, and
 * ProspectInfoListener opens ProspectInfoActivity when that reply arrives. Both receivers are
 * registered in onResume and unregistered in onPause, so those two methods must stay paired.
 */
package dalnelor.classagent;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

@SuppressWarnings("deprecation")
public class AddProspectsActivity extends ReeherAbstractFragment {

    public class AddProspectsListener extends BroadcastReceiver {
        public static final String ACTION_GET_ADD_PROSPECTS =
                "dalnelor.intent.action.GET_ADD_PROSPECTS";

        @Override
        public void onReceive(Context context, Intent intent) {
            // The service reports its outcome in the "omsg" extra. Only "error" or "timeout" count
            // as failure; any other value, or no extra at all, is taken as success.
            boolean webServiceError = "error".equals(intent.getStringExtra("omsg"));

            boolean timeOut = "timeout".equals(intent.getStringExtra("omsg"));

            if (webServiceError || timeOut) {
                if (webServiceError) {
                    displayError("Oops, looks like this is not working at this time", true);
                } else if (timeOut) {
                    showSessionTimeoutDialogAndLogout();
                }
            } else {
                // The results come from the shared static Entity store, not from the intent, and
                // each success broadcast appends to what the adapter already holds rather than
                // replacing it.
                adapter.addToEntityList(Entity.getAddProspects());
                adapter.notifyDataSetChanged();
            }

        }
    }

    public class ProspectInfoListener extends BroadcastReceiver {
        public static final String ACTION_PROSPECT_INFO = "dalnelor.intent.action.PROSPECT_INFO";

        @Override
        public void onReceive(Context context, Intent intent) {
            boolean webServiceError = "error".equals(intent.getStringExtra("omsg"));

            boolean timeOut = "timeout".equals(intent.getStringExtra("omsg"));

            if (webServiceError || timeOut) {
                if (webServiceError){
                    displayError("Oops, looks like this is not working at this time", true);
                } else if (timeOut) {
                    showSessionTimeoutDialogAndLogout();
                }
            } else {
                // The static flag is set before startActivity, so it is already in place when the
                // new screen starts.
                ProspectInfoActivity.isAdd = true;
                Intent i = new Intent(getActivity(), ProspectInfoActivity.class);
                startActivity(i);
            }
        }
    }

    private View view;
    private ListView lv;
    private AddProspectsAdapter adapter;
    private Button viewAll;
    private ImageView searchBtn;
    private EditText searchText;

    private AddProspectsListener receiver;
    private ProspectInfoListener piReceiver;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated view is cached in a field, so later calls return the same view with its
        // listeners intact; onResume relies on view and lv having been set here.
        if (container == null) {
            return null;
        }

        if (view != null) {
            return view;
        }

        view = inflater.inflate(R.layout.activity_add_prospects, container, false);
        searchText = view.findViewById(R.id.searchAllProspects);
        searchBtn = view.findViewById(R.id.searchAllImg);

        searchBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                performSearch();
            }
        });

        searchText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the keyboard's search action runs a search; returning false for other
                // actions leaves them to default handling.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    performSearch();
                    return true;
                }
                return false;
            }
        });

        viewAll = view.findViewById(R.id.viewAllBtn);

        // Tint the button with the app's secondary brand color.
        PorterDuffColorFilter filter = new PorterDuffColorFilter(LoginActivity.secondaryColor, PorterDuff.Mode.SRC_ATOP);
        // The background is reset to the platform's default button drawable before tinting;
        // SRC_ATOP colors only that drawable's opaque pixels.
        viewAll.setBackgroundResource(android.R.drawable.btn_default);
        viewAll.getBackground().setColorFilter(filter);
        viewAll.setTextColor(LoginActivity.secondaryTextColor);


        viewAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(getActivity(), AllProspectsActivity.class);
                startActivity(i);
            }
        });

        lv = view.findViewById(R.id.addProspectsLV);
        return view;
    }

    @Override
    public void onPause() {
        super.onPause();
        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered, so this depends on onResume having registered both.
        getActivity().unregisterReceiver(receiver);
        getActivity().unregisterReceiver(piReceiver);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The shared list is emptied before the new request, so the next success broadcast fills
        // it with this visit's results only.
        Entity.setAddProspects(new ArrayList<Entity>());
        Campaign c = User.getCampaignByID(User.getUser().campaignID);
        adapter = new AddProspectsAdapter(getActivity(), c.commonDisplayFieldName);

        //add onclick listener
        lv.setClickable(true);
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> l, View view, int position, long id) {
                // The row is looked up in the shared static list, not in the adapter, so a
                // position only matches while the adapter holds the same entries in the same
                // order.
                Entity e = Entity.getAddProspects().get(position);
                Map<String, String> params = new HashMap<String, String>();
                params.put("campaignID", User.getCampaignByID(User.getUser().campaignID).campaignID);
                params.put("isAssigned", "true");
                params.put("sourceID", e.sourceID);
                String url = StringUtil.buildParameterURL("getConstituentInformation", params);

                Intent service = new Intent(getActivity(), AppWebService.class);
                // The service message is the parameter URL and the method name joined by "|||||",
                // for example "<url>|||||getConstituentInformation".
                service.putExtra("imsg", url + "|||||" + "getConstituentInformation");
                getActivity().startService(service);
            }
        });

        lv.setAdapter(adapter);

        // Touching the layout hides the soft keyboard; returning false lets the touch continue to
        // other handlers.
        view.findViewById(R.id.addProspectsLayout).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                InputMethodManager in = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                View view = getActivity().getCurrentFocus();
                if (view != null) {
                    in.hideSoftInputFromWindow(view.getWindowToken(),
                            InputMethodManager.HIDE_NOT_ALWAYS);
                }
                return false;
            }
        });

        adapter.notifyDataSetChanged();


        IntentFilter filter = new IntentFilter(AddProspectsListener.ACTION_GET_ADD_PROSPECTS);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        receiver = new AddProspectsListener();
        // RECEIVER_NOT_EXPORTED limits this receiver to broadcasts sent from within the app.
        getActivity().registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);

        Map<String, String> params = new HashMap<String, String>();
        params.put("campaignID", User.getUser().campaignID.toString());
        params.put("keyFieldCode", c.keyFieldCode);
        params.put("listType", "rec");
        params.put("startIndex", "-1");
        params.put("endIndex", "-1");
        params.put("searchTerm", "");
        // The list request uses the campaign's keyFieldCode with fixed index and search values,
        // unlike the per-row request, which sends sourceID.
        String msg = StringUtil.buildParameterURL("getConstituentList", params);

        Intent service = new Intent(this.getActivity(), AppWebService.class);
        service.putExtra("imsg", msg + "|||||" + "getConstituentList");
        this.getActivity().startService(service);

        IntentFilter filter2 = new IntentFilter(ProspectInfoListener.ACTION_PROSPECT_INFO);
        filter2.addCategory(Intent.CATEGORY_DEFAULT);
        piReceiver = new ProspectInfoListener();
        getActivity().registerReceiver(piReceiver, filter2, Context.RECEIVER_NOT_EXPORTED);

        // Clears the shared search term, so opening the full list with View All carries no text
        // from an earlier search; performSearch sets it again before starting the same activity.
        AllProspectsActivity.searchTerm = "";
    }

    /**
     * The search text travels to AllProspectsActivity through a static field rather than an intent
     * extra; empty input passes an empty string.
     */
    public void performSearch() {
        AllProspectsActivity.searchTerm = searchText.getText().toString();
        Intent i = new Intent(getActivity(), AllProspectsActivity.class);
        startActivity(i);
    }
}
