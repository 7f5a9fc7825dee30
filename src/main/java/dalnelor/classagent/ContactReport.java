/*
 * Holds one contact report. Gson fills the annotated fields from the JSON keys named in
 * SerializedName, and ContactReportActivity sets result, selectedValue, donationAmount and notes
 * as the user steps through its form.
 */
package dalnelor.classagent;

import com.google.gson.annotations.SerializedName;

public class ContactReport
{
	@SerializedName("ActivityID")
	public String	activityID;

	@SerializedName("completeState")
	public String	completeState;

	@SerializedName("date")
	public String	date;

	@SerializedName("type")
	public String	type;

	@SerializedName("result")
	public String	result;

	@SerializedName("ResultID")
	public Integer resultID;

	@SerializedName("RecontactDate")
	public String   recontactDate;

	@SerializedName("notes")
	public String	notes;

	@SerializedName("donationAmount")
	public String	donationAmount;

	/**
	 * Has no annotation, so Gson uses the field name itself as the JSON key.
	 */
	public String   selectedValue;

	@SerializedName("donationMethod")
	public String	donationMethod;

	@SerializedName("campaignID")
	public Long	campaignID;
}
