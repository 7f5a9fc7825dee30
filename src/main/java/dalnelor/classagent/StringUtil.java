/*
 * Static string helpers: null and empty checks, a loose boolean parser, space removal, an amount
 * pattern check, a padded date string, and query-string building and UTF-8 encoding for service
 * requests.
 */
package dalnelor.classagent;

import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;
import java.util.regex.Pattern;

public final class StringUtil {

    public static boolean isNull(Object object) {
        return object == null;
    }

    /**
     * Null gives false. After lowercasing, 'on', 'true', '1' and 'y' give true, so 'Y' passes but
     * 'yes' does not.
     */
    public static boolean isOnOrTrue(String stringValue) {
        if (!StringUtil.isNull(stringValue)) {
            String compareString = stringValue.toLowerCase();
            if ("on".equalsIgnoreCase(compareString) || "true".equals(compareString) || "1".equals(compareString) || "y".equals(compareString)) {
                return true;
            }
        }
        return false;
    }

    public static String removeSpaces(String stringValue) {
        // Removes only the space character; null becomes an empty string.
        return !isNull(stringValue) ? stringValue.replaceAll(" ", "") : "";
    }

    public static boolean isNumeric(String amount) {
        // Accepts '0', '12', '12.50' and '.5', and rejects '007', '-5' and '1,000'. isEmpty
        // rejects the empty string, which the pattern alone would accept.
        return !isEmpty(amount) && Pattern.compile("^(?:|0|[1-9]\\d*)(?:\\.\\d*)?$").matcher(amount).matches();
    }

    public static boolean isEmpty(String value) {
        return null == value || value.isEmpty();
    }

    /**
     * Pads month and day to two digits but not the year: month 3 and day 7 give '03/07/' followed
     * by the year.
     */
    public static String buildDateString(int month, int day, int year) {
        StringBuilder date = new StringBuilder();
        if (month < 10) {
            date.append("0");
        }
        date.append(month);
        date.append("/");
        if (day < 10) {
            date.append("0");
        }
        date.append(day);
        date.append("/");
        date.append(year);
        return date.toString();
    }

    /**
     * Builds 'action=NAME' followed by '&key=value' for each entry in map order. Values are not
     * encoded, and a null value becomes 'null'.
     */
    public static String buildParameterURL(String action, Map<String, String> parameters) {
        StringBuilder urlBuilder = new StringBuilder();

        urlBuilder.append("action=");
        urlBuilder.append(action);

        if (!parameters.isEmpty()) {
            for (Map.Entry<String, String> nameValuePair : parameters.entrySet()) {
                urlBuilder.append("&");
                urlBuilder.append(nameValuePair.getKey());
                urlBuilder.append("=");
                urlBuilder.append(nameValuePair.getValue());
            }
        }
        return urlBuilder.toString();
    }

    /**
     * Null gives an empty string. Otherwise the text is form-encoded as UTF-8, so a space becomes
     * '+'.
     */
    public static String encodeURLString(String stringToEncode) {
        String encodedValue;

        if (isNull(stringToEncode)) {
            return "";
        }
        else {
            try {
                encodedValue = URLEncoder.encode(stringToEncode, "utf-8");
            } catch (UnsupportedEncodingException ex1) {
                encodedValue = "";
                Log.e(ex1.getMessage(), ex1.toString());
            }
        }
        return encodedValue;
    }
}
