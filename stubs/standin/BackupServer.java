// Stand-in for the backup server, which can't be had here: a small HTTPS server on this machine that
// serves the requests the app makes (tokens, users, devices and attributes, objects stored under their
// hashes, snapshot history, folder listings and search built from the uploaded trees, files, thumbnails
// and streams, shares and public links, favourites, mailbox, log records). Accounts are made by the test
// or the start command (addUser), never built in. Its key comes from the JVM's javax.net.ssl.keyStore
// setting; clients trust it through javax.net.ssl.trustStore (both made at build time, see pom.xml).
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.*;
import java.util.concurrent.Executors;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.xml.datatype.DatatypeFactory;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class BackupServer {
    static final String DATE = "yyyy-MM-dd'T'HH:mm:ss'Z'";
    static final String[] FEATURES = {"search", "publiclinks", "onlinedrives", "sharepassword"};

    static class User {
        String uid, email, password;
        final Map<String, String> contact = new LinkedHashMap<>();
        final Map<String, Boolean> features = new HashMap<>();
        final Map<String, Device> devices = new LinkedHashMap<>();
        final Map<String, byte[]> objects = new HashMap<>();
        final List<String[]> mails = new ArrayList<>(); // guid, subject, delivered, body
        final Set<String> ssoTokens = new HashSet<>();
        long quotaLimit = Long.MAX_VALUE;
    }

    static class Device {
        String guid, kind, name, type;
        final Map<String, String> attributes = new HashMap<>();
        final List<String[]> statuses = new ArrayList<>(); // status, progress, time
        final List<Backup> backups = new ArrayList<>();
    }

    static class Backup {
        String root, tstamp, type;
        long size;
    }

    static class Share {
        String guid, uid, path, device, snapshot, expires, password, created;
    }

    /** One entry of a tree object. */
    static class Entry {
        boolean folder, deleted;
        String name;
        long size, mtime;
        List<String> hashes = new ArrayList<>();
    }

    /** An entry found by a listing, with where it was found. */
    static class Hit {
        Device device;
        Backup backup;
        String parent;
        Entry entry;
    }

    final HttpsServer server;
    final SecureRandom random = new SecureRandom();
    final Map<String, User> users = new LinkedHashMap<>();
    final Map<String, String[]> tokens = new HashMap<>(); // aname -> apass, uid, expiry millis
    final Map<String, Share> shares = new LinkedHashMap<>();
    final Map<String, String[]> favourites = new HashMap<>(); // id -> uid, device, snapshot, path
    final Map<String, Object[]> downloads = new HashMap<>(); // token -> owner, entry
    final String serverSecret = hex(random(16));
    /** The log records received, each as its element names and texts. */
    public final List<Map<String, String>> logRecords = new ArrayList<>();

    public BackupServer(int port) throws Exception {
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        KeyStore store = KeyStore.getInstance("PKCS12");
        char[] pass = System.getProperty("javax.net.ssl.keyStorePassword").toCharArray();
        try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.keyStore"))) {
            store.load(in, pass);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, pass);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keys.getKeyManagers(), null, null);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", this::handle);
        server.start();
    }

    /** The base URL to give the app's API URL setting: scheme, host and port, no path. */
    public String url() {
        return "https://" + server.getAddress().getAddress().getHostAddress() + ":" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** Makes an account with no feature on (setFeature turns one on); returns its user id. */
    public synchronized String addUser(String email, String password) {
        User user = new User();
        user.uid = hex(random(16));
        user.email = email;
        user.password = password;
        user.contact.put("fullname", "");
        user.contact.put("email", email);
        user.contact.put("phone", "");
        user.contact.put("language", "en-US");
        for (String feature : FEATURES) user.features.put(feature, false);
        users.put(user.uid, user);
        return user.uid;
    }

    /** Turns a feature of the account (search, publiclinks, onlinedrives, sharepassword) on or off. */
    public synchronized void setFeature(String email, String feature, boolean on) {
        byEmail(email).features.put(feature, on);
    }

    /** Sets the bytes the account may store; a snapshot past it is refused with 402. */
    public synchronized void setQuotaLimit(String email, long bytes) {
        byEmail(email).quotaLimit = bytes;
    }

    /** Issues a single sign-on token for the account, as the identity provider would after a sign-in. */
    public synchronized String issueSsoToken(String email) {
        String token = hex(random(16));
        byEmail(email).ssoTokens.add(token);
        return token;
    }

    User byEmail(String email) {
        for (User user : users.values()) if (user.email.equalsIgnoreCase(email)) return user;
        return null;
    }

    // ---------------------------------------------------------------- transport

    static class Reply extends RuntimeException {
        final int code;
        final byte[] body;
        String type = "application/xml; charset=utf-8";
        final Map<String, String> headers = new HashMap<>();

        Reply(int code, String body) {
            this(code, body.getBytes(StandardCharsets.UTF_8));
        }

        Reply(int code, byte[] body) {
            super(null, null, false, false);
            this.code = code;
            this.body = body;
        }

        Reply with(String name, String value) {
            headers.put(name, value);
            return this;
        }

        Reply typed(String type) {
            this.type = type;
            return this;
        }
    }

    void handle(HttpExchange x) {
        Reply reply;
        try {
            byte[] body = x.getRequestBody().readAllBytes();
            synchronized (this) {
                reply = route(x, body);
            }
        } catch (Reply r) {
            reply = r;
        } catch (Exception e) {
            reply = new Reply(400, String.valueOf(e));
        }
        try {
            x.getResponseHeaders().set("Content-Type", reply.type);
            x.getResponseHeaders().set("Cache-Control", "no-cache");
            reply.headers.forEach((k, v) -> x.getResponseHeaders().set(k, v));
            boolean empty = reply.body.length == 0 || x.getRequestMethod().equals("HEAD");
            x.sendResponseHeaders(reply.code, empty ? -1 : reply.body.length);
            if (!empty) x.getResponseBody().write(reply.body);
        } catch (Exception ignored) {
            // the client went away
        } finally {
            x.close();
        }
    }

    static Reply ok(String xml) {
        return new Reply(200, xml);
    }

    /** An error carries a short body, as a real server's error page does (clients read it as the error stream). */
    static Reply status(int code) {
        return new Reply(code, code >= 400 ? "<error>" + code + "</error>" : "");
    }

    static Reply created(String location) {
        return status(201).with("Location", location);
    }

    Reply route(HttpExchange x, byte[] body) throws Exception {
        String method = x.getRequestMethod();
        String[] raw = x.getRequestURI().getRawPath().substring(1).split("/", -1);
        String[] s = new String[raw.length];
        for (int i = 0; i < raw.length; i++) s[i] = URLDecoder.decode(raw[i], "UTF-8");
        Map<String, String> q = query(x.getRequestURI().getRawQuery());
        String p0 = s[0], key = method + " " + p0 + "/" + s.length;

        switch (key) {
            case "GET time/1":
                return ok("<time>" + format(new Date()) + "</time>");
            case "GET sso/2": // the sign-in page belongs to the identity provider, which is not rebuilt here
                if (!s[1].equals("login")) return ok("<html><body>Sign in at your identity provider.</body></html>").typed("text/html");
                return ok(url() + "/sso/page?uid=" + URLEncoder.encode(q.getOrDefault("uid", ""), "UTF-8"))
                        .typed("text/plain; charset=utf-8");
            case "GET dl/2":
                return download(x, s[1]);
            case "GET s/2":
            case "GET s/3":
                return publicLink(x, s[1], q);
            case "POST reset_pass/1":
                if (!"SIGNUP_USERNAME:SIGNUP_PASSWORD".equals(basic(x))) throw status(401);
                User forgotten = byEmail(text(body, "email"));
                if (forgotten == null) throw status(404);
                mail(forgotten, "Password reset", "A password reset was asked for " + forgotten.email + ".");
                return status(200);
        }
        if (p0.equals("tokens")) return tokens(method, s, body, x);

        User user = authenticate(x);
        switch (p0) {
            case "users":
                if (s.length == 1) return ok("<?xml version=\"1.0\" encoding=\"utf-8\"?><user><id>" + user.uid + "</id></user>");
                if (!s[1].equals(user.uid)) throw status(401);
                return userRequest(user, method, s, body, q);
            case "object":
                return object(x, user, method, s[1], body);
            case "share":
                return share(user, method, s.length > 1 ? s[1] : null, body);
            case "favourites":
                if (method.equals("POST")) {
                    String id = hex(random(8));
                    favourites.put(id, new String[]{user.uid, text(body, "device"), text(body, "snapshot"), text(body, "path")});
                    return created("/favourites/" + id);
                }
                String[] favourite = favourites.get(s[1]);
                if (favourite == null || !favourite[0].equals(user.uid)) throw status(404);
                favourites.remove(s[1]);
                return status(200);
            case "bl":
                if (!s[2].equals(user.uid)) throw status(401);
                if (s.length == 3) {
                    StringBuilder xml = new StringBuilder("<mailbox>");
                    for (String[] m : user.mails) {
                        xml.append("<mail>").append(el("guid", m[0])).append(el("subject", m[1])).append(el("delivered", m[2])).append("</mail>");
                    }
                    return ok(xml.append("</mailbox>").toString());
                }
                for (String[] m : user.mails) if (m[0].equals(s[3])) return ok(m[3]).typed("text/html; charset=utf-8");
                throw status(404);
            case "log":
                Map<String, String> record = new LinkedHashMap<>();
                for (Node n = parse(body).getFirstChild(); n != null; n = n.getNextSibling()) {
                    if (n instanceof Element) record.put(n.getNodeName(), n.getTextContent());
                }
                if (!user.devices.containsKey(record.get("device"))) throw status(404);
                logRecords.add(record);
                return status(200);
        }
        throw status(404);
    }

    // ---------------------------------------------------------------- accounts and tokens

    String basic(HttpExchange x) {
        String header = x.getRequestHeaders().getFirst("Authorization");
        if (header == null || !header.startsWith("Basic ")) return null;
        return new String(Base64.getDecoder().decode(header.substring(6).trim()), StandardCharsets.UTF_8);
    }

    /** The user whose password, single sign-on token or live device token the request carries. */
    User authenticate(HttpExchange x) {
        String credentials = basic(x);
        if (credentials == null || credentials.indexOf(':') < 0) throw status(401);
        String name = credentials.substring(0, credentials.indexOf(':')), pass = credentials.substring(name.length() + 1);
        String[] token = tokens.get(name);
        if (token != null && token[0].equals(pass) && Long.parseLong(token[2]) > System.currentTimeMillis()) {
            return users.get(token[1]);
        }
        User user = byEmail(name);
        if (user != null && (user.password.equals(pass) || user.ssoTokens.contains(pass))) return user;
        throw status(401);
    }

    Reply tokens(String method, String[] s, byte[] body, HttpExchange x) throws Exception {
        String credentials = basic(x);
        User user = credentials == null ? null : byEmail(credentials.substring(0, Math.max(0, credentials.indexOf(':'))));
        String pass = user == null ? null : credentials.substring(credentials.indexOf(':') + 1);
        if (user == null || !(user.password.equals(pass) || user.ssoTokens.contains(pass))) throw status(401);
        if (method.equals("POST")) {
            String lifetime = text(body, "lifetime");
            long expiry = Long.MAX_VALUE;
            if (!lifetime.isEmpty()) {
                Date until = new Date();
                DatatypeFactory.newInstance().newDuration(lifetime).addTo(until);
                expiry = until.getTime();
            }
            tokens.put(text(body, "aname"), new String[]{text(body, "apass"), user.uid, String.valueOf(expiry)});
            return status(201);
        }
        if (method.equals("PUT") && s.length == 2 && s[1].equalsIgnoreCase(user.email)) {
            String email = text(body, "aname"), password = text(body, "apass");
            if (!email.isEmpty()) user.email = email;
            if (!password.isEmpty()) user.password = password;
            return status(200);
        }
        throw status(404);
    }

    // ---------------------------------------------------------------- /users/{uid}/...

    Reply userRequest(User user, String method, String[] s, byte[] body, Map<String, String> q) throws Exception {
        String what = s[2];
        if (what.equals("tokens") && method.equals("DELETE")) {
            String[] token = tokens.get(s[3]);
            if (token == null || !token[1].equals(user.uid)) throw status(404);
            tokens.remove(s[3]);
            return status(200);
        }
        if (what.equals("contacts")) {
            if (method.equals("PUT")) {
                for (String field : new ArrayList<>(user.contact.keySet())) user.contact.put(field, text(body, field));
                return status(200);
            }
            StringBuilder xml = new StringBuilder("<contact>");
            user.contact.forEach((k, v) -> xml.append(el(k, v)));
            return ok(xml.append("</contact>").toString());
        }
        if (what.equals("resources")) {
            StringBuilder xml = new StringBuilder("<resources>").append(el("quota", String.valueOf(storedBytes(user))));
            for (String feature : FEATURES) xml.append(el(feature, String.valueOf(user.features.get(feature))));
            return ok(xml.append("</resources>").toString());
        }
        if (what.equals("bsearch")) return search(user, q);
        if (!what.equals("devices")) throw status(404);
        if (s.length == 3 && method.equals("POST")) return createDevice(user, parse(body));
        if (s.length == 3) {
            StringBuilder xml = new StringBuilder("<devices>");
            for (Device d : user.devices.values()) {
                xml.append('<').append(d.kind).append('>').append(el("guid", d.guid)).append(el("name", d.name));
                if (d.type != null) xml.append(el("type", d.type));
                xml.append("</").append(d.kind).append('>');
            }
            return ok(xml.append("</devices>").toString());
        }
        Device device = user.devices.get(s[3]);
        if (device == null) throw status(404);
        switch (s[4]) {
            case "attributes":
                if (method.equals("PUT")) {
                    device.attributes.put(s[5], new String(body, StandardCharsets.UTF_8));
                    return status(200);
                }
                String value = device.attributes.get(s[5]);
                if (value == null) throw status(404);
                return ok(value).typed("text/plain; charset=utf-8");
            case "status":
                device.statuses.add(new String[]{text(body, "status"), text(body, "progress"), format(new Date())});
                return status(200);
            case "health":
                return ok("<devhealth><health>" + health(device) + "</health></devhealth>");
            case "peers":
                return ok("<peers><peer><account>" + user.uid + "</account><owner>true</owner></peer></peers>");
            case "history":
                return history(user, device, method, s, body);
        }
        throw status(404);
    }

    Reply createDevice(User user, Element root) {
        Device device = new Device();
        device.kind = root.getNodeName();
        device.name = child(root, "name");
        device.type = root.getElementsByTagName("type").getLength() > 0 ? child(root, "type") : null;
        for (Device other : user.devices.values()) {
            if (other.kind.equals(device.kind) && other.name.equals(device.name)) throw status(409);
        }
        if (device.kind.equals("drive") && !user.features.get("onlinedrives")) throw status(402);
        device.guid = hex(random(16));
        user.devices.put(device.guid, device);
        return created(url() + "/users/" + user.uid + "/devices/" + device.guid);
    }

    /** healthy up to two days after the last complete backup, unhealthy up to a week, then critical. */
    String health(Device device) throws Exception {
        Backup last = null;
        for (Backup b : device.backups) if (b.type.equals("c")) last = b;
        if (last == null) return "unknown";
        long age = System.currentTimeMillis() - parseDate(last.tstamp).getTime();
        return age < 2 * 86400000L ? "healthy" : age < 7 * 86400000L ? "unhealthy" : "critical";
    }

    long storedBytes(User user) {
        long total = 0;
        for (byte[] object : user.objects.values()) total += object.length;
        return total;
    }

    // ---------------------------------------------------------------- objects and trees

    Reply object(HttpExchange x, User user, String method, String hash, byte[] body) throws Exception {
        String ownerId = x.getRequestHeaders().getFirst("x-object-owner");
        User owner = ownerId == null ? user : users.get(ownerId);
        if (owner == null) throw status(404);
        byte[] stored = owner.objects.get(hash);
        switch (method) {
            case "HEAD":
                return status(stored == null ? 404 : 204);
            case "GET":
                if (stored == null) throw status(404);
                return new Reply(200, stored).typed("application/octet-stream");
            case "POST":
                if (!hex(MessageDigest.getInstance("SHA-256").digest(body)).equals(hash)) throw new Reply(400, "hash mismatch");
                owner.objects.put(hash, body);
                return status(201);
        }
        throw status(405);
    }

    /** The entries of a folder, read from its tree objects (each with the 2-byte prefix). */
    List<Entry> entries(User owner, List<String> hashes) {
        List<Entry> entries = new ArrayList<>();
        for (String hash : hashes) {
            byte[] object = owner.objects.get(hash);
            if (object == null) throw status(404);
            ByteBuffer in = ByteBuffer.wrap(object);
            in.position(2);
            while (in.remaining() >= 2) {
                Entry e = new Entry();
                e.folder = in.get() == 0;
                e.name = string(in);
                e.size = in.getLong();
                for (int n = in.getInt(); n > 0; n--) e.hashes.add(hex(bytes(in, 32)));
                for (byte type = in.get(); type != 0; type = in.get()) {
                    String name = string(in);
                    if (type == 5) string(in);
                    else if (type == 4) in.position(in.position() + 32 * in.getInt());
                    else if (type == 3) in.getLong();
                    else if (type == 2 && name.equals("mtimes")) e.mtime = in.getInt() & 0xffffffffL;
                    else if (type == 2) in.getInt();
                    if (name.equals("deleted")) e.deleted = true;
                }
                if (!e.folder) e.size -= 2L * e.hashes.size();
                entries.add(e);
            }
        }
        return entries;
    }

    /** The entry at a path ("/", "/a/b/" or "/a/b.jpg") of a snapshot, or a 404. */
    Entry find(User owner, String root, String path) {
        Entry entry = new Entry();
        entry.folder = true;
        entry.hashes.add(root);
        for (String segment : path.split("/")) {
            if (segment.isEmpty()) continue;
            String name = segment.replace("%2F", "/").replace("%25", "%");
            Entry next = null;
            if (entry.folder) for (Entry e : entries(owner, entry.hashes)) if (e.name.equals(name)) next = e;
            if (next == null) throw status(404);
            entry = next;
        }
        return entry;
    }

    long treeSize(User owner, Entry folder) {
        long total = 0;
        for (Entry e : entries(owner, folder.hashes)) total += e.folder ? treeSize(owner, e) : e.size;
        return total;
    }

    /** All entries under a folder, depth first, each with its parent path. */
    void walk(User owner, Entry folder, String path, Device device, Backup backup, List<Hit> out, boolean deep) {
        for (Entry e : entries(owner, folder.hashes)) {
            Hit hit = new Hit();
            hit.device = device;
            hit.backup = backup;
            hit.parent = path;
            hit.entry = e;
            out.add(hit);
            if (deep && e.folder) walk(owner, e, path + encode(e.name) + "/", device, backup, out, true);
        }
    }

    // ---------------------------------------------------------------- history

    Reply history(User user, Device device, String method, String[] s, byte[] body) throws Exception {
        String what = s.length > 5 ? s[5] : "";
        if (method.equals("POST") && what.isEmpty()) {
            Backup backup = new Backup();
            backup.root = text(body, "root");
            backup.tstamp = text(body, "tstamp");
            backup.type = text(body, "type");
            if (!user.objects.containsKey(backup.root)) throw new Reply(400, "no root object");
            if (storedBytes(user) > user.quotaLimit) throw status(402);
            backup.size = treeSize(user, find(user, backup.root, "/"));
            device.backups.add(backup);
            device.backups.sort(Comparator.comparing(b -> b.tstamp));
            if (backup.type.equals("c")) {
                mail(user, "Backup completed", "The backup of " + device.name + " at " + backup.tstamp + " is complete.");
            }
            return status(201);
        }
        List<Backup> list = new ArrayList<>(device.backups);
        if (what.equals("latest")) Collections.reverse(list);
        if (method.equals("PUT")) {
            Element range = parse(body);
            Date start = parseDate(child(range, "start")), end = new Date(start.getTime());
            DatatypeFactory.newInstance().newDuration(child(range, "span")).addTo(end);
            String type = child(range, "type");
            boolean reverse = range.getElementsByTagName("reverse").getLength() > 0;
            long from = reverse ? 2 * start.getTime() - end.getTime() : start.getTime(), to = reverse ? start.getTime() : end.getTime();
            list.clear();
            for (Backup b : device.backups) {
                long t = parseDate(b.tstamp).getTime();
                boolean in = reverse ? t >= from && t < to : t >= from && t <= to;
                if (in && (type.isEmpty() || type.equals(b.type))) list.add(b);
            }
            if (what.equals("count")) return ok("<count>" + list.size() + "</count>");
            if (reverse) Collections.reverse(list);
            String count = child(range, "count");
            if (!count.isEmpty() && list.size() > Integer.parseInt(count)) list = list.subList(0, Integer.parseInt(count));
        } else if (!what.equals("latest") && !what.equals("first")) {
            return folderListing(user, device, s);
        }
        StringBuilder xml = new StringBuilder("<history>");
        for (Backup b : list) {
            xml.append("<backup>").append(el("account", user.uid)).append(el("root", b.root)).append(el("tstamp", b.tstamp))
                    .append(el("type", b.type)).append(el("size", String.valueOf(b.size))).append("</backup>");
        }
        return ok(xml.append("</history>").toString());
    }

    Backup snapshot(Device device, String root, String tstamp) {
        Backup found = null;
        for (Backup b : device.backups) {
            if ((root == null || b.root.equals(root)) && (tstamp == null || b.tstamp.equals(tstamp))) found = b;
        }
        if (found == null) throw status(404);
        return found;
    }

    /** GET .../history/{snapshot}/root/{path}: the folder's entries. */
    Reply folderListing(User user, Device device, String[] s) {
        Backup backup = snapshot(device, s[5], null);
        String path = s.length > 7 ? s[7] : "/";
        if (!path.endsWith("/")) path += "/";
        List<Hit> hits = new ArrayList<>();
        walk(user, find(user, backup.root, path), path, device, backup, hits, false);
        return ok(feed(user, hits, hits.size()));
    }

    // ---------------------------------------------------------------- search and listings

    Reply search(User user, Map<String, String> q) {
        String deviceId = q.getOrDefault("device", ""), root = q.getOrDefault("pathRoot", "");
        String terms = q.get("searchTerms");
        if (terms != null && !user.features.get("search")) throw status(403);
        boolean deep = root.isEmpty() || terms != null;
        List<Hit> hits = new ArrayList<>();
        for (Device device : user.devices.values()) {
            if (!deviceId.isEmpty() && !device.guid.equals(deviceId)) continue;
            if (device.backups.isEmpty()) continue;
            Backup backup = deviceId.isEmpty() ? device.backups.get(device.backups.size() - 1) : snapshot(device, null, q.get("snaptime"));
            String path = root.isEmpty() ? "/" : root.endsWith("/") ? root : root + "/";
            walk(user, find(user, backup.root, path), path, device, backup, hits, deep);
        }
        List<String> media = Arrays.asList(q.getOrDefault("medium", "").split(","));
        boolean folders = q.getOrDefault("filters", "folder").contains("folder");
        hits.removeIf(h -> {
            if (h.entry.deleted && q.getOrDefault("filters", "").contains("-deleted")) return true;
            if (terms != null) return !h.entry.name.toLowerCase().contains(terms.toLowerCase());
            if (h.entry.folder) return deep || !folders;
            return !q.getOrDefault("medium", "").isEmpty() && !media.contains(medium(mime(h.entry.name)));
        });
        Comparator<Hit> order = (a, b) -> 0;
        for (String term : q.getOrDefault("sortTerms", "isfolder,title").split(",")) {
            boolean down = term.startsWith("-");
            Comparator<Hit> c;
            switch (term.replace("-", "")) {
                case "isfolder": c = Comparator.comparing(h -> !h.entry.folder); break;
                case "meta:size": c = Comparator.comparingLong(h -> h.entry.size); break;
                case "updated": c = Comparator.comparing(h -> updated(h)); break;
                default: c = Comparator.comparing(h -> h.entry.name.toLowerCase());
            }
            order = order.thenComparing(down ? c.reversed() : c);
        }
        hits.sort(order);
        int start = Integer.parseInt(q.getOrDefault("startIndex", "0")), count = Integer.parseInt(q.getOrDefault("count", "50"));
        int total = hits.size();
        return ok(feed(user, hits.subList(Math.min(start, total), Math.min(start + count, total)), total));
    }

    String updated(Hit h) {
        return h.entry.mtime > 0 ? format(new Date(h.entry.mtime * 1000)) : h.backup.tstamp;
    }

    String feed(User user, List<Hit> hits, int total) {
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?><feed>");
        xml.append(el("opensearch:totalResults", String.valueOf(total)));
        for (Hit h : hits) {
            Entry e = h.entry;
            String mime = e.folder ? "folder" : mime(e.name);
            String token = hex(sha256(user.uid + "/" + e.hashes + "/" + e.name + "/" + serverSecret));
            if (!e.folder) downloads.put(token, new Object[]{user, e});
            xml.append("<entry>").append(el("id", "/" + user.uid + "/" + h.device.guid + h.parent + encode(e.name)))
                    .append(el("title", e.name)).append(el("kng:name", e.name)).append(el("updated", updated(h)))
                    .append("<media:content type=\"").append(esc(mime)).append(e.folder ? "\"/>" : "\" url=\"/dl/" + token + "\"/>")
                    .append(el("snaphash", h.backup.root)).append("<kng:meta key=\"mime-type\">").append(esc(mime))
                    .append("</kng:meta><kng:meta key=\"size\">").append(e.folder ? treeSize(user, e) : e.size).append("</kng:meta>");
            if (e.deleted) xml.append("<kng:meta key=\"deleted\"/>");
            xml.append("</entry>");
        }
        return xml.append("</feed>").toString();
    }

    /** GET /dl/{token}[:{type}:{size}|:email]: the file's bytes, in part when a Range is asked. */
    Reply download(HttpExchange x, String segment) {
        String token = segment.split(":")[0];
        Object[] file = downloads.get(token);
        if (file == null) throw status(404);
        Entry e = (Entry) file[1];
        byte[] content = content((User) file[0], e);
        String type = segment.endsWith(":email") ? "text/html; charset=utf-8" : mime(e.name);
        String range = x.getRequestHeaders().getFirst("Range");
        if (range == null || !range.startsWith("bytes=")) return new Reply(200, content).typed(type).with("Accept-Ranges", "bytes");
        String[] bounds = range.substring(6).split("-", -1);
        int from = bounds[0].isEmpty() ? content.length - Integer.parseInt(bounds[1]) : Integer.parseInt(bounds[0]);
        int to = bounds[0].isEmpty() || bounds[1].isEmpty() ? content.length - 1 : Math.min(Integer.parseInt(bounds[1]), content.length - 1);
        if (from > to) throw status(416).with("Content-Range", "bytes */" + content.length);
        return new Reply(206, Arrays.copyOfRange(content, from, to + 1)).typed(type)
                .with("Content-Range", "bytes " + from + "-" + to + "/" + content.length);
    }

    byte[] content(User owner, Entry e) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (String hash : e.hashes) {
            byte[] chunk = owner.objects.get(hash);
            if (chunk == null) throw status(404);
            out.write(chunk, 2, chunk.length - 2);
        }
        return out.toByteArray();
    }

    // ---------------------------------------------------------------- shares

    Reply share(User user, String method, String guid, byte[] body) throws Exception {
        if (method.equals("GET")) {
            StringBuilder xml = new StringBuilder("<shares>");
            for (Share sh : shares.values()) {
                if (!sh.uid.equals(user.uid)) continue;
                String[] parts = sh.path.split("/");
                xml.append("<share>").append(el("guid", sh.guid)).append(el("path", sh.path))
                        .append(el("dname", parts.length == 0 ? "/" : parts[parts.length - 1])).append(el("expires", sh.expires))
                        .append(el("created", sh.created)).append(el("device", sh.device));
                // The owner's list carries the password: the app prefills it and sends it back with each change.
                if (sh.password != null) xml.append(el("password", sh.password));
                if (sh.snapshot != null) xml.append(el("snapshot", sh.snapshot));
                xml.append("</share>");
            }
            return ok(xml.append("</shares>").toString());
        }
        if (!user.features.get("publiclinks")) throw status(403);
        Element root = method.equals("DELETE") ? null : parse(body);
        Share share;
        if (method.equals("POST")) {
            share = new Share();
            share.guid = hex(random(16));
            share.uid = user.uid;
            share.created = format(new Date());
            share.expires = "";
            shares.put(share.guid, share);
        } else {
            share = shares.get(guid);
            if (share == null || !share.uid.equals(user.uid)) throw status(404);
            if (method.equals("DELETE")) {
                shares.remove(guid);
                return status(200);
            }
        }
        for (Node n = root.getFirstChild(); n != null; n = n.getNextSibling()) {
            String value = n.getTextContent();
            switch (n.getNodeName()) {
                case "path": share.path = value; break;
                case "device": share.device = value; break;
                case "snapshot": share.snapshot = value.isEmpty() ? null : value; break;
                case "expires": share.expires = value; break;
                case "password":
                    if (!value.isEmpty() && !user.features.get("sharepassword")) throw status(403);
                    share.password = value.isEmpty() ? null : value;
                    break;
            }
        }
        return method.equals("POST") ? created("/s/" + share.guid) : status(200);
    }

    /** GET /s/{guid}/{name}: the shared file (or a folder's names), refused once expired or without its password. */
    Reply publicLink(HttpExchange x, String guid, Map<String, String> q) throws Exception {
        Share share = shares.get(guid);
        if (share == null) throw status(404);
        if (!share.expires.isEmpty() && parseDate(share.expires).before(new Date())) throw status(410);
        String credentials = basic(x), given = q.containsKey("password") ? q.get("password")
                : credentials == null ? null : credentials.substring(credentials.indexOf(':') + 1);
        if (share.password != null && !share.password.equals(given)) {
            throw status(401).with("WWW-Authenticate", "Basic realm=\"share\"");
        }
        User owner = users.get(share.uid);
        Device device = owner.devices.get(share.device);
        if (device == null) throw status(404);
        Backup backup = share.snapshot != null ? snapshot(device, share.snapshot, null) : snapshot(device, null, null);
        Entry entry = find(owner, backup.root, share.path);
        if (!entry.folder) return new Reply(200, content(owner, entry)).typed(mime(entry.name));
        StringBuilder names = new StringBuilder();
        for (Entry e : entries(owner, entry.hashes)) names.append(e.name).append(e.folder ? "/" : "").append('\n');
        return ok(names.toString()).typed("text/plain; charset=utf-8");
    }

    void mail(User user, String subject, String body) {
        String delivered = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US) {{
            setTimeZone(TimeZone.getTimeZone("UTC"));
        }}.format(new Date());
        user.mails.add(new String[]{hex(random(16)), subject, delivered, "<html><body><p>" + esc(body) + "</p></body></html>"});
    }

    // ---------------------------------------------------------------- helpers

    static String mime(String name) {
        String ext = name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
        switch (ext) {
            case "jpg": case "jpeg": return "image/jpeg";
            case "png": return "image/png";
            case "gif": return "image/gif";
            case "mp4": return "video/mp4";
            case "3gp": return "video/3gpp";
            case "mp3": return "audio/mpeg";
            case "vcf": return "text/x-vcard";
            case "ics": return "text/calendar";
            case "xml": return "application/xml";
            case "eml": return "message/rfc822";
            case "txt": return "text/plain";
            case "pdf": return "application/pdf";
        }
        return "application/octet-stream";
    }

    static String medium(String mime) {
        if (mime.startsWith("image/")) return "image";
        if (mime.startsWith("video/")) return "video";
        if (mime.startsWith("audio/")) return "audio";
        if (mime.equals("application/xml") || mime.startsWith("message/")) return "message";
        return "document";
    }

    /** A name as a path segment: '/' and '%' percent-encoded. */
    static String encode(String name) {
        return name.replace("%", "%25").replace("/", "%2F");
    }

    static Map<String, String> query(String raw) throws Exception {
        Map<String, String> q = new HashMap<>();
        if (raw == null) return q;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) q.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return q;
    }

    static Element parse(byte[] body) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        return factory.newDocumentBuilder().parse(new ByteArrayInputStream(body)).getDocumentElement();
    }

    /** The text of the first element of this name in an XML body, or "". */
    static String text(byte[] body, String name) throws Exception {
        return child(parse(body), name);
    }

    static String child(Element root, String name) {
        if (root.getNodeName().equals(name)) return root.getTextContent();
        Node n = root.getElementsByTagName(name).item(0);
        return n == null ? "" : n.getTextContent();
    }

    static String el(String name, String text) {
        return "<" + name + ">" + esc(text == null ? "" : text) + "</" + name + ">";
    }

    static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    static String format(Date date) {
        SimpleDateFormat f = new SimpleDateFormat(DATE, Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(date);
    }

    static Date parseDate(String text) throws Exception {
        SimpleDateFormat f = new SimpleDateFormat(DATE, Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.parse(text);
    }

    static String string(ByteBuffer in) {
        return new String(bytes(in, in.getInt()), StandardCharsets.UTF_8);
    }

    static byte[] bytes(ByteBuffer in, int n) {
        byte[] b = new byte[n];
        in.get(b);
        return b;
    }

    byte[] random(int n) {
        byte[] b = new byte[n];
        random.nextBytes(b);
        return b;
    }

    static byte[] sha256(String s) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(s.getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static String hex(byte[] b) {
        StringBuilder s = new StringBuilder();
        for (byte v : b) s.append(String.format("%02x", v));
        return s.toString();
    }

    /** Start command: java standin.BackupServer PORT EMAIL PASSWORD (with the key store settings). */
    public static void main(String[] args) throws Exception {
        BackupServer server = new BackupServer(Integer.parseInt(args[0]));
        server.addUser(args[1], args[2]);
        System.out.println(server.url());
    }
}
