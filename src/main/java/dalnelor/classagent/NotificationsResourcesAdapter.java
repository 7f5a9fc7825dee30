/*
 * Binds rows for the notifications and resources screen, choosing the data source from the page
 * string passed in. Resource rows show the file name and content type; notification rows show the
 * title, the HTML message and an unread marker. Both the row count and the row contents read the
 * shared static lists in Notifications and Resources.
 */
package dalnelor.classagent;

import android.app.Activity;
import android.content.Context;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

public class NotificationsResourcesAdapter extends BaseAdapter {
    private Activity activity;
    private LayoutInflater layoutInflater;
    private String page;

    public NotificationsResourcesAdapter(Activity act, String page){
        activity = act;
        layoutInflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.page = page;
    }

    /**
     * For example, a count string of "5" with 3 loaded notifications gives 3 rows;
     * Integer.parseInt throws on a count string that is not a number.
     */
    @Override
    public int getCount(){
        // The count comes from server count strings, an empty one counting as zero, and never
        // exceeds the loaded list, so get(position) stays in range.
        if(page.equals("notifications"))
            return Math.min(StringUtil.isEmpty(User.getUser().allNotificationCount) ? 0 : Integer.parseInt(User.getUser().allNotificationCount), Notifications.getMyNotifications().size());
        else
            return Math.min(StringUtil.isEmpty(User.getUser().totalFiles) ? 0 : Integer.parseInt(User.getUser().totalFiles), Resources.getMyResources().size());
    }

    @Override
    public Object getItem(int position) {
        // Returns the position itself rather than a data object.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Cached child views for one row; position is set only when the view is first inflated.
     */
    static class ViewHolder{
        TextView item;
        TextView subItem;
        ImageView unreadIndicator;
        int position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;

        if(convertView == null){
            convertView = layoutInflater.inflate(R.layout.notifications_resources_cell, null);

            holder = new ViewHolder();
            holder.item = (TextView) convertView.findViewById(R.id.listViewItem);
            holder.subItem = (TextView) convertView.findViewById(R.id.listViewSubItem);
            holder.unreadIndicator = (ImageView) convertView.findViewById(R.id.unreadIndicator);
            holder.position = position;
            convertView.setTag(holder);
        }
        else
            holder = (ViewHolder) convertView.getTag();

        if(page.equals("resources")) {
            holder.item.setText(Resources.getMyResources().get(position).fileName);
            holder.subItem.setText(Resources.getMyResources().get(position).contentType);
            // Resources have no read state, so the marker is always hidden on resource rows.
            holder.unreadIndicator.setVisibility(View.INVISIBLE);
        }
        else if(page.equals("notifications")){
            Spanned notif = Html.fromHtml(Notifications.getMyNotifications().get(position).message, Html.FROM_HTML_MODE_LEGACY);
            holder.item.setText(Notifications.getMyNotifications().get(position).title);
            holder.subItem.setText(notif);
            // An unreadIndicator value of "0" shows the marker and any other value hides it; both
            // branches set visibility because rows are recycled.
            if(Notifications.getMyNotifications().get(position).unreadIndicator.equals("0"))
                holder.unreadIndicator.setVisibility(View.VISIBLE);
            else
                holder.unreadIndicator.setVisibility(View.INVISIBLE);
        }

        return convertView;
    }
}
