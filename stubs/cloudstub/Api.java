/*
 * Stand-in for the app's cloud service, for running and testing here (not the real service).
 * The actions behind each route: accounts and groups (register.ashx), sync (sync.ashx),
 * patient search (search.ashx), misc.ashx, sign-off, picture upload/download and favourites.
 * Every JSON reply has "code": "S" on success; failures carry another code and a "message".
 */
package cloudstub;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import cloudstub.Store.Account;
import cloudstub.Store.Group;
import cloudstub.Store.Rec;

import static cloudstub.Store.bool;
import static cloudstub.Store.firstStr;
import static cloudstub.Store.lower;
import static cloudstub.Store.num;
import static cloudstub.Store.str;

final class Api {

    static final class Reply {
        final int status;
        final String contentType;
        final byte[] body;

        Reply(int status, String contentType, byte[] body) {
            this.status = status;
            this.contentType = contentType;
            this.body = body;
        }

        static Reply json(int status, JSONObject o) {
            return new Reply(status, "application/json; charset=utf-8", o.toString().getBytes(StandardCharsets.UTF_8));
        }

        static Reply json(JSONObject o) {
            return json(200, o);
        }

        static Reply text(int status, String s) {
            return new Reply(status, "text/html; charset=utf-8", ("<html><body><p>" + s + "</p></body></html>").getBytes(StandardCharsets.UTF_8));
        }
    }

    /** A request that ends with a failure reply. */
    static final class Fail extends Exception {
        private static final long serialVersionUID = 1L;
        final String code;
        final int status;

        Fail(String code, String message) {
            this(code, message, 200);
        }

        Fail(String code, String message, int status) {
            super(message);
            this.code = code;
            this.status = status;
        }
    }

    private static final Pattern EMAIL = Pattern.compile("^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$");
    private static final double HALF_DAY_PLUS = 13 * 3600;
    private static final String[] CODE_TYPES = {"diagnosis", "procedure", "treatment"};

    private final Store st;
    private final CloudServer server;

    Api(Store st, CloudServer server) {
        this.st = st;
        this.server = server;
    }

    static JSONObject ok() throws JSONException {
        return new JSONObject().put("code", "S");
    }

    void send(String to, String what, String url) {
        String line = "[cloudstub] " + what + " for " + to + ": " + url;
        System.out.println(line);
        st.outbox.add(line);
    }

    private String link(String kind, String token) {
        return server.url() + "/" + kind + "/" + token;
    }

    // ------------------------------------------------------------------ register.ashx

    JSONObject credentials(Account a) throws JSONException {
        JSONObject o = ok();
        o.put("login", true);
        o.put("accountGuid", a.guid);
        o.put("clientGuid", a.guid);
        o.put("serverGuid", a.guid);
        o.put("eUsername", a.eUsername);
        o.put("ePassword", a.ePassword);
        o.put("username", a.email);
        o.put("approved", a.approved);
        o.put("firstName", a.firstName == null ? "" : a.firstName);
        o.put("lastName", a.lastName == null ? "" : a.lastName);
        o.put("fullName", a.fullName());
        o.put("isPhysician", true);
        Group g = a.groupGuid == null ? null : st.groups.get(a.groupGuid);
        if (g != null) {
            o.put("groupGuid", g.guid);
            o.put("isGroupMembershipApproved", a.membershipApproved);
            o.put("groupName", g.name);
        }
        o.put("sub", st.subscription(a));
        return o;
    }

    JSONObject register(JSONObject req) throws JSONException, Fail {
        String action = str(req, "action");
        JSONObject ui = req.optJSONObject("userInfo");
        if ("register".equals(action)) {
            String email = lower(str(ui, "username"));
            String password = str(ui, "password");
            if (email == null || !EMAIL.matcher(email).matches()) throw new Fail("REI", "not an e-mail address");
            if (st.accountByEmail(email) != null) throw new Fail("RDE", "an account with this e-mail exists");
            if (password == null) throw new Fail("BAD", "password missing");
            Account a = new Account();
            a.guid = Store.newGuid();
            a.email = email;
            a.password = password;
            a.firstName = str(ui, "firstName");
            a.lastName = str(ui, "lastName");
            a.eUsername = "u-" + Store.newGuid().replace("-", "");
            a.ePassword = Store.newGuid().replace("-", "") + Store.newGuid().replace("-", "");
            a.verifyToken = Store.newGuid();
            st.accounts.put(a.guid, a);
            send(a.email, "verification link", link("verify", a.verifyToken));
            return credentials(a);
        }
        if ("login".equals(action)) {
            Account a = st.accountByEmail(str(ui, "username"));
            if (a == null) {
                a = st.authenticate(ui);
                if (a == null) throw new Fail("F", "accountNotFound");
            } else if (!String.valueOf(ui.opt("password")).equals(a.password)) {
                throw new Fail("F", "wrongPassword");
            }
            return credentials(a);
        }
        if ("passwordReset".equals(action)) {
            Account a = st.accountByEmail(str(ui, "username"));
            if (a == null) throw new Fail("F", "accountNotFound");
            a.resetToken = Store.newGuid();
            send(a.email, "password reset link", link("reset", a.resetToken));
            return ok().put("message", "password reset sent");
        }
        Account a = st.authenticate(ui);
        if (a == null) throw new Fail("AUTH", "accountNotFound");
        switch (action == null ? "" : action) {
            case "ping":
                return credentials(a);
            case "resendVerificationEmail":
                if (!a.approved) {
                    if (a.verifyToken == null) a.verifyToken = Store.newGuid();
                    send(a.email, "verification link", link("verify", a.verifyToken));
                }
                return credentials(a);
            case "groupRegister": {
                JSONObject gi = req.optJSONObject("groupInformation");
                String name = str(gi, "groupName");
                String city = str(gi, "groupCity");
                if (name == null || city == null) throw new Fail("BAD", "group name and city are required");
                Group g = st.newGroup(name.trim(), city.trim(), a);
                a.groupGuid = g.guid;
                a.membershipApproved = true;
                a.approvalToken = null;
                return credentials(a);
            }
            case "findGroup": {
                JSONObject gd = req.optJSONObject("groupData");
                String name = lower(str(gd, "groupName"));
                String city = lower(str(gd, "groupCity"));
                JSONArray found = new JSONArray();
                for (Group g : st.groups.values()) {
                    if ((name == null || g.name.toLowerCase().contains(name)) && (city == null || g.city.toLowerCase().contains(city))) {
                        Account admin = st.accounts.get(g.adminGuid);
                        found.put(new JSONObject().put("groupName", g.name).put("groupCity", g.city)
                                .put("groupGuid", g.guid).put("adminName", admin == null ? "" : admin.fullName()));
                    }
                }
                return ok().put("login", true).put("foundGroups", found);
            }
            case "joinGroup": {
                JSONObject gd = req.optJSONObject("groupData");
                Group g = st.groups.get(lower(str(gd, "groupId")));
                if (g == null) throw new Fail("GNF", "no such group");
                if (!(g.guid.equals(a.groupGuid) && a.membershipApproved)) {
                    a.groupGuid = g.guid;
                    a.membershipApproved = false;
                    a.approvalToken = Store.newGuid();
                    Account admin = st.accounts.get(g.adminGuid);
                    send(admin == null ? "group administrator" : admin.email,
                            "approval link (" + a.email + " asks to join " + g.name + ")", link("approve", a.approvalToken));
                }
                return credentials(a);
            }
            default:
                throw new Fail("BAD", "unknown action " + action);
        }
    }

    // ------------------------------------------------------------------ links fetched with GET

    Reply followLink(String kind, String token, String query) {
        if ("verify".equals(kind)) {
            Account a = st.accountByToken(token, 0);
            if (a == null) return Reply.text(404, "Unknown or used link.");
            a.approved = true;
            a.verifyToken = null;
            return Reply.text(200, "Account verified.");
        }
        if ("approve".equals(kind)) {
            Account a = st.accountByToken(token, 1);
            if (a == null) return Reply.text(404, "Unknown or used link.");
            a.membershipApproved = true;
            a.approvalToken = null;
            return Reply.text(200, "Membership approved.");
        }
        if ("reset".equals(kind)) {
            Account a = st.accountByToken(token, 2);
            if (a == null) return Reply.text(404, "Unknown or used link.");
            String pw = null;
            for (String kv : query == null ? new String[0] : query.split("&")) {
                if (kv.startsWith("password=")) pw = java.net.URLDecoder.decode(kv.substring(9), StandardCharsets.UTF_8);
            }
            if (pw == null || pw.isEmpty()) return Reply.text(200, "Add ?password=NEW to this link to set a new password.");
            a.password = pw;
            a.resetToken = null;
            return Reply.text(200, "Password changed.");
        }
        return Reply.text(404, "Not found.");
    }

    // ------------------------------------------------------------------ common gate

    /** The caller, who must be verified and an approved member of a group. */
    Account member(JSONObject req) throws Fail {
        Account a = st.authenticate(req.optJSONObject("userInfo"));
        if (a == null) throw new Fail("AUTH", "accountNotFound");
        if (!a.approved) throw new Fail("NA", "account not verified");
        if (a.groupGuid == null || !a.membershipApproved || !st.groups.containsKey(a.groupGuid))
            throw new Fail("NG", "no approved group membership");
        return a;
    }

    // ------------------------------------------------------------------ sync.ashx

    JSONObject sync(JSONObject req) throws JSONException, Fail {
        Account a = member(req);
        Group g = st.groups.get(a.groupGuid);
        String action = str(req, "action");
        if ("login".equals(action)) {
            JSONArray up = req.optJSONArray("data");
            for (int i = 0; up != null && i < up.length(); i++) {
                JSONObject o = up.optJSONObject(i);
                String type = str(o, "type");
                if (type == null || type.equals("account") || type.equals("referenceDatabaseVersion")
                        || type.equals("signoff") || type.equals("codeTemplate")) continue;
                String cg = type.equals("followup") ? firstStr(o, "itemGuid", "clientGuid") : str(o, "clientGuid");
                if (cg == null) continue;
                Rec r = st.put(g, type, a.guid, cg, str(o, "serverGuid"), o);
                if (type.equals("round")) st.updateSignoff(g, r);
            }
            Double updated = num(req, "updated");
            long since = bool(req, "freshInstall") || updated == null ? Long.MIN_VALUE : Math.round(updated * 1000);
            long syncTime = st.tick();
            JSONArray data = new JSONArray();
            for (Rec r : g.recs.values()) {
                if (Store.PERSONAL.contains(r.type) && !r.owner.equals(a.guid)) continue;
                if (r.stampMillis > since) data.put(st.toDownload(g, r, a.guid));
            }
            for (Account m : st.members(g)) data.put(st.accountRecord(m));
            if (st.latestRefDb != null)
                data.put(new JSONObject().put("type", "referenceDatabaseVersion").put("identifier", st.latestRefDb));
            JSONObject o = ok();
            o.put("updatedSyncTime", syncTime / 1000.0);
            o.put("username", a.email);
            o.put("eUsername", a.eUsername);
            o.put("ePassword", a.ePassword);
            o.put("accountGuid", a.guid);
            o.put("gp", Store.copy(g.settings));
            o.put("sub", st.subscription(a));
            o.put("data", data);
            return o;
        }
        if ("individual".equals(action)) {
            Rec h = st.findAny(g, "hospitalization", str(req, "hospitalizationGuid"));
            if (h == null) throw new Fail("NF", "no such hospitalization");
            JSONArray data = new JSONArray();
            Rec p = st.findAny(g, "patient", str(h.fields, "patientClientGuid"));
            if (p != null) data.put(st.toDownload(g, p, a.guid));
            data.put(st.toDownload(g, h, a.guid));
            Set<String> rounds = new LinkedHashSet<>();
            for (Rec r : st.ofType(g, "round")) {
                if (h.clientGuid.equals(Store.hospOf(r))) {
                    rounds.add(r.clientGuid);
                    data.put(st.toDownload(g, r, a.guid));
                }
            }
            for (String t : CODE_TYPES) {
                for (Rec c : st.ofType(g, t)) {
                    if (rounds.contains(lower(str(c.fields, "roundClientGuid")))) data.put(st.toDownload(g, c, a.guid));
                }
            }
            for (String t : new String[] {"note", "media"}) {
                for (Rec c : st.ofType(g, t)) if (h.clientGuid.equals(Store.hospOf(c))) data.put(st.toDownload(g, c, a.guid));
            }
            for (Account m : st.members(g)) data.put(st.accountRecord(m));
            return ok().put("updatedSyncTime", st.tick() / 1000.0).put("sub", st.subscription(a)).put("data", data);
        }
        throw new Fail("BAD", "unknown action " + action);
    }

    // ------------------------------------------------------------------ signoff.ashx

    JSONObject signoff(JSONObject req) throws JSONException, Fail {
        Account a = member(req);
        Group g = st.groups.get(a.groupGuid);
        Rec r = st.findAny(g, "round", str(req, "guid"));
        if (r == null) throw new Fail("NF", "no such round");
        String signer = lower(str(r.fields, "signoffPhysicianGuid"));
        if (signer != null && !signer.equals(a.guid)) throw new Fail("NP", "not the sign-off physician");
        r.rollup = str(req, "rollup");
        r.fields.put("signoffDone", true);
        r.stampMillis = st.tick();
        st.updateSignoff(g, r);
        return ok();
    }

    // ------------------------------------------------------------------ search.ashx

    private Set<String> mrns(Group g, Rec p) {
        Set<String> out = new LinkedHashSet<>();
        if (str(p.fields, "mrn") != null) out.add(str(p.fields, "mrn").trim().toLowerCase());
        for (Rec h : hospitalizations(g, p)) if (str(h.fields, "mrn") != null) out.add(str(h.fields, "mrn").trim().toLowerCase());
        return out;
    }

    private List<Rec> hospitalizations(Group g, Rec p) {
        List<Rec> out = new ArrayList<>();
        for (Rec h : st.ofType(g, "hospitalization")) {
            if (p.clientGuid.equals(lower(str(h.fields, "patientClientGuid"))) && !bool(h.fields, "deleted")) out.add(h);
        }
        out.sort(Comparator.comparingDouble((Rec h) -> {
            Double d = num(h.fields, "hospitalizationDate");
            return d == null ? 0 : d;
        }).reversed());
        return out;
    }

    private JSONObject patientWithHospitalizations(Group g, Rec p, String caller) throws JSONException {
        JSONObject o = st.toDownload(g, p, caller);
        JSONArray hs = new JSONArray();
        for (Rec h : hospitalizations(g, p)) hs.put(st.toDownload(g, h, caller));
        o.put("hospitalizations", hs);
        return o;
    }

    private static boolean sameDay(Double a, Double b) {
        return a != null && b != null && Math.abs(a - b) < HALF_DAY_PLUS;
    }

    JSONObject search(JSONObject req) throws JSONException, Fail {
        Account a = member(req);
        Group g = st.groups.get(a.groupGuid);
        String action = str(req, "action");
        String first = lower(str(req, "firstName"));
        String last = lower(str(req, "lastName"));
        Double dob = num(req, "dateOfBirth");
        String ssn = str(req, "lastFourOfSSN");
        String mrn = lower(str(req, "mrn"));
        List<Rec> patients = new ArrayList<>();
        for (Rec p : st.ofType(g, "patient")) if (!bool(p.fields, "deleted")) patients.add(p);

        if ("findPatient".equals(action)) {
            JSONArray found = new JSONArray();
            for (Rec p : patients) {
                if (first != null && !first.equals(lower(str(p.fields, "firstName")))) continue;
                if (last != null && !last.equals(lower(str(p.fields, "lastName")))) continue;
                if (dob != null && !sameDay(dob, num(p.fields, "dateOfBirth"))) continue;
                String pssn = str(p.fields, "lastFourOfSSN");
                if (ssn != null && pssn != null && !ssn.trim().equals(pssn.trim())) continue;
                Set<String> pm = mrns(g, p);
                if (mrn != null && !pm.isEmpty() && !pm.contains(mrn)) continue;
                found.put(patientWithHospitalizations(g, p, a.guid));
            }
            if (found.length() > 0) return ok().put("foundPatients", found);
            if (first == null || last == null) throw new Fail("BAD", "first and last name are required");

            JSONObject pf = new JSONObject();
            pf.put("firstName", str(req, "firstName")).put("lastName", str(req, "lastName")).put("deleted", false);
            if (dob != null) pf.put("dateOfBirth", dob);
            if (ssn != null) pf.put("lastFourOfSSN", ssn);
            if (str(req, "mrn") != null) pf.put("mrn", str(req, "mrn"));
            Rec p = st.put(g, "patient", a.guid, Store.newGuid(), null, pf);

            JSONObject hf = new JSONObject();
            for (String k : new String[] {"mrn", "roomNumber", "hospitalGuid", "shortNote"}) {
                if (str(req, k) != null) hf.put(k, str(req, k));
            }
            if (num(req, "hospitalizationDate") != null) hf.put("hospitalizationDate", num(req, "hospitalizationDate"));
            String doctor = firstStr(req, "referringDoctor", "referrerName");
            if (doctor != null) hf.put("referringDoctor", doctor);
            if (str(req, "referrerGuid") != null) hf.put("referrer", str(req, "referrerGuid"));
            if (req.has("hospitalizationType")) hf.put("hospitalizationType", req.optInt("hospitalizationType"));
            if (req.has("insuranceType")) hf.put("insuranceType", req.optInt("insuranceType"));
            hf.put("patientClientGuid", p.clientGuid);
            hf.put("status", g.settings.optInt("aptb", 0) == 1 ? 10 : 0);
            hf.put("isClosed", false).put("deleted", false);
            Rec h = st.put(g, "hospitalization", a.guid, Store.newGuid(), null, hf);

            JSONObject np = st.toDownload(g, p, a.guid);
            np.put("hospitalization", st.toDownload(g, h, a.guid));
            return ok().put("foundPatients", new JSONArray()).put("newPatient", np);
        }
        if ("search".equals(action)) {
            JSONArray found = new JSONArray();
            boolean any = first != null || last != null || dob != null || ssn != null || mrn != null;
            for (Rec p : any ? patients : new ArrayList<Rec>()) {
                String pf = lower(str(p.fields, "firstName"));
                String pl = lower(str(p.fields, "lastName"));
                if (first != null && (pf == null || !pf.startsWith(first))) continue;
                if (last != null && (pl == null || !pl.startsWith(last))) continue;
                if (dob != null && !sameDay(dob, num(p.fields, "dateOfBirth"))) continue;
                if (ssn != null && !ssn.trim().equals(str(p.fields, "lastFourOfSSN") == null ? null : str(p.fields, "lastFourOfSSN").trim())) continue;
                if (mrn != null && !mrns(g, p).contains(mrn)) continue;
                found.put(patientWithHospitalizations(g, p, a.guid));
            }
            return ok().put("foundPatients", found);
        }
        throw new Fail("BAD", "unknown action " + action);
    }

    // ------------------------------------------------------------------ misc.ashx

    JSONObject misc(JSONObject req) throws JSONException, Fail {
        String action = str(req, "action");
        if ("crash".equals(action)) {
            // may come from a logged-out app (no userInfo); a userInfo that is sent must match
            if (req.has("userInfo") && st.authenticate(req.optJSONObject("userInfo")) == null)
                throw new Fail("AUTH", "accountNotFound");
            st.crashes.add(str(req, "crash") == null ? "" : str(req, "crash"));
            return ok();
        }
        if ("support".equals(action)) {
            Account a = st.authenticate(req.optJSONObject("userInfo"));
            if (a == null) throw new Fail("AUTH", "accountNotFound");
            String text = str(req, "text");
            if (text == null) throw new Fail("BAD", "text missing");
            st.feedback.add(text);
            return ok();
        }
        if ("users".equals(action)) {
            Account a = member(req);
            JSONArray data = new JSONArray();
            for (Account m : st.members(st.groups.get(a.groupGuid))) data.put(st.accountRecord(m));
            return ok().put("data", data);
        }
        throw new Fail("BAD", "unknown action " + action);
    }

    // ------------------------------------------------------------------ up2.ashx / down.ashx

    JSONObject upload(JSONObject req, byte[] body) throws JSONException, Fail {
        Account a = member(req);
        Group g = st.groups.get(a.groupGuid);
        Rec m = st.findAny(g, "media", firstStr(req, "file", "clientGuid", "mediaGuid"));
        if (m == null) throw new Fail("NF", "no such media record; sync it first");
        if (body == null || body.length == 0) throw new Fail("BAD", "empty upload");
        m.bytes = body;
        m.uploaded = true;
        m.stampMillis = st.tick();
        return ok();
    }

    Reply download(JSONObject req) throws Fail {
        Account a = member(req);
        Group g = st.groups.get(a.groupGuid);
        Rec m = st.findAny(g, "media", str(req, "mediaGuid"));
        if (m == null || m.bytes == null) throw new Fail("NF", "no picture held for this media", 404);
        return new Reply(200, "application/binary", m.bytes);
    }

    // ------------------------------------------------------------------ v1/favorites

    JSONObject favorites(JSONObject req) throws JSONException, Fail {
        Account a = member(req);
        Group g = st.groups.get(a.groupGuid);
        JSONArray data = new JSONArray();
        for (Rec r : g.recs.values()) {
            boolean mineFav = Store.PERSONAL.contains(r.type) && r.type.startsWith("favorite") && r.owner.equals(a.guid);
            if ((mineFav || r.type.equals("hospital")) && !bool(r.fields, "deleted")) data.put(st.toDownload(g, r, a.guid));
        }
        return ok().put("data", data);
    }
}
