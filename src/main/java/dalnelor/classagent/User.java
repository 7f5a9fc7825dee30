/*
 * Gson model of the logged-in user. A static holder lets the one current user be read or replaced
 * anywhere, and a lookup finds one of that user's campaigns by ID.
 */
package dalnelor.classagent;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class User {

    public boolean usingNewWorkflow = true;

    public static User getUser() {
        return LoggedInUser.user;
    }

    public static void setUser(User user_) {
        LoggedInUser.user = user_;
    }

    @SerializedName("clientID")
    public Long clientID;

    @SerializedName("clientName")
    public String clientName;

    @SerializedName("userFullName")
    public String fullName;

    @SerializedName("managerName")
    public String managerName;

    @SerializedName("managerEmail")
    public String managerEmail;

    @SerializedName("userEmail")
    public String email;

    @SerializedName("intercomHash")
    public String intercomHash;

    @SerializedName("campaignID")
    public Long campaignID;

    @SerializedName("firstLogin")
    public String firstLogin;

    @SerializedName("totalFiles")
    public String totalFiles;

    @SerializedName("unreadFiles")
    public String unreadFiles;

    @SerializedName("allNotificationCount")
    public String allNotificationCount;

    @SerializedName("newNotificationCount")
    public String newNotificationCount;

    @SerializedName("primaryColor")
    public String primaryColor;

    @SerializedName("secondaryColor")
    public String secondaryColor;

    @SerializedName("primaryTextColor")
    public String primaryTextColor;

    @SerializedName("secondaryTextColor")
    public String secondaryTextColor;

    @SerializedName("campaigns")
    public List<Campaign> campaignList;

    @SerializedName("eula")
    public boolean eula;

    /**
     * Static, so Gson leaves it out of the serialized user, and it is shared app-wide.
     */
    public static String server;

    @SerializedName("totalLogins")
    public String totalLogins;

    /**
     * Scans campaignList in order and returns the first campaign whose campaignID equals the
     * Long's decimal text, e.g. 42L matches "42". Returns null when none matches.
     */
    public static Campaign getCampaignByID(Long campaignID_) {
        String campaignID = campaignID_.toString();

        for (Campaign campaign : getUser().campaignList) {
            if (campaign.campaignID.equals(campaignID)) {
                return campaign;
            }
        }

        return null;
    }

    private static class LoggedInUser {
        /**
         * Starts as an empty User, so getUser returns an object with null fields rather than null
         * before setUser is called.
         */
        public static User user = new User();
    }
}
