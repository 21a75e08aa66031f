// Stand-in for the servers the app talks to, which cannot be had here: the customer provisioning
// server (CPS), the app-config server (MPDT), the back ends (Refs, JDA platform, OpenAccess, Cognos)
// and the single sign-on page. An HTTP server on 127.0.0.1 that computes every answer from the
// request and from data.json beside it. Used by the tests and the start command only.
package standin;

import fi.iki.elonen.NanoHTTPD;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class StandInServer extends NanoHTTPD {
    private static final String SESSION_COOKIE = "REFSSessionID";
    private static final String JDA_SESSION_COOKIE = "JSESSIONID";
    private static final String GCP_SESSION_COOKIE = "GCPSESSION";
    private static final String STATUS_HEADER = "REFS-Status-Name";
    private static final String MIME_JSON = "application/json";
    private static final String[][] SERVICE_PATHS = {
            {"refs", "/refs/"}, {"MPDT", "/mpdt/"}, {"JDAPlatform", "/jda/"}, {"OpenAccess", "/openaccess/"},
            {"Cognos", "/cognos/"}, {"GCP", "/gcp/"}, {"SSOLogin", "/sso/"}};
    /** The JDA platform's login service, relative to the platform address. */
    private static final String JDA_LOGIN_SERVICE = "login";

    private final JSONObject data;
    private final Map<String, String> passwords = new ConcurrentHashMap<String, String>();
    private final Map<String, Boolean> expired = new ConcurrentHashMap<String, Boolean>();
    private final Map<String, String> sessions = new ConcurrentHashMap<String, String>();
    private final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
    private final SecureRandom random = new SecureRandom();

    public StandInServer() throws IOException, JSONException {
        // Port 0 lets the system pick a free port on each start, so unlike the real servers, which
        // are reached at set addresses, this one has a new address every run; callers must take it
        // from baseUrl() or provisioningUrl() after construction.
        super("127.0.0.1", 0);
        data = new JSONObject(new String(readAll(StandInServer.class.getResourceAsStream("data.json")), StandardCharsets.UTF_8));
        JSONObject customers = data.getJSONObject("customers");
        for (String customerId : keys(customers)) {
            JSONObject users = customers.getJSONObject(customerId).getJSONObject("users");
            for (String user : keys(users)) {
                passwords.put(customerId + "/" + user, users.getJSONObject(user).getString("password"));
                expired.put(customerId + "/" + user, users.getJSONObject(user).optBoolean("expired"));
            }
        }
        start(SOCKET_READ_TIMEOUT, true);
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + getListeningPort();
    }

    /** The address the app's provisioning setting points at. */
    public String provisioningUrl() {
        return baseUrl() + "/data/cps/v2/provisions/";
    }

    /** "METHOD path" of every request served so far. */
    public List<String> requests() {
        synchronized (requests) {
            return new ArrayList<String>(requests);
        }
    }

    @Override
    public Response serve(IHTTPSession session) {
        requests.add(session.getMethod() + " " + session.getUri());
        try {
            String uri = session.getUri();
            if (uri.startsWith("/data/cps/v2/provisions/")) {
                return provision(uri.substring("/data/cps/v2/provisions/".length()));
            }
            String[] parts = uri.substring(1).split("/", 3);
            if (parts.length == 3 && customer(parts[1]) != null) {
                if (parts[0].equals("mpdt") && parts[2].equals("AppConfig")) {
                    return appConfig(parts[1], firstValue(session.getParameters(), "id"));
                }
                if (parts[0].equals("refs")) {
                    return refs(session, parts[1], parts[2]);
                }
                if (parts[0].equals("jda")) {
                    return jda(session, parts[1], parts[2]);
                }
                if (parts[0].equals("openaccess") && parts[2].equals("Services/Authentication.svc/Login")) {
                    return openAccessLogin(session, parts[1]);
                }
                if (parts[0].equals("cognos") && parts[2].equals("rds/auth/logon")) {
                    return cognosLogon(session, parts[1]);
                }
            }
            if (parts.length == 2 && parts[0].equals("icons") && StandInServer.class.getResource("icons/" + parts[1]) != null) {
                byte[] image = readAll(StandInServer.class.getResourceAsStream("icons/" + parts[1]));
                return newFixedLengthResponse(Response.Status.OK, "image/png", new ByteArrayInputStream(image), image.length);
            }
            if (parts.length == 2 && parts[0].equals("sso") && customer(parts[1]) != null) {
                return sso(session, parts[1]);
            }
            return text(Response.Status.NOT_FOUND, "No such resource: " + uri);
        } catch (Exception e) {
            return text(Response.Status.INTERNAL_ERROR, e.toString());
        }
    }

    private Response provision(String customerId) throws JSONException {
        JSONObject customer = customer(customerId);
        if (customer == null) {
            return text(Response.Status.NOT_FOUND, "Unknown customer " + customerId);
        }
        JSONArray urls = new JSONArray();
        JSONArray services = customer.getJSONArray("services");
        for (int i = 0; i < services.length(); i++) {
            String service = services.getString(i);
            urls.put(new JSONObject().put("id", i + 1).put("name", service).put("url", serviceUrl(service, customerId)));
        }
        JSONObject record = new JSONObject()
                .put("demo", customer.getBoolean("demo"))
                .put("id", customer.getInt("id"))
                .put("expires", JSONObject.NULL)
                .put("customerIdentifier", customerId)
                .put("uri", baseUrl() + "/customers/" + customerId)
                .put("urls", urls);
        return json(new JSONObject().put("data", record));
    }

    private String serviceUrl(String service, String customerId) {
        if (service.equals("JDAPlatformLogin")) {
            return JDA_LOGIN_SERVICE;
        }
        for (String[] servicePath : SERVICE_PATHS) {
            if (servicePath[0].equals(service)) {
                return baseUrl() + servicePath[1] + customerId;
            }
        }
        throw new IllegalArgumentException("No address for service " + service);
    }

    private Response appConfig(String customerId, String appName) throws JSONException {
        JSONObject config = appName == null ? null : data.getJSONObject("appConfigs").optJSONObject(appName);
        if (config == null) {
            return text(Response.Status.NOT_FOUND, "Unknown app " + appName);
        }
        return json(config.toString().replace("{base}", baseUrl()).replace("{customer}", customerId));
    }

    private Response refs(IHTTPSession session, String customerId, String path) throws Exception {
        Map<String, String> body = new HashMap<String, String>();
        if (session.getMethod() == Method.POST) {
            session.parseBody(body);
        }
        Map<String, List<String>> form = session.getParameters();
        if (path.startsWith("web/")) {
            return appCode(session, path.substring("web/".length()));
        }
        if (path.equals("data/login")) {
            return refsLogin(customerId, firstValue(form, "loginName"), firstValue(form, "password"));
        }
        String user = sessionUser(session, customerId);
        if (user == null) {
            return text(Response.Status.UNAUTHORIZED, "No session");
        }
        if (path.equals("data/changePassword")) {
            if (!firstValue(form, "oldPwd").equals(passwords.get(user))) {
                return refsError("mf_login_UsernamePasswordIncorrect");
            }
            passwords.put(user, firstValue(form, "newPwd"));
            expired.put(user, false);
            return json(new JSONObject().put("success", true));
        }
        if (expired.get(user)) {
            return refsError("PASSWORD_EXPIRED_EXCEPTION");
        }
        if (path.equals("data/getSiteData")) {
            return json(new JSONObject().put("data", data.getJSONObject("siteData")));
        }
        if (path.equals("data/getDemoDate")) {
            return json(new JSONObject().put("data", data.getString("demoDate")));
        }
        if (path.equals("refs/security/api/v1/user/data")) {
            return json(new JSONObject().put("locale", userData(user).getString("locale")));
        }
        return text(Response.Status.NOT_FOUND, "No such Refs resource: " + path);
    }

    private Response refsLogin(String customerId, String loginName, String password) {
        String user = customerId + "/" + loginName;
        if (password == null || !password.equals(passwords.get(user))) {
            return refsError("mf_login_UsernamePasswordIncorrect");
        }
        Response response = expired.get(user) ? refsError("PASSWORD_EXPIRED_EXCEPTION") : text(Response.Status.OK, "Logged in");
        response.addHeader("Set-Cookie", newSession(SESSION_COOKIE, user));
        return response;
    }

    /**
     * The zip of the web files under www/ beside this class, as web/APP/APP.MODE.zip, with an ETag
     * computed from its bytes; static content, served without a session. HEAD answers the headers
     * alone.
     */
    private Response appCode(IHTTPSession session, String path) throws IOException, URISyntaxException, NoSuchAlgorithmException {
        String[] parts = path.split("/");
        if (parts.length != 2 || !parts[1].matches(java.util.regex.Pattern.quote(parts[0]) + "\\.(src|debug|min)\\.zip")) {
            return text(Response.Status.NOT_FOUND, "No such archive: " + path);
        }
        byte[] zip = zipFolder(new File(StandInServer.class.getResource("www").toURI()));
        StringBuilder etag = new StringBuilder("\"");
        for (byte b : MessageDigest.getInstance("SHA-1").digest(zip)) {
            etag.append(String.format("%02x", b));
        }
        Response response = newFixedLengthResponse(Response.Status.OK, "application/zip",
                new ByteArrayInputStream(session.getMethod() == Method.HEAD ? new byte[0] : zip), session.getMethod() == Method.HEAD ? 0 : zip.length);
        response.addHeader("ETag", etag.append('"').toString());
        return response;
    }

    private static byte[] zipFolder(File folder) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (String name : filesBelow(folder, "")) {
                ZipEntry entry = new ZipEntry(name);
                entry.setTime(0L);
                zip.putNextEntry(entry);
                if (!name.endsWith("/")) {
                    zip.write(Files.readAllBytes(new File(folder, name).toPath()));
                }
                zip.closeEntry();
            }
        }
        return bytes.toByteArray();
    }

    /** The folders (ending in "/") and files below the folder, each folder before what it holds. */
    private static TreeSet<String> filesBelow(File folder, String prefix) {
        TreeSet<String> names = new TreeSet<String>();
        for (File file : folder.listFiles()) {
            if (file.isDirectory()) {
                names.add(prefix + file.getName() + "/");
                names.addAll(filesBelow(file, prefix + file.getName() + "/"));
            } else {
                names.add(prefix + file.getName());
            }
        }
        return names;
    }

    /**
     * JDA platform: the login service checks Basic credentials and opens a session; the identity
     * service answers the roles of the user of the credentials or of the session.
     */
    private Response jda(IHTTPSession session, String customerId, String path) throws JSONException {
        String user = basicAuthUser(session, customerId);
        if (path.equals(JDA_LOGIN_SERVICE)) {
            if (user == null) {
                return text(Response.Status.UNAUTHORIZED, "Bad credentials");
            }
            Response response = text(Response.Status.OK, "Logged in");
            response.addHeader("Set-Cookie", newSession(JDA_SESSION_COOKIE, user));
            return response;
        }
        if (path.equals("identity")) {
            if (user == null) {
                user = sessionUser(session, customerId);
            }
            if (user == null) {
                return text(Response.Status.UNAUTHORIZED, "No session");
            }
            JSONArray roles = userData(user).optJSONArray("roles");
            return roles == null ? text(Response.Status.NOT_FOUND, "No identity for " + user) : json(new JSONObject().put("roles", roles));
        }
        return text(Response.Status.NOT_FOUND, "No such JDA resource: " + path);
    }

    /** OpenAccess: a JSON login answered by an XML boolean. */
    private Response openAccessLogin(IHTTPSession session, String customerId) throws Exception {
        JSONObject login = new JSONObject(postData(session));
        boolean valid = login.optString("Password").equals(passwords.get(customerId + "/" + login.optString("UserName")));
        return newFixedLengthResponse(Response.Status.OK, "application/xml",
                "<boolean xmlns=\"http://schemas.microsoft.com/2003/10/Serialization/\">" + valid + "</boolean>");
    }

    /** Cognos: xmlData credentials answered by the account's information, or an error document. */
    private Response cognosLogon(IHTTPSession session, String customerId) throws Exception {
        String body = postData(session);
        String user = credential(body, "CAMUsername");
        String password = credential(body, "CAMPassword");
        if (user != null && password != null && password.equals(passwords.get(customerId + "/" + user))) {
            return newFixedLengthResponse(Response.Status.OK, "text/xml",
                    "<auth:accountInfo xmlns:auth=\"http://developer.cognos.com/schemas/ccs/auth/types/1\"><auth:accountID>" + user + "</auth:accountID></auth:accountInfo>");
        }
        return newFixedLengthResponse(Response.Status.OK, "text/xml", "<error><message>Logon failed</message></error>");
    }

    private static String credential(String xml, String name) {
        java.util.regex.Matcher matcher = java.util.regex.Pattern.compile(
                "<name>" + name + "</name><value><actualValue>(.*?)</actualValue>").matcher(xml);
        if (!matcher.find()) {
            return null;
        }
        return matcher.group(1).replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"")
                .replace("&apos;", "'").replace("&amp;", "&");
    }

    /**
     * The single sign-on page: GET shows its form; POST checks the credentials, opens a session of
     * the customer's back end and sends the browser on to that back end.
     */
    private Response sso(IHTTPSession session, String customerId) throws Exception {
        if (session.getMethod() != Method.POST) {
            return newFixedLengthResponse(Response.Status.OK, MIME_HTML, "<html><body><form method=\"post\">"
                    + "<input name=\"user\"><input name=\"password\" type=\"password\"><button>Sign in</button></form></body></html>");
        }
        session.parseBody(new HashMap<String, String>());
        String user = customerId + "/" + firstValue(session.getParameters(), "user");
        String password = firstValue(session.getParameters(), "password");
        if (password == null || !password.equals(passwords.get(user))) {
            return text(Response.Status.UNAUTHORIZED, "Bad credentials");
        }
        String services = customer(customerId).getJSONArray("services").toString();
        String backEnd = services.contains("\"refs\"") ? "refs" : services.contains("\"JDAPlatform\"") ? "JDAPlatform" : "GCP";
        String cookie = backEnd.equals("refs") ? SESSION_COOKIE : backEnd.equals("JDAPlatform") ? JDA_SESSION_COOKIE : GCP_SESSION_COOKIE;
        Response response = text(Response.Status.REDIRECT_SEE_OTHER, "Signed in");
        response.addHeader("Set-Cookie", newSession(cookie, user));
        response.addHeader("Location", serviceUrl(backEnd, customerId));
        return response;
    }

    private String newSession(String cookieName, String user) {
        String token = Long.toHexString(random.nextLong());
        sessions.put(token, user);
        return cookieName + "=" + token + "; Path=/";
    }

    private String basicAuthUser(IHTTPSession session, String customerId) {
        String authorization = session.getHeaders().get("authorization");
        if (authorization == null || !authorization.startsWith("Basic ")) {
            return null;
        }
        String base64 = authorization.substring("Basic ".length());
        String[] credentials = new String(java.util.Base64.getDecoder().decode(base64), StandardCharsets.UTF_8).split(":", 2);
        String user = customerId + "/" + credentials[0];
        return credentials.length == 2 && credentials[1].equals(passwords.get(user)) ? user : null;
    }

    private static String postData(IHTTPSession session) throws Exception {
        Map<String, String> files = new HashMap<String, String>();
        session.parseBody(files);
        return files.get("postData");
    }

    private String sessionUser(IHTTPSession session, String customerId) {
        String cookies = session.getHeaders().get("cookie");
        if (cookies != null) {
            for (String cookie : cookies.split(";")) {
                // RFC 2965 clients quote the value: NAME="value"
                String[] pair = cookie.trim().split("=", 2);
                boolean sessionCookie = pair[0].equals(SESSION_COOKIE) || pair[0].equals(JDA_SESSION_COOKIE) || pair[0].equals(GCP_SESSION_COOKIE);
                String user = pair.length == 2 && sessionCookie ? sessions.get(pair[1].replace("\"", "")) : null;
                if (user != null && user.startsWith(customerId + "/")) {
                    return user;
                }
            }
        }
        return null;
    }

    private JSONObject userData(String user) throws JSONException {
        String[] parts = user.split("/", 2);
        return customer(parts[0]).getJSONObject("users").getJSONObject(parts[1]);
    }

    private JSONObject customer(String customerId) {
        return data.optJSONObject("customers").optJSONObject(customerId);
    }

    private static Response refsError(String statusName) {
        Response response = text(Response.Status.UNAUTHORIZED, statusName);
        response.addHeader(STATUS_HEADER, statusName);
        return response;
    }

    private static Response json(Object body) {
        return newFixedLengthResponse(Response.Status.OK, MIME_JSON, body.toString());
    }

    private static Response text(Response.Status status, String body) {
        return newFixedLengthResponse(status, MIME_PLAINTEXT, body);
    }

    private static String firstValue(Map<String, List<String>> parameters, String name) {
        List<String> values = parameters.get(name);
        return values == null || values.isEmpty() ? null : values.get(0);
    }

    private static List<String> keys(JSONObject object) {
        List<String> keys = new ArrayList<String>();
        for (java.util.Iterator<String> it = object.keys(); it.hasNext(); ) {
            keys.add(it.next());
        }
        return keys;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        try (InputStream input = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = input.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        }
    }
}
