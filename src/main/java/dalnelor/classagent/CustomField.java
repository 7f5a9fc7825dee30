/*
 * A key/value pair that Gson reads from the JSON keys "key" and "value".
 */
package dalnelor.classagent;

import com.google.gson.annotations.SerializedName;

public class CustomField
{
	@SerializedName("key")
	public String key;

	@SerializedName("value")
	public String value;
}
