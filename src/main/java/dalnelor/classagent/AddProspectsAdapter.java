/*
 * Backs the prospects ListView with its own list of entities, drawing each as three text lines:
 * name, the campaign's common display field with its value, and the assignment. addToEntityList
 * and clearList swap in a new list instead of changing the old one, and the caller must call
 * notifyDataSetChanged afterwards for the list to redraw.
 */
package dalnelor.classagent;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class AddProspectsAdapter extends BaseAdapter {

    private LayoutInflater layoutInflater;
    private Activity activity;
    private List<Entity> entityList;
    private String commonDisplayFieldName;

    public AddProspectsAdapter(Activity activity, String commonDisplayFieldName) {
        this.activity = activity;
        layoutInflater =
                (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.commonDisplayFieldName = commonDisplayFieldName;
        this.entityList = new ArrayList<Entity>();
    }

    /**
     * Builds old entries plus new ones in a fresh list, so a list returned earlier by
     * getEntityList is left unchanged; an empty input keeps the same content under a new
     * reference.
     */
    public void addToEntityList(List<Entity> list) {
        List<Entity> newList = new ArrayList<Entity>();
        newList.addAll(entityList);
        newList.addAll(list);
        this.entityList = newList;
    }

    public void clearList() {
        this.entityList = new ArrayList<Entity>();
    }

    public List<Entity> getEntityList() {

        return entityList;
    }


    @Override
    public int getCount() {
        return entityList.size();
    }

    @Override
    public Object getItem(int position) {

        return entityList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Row ids are just positions, so they are not stable when entries are appended or cleared.
        return position;
    }

    /**
     * Caches a row's three TextViews in its tag so findViewById runs only when a row is inflated;
     * position records the position at inflation and is not updated when the row is reused.
     */
    static class ViewHolder {
        TextView bottom;
        TextView mid;
        TextView top;
        int position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        ViewHolder holder = null;
        Entity e = entityList.get(position);

        if (view == null) {
            view = layoutInflater.inflate(R.layout.add_prospects_cell, null);
            holder = new ViewHolder();
            holder.top = (TextView) view.findViewById(R.id.prospectNameAdd);
            holder.mid = (TextView) view.findViewById(R.id.commonDisplayField);
            holder.bottom = (TextView) view.findViewById(R.id.assignedTo);
            holder.position = position;
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }

        holder.top.setText(e.name);
        // For example, a field name "Major" and value "Biology" give "Major: Biology"; a null
        // value is shown as the text "null".
        String commondispTxt = commonDisplayFieldName + ": " + e.commonDisplayField;
        holder.mid.setText(commondispTxt);
        holder.bottom.setText("Assigned to: " + e.assignment);

        return view;
    }

}
