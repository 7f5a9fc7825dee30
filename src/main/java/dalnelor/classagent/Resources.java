/*
 * Gson model for a file resource's contents, name and content type, with a static list of
 * resources kept in a nested holder class.
 */
package dalnelor.classagent;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class Resources {

    @SerializedName("contents")
    public String contents;

    @SerializedName("fileName")
    public String fileName;

    @SerializedName("contentType")
    public String contentType;

    public static List<Resources> getMyResources() {
        return MyResources.myResources;
    }

    public static void setMyResources(List<Resources> myResources) {
        MyResources.myResources = myResources;
    }

    private static class MyResources {
        /**
         * Starts empty, and setMyResources replaces the whole list reference.
         */
        public static List<Resources> myResources = new ArrayList<Resources>();
    }
}
