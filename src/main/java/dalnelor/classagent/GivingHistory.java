/*
 * Gson record for one giving-history point: JSON "name" fills year and "y" fills amount.
 */
package dalnelor.classagent;

import com.google.gson.annotations.SerializedName;

public class GivingHistory {
    @SerializedName("name")
    public String year;
    @SerializedName("y")
    public String amount;
}
