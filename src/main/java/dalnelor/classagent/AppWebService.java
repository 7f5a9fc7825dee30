/*
 * Runs one server request per incoming intent and broadcasts the outcome. The PARAM_IN_MSG extra
 * carries a form-encoded body and an action name joined by five pipes. getJSONFromServer posts the
 * body to User.server and returns the reply as text, or as base64 for getLogo. onHandleIntent then
 * picks a branch by action, stores parsed data in static holders on User, Entity,
 * ProspectInfoActivity, Resources and Notifications, and broadcasts a package-limited intent whose
 * action and PARAM_OUT_MSG extra depend on the branch. The login request saves the session cookies
 * that every later request except mobileCriticalVersion sends back, so login must succeed first.
 */
package dalnelor.classagent;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Base64;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import dalnelor.classagent.utility.SharedPreferencesUtility;

/**
 * Service that posts requests to the server and broadcasts the results
 */
public class AppWebService extends IntentService {
    /**
     * Key of the incoming extra, formatted as "<post body>|||||<action>", for example
     * "user=a&token=b|||||login".
     */
    public static final String PARAM_IN_MSG = "imsg";
    /**
     * Key of the broadcast result: "true"/"false" for login, base64 image data for getLogo,
     * "timeout", "error" or a value taken from the reply for the other actions.
     */
    public static final String PARAM_OUT_MSG = "omsg";

    /**
     * The whole reply must equal this text exactly to count as a session timeout; any extra
     * whitespace makes the reply be treated as ordinary JSON.
     */
    private final String TIMEOUT_JSON = "[\"session timeout\"]";
    /**
     * Parses as a valid array, but isJSONValid rejects it, so such a reply takes the "error" path.
     */
    private final String EMPTY_JSON_RESPONSE = "[\"\"]";

    /**
     * Set from each response, so a timeout marks only the request that got it.
     */
    private boolean isTimeout = false;

    /**
     * The name passed to IntentService is only used to name its worker thread, so an empty string
     * does not change behaviour.
     */
    public AppWebService() {
        super("");  //NON-NLS
    }

    /**
     * IntentService calls this on its single worker thread, one queued intent at a time, so the
     * blocking network call never runs on the UI thread.
     */
    @Override
    protected void onHandleIntent(Intent workIntent) {
        final Gson gson = new Gson();
        String data = workIntent.getStringExtra(PARAM_IN_MSG);
        // split takes a regex, so each pipe is escaped; "a=1|||||login" gives ["a=1", "login"].
        // The extra must contain the separator, or postData[1] is out of range.
        String[] postData = data.split("\\|\\|\\|\\|\\|"); // five pipes

        String postBody = postData[0];
        String postAction = postData[1];

        String token = "";

        if ("login".equals(postAction)) {
            // get token from postBody
            int index = postBody.indexOf("token=");
            // Keeps everything after the first "token=", so the token must be the last field:
            // "user=x&token=abc" gives "abc".
            token = postBody.substring(index).replace("token=", "");
        }

        String server = User.server;
        String response = "";

        try {
            response = getJSONFromServer(server, postBody, postAction, token);
        } catch (Exception e) {
            Log.d("error with the request", e.toString());  //NON-NLS
        }

        // Recomputed for every request, so a timeout on one intent does not affect the next.
        isTimeout = response.equals(TIMEOUT_JSON);

        Intent broadcastIntent = new Intent();
        // Restricts delivery to receivers inside this application package.
        broadcastIntent.setPackage("dalnelor.classagent");

        if ("login".equals(postAction)) {
            if (isJSONValid(response)) {
                JsonParser parser = new JsonParser();
                // A login reply is an array whose first element is deserialized as the User; login
                // counts as a success only if that user has a campaignID.
                JsonArray array = parser.parse(response).getAsJsonArray();
                User user = gson.fromJson(array.get(0), User.class);
                User.setUser(user);
                if (user.campaignID != null) {
                    broadcastIntent.putExtra(PARAM_OUT_MSG, "true"); //NON-NLS
                } else {
                    broadcastIntent.putExtra(PARAM_OUT_MSG, "false"); //NON-NLS
                }
            } else {
                broadcastIntent.putExtra(PARAM_OUT_MSG, "false"); //NON-NLS
            }
            broadcastIntent.setAction("dalnelor.intent.action.LOGIN"); //NON-NLS
        } else if ("logout".equals(postAction)) {
            // A logout reply that is not a timeout gets no action and no extra, and the intent is
            // still broadcast at the end.
            if (isTimeout) {
                broadcastIntent.putExtra(PARAM_OUT_MSG, "false"); //NON-NLS
                broadcastIntent.setAction("dalnelor.intent.action.LOGOUT"); //NON-NLS
            }
        } else if ("getLogo".equals(postAction)) {
            // Passed through without a JSON check, because getJSONFromServer already
            // base64-encoded the raw bytes.
            broadcastIntent.putExtra(PARAM_OUT_MSG, response);
            broadcastIntent.setAction("dalnelor.intent.action.LOGO"); //NON-NLS
        } else if ("getMyConstituentList".equals(postAction)) { //NON-NLS
            if (isJSONValid(response) && !isTimeout) {
                JsonParser parser = new JsonParser();
                JsonArray array = parser.parse(response).getAsJsonArray();
                JsonObject responseObject = array.get(0).getAsJsonObject();
                Entity[] entities = gson.fromJson(responseObject.get("constituentList"), Entity[].class);
                List<Entity> listOfEntities = Arrays.asList(entities);
                Entity.setMyProspects(listOfEntities);
                JsonArray graphArray = responseObject.get("graphData").getAsJsonArray();
                // Builds "done|total|gifts": thankedCount is preferred over completedCount, with 0
                // if neither exists, so {"thankedCount":3,"totalCount":10,"giftCount":2} gives
                // "3|10|2", and an empty graphData gives "0|0|0".
                if (graphArray.size() > 0) {
                    JsonObject graphObject = graphArray.get(0).getAsJsonObject();
                    JsonElement element1 = graphObject.get("thankedCount");
                    JsonElement element2 = graphObject.get("completedCount");
                    String convertedGraphData = "";
                    if (element1 != null) {
                        convertedGraphData += graphObject.get("thankedCount").getAsString() + '|';
                    } else if (element2 != null) {
                        convertedGraphData += graphObject.get("completedCount").getAsString() + '|';
                    } else {
                        convertedGraphData += "0|";
                    }
                    convertedGraphData += graphObject.get("totalCount").getAsString() + '|';
                    convertedGraphData += graphObject.get("giftCount").getAsString();
                    broadcastIntent.putExtra(PARAM_OUT_MSG, convertedGraphData);
                } else {
                    broadcastIntent.putExtra(PARAM_OUT_MSG, "0|0|0"); //NON-NLS
                }
            } else if (isTimeout) {
                broadcastIntent.putExtra(PARAM_OUT_MSG, "timeout"); //NON-NLS
            } else {
                broadcastIntent.putExtra(PARAM_OUT_MSG, "error"); //NON-NLS
            }
            broadcastIntent.setAction("dalnelor.intent.action.MY_PROSPECTS"); //NON-NLS
        } else if ("getConstituentInformation".equals(postAction)) { //NON-NLS
            if (isJSONValid(response) && !isTimeout) {
                JsonParser parser = new JsonParser();
                JsonArray array = parser.parse(response).getAsJsonArray();
                JsonElement element = array.get(0);

                // The reply array must have at least three elements; the giving history from
                // element 2 is grafted onto the prospect object at element 0 so Gson fills it as
                // one of the Entity's own fields.
                JsonElement givingHistoryJSONElement = array.get(2).getAsJsonObject().get("givingHistoryJSON");
                JsonObject object = element.getAsJsonObject();
                object.add("givingHistoryJSON", givingHistoryJSONElement);

                // On success no PARAM_OUT_MSG is set; receivers read the result from Entity
                // instead.
                Entity.setSelectedProspect(gson.fromJson(element.toString(), Entity.class));
                Entity.checkForOutcome();
            } else if (isTimeout) {
                broadcastIntent.putExtra(PARAM_OUT_MSG, "timeout"); //NON-NLS
            } else {
                broadcastIntent.putExtra(PARAM_OUT_MSG, "error"); //NON-NLS
            }
            broadcastIntent.setAction("dalnelor.intent.action.PROSPECT_INFO"); //NON-NLS
        } else if ("getScript".equals(postAction)) { //NON-NLS
            if (isJSONValid(response) && !isTimeout) {
                JsonParser parser = new JsonParser();
                JsonArray array = parser.parse(response).getAsJsonArray();
                JsonObject scriptObject = array.get(0).getAsJsonObject();  //NON-NLS
                JsonElement scriptElement = scriptObject.get("content"); //NON-NLS
                JsonElement subjectElement = scriptObject.get("subject"); //NON-NLS

                // Both content and subject must be present, or getAsString fails.
                String script = scriptElement.getAsString();
                String scriptSubject = subjectElement.getAsString();

                // The script kind is found by substring search of the request body, in the order
                // Phone, Text, Email, Thank You, so the first match wins; if none match, no extra
                // is added.
                if (postBody.contains("Phone")) { //NON-NLS
                    ProspectInfoActivity.setCallScript(script);
                    broadcastIntent.putExtra(PARAM_OUT_MSG, "Phone"); //NON-NLS
                } else if (postBody.contains("Text")) { //NON-NLS
                    ProspectInfoActivity.setTextScript(script);
                    broadcastIntent.putExtra(PARAM_OUT_MSG, "Text"); //NON-NLS
                } else if (postBody.contains("Email")) { //NON-NLS
                    ProspectInfoActivity.setEmailScript(script, scriptSubject);
                    broadcastIntent.putExtra(PARAM_OUT_MSG, "Email"); //NON-NLS
                } else if (postBody.contains("Thank You")) { //NON-NLS
                    // A thank-you script fills all three channels with the same text.
                    ProspectInfoActivity.setCallScript(script);
                    ProspectInfoActivity.setTextScript(script);
                    ProspectInfoActivity.setEmailScript(script, scriptSubject);
                    broadcastIntent.putExtra(PARAM_OUT_MSG, "Thank You"); //NON-NLS
                }
            } else if (isTimeout) {
                broadcastIntent.putExtra(PARAM_OUT_MSG, "timeout"); //NON-NLS
            } else {
                broadcastIntent.putExtra(PARAM_OUT_MSG, "error"); //NON-NLS
            }
            broadcastIntent.setAction("dalnelor.intent.action.GET_SCRIPT"); //NON-NLS
        } else if ("getCampaignData".equals(postAction)) { //NON-NLS
            if (isJSONValid(response) && !isTimeout) {
                JsonParser parser = new JsonParser();
                JsonArray array = parser.parse(response).getAsJsonArray();
                JsonElement campaignRankingsObject = array.get(0);

                CampaignRank campaignRank = gson.fromJson(campaignRankingsObject, CampaignRank.class);
                // Needs a logged-in user whose campaignID matches a known campaign; the rankings
                // are attached to that Campaign object.
                User.getCampaignByID(User.getUser().campaignID).campaignRankList = campaignRank;
            } else if (isTimeout) {
                broadcastIntent.putExtra(PARAM_OUT_MSG, "timeout"); //NON-NLS
            } else {
                broadcastIntent.putExtra(PARAM_OUT_MSG, "error"); //NON-NLS
            }
            broadcastIntent.setAction("dalnelor.intent.action.GET_RANKING"); //NON-NLS
        } else if ("getConstituentList".equals(postAction)) { //NON-NLS
            if (isJSONValid(response) && !isTimeout) {
                JsonParser parser = new JsonParser();
                JsonArray array = parser.parse(response).getAsJsonArray();
                JsonObject responseObject = array.get(0).getAsJsonObject();
                Entity.setAddProspects(Arrays.asList(gson.fromJson(responseObject.get("constituentList"), Entity[].class))); //NON-NLS
                // Only the first-page request stores the total count; the pagination branch below
                // replaces the list but keeps this count.
                Entity.totalCount = responseObject.get("constituentCount").getAsLong(); //NON-NLS
            } else if (isTimeout) {
                broadcastIntent.putExtra(PARAM_OUT_MSG, "timeout"); //NON-NLS
            } else {
                broadcastIntent.putExtra(PARAM_OUT_MSG, "error"); //NON-NLS
            }
            broadcastIntent.setAction("dalnelor.intent.action.GET_ADD_PROSPECTS"); //NON-NLS
        } else if ("pagination".equals(postAction)) { //NON-NLS
            if (isJSONValid(response) && !isTimeout) {
                JsonParser parser = new JsonParser();
                JsonArray constituentJSONArray = parser.parse(response).getAsJsonArray();
                JsonObject paginationResponse = constituentJSONArray.get(0).getAsJsonObject();
                JsonElement paginationListElement = paginationResponse.get("constituentList"); //NON-NLS
                Entity[] entities = gson.fromJson(paginationListElement, Entity[].class);
                List<Entity> listOfEntities = Arrays.asList(entities);
                Entity.setAddProspects(listOfEntities);
            } else if (isTimeout) {
                broadcastIntent.putExtra(PARAM_OUT_MSG, "timeout"); //NON-NLS
            } else {
                broadcastIntent.putExtra(PARAM_OUT_MSG, "error"); //NON-NLS
            }
            // Shares the GET_ADD_PROSPECTS action so one receiver handles both first and later
            // pages.
            broadcastIntent.setAction("dalnelor.intent.action.GET_ADD_PROSPECTS"); //NON-NLS
        } else if ("addConstituent".equals(postAction)) { //NON-NLS
            if (isJSONValid(response) && !isTimeout) {
                JsonParser parser = new JsonParser();
                JsonArray constituentJSONArray = parser.parse(response).getAsJsonArray();
                JsonObject constituentJSONObject = constituentJSONArray.get(0).getAsJsonObject();
                String jsonString = constituentJSONObject.get("addConstituents").getAsString(); //NON-NLS
                String convertedString = "";
                // Removes two characters from each end, so "xxABCDxx" gives "ABCD"; strings of six
                // or fewer characters produce no extra.
                if (jsonString.length() > 6) {
                    convertedString = jsonString.substring(2, jsonString.length() - 2);
                    broadcastIntent.putExtra(PARAM_OUT_MSG, convertedString);
                }
            } else if (isTimeout) {
                broadcastIntent.putExtra(PARAM_OUT_MSG, "timeout"); //NON-NLS
            } else {
                broadcastIntent.putExtra(PARAM_OUT_MSG, "error"); //NON-NLS
            }
            broadcastIntent.setAction("dalnelor.intent.action.ADD_PROSPECT"); //NON-NLS
        } else if ("getFiles".equals(postAction)) { //NON-NLS
            if (isJSONValid(response) && !isTimeout) {
                JsonParser parser = new JsonParser();
                JsonArray array = parser.parse(response).getAsJsonArray();
                JsonObject responseObject = array.get(0).getAsJsonObject();
                JsonElement element = responseObject.get("resourceFiles"); //NON-NLS
                JsonArray resourceArray = element.getAsJsonArray();
                if (resourceArray.size() > 0) {
                    for (int i = 0; i < resourceArray.size(); i++) {
                        // Converts the whole resourceFiles array rather than element i, so the
                        // stored list always holds every entry; an empty array leaves the earlier
                        // list in place.
                        Resources[] resources = gson.fromJson(resourceArray, Resources[].class);
                        List<Resources> listOfResources = Arrays.asList(resources);
                        Resources.setMyResources(listOfResources);
                    }
                }
            } else if (isTimeout) {
                broadcastIntent.putExtra(PARAM_OUT_MSG, "timeout"); //NON-NLS
            } else {
                broadcastIntent.putExtra(PARAM_OUT_MSG, "error"); //NON-NLS
            }
            broadcastIntent.setAction("dalnelor.intent.action.ACTION_GET_FILES"); //NON-NLS
        } else if ("getNotifications".equals(postAction)) { //NON-NLS
            if (isJSONValid(response) && !isTimeout) {
                JsonParser parser = new JsonParser();
                JsonArray array = parser.parse(response).getAsJsonArray();
                JsonObject responseObject = array.get(0).getAsJsonObject();
                JsonElement element = responseObject.get("notificationsAndroid");
                JsonArray notificationsArray = element.getAsJsonArray();
                if (notificationsArray.size() > 0) {
                    List<Notifications> listOfNotifications = new ArrayList<>();
                    for (int i = 0; i < notificationsArray.size(); i++) {
                        JsonObject object = notificationsArray.get(i).getAsJsonObject();
                        Notifications notifications = new Notifications();
                        // toString returns the JSON form of a string, quotes included, so cutting
                        // the first and last character turns "\"Hi\"" into Hi; JSON escape
                        // sequences inside the text stay as written.
                        notifications.title = object.get("title").toString().substring(1, (object.get("title").toString().length() - 1));
                        notifications.message = object.get("message").toString().substring(1, (object.get("message").toString().length() - 1));
                        notifications.unreadIndicator = object.get("hasBeenRead").toString().substring(1, (object.get("hasBeenRead").toString().length() - 1));
                        // A JSON null is not a primitive, so null or empty promotion URLs leave
                        // the field unset.
                        if (object.get("promotionURL").isJsonPrimitive() && !"".equals(object.get("promotionURL").getAsString())) {
                            notifications.promotionURL = object.get("promotionURL").toString().substring(1, (object.get("promotionURL").toString().length() - 1));
                        }
                        // The id is kept in its JSON form without trimming, so a numeric id 42
                        // becomes "42".
                        notifications.notificationID = object.get("id").toString();
                        listOfNotifications.add(notifications);
                    }
                    // Only a non-empty array replaces the stored notifications.
                    Notifications.setMyNotifications(listOfNotifications);
                }
            } else if (isTimeout) {
                broadcastIntent.putExtra(PARAM_OUT_MSG, "timeout"); //NON-NLS
            } else {
                broadcastIntent.putExtra(PARAM_OUT_MSG, "error"); //NON-NLS
            }
            broadcastIntent.setAction("dalnelor.intent.action.ACTION_GET_NOTIFICATIONS"); //NON-NLS
        } else if ("logActivity".equals(postAction)) { //NON-NLS
            if (isJSONValid(response) && !isTimeout) {
                JsonParser parser = new JsonParser();
                JsonArray array = parser.parse(response).getAsJsonArray();
                // The first array element is broadcast as a string, unchanged.
                String success = array.get(0).getAsString();
                broadcastIntent.putExtra(PARAM_OUT_MSG, success);
            } else if (isTimeout) {
                broadcastIntent.putExtra(PARAM_OUT_MSG, "timeout"); //NON-NLS
            } else {
                broadcastIntent.putExtra(PARAM_OUT_MSG, "error"); //NON-NLS
            }
            broadcastIntent.setAction("dalnelor.intent.action.LOG_ACTIVITY"); //NON-NLS
        } else if ("submitOutcome".equals(postAction)) { //NON-NLS
            if (isJSONValid(response) && !isTimeout) {
                JsonParser parser = new JsonParser();
                JsonArray array = parser.parse(response).getAsJsonArray();
                String success = array.get(0).getAsString();
                broadcastIntent.putExtra(PARAM_OUT_MSG, success);
            } else if (isTimeout) {
                broadcastIntent.putExtra(PARAM_OUT_MSG, "timeout"); //NON-NLS
            } else {
                broadcastIntent.putExtra(PARAM_OUT_MSG, "error"); //NON-NLS
            }
            broadcastIntent.setAction("dalnelor.intent.action.SUBMIT_OUTCOME"); //NON-NLS
        } else if ("submitEula".equals(postAction)) { //NON-NLS
            if (isJSONValid(response) && !isTimeout) {
                JsonParser parser = new JsonParser();
                JsonArray array = parser.parse(response).getAsJsonArray();
                String success = array.get(0).getAsString();
                broadcastIntent.putExtra(PARAM_OUT_MSG, success);
            } else if (isTimeout) {
                broadcastIntent.putExtra(PARAM_OUT_MSG, "timeout"); //NON-NLS
            } else {
                broadcastIntent.putExtra(PARAM_OUT_MSG, "error"); //NON-NLS
            }
            broadcastIntent.setAction("dalnelor.intent.action.EULA"); //NON-NLS
        } else if ("mobileCriticalVersion".equals(postAction)) { //NON-NLS
            if (isJSONValid(response) && !isTimeout) {
                JsonParser parser = new JsonParser();
                JsonArray array = parser.parse(response).getAsJsonArray();
                JsonObject responseObject = array.get(0).getAsJsonObject();
                // No cookie is sent for this action, so the check can run before login.
                String message = responseObject.get("message").getAsString(); //NON-NLS
                broadcastIntent.putExtra(PARAM_OUT_MSG, message);
            } else if (isTimeout) {
                broadcastIntent.putExtra(PARAM_OUT_MSG, "timeout"); //NON-NLS
            } else {
                broadcastIntent.putExtra(PARAM_OUT_MSG, "error"); //NON-NLS
            }
            broadcastIntent.setAction("dalnelor.intent.action.MOBILE_CRITICAL_VERSION"); //NON-NLS
        }
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        sendBroadcast(broadcastIntent);
    }

    /**
     * Posts postBody as form data and returns the reply. It sends a bearer token on login or the
     * stored cookie string on other actions, except mobileCriticalVersion. Logo replies come back
     * as base64; other replies come back as text with the lines joined. On login it also stores
     * the session cookies.
     */
    protected String getJSONFromServer(String server, String postBody, String postAction, String token) throws Exception {
        URL url = new URL(server);
        String response;

        // encrypted shared preferences
        SharedPreferences encryptedSharedPreferences = SharedPreferencesUtility.getEncryptedSharedPreferences();

        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setDoOutput(true);
        conn.setRequestMethod("POST"); //NON-NLS
        conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded"); //NON-NLS
        String sessionCookie = "";
        String projectCookie = "";
        // The length comes from default-charset bytes, while writeBytes sends one byte per char;
        // the two agree for ASCII bodies such as URL-encoded form data.
        conn.setRequestProperty("Content-Length", Integer.toString(postBody.getBytes().length)); //NON-NLS
        conn.setRequestProperty("Content-Language", "en-US"); //NON-NLS
        // Only connecting is limited, to 15 seconds; reading uses the connection's default read
        // timeout.
        conn.setConnectTimeout(15000);
        if ("login".equals(postAction)) { //NON-NLS
            conn.setRequestProperty("Authorization", "Bearer " + token); //NON-NLS
        }

        if (!"login".equals(postAction) && !"mobileCriticalVersion".equals(postAction)) { //NON-NLS
            // Returns "" if no login cookie has been saved yet.
            String cookieString = encryptedSharedPreferences.getString("userLoginCookie", ""); //NON-NLS
            conn.setRequestProperty("Cookie", cookieString); //NON-NLS
        }

        // The body must be fully written and the stream closed before getInputStream, which sends
        // the request and waits for the reply.
        DataOutputStream wr = new DataOutputStream(conn.getOutputStream());
        wr.writeBytes(postBody);
        wr.flush();
        wr.close();

        if ("getLogo".equals(postAction)) { //NON-NLS
            InputStream is = conn.getInputStream();
            byte[] byteChunk = new byte[8192];
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            int n;

            try {
                while ((n = is.read(byteChunk)) != -1) {
                    baos.write(byteChunk, 0, n);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }

            // Base64.DEFAULT inserts line breaks into the output, and the receiver of the LOGO
            // broadcast gets these.
            response = Base64.encodeToString(baos.toByteArray(), Base64.DEFAULT);
        } else {
            BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));

            StringBuilder sb = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                // readLine drops line terminators, so a multi-line reply is joined into a single
                // line.
                sb.append(line);
            }
            response = sb.toString();
            if ("login".equals(postAction)) {
                Map<String, List<String>> headers = conn.getHeaderFields();

                // Each Set-Cookie header is tested for the two cookie names; the whole header
                // value, including any attributes, is kept.
                for (String header : headers.get("Set-Cookie")) {
                    if (header.startsWith("JSESSIONID") && StringUtil.isEmpty(sessionCookie)) {
                        sessionCookie = header;
                    } else if (header.startsWith("ARRAffinity") && StringUtil.isEmpty(projectCookie)) {
                        projectCookie = header;
                    }
                }
                // The combined value, for example "ARRAffinity=p;JSESSIONID=s", is sent as the
                // Cookie header by later requests.
                String cookieString = projectCookie + ";" + sessionCookie;
                SharedPreferences.Editor sharePrefEdit = encryptedSharedPreferences.edit();
                sharePrefEdit.remove("userLoginCookie"); //NON-NLS
                sharePrefEdit.putString("userLoginCookie", cookieString); //NON-NLS
                // commit writes synchronously, so the cookie is stored before this request returns
                // and before any later intent reads it.
                sharePrefEdit.commit();
            }
        }
        return response;
    }

    /**
     * Returns true when the text parses as a JSONObject or a JSONArray, except for
     * EMPTY_JSON_RESPONSE; "" and plain words return false. The argument must not be null.
     */
    public boolean isJSONValid(String test) {
        if (test.equals(EMPTY_JSON_RESPONSE)) {
            return false;
        }
        try {
            new JSONObject(test);
        } catch (JSONException ex) {
            // the response may be a JSONArray instead
            try {
                new JSONArray(test);
            } catch (JSONException ex1) {
                return false;
            }
        }
        return true;
    }
}
