/*
 * Holds notifications deserialized by Gson, with each field mapped from its @SerializedName key,
 * and keeps the current list in one static field shared across the app.
 */
package dalnelor.classagent;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class Notifications {
    @SerializedName("notificationID")
    public String notificationID;

    @SerializedName("message")
    public String message;

    @SerializedName("promotionURL")
    public String promotionURL;

    @SerializedName("unreadIndicator")
    public String unreadIndicator;

    @SerializedName("title")
    public String title;

    public static List<Notifications> getMyNotifications(){
        return MyNotifications.myNotifications;
    }

    public static void setMyNotifications(List<Notifications> notifs){
        MyNotifications.myNotifications = notifs;
    }

    /**
     * The getter returns this list object itself, so any caller that edits an entry changes the
     * shared data.
     */
    private static class MyNotifications{
        public static List<Notifications> myNotifications = new ArrayList<Notifications>();
    }
}
