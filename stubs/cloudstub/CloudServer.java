/*
 * Stand-in for the app's cloud service, for running and testing here (not the real service).
 * A small HTTP server on 127.0.0.1 that keeps everything in memory while it runs.
 *
 *   CloudServer s = CloudServer.start(0);   // 0 = any free port
 *   s.url();                                // "http://127.0.0.1:PORT", the app's base URL
 *   s.stop();
 *
 * Routes (after the base URL): register.ashx, sync.ashx, search.ashx, misc.ashx, signoff.ashx,
 * up2.ashx (picture bytes as body, request JSON in the "json" header), down.ashx?v=2,
 * v1/favorites, GET refdata/<identifier>.zip, and the GET links verify/<t>, approve/<t>,
 * reset/<t>?password=NEW that stand in for e-mails (they are printed to stdout).
 * The public methods below the routing are test hooks, not reachable over HTTP.
 */
package cloudstub;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.GZIPInputStream;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import cloudstub.Api.Fail;
import cloudstub.Api.Reply;
import cloudstub.Store.Account;
import cloudstub.Store.Group;
import cloudstub.Store.Rec;

public final class CloudServer {

    private final Store st = new Store();
    private final Api api = new Api(st, this);
    private HttpServer http;
    private ExecutorService pool;

    private CloudServer() {
    }

    public static CloudServer start(int port) throws IOException {
        CloudServer s = new CloudServer();
        s.http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        s.pool = Executors.newFixedThreadPool(4, r -> {
            Thread t = new Thread(r, "cloudstub-http");
            t.setDaemon(true);
            return t;
        });
        s.http.setExecutor(s.pool);
        s.http.createContext("/", s::handle);
        s.http.start();
        return s;
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        CloudServer s = start(port);
        System.out.println("[cloudstub] listening on " + s.url());
        Runtime.getRuntime().addShutdownHook(new Thread(s::stop));
        Thread.currentThread().join();
    }

    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public void stop() {
        if (http != null) http.stop(0);
        if (pool != null) pool.shutdownNow();
    }

    // ------------------------------------------------------------------ HTTP

    private void handle(HttpExchange ex) throws IOException {
        Reply reply;
        try {
            reply = route(ex);
        } catch (Fail f) {
            reply = failure(f, null);
        } catch (Exception e) {
            e.printStackTrace();
            reply = Reply.text(500, "Server error: " + e);
        }
        try {
            ex.getResponseHeaders().set("Content-Type", reply.contentType);
            ex.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
            try (OutputStream os = ex.getResponseBody()) {
                os.write(reply.body);
            }
        } finally {
            ex.close();
        }
    }

    private static Reply failure(Fail f, String path) {
        try {
            JSONObject o = new JSONObject().put("code", f.code).put("message", f.getMessage());
            if ("register.ashx".equals(path)) o.put("login", false).put("loginFailureReason", f.getMessage());
            return Reply.json(f.status, o);
        } catch (JSONException e) {
            return Reply.text(500, "Server error");
        }
    }

    private static byte[] readBody(HttpExchange ex) throws IOException {
        InputStream in = ex.getRequestBody();
        if ("gzip".equalsIgnoreCase(ex.getRequestHeaders().getFirst("Content-Encoding"))) in = new GZIPInputStream(in);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toByteArray();
    }

    private Reply route(HttpExchange ex) throws Exception {
        String path = ex.getRequestURI().getPath();
        while (path.startsWith("/")) path = path.substring(1);
        String query = ex.getRequestURI().getRawQuery();
        byte[] body = readBody(ex);

        String[] parts = path.split("/");
        if (parts.length == 2 && (parts[0].equals("verify") || parts[0].equals("approve") || parts[0].equals("reset"))) {
            synchronized (st) {
                return api.followLink(parts[0], parts[1], query);
            }
        }
        if (parts.length == 2 && parts[0].equals("refdata") && parts[1].endsWith(".zip")) {
            byte[] zip;
            synchronized (st) {
                zip = st.refDbs.get(parts[1].substring(0, parts[1].length() - 4));
            }
            return zip == null ? new Reply(404, "application/zip", new byte[0]) : new Reply(200, "application/zip", zip);
        }

        JSONObject req;
        byte[] file = null;
        String header = ex.getRequestHeaders().getFirst("json");
        try {
            if (path.equals("up2.ashx")) {
                // header bytes arrive as ISO-8859-1 characters; the client wrote UTF-8 JSON
                req = new JSONObject(header == null ? "{}" : new String(header.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
                file = body;
            } else {
                req = new JSONObject(body.length == 0 ? "{}" : new String(body, StandardCharsets.UTF_8));
            }
        } catch (JSONException e) {
            return Reply.json(400, new JSONObject().put("code", "BAD").put("message", "request is not JSON"));
        }

        synchronized (st) {
            try {
                switch (path) {
                    case "register.ashx": return Reply.json(api.register(req));
                    case "sync.ashx": return Reply.json(api.sync(req));
                    case "search.ashx": return Reply.json(api.search(req));
                    case "misc.ashx": return Reply.json(api.misc(req));
                    case "signoff.ashx": return Reply.json(api.signoff(req));
                    case "up2.ashx": return Reply.json(api.upload(req, file));
                    case "down.ashx": return api.download(req);
                    case "v1/favorites": return Reply.json(api.favorites(req));
                    default: return Reply.json(404, new JSONObject().put("code", "NF").put("message", "no route " + path));
                }
            } catch (Fail f) {
                return failure(f, path);
            }
        }
    }

    // ------------------------------------------------------------------ test hooks

    private Account account(String email) {
        Account a = st.accountByEmail(email);
        if (a == null) throw new IllegalArgumentException("no account " + email);
        return a;
    }

    /** The link that verifies the account's e-mail, or null once verified. */
    public String verificationLink(String email) {
        synchronized (st) {
            Account a = account(email);
            return a.verifyToken == null ? null : url() + "/verify/" + a.verifyToken;
        }
    }

    /** The link that approves the account's pending group membership, or null. */
    public String approvalLink(String email) {
        synchronized (st) {
            Account a = account(email);
            return a.approvalToken == null ? null : url() + "/approve/" + a.approvalToken;
        }
    }

    /** The last password-reset link sent, or null; append ?password=NEW when fetching it. */
    public String passwordResetLink(String email) {
        synchronized (st) {
            Account a = account(email);
            return a.resetToken == null ? null : url() + "/reset/" + a.resetToken;
        }
    }

    /** GETs a link (as a person clicking it would) and returns the HTTP status. */
    public int fetch(String link) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(link).openConnection();
        try {
            int status = c.getResponseCode();
            InputStream in = status < 400 ? c.getInputStream() : c.getErrorStream();
            if (in != null) in.close();
            return status;
        } finally {
            c.disconnect();
        }
    }

    public void verifyAccount(String email) {
        synchronized (st) {
            Account a = account(email);
            a.approved = true;
            a.verifyToken = null;
        }
    }

    /** Approves the account's pending membership, as its approval link does. */
    public void approveMembership(String email) {
        synchronized (st) {
            Account a = account(email);
            if (a.groupGuid == null) throw new IllegalStateException(email + " has not asked to join a group");
            a.membershipApproved = true;
            a.approvalToken = null;
        }
    }

    /** The only way to make an account paid: its "sub" becomes valid until expiresMillis. */
    public void setPaid(String email, String type, long expiresMillis) {
        synchronized (st) {
            Account a = account(email);
            a.paidType = type;
            a.paidExpiresMillis = expiresMillis;
        }
    }

    /** Sign-off roles, sent in the account records: signs off for others, or needs a sign-off. */
    public void setSignoffRoles(String email, boolean signsOff, boolean needsSignoff) {
        synchronized (st) {
            Account a = account(email);
            a.signsOff = signsOff;
            a.needsSignoff = needsSignoff;
        }
    }

    public String accountGuid(String email) {
        synchronized (st) {
            return account(email).guid;
        }
    }

    public String groupGuid(String email) {
        synchronized (st) {
            return account(email).groupGuid;
        }
    }

    /** Stored records of a type in a group, as sent plus serverGuid, ownerGuid, lastUpdated. */
    public List<JSONObject> records(String groupGuid, String type) {
        synchronized (st) {
            List<JSONObject> out = new ArrayList<>();
            Group g = st.groups.get(groupGuid);
            if (g == null) return out;
            try {
                for (Rec r : st.ofType(g, type)) out.add(Store.stored(r));
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
            return out;
        }
    }

    /** Picture bytes held for a media record (by client or server guid), or null. */
    public byte[] mediaBytes(String groupGuid, String mediaGuid) {
        synchronized (st) {
            Group g = st.groups.get(groupGuid);
            Rec m = g == null ? null : st.findAny(g, "media", mediaGuid);
            return m == null ? null : m.bytes;
        }
    }

    /** Texts sent with misc.ashx "support". */
    public List<String> feedback() {
        synchronized (st) {
            return new ArrayList<>(st.feedback);
        }
    }

    public List<String> crashReports() {
        synchronized (st) {
            return new ArrayList<>(st.crashes);
        }
    }

    /** Every line the server "mailed" (also printed to stdout). */
    public List<String> sentMessages() {
        synchronized (st) {
            return new ArrayList<>(st.outbox);
        }
    }

    /** Holds a reference database; the latest added is announced in every full sync. */
    public void addReferenceDatabase(String identifier, byte[] zip) {
        synchronized (st) {
            st.refDbs.put(identifier, zip.clone());
            st.latestRefDb = identifier;
        }
    }

    public void addReferenceDatabase(String identifier, java.nio.file.Path zipFile) throws IOException {
        addReferenceDatabase(identifier, java.nio.file.Files.readAllBytes(zipFile));
    }

    /** Sets one "gp" group setting: ll, sdh, aptb, sd, std, civ, ifv (0/1) or pin (JSON text). */
    public void setGroupSetting(String groupGuid, String key, Object value) {
        synchronized (st) {
            try {
                st.groups.get(groupGuid).settings.put(key, value);
            } catch (JSONException e) {
                throw new IllegalArgumentException(e);
            }
        }
    }

    /** Adds a group code template (sent to members as a "codeTemplate" record); returns its guid. */
    public String addCodeTemplate(String groupGuid, String name, String description, JSONObject json) {
        synchronized (st) {
            try {
                JSONObject f = new JSONObject().put("name", name).put("description", description)
                        .put("json", Store.copy(json)).put("deleted", false);
                return st.put(st.groups.get(groupGuid), "codeTemplate", null, Store.newGuid(), null, f).clientGuid;
            } catch (JSONException e) {
                throw new IllegalArgumentException(e);
            }
        }
    }

    /** Marks a code template deleted; members receive it with deleted true. */
    public void deleteCodeTemplate(String groupGuid, String guid) {
        synchronized (st) {
            Rec r = st.findAny(st.groups.get(groupGuid), "codeTemplate", guid);
            if (r == null) throw new IllegalArgumentException("no code template " + guid);
            try {
                r.fields.put("deleted", true);
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
            r.stampMillis = st.tick();
        }
    }
}
