/*
 * Holds one prospect record as Gson fills it from web-service JSON, plus app-wide static state
 * about prospects. Nested holder classes keep the My Prospects list, the Add Prospects list and
 * the currently selected prospect; both lists start empty and the selection starts null.
 * checkForOutcome and hasActivityForSelectedCampaign both read the selected prospect's activity
 * list and compare each entry's campaignID with the current user's campaignID, so
 * setSelectedProspect must run before either is called. checkForOutcome writes what it finds into
 * the static outcome fields, which callers read afterwards.
 */
package dalnelor.classagent;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class Entity {

    @SerializedName("complete")
    public String complete;
    @SerializedName("fullName")
    public String fullName;
    @SerializedName("name")
    public String name;
    @SerializedName("primaryPhone")
    public String primaryPhone;
    @SerializedName("assignment")
    public String assignment;
    @SerializedName("resultCode")
    public String resultCode;
    @SerializedName("lastContactDate")
    public String lastContactDate;
    @SerializedName("completeState")
    public String completeState;
    @SerializedName("visibleNumberYearsGiving")
    public String visibleNumberYearsGiving;
    /**
     * The Java name differs from the JSON key; the field can be renamed freely, but the annotation
     * key must keep matching the payload, as with nextStep and contactReportList below.
     */
    @SerializedName("givingHistoryJSON")
    public List<GivingHistory> givingHistory;
    @SerializedName("nextStepMobile")
    public String nextStep;
    @SerializedName("eventResultString")
    public String eventResultString;
    @SerializedName("eventResultCode")
    public String eventResultCode;
    @SerializedName("employer")
    public String employer;
    @SerializedName("jobTitle")
    public String jobTitle;
    @SerializedName("major")
    public String major;
    @SerializedName("sourceID")
    public String sourceID;
    @SerializedName("constituentResult")
    public String constituentResult;
    @SerializedName("hasDonated")
    public String hasDonated;
    @SerializedName("isAssigned")
    public String isAssigned;
    @SerializedName("customFieldsJSON")
    public List<CustomField> customFields;
    @SerializedName("phone")
    public String phone;
    @SerializedName("email")
    public String email;
    /**
     * Filled from "activitiesJSON"; when the key is absent Gson leaves this null, which both
     * lookup methods below handle by skipping the scan.
     */
    @SerializedName("activitiesJSON")
    public List<ContactReport> contactReportList;
    @SerializedName("eventID")
    public String eventID;
    @SerializedName("eventAttendanceID")
    public String eventAttendanceID;
    @SerializedName("commonDisplayFieldName")
    public String commonDisplayFieldName;
    @SerializedName("commonDisplayField")
    public String commonDisplayField;
    @SerializedName("contactResultCode")
    public String contactResultCode;
    @SerializedName("showContactButtons")
    public String showContactButtons;
    @SerializedName("nextAction")
    public String nextAction;

    public static long totalCount;

    /**
     * Outcome state for the selected prospect, reset and refilled by each checkForOutcome call; it
     * stays null or false when no matching Outcome activity exists.
     */
    public static boolean hasDonationStatusReported;
    public static String outcomeActivityID;
    public static String outcomeDonationMethod;
    public static String outcomeDonationAmount;
    public static String outcomeCompleteState;
    public static Integer outcomeDonationStatusID;

    // Singleton for My Prospects
    private static class MyProspects {
        /**
         * The holder class is loaded on first use, so this list is created the first time
         * getMyProspects or setMyProspects runs.
         */
        public static List<Entity> myProspects = new ArrayList<>();
    }

    public static List<Entity> getMyProspects() {
        return MyProspects.myProspects;
    }

    public static void setMyProspects(List<Entity> myProspects) {
        MyProspects.myProspects = myProspects;
    }

    // Singleton for Add Prospects
    private static class AddProspects {
        public static List<Entity> addProspects = new ArrayList<>();
    }

    public static List<Entity> getAddProspects() {
        return AddProspects.addProspects;
    }

    public static void setAddProspects(List<Entity> addProspects) { AddProspects.addProspects = addProspects; }

    // Singleton for the Selected Prospect
    private static class SelectedProspect {
        /**
         * Null until setSelectedProspect runs, which both lookup methods below require.
         */
        public static Entity selectedProspect;
    }

    public static Entity getSelectedProspect() {
        return SelectedProspect.selectedProspect;
    }

    public static void setSelectedProspect(Entity prospect) { SelectedProspect.selectedProspect = prospect; }

    /**
     * Returns false as soon as one prospect's complete value is exactly "0"; any other value
     * counts as complete, and an empty list gives true. For example, values "1", "0", "1" stop at
     * the second entry and return false. Each complete must be non-null because equals is called
     * on it.
     */
    public static boolean areAllProspectsComplete(List<Entity> prospects) {
        boolean allComplete = true;

        for(int i = 0; i < prospects.size(); i++) {
            if (prospects.get(i).complete.equals("0")) {
                allComplete = false;
                break;
            }
        }

        return allComplete;
    }

    // Look up the selected prospect's outcome for the current campaign
    public static void checkForOutcome() {
        // reset Outcome information
        outcomeActivityID = null;
        outcomeDonationMethod = null;
        outcomeDonationAmount = null;
        outcomeCompleteState = null;
        outcomeDonationStatusID = null;
        hasDonationStatusReported = false;
        List<ContactReport> activities = getSelectedProspect().contactReportList;

        if (activities != null) {
            for (ContactReport activity : activities) {
                // Only the first activity whose type is "Outcome" in any letter case and whose
                // campaign equals the user's current campaign is used; the break ends the scan
                // there, so later Outcome entries for that campaign are ignored.
                if ("Outcome".equalsIgnoreCase(activity.type)) {
                    // make sure this is for the current campaign
                    if (!StringUtil.isNull(activity.campaignID) && activity.campaignID.equals(User.getUser().campaignID)) {
                        outcomeActivityID = activity.activityID;
                        // donationAmount must be non-null for the replace below, which removes
                        // only "$": "$1,250.00" becomes "1,250.00", keeping the comma.
                        outcomeDonationMethod = activity.donationMethod;

                        // strip the $
                        outcomeDonationAmount = activity.donationAmount.replace("$","");

                        outcomeCompleteState = activity.completeState;
                        outcomeDonationStatusID = activity.resultID;
                        hasDonationStatusReported = true;
                        break;
                    }
                }
            }
        }
    }

    /*
        Check if a prospect has an activity for the current, selected campaign
     */
    public static boolean hasActivityForSelectedCampaign() {
        // Unlike checkForOutcome, any activity type counts here; one entry whose campaignID passes
        // StringUtil.isNull and equals the user's current campaignID returns true.
        List<ContactReport> activities = getSelectedProspect().contactReportList;

        if (activities != null) {
            for (ContactReport activity : activities) {
                if (!StringUtil.isNull(activity.campaignID) && activity.campaignID.equals(User.getUser().campaignID)) {
                    return true;
                }
            }
        }

        return false;
    }
}
