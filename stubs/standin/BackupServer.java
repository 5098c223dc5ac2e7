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
    /**
     * All accounts, objects, tokens, shares and favourites live only in these in-memory maps, so
     * everything is lost when the process stops, whereas a real backup service keeps its data.
     */
    final Map<String, User> users = new LinkedHashMap<>();
    final Map<String, String[]> tokens = new HashMap<>(); // aname -> apass, uid, expiry millis
    final Map<String, Share> shares = new LinkedHashMap<>();
    final Map<String, String[]> favourites = new HashMap<>(); // id -> uid, device, snapshot, path
    final Map<String, Object[]> downloads = new HashMap<>(); // token -> owner, entry
    final String serverSecret = hex(random(16));
    /** The log records received, each as its element names and texts. */
    public final List<Map<String, String>> logRecords = new ArrayList<>();

    public BackupServer(int port) throws Exception {
        // Bound to the loopback address, so only clients on this same machine can connect, unlike
        // a public service that listens on a reachable interface.
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        KeyStore store = KeyStore.getInstance("PKCS12");
        char[] pass = System.getProperty("javax.net.ssl.keyStorePassword").toCharArray();
        try (InputStream input = new FileInputStream(System.getProperty("javax.net.ssl.keyStore"))) {
            store.load(input, pass);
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
    public synchronized void setFeature(String email, String feature, boolean enabled) {
        byEmail(email).features.put(feature, enabled);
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

    void handle(HttpExchange exchange) {
        Reply reply;
        try {
            byte[] body = exchange.getRequestBody().readAllBytes();
            // Routing runs under this object's single lock, so requests are served strictly one
            // after another; only reading the request body and writing the reply overlap across
            // the pool's threads.
            synchronized (this) {
                reply = route(exchange, body);
            }
        } catch (Reply refusal) {
            reply = refusal;
        } catch (Exception failure) {
            // Any other exception, such as a path with too few segments, a malformed XML body or
            // an unparsable number, becomes a 400 whose body is the exception's text rather than a
            // specific error.
            reply = new Reply(400, String.valueOf(failure));
        }
        try {
            exchange.getResponseHeaders().set("Content-Type", reply.type);
            exchange.getResponseHeaders().set("Cache-Control", "no-cache");
            reply.headers.forEach((name, value) -> exchange.getResponseHeaders().set(name, value));
            boolean empty = reply.body.length == 0 || exchange.getRequestMethod().equals("HEAD");
            exchange.sendResponseHeaders(reply.code, empty ? -1 : reply.body.length);
            if (!empty) exchange.getResponseBody().write(reply.body);
        } catch (Exception ignored) {
            // the client went away
        } finally {
            exchange.close();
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

    Reply route(HttpExchange exchange, byte[] body) throws Exception {
        String method = exchange.getRequestMethod();
        String[] raw = exchange.getRequestURI().getRawPath().substring(1).split("/", -1);
        String[] segments = new String[raw.length];
        for (int index = 0; index < raw.length; index++) segments[index] = URLDecoder.decode(raw[index], "UTF-8");
        Map<String, String> params = query(exchange.getRequestURI().getRawQuery());
        String first = segments[0], key = method + " " + first + "/" + segments.length;

        switch (key) {
            case "GET time/1":
                return ok("<time>" + format(new Date()) + "</time>");
            case "GET sso/2": // the sign-in page belongs to the identity provider, which is not rebuilt here
                if (!segments[1].equals("login")) return ok("<html><body>Sign in at your identity provider.</body></html>").typed("text/html");
                return ok(url() + "/sso/page?uid=" + URLEncoder.encode(params.getOrDefault("uid", ""), "UTF-8"))
                        .typed("text/plain; charset=utf-8");
            case "GET dl/2":
                return download(exchange, segments[1]);
            case "GET s/2":
            case "GET s/3":
                return publicLink(exchange, segments[1], params);
            case "POST reset_pass/1":
                if (!"SIGNUP_USERNAME:SIGNUP_PASSWORD".equals(basic(exchange))) throw status(401);
                User forgotten = byEmail(text(body, "email"));
                if (forgotten == null) throw status(404);
                // A password reset only adds a message to the account's in-memory mailbox, read
                // back through the bl routes; no email is sent and the password is not changed.
                mail(forgotten, "Password reset", "A password reset was asked for " + forgotten.email + ".");
                return status(200);
        }
        if (first.equals("tokens")) return tokens(method, segments, body, exchange);

        User user = authenticate(exchange);
        switch (first) {
            case "users":
                if (segments.length == 1) return ok("<?xml version=\"1.0\" encoding=\"utf-8\"?><user><id>" + user.uid + "</id></user>");
                if (!segments[1].equals(user.uid)) throw status(401);
                return userRequest(user, method, segments, body, params);
            case "object":
                return object(exchange, user, method, segments[1], body);
            case "share":
                return share(user, method, segments.length > 1 ? segments[1] : null, body);
            case "favourites":
                if (method.equals("POST")) {
                    String favouriteId = hex(random(8));
                    favourites.put(favouriteId, new String[]{user.uid, text(body, "device"), text(body, "snapshot"), text(body, "path")});
                    return created("/favourites/" + favouriteId);
                }
                String[] favourite = favourites.get(segments[1]);
                if (favourite == null || !favourite[0].equals(user.uid)) throw status(404);
                favourites.remove(segments[1]);
                return status(200);
            case "bl":
                if (!segments[2].equals(user.uid)) throw status(401);
                if (segments.length == 3) {
                    StringBuilder xml = new StringBuilder("<mailbox>");
                    for (String[] message : user.mails) {
                        xml.append("<mail>").append(element("guid", message[0])).append(element("subject", message[1])).append(element("delivered", message[2])).append("</mail>");
                    }
                    return ok(xml.append("</mailbox>").toString());
                }
                for (String[] message : user.mails) if (message[0].equals(segments[3])) return ok(message[3]).typed("text/html; charset=utf-8");
                throw status(404);
            case "log":
                Map<String, String> record = new LinkedHashMap<>();
                for (Node node = parse(body).getFirstChild(); node != null; node = node.getNextSibling()) {
                    if (node instanceof Element) record.put(node.getNodeName(), node.getTextContent());
                }
                if (!user.devices.containsKey(record.get("device"))) throw status(404);
                logRecords.add(record);
                return status(200);
        }
        throw status(404);
    }

    // ---------------------------------------------------------------- accounts and tokens

    String basic(HttpExchange exchange) {
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        if (header == null || !header.startsWith("Basic ")) return null;
        return new String(Base64.getDecoder().decode(header.substring(6).trim()), StandardCharsets.UTF_8);
    }

    /** The user whose password, single sign-on token or live device token the request carries. */
    User authenticate(HttpExchange exchange) {
        String credentials = basic(exchange);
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

    Reply tokens(String method, String[] segments, byte[] body, HttpExchange exchange) throws Exception {
        String credentials = basic(exchange);
        User user = credentials == null ? null : byEmail(credentials.substring(0, Math.max(0, credentials.indexOf(':'))));
        String pass = user == null ? null : credentials.substring(credentials.indexOf(':') + 1);
        if (user == null || !(user.password.equals(pass) || user.ssoTokens.contains(pass))) throw status(401);
        if (method.equals("POST")) {
            String lifetime = text(body, "lifetime");
            long expiry = Long.MAX_VALUE;
            if (!lifetime.isEmpty()) {
                Date until = new Date();
                // The lifetime is read as an XML Schema duration added to now: PT1H makes the
                // token expire one hour after this call, while an empty lifetime leaves the expiry
                // at Long.MAX_VALUE, so that token never expires.
                DatatypeFactory.newInstance().newDuration(lifetime).addTo(until);
                expiry = until.getTime();
            }
            tokens.put(text(body, "aname"), new String[]{text(body, "apass"), user.uid, String.valueOf(expiry)});
            return status(201);
        }
        if (method.equals("PUT") && segments.length == 2 && segments[1].equalsIgnoreCase(user.email)) {
            String email = text(body, "aname"), password = text(body, "apass");
            if (!email.isEmpty()) user.email = email;
            if (!password.isEmpty()) user.password = password;
            return status(200);
        }
        throw status(404);
    }

    // ---------------------------------------------------------------- /users/{uid}/...

    Reply userRequest(User user, String method, String[] segments, byte[] body, Map<String, String> params) throws Exception {
        String what = segments[2];
        if (what.equals("tokens") && method.equals("DELETE")) {
            String[] token = tokens.get(segments[3]);
            if (token == null || !token[1].equals(user.uid)) throw status(404);
            tokens.remove(segments[3]);
            return status(200);
        }
        if (what.equals("contacts")) {
            if (method.equals("PUT")) {
                for (String field : new ArrayList<>(user.contact.keySet())) user.contact.put(field, text(body, field));
                return status(200);
            }
            StringBuilder xml = new StringBuilder("<contact>");
            user.contact.forEach((field, value) -> xml.append(element(field, value)));
            return ok(xml.append("</contact>").toString());
        }
        if (what.equals("resources")) {
            StringBuilder xml = new StringBuilder("<resources>").append(element("quota", String.valueOf(storedBytes(user))));
            for (String feature : FEATURES) xml.append(element(feature, String.valueOf(user.features.get(feature))));
            return ok(xml.append("</resources>").toString());
        }
        if (what.equals("bsearch")) return search(user, params);
        if (!what.equals("devices")) throw status(404);
        if (segments.length == 3 && method.equals("POST")) return createDevice(user, parse(body));
        if (segments.length == 3) {
            StringBuilder xml = new StringBuilder("<devices>");
            for (Device listed : user.devices.values()) {
                xml.append('<').append(listed.kind).append('>').append(element("guid", listed.guid)).append(element("name", listed.name));
                if (listed.type != null) xml.append(element("type", listed.type));
                xml.append("</").append(listed.kind).append('>');
            }
            return ok(xml.append("</devices>").toString());
        }
        Device device = user.devices.get(segments[3]);
        if (device == null) throw status(404);
        switch (segments[4]) {
            case "attributes":
                if (method.equals("PUT")) {
                    device.attributes.put(segments[5], new String(body, StandardCharsets.UTF_8));
                    return status(200);
                }
                String value = device.attributes.get(segments[5]);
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
                return history(user, device, method, segments, body);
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
        for (Backup backup : device.backups) if (backup.type.equals("c")) last = backup;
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

    Reply object(HttpExchange exchange, User user, String method, String hash, byte[] body) throws Exception {
        String ownerId = exchange.getRequestHeaders().getFirst("x-object-owner");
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
                // Objects are content-addressed: a POST is kept only when its key equals the
                // lowercase hex SHA-256 of the body (hex gives lowercase digits); otherwise the
                // reply is 400.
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
            ByteBuffer buffer = ByteBuffer.wrap(object);
            buffer.position(2);
            while (buffer.remaining() >= 2) {
                Entry entry = new Entry();
                entry.folder = buffer.get() == 0;
                entry.name = string(buffer);
                entry.size = buffer.getLong();
                for (int count = buffer.getInt(); count > 0; count--) entry.hashes.add(hex(bytes(buffer, 32)));
                for (byte type = buffer.get(); type != 0; type = buffer.get()) {
                    String name = string(buffer);
                    if (type == 5) string(buffer);
                    else if (type == 4) buffer.position(buffer.position() + 32 * buffer.getInt());
                    else if (type == 3) buffer.getLong();
                    else if (type == 2 && name.equals("mtimes")) entry.mtime = buffer.getInt() & 0xffffffffL;
                    else if (type == 2) buffer.getInt();
                    if (name.equals("deleted")) entry.deleted = true;
                }
                if (!entry.folder) entry.size -= 2L * entry.hashes.size();
                entries.add(entry);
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
            if (entry.folder) for (Entry candidate : entries(owner, entry.hashes)) if (candidate.name.equals(name)) next = candidate;
            if (next == null) throw status(404);
            entry = next;
        }
        return entry;
    }

    long treeSize(User owner, Entry folder) {
        long total = 0;
        for (Entry entry : entries(owner, folder.hashes)) total += entry.folder ? treeSize(owner, entry) : entry.size;
        return total;
    }

    /** All entries under a folder, depth first, each with its parent path. */
    void walk(User owner, Entry folder, String path, Device device, Backup backup, List<Hit> out, boolean deep) {
        for (Entry entry : entries(owner, folder.hashes)) {
            Hit hit = new Hit();
            hit.device = device;
            hit.backup = backup;
            hit.parent = path;
            hit.entry = entry;
            out.add(hit);
            if (deep && entry.folder) walk(owner, entry, path + encode(entry.name) + "/", device, backup, out, true);
        }
    }

    // ---------------------------------------------------------------- history

    Reply history(User user, Device device, String method, String[] segments, byte[] body) throws Exception {
        String what = segments.length > 5 ? segments[5] : "";
        if (method.equals("POST") && what.isEmpty()) {
            Backup backup = new Backup();
            backup.root = text(body, "root");
            backup.tstamp = text(body, "tstamp");
            backup.type = text(body, "type");
            if (!user.objects.containsKey(backup.root)) throw new Reply(400, "no root object");
            if (storedBytes(user) > user.quotaLimit) throw status(402);
            backup.size = treeSize(user, find(user, backup.root, "/"));
            device.backups.add(backup);
            device.backups.sort(Comparator.comparing(stored -> stored.tstamp));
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
            long from = reverse ? 2 * start.getTime() - end.getTime() : start.getTime(), until = reverse ? start.getTime() : end.getTime();
            list.clear();
            for (Backup stored : device.backups) {
                long time = parseDate(stored.tstamp).getTime();
                boolean inRange = reverse ? time >= from && time < until : time >= from && time <= until;
                if (inRange && (type.isEmpty() || type.equals(stored.type))) list.add(stored);
            }
            if (what.equals("count")) return ok("<count>" + list.size() + "</count>");
            if (reverse) Collections.reverse(list);
            String count = child(range, "count");
            if (!count.isEmpty() && list.size() > Integer.parseInt(count)) list = list.subList(0, Integer.parseInt(count));
        } else if (!what.equals("latest") && !what.equals("first")) {
            return folderListing(user, device, segments);
        }
        StringBuilder xml = new StringBuilder("<history>");
        for (Backup stored : list) {
            xml.append("<backup>").append(element("account", user.uid)).append(element("root", stored.root)).append(element("tstamp", stored.tstamp))
                    .append(element("type", stored.type)).append(element("size", String.valueOf(stored.size))).append("</backup>");
        }
        return ok(xml.append("</history>").toString());
    }

    Backup snapshot(Device device, String root, String tstamp) {
        Backup found = null;
        for (Backup backup : device.backups) {
            if ((root == null || backup.root.equals(root)) && (tstamp == null || backup.tstamp.equals(tstamp))) found = backup;
        }
        if (found == null) throw status(404);
        return found;
    }

    /** GET .../history/{snapshot}/root/{path}: the folder's entries. */
    Reply folderListing(User user, Device device, String[] segments) {
        Backup backup = snapshot(device, segments[5], null);
        String path = segments.length > 7 ? segments[7] : "/";
        if (!path.endsWith("/")) path += "/";
        List<Hit> hits = new ArrayList<>();
        walk(user, find(user, backup.root, path), path, device, backup, hits, false);
        return ok(feed(user, hits, hits.size()));
    }

    // ---------------------------------------------------------------- search and listings

    Reply search(User user, Map<String, String> params) {
        String deviceId = params.getOrDefault("device", ""), root = params.getOrDefault("pathRoot", "");
        String terms = params.get("searchTerms");
        if (terms != null && !user.features.get("search")) throw status(403);
        boolean deep = root.isEmpty() || terms != null;
        List<Hit> hits = new ArrayList<>();
        for (Device device : user.devices.values()) {
            if (!deviceId.isEmpty() && !device.guid.equals(deviceId)) continue;
            if (device.backups.isEmpty()) continue;
            Backup backup = deviceId.isEmpty() ? device.backups.get(device.backups.size() - 1) : snapshot(device, null, params.get("snaptime"));
            String path = root.isEmpty() ? "/" : root.endsWith("/") ? root : root + "/";
            walk(user, find(user, backup.root, path), path, device, backup, hits, deep);
        }
        List<String> media = Arrays.asList(params.getOrDefault("medium", "").split(","));
        boolean folders = params.getOrDefault("filters", "folder").contains("folder");
        hits.removeIf(hit -> {
            if (hit.entry.deleted && params.getOrDefault("filters", "").contains("-deleted")) return true;
            if (terms != null) return !hit.entry.name.toLowerCase().contains(terms.toLowerCase());
            if (hit.entry.folder) return deep || !folders;
            return !params.getOrDefault("medium", "").isEmpty() && !media.contains(medium(mime(hit.entry.name)));
        });
        Comparator<Hit> order = (left, right) -> 0;
        for (String term : params.getOrDefault("sortTerms", "isfolder,title").split(",")) {
            boolean down = term.startsWith("-");
            Comparator<Hit> comparator;
            switch (term.replace("-", "")) {
                case "isfolder": comparator = Comparator.comparing(hit -> !hit.entry.folder); break;
                case "meta:size": comparator = Comparator.comparingLong(hit -> hit.entry.size); break;
                case "updated": comparator = Comparator.comparing(hit -> updated(hit)); break;
                default: comparator = Comparator.comparing(hit -> hit.entry.name.toLowerCase());
            }
            order = order.thenComparing(down ? comparator.reversed() : comparator);
        }
        hits.sort(order);
        int start = Integer.parseInt(params.getOrDefault("startIndex", "0")), count = Integer.parseInt(params.getOrDefault("count", "50"));
        int total = hits.size();
        return ok(feed(user, hits.subList(Math.min(start, total), Math.min(start + count, total)), total));
    }

    String updated(Hit hit) {
        return hit.entry.mtime > 0 ? format(new Date(hit.entry.mtime * 1000)) : hit.backup.tstamp;
    }

    String feed(User user, List<Hit> hits, int total) {
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?><feed>");
        xml.append(element("opensearch:totalResults", String.valueOf(total)));
        for (Hit hit : hits) {
            Entry entry = hit.entry;
            String mime = entry.folder ? "folder" : mime(entry.name);
            // The token hashes the owner, chunk hashes, name and serverSecret, which is drawn anew
            // at each start, so download links from one run never work after a restart.
            String token = hex(sha256(user.uid + "/" + entry.hashes + "/" + entry.name + "/" + serverSecret));
            // A file becomes downloadable only once a feed has listed it; /dl answers 404 for any
            // token not put here since the server started.
            if (!entry.folder) downloads.put(token, new Object[]{user, entry});
            xml.append("<entry>").append(element("id", "/" + user.uid + "/" + hit.device.guid + hit.parent + encode(entry.name)))
                    .append(element("title", entry.name)).append(element("kng:name", entry.name)).append(element("updated", updated(hit)))
                    .append("<media:content type=\"").append(escape(mime)).append(entry.folder ? "\"/>" : "\" url=\"/dl/" + token + "\"/>")
                    .append(element("snaphash", hit.backup.root)).append("<kng:meta key=\"mime-type\">").append(escape(mime))
                    .append("</kng:meta><kng:meta key=\"size\">").append(entry.folder ? treeSize(user, entry) : entry.size).append("</kng:meta>");
            if (entry.deleted) xml.append("<kng:meta key=\"deleted\"/>");
            xml.append("</entry>");
        }
        return xml.append("</feed>").toString();
    }

    /** GET /dl/{token}[:{type}:{size}|:email]: the file's bytes, in part when a Range is asked. */
    Reply download(HttpExchange exchange, String segment) {
        String token = segment.split(":")[0];
        Object[] file = downloads.get(token);
        if (file == null) throw status(404);
        Entry entry = (Entry) file[1];
        byte[] content = content((User) file[0], entry);
        String type = segment.endsWith(":email") ? "text/html; charset=utf-8" : mime(entry.name);
        String range = exchange.getRequestHeaders().getFirst("Range");
        if (range == null || !range.startsWith("bytes=")) return new Reply(200, content).typed(type).with("Accept-Ranges", "bytes");
        // Only a single range is understood: on 1000 bytes, bytes=-100 gives 900 to 999 and
        // bytes=500- gives 500 to 999; a list of several ranges, which HTTP allows, fails the
        // number parse and ends as a 400.
        String[] bounds = range.substring(6).split("-", -1);
        int from = bounds[0].isEmpty() ? content.length - Integer.parseInt(bounds[1]) : Integer.parseInt(bounds[0]);
        int until = bounds[0].isEmpty() || bounds[1].isEmpty() ? content.length - 1 : Math.min(Integer.parseInt(bounds[1]), content.length - 1);
        if (from > until) throw status(416).with("Content-Range", "bytes */" + content.length);
        return new Reply(206, Arrays.copyOfRange(content, from, until + 1)).typed(type)
                .with("Content-Range", "bytes " + from + "-" + until + "/" + content.length);
    }

    byte[] content(User owner, Entry entry) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (String hash : entry.hashes) {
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
            for (Share listed : shares.values()) {
                if (!listed.uid.equals(user.uid)) continue;
                String[] parts = listed.path.split("/");
                xml.append("<share>").append(element("guid", listed.guid)).append(element("path", listed.path))
                        .append(element("dname", parts.length == 0 ? "/" : parts[parts.length - 1])).append(element("expires", listed.expires))
                        .append(element("created", listed.created)).append(element("device", listed.device));
                // The owner's list carries the password, which the share dialog prefills.
                if (listed.password != null) xml.append(element("password", listed.password));
                if (listed.snapshot != null) xml.append(element("snapshot", listed.snapshot));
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
        for (Node node = root.getFirstChild(); node != null; node = node.getNextSibling()) {
            String value = node.getTextContent();
            switch (node.getNodeName()) {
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
    Reply publicLink(HttpExchange exchange, String guid, Map<String, String> params) throws Exception {
        Share share = shares.get(guid);
        if (share == null) throw status(404);
        if (!share.expires.isEmpty() && parseDate(share.expires).before(new Date())) throw status(410);
        String credentials = basic(exchange), given = params.containsKey("password") ? params.get("password")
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
        for (Entry child : entries(owner, entry.hashes)) names.append(child.name).append(child.folder ? "/" : "").append('\n');
        return ok(names.toString()).typed("text/plain; charset=utf-8");
    }

    void mail(User user, String subject, String body) {
        String delivered = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US) {{
            setTimeZone(TimeZone.getTimeZone("UTC"));
        }}.format(new Date());
        // Delivered messages stay in this list, stamped in UTC with milliseconds, and nothing
        // leaves the process.
        user.mails.add(new String[]{hex(random(16)), subject, delivered, "<html><body><p>" + escape(body) + "</p></body></html>"});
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
        Map<String, String> params = new HashMap<>();
        if (raw == null) return params;
        for (String pair : raw.split("&")) {
            int separator = pair.indexOf('=');
            if (separator > 0) params.put(pair.substring(0, separator), URLDecoder.decode(pair.substring(separator + 1), "UTF-8"));
        }
        return params;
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
        Node node = root.getElementsByTagName(name).item(0);
        return node == null ? "" : node.getTextContent();
    }

    static String element(String name, String text) {
        return "<" + name + ">" + escape(text == null ? "" : text) + "</" + name + ">";
    }

    static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    static String format(Date date) {
        SimpleDateFormat formatter = new SimpleDateFormat(DATE, Locale.US);
        formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
        return formatter.format(date);
    }

    static Date parseDate(String text) throws Exception {
        SimpleDateFormat formatter = new SimpleDateFormat(DATE, Locale.US);
        formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
        return formatter.parse(text);
    }

    static String string(ByteBuffer buffer) {
        return new String(bytes(buffer, buffer.getInt()), StandardCharsets.UTF_8);
    }

    static byte[] bytes(ByteBuffer buffer, int count) {
        byte[] result = new byte[count];
        buffer.get(result);
        return result;
    }

    byte[] random(int count) {
        byte[] result = new byte[count];
        random.nextBytes(result);
        return result;
    }

    static byte[] sha256(String text) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
        } catch (Exception failure) {
            throw new IllegalStateException(failure);
        }
    }

    static String hex(byte[] data) {
        StringBuilder digits = new StringBuilder();
        for (byte value : data) digits.append(String.format("%02x", value));
        return digits.toString();
    }

    /** Start command: java standin.BackupServer PORT EMAIL PASSWORD (with the key store settings). */
    public static void main(String[] args) throws Exception {
        BackupServer server = new BackupServer(Integer.parseInt(args[0]));
        server.addUser(args[1], args[2]);
        System.out.println(server.url());
    }
}
