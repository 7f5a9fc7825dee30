/*
 * Shared constants for the web service client: an endpoint for each environment, the reply markers
 * a service broadcast can carry, the action names sent as the 'action' parameter, recontact option
 * values, and two app-wide flags.
 */
package dalnelor.classagent;

public class VolunteerConstants {
    /**
     * The environment endpoints differ only in host; all share the same service path.
     */
    static final String DEV_URL = "https://azuredev.service.example/volunteer/webservicesso";
    static final String DEV4_URL = "https://dev04.service.example/volunteer/webservicesso";
    static final String DEV5_URL = "https://dev05.service.example/volunteer/webservicesso";
    static final String DEV6_URL = "https://dev06.service.example/volunteer/webservicesso";
    static final String TEST_URL = "https://mobiletest.service.example/volunteer/webservicesso";
    static final String PROD_URL = "https://mobile.service.example/volunteer/webservicesso";
    static final String LOCAL_URL = "http://192.168.5.80:8080/volunteer/webservicesso";
    /**
     * Compared with a reply's 'omsg' extra; SubmitOutcomeListener treats any other value as
     * success.
     */
    static final String ERROR_STATE = "error";
    static final String TIMEOUT_STATE = "timeout";
    static final String PAGINATION = "pagination";
    static final String PLAYSTORE_PACKAGE = "com.android.vending";
    static final String PLAYSTORE_URL = "https://play.google.com/store/apps/details?id=";
    static final String CRITICAL_VERSION_DEFAULT_MESSAGE = "A new critical update is available. To continue using this app, please download the update from the Play Store";

    /**
     * Each name is sent as 'action=NAME'. For a submitted outcome, the name appears again after
     * PARAMETER_ACTION_SEPARATOR in the 'imsg' extra.
     */
    static final String ACTION_GET_FILES = "getFiles";
    static final String ACTION_LOGIN = "login";
    static final String ACTION_LOGOUT = "logout";
    static final String ACTION_EULA = "submitEula";
    static final String ACTION_SEND_DEVICE_ID = "sendDeviceID";
    static final String ACTION_MARK_NOTIFICATION = "markNotification";
    static final String ACTION_MY_PROSPECTS = "getMyConstituentList";
    static final String ACTION_GET_ADD_PROSPECTS = "getConstituentList";
    static final String ACTION_ADD_PROSPECT = "addConstituent";
    static final String ACTION_REMOVE_PROSPECT = "removeConstituent";
    static final String ACTION_PROSPECT_INFO = "getConstituentInformation";
    static final String ACTION_SUBMIT_OUTCOME = "submitOutcome";
    static final String ACTION_SUBMIT_CONTACT_REPORT = "submitContactForm";
    static final String ACTION_SEND_THANK_YOU = "submitThankYou";
    static final String ACTION_LOG_ACTIVITY = "logActivity";
    static final String ACTION_GET_RANKING_DATA = "getCampaignData";
    static final String ACTION_GET_SCRIPT = "getScript";
    static final String ACTION_LOGO = "getLogo";
    static final String ACTION_MOBILE_CRITICAL_VERSION = "mobileCriticalVersion";

    static final String CHROME_PACKAGE_NAME = "com.android.chrome";

    /**
     * Joins the query string and the action name into one extra, e.g.
     * 'action=submitOutcome&…|||||submitOutcome'.
     */
    static final String PARAMETER_ACTION_SEPARATOR = "|||||";

    /**
     * Recontact choices, stored as text values.
     */
    static final String RECONTACT_ONE_WEEK = "OneWeek";
    static final String RECONTACT_TWO_WEEKS = "TwoWeeks";
    static final String RECONTACT_NONE = "None";

    /**
     * Non-final static flags, both false until assigned.
     */
    static boolean debug;

    static boolean isUpdateRequired;
}
