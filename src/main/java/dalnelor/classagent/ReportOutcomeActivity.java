/*
 * Lets a volunteer record the outcome of contacting the selected prospect: a donation status with
 * payment method and amount, and, when the campaign has an event, an attendance answer. onCreate
 * fills the header from the selected Entity, then initializeOutcome and initializeEventOutcome
 * build the spinners. They pick 'New' option lists that start with a prompt row, or 'Edit' lists
 * without one, and shift the per-instance spinner positions to match. submitOutcome checks the
 * choices, turns spinner positions into status codes and starts AppWebService. The service's
 * broadcast reaches SubmitOutcomeListener, which clears isSubmitting and either reports a failure
 * or finishes the screen.
 */
package dalnelor.classagent;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

/* Displays the information necessary to report an outcome. Outcome types are donation and event attendance */
public class ReportOutcomeActivity extends ReeherAbstractActivity {

    /**
     * Shown when submitOutcome starts a request and hidden again by the receiver when the reply
     * arrives.
     */
    private View loadingOverlay;

    /**
     * Blocks a second request while one is pending. It is set just before the request is built,
     * reset on an invalid amount, and reset when any reply is received.
     */
    private boolean isSubmitting;

    /**
     * Status code sent as willDonate when no donation option was chosen, for example when the
     * donation spinner was left on its prompt or was hidden.
     */
    private static String SELECT_AN_OPTION = "-1";
    /**
     * Position of the prompt row in the 'New' option lists. The 'Edit' lists have no prompt, so
     * position 0 there is the first real option.
     */
    private static int SELECT_AN_OPTION_SPINNER_ID = 0;

    /**
     * Codes sent to the service as willDonate. No-response is sent as 2, while a stored outcome
     * read back in initializeOutcome uses status id 3 for both won't-donate and no-response.
     */
    private static String WILL_DONATE = "1";
    private static String WONT_DONATE = "0";
    private static String DONATION_NO_RESPONSE = "2";

    /**
     * Event result codes. They are compared with selectedEntity.eventResultCode when prefilling,
     * and they equal the Edit-list positions after the shift, e.g. going is code 1 at position 1.
     */
    private static String EVENT_CANT_GO = "0";
    private static String EVENT_GOING = "1";
    private static String EVENT_MAYBE = "2";
    private static String EVENT_NO_RESPONSE = "3";

    /**
     * Donation option positions in the New list, 1 to 3 after the prompt row. They are instance
     * fields because decrementDonationStatusSpinnerIDs shifts them to 0 to 2 for the Edit list;
     * each activity instance starts from fresh values, so the shift happens at most once per
     * screen.
     */
    private int DONATION_WILL_DONATE_SPINNER_ID = SELECT_AN_OPTION_SPINNER_ID + 1;
    private int DONATION_WONT_DONATE_SPINNER_ID = DONATION_WILL_DONATE_SPINNER_ID + 1;
    private int DONATION_NO_RESPONSE_SPINNER_ID = DONATION_WONT_DONATE_SPINNER_ID + 1;

    /**
     * Event option positions in the New list, 1 to 4. decrementEventStatusSpinnerIDs moves them to
     * 0 to 3, which then equal the event result codes.
     */
    private int EVENT_CANT_GO_SPINNER_ID = SELECT_AN_OPTION_SPINNER_ID + 1;
    private int EVENT_GOING_SPINNER_ID = EVENT_CANT_GO_SPINNER_ID + 1;
    private int EVENT_MAYBE_SPINNER_ID = EVENT_GOING_SPINNER_ID + 1;
    private int EVENT_NO_RESPONSE_SPINNER_ID = EVENT_MAYBE_SPINNER_ID + 1;

    /**
     * Row positions in the payment method list, which has no prompt row, so these are never
     * shifted. The third row is used for any stored method that is neither online nor a pledge
     * card.
     */
    private static int DONATION_ONLINE_SPINNER_ID = 0;
    private static int DONATION_SEND_PLEDGE_CARD_SPINNER_ID = DONATION_ONLINE_SPINNER_ID + 1;
    private static int DONATION_OTHER_SPINNER_ID = DONATION_SEND_PLEDGE_CARD_SPINNER_ID + 1;

    private Spinner donationStatusDropDown;
    private Spinner methodDropDown;
    private EditText amountEditText;
    private Spinner eventStatusDropDown;

    /**
     * Looked up from the user's current campaignID in onCreate. Its hasEvent flag decides whether
     * the event section is shown and which validation rule submitOutcome applies.
     */
    private Campaign selectedCampaign;

    /**
     * Static, so it is shared by every instance of this screen; onCreate refreshes it from
     * Entity.getSelectedProspect each time.
     */
    private static Entity selectedEntity;
    /**
     * Sent as the activityID parameter: empty for a first report, or the stored outcome's ID when
     * one exists.
     */
    private String activityID;
    /**
     * Stays null unless the campaign has an event and the prospect already has an attendance
     * record. It is sent only when the campaign has an event.
     */
    private String eventAttendanceID;

    /**
     * Parsed once in onCreate with isOnOrTrue, so values such as "Y" or "1" count. When true, the
     * donation spinner is hidden and never given options.
     */
    private boolean hasDonated;

    /**
     * Kept so onDestroy can unregister the same instance that onCreate registered.
     */
    private SubmitOutcomeListener submitOutcomeReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        overridePendingTransition(R.animator.slide_in_right, R.animator.slide_out_left);
        setContentView(R.layout.activity_report_outcome);

        // Must run before initializeOutcome, which reads hasDonated and the entity's attendance
        // fields.
        selectedEntity = Entity.getSelectedProspect();
        hasDonated = StringUtil.isOnOrTrue(selectedEntity.hasDonated);

        loadingOverlay = findViewById(R.id.loadingOverlay);
        // Must also precede initializeOutcome, because initializeEventOutcome reads
        // selectedCampaign.hasEvent.
        selectedCampaign = User.getCampaignByID(User.getUser().campaignID);

        TextView prospectName = (TextView)findViewById(R.id.prospectName);
        TextView prospectTitle = (TextView)findViewById(R.id.prospectTitle);

        // Marquee scrolling only runs when the TextView is single-line and selected, so all three
        // settings below are needed for a long name to scroll.
        prospectName.setText(selectedEntity.name);
        prospectName.setEllipsize(TextUtils.TruncateAt.MARQUEE);
        prospectName.setSingleLine(true);
        prospectName.setSelected(true);

        // A job title alone is shown as is, and with an employer it reads 'jobTitle @ employer'.
        // Without a job title, the view keeps its layout text even if an employer is known.
        if (!StringUtil.isEmpty(selectedEntity.jobTitle)) {
            StringBuilder title = new StringBuilder();
            title.append(selectedEntity.jobTitle);
            if (!StringUtil.isEmpty(selectedEntity.employer)) {
                title.append(" @ ");
                title.append(selectedEntity.employer);
            }
            prospectTitle.setText(title);
        }

        // Builds both spinner sections once the entity and campaign are loaded.
        initializeOutcome();

        Button submitButton = (Button)findViewById(R.id.submitButton);
        submitButton.setBackgroundColor(LoginActivity.secondaryColor);
        submitButton.setTextColor(LoginActivity.secondaryTextColor);

        RelativeLayout backButton = (RelativeLayout)findViewById(R.id.backButtonView);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                // The reverse slide mirrors the animation set at the top of onCreate.
                overridePendingTransition(R.animator.slide_in_left, R.animator.slide_out_right);
            }
        });

        // The receiver lives from onCreate to onDestroy, so a reply that arrives while the user
        // is away still clears isSubmitting. RECEIVER_NOT_EXPORTED limits delivery to broadcasts
        // sent from this app.
        IntentFilter filter = new IntentFilter(SubmitOutcomeListener.ACTION_SUBMIT_OUTCOME);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        submitOutcomeReceiver = new SubmitOutcomeListener();
        registerReceiver(submitOutcomeReceiver, filter, RECEIVER_NOT_EXPORTED);
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(submitOutcomeReceiver);
        super.onDestroy();
    }

    /* Initialize the labels and lists for recording outcome info.
    *  Method types 'Online' and 'Send a Pledge Card' have special handlings.
    * */
    private void initializeOutcome() {

        android.content.res.Resources resources = getResources();

        donationStatusDropDown = (Spinner) findViewById(R.id.donationDropDown);
        methodDropDown = (Spinner) findViewById(R.id.methodDropDown);
        amountEditText = (EditText) findViewById(R.id.amountEditText);
        eventStatusDropDown = (Spinner) findViewById(R.id.eventStatusDropDown);
        // Set to empty so a first report sends activityID= with no value, rather than the text
        // null.
        activityID = "";

        // A prospect who has donated gets only a status label. The donation spinner is hidden and
        // left without an adapter, so submitOutcome reads it as having nothing selected.
        if (hasDonated) {
            TextView donationStatus = (TextView) findViewById(R.id.donationStatus);
            donationStatus.setText(R.string.donationStatusHasDonated);
            donationStatusDropDown.setVisibility(View.GONE);
        }
        else {
            final TextView paymentTitle = (TextView) findViewById(R.id.paymentTitle);
            final TextView amountTitle = (TextView) findViewById(R.id.amountTitle);

            // The Edit list, used once a donation status is on record, has no prompt row, which is
            // why the positions are shifted just below.
            String[] options = Entity.hasDonationStatusReported
                    ? resources.getStringArray(R.array.donationStatusOptionsEdit)
                    : resources.getStringArray(R.array.donationStatusOptionsNew);
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item, options);
            donationStatusDropDown.setAdapter(adapter);

            options = resources.getStringArray(R.array.donationPaymentMethodOptions);
            adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item, options);
            methodDropDown.setAdapter(adapter);

            // Prefills from the stored outcome. Status id 1 selects will-donate with its method
            // and amount. Id 3 selects no-response when the completion state is 'unable to
            // contact', and won't-donate otherwise. Any other id selects nothing, leaving the
            // spinner on its first row.
            if (Entity.hasDonationStatusReported) {
                decrementDonationStatusSpinnerIDs();
                activityID = Entity.outcomeActivityID;
                if (Entity.outcomeDonationStatusID == 1) {
                    donationStatusDropDown.setSelection(DONATION_WILL_DONATE_SPINNER_ID);
                    // The stored method is matched ignoring case. Pledge-card text is compared
                    // with its spaces removed, e.g. 'Send Pledge Card' becomes 'SendPledgeCard',
                    // the same form submitOutcome sends.
                    if ("Online".equalsIgnoreCase(Entity.outcomeDonationMethod)) {
                        methodDropDown.setSelection(DONATION_ONLINE_SPINNER_ID);
                    }
                    else if ("SendPledgeCard".equalsIgnoreCase(StringUtil.removeSpaces(Entity.outcomeDonationMethod))) {
                        methodDropDown.setSelection(DONATION_SEND_PLEDGE_CARD_SPINNER_ID);
                    }
                    else {
                        methodDropDown.setSelection(DONATION_OTHER_SPINNER_ID);
                    }

                    if (!StringUtil.isNull(Entity.outcomeDonationAmount)) {
                        // The amount is copied unchanged, so it appears exactly as stored.
                        amountEditText.setText(Entity.outcomeDonationAmount);
                    }
                }
                else if (Entity.outcomeDonationStatusID == 3 && "unable to contact".equalsIgnoreCase(Entity.outcomeCompleteState)) {
                    donationStatusDropDown.setSelection(DONATION_NO_RESPONSE_SPINNER_ID);
                }
                else if (Entity.outcomeDonationStatusID == 3) {
                    donationStatusDropDown.setSelection(DONATION_WONT_DONATE_SPINNER_ID);
                }
            }
            else {
                // The New list starts on the prompt row, so an untouched spinner fails validation.
                donationStatusDropDown.setSelection(SELECT_AN_OPTION_SPINNER_ID);
            }

            // The payment method and amount fields show only while will-donate is selected. The
            // comparison reads the field when a selection is made, so for the Edit list it uses
            // the already shifted position.
            donationStatusDropDown.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                    if (pos == DONATION_WILL_DONATE_SPINNER_ID) {
                        paymentTitle.setVisibility(View.VISIBLE);
                        amountTitle.setVisibility(View.VISIBLE);
                        methodDropDown.setVisibility(View.VISIBLE);
                        amountEditText.setVisibility(View.VISIBLE);
                    }
                    else {
                        paymentTitle.setVisibility(View.GONE);
                        amountTitle.setVisibility(View.GONE);
                        methodDropDown.setVisibility(View.GONE);
                        amountEditText.setVisibility(View.GONE);
                    }
                }

                public void onNothingSelected(AdapterView<?> parent) {
                    // Do nothing.
                }
            });
        }

        initializeEventOutcome(resources);
    }

    // initialize displaying an event section if the campaign has an event
    private void initializeEventOutcome(android.content.res.Resources resources) {
        // With an event, the section is shown and its spinner is filled. Without one, the event
        // spinner never gets an adapter, and submitOutcome sends its raw position as willAttend.
        if (selectedCampaign.hasEvent) {
            RelativeLayout eventSection = (RelativeLayout) findViewById(R.id.eventSection);
            eventSection.setVisibility(View.VISIBLE);

            String eventName = "Attendance for ";
            // For example, event name 'Gala' gives 'Attendance for Gala'; an empty name falls back
            // to the event string resource.
            eventName = eventName.concat(StringUtil.isEmpty(selectedCampaign.eventName) ? resources.getString(R.string.event) : selectedCampaign.eventName);

            TextView eventTitle = (TextView) findViewById(R.id.eventTitle);
            eventTitle.setText(eventName);
            eventStatusDropDown.setVisibility(View.VISIBLE);

            // An existing attendance record picks the Edit list, which has no prompt row.
            String[] eventOptions = !StringUtil.isEmpty(selectedEntity.eventAttendanceID)
                    ? resources.getStringArray(R.array.eventStatusOptionsEdit)
                    : resources.getStringArray(R.array.eventStatusOptionsNew);

            ArrayAdapter<String> eventAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, eventOptions);
            eventStatusDropDown.setAdapter(eventAdapter);

            // After the shift, each result code from '0' to '3' equals its spinner position, e.g.
            // code '2' (maybe) selects position 2.
            if (!StringUtil.isEmpty(selectedEntity.eventAttendanceID)) {
                decrementEventStatusSpinnerIDs();

                eventAttendanceID = selectedEntity.eventAttendanceID;
                String eventResultCode = selectedEntity.eventResultCode;

                if (EVENT_CANT_GO.equals(eventResultCode)) {
                    eventStatusDropDown.setSelection(EVENT_CANT_GO_SPINNER_ID);
                }
                else if (EVENT_GOING.equals(eventResultCode)) {
                    eventStatusDropDown.setSelection(EVENT_GOING_SPINNER_ID);
                }
                else if (EVENT_MAYBE.equals(eventResultCode)) {
                    eventStatusDropDown.setSelection(EVENT_MAYBE_SPINNER_ID);
                }
                else if (EVENT_NO_RESPONSE.equals(eventResultCode)) {
                    eventStatusDropDown.setSelection(EVENT_NO_RESPONSE_SPINNER_ID);
                }
                else {
                    // An unrecognized or null code selects position 0, which is the first row of
                    // the Edit list.
                    eventStatusDropDown.setSelection(SELECT_AN_OPTION_SPINNER_ID);
                }
            }
            else {
                // The New list starts on the prompt row.
                eventStatusDropDown.setSelection(SELECT_AN_OPTION_SPINNER_ID);
            }
        }
        else if (hasDonated) {
            /* If the prospect has already donated and there is no event for the campaign remove the submit button. */
            Button submitButtonBottom = (Button) findViewById(R.id.submitButton);
            // INVISIBLE rather than GONE keeps the button's space in the layout.
            submitButtonBottom.setVisibility(View.INVISIBLE);
        }
    }

    /* Validate the results selected by the user. Perform verification to ensure payment and event attendance. Outcome information is sent with the submitOutcome service. */
    public void submitOutcome(View view) {
        // Taps are ignored while a request is pending. The flag is cleared by the receiver or by a
        // rejected amount.
        if (!isSubmitting) {
            // A spinner without an adapter, such as the hidden donation spinner or the event
            // spinner of a campaign without an event, reads as having no selection.
            int donationSpinnerID = donationStatusDropDown.getSelectedItemPosition();
            int eventSpinnerID = eventStatusDropDown.getSelectedItemPosition();

            // Without an event, a donation choice is required. With an event, either a donation
            // choice or an attendance choice is enough. Each check counts an outcome already on
            // record as a choice.
            if (!selectedCampaign.hasEvent && !hasValidDonationStatus(donationSpinnerID)) {
                new AlertDialog.Builder(view.getContext()).setTitle(R.string.oops)
                        .setMessage(R.string.noDonationOutcome).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // do nothing
                            }
                        }) .show();
            }
            else if (selectedCampaign.hasEvent && !hasValidDonationStatus(donationSpinnerID) && !hasValidEventStatus(eventSpinnerID)) {
                new AlertDialog.Builder(view.getContext()).setTitle(R.string.oops)
                        .setMessage(R.string.noDonationOrEventOutcome).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // do nothing
                    }
                })
                        .show();
            }
            else {
                // Set before any other work, so the invalid-amount path below must reset it.
                isSubmitting = true;

                // HashMap has no key order, so the parameter order in the query string is not
                // fixed.
                Map<String, String> paramMap = new HashMap<>();
                paramMap.put("sourceID", selectedEntity.sourceID);
                paramMap.put("campaignID", User.getUser().campaignID.toString());
                paramMap.put("keySet", selectedCampaign.keyFieldCode);

                // The defaults cover a prompt or hidden donation spinner: status '-1' with a null
                // method and amount. buildParameterURL writes a null value as the text null.
                String donationStatusCode = SELECT_AN_OPTION;
                String paymentMethod = null;
                String donationAmount = null;

                /* Determine the donation status code, payment method and amount from the selections. */
                if (DONATION_WILL_DONATE_SPINNER_ID == donationSpinnerID) {
                    donationStatusCode = WILL_DONATE;
                    // Sends the option text with spaces removed, the same form initializeOutcome
                    // matches when reading a stored method back.
                    paymentMethod = StringUtil.removeSpaces(methodDropDown.getSelectedItem().toString());
                    if (!StringUtil.isEmpty(amountEditText.getText().toString())) {
                        // Dollar signs and commas are stripped first, e.g. '$1,250.50' becomes
                        // '1250.50'. An empty field leaves donationAmount null and skips the
                        // check.
                        donationAmount = amountEditText.getText().toString().replace("$", "").replace(",", "");
                        if (!isValidAmount(donationAmount)) {
                            AlertDialog.Builder alert = new AlertDialog.Builder(this);
                            alert.setIcon(R.drawable.little_b_circle_small);
                            alert.setTitle(R.string.oops);
                            alert.setMessage("Please enter a valid 'How Much' value");
                            alert.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                            alert.create();
                            alert.show();

                            // Reset before returning, because no request was started and no reply
                            // will come to clear the flag. The overlay was never shown.
                            isSubmitting = false;
                            return;
                        }
                    }
                }
                else if (DONATION_WONT_DONATE_SPINNER_ID == donationSpinnerID) {
                    donationStatusCode = WONT_DONATE;
                }
                else if (DONATION_NO_RESPONSE_SPINNER_ID == donationSpinnerID) {
                    donationStatusCode = DONATION_NO_RESPONSE;
                }

                paramMap.put("willDonate", donationStatusCode);
                paramMap.put("paymentMethod", paymentMethod);
                paramMap.put("donationAmount", donationAmount);
                paramMap.put("activityID", activityID);

                if (selectedCampaign.hasEvent) {
                    int spinnerId;
                    // With no attendance record, the New list has a prompt row, so one is
                    // subtracted to get the code: position 2 (going) sends '1', and the prompt
                    // sends '-1'. With a record, the shifted Edit positions already equal the
                    // codes.
                    if (StringUtil.isEmpty(selectedEntity.eventAttendanceID)) {
                        spinnerId = eventSpinnerID - 1;
                    }
                    else {
                        spinnerId = eventSpinnerID;
                    }
                    paramMap.put("willAttend", String.valueOf(spinnerId));
                    paramMap.put("eventID", selectedCampaign.eventID);
                    paramMap.put("eventAttendanceID", eventAttendanceID);
                }
                else {
                    // With no event, the unused spinner's position is sent as is, and no event IDs
                    // are added.
                    paramMap.put("willAttend", String.valueOf(eventSpinnerID));
                }

                String parameterURL = StringUtil.buildParameterURL(VolunteerConstants.ACTION_SUBMIT_OUTCOME, paramMap);
                Intent serviceIntent = new Intent(this, AppWebService.class);
                // The service receives the query string and the action name joined by
                // PARAMETER_ACTION_SEPARATOR, e.g.
                // 'action=submitOutcome&sourceID=…|||||submitOutcome'.
                serviceIntent.putExtra("imsg", parameterURL + VolunteerConstants.PARAMETER_ACTION_SEPARATOR + VolunteerConstants.ACTION_SUBMIT_OUTCOME);

                // The overlay stays up until SubmitOutcomeListener receives the reply.
                loadingOverlay.setVisibility(View.VISIBLE);
                startService(serviceIntent);
            }
        }
    }

    /**
     * An outcome already on record always counts, so only a first report needs a choice past the
     * prompt. The hidden spinner of a prospect who has donated reports -1, which is no choice.
     */
    private boolean hasValidDonationStatus(int spinnerID) {
        return Entity.hasDonationStatusReported || SELECT_AN_OPTION_SPINNER_ID < spinnerID;
    }

    /**
     * An existing attendance record always counts; otherwise any position except the prompt row
     * counts. It is only called when the campaign has an event, so the spinner has its adapter.
     */
    private boolean hasValidEventStatus(int spinnerID) {
        return !StringUtil.isEmpty(selectedEntity.eventAttendanceID) || SELECT_AN_OPTION_SPINNER_ID != spinnerID;
    }

    // returns true if the amount entered is a number. The dollar sign is valid input.
    private boolean isValidAmount(String amount) {
        // Strips '$' and ',' again, so raw field text is also accepted, and then isNumeric
        // decides. For example, '1250.50' and '.5' pass, while '007' and '-5' fail.
        amount = amount.replace("$", "").replace(",", "");

        return StringUtil.isNumeric(amount);
    }

    // Decrement contact spinner ids to account for the new label on second contact. 'Select an option' will never appear.
    private void decrementDonationStatusSpinnerIDs() {
        // Called only from initializeOutcome for the Edit list, so positions 1, 2 and 3 become 0,
        // 1 and 2.
        DONATION_WILL_DONATE_SPINNER_ID--;
        DONATION_WONT_DONATE_SPINNER_ID--;
        DONATION_NO_RESPONSE_SPINNER_ID--;
    }

    // Decrement event ids to account for the new label on second contact. 'Select an option' will never appear.
    private void decrementEventStatusSpinnerIDs() {
        // The same shift for events: positions 1 to 4 become 0 to 3, matching the result codes.
        EVENT_CANT_GO_SPINNER_ID--;
        EVENT_GOING_SPINNER_ID--;
        EVENT_MAYBE_SPINNER_ID--;
        EVENT_NO_RESPONSE_SPINNER_ID--;
    }

    /* Service receiver for submitting outcomes. When message is "error" an error is shown, on "timeout" the session timeout dialog is shown.
     * Otherwise submitting the outcome was successful, the prospect is flagged as contacted and the activity closes. */
    public class SubmitOutcomeListener extends BroadcastReceiver {
        /**
         * The action the IntentFilter in onCreate listens for.
         */
        public static final String ACTION_SUBMIT_OUTCOME = "dalnelor.intent.action.SUBMIT_OUTCOME";

        @Override
        public void onReceive(Context context, Intent intent) {
            // Cleared first on every reply, success or not, so the user can submit again after a
            // failure.
            isSubmitting = false;
            loadingOverlay.setVisibility(View.INVISIBLE);

            // Any value other than the error or timeout markers, including a missing extra, is
            // treated as success.
            String outgoingMsg = intent.getStringExtra("omsg");
            boolean isError = VolunteerConstants.ERROR_STATE.equals(outgoingMsg);
            boolean isTimeout = VolunteerConstants.TIMEOUT_STATE.equals(outgoingMsg);

            if (isError || isTimeout) {
                if (isError) {
                    displayError("Oops, looks like this is not working at this time", true);
                }
                else if (isTimeout) {
                    showSessionTimeoutDialogAndLogout();
                }
            }
            else {
                // Static flags tell ProspectInfoActivity that the prospect was contacted and an
                // outcome was reported. finish here runs without the reverse slide the back button
                // applies.
                ProspectInfoActivity.didContact = true;
                ProspectInfoActivity.didReportOutcome = true;
                finish();
            }
        }
    }
}
