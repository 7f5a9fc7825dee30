/*
 * Feeds an ExpandableListView with the selected prospect's details in up to three sections:
 * prospect info from its custom fields, latest activity from its contact reports, and giving
 * history. Every count, group and child is read live from Entity.getSelectedProspect() on each
 * call, so the adapter keeps no copy and shows whichever prospect is selected when it is asked.
 * Group views are reused through ViewHolderHeader tags. Child rows are built per section with
 * alternating white and grey backgrounds, a details dialog on activity rows, and a bar on
 * giving-history rows scaled against the largest gift.
 */
package dalnelor.classagent;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;

public class ProspectInfoAdapter extends BaseExpandableListAdapter {

    /**
     * The screen used for the inflater and for dialogs; a ContactReport local in getChildView
     * shadows this name, so the click listener reaches it as ProspectInfoAdapter.this.activity.
     */
    private Activity activity;
    private LayoutInflater layoutInflater;
    /**
     * Fixed group positions. Giving history is last, so leaving it out in getGroupCount keeps
     * positions 0 and 1 unchanged.
     */
    private int prospectInfoSection = 0;
    private int latestActivitySection = 1;
    private int givingHistorySection = 2;

    public ProspectInfoAdapter(Activity activity) {
        this.activity = activity;
        layoutInflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getGroupCount() {
        // Three groups when the prospect has any giving history, otherwise two, which drops the
        // giving-history section from the list.
        if(Entity.getSelectedProspect().givingHistory.size() > 0) {
            return 3;
        } else {
            return 2;
        }
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        if(groupPosition == prospectInfoSection) {
            return Entity.getSelectedProspect().customFields.size();
        } else if(groupPosition == latestActivitySection) {
            // With no contact reports this still returns 1, making room for the "No activities
            // logged" placeholder that getChildView builds.
            return Entity.getSelectedProspect().contactReportList.size() > 0 ? Entity.getSelectedProspect().contactReportList.size() : 1;
        } else if(groupPosition == givingHistorySection){
            return Entity.getSelectedProspect().givingHistory.size();
        } else {
            return 0;
        }
    }

    @Override
    public Object getGroup(int groupPosition) {
        if(groupPosition == prospectInfoSection) {
            return "Prospect Info";
        } else if(groupPosition == latestActivitySection) {
            return "Latest Activity";
        } else if(groupPosition == givingHistorySection){
            return "Giving History";
        } else {
            return null;
        }
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        if(groupPosition == prospectInfoSection) {
            return Entity.getSelectedProspect().customFields.get(childPosition);
        } else if(groupPosition == latestActivitySection) {
            return Entity.getSelectedProspect().contactReportList.get(childPosition);
        } else if(groupPosition == givingHistorySection){
            return Entity.getSelectedProspect().givingHistory.get(childPosition);
        } else {
            return null;
        }
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Child ids are positions within a group, so they repeat across groups and shift when the
        // data changes; hasStableIds reports this by returning false.
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        ViewHolderHeader headerView;

        // A header is inflated only when the list offers no recycled view; otherwise the holder
        // stored in the tag supplies the title and background without new findViewById calls.
        if (convertView == null) {

            convertView = layoutInflater.inflate(R.layout.prospect_info_header, null);

            headerView = new ViewHolderHeader();
            headerView.title = (TextView) convertView.findViewById(R.id.headerTitle);
            headerView.background = convertView.findViewById(R.id.prospectInfoHeaderBackground);

            convertView.setTag(headerView);

        } else {
            headerView = (ViewHolderHeader) convertView.getTag();
        }

        if(groupPosition == prospectInfoSection) {
            headerView.title.setText("Prospect Info");
        } else if(groupPosition == latestActivitySection){
            headerView.title.setText("Latest Activity");
        } else if(groupPosition == givingHistorySection) {
            // An empty giving history hides this header with GONE instead of giving it a title.
            if(Entity.getSelectedProspect().givingHistory.size() == 0) {
                convertView.setVisibility(View.GONE);
            } else {
                headerView.title.setText("Giving History");
            }
        }

        // The theme colours from LoginActivity go on every header except a hidden, empty
        // giving-history one.
        if(groupPosition != givingHistorySection || Entity.getSelectedProspect().givingHistory.size() > 0) {
            headerView.background.setBackgroundColor(LoginActivity.primaryColor);
            headerView.title.setTextColor(LoginActivity.primaryTextColor);
        }

        return convertView;

    }

    @Override
    public View getChildView(int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {

        ViewHolderCell cellView;
        ViewHolderActivity activityView;
        ViewHolderNoActivity noActivityView;

        // Child rows are always inflated fresh.
        if(groupPosition == prospectInfoSection) {
            cellView = new ViewHolderCell();
            convertView = layoutInflater.inflate(R.layout.prospect_info_cell, null);
            cellView.leftText = (TextView) convertView.findViewById(R.id.prospectInfoKey);
            cellView.rightText = (TextView) convertView.findViewById(R.id.prospectInfoValue);
            cellView.background = convertView.findViewById(R.id.prospectInfoCellBackground);

            convertView.setTag(cellView);

            String key = Entity.getSelectedProspect().customFields.get(childPosition).key;
            String value = Entity.getSelectedProspect().customFields.get(childPosition).value;
            cellView.leftText.setText(key);
            cellView.rightText.setText(value);

            // Even rows are white and odd rows light grey, so rows 0, 1, 2 come out white, grey,
            // white; the other sections use the same striping.
            if(childPosition%2 == 0) {
                cellView.background.setBackgroundColor(Color.parseColor("#ffffff"));
            } else {
                cellView.background.setBackgroundColor(Color.parseColor("#d7d7d7"));
            }

        } else if(groupPosition == latestActivitySection){

            if(Entity.getSelectedProspect().contactReportList.size() > 0) {


                // Captured as finals so the click listener below can still read them after
                // getChildView returns.
                final Entity prospect = Entity.getSelectedProspect();
                final ContactReport activity = prospect.contactReportList.get(childPosition);
                final String eventID = prospect.eventID;
                final String eventResultString = prospect.eventResultString;

                activityView = new ViewHolderActivity();

                convertView = layoutInflater.inflate(R.layout.latest_activity_cell, null);
                activityView.result = (TextView) convertView.findViewById(R.id.resultText);
                activityView.type = (TextView) convertView.findViewById(R.id.typeText);
                activityView.date = (TextView) convertView.findViewById(R.id.dateText);
                activityView.background = convertView.findViewById(R.id.activityBackground);
                activityView.eventSection = (LinearLayout) convertView.findViewById(R.id.eventSection);
                activityView.eventResult = (TextView) convertView.findViewById(R.id.eventResultText);
                activityView.eventLabel = (TextView) convertView.findViewById(R.id.eventLabel);
                activityView.resultLabel = (TextView) convertView.findViewById(R.id.resultLabel);

                convertView.setTag(activityView);

                final String result = activity.result;
                final String type = activity.type;
                String date = activity.date;

                // A blank result relabels the result field as "Contact" and leaves its text empty.
                if(!"".equals(result)) {
                    activityView.result.setText(result);
                } else {
                    activityView.resultLabel.setText("Contact");
                    activityView.result.setText(result);
                }


                activityView.type.setText(type);
                activityView.date.setText(date);

                // The event section shows only when the prospect has an event id and this report's
                // type is "Outcome". In that case the event result string fills it, and a donated
                // flag read through StringUtil.isOnOrTrue replaces the result text with "Has
                // Donated". Every other case removes the section with GONE.
                if(!StringUtil.isEmpty(eventID)) {
                    if("Outcome".equals(type)) {
                        activityView.eventResult.setVisibility(View.VISIBLE);
                        activityView.eventLabel.setVisibility(View.VISIBLE);
                        activityView.resultLabel.setVisibility(View.VISIBLE);
                        activityView.eventResult.setText(eventResultString);
                        if(StringUtil.isOnOrTrue(prospect.hasDonated)) {
                            activityView.result.setText("Has Donated");
                        }
                    } else {
                        activityView.eventSection.setVisibility(View.GONE);
                    }
                } else {
                    activityView.eventSection.setVisibility(View.GONE);
                }

                if(childPosition%2 == 0) {
                    activityView.background.setBackgroundColor(Color.parseColor("#ffffff"));
                } else {
                    activityView.background.setBackgroundColor(Color.parseColor("#d7d7d7"));
                }

                // Tapping the row background opens an "Activity Details" dialog built from the
                // captured report.
                activityView.background.setOnClickListener( new View.OnClickListener(){
                    public void onClick(View v) {
                        StringBuilder sb = new StringBuilder();

                        AlertDialog.Builder builder = new AlertDialog.Builder(ProspectInfoAdapter.this.activity);
                        builder.setTitle("Activity Details");
                        builder.setPositiveButton("Close", new DialogInterface.OnClickListener(){

                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });

                        // Only a result of exactly "will donate" adds the method and amount lines,
                        // giving "Donation method: M", "Donation amount: A", "Notes: N" on
                        // separate lines; any other result shows only the notes line.
                        if("will donate".equals(result)) {
                            sb.append( "Donation method: ");
                            sb.append(activity.donationMethod);
                            sb.append("\n");

                            sb.append( "Donation amount: ");
                            sb.append(activity.donationAmount);
                            sb.append("\n");
                        }

                        sb.append("Notes: ");
                        sb.append(activity.notes);
                        builder.setMessage(sb.toString());
                        builder.create();
                        builder.show();

                    }
                });

            } else {

                // Placeholder row for a prospect with no contact reports; getChildrenCount reports
                // one child for this case.
                noActivityView = new ViewHolderNoActivity();
                convertView = layoutInflater.inflate(R.layout.no_results_cell, null);
                noActivityView.text = (TextView) convertView.findViewById(R.id.resultLabel);
                noActivityView.text.setText("No activities logged");
                noActivityView.background = convertView.findViewById(R.id.activityBackground);
                noActivityView.background.setBackgroundColor(Color.parseColor("#ffffff"));

                convertView.setTag(noActivityView);

            }

        } else {

            // Any group past the first two is drawn as giving history.
            cellView = new ViewHolderCell();
            convertView = layoutInflater.inflate(R.layout.prospect_info_giving_history, null);
            cellView.leftText = (TextView) convertView.findViewById(R.id.prospectInfoGivingHistoryKey);
            cellView.rightText = (TextView) convertView.findViewById(R.id.prospectInfoGivingHistoryValue);
            cellView.background = convertView.findViewById(R.id.prospectInfoGivingHistoryCellBackground);
            cellView.graphView = (RelativeLayout) convertView.findViewById(R.id.prospectInfoGivingHistoryGraph);

            convertView.setTag(cellView);

            // add currency formatter
            NumberFormat format = NumberFormat.getCurrencyInstance();
            // The amount passes through three steps. parseDouble reads the raw string, this
            // DecimalFormat rounds it to at most two decimals with grouping, and parsing that text
            // back yields a Number that the locale's currency format prints. For "1234.567" this
            // gives "$1,234.57", then 1234.57, then the default locale's currency text. A
            // non-numeric amount makes parseDouble throw, and a failed parse leaves dollars at 0.
            DecimalFormat df = new DecimalFormat("$#,###.##");
            StringBuilder label = new StringBuilder();
            label.append("FY");
            label.append(" ");
            // The left label is "FY", a space, then the record's year.
            label.append(Entity.getSelectedProspect().givingHistory.get(childPosition).year);
            String amountStr = df.format(Double.parseDouble(Entity.getSelectedProspect().givingHistory.get(childPosition).amount));
            Number dollars = 0;
            try {
                dollars = df.parse(amountStr);
            } catch(ParseException pe) {
                pe.printStackTrace();
            }

            String amount = format.format(dollars);

            cellView.leftText.setText(label);
            cellView.rightText.setText(amount);

            // The label is sized to wrap its text.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            cellView.leftText.setLayoutParams(params);

            // The bar width is amount divided by the largest amount, times three quarters of the
            // list's width. A 600 px list gives maxWidth 450, so 250 of a 1000 maximum draws 112 px.
            int maxWidth = 0;
            // Without a parent, maxWidth stays 0 and the bar gets no width.
            if(!StringUtil.isNull(parent)) {
                int quarterWidth = parent.getWidth()/4;
                maxWidth = parent.getWidth() - quarterWidth;
            }
            double maxAmount = getMaxValue();
            double width = 0;
            // A zero or negative amount, or a maximum of 0, keeps width at 0 and avoids dividing
            // by zero.
            if(dollars.doubleValue() > 0 && maxAmount > 0) {
                double percent = dollars.doubleValue() / maxAmount;
                width = percent * maxWidth;
            }


            cellView.graphView.setBackgroundColor(LoginActivity.primaryColor);
            // The bar height is fixed at 20, and the int cast drops the fractional part of the
            // width.
            cellView.graphView.setLayoutParams(new LinearLayout.LayoutParams((int)width, 20));

            if(childPosition%2 == 0) {
                cellView.background.setBackgroundColor(Color.parseColor("#ffffff"));
            } else {
                cellView.background.setBackgroundColor(Color.parseColor("#d7d7d7"));
            }
        }

        return convertView;
    }

    /**
     * Returns the largest giving-history amount, starting from 0, so an empty or all-negative
     * history gives 0. It re-parses every record's amount each time a giving-history row is drawn,
     * and a non-numeric amount throws NumberFormatException.
     */
    private double getMaxValue() {
        double value = 0;
        for(GivingHistory givingHistory : Entity.getSelectedProspect().givingHistory) {
            double amount = Double.parseDouble(givingHistory.amount);
            if(amount > value) {
                value = amount;
            }
        }
        return value;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // Only real activity rows are selectable; prospect info, giving history and the
        // no-activity placeholder are not.
        if(groupPosition == latestActivitySection && Entity.getSelectedProspect().contactReportList.size() > 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Holders cache a row's views in its tag so they can be looked up without searching the layout
     * again.
     */
    static class ViewHolderHeader {
        TextView title;
        View background;
    }

    /**
     * Serves both prospect-info and giving-history rows; graphView is set only for giving history.
     */
    static class ViewHolderCell {
        TextView leftText;
        TextView rightText;
        View background;
        RelativeLayout graphView;
    }

     static class ViewHolderActivity {
        TextView result;
        TextView type;
        TextView date;
        View background;
        LinearLayout eventSection;
        TextView eventResult;
        TextView eventLabel;
        TextView resultLabel;
    }

    static class ViewHolderNoActivity {
        TextView text;
        View background;
    }

}
