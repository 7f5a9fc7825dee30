/*
 * Gson model for one rank entry: it maps the JSON keys id, name, color, displayType and y onto
 * these fields, reading y as a nullable Double.
 */
package dalnelor.classagent;

import com.google.gson.annotations.SerializedName;

public class Rank {

    @SerializedName("id")
    public String rankID;

    @SerializedName("name")
    public String name;

    @SerializedName("color")
    public String color;

    @SerializedName("displayType")
    public String displayType;

    @SerializedName("y")
    public Double value;
}
