/*
 * Gson model of campaign rankings: a key value, a size and nested lists of Rank.
 */
package dalnelor.classagent;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class CampaignRank {
    @SerializedName("keyValue")
    public String keyValue;

    @SerializedName("options")
    public List<List<Rank>> ranks;

    @SerializedName("size")
    public Integer size;
}
