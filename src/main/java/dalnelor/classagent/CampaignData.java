/*
 * Gson model of one campaign data row, with a list shared through a static holder. The setter
 * swaps in the caller's list, and the getter returns whichever list was last stored.
 */
package dalnelor.classagent;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class CampaignData {
    @SerializedName("name")
    public String name;

    @SerializedName("dollars")
    public Double dollars;

    @SerializedName("donors")
    public Long donors;

    @SerializedName("participationRate")
    public Double participationRate;

    @SerializedName("color")
    public String color;

    /**
     * Starts as an empty list, so readers see an empty list until a list is set.
     */
    private static class MyCampaignData {
        public static List<CampaignData> myCampaignData = new ArrayList<>();
    }

    public static List<CampaignData> getMyCampaignData() {
        return MyCampaignData.myCampaignData;
    }

    public static void setMyCampaignData(List<CampaignData> myCampaignData) {
        MyCampaignData.myCampaignData = myCampaignData;
    }
}
