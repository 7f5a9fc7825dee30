/*
 * Gson model of one campaign, filled by field name through SerializedName. canAddAgents turns the
 * text flag for agent-added prospects into a boolean.
 */
package dalnelor.classagent;

import com.google.gson.annotations.SerializedName;

public class Campaign{
    @SerializedName("campaignID") public String campaignID;

    @SerializedName("campaignName") public String campaignName;

    @SerializedName("eventID") public String eventID;

    @SerializedName("eventName") public String eventName;

    /**
     * A Boolean stays null when the key is missing, while isActive falls back to false.
     */
    @SerializedName("hasEvent") public Boolean hasEvent;

    @SerializedName("keyFieldCode") public String keyFieldCode;

    @SerializedName("keyFieldDescr") public String keyFieldDescr;

    /**
     * Also replaced by the getCampaignData request in AppWebService.
     */
    @SerializedName("campaignRankings") public CampaignRank campaignRankList;

    @SerializedName("isActive") public boolean isActive;

    @SerializedName("isAllowAgentsToAddProspects") public String allowAgentsToAddProspects;

    @SerializedName("commonDisplayField") public String commonDisplayField;

    @SerializedName("commonDisplayFieldName") public String commonDisplayFieldName;

    /**
     * True only for "true" in any letter case; null, "false" or "1" give false.
     */
    public boolean canAddAgents() {
        if ("true".equalsIgnoreCase(allowAgentsToAddProspects)) {
            return true;
        }
        return false;
    }
}
