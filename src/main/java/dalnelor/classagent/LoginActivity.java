/*
 * Drives the sign-in screen: a tap on the login button opens a browser tab on a login page built
 * from the selected service address, and that page redirects back with a token in a deep link that
 * onNewIntent catches. The token is sent to AppWebService as a login request. Service results come
 * back as broadcasts to three inner receivers, which onResume registers and onPause unregisters. A
 * successful login registers the user with Intercom, queues follow-up service requests, opens the
 * next screen and derives branding colors into public static fields. A critical-version check runs
 * on every resume, and while its flag is set a login result shows an update alert instead of
 * proceeding.
 */
package dalnelor.classagent;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.browser.customtabs.CustomTabsIntent;

import io.intercom.android.sdk.Company;
import io.intercom.android.sdk.Intercom;
import io.intercom.android.sdk.UserAttributes;
import io.intercom.android.sdk.identity.Registration;

import java.util.HashMap;
import java.util.Map;

import dalnelor.classagent.utility.SharedPreferencesUtility;

/**
 * Several fields are public static so other classes can read login state and branding without a
 * reference to this activity.
 */
public class LoginActivity extends ReeherAbstractActivity {

    /**
     * Local variables
     */
    private MobileCriticalVersionListener criticalVersionListener;
    /**
     * Counts taps on the hidden debug trigger; onCreate resets it to 0 and turnOnDebugMode acts
     * once it reaches 10.
     */
    private int debugCounter;
    /**
     * Receivers are recreated in every onResume; these fields keep the current instances so
     * onPause can unregister exactly those.
     */
    private LoginListener receiver;
    private LogoutListener logoutReceiver;
    private ProgressBar notify;
    private ImageView reeherLogo;
    private Button serverBtn;
    /**
     * Kept as a field so the submit listener created in selectServer can dismiss the popup it
     * belongs to.
     */
    private PopupWindow popup;
    /**
     * Starts from the system property "classagent.server" or the production endpoint and is
     * replaced by selectServer; each request copies it into User.server, and openBBID derives the
     * login page URL from it.
     */
    private String address = System.getProperty("classagent.server", "https://mobile.agent-portal.example/service/webservicesso");
    /**
     * A redirect URI must carry exactly this scheme and the host below for isAuthSuccess to accept
     * it.
     */
    private static String AUTH_SCHEME = "dalnelor.classagent";
    private static String AUTH_HOST = "auth_success";
    /**
     * Cleared to "" by openBBID before each browser login, set by tokenIsRetrieved, and sent as
     * the "token" parameter by performLogin.
     */
    private String BBIDSessionToken;

    /**
     * User branding color scheme for use across all activities
     */
    public static boolean isLogin;
    /**
     * These colors are filled only by setColors after a successful login; before that they hold
     * their default of 0.
     */
    public static int primaryColor;
    public static int primaryTextColor;
    public static int secondaryColor;
    public static int secondaryTextColor;
    public static int lighterSecondaryColor;
    /**
     * Lighter and darker shades are derived from secondaryColor rather than read from the user
     * record.
     */
    public static int darkerSecondaryColor;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // If we're running a separate task, return to the task since we detected
        // a multiple launch.
        if (!isTaskRoot()) {
            // Calling finish in onCreate makes the system skip onStart, onResume and onPause, so
            // this duplicate instance never registers receivers or starts a version check.
            finish();
            return;
        }

        // Use page layout
        debugCounter = 0;
        setContentView(R.layout.activity_login);
        // The button must be looked up before setupServerBrowser runs, because that method changes
        // its visibility.
        serverBtn = (Button) findViewById(R.id.serverBtn);

        // Set up encrypted shared preferences.  If for some reason there's a device/Android
        // version related issue that prevents it from being created, kill the app.
        try {
            SharedPreferencesUtility.generateEncryptedSharedPreferences(this);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }

        // Besides adjusting the layout, this initializes Intercom, which LoginListener later uses
        // through Intercom.client().
        setupServerBrowser();
        notify = (ProgressBar) findViewById(R.id.notify);
        // Hidden until a login starts; loginPressed and performLogin show it, and a failed login
        // result hides it again.
        notify.setVisibility(View.INVISIBLE);

        // Set up the user interaction to manually hide
        // the virtual keyboard for the login screen, regardless
        // of which components of the login screen are touched if
        // user moves away from keyboard to view another button
        findViewById(R.id.loginLayout).setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                InputMethodManager imm = (InputMethodManager)
                        getSystemService(Context.INPUT_METHOD_SERVICE);
                View focus = getCurrentFocus();
                if (focus != null) {
                    imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
                }
                // Returning false leaves the touch unconsumed, so child views still receive it
                // after the keyboard is hidden.
                return false;
            }
        });
    }

    @Override
    protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Unregistering all three receivers mirrors onResume, which registers fresh instances each
        // time the activity returns to the foreground.
        unregisterReceiver(receiver);
        unregisterReceiver(logoutReceiver);
        unregisterReceiver(criticalVersionListener);
    }

    /**
     * RECEIVER_NOT_EXPORTED limits each receiver registered below to broadcasts sent from inside
     * this app.
     */
    @SuppressLint("WrongConstant")
    @Override
    public void onResume() {
        super.onResume();

        // Set up the listener for a successful login
        IntentFilter filter = new IntentFilter(LoginListener.ACTION_LOGIN);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        receiver = new LoginListener();
        registerReceiver(receiver, filter, RECEIVER_NOT_EXPORTED);

        // Set up the listener for a successful logout
        IntentFilter filter2 = new IntentFilter(LogoutListener.ACTION_LOGOUT);
        filter2.addCategory(Intent.CATEGORY_DEFAULT);
        logoutReceiver = new LogoutListener();
        registerReceiver(logoutReceiver, filter2, RECEIVER_NOT_EXPORTED);

        IntentFilter criticalVersionFilter = new IntentFilter(MobileCriticalVersionListener.ACTION_MOBILE_CRITICAL_VERSION);
        criticalVersionFilter.addCategory(Intent.CATEGORY_DEFAULT);
        criticalVersionListener = new MobileCriticalVersionListener();
        registerReceiver(criticalVersionListener, criticalVersionFilter, RECEIVER_NOT_EXPORTED);

        // The result reaches MobileCriticalVersionListener, which sets
        // VolunteerConstants.isUpdateRequired; LoginListener checks that flag before acting on a
        // login result.
        checkCriticalVersion();
    }

  /**
   * The login page's redirect arrives here as a new intent for this running activity. For example,
   * a URI with scheme dalnelor.classagent, host auth_success and query token=abc passes the check
   * and hands "abc" to tokenIsRetrieved.
   */
  @Override
  protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);

    Uri uri = intent.getData();
    if (isAuthSuccess(uri)) {
      tokenIsRetrieved(uri.getQueryParameter("token"));
    }
  }

  /**
   * Null and empty URIs are rejected first, so getScheme and getHost are never called on a null
   * URI. Scheme and host must then match the constants exactly, using case-sensitive equals.
   */
  private boolean isAuthSuccess(Uri uri) {
    return !(StringUtil.isNull(uri)
        || StringUtil.isEmpty(uri.toString()))
        && AUTH_SCHEME.equals(uri.getScheme())
        && AUTH_HOST.equals(uri.getHost());
  }


  /**
   * An empty token starts nothing, and the stored token keeps its earlier value.
   */
  public void tokenIsRetrieved(String token) {
    if (!StringUtil.isEmpty(token)) {
      this.BBIDSessionToken = token;
      performLogin();
    }
  }

    /**
     * Sends the token from the browser login together with android=true. Like every service call
     * in this file, the "imsg" extra carries the built request and the request name joined by five
     * pipe characters.
     */
    public void performLogin() {
        Intent i;
        Map<String, String> map = new HashMap<String, String>();

        map.put("android", "true");

      map.put("token", this.BBIDSessionToken);

        String request = StringUtil.buildParameterURL("login", map);
        i = new Intent(this, AppWebService.class);
        // User.server is set to the current address before the service starts, the same way
        // checkCriticalVersion does it.
        User.server = address;
        isLogin = true;
        i.putExtra("imsg", request + "|||||" + "login");
        startService(i);
        notify.setVisibility(View.VISIBLE);
    }

    /**
     * If the package lookup fails, the "version" parameter is left out and the request carries
     * only deviceOS.
     */
    public void checkCriticalVersion() {
        // Retrieve the current critical version number of mobile app
        Intent j;
        Map<String, String> agentMap = new HashMap<String, String>();

        agentMap.put("deviceOS", "Android");
        try {
            PackageInfo pInfo = getApplicationContext().getPackageManager().getPackageInfo(getPackageName(), 0);
            agentMap.put("version", pInfo.versionName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        String agentRequest = StringUtil.buildParameterURL("mobileCriticalVersion", agentMap);
        j = new Intent(this, AppWebService.class);
        User.server = address;
        j.putExtra("imsg", agentRequest + "|||||" + "mobileCriticalVersion");
        startService(j);
    }

    /**
     * Inflates the chooser into serverLayout, shows it centered, and pre-checks the radio button
     * that matches the current label on serverBtn.
     */
    public void selectServer(View v) {
        // Switch between test and production endpoints
        LinearLayout serverBrowser = (LinearLayout) findViewById(R.id.serverLayout);
        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.server_browser, serverBrowser);

        popup = new PopupWindow(this);
        popup.setContentView(layout);
        popup.setWidth(LinearLayout.LayoutParams.WRAP_CONTENT);
        popup.setHeight(LinearLayout.LayoutParams.WRAP_CONTENT);
        popup.setFocusable(true);
        final RadioButton prod = (RadioButton) layout.findViewById(R.id.prod);
        final RadioButton staging = (RadioButton) layout.findViewById(R.id.staging);
        final RadioButton test = (RadioButton) layout.findViewById(R.id.test);
        final RadioButton dev4 = (RadioButton) layout.findViewById(R.id.dev4);
        final RadioButton dev5 = (RadioButton) layout.findViewById(R.id.dev5);
        final RadioButton dev6 = (RadioButton) layout.findViewById(R.id.dev6);
        final RadioButton dev = (RadioButton) layout.findViewById(R.id.dev);
        final RadioButton local = (RadioButton) layout.findViewById(R.id.local);

        popup.showAtLocation(layout, Gravity.CENTER, 0, 0);

        // The order matters: "DEV 4", "DEV 5" and "DEV 6" are tested before plain "DEV" because
        // contains("DEV") matches all of them. For example, "Selected DB: DEV 5" would otherwise
        // check dev. Any label that matches nothing checks prod.
        if (serverBtn.getText().toString().contains("LOCAL")) {
            local.setChecked(true);
        } else if (serverBtn.getText().toString().contains("DEV 4")) {
            dev4.setChecked(true);
        } else if (serverBtn.getText().toString().contains("DEV 5")) {
            dev5.setChecked(true);
        } else if (serverBtn.getText().toString().contains("DEV 6")) {
            dev6.setChecked(true);
        } else if (serverBtn.getText().toString().contains("DEV")) {
            dev.setChecked(true);
        } else if (serverBtn.getText().toString().contains("TEST")) {
            test.setChecked(true);
        } else if (serverBtn.getText().toString().contains("STAGING")) {
            staging.setChecked(true);
        } else {
            prod.setChecked(true);
        }

        Button serverSubmitBtn = (Button) layout.findViewById(R.id.serverSubmitBtn);
        // The label set here is what the next selectServer call parses, so each label must keep
        // matching its contains test above. If no listed button is checked, production is chosen.
        serverSubmitBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (test.isChecked()) {
                    address = "https://mobiletest.agent-portal.example/service/webservicesso";
                    serverBtn.setText("Selected DB: TEST");
                } else if (dev.isChecked()) {
                    address = "https://azuredev.agent-portal.example/service/webservicesso";
                    serverBtn.setText("Selected DB: DEV");
                } else if (dev4.isChecked()) {
                    address = "https://dev04.agent-portal.example/service/webservicesso";
                    serverBtn.setText("Selected DB: DEV 4");
                } else if (dev5.isChecked()) {
                    address = "https://dev05.agent-portal.example/service/webservicesso";
                    serverBtn.setText("Selected DB: DEV 5");
                } else if (dev6.isChecked()) {
                    address = "https://dev06.agent-portal.example/service/webservicesso";
                    serverBtn.setText("Selected DB: DEV 6");
                } else if (local.isChecked()) {
                    address = "http://192.168.5.80:8080/volunteer/webservicesso";
                    serverBtn.setText("Selected DB: LOCAL");
                } else {
                    address = "https://mobile.agent-portal.example/service/webservicesso";
                    serverBtn.setText("Selected DB: PROD");
                }
                popup.dismiss();
            }
        });
    }

    /**
     * The single positive button opens this package's store page in the store app and then
     * dismisses the dialog.
     */
    private void showCriticalUpdateRequiredAlert(String msg, Context ctx) {
        AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
        builder.setMessage(msg);
        builder.setPositiveButton("Go to Play Store", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                Intent goToMarket = new Intent(Intent.ACTION_VIEW)
                        .setData(Uri.parse("https://play.google.com/store/apps/details?id=" + getPackageName()));
                goToMarket.setPackage("com.android.vending");
                startActivity(goToMarket);
                dialog.dismiss();
            }
        });

        AlertDialog alert = builder.create();
        alert.show();

        // The message TextView is looked up only after show(), because the dialog builds its views
        // when it is shown.
        TextView messageText = (TextView) alert.findViewById(android.R.id.message);
        messageText.setGravity(Gravity.CENTER_HORIZONTAL);
    }


    /**
     * Reacts only to the login button; the progress bar is shown before the browser opens.
     */
    public void loginPressed(View v) {
        if (v.getId() == R.id.loginBtn) {
            notify.setVisibility(View.VISIBLE);
            openBBID();
        }
    }

    private void openBBID() {
      this.BBIDSessionToken = "";
      StringBuilder builder = new StringBuilder();
      String temp = this.address.replace("webservicesso", "");
      // Addresses containing localhost are rewritten by plain text replacement of the scheme and
      // port text.
      if (temp.contains("localhost")) {
        temp = temp.replace("http", "https");
        temp = temp.replace("8080", "8443");
      }
      builder.append(temp).append("BBIDMobileLogin.jsp?android=true");

      CustomTabsIntent.Builder customTabsIntent = new CustomTabsIntent.Builder();
      CustomTabsIntent tabsIntent = customTabsIntent.build();

      // The tab is pinned to one browser package. If that package is missing, launchUrl throws
      // ActivityNotFoundException, and the fallback below opens the same URL with any app that
      // handles ACTION_VIEW.
      tabsIntent.intent.setPackage("com.android.chrome");

      Boolean loaded = true;
      try {
        tabsIntent.launchUrl(this, Uri.parse(builder.toString()));
      } catch (ActivityNotFoundException e) {
        Log.d(e.getMessage(), e.toString());
        loaded = false;
      }
      if (!loaded) {
        Intent intent = new Intent(
            Intent.ACTION_VIEW);
        intent.setData(Uri.parse(builder.toString()));
        try {
          startActivity(intent);
        } catch (ActivityNotFoundException e) {
          // Reached only when neither the pinned browser nor any other viewer can open the page.
          displayError("Oops, looks like this is not working at this time", true);
          Log.d(e.getMessage(), e.toString());
        }
      }
    }

    /**
     * Initialize user branding visual scheme
     */
    private void setColors() {
        // Get the primary color setting
        primaryColor = Color.parseColor(User.getUser().primaryColor);

        // Get the primary text color setting for any text displayed over the primary color field
        primaryTextColor = Color.parseColor(User.getUser().primaryTextColor);

        // Get the secondary color setting
        secondaryColor = Color.parseColor(User.getUser().secondaryColor);

        // Color.parseColor throws IllegalArgumentException for strings it cannot parse, so the
        // user record must hold valid color strings.
        secondaryTextColor = Color.parseColor(User.getUser().secondaryTextColor);
        lighterSecondaryColor = secondaryColor;

        // Graphics 101 - Here is how to take a basic
        // RGB color and create a lighter and darker
        // shade from it
        float[] hsv = new float[3];
        Color.colorToHSV(lighterSecondaryColor, hsv);
        // This moves brightness 20% of the way toward full. For example, a value of 0.5 becomes 1
        // - 0.5 * 0.8 = 0.6, while hue and saturation stay the same.
        hsv[2] = 1 - (1 - hsv[2]) * 0.80f;
        lighterSecondaryColor = Color.HSVToColor(hsv);

        darkerSecondaryColor = secondaryColor;
        float[] hsv2 = new float[3];
        Color.colorToHSV(darkerSecondaryColor, hsv2);
        // Scales brightness down by 20%. For example, 0.5 becomes 0.4.
        hsv2[2] *= 0.80f; // value component
        darkerSecondaryColor = Color.HSVToColor(hsv2);
    }

    /**
     * Converts dp to pixels using the screen density. For example, at density 2.0 the logo is 240
     * px tall in normal mode and 180 px in debug mode. Intercom is initialized on every call,
     * including repeat calls from turnOnDebugMode.
     */
    private void setupServerBrowser() {
        float density = getResources().getDisplayMetrics().density;

        if (!VolunteerConstants.debug) {
            reeherLogo = (ImageView) findViewById(R.id.imageView);
            reeherLogo.getLayoutParams().height = (int) (120 * density);
            serverBtn.setVisibility(View.GONE);

            // Initialize Intercom for Production mode
            Intercom.initialize(getApplication(), "INTERCOM_PROD_API_KEY", "INTERCOM_PROD_APP_ID");
        } else {
            reeherLogo = (ImageView) findViewById(R.id.imageView);
            reeherLogo.getLayoutParams().height = (int) (90 * density);
            serverBtn.setVisibility(View.VISIBLE);

            // Initialize Intercom for Development mode
            Intercom.initialize(getApplication(), "INTERCOM_DEV_API_KEY", "INTERCOM_DEV_APP_ID");
        }
    }

    public void turnOnDebugMode(View view) {
        debugCounter++;

        // The test is >= rather than ==, so every tap from the tenth onward sets debug again and
        // reruns setupServerBrowser.
        if (debugCounter >= 10) {
            VolunteerConstants.debug = true;
            setupServerBrowser();
        }
    }

    /*Local classes */

    public class LoginListener extends BroadcastReceiver {
        /**
         * This is the listener  to handle authentication's
         * returning state.  It launches the
         * actual Dashboard screen
         */

        public static final String ACTION_LOGIN = "dalnelor.intent.action.LOGIN";

        /**
         * The update flag is checked first, so while an update is required even a successful login
         * only shows the alert. Otherwise only "true" counts as success, and any other value, null
         * included, shows the login error.
         */
        public void onReceive(Context context, Intent intent) {
            final String requestType = intent.getStringExtra("omsg");

            if (VolunteerConstants.isUpdateRequired) {
                showCriticalUpdateRequiredAlert("A new critical update is available. To continue using this app, please download the update from the Play Store", context);
            } else if ("true".equals(requestType)) {

                // Intercom: Setting login information
                Company company = new Company.Builder()
                        .withName(User.getUser().clientName)
                        .withCompanyId(User.getUser().clientID.toString())
                        .build();

                // The client and campaign IDs are converted with toString(), so they must be set
                // on the logged-in user by this point.
                UserAttributes currentIntercomUser = new UserAttributes.Builder()
                        .withEmail(User.getUser().email)
                        .withName(User.getUser().fullName)
                        .withCompany(company)
                        .withCustomAttribute("created_at", User.getUser().firstLogin)
                        .build();

                // The user is registered before the update, so the attributes are attached to the
                // identified user.
                Registration registration = new Registration().withUserId(User.getUser().email);
                Intercom.client().registerIdentifiedUser(registration);
                Intercom.client().updateUser(currentIntercomUser);

                // Pull prospects associated with the current logged in user
                Map<String, String> constMap = new HashMap<String, String>();
                constMap.put("campaignID", User.getUser().campaignID.toString());
                constMap.put("didChangeCampaign", "false");
                // keyFieldCode comes from the campaign found by the user's current campaignID.
                constMap.put("keyFieldCode", User.getCampaignByID(User.getUser().campaignID).keyFieldCode);
                String request = StringUtil.buildParameterURL("getMyConstituentList", constMap);
                Intent j = new Intent(LoginActivity.this, AppWebService.class);
                j.putExtra("imsg", request + "|||||" + "getMyConstituentList");
                startService(j);

                // Pull the latest logo from server
                Map<String, String> logoMap = new HashMap<String, String>();
                // The logo request sends an empty parameter map.
                request = StringUtil.buildParameterURL("getLogo", logoMap);
                j = new Intent(LoginActivity.this, AppWebService.class);
                j.putExtra("imsg", request + "|||||" + "getLogo");
                startService(j);

                // Send the device ID to the server
                new Thread(new Runnable() {
                    // ANDROID_ID is read on a background thread. If reading it throws, the value
                    // stays "" and no device request is sent.
                    public void run() {
                        String android_id = "";
                        try {
                            android_id = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        if (android_id != "") {
                            Map<String, String> deviceIdMap = new HashMap<String, String>();
                            deviceIdMap.put("deviceID", android_id);
                            deviceIdMap.put("deviceType", "android");
                            String request = StringUtil.buildParameterURL("sendDeviceID", deviceIdMap);
                            Intent j = new Intent(LoginActivity.this, AppWebService.class);
                            j.putExtra("imsg", request + "|||||" + "sendDeviceID");
                            startService(j);
                        }
                    }
                }).start();

                // See if the user has accepted the EULA agreement.  If so then
                // proceed to the Dashboard, otherwise present for acceptance.
                if (User.getUser().eula) {
                    // The eula flag on the user record decides whether the dashboard or the
                    // agreement screen opens; this activity stays in the back stack.
                    Intent screen = new Intent(LoginActivity.this, ClassAgentTabActivity.class);
                    startActivity(screen);
                } else {
                    Intent eulaScreen = new Intent(LoginActivity.this, EulaActivity.class);
                    startActivity(eulaScreen);
                }

                // Set the user branding colors
                setColors();
            } else {
                // Error dialog.  Assume an error occurred rather than a timeout or other event.
                notify.setVisibility(View.INVISIBLE);
                // Hides the progress bar shown by loginPressed or performLogin before the error is
                // reported.
                displayError("There was an error trying to log in, please try again.");
            }
        }
    }

    public class LogoutListener extends BroadcastReceiver {
        /**
         * This is the listener to handle the result
         * of a logout request
         */

        public static final String ACTION_LOGOUT = "dalnelor.intent.action.LOGOUT";

        /**
         * Only "false" is handled; any other result is ignored without feedback.
         */
        public void onReceive(Context context, Intent intent) {
            final String requestType = intent.getStringExtra("omsg");

            // Logout Success returns a "false" value
            if ("false".equals(requestType)) {
                // Logout success
                displayError("Logged out successfully", false);
            }
        }
    }

    public class MobileCriticalVersionListener extends BroadcastReceiver {
        /**
         * This is the listener to handle the result
         * of the mobile critical version check
         */

        public static final String ACTION_MOBILE_CRITICAL_VERSION = "dalnelor.intent.action.MOBILE_CRITICAL_VERSION";

        /**
         * Only "" or "timeout" clears the update flag. Any other value, null included, sets the
         * flag, and that value becomes the alert text.
         */
        public void onReceive(Context context, Intent intent) {
            final String requestType = intent.getStringExtra("omsg");
            // omsg will contain an warning message string if an update is required, otherwise
            // contains "" if the current version of this app is up to date. If "timeout" is returned
            // it means the web service call has timed out.

            // Success returns a message string in requestType
            if ("".equals(requestType) || "timeout".equals(requestType)) {
                // Update is not required
                VolunteerConstants.isUpdateRequired = false;
            } else {
                // Critical Update Required
                VolunteerConstants.isUpdateRequired = true;
                // Uses the context passed to onReceive for the dialog, the same way LoginListener
                // does.
                showCriticalUpdateRequiredAlert(requestType, context);
            }
        }
    }
}
