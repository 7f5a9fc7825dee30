/*
 * Lets the user log a contact with the selected prospect: it shows the prospect's name and title,
 * takes notes, and, unless the contact type is "Thank You", offers a recontact reminder of one
 * week, two weeks or a custom date. The switch, the three buttons and the date picker all write
 * one shared string, selectedRecontactValue, which logActivity sends with the notes to
 * AppWebService as a logActivity request. The reply arrives as a broadcast to LogActivityListener,
 * which clears the in-flight flag and then reports an error, logs out on timeout, or marks the
 * prospect as contacted and closes the screen. A selected prospect must be set before this screen
 * starts.
 */
package dalnelor.classagent;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.core.graphics.drawable.DrawableCompat;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

public class LogActivityActivity extends ReeherAbstractActivity {

    /**
     * Static, so it is shared by every instance of this screen and overwritten in each onCreate
     * with the prospect selected at that moment.
     */
    private static Entity selectedEntity;
    private TextView recontactLabel;
    private DatePicker recontactDatePicker;
    private LinearLayout recontactButtons;
    private EditText contactNotes;
    private SwitchCompat recontactSwitch;
    /**
     * Holds "None", "OneWeek", "TwoWeeks" or a date string from StringUtil.buildDateString, and is
     * sent unchanged as recontactValue.
     */
    private String selectedRecontactValue;
    /**
     * Set by logActivity and cleared only by the receiver, so a second tap while a request is
     * pending sends nothing.
     */
    private boolean isSubmitting;
    private LogActivityListener logActivityReceiver;
    private View loadingOverlay;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Slides in from the right; the back button plays the reverse pair of animations.
        overridePendingTransition(R.animator.slide_in_right, R.animator.slide_out_left);

        setContentView(R.layout.activity_log_activity);

        selectedEntity = Entity.getSelectedProspect();
        loadingOverlay = findViewById(R.id.loadingOverlay);

        RelativeLayout backButtonLayout = (RelativeLayout) findViewById(R.id.backButtonView);
        TextView prospectName = (TextView) findViewById(R.id.prospectName);
        TextView prospectTitle = (TextView) findViewById(R.id.prospectTitle);
        contactNotes = (EditText) findViewById(R.id.notes);
        recontactLabel = (TextView) findViewById(R.id.reminderLabel);
        recontactSwitch = (SwitchCompat) findViewById(R.id.reminderToggle);
        recontactButtons = (LinearLayout) findViewById(R.id.recontactButtons);
        recontactDatePicker = (DatePicker) findViewById(R.id.recontactDatePicker);
        final Button recontactOneWeek = (Button) findViewById(R.id.recontactOneWeek);
        final Button recontactTwoWeeks = (Button) findViewById(R.id.recontactTwoWeeks);
        final Button recontactCustom = (Button) findViewById(R.id.recontactCustom);
        // Stays "None" until the reminder switch is turned on, so a Thank You log or an untouched
        // switch sends "None".
        selectedRecontactValue = "None";
        Button submitButton = (Button) findViewById(R.id.submitButton);

        backButtonLayout.setOnClickListener(new RelativeLayout.OnClickListener() {
            public void onClick(View view) {
                LogActivityActivity.this.finish();
                overridePendingTransition(R.animator.slide_in_left, R.animator.slide_out_right);
            }
        });

        prospectName.setText(selectedEntity.name);
        prospectName.setEllipsize(TextUtils.TruncateAt.MARQUEE);
        prospectName.setSingleLine(true);
        prospectName.setSelected(true);

        // Gives "jobTitle @ employer", or jobTitle alone when employer is empty; with no job
        // title, the employer is not shown at all.
        if (!StringUtil.isEmpty(selectedEntity.jobTitle)) {
            StringBuilder s = new StringBuilder();
            s.append(selectedEntity.jobTitle);
            if (!StringUtil.isEmpty(selectedEntity.employer)) {
                s.append(" @ ");
                s.append(selectedEntity.employer);
            }
            prospectTitle.setText(s);
        }

        findViewById(R.id.logActivityLayout).setOnTouchListener(new View.OnTouchListener() {

            public boolean onTouch(View v, MotionEvent event) {
                // Touching the background hides the keyboard; a null token is passed when nothing
                // has focus, and returning false lets the touch continue to other handlers.
                InputMethodManager inputManager = (InputMethodManager)
                        getSystemService(Context.INPUT_METHOD_SERVICE);

                inputManager.hideSoftInputFromWindow((null == getCurrentFocus()) ? null :
                                getCurrentFocus().getWindowToken(),
                        0);
                return false;
            }

        });

        // For a Thank You contact the recontact controls are hidden and none of their listeners
        // are attached, so the value remains "None".
        if("Thank You".equalsIgnoreCase(ContactReportActivity.contactType)) {
            recontactLabel.setVisibility(View.INVISIBLE);
            recontactSwitch.setVisibility(View.INVISIBLE);
            recontactButtons.setVisibility((View.INVISIBLE));
        }
        else {
            setupSwitchColors();

            recontactSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Turning the switch on always restarts at One Week, even if another option
                    // was chosen before it was last turned off.
                    if (isChecked) {
                        // show the recontact buttons
                        recontactButtons.setVisibility(View.VISIBLE);
                        radioToggle(recontactOneWeek, recontactTwoWeeks, recontactCustom);
                        selectedRecontactValue = "OneWeek";
                    } else {
                        // hide the buttons
                        recontactButtons.setVisibility(View.INVISIBLE);
                        // The picker is hidden as well, because it may still be showing from a
                        // Custom selection.
                        recontactDatePicker.setVisibility(View.INVISIBLE);
                        selectedRecontactValue = "None";
                    }
                }
            });

            // leave them invisible for now
            recontactButtons.setVisibility(View.INVISIBLE);

            Calendar calendar = Calendar.getInstance();
            int year = calendar.get(Calendar.YEAR);
            int month = calendar.get(Calendar.MONTH);
            int day = calendar.get(Calendar.DAY_OF_MONTH);

            // disallow past dates
            recontactDatePicker.setMinDate(calendar.getTimeInMillis() - 1000);

            // The picker opens on today. Because it is only shown while Custom is active, only a
            // Custom choice lets the user change the value through this listener.
            recontactDatePicker.init(year, month, day, new DatePicker.OnDateChangedListener() {
                public void onDateChanged(DatePicker view, int year, int month, int day) {
                    // getMonth is zero-based, hence the + 1: picking 7 March gives month 2, which
                    // is passed on as 3.
                    selectedRecontactValue = StringUtil.buildDateString(recontactDatePicker.getMonth() + 1, recontactDatePicker.getDayOfMonth(), recontactDatePicker.getYear());
                }
            });

            recontactOneWeek.setTextColor(LoginActivity.secondaryTextColor);
            recontactTwoWeeks.setTextColor(LoginActivity.secondaryTextColor);
            recontactCustom.setTextColor(LoginActivity.secondaryTextColor);

            // Highlights One Week as the default look while the buttons are still hidden; the
            // value itself is set only when the switch turns on.
            radioToggle(recontactOneWeek, recontactTwoWeeks, recontactCustom);

            recontactOneWeek.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    radioToggle(recontactOneWeek, recontactTwoWeeks, recontactCustom);
                    selectedRecontactValue = "OneWeek";
                }
            });

            recontactTwoWeeks.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    radioToggle(recontactTwoWeeks, recontactOneWeek, recontactCustom);
                    selectedRecontactValue = "TwoWeeks";
                }
            });

            recontactCustom.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    radioToggle(recontactCustom, recontactOneWeek, recontactTwoWeeks);
                    // Picking Custom takes whatever date the picker shows at that moment, which is
                    // today if the user has not changed it yet.
                    selectedRecontactValue = StringUtil.buildDateString(recontactDatePicker.getMonth() + 1, recontactDatePicker.getDayOfMonth(), recontactDatePicker.getYear());
                }
            });
        }

        submitButton.setBackgroundColor(LoginActivity.secondaryColor);
        submitButton.setTextColor(LoginActivity.secondaryTextColor);

        IntentFilter logActivityFilter = new IntentFilter(LogActivityListener.ACTION_LOG_ACTIVITY);
        logActivityFilter.addCategory(Intent.CATEGORY_DEFAULT);
        logActivityReceiver = new LogActivityListener();

        // The receiver is registered in onCreate and unregistered in onDestroy, so a reply that
        // arrives while the user is away still clears isSubmitting.
        registerReceiver(logActivityReceiver, logActivityFilter, RECEIVER_NOT_EXPORTED);
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(logActivityReceiver);
        super.onDestroy();
    }

    /**
     * Tints the switch thumb and track by checked state; the -state_checked entry matches the
     * unchecked state, so off uses Color.LTGRAY for the thumb and a fixed color for the track,
     * while on uses LoginActivity's secondary colors.
     */
    private void setupSwitchColors() {
        ColorStateList thumbStates = new ColorStateList(new int[][]{
                new int[]{-android.R.attr.state_checked},
                new int[]{android.R.attr.state_checked}
        }, new int[]{
                Color.LTGRAY,
                LoginActivity.secondaryColor
        });

        Drawable thumbDrawable = DrawableCompat.wrap(recontactSwitch.getThumbDrawable());
        DrawableCompat.setTintList(thumbDrawable, thumbStates);

        ColorStateList trackStates = new ColorStateList(new int[][]{
                new int[]{-android.R.attr.state_checked},
                new int[]{android.R.attr.state_checked}
        }, new int[]{
                Color.parseColor("#D6D6D6"),
                LoginActivity.lighterSecondaryColor
        });

        Drawable trackDrawable = DrawableCompat.wrap(recontactSwitch.getTrackDrawable());
        DrawableCompat.setTintList(trackDrawable, trackStates);
    }

    /*
     * Do the switching between the 3 contact time options
     */
    private void radioToggle(Button button1, Button button2, Button button3) {
        // The first argument is the active option: it gets the darker background and the other two
        // get the normal one. The picker is shown only when the active button's label equals the
        // recontactCustom string resource, so that label and the resource must stay identical.
        button1.setBackgroundColor(LoginActivity.darkerSecondaryColor);
        button2.setBackgroundColor(LoginActivity.secondaryColor);
        button3.setBackgroundColor(LoginActivity.secondaryColor);

        if (TextUtils.equals(button1.getText(), getString(R.string.recontactCustom))) {
            recontactDatePicker.setVisibility(View.VISIBLE);
        } else {
            recontactDatePicker.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Ignores repeated calls while a request is pending; the View argument matches the signature
     * that a layout onClick attribute requires.
     */
    public void logActivity(View view) {
        if (!isSubmitting) {
            isSubmitting = true;
            // prepare the log fields to be sent to the backend
            Map<String, String> params = new HashMap<String, String>();
            params.put("sourceID", selectedEntity.sourceID);
            // campaignID must be non-null, and getCampaignByID must find that campaign so that
            // keyFieldCode can be read.
            params.put("campaignID", User.getUser().campaignID.toString());
            params.put("agentKeySetCode", User.getCampaignByID(User.getUser().campaignID).keyFieldCode);
            params.put("contactType", ContactReportActivity.contactType);
            params.put("contactNotes", contactNotes.getText().toString());
            params.put("recontactValue", selectedRecontactValue);
            String url = StringUtil.buildParameterURL("logActivity", params);


            Intent msg = new Intent(this, AppWebService.class);
            msg.putExtra("imsg", url + "|||||logActivity");
            // The overlay appears before the service starts and is hidden by the receiver when the
            // reply arrives.
            loadingOverlay.setVisibility(View.VISIBLE);
            startService(msg);
        }
    }

    /*
     * Listener for Log Activity webservice calls
     */
    public class LogActivityListener extends BroadcastReceiver {
        public static final String ACTION_LOG_ACTIVITY = "dalnelor.intent.action.LOG_ACTIVITY";

        @Override
        public void onReceive(Context context, Intent intent) {

            // Cleared first, so the user can submit again after an error.
            isSubmitting = false;
            loadingOverlay.setVisibility(View.INVISIBLE);

            String result = intent.getStringExtra("omsg");
            // Only the exact replies "error" and "timeout" count as failures; any other value,
            // including null, takes the success path.
            boolean errorOccurred = "error".equals(result);
            boolean timeoutOccurred = "timeout".equals(result);

            if(errorOccurred || timeoutOccurred) {
                if (errorOccurred) {
                    displayError("Oops, looks like this is not working at this time", true);
                } else if (timeoutOccurred) {
                    // A timeout ends the session through showSessionTimeoutDialogAndLogout instead
                    // of showing an error message.
                    showSessionTimeoutDialogAndLogout();
                }
            }
            else {
                // we're good
                ProspectInfoActivity.didContact = true;

                // exit the current activity to return user to the Prospect Info screen
                LogActivityActivity.this.finish();
            }
        }
    }
}
