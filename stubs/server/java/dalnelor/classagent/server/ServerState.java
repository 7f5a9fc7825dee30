// Stand-in for the campaign web service's data: seeded from seed.json, kept in memory, answering each action.
package dalnelor.classagent.server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import javax.imageio.ImageIO;

/** The live state and one method per action; every reply is computed from the state and the request. */
final class ServerState {
    static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("MM/dd/yyyy");
    private static final Pattern PLACEHOLDER = Pattern.compile("\\{(\\w+)}");
    private static final Pattern COLOUR = Pattern.compile("#[0-9a-fA-F]{6}");
    private static final String[] EVENT_RESULTS = {"Can't Go", "Going", "Maybe", "No Response"};

    private final JsonObject data;
    private int nextId = 1000;

    ServerState() {
        try (Reader in = new InputStreamReader(ServerState.class.getResourceAsStream("seed.json"), StandardCharsets.UTF_8)) {
            data = JsonParser.parseReader(in).getAsJsonObject();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        for (JsonElement rule : arr(data, "generate")) {
            generate(rule.getAsJsonObject());
        }
    }

    JsonObject data() {
        return data;
    }

    /** Adds count constituents named "prefix NN", spread over the class years and majors, unassigned in the rule's campaigns. */
    private void generate(JsonObject rule) {
        String prefix = s(rule, "namePrefix");
        JsonArray years = rule.getAsJsonArray("classYears");
        JsonArray majors = rule.getAsJsonArray("majors");
        int from = years.get(0).getAsInt();
        int span = years.get(1).getAsInt() - from + 1;
        for (int i = 1; i <= rule.get("count").getAsInt(); i++) {
            String n = String.format("%02d", i);
            JsonObject campaigns = new JsonObject();
            rule.getAsJsonArray("campaigns").forEach(cid -> campaigns.add(cid.getAsString(), new JsonObject()));
            JsonObject c = props(new JsonObject(), "firstName", prefix, "lastName", n,
                    "classYear", String.valueOf(from + (i - 1) % span), "major", majors.get((i - 1) % majors.size()),
                    "phone", "555-" + (1000 + i), "email", prefix.toLowerCase() + "." + n + "@example.net",
                    "customFields", new JsonArray(), "givingHistory", props(new JsonObject(), "2023", rule.get("gift").getAsInt() * (1 + i % 4)),
                    "campaigns", campaigns, "activities", new JsonArray());
            data.getAsJsonObject("constituents").add(s(rule, "idPrefix") + String.format("%03d", i), c);
        }
    }

    // ---- lookups ----

    JsonObject user(String email) {
        return data.getAsJsonObject("users").getAsJsonObject(email == null ? "" : email.toLowerCase());
    }

    private JsonObject client() {
        return data.getAsJsonObject("client");
    }

    private JsonObject campaign(String cid) {
        return cid == null ? null : data.getAsJsonObject("campaigns").getAsJsonObject(cid);
    }

    private JsonObject constituent(String sourceID) {
        return sourceID == null ? null : data.getAsJsonObject("constituents").getAsJsonObject(sourceID);
    }

    /** The constituent's entry for the campaign (agent, hasDonated, event attendance), or null when not in it. */
    private static JsonObject link(JsonObject c, String cid) {
        return c == null || cid == null ? null : c.getAsJsonObject("campaigns").getAsJsonObject(cid);
    }

    private List<String> idsIn(String cid) {
        return data.getAsJsonObject("constituents").entrySet().stream()
                .filter(e -> link(e.getValue().getAsJsonObject(), cid) != null).map(Map.Entry::getKey).collect(Collectors.toList());
    }

    // ---- actions without a session ----

    JsonArray criticalVersion(String version) {
        String min = s(data, "minimumVersion");
        String message = compareVersions(version, min) < 0 ? s(data, "updateMessage").replace("{minimumVersion}", min) : "";
        return one(props(new JsonObject(), "message", message));
    }

    /** Compares dotted versions number by number; a missing part counts as 0. */
    static int compareVersions(String a, String b) {
        String[] x = (a == null ? "" : a).split("\\D+");
        String[] y = (b == null ? "" : b).split("\\D+");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int d = Integer.compare(i < x.length ? intOr(x[i], 0) : 0, i < y.length ? intOr(y[i], 0) : 0);
            if (d != 0) {
                return d;
            }
        }
        return 0;
    }

    /** Counts the login and answers the user object the app maps to User. */
    JsonObject login(String email) {
        JsonObject u = user(email);
        JsonObject cl = client();
        u.addProperty("totalLogins", u.get("totalLogins").getAsInt() + 1);
        if (s(u, "firstLogin").isEmpty()) {
            u.addProperty("firstLogin", today());
        }
        JsonArray files = arr(data, "files");
        List<JsonObject> notes = notificationsFor(email);
        JsonArray campaigns = new JsonArray();
        arr(u, "campaigns").forEach(cid -> campaigns.add(campaignView(cid.getAsString())));
        JsonObject o = copy(cl, new JsonObject(), "clientID", "clientName", "managerName", "managerEmail");
        props(o, "userFullName", s(u, "userFullName"), "userEmail", email,
                "intercomHash", sha256(email + ":" + s(cl, "clientID")), "campaignID", u.get("campaignID").getAsLong(),
                "firstLogin", s(u, "firstLogin"), "totalLogins", s(u, "totalLogins"),
                "totalFiles", String.valueOf(files.size()), "unreadFiles", String.valueOf(countUnread(files.asList(), email)),
                "allNotificationCount", String.valueOf(notes.size()), "newNotificationCount", String.valueOf(countUnread(notes, email)));
        copy(cl, o, "primaryColor", "secondaryColor", "primaryTextColor", "secondaryTextColor");
        props(o, "eula", u.get("eula").getAsBoolean(), "campaigns", campaigns);
        return copy(u, o, "usingNewWorkflow");
    }

    private JsonObject campaignView(String cid) {
        JsonObject c = campaign(cid);
        JsonObject o = copy(c, props(new JsonObject(), "campaignID", cid), "campaignName", "eventID", "eventName",
                "keyFieldCode", "keyFieldDescr", "isActive", "commonDisplayField", "commonDisplayFieldName");
        return props(o, "hasEvent", !s(c, "eventID").isEmpty(), "isAllowAgentsToAddProspects", s(c, "isAllowAgentsToAddProspects"));
    }

    /** A small image in the client's two colours, as PNG bytes. */
    byte[] logoPng() {
        BufferedImage image = new BufferedImage(96, 96, BufferedImage.TYPE_INT_RGB);
        int primary = Color.decode(s(client(), "primaryColor")).getRGB();
        int secondary = Color.decode(s(client(), "secondaryColor")).getRGB();
        for (int y = 0; y < 96; y++) {
            for (int x = 0; x < 96; x++) {
                image.setRGB(x, y, y < 72 ? primary : secondary);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "png", out);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return out.toByteArray();
    }

    // ---- actions of a signed-in agent ----

    /** Answers the action for the agent, or null when the action is unknown. */
    JsonArray act(String action, String email, Map<String, String> p) {
        switch (action) {
            case "getMyConstituentList": return myConstituents(email, p);
            case "getConstituentList": return constituentList(email, p);
            case "getConstituentInformation": return constituentInformation(p);
            case "getScript": return script(email, p);
            case "getCampaignData": return campaignData(email, p);
            case "addConstituent": return addConstituents(email, p);
            case "removeConstituent": return removeConstituent(email, p);
            case "logActivity": return logActivity(p);
            case "submitOutcome": return submitOutcome(p);
            case "submitContactForm": return submitContactForm(p);
            case "submitThankYou": return submitThankYou(p);
            case "submitEula": return submitEula(email, p);
            case "sendDeviceID": return sendDeviceID(email, p);
            case "getFiles": return files(email);
            case "getNotifications": return notifications(email);
            case "markNotification": return markNotification(email, p);
            default: return null;
        }
    }

    /** The agent's prospects in the campaign, not yet complete first, and the counts the dashboard charts. */
    private JsonArray myConstituents(String email, Map<String, String> p) {
        String cid = p.get("campaignID");
        if (campaign(cid) == null) {
            return blank();
        }
        if ("true".equals(p.get("didChangeCampaign"))) {
            user(email).addProperty("campaignID", Long.parseLong(cid));
        }
        List<JsonObject> rows = new ArrayList<>();
        int thanked = 0;
        int gifts = 0;
        for (String id : idsIn(cid)) {
            if (email.equals(s(link(constituent(id), cid), "agent"))) {
                Progress pr = new Progress(constituent(id), cid);
                thanked += pr.thanked ? 1 : 0;
                gifts += pr.promised ? 1 : 0;
                rows.add(prospect(id, cid));
            }
        }
        rows.sort(Comparator.comparing((JsonObject r) -> s(r, "complete")).thenComparing(r -> s(r, "name")));
        JsonObject graph = props(new JsonObject(), "thankedCount", thanked, "totalCount", rows.size(), "giftCount", gifts);
        return one(props(new JsonObject(), "constituentList", rows, "graphData", one(graph)));
    }

    /** listType rec: unassigned prospects of the agent's class year; all: every prospect. Indexes are inclusive, -1 for all. */
    private JsonArray constituentList(String email, Map<String, String> p) {
        String cid = p.get("campaignID");
        JsonObject camp = campaign(cid);
        if (camp == null) {
            return blank();
        }
        String term = given(p.get("searchTerm")).trim().toLowerCase();
        String year = s(user(email), "classYear");
        List<String> ids = new ArrayList<>();
        for (String id : idsIn(cid)) {
            JsonObject c = constituent(id);
            boolean rec = s(link(c, cid), "agent").isEmpty() && (year.isEmpty() || year.equals(s(c, "classYear")));
            if (("all".equals(p.get("listType")) || rec) && name(c).toLowerCase().contains(term)) {
                ids.add(id);
            }
        }
        ids.sort(Comparator.comparing(id -> name(constituent(id))));
        int start = intOr(p.get("startIndex"), -1);
        int end = intOr(p.get("endIndex"), -1);
        List<String> page = start < 0 ? ids
                : ids.subList(Math.min(start, ids.size()), end < 0 ? ids.size() : Math.max(Math.min(start, ids.size()), Math.min(end + 1, ids.size())));
        JsonArray rows = new JsonArray();
        for (String id : page) {
            JsonObject c = constituent(id);
            rows.add(props(new JsonObject(), "name", name(c), "sourceID", id,
                    "commonDisplayField", s(c, s(camp, "commonDisplayField")), "assignment", agentName(link(c, cid)),
                    "isAssigned", s(link(c, cid), "agent").isEmpty() ? "0" : "1"));
        }
        return one(props(new JsonObject(), "constituentList", rows, "constituentCount", ids.size()));
    }

    /** [prospect, {}, {"givingHistoryJSON": [{"name": year, "y": amount}]}], years in order. */
    private JsonArray constituentInformation(Map<String, String> p) {
        JsonObject c = constituent(p.get("sourceID"));
        if (campaign(p.get("campaignID")) == null || link(c, p.get("campaignID")) == null) {
            return blank();
        }
        JsonArray giving = new JsonArray();
        new TreeMap<>(c.getAsJsonObject("givingHistory").asMap()).forEach((year, amount) ->
                giving.add(props(new JsonObject(), "name", year, "y", amount)));
        JsonArray reply = one(prospect(p.get("sourceID"), p.get("campaignID")));
        reply.add(new JsonObject());
        reply.add(props(new JsonObject(), "givingHistoryJSON", giving));
        return reply;
    }

    /** The prospect as the app's Entity reads it, for one campaign; missing phones are "n/a", a missing email "". */
    private JsonObject prospect(String id, String cid) {
        JsonObject c = constituent(id);
        JsonObject camp = campaign(cid);
        JsonObject link = link(c, cid);
        Progress pr = new Progress(c, cid);
        String event = s(link, "eventResultCode");
        JsonArray fields = new JsonArray();
        fields.add(props(new JsonObject(), "key", "Class Year", "value", s(c, "classYear")));
        fields.add(props(new JsonObject(), "key", "Major", "value", s(c, "major")));
        arr(c, "customFields").forEach(fields::add);
        JsonObject o = copy(c, new JsonObject(), "jobTitle", "employer", "major");
        return props(o, "name", name(c), "fullName", name(c), "sourceID", id,
                "phone", orElse(s(c, "phone"), "n/a"), "primaryPhone", orElse(s(c, "primaryPhone"), "n/a"), "email", s(c, "email"),
                "complete", pr.complete ? "1" : "0", "completeState", pr.complete ? "complete" : "incomplete",
                "nextStepMobile", pr.nextStep, "nextAction", pr.nextAction, "constituentResult", pr.result,
                "contactResultCode", pr.contactCode, "resultCode", pr.outcome == null ? "" : s(pr.outcome, "ResultID"),
                "lastContactDate", pr.activities.isEmpty() ? "Never" : s(pr.activities.get(0), "date"),
                "hasDonated", bool(link, "hasDonated") ? "1" : "0", "isAssigned", s(link, "agent").isEmpty() ? "0" : "1",
                "assignment", agentName(link), "eventID", s(camp, "eventID"),
                "eventAttendanceID", s(link, "eventAttendanceID"), "eventResultCode", event,
                "eventResultString", event.isEmpty() ? "" : EVENT_RESULTS[Integer.parseInt(event)],
                "commonDisplayField", s(c, s(camp, "commonDisplayField")), "commonDisplayFieldName", s(camp, "commonDisplayFieldName"),
                "visibleNumberYearsGiving", String.valueOf(c.getAsJsonObject("givingHistory").size()),
                "customFieldsJSON", fields, "activitiesJSON", pr.activities);
    }

    /** Where the prospect stands in a campaign, derived from its activities (newest first) and its campaign entry. */
    private static final class Progress {
        final List<JsonObject> activities = new ArrayList<>();
        JsonObject outcome;
        boolean thanked;
        final boolean promised;
        final boolean complete;
        final String nextStep;
        final String nextAction;
        final String result;
        final String contactCode;

        Progress(JsonObject c, String cid) {
            for (JsonElement e : arr(c, "activities")) {
                if (cid.equals(s(e.getAsJsonObject(), "campaignID"))) {
                    activities.add(0, e.getAsJsonObject());
                }
            }
            for (JsonObject a : activities) {
                thanked |= "Thank You".equalsIgnoreCase(s(a, "type"));
                int rid = intOr(s(a, "ResultID"), 0);
                if (outcome == null && (rid == 1 || rid == 3)) {
                    outcome = a;
                }
            }
            boolean donated = bool(link(c, cid), "hasDonated");
            boolean willDonate = outcome != null && "1".equals(s(outcome, "ResultID"));
            promised = donated || willDonate;
            complete = thanked || (outcome != null && !promised);
            String recontact = activities.isEmpty() ? "" : s(activities.get(0), "RecontactDate");
            String[] step = complete ? new String[] {"Complete", "complete", "3"}
                    : promised ? new String[] {"Send thank you", "send thank you", "1"}
                    : !recontact.isEmpty() ? new String[] {"Recontact on " + recontact, "re-contact on " + recontact, "2"}
                    : !activities.isEmpty() ? new String[] {"Report outcome", "report outcome", "0"}
                    : new String[] {"Make first contact", "make first contact", "0"};
            nextStep = step[0];
            nextAction = step[1];
            contactCode = step[2];
            result = donated ? "Has donated" : outcome == null ? "Not reported" : willDonate ? "Will donate"
                    : "unable to contact".equalsIgnoreCase(s(outcome, "completeState")) ? "Unable to contact" : "Won't donate";
        }
    }

    /** The campaign's script of scriptType (else the default one) with {placeholders} filled for the prospect and agent. */
    private JsonArray script(String email, Map<String, String> p) {
        String cid = p.get("campaignID");
        JsonObject c = constituent(p.get("sourceID"));
        JsonObject camp = campaign(cid);
        if (camp == null || c == null) {
            return blank();
        }
        String type = given(p.get("scriptType"));
        JsonObject scripts = data.getAsJsonObject("scripts");
        JsonObject own = scripts.getAsJsonObject(cid);
        JsonObject chosen = own != null && own.has(type) ? own.getAsJsonObject(type) : scripts.getAsJsonObject("default").getAsJsonObject(type);
        Map<String, String> values = new TreeMap<>();
        for (String k : new String[] {"firstName", "lastName", "classYear", "major", "employer"}) {
            values.put(k, s(c, k));
        }
        values.put("fullName", name(c));
        values.put("agentName", s(user(email), "userFullName"));
        values.put("campaignName", s(camp, "campaignName"));
        values.put("eventName", s(camp, "eventName"));
        values.put("clientName", s(client(), "clientName"));
        return one(props(new JsonObject(), "content", fill(s(chosen, "content"), values), "subject", fill(s(chosen, "subject"), values)));
    }

    private static String fill(String text, Map<String, String> values) {
        Matcher m = PLACEHOLDER.matcher(text);
        StringBuilder sb = new StringBuilder();
        while (m.find()) {
            m.appendReplacement(sb, Matcher.quoteReplacement(values.getOrDefault(m.group(1), m.group())));
        }
        return m.appendTail(sb).toString();
    }

    /** One ranking segment per rule of the campaign (P participation, L donors, D dollars) over groups of its prospects. */
    private JsonArray campaignData(String email, Map<String, String> p) {
        String cid = p.get("campaignID");
        JsonObject camp = campaign(cid);
        if (camp == null) {
            return blank();
        }
        String[] colours = {colour(p.get("primaryColor"), "primaryColor"), colour(p.get("secondaryColor"), "secondaryColor")};
        JsonArray options = new JsonArray();
        for (JsonElement e : arr(camp, "ranks")) {
            JsonObject rule = e.getAsJsonObject();
            Map<String, double[]> groups = new TreeMap<>();
            for (String id : idsIn(cid)) {
                JsonObject c = constituent(id);
                String group = "agent".equals(s(rule, "groupBy")) ? agentName(link(c, cid)) : s(c, s(rule, "groupBy"));
                if (!group.isEmpty() && !"Unassigned".equals(group)) {
                    Progress pr = new Progress(c, cid);
                    double[] g = groups.computeIfAbsent(group, k -> new double[3]);
                    g[0]++;
                    g[1] += pr.promised ? 1 : 0;
                    g[2] += pr.outcome != null && pr.promised ? amount(s(pr.outcome, "donationAmount")) : 0;
                }
            }
            String type = s(rule, "displayType");
            List<JsonObject> rows = new ArrayList<>();
            groups.forEach((group, v) -> rows.add(props(new JsonObject(), "id", s(rule, "label"), "name", group, "displayType", type,
                    "y", "P".equals(type) ? Math.round(v[1] / v[0] * 10000) / 10000.0 : "L".equals(type) ? v[1] : v[2])));
            rows.sort(Comparator.comparingDouble((JsonObject r) -> -r.get("y").getAsDouble()));
            for (int i = 0; i < rows.size(); i++) {
                rows.get(i).addProperty("color", colours[i % 2]);
            }
            if (!rows.isEmpty()) {
                options.add(GSON.toJsonTree(rows));
            }
        }
        return one(props(new JsonObject(), "keyValue", s(user(email), s(camp, "commonDisplayField")), "options", options, "size", options.size()));
    }

    private String colour(String given, String clientKey) {
        return given != null && COLOUR.matcher(given).matches() ? given : s(client(), clientKey);
    }

    /** constituents: one sourceID or several separated by commas; answers the names assigned, as a JSON array in a string. */
    private JsonArray addConstituents(String email, Map<String, String> p) {
        String cid = p.get("campaignID");
        JsonObject camp = campaign(cid);
        if (camp == null) {
            return blank();
        }
        List<String> added = new ArrayList<>();
        for (String id : given(p.get("constituents")).split(",")) {
            JsonObject link = link(constituent(id.trim()), cid);
            if (camp.get("isAllowAgentsToAddProspects").getAsBoolean() && link != null
                    && (s(link, "agent").isEmpty() || email.equals(s(link, "agent")))) {
                link.addProperty("agent", email);
                added.add(name(constituent(id.trim())));
            }
        }
        return one(props(new JsonObject(), "addConstituents", GSON.toJson(added)));
    }

    private JsonArray removeConstituent(String email, Map<String, String> p) {
        JsonObject link = link(constituent(p.get("sourceID")), p.get("campaignID"));
        if (link == null || !email.equals(s(link, "agent"))) {
            return one("false");
        }
        link.remove("agent");
        return one("true");
    }

    /** contactType, contactNotes and recontactValue (None, OneWeek, TwoWeeks or MM/DD/YYYY) become an activity. */
    private JsonArray logActivity(Map<String, String> p) {
        String value = given(p.get("recontactValue"));
        String recontact = "OneWeek".equals(value) ? LocalDate.now().plusDays(7).format(DATE)
                : "TwoWeeks".equals(value) ? LocalDate.now().plusDays(14).format(DATE)
                : "None".equals(value) ? "" : value;
        JsonObject a = activity(p.get("campaignID"), p.get("contactType"), "", recontact.isEmpty() ? 0 : 2);
        props(a, "RecontactDate", recontact, "notes", given(p.get("contactNotes")));
        return record(p.get("sourceID"), p.get("campaignID"), a);
    }

    /** willDonate 1 will donate, 0 won't donate, 2 no response, -1 unchanged; activityID edits an outcome; willAttend 0-3 sets the event attendance. */
    private JsonArray submitOutcome(Map<String, String> p) {
        String cid = p.get("campaignID");
        JsonObject c = constituent(p.get("sourceID"));
        JsonObject link = link(c, cid);
        if (link == null) {
            return one("false");
        }
        String willDonate = given(p.get("willDonate"));
        if (List.of("0", "1", "2").contains(willDonate)) {
            JsonObject a = null;
            for (JsonElement e : arr(c, "activities")) {
                if (!given(p.get("activityID")).isEmpty() && given(p.get("activityID")).equals(s(e.getAsJsonObject(), "ActivityID"))) {
                    a = e.getAsJsonObject();
                }
            }
            if (a == null) {
                a = activity(cid, "Outcome", "", 0);
                c.getAsJsonArray("activities").add(a);
            }
            boolean will = "1".equals(willDonate);
            props(a, "date", today(), "result", will ? "will donate" : "0".equals(willDonate) ? "won't donate" : "no response",
                    "ResultID", will ? 1 : 3, "completeState", will ? "" : "0".equals(willDonate) ? "won't donate" : "unable to contact",
                    "donationMethod", will ? given(p.get("paymentMethod")) : "",
                    "donationAmount", will && !given(p.get("donationAmount")).isEmpty() ? "$" + p.get("donationAmount") : "");
        }
        int attend = intOr(p.get("willAttend"), -1);
        if (!s(campaign(cid), "eventID").isEmpty() && attend >= 0 && attend < EVENT_RESULTS.length) {
            if (s(link, "eventAttendanceID").isEmpty()) {
                link.addProperty("eventAttendanceID", "EA" + nextId++);
            }
            link.addProperty("eventResultCode", String.valueOf(attend));
        }
        return one("true");
    }

    /** The old workflow's report: result 1 will donate, 2 re-contact on selectedValue, 3 complete because of selectedValue. */
    private JsonArray submitContactForm(Map<String, String> p) {
        String result = given(p.get("result"));
        String selected = given(p.get("selectedValue"));
        JsonObject a = activity(p.get("campaignIDContact"), p.get("contactType"),
                "1".equals(result) ? "will donate" : "2".equals(result) ? "re-contact" : "complete", intOr(result, 0));
        if ("1".equals(result)) {
            props(a, "donationMethod", selected, "donationAmount", given(p.get("donationAmount")).isEmpty() ? "" : "$" + p.get("donationAmount"));
        } else {
            a.addProperty("2".equals(result) ? "RecontactDate" : "completeState", "2".equals(result) ? selected : selected.toLowerCase());
        }
        a.addProperty("notes", given(p.get("notes")));
        return record(p.get("sourceIDContact"), p.get("campaignIDContact"), a);
    }

    private JsonArray submitThankYou(Map<String, String> p) {
        JsonObject a = activity(p.get("campaignID"), "Thank You", "thanked", 0);
        a.addProperty("notes", "Thanked by " + given(p.get("contactType")).toLowerCase());
        return record(p.get("sourceID"), p.get("campaignID"), a);
    }

    private JsonObject activity(String cid, String type, String result, int resultID) {
        return props(new JsonObject(), "ActivityID", String.valueOf(nextId++), "campaignID", intOr(cid, 0), "type", given(type),
                "date", today(), "result", result, "ResultID", resultID, "completeState", "", "RecontactDate", "",
                "notes", "", "donationAmount", "", "donationMethod", "");
    }

    private JsonArray record(String sourceID, String cid, JsonObject activity) {
        JsonObject c = constituent(sourceID);
        if (link(c, cid) == null) {
            return one("false");
        }
        c.getAsJsonArray("activities").add(activity);
        return one("true");
    }

    private JsonArray submitEula(String email, Map<String, String> p) {
        boolean agreed = "agree".equals(p.get("eulaResponse"));
        if (agreed) {
            user(email).addProperty("eula", true);
        }
        return one(String.valueOf(agreed));
    }

    private JsonArray sendDeviceID(String email, Map<String, String> p) {
        props(user(email), "deviceID", given(p.get("deviceID")), "deviceType", given(p.get("deviceType")));
        return one("true");
    }

    /** Every file of the client (the login counts them all); listing them marks them read by the agent. */
    private JsonArray files(String email) {
        JsonArray list = new JsonArray();
        for (JsonElement e : arr(data, "files")) {
            JsonObject f = e.getAsJsonObject();
            list.add(copy(f, props(new JsonObject(), "contents",
                    Base64.getEncoder().encodeToString(s(f, "text").getBytes(StandardCharsets.UTF_8))), "fileName", "contentType"));
            if (!hasEmail(arr(f, "readBy"), email)) {
                f.getAsJsonArray("readBy").add(email);
            }
        }
        return one(props(new JsonObject(), "resourceFiles", list));
    }

    /** The agent's notifications, whatever the campaign (the login counts them all). */
    private List<JsonObject> notificationsFor(String email) {
        return arr(data, "notifications").asList().stream().map(JsonElement::getAsJsonObject)
                .filter(n -> hasEmail(arr(n, "to"), email)).collect(Collectors.toList());
    }

    private JsonArray notifications(String email) {
        JsonArray list = new JsonArray();
        for (JsonObject n : notificationsFor(email)) {
            list.add(copy(n, new JsonObject(), "id", "title", "message", "promotionURL"));
            props(list.get(list.size() - 1).getAsJsonObject(), "hasBeenRead", hasEmail(arr(n, "readBy"), email) ? "1" : "0");
        }
        return one(props(new JsonObject(), "notificationsAndroid", list));
    }

    private JsonArray markNotification(String email, Map<String, String> p) {
        String id = given(p.get("notificationID")).replace("\"", "");
        for (JsonObject n : notificationsFor(email)) {
            if (s(n, "id").equals(id)) {
                if (!hasEmail(arr(n, "readBy"), email)) {
                    n.getAsJsonArray("readBy").add(email);
                }
                return one("true");
            }
        }
        return one("false");
    }

    private static long countUnread(List<? extends JsonElement> items, String email) {
        return items.stream().filter(e -> !hasEmail(arr(e.getAsJsonObject(), "readBy"), email)).count();
    }

    // ---- small helpers ----

    private static boolean hasEmail(JsonArray list, String email) {
        return list.asList().stream().anyMatch(e -> e.getAsString().equalsIgnoreCase(email));
    }

    private String agentName(JsonObject link) {
        String agent = s(link, "agent");
        return agent.isEmpty() ? "Unassigned" : s(user(agent), "userFullName");
    }

    private static String name(JsonObject c) {
        return (s(c, "firstName") + " " + s(c, "lastName")).trim();
    }

    private static double amount(String text) {
        String digits = text.replace("$", "").replace(",", "").trim();
        return digits.isEmpty() ? 0 : Double.parseDouble(digits);
    }

    /** A request value, with the app's "null" for a missing one read as empty. */
    private static String given(String value) {
        return value == null || "null".equals(value) ? "" : value;
    }

    private static String orElse(String value, String fallback) {
        return value.isEmpty() ? fallback : value;
    }

    private static int intOr(String text, int fallback) {
        try {
            return Integer.parseInt(text.trim());
        } catch (RuntimeException e) {
            return fallback;
        }
    }

    private static String today() {
        return LocalDate.now().format(DATE);
    }

    private static String sha256(String text) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    static String s(JsonObject o, String key) {
        JsonElement e = o == null || key == null ? null : o.get(key);
        return e == null || e.isJsonNull() ? "" : e.getAsString();
    }

    private static boolean bool(JsonObject o, String key) {
        return o != null && o.has(key) && o.get(key).getAsBoolean();
    }

    /** The array under key, or a new empty one (not stored) when there is none. */
    private static JsonArray arr(JsonObject o, String key) {
        return o.has(key) ? o.getAsJsonArray(key) : new JsonArray();
    }

    /** Sets key/value pairs on o (values as JSON) and returns o. */
    private static JsonObject props(JsonObject o, Object... keyValues) {
        for (int i = 0; i < keyValues.length; i += 2) {
            Object v = keyValues[i + 1];
            o.add((String) keyValues[i], v instanceof JsonElement ? (JsonElement) v : GSON.toJsonTree(v));
        }
        return o;
    }

    /** Copies the keys that from has onto to and returns to. */
    private static JsonObject copy(JsonObject from, JsonObject to, String... keys) {
        for (String k : keys) {
            if (from.has(k)) {
                to.add(k, from.get(k));
            }
        }
        return to;
    }

    private static JsonArray one(Object first) {
        JsonArray a = new JsonArray();
        a.add(first instanceof JsonElement ? (JsonElement) first : GSON.toJsonTree(first));
        return a;
    }

    /** [""], which the app takes as an error. */
    private static JsonArray blank() {
        return one("");
    }
}
