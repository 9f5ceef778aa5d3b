/*
 * Stand-in for the app's cloud service, for running and testing here (not the real service).
 * In-memory data: accounts, groups and the records each group syncs, plus the mapping from
 * the field names the app uploads to the names its parsers read back.
 */
package cloudstub;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class Store {

    /** Record types that belong to one account rather than to the whole group. */
    static final Set<String> PERSONAL = new HashSet<>(Arrays.asList(
            "favorite", "favoriteHospital", "favoriteCPTMod", "followup", "signoff"));

    static final class Account {
        String guid, email, password, firstName, lastName;
        String eUsername, ePassword;          // issued credentials, accepted in userInfo afterwards
        boolean approved;                     // e-mail verified
        String verifyToken, resetToken, approvalToken;
        String groupGuid;                     // null until the account creates or joins a group
        boolean membershipApproved;
        String paidType;                      // null: never paid (set only by a test hook)
        long paidExpiresMillis;
        boolean signsOff, needsSignoff;       // sign-off roles (set only by a test hook)

        String fullName() {
            return ((firstName == null ? "" : firstName) + " " + (lastName == null ? "" : lastName)).trim();
        }
    }

    static final class Group {
        String guid, name, city, adminGuid;
        final JSONObject settings = new JSONObject();
        final LinkedHashMap<String, Rec> recs = new LinkedHashMap<>();
    }

    /** One stored record. fields hold what the client sent (upload names); the rest is server-side. */
    static final class Rec {
        String type, clientGuid, serverGuid, owner;
        JSONObject fields = new JSONObject();
        long createdMillis, stampMillis;
        boolean uploaded;                     // media: bytes received through up2.ashx
        byte[] bytes;
        String rollup;                        // round: text from signoff.ashx
    }

    final Map<String, Account> accounts = new LinkedHashMap<>();        // by guid
    final Map<String, Group> groups = new LinkedHashMap<>();
    final LinkedHashMap<String, byte[]> refDbs = new LinkedHashMap<>();
    String latestRefDb;
    final List<String> feedback = new ArrayList<>();
    final List<String> crashes = new ArrayList<>();
    final List<String> outbox = new ArrayList<>();                      // links "sent" by e-mail
    private long lastStamp;

    /** Strictly increasing server time in milliseconds. */
    long tick() {
        long now = System.currentTimeMillis();
        lastStamp = Math.max(now, lastStamp + 1);
        return lastStamp;
    }

    static String newGuid() {
        return UUID.randomUUID().toString();
    }

    static String lower(String s) {
        return s == null ? null : s.trim().toLowerCase();
    }

    /** String value, or null when missing, JSON null or empty. */
    static String str(JSONObject o, String key) {
        if (o == null || !o.has(key) || o.isNull(key)) return null;
        String s = String.valueOf(o.opt(key));
        return s.isEmpty() ? null : s;
    }

    static String firstStr(JSONObject o, String... keys) {
        for (String k : keys) {
            String v = str(o, k);
            if (v != null) return v;
        }
        return null;
    }

    static Double num(JSONObject o, String key) {
        if (o == null || !o.has(key) || o.isNull(key)) return null;
        Object v = o.opt(key);
        if (v instanceof Number) return ((Number) v).doubleValue();
        try {
            return Double.parseDouble(String.valueOf(v).trim().replace(',', '.'));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    static boolean bool(JSONObject o, String key) {
        if (o == null || !o.has(key) || o.isNull(key)) return false;
        Object v = o.opt(key);
        if (v instanceof Boolean) return (Boolean) v;
        if (v instanceof Number) return ((Number) v).intValue() != 0;
        return "true".equalsIgnoreCase(String.valueOf(v));
    }

    static JSONObject copy(JSONObject o) throws JSONException {
        return o == null ? new JSONObject() : new JSONObject(o.toString());
    }

    // ------------------------------------------------------------------ accounts and groups

    Account accountByEmail(String email) {
        String e = lower(email);
        if (e == null) return null;
        for (Account a : accounts.values()) if (a.email.equals(e)) return a;
        return null;
    }

    /** The account named by userInfo: issued credentials, or e-mail and password. */
    Account authenticate(JSONObject userInfo) {
        if (userInfo == null) return null;
        String user = str(userInfo, "username");
        String pass = userInfo.has("password") && !userInfo.isNull("password") ? String.valueOf(userInfo.opt("password")) : null;
        if (user == null || pass == null) return null;
        for (Account a : accounts.values()) {
            if (user.equals(a.eUsername) && pass.equals(a.ePassword)) return a;
        }
        Account a = accountByEmail(user);
        return (a != null && pass.equals(a.password)) ? a : null;
    }

    Account accountByToken(String token, int which) {
        if (token == null) return null;
        for (Account a : accounts.values()) {
            String t = which == 0 ? a.verifyToken : which == 1 ? a.approvalToken : a.resetToken;
            if (token.equals(t)) return a;
        }
        return null;
    }

    List<Account> members(Group g) {
        List<Account> out = new ArrayList<>();
        for (Account a : accounts.values()) if (g.guid.equals(a.groupGuid) && a.membershipApproved) out.add(a);
        return out;
    }

    Group newGroup(String name, String city, Account admin) throws JSONException {
        Group g = new Group();
        g.guid = newGuid();
        g.name = name;
        g.city = city;
        g.adminGuid = admin.guid;
        // group settings as the app reads them from "gp" (0/1 ints, "pin" as JSON text)
        g.settings.put("ll", 0).put("sdh", 0).put("aptb", 0).put("sd", 1).put("std", 1)
                .put("civ", 0).put("ifv", 0).put("pin", "{\"min\":4}");
        groups.put(g.guid, g);
        return g;
    }

    JSONObject subscription(Account a) throws JSONException {
        // an account that never paid gets no "sub" (put with null leaves the key out)
        if (a.paidType == null) return null;
        JSONObject s = new JSONObject();
        s.put("valid", a.paidExpiresMillis > System.currentTimeMillis());
        s.put("type", a.paidType);
        s.put("expires", a.paidExpiresMillis / 1000.0);
        return s;
    }

    JSONObject accountRecord(Account a) throws JSONException {
        JSONObject o = new JSONObject();
        o.put("type", "account");
        o.put("clientGuid", a.guid);
        o.put("serverGuid", a.guid);
        o.put("firstName", a.firstName == null ? "" : a.firstName);
        o.put("lastName", a.lastName == null ? "" : a.lastName);
        o.put("fullName", a.fullName());
        o.put("isPhysician", true);
        if (a.signsOff) o.put("signsoff", true);
        if (a.needsSignoff) o.put("needsSignsoff", true);
        o.put("deleted", false);
        return o;
    }

    // ------------------------------------------------------------------ records

    static String key(String type, String owner, String clientGuid) {
        return type + "|" + (PERSONAL.contains(type) ? owner + "|" : "") + lower(clientGuid);
    }

    Rec find(Group g, String type, String owner, String guid) {
        if (guid == null) return null;
        Rec r = g.recs.get(key(type, owner, guid));
        if (r != null) return r;
        String lg = lower(guid);
        for (Rec x : g.recs.values()) {
            if (x.type.equals(type) && (lg.equals(x.serverGuid) || lg.equals(x.clientGuid))
                    && (!PERSONAL.contains(type) || x.owner.equals(owner))) return x;
        }
        return null;
    }

    /** Any record of the type whose client or server guid is guid (group-wide). */
    Rec findAny(Group g, String type, String guid) {
        String lg = lower(guid);
        if (lg == null) return null;
        for (Rec x : g.recs.values()) {
            if (x.type.equals(type) && (lg.equals(x.clientGuid) || lg.equals(x.serverGuid))) return x;
        }
        return null;
    }

    /** Stores a record as sent (its fields replace the old ones) and stamps it. */
    Rec put(Group g, String type, String owner, String clientGuid, String serverGuid, JSONObject sent) throws JSONException {
        Rec r = find(g, type, owner, clientGuid);
        if (r == null && serverGuid != null) r = find(g, type, owner, serverGuid);
        if (r == null) {
            r = new Rec();
            r.type = type;
            r.clientGuid = lower(clientGuid);
            r.serverGuid = newGuid();
            r.owner = owner;
            r.createdMillis = tick();
            g.recs.put(key(type, owner, clientGuid), r);
        }
        JSONObject f = copy(sent);
        f.remove("type");
        f.remove("clientGuid");
        f.remove("serverGuid");
        // the app sends the all-zero GUID for a stay with no hospital: keep none
        if ("00000000-0000-0000-0000-000000000000".equals(str(f, "hospitalGuid"))) f.remove("hospitalGuid");
        r.fields = f;
        r.stampMillis = tick();
        return r;
    }

    List<Rec> ofType(Group g, String type) {
        List<Rec> out = new ArrayList<>();
        for (Rec r : g.recs.values()) if (r.type.equals(type)) out.add(r);
        return out;
    }

    /** Keeps the sign-off physician's "signoff" record in step with a round. */
    void updateSignoff(Group g, Rec round) throws JSONException {
        String signer = lower(str(round.fields, "signoffPhysicianGuid"));
        boolean wanted = bool(round.fields, "signoffRequired") && signer != null;
        for (Rec s : ofType(g, "signoff")) {
            if (s.clientGuid.equals(round.clientGuid) && (!wanted || !s.owner.equals(signer))) {
                s.fields.put("deleted", true);
                s.stampMillis = tick();
            }
        }
        if (!wanted) return;
        Rec hosp = findAny(g, "hospitalization", str(round.fields, "hospitalizationClientGuid"));
        Rec pat = hosp == null ? null : findAny(g, "patient", str(hosp.fields, "patientClientGuid"));
        JSONObject f = new JSONObject();
        f.put("guid", round.serverGuid);
        if (pat != null) {
            f.put("name", (str(pat.fields, "lastName") == null ? "" : str(pat.fields, "lastName")) + ", "
                    + (str(pat.fields, "firstName") == null ? "" : str(pat.fields, "firstName")));
            if (num(pat.fields, "dateOfBirth") != null) f.put("dob", num(pat.fields, "dateOfBirth"));
            if (str(pat.fields, "lastFourOfSSN") != null) f.put("ssn", str(pat.fields, "lastFourOfSSN"));
        }
        if (hosp != null) {
            for (String[] m : new String[][] {{"mrn", "mrn"}, {"roomNumber", "room"}, {"referringDoctor", "referrer"}}) {
                if (str(hosp.fields, m[0]) != null) f.put(m[1], str(hosp.fields, m[0]));
            }
            // the app shows "hosptial" as the hospital's name
            Rec hospital = findAny(g, "hospital", str(hosp.fields, "hospitalGuid"));
            if (hospital != null && str(hospital.fields, "name") != null) f.put("hosptial", str(hospital.fields, "name"));
            if (num(hosp.fields, "hospitalizationDate") != null) f.put("doa", num(hosp.fields, "hospitalizationDate"));
        }
        f.put("json", toDownload(g, round, signer).toString());
        f.put("deleted", bool(round.fields, "signoffDone"));
        Rec s = find(g, "signoff", signer, round.clientGuid);
        if (s == null) {
            s = new Rec();
            s.type = "signoff";
            s.clientGuid = round.clientGuid;
            s.serverGuid = newGuid();
            s.owner = signer;
            s.createdMillis = tick();
            g.recs.put(key("signoff", signer, round.clientGuid), s);
        }
        s.fields = f;
        s.stampMillis = tick();
    }

    // ------------------------------------------------------------------ download form

    private static void rename(JSONObject o, String from, String to) throws JSONException {
        if (o.has(from)) {
            Object v = o.opt(from);
            o.remove(from);
            if (!o.has(to)) o.put(to, v);
        }
    }

    static String hospOf(Rec r) {
        return lower(firstStr(r.fields, "hospitalizationClientGuid", "hospitalizationCliendGuid", "hospitalizationGuid"));
    }

    boolean isMine(Rec hosp, String caller) {
        if (caller == null) return false;
        if (caller.equals(hosp.owner)) return true;
        JSONArray ap = hosp.fields.optJSONArray("assignedPhysicians");
        for (int i = 0; ap != null && i < ap.length(); i++) if (caller.equalsIgnoreCase(ap.optString(i))) return true;
        return false;
    }

    /** The record as the app's parsers read it, seen by account caller. */
    JSONObject toDownload(Group g, Rec r, String caller) throws JSONException {
        JSONObject o = copy(r.fields);
        o.put("type", r.type);
        o.put("clientGuid", r.clientGuid);
        o.put("serverGuid", r.serverGuid);
        o.put("lastUpdated", r.stampMillis / 1000.0);
        switch (r.type) {
            case "patient": {
                if (str(o, "mrn") == null) {
                    double best = -Double.MAX_VALUE;
                    for (Rec h : ofType(g, "hospitalization")) {
                        Double d = num(h.fields, "hospitalizationDate");
                        if (r.clientGuid.equals(lower(str(h.fields, "patientClientGuid"))) && str(h.fields, "mrn") != null
                                && (d == null ? 0 : d) >= best) {
                            best = d == null ? 0 : d;
                            o.put("mrn", str(h.fields, "mrn"));
                        }
                    }
                }
                break;
            }
            case "hospitalization": {
                rename(o, "hospitalizationDate", "date");
                rename(o, "status", "billingStatus");
                rename(o, "referringDoctor", "referrerName");
                o.remove("hasAssignedPhysicians");
                if (!o.has("created")) o.put("created", r.createdMillis / 1000.0);
                o.put("isMine", isMine(r, caller));
                boolean hasRound = false;
                for (Rec x : ofType(g, "round")) {
                    String doc = str(x.fields, "physicianGuid") == null ? x.owner : str(x.fields, "physicianGuid");
                    if (r.clientGuid.equals(hospOf(x)) && caller != null && caller.equalsIgnoreCase(doc)
                            && (!x.fields.has("isActive") || bool(x.fields, "isActive"))
                            && x.fields.optInt("status", 0) < 20 && !bool(x.fields, "deleted")) hasRound = true;
                }
                o.put("hasRound", hasRound);
                o.put("isFullyDownloaded", true);
                Rec hospital = findAny(g, "hospital", str(r.fields, "hospitalGuid"));
                if (hospital != null && str(hospital.fields, "name") != null) o.put("hospitalName", str(hospital.fields, "name"));
                break;
            }
            case "round": {
                rename(o, "physicianGuid", "accountGuid");
                rename(o, "roundDate", "date");
                if (str(o, "accountGuid") == null) o.put("accountGuid", r.owner);
                Account doc = accounts.get(lower(str(o, "accountGuid")));
                if (doc != null) o.put("accountFullName", doc.fullName());
                Rec hosp = findAny(g, "hospitalization", hospOf(r));
                if (hosp != null) o.put("hospitalizationServerGuid", hosp.serverGuid);
                if (r.rollup != null) o.put("rollup", r.rollup);
                break;
            }
            case "diagnosis": case "procedure": case "treatment":
                rename(o, "refGuid", "guid");
                break;
            case "favorite":
                rename(o, "name", "customName");
                rename(o, "order", "orderId");
                break;
            case "note":
                rename(o, "hospitalizationCliendGuid", "hospitalizationClientGuid");
                o.put("accountGuid", str(o, "physicianGuid") != null ? str(o, "physicianGuid") : r.owner);
                break;
            case "media":
                rename(o, "hospitalizationGuid", "hospitalizationClientGuid");
                rename(o, "physicianGuid", "accountGuid");
                if (str(o, "accountGuid") == null) o.put("accountGuid", r.owner);
                o.put("uploaded", r.uploaded);
                o.put("size", r.bytes == null ? 0 : r.bytes.length);
                break;
            case "referrer":
                o.put("refId", r.clientGuid);
                break;
            case "followup":
            case "codeTemplate":
                o.put("guid", r.clientGuid);
                break;
            default:
                break;
        }
        return o;
    }

    /** Stored form for test assertions: the fields as sent plus the server's own values. */
    static JSONObject stored(Rec r) throws JSONException {
        JSONObject o = copy(r.fields);
        o.put("type", r.type);
        o.put("clientGuid", r.clientGuid);
        o.put("serverGuid", r.serverGuid);
        o.put("ownerGuid", r.owner);
        o.put("lastUpdated", r.stampMillis / 1000.0);
        if (r.type.equals("media")) o.put("uploaded", r.uploaded);
        if (r.rollup != null) o.put("rollup", r.rollup);
        return o;
    }

    static List<String> keys(JSONObject o) {
        List<String> out = new ArrayList<>();
        for (Iterator<String> it = o.keys(); it.hasNext(); ) out.add(it.next());
        return out;
    }
}
