/*
 * Walks the user through a three-step contact report for the selected prospect and sends it to
 * AppWebService. In step 1, rows 3 to 5 pick a workflow: donated, re-contact or complete. In step
 * 2, the same rows pick a follow-up value that depends on that workflow, and step 3 takes notes
 * and submits. The views, the current step and the report are static so that the static
 * updateViews and DatePickerFragment can change them. updateViews both redraws the rows and, on
 * step 1, starts a fresh ContactReport, so onCreate must run before any row click.
 */
package dalnelor.classagent;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

public class ContactReportActivity extends ReeherAbstractFragmentActivity {

    private static TextView titleText;
    private static TextView nameText;
    private static TextView stepLabel;
    private static TextView steps;
    private static EditText donatedAmt;
    private static TextView donatedLabel;
    private static EditText notes;
    private static RelativeLayout row1;
    private static RelativeLayout row2;
    private static RelativeLayout row3;
    private static RelativeLayout row4;
    private static RelativeLayout row5;
    private static TextView row3Text;
    private static TextView row4Text;
    private static TextView row5Text;
    /**
     * Sent as the contactType request parameter. Being public and static, its value outlives any
     * one instance and can be set from outside.
     */
    public static String contactType = "phone";
    private static Step selectedStep;
    private static ContactReport report;
    /**
     * Chosen at step 1 and read at step 2. Unlike the other state it is an instance field, so the
     * date picker passes its workflow explicitly.
     */
    private Workflow currentWorkflow;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contact_report);
        row1 = (RelativeLayout) findViewById(R.id.row1);
        row2 = (RelativeLayout) findViewById(R.id.row2);
        row3 = (RelativeLayout) findViewById(R.id.row3);
        row4 = (RelativeLayout) findViewById(R.id.row4);
        row5 = (RelativeLayout) findViewById(R.id.row5);
        row3Text = (TextView) findViewById(R.id.row3Text);
        row4Text = (TextView) findViewById(R.id.row4Text);
        row5Text = (TextView) findViewById(R.id.row5Text);

        // Set colors for the bottom buttons
        row3.setBackgroundColor(LoginActivity.secondaryColor);
        row3Text.setTextColor(LoginActivity.secondaryTextColor);
        row4.setBackgroundColor(LoginActivity.secondaryColor);
        row4Text.setTextColor(LoginActivity.secondaryTextColor);
        row5.setBackgroundColor(LoginActivity.secondaryColor);
        row5Text.setTextColor(LoginActivity.secondaryTextColor);

        steps = (TextView) findViewById(R.id.steps);
        stepLabel = (TextView) findViewById(R.id.stepLabel);
        nameText = (TextView) findViewById(R.id.prospectNameContact);
        titleText = (TextView) findViewById(R.id.prospectTitleContact);

        // Set header labels
        Entity entity = Entity.getSelectedProspect();
        nameText.setText(entity.name);
        // A title line is shown only when there is a job title; the employer is appended as "title
        // @ employer" only when both are present.
        if (!StringUtil.isEmpty(entity.jobTitle)) {
            StringBuilder titleString = new StringBuilder();
            titleString.append(entity.jobTitle);
            if (!StringUtil.isEmpty(entity.employer)) {
                titleString.append(" @ ");
                titleString.append(entity.employer);
            }
            titleText.setText(titleString);
        }

        donatedAmt = (EditText) findViewById(R.id.donatedAmt);
        donatedLabel = (TextView) findViewById(R.id.donatedLabel);
        notes = (EditText) findViewById(R.id.notes);
        selectedStep = Step.STEP1;
        // Besides drawing step 1, this call creates the ContactReport that every click handler
        // writes into.
        updateViews(selectedStep, null);
    }

    /**
     * row3 is the first choice at each step: Will donate at step 1; Online, One week or Won't
     * donate at step 2; Submit at step 3.
     */
    public void row3Clicked(View view) {
        if (selectedStep == Step.STEP1) {
            selectedStep = Step.STEP2;
            currentWorkflow = Workflow.DONATED;
            // Result code 1 goes with the donated workflow; row4 and row5 record 2 and 3.
            report.result = "1";
        } else if (selectedStep == Step.STEP2) {
            selectedStep = Step.STEP3;
            if (currentWorkflow == Workflow.DONATED) {
                report.donationAmount = donatedAmt.getText().toString();
                report.selectedValue = "online";
            } else if (currentWorkflow == Workflow.RECONTACT) {
                Calendar targetDate = Calendar.getInstance();
                // Sets the re-contact date one week out. Calendar.add rolls over months, so the
                // 28th of a 30-day month becomes the 5th of the next one. MONTH is 0-based, hence
                // the + 1.
                targetDate.add(Calendar.DAY_OF_MONTH, 7);
                report.selectedValue = StringUtil.buildDateString((targetDate.get(Calendar.MONTH) + 1),
                        targetDate.get(Calendar.DAY_OF_MONTH),
                        targetDate.get(Calendar.YEAR));
            } else if (currentWorkflow == Workflow.COMPLETE) {
                report.selectedValue = "won't donate";
            }
        } else if (selectedStep == Step.STEP3) {
            // Step 3: the notes are read now, and then every report field is put into the request.
            report.notes = notes.getText().toString();

            // Build and call the webservice
            Map<String, String> args = new HashMap<>();
            args.put("contactType", contactType);
            args.put("result", report.result);
            args.put("selectedValue", report.selectedValue);
            args.put("donationAmount", report.donationAmount);
            args.put("notes", report.notes);
            // Requires that the user has a campaignID and that getCampaignByID finds it; otherwise
            // this block throws before anything is sent.
            args.put("campaignIDContact", User.getUser().campaignID.toString());
            args.put("sourceIDContact", Entity.getSelectedProspect().sourceID);
            args.put("keySet", User.getCampaignByID(User.getUser().campaignID).keyFieldCode);
            args.put("agentName", User.getUser().fullName);
            // The parameter message has "|||||submitContactForm" appended and is passed to
            // AppWebService as the imsg extra.
            String message = StringUtil.buildParameterURL("submitContactForm", args);
            Intent appWebService = new Intent(this, AppWebService.class);
            appWebService.putExtra("imsg", message + "|||||submitContactForm");
            startService(appWebService);

            // The notice appears as soon as startService returns. Pressing OK dismisses it and
            // finishes the activity.
            AlertDialog.Builder alert_box = new AlertDialog.Builder(this);
            alert_box.setIcon(R.drawable.little_b_circle_small);
            alert_box.setTitle("Notice");
            alert_box.setMessage("Contact report successfully submitted");
            alert_box.setCancelable(true);
            alert_box.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    //what happens when OK button is clicked
                    dialog.dismiss();
                    finish();
                }
            });
            alert_box.create();
            alert_box.show();
        }
        // Redraws for the new step. At step 3 the step does not change, so the same screen is
        // drawn again.
        updateViews(selectedStep, currentWorkflow);
    }

    /**
     * row4 has no step-3 branch because updateViews hides the row there.
     */
    public void row4Clicked(View view) {
        if (selectedStep == Step.STEP1) {
            selectedStep = Step.STEP2;
            currentWorkflow = Workflow.RECONTACT;
            report.result = "2";
        } else if (selectedStep == Step.STEP2) {
            selectedStep = Step.STEP3;
            if (currentWorkflow == Workflow.DONATED) {
                report.donationAmount = donatedAmt.getText().toString();
                report.selectedValue = "Send Pledge Card";
            } else if (currentWorkflow == Workflow.RECONTACT) {
                Calendar targetDate = Calendar.getInstance();
                // Two weeks out, with the date built the same way as in the one-week choice.
                targetDate.add(Calendar.DAY_OF_MONTH, 14);
                report.selectedValue = StringUtil.buildDateString((targetDate.get(Calendar.MONTH) + 1),
                        targetDate.get(Calendar.DAY_OF_MONTH),
                        targetDate.get(Calendar.YEAR));
            } else if (currentWorkflow == Workflow.COMPLETE) {
                report.selectedValue = "Unable to Contact";
            }
        }
        updateViews(selectedStep, currentWorkflow);
    }

    public void row5Clicked(View view) {
        if (selectedStep == Step.STEP1) {
            selectedStep = Step.STEP2;
            currentWorkflow = Workflow.COMPLETE;
            report.result = "3";
        } else if (selectedStep == Step.STEP2) {
            // Select date opens a picker instead of advancing. The step moves on only in
            // onDateSet, so this branch returns before redrawing.
            if (currentWorkflow == Workflow.RECONTACT) {
                DialogFragment fragment = new DatePickerFragment();
                fragment.show(getFragmentManager(), "datePicker");
                return;
            } else {
                selectedStep = Step.STEP3;
                if (currentWorkflow == Workflow.DONATED) {
                    report.donationAmount = donatedAmt.getText().toString();
                    report.selectedValue = "Other";
                } else if (currentWorkflow == Workflow.COMPLETE) {
                    report.selectedValue = "Other";
                }
            }
        }
        updateViews(selectedStep, currentWorkflow);
    }

    /**
     * Static so the framework can recreate the fragment; it reaches the form only through the
     * activity's static fields.
     */
    public static class DatePickerFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            Calendar date = Calendar.getInstance();
            int year = date.get(Calendar.YEAR);
            int month = date.get(Calendar.MONTH);
            int day = date.get(Calendar.DAY_OF_MONTH);
            DatePickerDialog dialog = new DatePickerDialog(getActivity(), this, year, month, day);
            // The minimum is set slightly before the current time, so today stays selectable and
            // earlier days cannot be picked.
            dialog.getDatePicker().setMinDate(System.currentTimeMillis() - 10000);
            return dialog;
        }

        public void onDateSet(DatePicker view, int year, int month, int day) {
            selectedStep = Step.STEP3;
            // DatePicker months are 0-based, so picking March passes 2 and 3 is stored.
            report.selectedValue = StringUtil.buildDateString(month + 1, day, year);
            updateViews(selectedStep, Workflow.RECONTACT);
        }
    }

    /**
     * Static so the date picker can call it. It acts on the views of the most recently created
     * instance.
     */
    public static void updateViews(Step step, Workflow workflow) {
        if (step == Step.STEP1) {
            row3Text.setText("Will donate");
            row4Text.setText("Need to re-contact");
            row5Text.setText("Mark complete");
            row2.setVisibility(View.GONE);
            steps.setText("Step 1 of 3");
            stepLabel.setText("How did it go?");
            // Every return to step 1, including Back from step 2, discards the report and starts a
            // new one.
            report = new ContactReport();
        } else {
            if (step == Step.STEP2 && workflow == Workflow.DONATED) {
                row2.setVisibility(View.VISIBLE);
                row4.setVisibility(View.VISIBLE);
                row5.setVisibility(View.VISIBLE);
                row3Text.setText("Online");
                row4Text.setText("Pledge card");
                row5Text.setText("Other");
                steps.setText("Step 2 of 3");
                stepLabel.setText("How much and how will they donate?");
                donatedAmt.setVisibility(View.VISIBLE);
                donatedLabel.setVisibility(View.VISIBLE);
                notes.setVisibility(View.GONE);
                // row2 holds the amount field here with weight 19; at step 3 it gets weight 38 to
                // hold the notes box.
                row2.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 19));
            } else if (step == Step.STEP2 && workflow == Workflow.RECONTACT) {
                row2.setVisibility(View.GONE);
                row4.setVisibility(View.VISIBLE);
                row5.setVisibility(View.VISIBLE);
                row3Text.setText("One week");
                row4Text.setText("Two weeks");
                row5Text.setText("Select date");
                steps.setText("Step 2 of 3");
                stepLabel.setText("When should you re-contact?");
            } else if (step == Step.STEP2 && workflow == Workflow.COMPLETE) {
                row2.setVisibility(View.GONE);
                row4.setVisibility(View.VISIBLE);
                row5.setVisibility(View.VISIBLE);
                row3Text.setText("Won't donate");
                row4Text.setText("Unable to contact");
                row5Text.setText("Other");
                steps.setText("Step 2 of 3");
                stepLabel.setText("Why are you marking complete?");
            } else if (step == Step.STEP3) {
                row2.setVisibility(View.VISIBLE);
                steps.setText("Step 3 of 3");
                stepLabel.setText("Any notes?");
                row3Text.setText("Submit");
                // Rows 4 and 5 are hidden at step 3, so only row3, now Submit, can act.
                row4.setVisibility(View.GONE);
                row5.setVisibility(View.GONE);
                donatedAmt.setVisibility(View.GONE);
                donatedLabel.setVisibility(View.GONE);
                notes.setVisibility(View.VISIBLE);
                row2.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 38));
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Back on step 1 leaves the activity. On later steps it goes back one step, keeping
        // currentWorkflow and any values already set on the report.
        if (selectedStep == Step.STEP1) {
            super.onBackPressed();
            return;
        } else if (selectedStep == Step.STEP2) {
            selectedStep = Step.STEP1;
        } else if (selectedStep == Step.STEP3) {
            selectedStep = Step.STEP2;
        }
        updateViews(selectedStep, currentWorkflow);
    }

    private enum Step {
        STEP1,
        STEP2,
        STEP3
    }

    private enum Workflow {
        DONATED,
        RECONTACT,
        COMPLETE
    }
}
