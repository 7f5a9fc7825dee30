/*
 * Feeds a list view with ranking rows for the current user's campaign. Position 0 is a header
 * holding a spinner of rank segments, and each later position is one Rank from the segment chosen
 * in that spinner. The campaign is looked up once in the constructor. getCount, getItem and
 * getView each re-read the selected segment from its rank list using selectedIndex. Picking a
 * spinner entry maps the label back to its segment through labelSegments, stores that in
 * selectedIndex and calls notifyDataSetChanged, so the list rebuilds its rows from the new
 * segment. Each row's bar width is scaled against the largest value in that segment.
 */
package dalnelor.classagent;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;

public class CampaignRankingAdapter extends BaseAdapter {

	/**
	 * Rows of the segment currently shown. It is reassigned from the campaign's rank list on every
	 * count, item or view lookup, so it follows selectedIndex.
	 */
	private List<Rank> ranks;
	private LayoutInflater layoutInflater;
	private Activity activity;
	private Values selectedValue;
	/**
	 * Index into the campaign's list of rank segments. It starts at 0 and is then set only from
	 * the spinner, through labelSegments.
	 */
	private Integer selectedIndex;
	/** The segment index behind each spinner label, since segments with no ranks get no label. */
	private List<Integer> labelSegments = new ArrayList<>();
	private Campaign selectedCampaign;
	/**
	 * Pixel width of the widest bar. The constructor keeps 50 less than the width passed in, which
	 * matches the 50-pixel left margin each bar gets in getView.
	 */
	private int maxWidth;
	private PorterDuffColorFilter buttonFilter = new PorterDuffColorFilter(LoginActivity.secondaryColor, PorterDuff.Mode.SRC_ATOP);
	private PorterDuffColorFilter selectedButtonFilter = new PorterDuffColorFilter(LoginActivity.secondaryColor, PorterDuff.Mode.DARKEN);
	/**
	 * Codes in Rank.displayType that choose a row's number format. With any other code the value
	 * text is not set and graphValue stays 0, giving a zero-width bar.
	 */
	private final String DISPLAY_TYPE_PERCENT = "P";
	private final String DISPLAY_TYPE_LONG = "L";
	private final String DISPLAY_TYPE_DOLLARS = "D";

	public CampaignRankingAdapter(Activity activity, int maxWidth) {
		this.activity = activity;
		this.layoutInflater = (LayoutInflater) activity.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
		this.selectedValue = Values.PARTICIPATION_RATE;
		this.maxWidth = maxWidth - 50;
		this.selectedIndex = 0;
		// Resolved once here; every later rank lookup reads from this same Campaign object.
		this.selectedCampaign = User.getCampaignByID(User.getUser().campaignID);
		this.ranks = new ArrayList<>();
	}

	@Override
	public int getViewTypeCount() {
		// The spinner header and the ranking cell are recycled separately, so a header view is
		// never handed back to bind a cell.
		return 2;
	}

	@Override
	public int getItemViewType(int position) {
		if(position == 0) {
			return 0;
		} else {
			return 1;
		}
	}

	@Override
	public int getCount() {
		// With no segments the list is empty, header included. Otherwise the count is the selected
		// segment's ranks plus one for the header; for example, 4 ranks give 5 rows.
		if(selectedCampaign.campaignRankList.ranks.size() > 0) {
			ranks = selectedCampaign.campaignRankList.ranks.get(selectedIndex);
			return ranks.size() + 1;
		} else {
			return 0;
		}
	}

	@Override
	public Object getItem(int position) {
		if(position == 0) {
			// Position 0 returns a fixed string rather than a Rank, so callers must not cast every
			// item to Rank.
			return "segments";
		} else {
			ranks = selectedCampaign.campaignRankList.ranks.get(selectedIndex);
			// Shifted by one because position 0 is the header, so position 1 returns ranks.get(0).
			return ranks.get(position - 1);
		}
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		if(position == 0) {
			final ViewHolderHeader viewHolder;
			// Spinner labels are built only when the header view is first inflated. A recycled
			// header keeps its earlier list. Segments with no ranks are skipped, and each label is
			// the rankID of the segment's first rank; labelSegments maps a label back to its segment.
			if (convertView == null) {
				List<String> rankIds = new ArrayList<>();
				labelSegments.clear();
				for(List<Rank> rankSegment : selectedCampaign.campaignRankList.ranks) {
					if(rankSegment.size() > 0) {
						String rankID = rankSegment.get(0).rankID;
						rankIds.add(rankID);
						labelSegments.add(selectedCampaign.campaignRankList.ranks.indexOf(rankSegment));
					}
				}

				convertView = layoutInflater.inflate(R.layout.ranking_spinner, null);
				viewHolder = new ViewHolderHeader();
				viewHolder.spinner = (Spinner) convertView.findViewById(R.id.rankingSpinner);

				// The closed spinner and its dropdown both use the platform's dropdown item
				// layout.
				ArrayAdapter<String> dataAdapter = new ArrayAdapter<>(convertView.getContext(), android.R.layout.simple_spinner_dropdown_item, rankIds);
				dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				viewHolder.spinner.setAdapter(dataAdapter);

				convertView.setTag(viewHolder);

			} else {
				viewHolder = (ViewHolderHeader) convertView.getTag();
			}

			// Update values when an item is selected on the spinner
			viewHolder.spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> adapter, View v, int position, long id) {
					// position is the label's index in the spinner, not the segment index. If
					// segment 1 has no ranks, label 1 maps to segment 2.
					selectedIndex = labelSegments.get(position);
					notifyDataSetChanged();
				}
				@Override
				public void onNothingSelected(AdapterView<?> adapter) {
				}
			});

			return convertView;

		} else {
			final Rank rank;
			// The segment is re-read so that each cell matches selectedIndex after a spinner
			// change.
			ranks = selectedCampaign.campaignRankList.ranks.get(selectedIndex);
			rank = ranks.get(position - 1);

			final ViewHolderCell viewHolder;
			if (convertView == null) {
				convertView = layoutInflater.inflate(R.layout.ranking_cell, null);
				viewHolder = new ViewHolderCell();
				viewHolder.keyText = (TextView) convertView.findViewById(R.id.rankingCategory);
				viewHolder.valueText = (TextView) convertView.findViewById(R.id.rankingValue);
				viewHolder.graphView = (RelativeLayout) convertView.findViewById(R.id.rankingGraph);
				convertView.setTag(viewHolder);

			} else {
				viewHolder = (ViewHolderCell) convertView.getTag();
			}

			viewHolder.keyText.setText(rank.name);

			// Bars are scaled so the segment's top value spans maxWidth. For example, with a max
			// of 200 and maxWidth 500, a value of 50 gets a 125-pixel bar.
			double maxValue = getMaxValue(ranks);

			double graphValue = 0;
			if(DISPLAY_TYPE_PERCENT.equals(rank.displayType)) {
				// Shows the value as a percentage with two decimals; for example, 0.4567 shows as
				// 45.67%.
				DecimalFormat percentageFormat = new DecimalFormat("##0.00%");
				viewHolder.valueText.setText(percentageFormat.format(rank.value));
				graphValue = (rank.value / maxValue) * maxWidth;

			} else if(DISPLAY_TYPE_LONG.equals(rank.displayType)) {
				// Rounds to a whole number and applies the locale's integer grouping.
				NumberFormat wholeNumberFormat = DecimalFormat.getIntegerInstance();
				viewHolder.valueText.setText(wholeNumberFormat.format(rank.value));
				graphValue = (rank.value / maxValue) * maxWidth;

			} else if(DISPLAY_TYPE_DOLLARS.equals(rank.displayType)) {
				// Prefixes a dollar sign and keeps two decimals; for example, 1234.5 shows as
				// $1,234.50.
				DecimalFormat dollarFormat = new DecimalFormat("$#,##0.00");
				viewHolder.valueText.setText(dollarFormat.format(rank.value));
				graphValue = (rank.value / maxValue) * maxWidth;
			}

			// rank.color must be a string that Color.parseColor accepts, such as #RRGGBB. Any
			// other string makes it throw IllegalArgumentException.
			viewHolder.graphView.setBackgroundColor(Color.parseColor(rank.color));

			// The bar is 20 pixels high, and the int cast drops the fractional part of its width.
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams((int) graphValue, 20);
			params.setMargins(50, 10, 10, 0);
			viewHolder.graphView.setLayoutParams(params);

			return convertView;
		}
	}

	/**
	 * Starts from 0.0, so a list that is empty or holds no positive value returns 0.
	 */
	protected Double getMaxValue(List<Rank> ranks) {
		Double max = 0.0;
		for(Rank rank : ranks) {
			if(rank.value > max) {
				max = rank.value;
			}
		}
		return max;
	}

	private enum Values {
		PARTICIPATION_RATE,
		DONORS,
		DOLLARS
	}

	/**
	 * Caches the header's spinner on the recycled view's tag, so findViewById runs only at
	 * inflation.
	 */
	static class ViewHolderHeader {
		Spinner spinner;
	}

	/**
	 * Caches the cell's label, value and bar views on the recycled view's tag.
	 */
	static class ViewHolderCell {
		TextView keyText;
		TextView valueText;
		RelativeLayout graphView;
	}

	/**
	 * Clears the list object ranks currently points to. After any lookup, that object is the
	 * campaign's own segment list, so that segment's data is emptied as well.
	 */
	public void clearData() {
		ranks.clear();
	}
}
