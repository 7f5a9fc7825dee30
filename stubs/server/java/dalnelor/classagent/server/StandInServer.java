// Stand-in for the campaign's web service and sign-in page, for tests and local runs.
package dalnelor.classagent.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import fi.iki.elonen.NanoHTTPD;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Serves, on 127.0.0.1, the web service that AppWebService posts every action to
 * (/service/webservicesso), the sign-in page (/service/BBIDMobileLogin.jsp) and the EULA page
 * (/service/mobile-android-end-user-license-agreements). State lives in {@link #data()}.
 */
public class StandInServer extends NanoHTTPD {
    private static final String SERVICE = "/service/webservicesso";
    private static final String SIGN_IN = "/service/BBIDMobileLogin.jsp";
    private static final String EULA = "/service/mobile-android-end-user-license-agreements";
    private static final String TIMEOUT = "[\"session timeout\"]";
    private static final String JSON = "application/json; charset=utf-8";
    private static final Pattern SESSION_COOKIE = Pattern.compile("JSESSIONID=([^;,\\s]+)");

    private final long sessionIdleMillis;
    private final ServerState state = new ServerState();
    private final SecureRandom random = new SecureRandom();
    /** Sign-in tokens not yet used by a login, to the agent's email. */
    private final Map<String, String> tokens = new HashMap<>();
    /** Live sessions by JSESSIONID. */
    private final Map<String, Session> sessions = new HashMap<>();

    private static final class Session {
        final String email;
        long lastSeen = System.currentTimeMillis();

        Session(String email) {
            this.email = email;
        }
    }

    public StandInServer(int port, long sessionIdleMillis) {
        super("127.0.0.1", port);
        this.sessionIdleMillis = sessionIdleMillis;
    }

    @Override
    public void start() {
        try {
            start(SOCKET_READ_TIMEOUT, true);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public int getPort() {
        return getListeningPort();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + getPort() + SERVICE;
    }

    /** The live state: users, campaigns, constituents, scripts, files, notifications, minimumVersion. */
    public JsonObject data() {
        return state.data();
    }

    /** Ages every live session by the given time, as if its agent had been idle that long. */
    public synchronized void passIdleTime(long millis) {
        sessions.values().forEach(s -> s.lastSeen -= millis);
    }

    @Override
    public Response serve(IHTTPSession request) {
        try {
            String body = readBody(request);
            boolean post = request.getMethod() == Method.POST;
            switch (request.getUri()) {
                case SERVICE:
                    return post ? service(request, parseForm(body, false)) : text(Response.Status.METHOD_NOT_ALLOWED, "POST only");
                case SIGN_IN:
                    return post ? signIn(parseForm(body, true).getOrDefault("email", "")) : signInPage(null);
                case EULA:
                    return text(Response.Status.OK, ServerState.s(data(), "eulaText"));
                default:
                    return text(Response.Status.NOT_FOUND, "Not found");
            }
        } catch (IOException e) {
            return text(Response.Status.BAD_REQUEST, e.toString());
        }
    }

    private synchronized Response service(IHTTPSession request, Map<String, String> params) {
        String action = params.getOrDefault("action", "");
        if ("login".equals(action)) {
            return login(request.getHeaders().get("authorization"));
        }
        if ("mobileCriticalVersion".equals(action)) {
            return json(state.criticalVersion(params.get("version")).toString());
        }
        String sid = sessionId(request.getHeaders().get("cookie"));
        Session session = sid == null ? null : sessions.get(sid);
        long now = System.currentTimeMillis();
        if (session == null || now - session.lastSeen > sessionIdleMillis || "logout".equals(action)) {
            if (sid != null) {
                sessions.remove(sid);
            }
            return json(TIMEOUT);
        }
        session.lastSeen = now;
        if ("getLogo".equals(action)) {
            byte[] png = state.logoPng();
            return newFixedLengthResponse(Response.Status.OK, "image/png", new ByteArrayInputStream(png), png.length);
        }
        JsonArray reply = state.act(action, session.email, params);
        if (reply == null) {
            return newFixedLengthResponse(Response.Status.BAD_REQUEST, JSON, "[\"unknown action " + action.replace("\"", "") + "\"]");
        }
        return json(ServerState.GSON.toJson(reply));
    }

    /** Opens a session for the agent whose sign-in token is the bearer token; an unknown token gets [{}] and no cookie. */
    private Response login(String authorization) {
        String token = authorization != null && authorization.startsWith("Bearer ") ? authorization.substring(7).trim() : "";
        String email = tokens.remove(token);
        if (email == null) {
            return json("[{}]");
        }
        String sid = randomHex().toUpperCase();
        sessions.put(sid, new Session(email));
        JsonArray reply = new JsonArray();
        reply.add(state.login(email));
        Response response = json(ServerState.GSON.toJson(reply));
        response.addHeader("Set-Cookie", "JSESSIONID=" + sid + "; Path=/");
        return response;
    }

    /** Reads the JSESSIONID out of the Cookie header, which the app sends as "affinity;JSESSIONID=...; Path=/". */
    static String sessionId(String cookie) {
        Matcher m = SESSION_COOKIE.matcher(cookie == null ? "" : cookie);
        return m.find() ? m.group(1) : null;
    }

    @SuppressWarnings("deprecation") // Status.FOUND is 2.3.1's only 302
    private synchronized Response signIn(String email) {
        String key = email.trim().toLowerCase();
        if (key.isEmpty() || state.user(key) == null) {
            return signInPage("No agent account uses that email address. Please try again.");
        }
        String token = randomHex();
        tokens.put(token, key);
        Response response = newFixedLengthResponse(Response.Status.FOUND, MIME_PLAINTEXT, "");
        response.addHeader("Location", "dalnelor.classagent://auth_success?token=" + token);
        return response;
    }

    private Response signInPage(String message) {
        String html = "<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><title>Agent sign-in</title></head><body>\n"
                + "<h1>Sign in</h1>\n"
                + (message == null ? "" : "<p class=\"error\">" + message + "</p>\n")
                + "<form method=\"post\" action=\"BBIDMobileLogin.jsp?android=true\">\n"
                + "<label>Email <input type=\"email\" name=\"email\" required></label>\n"
                + "<button type=\"submit\">Sign in</button>\n</form>\n</body></html>\n";
        return newFixedLengthResponse(Response.Status.OK, "text/html; charset=utf-8", html);
    }

    /** Splits a form body on & and each pair on its first =; decodes only when asked (the app's bodies are not encoded). */
    static Map<String, String> parseForm(String body, boolean urlEncoded) {
        Map<String, String> params = new HashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            if (urlEncoded) {
                key = URLDecoder.decode(key, StandardCharsets.UTF_8);
                value = URLDecoder.decode(value, StandardCharsets.UTF_8);
            }
            if (!key.isEmpty()) {
                params.put(key, value);
            }
        }
        return params;
    }

    private static String readBody(IHTTPSession request) throws IOException {
        String length = request.getHeaders().get("content-length");
        byte[] body = new byte[length == null ? 0 : Integer.parseInt(length.trim())];
        new DataInputStream(request.getInputStream()).readFully(body);
        return new String(body, StandardCharsets.UTF_8);
    }

    private String randomHex() {
        byte[] bytes = new byte[16];
        random.nextBytes(bytes);
        return HexFormat.of().formatHex(bytes);
    }

    private static Response json(String text) {
        return newFixedLengthResponse(Response.Status.OK, JSON, text);
    }

    private static Response text(Response.Status status, String text) {
        return newFixedLengthResponse(status, "text/plain; charset=utf-8", text);
    }

    /** Runs the server alone on args[0] (default 8080) until the process is stopped. */
    public static void main(String[] args) throws InterruptedException {
        StandInServer server = new StandInServer(args.length > 0 ? Integer.parseInt(args[0]) : 8080, 30 * 60 * 1000L);
        server.start();
        System.out.println(server.baseUrl());
        Thread.currentThread().join();
    }
}
