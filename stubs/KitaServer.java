// Stand-in for the Kita server for local runs (the real server can't be had here): the JSON API the app
// calls under https://<host>/api/kita/..., state in memory, seeded from stubs/kita-seed.json.
// Usage (from the project root): java stubs/KitaServer.java [httpsPort=8443] [httpPort=8080]
// HTTPS uses a self-signed certificate for 127.0.0.1/localhost made at the first start; the app's JVM
// trusts it through -Djavax.net.ssl.trustStore=target/kita-stub/truststore.p12 (password changeit).
// The plain HTTP port only answers /api/kita/ping, so the app's "no HTTPS" check can be seen.

import com.sun.net.httpserver.*;
import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.time.*;
import java.time.format.DateTimeFormatter;
import java.util.*;
import java.util.concurrent.Executors;
import java.util.regex.*;
import javax.imageio.ImageIO;
import javax.net.ssl.*;

public class KitaServer {
    static final int MAX_UPLOAD = 700_000;
    static final String PASS = "changeit";
    static final List<String> SECTIONS = List.of("board", "chat", "messages", "portfolio", "polls", "hours");
    static final DateTimeFormatter TS = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss");
    static final LocalDateTime START = LocalDateTime.now().withNano(0);
    static final Map<String, String> tokens = new HashMap<>();
    static final Map<String, Blob> blobs = new HashMap<>();
    static final SecureRandom random = new SecureRandom();
    static Obj db;
    static int counter = 100;

    record Blob(byte[] data, String type) {}

    static class Err extends RuntimeException {
        final int code;
        Err(int code, String msg) { super(msg, null, false, false); this.code = code; }
    }

    static Err err(int code, String msg) { return new Err(code, msg); }

    /** A JSON object with typed getters. */
    static class Obj extends LinkedHashMap<String, Object> {
        String s(String k) { Object v = get(k); return v == null ? null : v.toString(); }
        double d(String k) { return get(k) instanceof Number n ? n.doubleValue() : 0; }
        boolean b(String k) { return Boolean.TRUE.equals(get(k)); }
        Obj o(String k) { return (Obj) computeIfAbsent(k, x -> new Obj()); }
        @SuppressWarnings("unchecked")
        <T> List<T> l(String k) { return (List<T>) computeIfAbsent(k, x -> new ArrayList<>()); }
        Obj with(Object... kv) { for (int i = 0; i < kv.length; i += 2) put((String) kv[i], kv[i + 1]); return this; }
    }

    static Obj obj(Object... kv) { return new Obj().with(kv); }

    static Obj pick(Obj src, String... keys) {
        Obj o = new Obj();
        for (String k : keys) o.put(k, src.get(k));
        return o;
    }

    // ─── JSON ──────────────────────────────────────────────────────────

    static class Parser {
        final String s; int i;
        Parser(String s) { this.s = s; }
        void ws() { while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++; }
        void expect(char c) { ws(); if (s.charAt(i++) != c) throw new IllegalArgumentException("expected " + c); }

        Object value() {
            ws();
            char c = s.charAt(i);
            if (c == '{') {
                i++; Obj o = new Obj(); ws();
                if (s.charAt(i) == '}') { i++; return o; }
                do { ws(); String k = str(); expect(':'); o.put(k, value()); ws(); } while (s.charAt(i++) == ',');
                if (s.charAt(i - 1) != '}') throw new IllegalArgumentException("expected }");
                return o;
            }
            if (c == '[') {
                i++; List<Object> a = new ArrayList<>(); ws();
                if (s.charAt(i) == ']') { i++; return a; }
                do { a.add(value()); ws(); } while (s.charAt(i++) == ',');
                if (s.charAt(i - 1) != ']') throw new IllegalArgumentException("expected ]");
                return a;
            }
            if (c == '"') return str();
            for (Object lit : new Object[]{true, false, null})
                if (s.startsWith(String.valueOf(lit), i)) { i += String.valueOf(lit).length(); return lit; }
            int st = i;
            while (i < s.length() && "+-0123456789.eE".indexOf(s.charAt(i)) >= 0) i++;
            String n = s.substring(st, i);
            return n.matches("-?\\d+") ? (Object) Long.parseLong(n) : (Object) Double.parseDouble(n);
        }

        String str() {
            expect('"');
            StringBuilder b = new StringBuilder();
            for (char c; (c = s.charAt(i++)) != '"'; ) {
                if (c != '\\') { b.append(c); continue; }
                c = s.charAt(i++);
                switch (c) {
                    case 'n' -> b.append('\n');
                    case 't' -> b.append('\t');
                    case 'r' -> b.append('\r');
                    case 'b' -> b.append('\b');
                    case 'f' -> b.append('\f');
                    case 'u' -> { b.append((char) Integer.parseInt(s.substring(i, i + 4), 16)); i += 4; }
                    default -> b.append(c);
                }
            }
            return b.toString();
        }
    }

    static Obj parseObj(String text) {
        try {
            Parser p = new Parser(text);
            Object v = p.value();
            p.ws();
            if (v instanceof Obj o && p.i == text.length()) return o;
        } catch (RuntimeException ignored) { }
        throw err(400, "Ungültiges JSON");
    }

    static String json(Object v) { StringBuilder b = new StringBuilder(); write(b, v); return b.toString(); }

    static void write(StringBuilder b, Object v) {
        if (v instanceof String s) {
            b.append('"');
            for (char c : s.toCharArray()) {
                if (c == '"' || c == '\\') b.append('\\').append(c);
                else if (c == '\n') b.append("\\n");
                else if (c < 0x20) b.append(String.format("\\u%04x", (int) c));
                else b.append(c);
            }
            b.append('"');
        } else if (v instanceof Map<?, ?> m) {
            b.append('{');
            String sep = "";
            for (var e : m.entrySet()) { b.append(sep); sep = ","; write(b, e.getKey().toString()); b.append(':'); write(b, e.getValue()); }
            b.append('}');
        } else if (v instanceof Collection<?> c) {
            b.append('[');
            String sep = "";
            for (Object x : c) { b.append(sep); sep = ","; write(b, x); }
            b.append(']');
        } else b.append(v);
    }

    // ─── Helpers ───────────────────────────────────────────────────────

    static String now() { return LocalDateTime.now().withNano(0).format(TS); }
    static String today() { return LocalDate.now().toString(); }
    static String next(String prefix) { return prefix + "-" + (++counter); }
    static String media(String name) { return name == null || name.isEmpty() ? null : "/media/" + name; }
    static Comparator<Obj> by(String k) { return Comparator.comparing((Obj o) -> String.valueOf(o.s(k))); }

    static List<Obj> list(String k) { return db.l(k); }

    static Obj find(List<Obj> list, String id, String what) {
        for (Obj o : list) if (Objects.equals(o.s("id"), id)) return o;
        throw err(404, what + " nicht gefunden");
    }

    static Obj child(String id) { return find(list("children"), id, "Kind"); }

    static String text(Obj b, String k) {
        String v = b.s(k);
        if (v == null || v.isBlank()) throw err(400, "Feld '" + k + "' fehlt");
        return v.trim();
    }

    static LocalDate date(String v) {
        try { return LocalDate.parse(v); } catch (RuntimeException e) { throw err(400, "Ungültiges Datum: " + v); }
    }

    /** Turns "@-20h" into a time stamp and "@+21d" into a date, relative to the start. */
    @SuppressWarnings("unchecked")
    static Object relative(Object v) {
        if (v instanceof Obj o) o.replaceAll((k, x) -> relative(x));
        else if (v instanceof List<?> l) ((List<Object>) l).replaceAll(KitaServer::relative);
        else if (v instanceof String s && s.matches("@[+-]?\\d+[hd]")) {
            long n = Long.parseLong(s.substring(1, s.length() - 1));
            return s.endsWith("h") ? START.plusHours(n).format(TS) : START.toLocalDate().plusDays(n).toString();
        }
        return v;
    }

    static byte[] png(String name) {
        BufferedImage img = new BufferedImage(240, 180, BufferedImage.TYPE_INT_RGB);
        var g = img.createGraphics();
        g.setColor(Color.getHSBColor((name.hashCode() & 0xffff) / 65535f, 0.4f, 0.9f));
        g.fillRect(0, 0, 240, 180);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try { ImageIO.write(img, "png", out); } catch (IOException e) { throw new UncheckedIOException(e); }
        return out.toByteArray();
    }

    static void image(String key, String name) { if (name != null) blobs.put(key, new Blob(png(name), "image/png")); }

    static Blob blob(String key) {
        Blob b = blobs.get(key);
        if (b == null) throw err(404, "Datei nicht gefunden");
        return b;
    }

    /** Decodes an uploaded base64 value (with or without data URI prefix); too large gives 413. */
    static byte[] upload(Obj b, String k) {
        String v = text(b, k);
        byte[] data;
        try { data = Base64.getDecoder().decode(v.substring(v.indexOf(',') + 1)); }
        catch (IllegalArgumentException e) { throw err(400, "Ungültige Base64-Daten"); }
        if (data.length > MAX_UPLOAD) throw err(413, "Die Datei ist zu groß (höchstens " + MAX_UPLOAD / 1000 + " KB).");
        return data;
    }

    static String type(byte[] d) {
        return d.length > 1 && (d[0] & 0xff) == 0x89 ? "image/png" : d.length > 1 && (d[0] & 0xff) == 0xff ? "image/jpeg" : "application/octet-stream";
    }

    // ─── Seed ──────────────────────────────────────────────────────────

    static void load(Path file) throws IOException {
        db = (Obj) relative(parseObj(Files.readString(file, StandardCharsets.UTF_8)));
        for (Obj p : list("parents")) parentDefaults(p);
        for (Obj c : list("children")) {
            c.l("daily"); c.l("absences");
            List<String> off = c.l("meal_off");
            Obj days = c.o("meal_days");
            for (int i = 0; i < 15; i++) {
                LocalDate d = LocalDate.now().plusDays(i);
                boolean closed = list("closing_days").stream().anyMatch(x -> d.toString().equals(x.s("date")));
                if (d.getDayOfWeek().getValue() < 6 && !closed) days.putIfAbsent(d.toString(), !off.contains(d.toString()));
            }
        }
        for (Obj x : list("posts")) image("media/" + x.s("image"), x.s("image"));
        for (Object x : db.o("dishes").values()) image("media/" + ((Obj) x).s("image"), ((Obj) x).s("image"));
        for (Obj x : list("recipes")) image("media/" + x.s("image"), x.s("image"));
        for (Obj x : list("album")) image("media/" + x.s("image"), x.s("image"));
        for (Obj x : list("portfolio")) for (String p : x.<String>l("photos")) image("media/" + p, p);
        for (Obj x : list("tasks")) if (x.b("image")) image("task/" + x.s("id"), "task-" + x.s("id"));
        for (Obj x : list("chat_messages")) {
            x.putIfAbsent("kind", "text"); x.l("read_by"); x.l("viewed_by");
            if ("image".equals(x.s("kind"))) image("chat/" + x.s("id"), "chat-" + x.s("id"));
        }
    }

    static Obj parentDefaults(Obj p) {
        p.putIfAbsent("balance", 0.0);
        p.l("transactions"); p.l("blocked"); p.l("children");
        Obj h = p.o("hours");
        h.putIfAbsent("target", db.o("kita").d("hours_target"));
        h.putIfAbsent("buyout_per_hour", db.o("kita").d("buyout_per_hour"));
        h.l("entries");
        for (String s : SECTIONS) p.o("seen").putIfAbsent(s, START.minusHours(48).format(TS));
        return p;
    }

    // ─── Routing ───────────────────────────────────────────────────────

    static String[] g;

    static boolean is(String key, String pattern) {
        Matcher m = Pattern.compile(pattern).matcher(key);
        if (!m.matches()) return false;
        g = new String[m.groupCount()];
        for (int i = 0; i < g.length; i++) g[i] = URLDecoder.decode(m.group(i + 1), StandardCharsets.UTF_8);
        return true;
    }

    static final Obj OK = obj("ok", true);

    static Object route(String m, String path, Map<String, String> query, Obj b, String token) {
        String k = m + " " + path;
        Obj kita = db.o("kita");
        switch (k) {
            case "GET /ping": return obj("status", "ok", "name", kita.s("name"));
            case "GET /signup/groups": return obj("groups", kita.l("groups"));
            case "POST /signup": return signup(b);
            case "POST /parent/login-email": return login(b);
            case "POST /parent/register": return register(b);
        }
        String parentId = token == null ? null : tokens.get(token);
        if (parentId == null) throw err(401, "Nicht angemeldet oder Sitzung abgelaufen");
        Obj p = find(list("parents"), parentId, "Konto"), c = child(p.s("current_child"));
        String ref = "child:" + c.s("id");
        switch (k) {
            case "GET /parent/me": return me(p, c);
            case "GET /parent/daily": return obj("entries", newestFirst(c.l("daily"), "date"));
            case "GET /parent/closing-days": return obj("closing_days", upcoming("closing_days"), "excursions", upcoming("excursions"));
            case "GET /parent/board": {
                List<Obj> out = new ArrayList<>();
                for (Obj x : list("posts")) out.add(postView(x, p));
                return obj("posts", newestFirst(out, "created_at"));
            }
            case "GET /parent/messages": return obj("messages", newestFirst(inbox(c), "created_at"));
            case "POST /parent/messages":
                list("inbox").add(obj("id", next("m"), "child_id", c.s("id"), "from", "parent", "subject", b.s("subject") == null ? "" : b.s("subject").trim(),
                        "text", text(b, "text"), "created_at", now(), "read", true));
                return OK;
            case "GET /parent/chat/groups": {
                List<Obj> out = new ArrayList<>();
                for (Obj x : groups(ref)) out.add(groupView(x, p, ref));
                return obj("groups", newestFirst(out, "last_at"));
            }
            case "GET /parent/chat/contacts": {
                List<Obj> out = new ArrayList<>();
                for (Obj x : list("children"))
                    if (Objects.equals(x.s("group"), c.s("group")) && !p.l("children").contains(x.s("id")) && !blocked(p, "child:" + x.s("id")))
                        out.add(obj("child_id", x.s("id"), "name", x.s("family"), "group", x.s("group")));
                return obj("contacts", out, "group", c.s("group"));
            }
            case "GET /parent/chat/blocked": return obj("blocked", p.l("blocked"));
            case "POST /parent/chat/block": return block(p, ref, text(b, "message_id"));
            case "POST /parent/chat/direct": return direct(p, ref, text(b, "child_id"));
            case "POST /parent/chat/group": {
                String name = text(b, "name");
                List<Object> ids = b.l("child_ids");
                if (ids.isEmpty()) throw err(400, "Bitte mindestens eine Familie wählen");
                List<String> members = new ArrayList<>(List.of(ref));
                for (Object id : ids) members.add("child:" + child(String.valueOf(id)).s("id"));
                Obj grp = obj("id", next("cg"), "type", "group", "name", name, "kita_group", c.s("group"), "created_at", now(),
                        "creator", ref, "members", members);
                list("chat_groups").add(grp);
                return groupView(grp, p, ref);
            }
            case "GET /parent/hours": return hours(p);
            case "POST /parent/hours/claim": {
                Obj t = find(list("tasks"), text(b, "task_id"), "Aufgabe");
                List<Obj> entries = p.o("hours").l("entries");
                if (entries.stream().anyMatch(e -> t.s("id").equals(e.s("task_id")))) throw err(409, "Diese Aufgabe hast du schon übernommen");
                if (t.d("free") < 1) throw err(409, "Für diese Aufgabe ist kein Platz mehr frei");
                t.put("free", (long) t.d("free") - 1);
                entries.add(0, obj("id", next("e"), "task_id", t.s("id"), "title", t.s("title"), "hours", t.d("hours"),
                        "status", "claimed", "confirmed_at", null));
                return OK;
            }
            case "POST /parent/hours/release": {
                Obj e = claimed(p, text(b, "entry_id"));
                p.o("hours").l("entries").remove(e);
                for (Obj t : list("tasks")) if (t.s("id").equals(e.s("task_id"))) t.put("free", (long) t.d("free") + 1);
                return OK;
            }
            case "POST /parent/hours/report": {
                Obj e = claimed(p, text(b, "entry_id"));
                e.with("status", "done", "note", b.s("note"), "reported_at", now());
                return OK;
            }
            case "GET /parent/polls": {
                List<Obj> out = new ArrayList<>();
                for (Obj x : list("polls")) out.add(pollView(x, p));
                return obj("polls", out);
            }
            case "POST /parent/seen": {
                String s = text(b, "section");
                if (!SECTIONS.contains(s)) throw err(400, "Unbekannter Bereich: " + s);
                p.o("seen").put(s, now());
                if (s.equals("messages")) for (Obj x : inbox(c)) x.put("read", true);
                return OK;
            }
            case "GET /parent/unread": return unread(p, c, ref);
            case "GET /parent/meals":
                return obj("balance", p.d("balance"), "meal_price", kita.d("meal_price"), "paypal_enabled", kita.b("paypal_enabled"),
                        "transactions", p.l("transactions")); // in booking order: the app shows them reversed, newest first
            case "POST /parent/meals/topup": {
                double amount = b.d("amount");
                if (amount <= 0 || amount > 500) throw err(400, "Bitte einen Betrag zwischen 0 und 500 € angeben");
                p.put("balance", Math.round((p.d("balance") + amount) * 100) / 100.0);
                p.l("transactions").add(obj("date", now(), "type", "topup", "amount", amount, "method", b.s("payment_ref"), "ref", null));
                return OK;
            }
            case "GET /parent/menu": {
                Obj dishes = new Obj();
                db.o("dishes").forEach((id, d) -> dishes.put(id, pick((Obj) d, "name", "allergens").with("image", media(((Obj) d).s("image")))));
                return obj("week_start", LocalDate.now().with(DayOfWeek.MONDAY).toString(), "menu", db.o("menu"),
                        "dishes", dishes, "child_allergies", c.s("allergies"));
            }
            case "GET /parent/meals/signup": {
                List<Obj> days = new ArrayList<>();
                c.o("meal_days").forEach((d, on) -> { if (d.compareTo(today()) >= 0) days.add(obj("date", d, "participating", on)); });
                return obj("billing_mode", kita.s("billing_mode"), "meal_price", kita.d("meal_price"), "monthly_amount", null, "days", days);
            }
            case "POST /parent/meals/signup": {
                String d = date(text(b, "date")).toString();
                if (!c.o("meal_days").containsKey(d) || d.compareTo(today()) < 0) throw err(400, "Für diesen Tag ist keine Anmeldung möglich");
                if (!(b.get("participating") instanceof Boolean on)) throw err(400, "Feld 'participating' fehlt");
                c.o("meal_days").put(d, on);
                return OK;
            }
            case "GET /parent/recipes": {
                List<Obj> out = new ArrayList<>();
                for (Obj x : list("recipes"))
                    out.add(pick(x, "id", "name", "description", "allergens", "servings", "ingredients", "preparation").with("image", media(x.s("image"))));
                return obj("recipes", out);
            }
            case "GET /parent/portfolio": {
                List<Obj> out = new ArrayList<>();
                for (Obj x : portfolio(c)) out.add(pick(x, "id", "title", "text", "date", "photos"));
                return obj("entries", newestFirst(out, "date"), "photo_consent", c.b("photo_consent"));
            }
            case "GET /parent/photo-album": {
                List<Obj> out = new ArrayList<>();
                for (Obj x : list("album"))
                    if (x.get("group") == null || x.s("group").equals(c.s("group")))
                        out.add(pick(x, "id", "title", "date", "allow_download").with("image", media(x.s("image"))));
                return obj("photos", newestFirst(out, "date"));
            }
            case "GET /parent/consents":
                return pick(c, "photo_consent", "photo_consent_date", "consents", "pickup_persons").with("custom", List.of());
            case "POST /parent/child-photo": {
                byte[] data = upload(b, "image_b64");
                String name = "child-" + c.s("id") + "-" + (++counter) + (type(data).equals("image/png") ? ".png" : ".jpg");
                blobs.put("media/" + name, new Blob(data, type(data)));
                c.put("photo", media(name));
                return OK;
            }
            case "POST /parent/child-gender": {
                String gender = text(b, "gender");
                if (!List.of("w", "m").contains(gender)) throw err(400, "Unbekanntes Geschlecht: " + gender);
                c.put("gender", gender);
                return OK;
            }
            case "POST /parent/add-child": {
                Obj x = byCode(text(b, "code"));
                x.put("code", null);
                p.l("children").add(x.s("id"));
                return obj("child_name", x.s("first_name"));
            }
            case "POST /parent/switch-child": {
                String id = text(b, "child_id");
                if (!p.l("children").contains(id)) throw err(404, "Kind nicht gefunden");
                p.put("current_child", id);
                return OK;
            }
            case "POST /parent/absence": {
                LocalDate from = date(text(b, "date_from")), to = b.get("date_to") == null ? from : date(b.s("date_to"));
                if (to.isBefore(from)) throw err(400, "Das Ende liegt vor dem Beginn");
                Obj a = obj("id", next("ab"), "type", text(b, "type"), "date_from", from.toString(), "date_to", to.toString(),
                        "note", b.s("note"), "created_at", now());
                c.l("absences").add(a);
                System.out.println("  Abwesenheit " + c.s("first_name") + ": " + json(a));
                return OK;
            }
        }
        if (is(k, "GET /photos/(.+)")) return blob("media/" + g[0]);
        if (is(k, "GET /parent/hours/task-image/([^/]+)")) return blob("task/" + g[0]);
        if (is(k, "POST /parent/board/([^/]+)/like")) {
            Obj x = find(list("posts"), g[0], "Beitrag");
            List<String> likedBy = x.l("liked_by");
            if (!likedBy.remove(p.s("id"))) likedBy.add(p.s("id"));
            Obj v = postView(x, p);
            return pick(v, "liked", "like_count");
        }
        if (is(k, "DELETE /parent/messages/([^/]+)")) {
            list("inbox").remove(find(inbox(c), g[0], "Nachricht"));
            return OK;
        }
        if (is(k, "POST /parent/polls/([^/]+)/vote")) return vote(p, find(list("polls"), g[0], "Umfrage"), b.l("option_ids"));
        if (is(k, "(GET|POST) /parent/chat/([^/]+)/messages")) {
            Obj grp = group(g[1], ref);
            if (g[0].equals("POST")) {
                send(grp, ref, obj("kind", "text", "text", text(b, "text")));
                return OK;
            }
            List<Obj> out = new ArrayList<>();
            for (Obj x : messages(grp, p)) {
                if (!x.<String>l("read_by").contains(ref)) x.l("read_by").add(ref);
                out.add(messageView(x, ref, grp.l("members").size()));
            }
            return obj("messages", out);
        }
        if (is(k, "POST /parent/chat/([^/]+)/image")) {
            Obj grp = group(g[0], ref);
            byte[] data = upload(b, "image_b64");
            Obj x = send(grp, ref, obj("kind", "image", "text", "", "view_once", b.b("view_once")));
            blobs.put("chat/" + x.s("id"), new Blob(data, type(data)));
            return OK;
        }
        if (is(k, "POST /parent/chat/([^/]+)/audio")) {
            Obj grp = group(g[0], ref);
            byte[] data = upload(b, "audio_b64");
            Obj x = send(grp, ref, obj("kind", "audio", "text", "", "duration", (long) b.d("duration")));
            blobs.put("audio/" + x.s("id"), new Blob(data, b.s("mime") == null ? "audio/mp4" : b.s("mime")));
            return OK;
        }
        if (is(k, "GET /parent/chat/(image|audio)/([^/]+)")) {
            Obj x = find(list("chat_messages"), g[1], "Nachricht");
            group(x.s("group"), ref);
            List<String> viewedBy = x.l("viewed_by");
            if (x.b("view_once") && !ref.equals(x.s("sender"))) {
                if (viewedBy.contains(ref)) throw err(410, "Dieses Foto wurde bereits angesehen");
                viewedBy.add(ref);
            }
            return blob((g[0].equals("image") ? "chat/" : "audio/") + x.s("id"));
        }
        if (is(k, "DELETE /parent/chat/message/([^/]+)")) {
            Obj x = find(list("chat_messages"), g[0], "Nachricht");
            group(x.s("group"), ref);
            if (!ref.equals(x.s("sender"))) throw err(403, "Nur eigene Nachrichten können gelöscht werden");
            list("chat_messages").remove(x);
            blobs.remove("chat/" + x.s("id"));
            blobs.remove("audio/" + x.s("id"));
            return OK;
        }
        if (is(k, "POST /parent/chat/message/([^/]+)/report")) {
            Obj x = find(list("chat_messages"), g[0], "Nachricht");
            group(x.s("group"), ref);
            Obj r = obj("id", next("rep"), "message_id", x.s("id"), "by", ref, "grund", b.s("grund"), "created_at", now());
            list("reports").add(r);
            System.out.println("  Meldung: " + json(r));
            return obj("success", true, "id", r.s("id"), "hinweis", "Danke, die Kita sieht sich die Nachricht an.");
        }
        if (is(k, "DELETE /parent/chat/block/([^/?]+)")) {
            String kind = query.getOrDefault("kind", "parent");
            List<Obj> bl = p.l("blocked");
            if (!bl.removeIf(x -> x.s("ref").equals(g[0]) && x.s("kind").equals(kind))) throw err(404, "Nicht blockiert");
            return OK;
        }
        if (is(k, "DELETE /parent/chat/groups/([^/]+)")) {
            Obj grp = group(g[0], ref);
            if (!deletable(grp, ref)) throw err(403, "Diese Gruppe kann nicht gelöscht werden");
            list("chat_groups").remove(grp);
            list("chat_messages").removeIf(x -> x.s("group").equals(grp.s("id")));
            return OK;
        }
        throw err(404, "Unbekannter Pfad: " + k);
    }

    // ─── Accounts ──────────────────────────────────────────────────────

    static String token(Obj p) {
        byte[] b = new byte[24];
        random.nextBytes(b);
        String t = HexFormat.of().formatHex(b);
        tokens.put(t, p.s("id"));
        return t;
    }

    static Obj account(String email) {
        for (Obj p : list("parents")) if (p.s("email").equalsIgnoreCase(email)) return p;
        return null;
    }

    static Obj login(Obj b) {
        Obj p = account(text(b, "email"));
        if (p == null || !p.s("password").equals(b.s("password"))) throw err(401, "E-Mail oder Passwort ist falsch");
        return obj("token", token(p));
    }

    static Obj byCode(String code) {
        if (!code.matches("\\d{6}")) throw err(400, "Der Zugangscode hat 6 Ziffern");
        for (Obj c : list("children")) if (code.equals(c.s("code"))) return c;
        throw err(404, "Unbekannter Zugangscode");
    }

    static Obj register(Obj b) {
        Obj c = byCode(text(b, "code"));
        String email = text(b, "email"), password = text(b, "password");
        if (account(email) != null) throw err(409, "Für diese E-Mail gibt es schon ein Konto");
        c.put("code", null);
        Obj p = parentDefaults(obj("id", next("parent"), "email", email, "password", password, "name", text(b, "name"),
                "children", new ArrayList<>(List.of(c.s("id"))), "current_child", c.s("id")));
        list("parents").add(p);
        return obj("token", token(p));
    }

    static Obj signup(Obj b) {
        String group = text(b, "group");
        if (!db.o("kita").l("groups").contains(group)) throw err(400, "Unbekannte Gruppe: " + group);
        text(b, "password"); // required, but not kept: the request only records who asks
        Obj r = obj("name", text(b, "name"), "email", text(b, "email"), "group", group, "child_name", b.s("child_name"), "created_at", now());
        if (account(r.s("email")) != null) throw err(409, "Für diese E-Mail gibt es schon ein Konto");
        list("signup_requests").add(r);
        System.out.println("  Anmeldeanfrage: " + json(r));
        return OK;
    }

    static Obj me(Obj p, Obj c) {
        List<Obj> kids = new ArrayList<>();
        for (String id : p.<String>l("children")) kids.add(childView(child(id)));
        String in = c.s("check_in");
        String checkIn = in != null && LocalTime.now().isAfter(LocalTime.parse(in)) ? today() + "T" + in + ":00" : null;
        return obj("child", childView(c), "today", obj("check_in", checkIn, "check_out", null), "meal_balance", p.d("balance"),
                "account", pick(p, "email", "name"), "children", kids, "current_child_id", c.s("id"));
    }

    static Obj childView(Obj c) {
        return pick(c, "id", "first_name", "last_name", "photo", "group", "gender", "birthdate", "start_date", "allergies");
    }

    // ─── Reads ─────────────────────────────────────────────────────────

    static List<Obj> newestFirst(List<Obj> l, String k) {
        List<Obj> out = new ArrayList<>(l);
        out.sort(by(k).reversed());
        return out;
    }

    static List<Obj> upcoming(String k) {
        List<Obj> out = new ArrayList<>();
        for (Obj x : list(k)) if (x.s("date").compareTo(today()) >= 0) out.add(x);
        out.sort(by("date"));
        return out;
    }

    static List<Obj> inbox(Obj c) {
        List<Obj> out = new ArrayList<>();
        for (Obj x : list("inbox")) if (c.s("id").equals(x.s("child_id"))) out.add(x);
        return out;
    }

    static List<Obj> portfolio(Obj c) {
        return list("portfolio").stream().filter(x -> c.s("id").equals(x.s("child_id"))).toList();
    }

    static Obj postView(Obj x, Obj p) {
        List<String> likedBy = x.l("liked_by");
        return pick(x, "id", "title", "text", "author_name", "created_at").with("image", media(x.s("image")),
                "like_count", (long) x.d("likes") + likedBy.size(), "liked", likedBy.contains(p.s("id")));
    }

    static Obj claimed(Obj p, String id) {
        Obj e = find(p.o("hours").l("entries"), id, "Eintrag");
        if (!"claimed".equals(e.s("status"))) throw err(409, "Dieser Eintrag ist schon gemeldet");
        return e;
    }

    static List<Obj> availableTasks(Obj p) {
        List<Obj> entries = p.o("hours").l("entries");
        return list("tasks").stream().filter(t -> t.d("free") >= 1 && t.s("date").compareTo(today()) >= 0
                && entries.stream().noneMatch(e -> t.s("id").equals(e.s("task_id")))).toList();
    }

    static Obj hours(Obj p) {
        Obj h = p.o("hours");
        double done = 0, pending = 0, target = h.d("target");
        List<Obj> entries = new ArrayList<>(), tasks = new ArrayList<>();
        for (Obj e : h.<Obj>l("entries")) {
            if ("confirmed".equals(e.s("status"))) done += e.d("hours");
            if ("done".equals(e.s("status"))) pending += e.d("hours");
            entries.add(pick(e, "id", "title", "hours", "status", "confirmed_at"));
        }
        for (Obj t : availableTasks(p))
            tasks.add(pick(t, "id", "title", "description", "hours", "free", "date", "location").with("image_id", t.b("image") ? t.s("id") : null));
        return obj("target", target, "done", done, "pending", pending, "open", Math.max(0, target - done - pending),
                "buyout_per_hour", h.d("buyout_per_hour"), "entries", entries, "available_tasks", tasks);
    }

    static boolean pollOpen(Obj x) { return x.b("open") && x.s("ends_at").compareTo(today()) >= 0; }

    @SuppressWarnings("unchecked")
    static Obj pollView(Obj x, Obj p) {
        Obj counts = new Obj();
        for (Obj o : x.<Obj>l("options")) counts.put(o.s("id"), (long) x.o("counts").d(o.s("id")));
        long total = (long) x.d("total_votes");
        List<Object> mine = List.of();
        for (var e : x.o("votes").entrySet()) {
            total++;
            for (Object id : (List<Object>) e.getValue()) counts.put(id.toString(), (long) counts.d(id.toString()) + 1);
            if (e.getKey().equals(p.s("id"))) mine = (List<Object>) e.getValue();
        }
        return pick(x, "id", "question", "ends_at", "multi", "options").with("open", pollOpen(x), "counts", counts,
                "total_votes", total, "my_vote", mine);
    }

    static Obj vote(Obj p, Obj x, List<Object> ids) {
        if (!pollOpen(x)) throw err(409, "Die Umfrage ist beendet");
        if (ids.isEmpty()) throw err(400, "Bitte eine Antwort wählen");
        if (!x.b("multi") && ids.size() > 1) throw err(400, "Hier ist nur eine Antwort möglich");
        List<Object> chosen = new ArrayList<>();
        for (Object id : ids) {
            find(x.l("options"), id.toString(), "Antwort");
            if (!chosen.contains(id.toString())) chosen.add(id.toString());
        }
        x.o("votes").put(p.s("id"), chosen);
        return OK;
    }

    static boolean newer(Obj x, Obj p, String section) {
        return x.s("created_at") != null && x.s("created_at").compareTo(p.o("seen").s(section)) > 0;
    }

    static Obj unread(Obj p, Obj c, String ref) {
        long chat = 0;
        for (Obj grp : groups(ref))
            for (Obj x : messages(grp, p))
                if (!ref.equals(x.s("sender")) && !x.l("read_by").contains(ref) && newer(x, p, "chat")) chat++;
        return obj("board", list("posts").stream().filter(x -> newer(x, p, "board")).count(),
                "chat", chat,
                "messages", inbox(c).stream().filter(x -> "kita".equals(x.s("from")) && !x.b("read")).count(),
                "portfolio", portfolio(c).stream().filter(x -> newer(x, p, "portfolio")).count(),
                "polls", list("polls").stream().filter(x -> pollOpen(x) && !x.o("votes").containsKey(p.s("id")) && newer(x, p, "polls")).count(),
                "hours", availableTasks(p).stream().filter(x -> newer(x, p, "hours")).count());
    }

    // ─── Chat ──────────────────────────────────────────────────────────

    static List<Obj> groups(String ref) {
        return list("chat_groups").stream().filter(x -> x.l("members").contains(ref)).toList();
    }

    static Obj group(String id, String ref) {
        Obj grp = find(list("chat_groups"), id, "Chat");
        if (!grp.l("members").contains(ref)) throw err(404, "Chat nicht gefunden");
        return grp;
    }

    static boolean blocked(Obj p, String ref) {
        return p.<Obj>l("blocked").stream().anyMatch(x -> ref.equals(x.s("ref")));
    }

    static List<Obj> messages(Obj grp, Obj p) {
        List<Obj> out = new ArrayList<>();
        for (Obj x : list("chat_messages")) if (grp.s("id").equals(x.s("group")) && !blocked(p, x.s("sender"))) out.add(x);
        out.sort(by("created_at"));
        return out;
    }

    static String name(String ref) {
        return ref.startsWith("child:") ? child(ref.substring(6)).s("family") : find(list("staff"), ref, "Mitarbeiter").s("name");
    }

    static Obj member(String ref) {
        boolean parent = ref.startsWith("child:");
        return obj("kind", parent ? "parent" : "staff", "ref", ref, "name", name(ref), "child_id", parent ? ref.substring(6) : null);
    }

    static boolean deletable(Obj grp, String ref) { return "direct".equals(grp.s("type")) || ref.equals(grp.s("creator")); }

    static Obj groupView(Obj grp, Obj p, String ref) {
        List<Obj> ms = messages(grp, p), members = new ArrayList<>();
        for (String r : grp.<String>l("members")) members.add(member(r));
        Obj last = ms.isEmpty() ? null : ms.get(ms.size() - 1);
        String name = grp.s("name");
        if ("direct".equals(grp.s("type")))
            for (Obj m : members) if (!ref.equals(m.s("ref"))) name = m.s("name");
        String preview = last == null ? null : switch (last.s("kind")) {
            case "image" -> "📷 Foto";
            case "audio" -> "🎤 Sprachnachricht";
            default -> last.s("text");
        };
        boolean del = deletable(grp, ref);
        return pick(grp, "id", "type", "kita_group", "created_at").with("name", name, "member_count", members.size(),
                "last_at", last == null ? grp.s("created_at") : last.s("created_at"), "last_preview", preview,
                "deletable", del, "parent_deletable", del, "members", members);
    }

    static Obj messageView(Obj x, String ref, int members) {
        String sender = x.s("sender");
        boolean mine = ref.equals(sender);
        long readCount = x.<String>l("read_by").stream().filter(r -> !r.equals(sender)).count();
        List<String> viewedBy = x.l("viewed_by");
        return pick(x, "id", "kind", "created_at", "text", "duration").with("sender_kind", sender.startsWith("child:") ? "parent" : "staff",
                "sender_ref", sender, "sender_name", name(sender), "mine", mine,
                "image_id", "image".equals(x.s("kind")) ? x.s("id") : null, "audio_id", "audio".equals(x.s("kind")) ? x.s("id") : null,
                "view_once", x.b("view_once"), "viewed", mine ? !viewedBy.isEmpty() : viewedBy.contains(ref),
                "read", mine ? readCount > 0 : true, "read_count", readCount, "recipient_count", members - 1);
    }

    static Obj send(Obj grp, String ref, Obj msg) {
        msg.with("id", next("c"), "group", grp.s("id"), "sender", ref, "created_at", now(),
                "read_by", new ArrayList<>(List.of(ref)), "viewed_by", new ArrayList<>());
        list("chat_messages").add(msg);
        return msg;
    }

    static Obj direct(Obj p, String ref, String childId) {
        Obj other = child(childId);
        String otherRef = "child:" + other.s("id");
        if (p.l("children").contains(other.s("id"))) throw err(400, "Mit dem eigenen Kind kann kein Chat begonnen werden");
        if (blocked(p, otherRef)) throw err(403, "Diese Familie ist blockiert");
        for (Obj grp : groups(ref))
            if ("direct".equals(grp.s("type")) && grp.l("members").contains(otherRef)) return groupView(grp, p, ref);
        Obj grp = obj("id", next("cg"), "type", "direct", "name", null, "kita_group", null, "created_at", now(),
                "creator", ref, "members", new ArrayList<>(List.of(ref, otherRef)));
        list("chat_groups").add(grp);
        return groupView(grp, p, ref);
    }

    static Obj block(Obj p, String ref, String messageId) {
        Obj x = find(list("chat_messages"), messageId, "Nachricht");
        group(x.s("group"), ref);
        String sender = x.s("sender");
        if (sender.equals(ref)) throw err(400, "Du kannst dich nicht selbst blockieren");
        if (!sender.startsWith("child:")) throw err(400, "Mitarbeitende der Kita können nicht blockiert werden");
        if (!blocked(p, sender)) p.l("blocked").add(obj("kind", "parent", "ref", sender, "name", name(sender), "seit", now()));
        return obj("success", true, "blockiert", name(sender));
    }

    // ─── Server ────────────────────────────────────────────────────────

    static Map<String, String> query(String q) {
        Map<String, String> out = new HashMap<>();
        if (q != null) for (String kv : q.split("&")) {
            String[] parts = kv.split("=", 2);
            out.put(URLDecoder.decode(parts[0], StandardCharsets.UTF_8), parts.length > 1 ? URLDecoder.decode(parts[1], StandardCharsets.UTF_8) : "");
        }
        return out;
    }

    static void handle(HttpExchange ex, boolean plain) throws IOException {
        String m = ex.getRequestMethod(), path = ex.getRequestURI().getRawPath();
        int code = 200;
        Object r;
        try {
            byte[] in = ex.getRequestBody().readAllBytes();
            synchronized (KitaServer.class) {
                if (!plain && m.equals("GET") && is(path, "/media/([^/]+)")) r = blob("media/" + g[0]);
                else if (!path.startsWith("/api/kita/")) throw err(404, "Nicht gefunden");
                else if (plain && !path.equals("/api/kita/ping")) throw err(403, "Bitte HTTPS verwenden");
                else r = route(m, path.substring("/api/kita".length()), query(ex.getRequestURI().getRawQuery()),
                            in.length == 0 ? new Obj() : parseObj(new String(in, StandardCharsets.UTF_8)),
                            ex.getRequestHeaders().getFirst("X-Parent-Token"));
            }
        } catch (Err e) {
            code = e.code;
            r = obj("detail", e.getMessage());
        } catch (Exception e) {
            e.printStackTrace();
            code = 500;
            r = obj("detail", "Interner Fehler: " + e);
        }
        byte[] out = r instanceof Blob b ? b.data() : json(r).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", r instanceof Blob b ? b.type() : "application/json; charset=utf-8");
        ex.sendResponseHeaders(code, out.length);
        try (OutputStream o = ex.getResponseBody()) { o.write(out); }
        System.out.printf("%s %s %s -> %d%n", plain ? "http " : "https", m, path, code);
    }

    static void keytool(String... args) throws Exception {
        List<String> cmd = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "keytool").toString()));
        cmd.addAll(List.of(args));
        Process pr = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        String out = new String(pr.getInputStream().readAllBytes());
        if (pr.waitFor() != 0) throw new IllegalStateException("keytool failed: " + out);
    }

    /** Makes (once) a self-signed certificate for 127.0.0.1/localhost and a trust store holding it. */
    static SSLContext tls(Path dir) throws Exception {
        Path keys = dir.resolve("server.p12"), trust = dir.resolve("truststore.p12"), cert = dir.resolve("server.cer");
        if (!Files.exists(keys) || !Files.exists(trust)) {
            Files.createDirectories(dir);
            for (Path f : List.of(keys, trust, cert)) Files.deleteIfExists(f);
            keytool("-genkeypair", "-alias", "kita", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                    "-dname", "CN=localhost", "-ext", "SAN=ip:127.0.0.1,dns:localhost",
                    "-keystore", keys.toString(), "-storetype", "PKCS12", "-storepass", PASS, "-keypass", PASS);
            keytool("-exportcert", "-alias", "kita", "-keystore", keys.toString(), "-storepass", PASS, "-rfc", "-file", cert.toString());
            keytool("-importcert", "-noprompt", "-alias", "kita", "-file", cert.toString(),
                    "-keystore", trust.toString(), "-storetype", "PKCS12", "-storepass", PASS);
        }
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(keys)) { ks.load(in, PASS.toCharArray()); }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, PASS.toCharArray());
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), null, null);
        return ctx;
    }

    public static void main(String[] args) throws Exception {
        System.setProperty("java.awt.headless", "true");
        // A request not read within 2 s is dropped (on both ports; the app's local requests take far less):
        // the app's TLS handshake on the plain port then fails fast and it finds the plain ping ("no HTTPS")
        // instead of timing out.
        System.setProperty("sun.net.httpserver.maxReqTime", "2");
        int httpsPort = args.length > 0 ? Integer.parseInt(args[0]) : 8443, httpPort = args.length > 1 ? Integer.parseInt(args[1]) : 8080;
        Path base = Files.exists(Path.of("stubs", "kita-seed.json")) ? Path.of("") : Path.of("..");
        load(base.resolve("stubs/kita-seed.json"));
        Path dir = base.resolve("target/kita-stub").toAbsolutePath().normalize();
        InetAddress loopback = InetAddress.getByName("127.0.0.1");
        HttpsServer https = HttpsServer.create(new InetSocketAddress(loopback, httpsPort), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(tls(dir)));
        https.createContext("/", ex -> handle(ex, false));
        https.setExecutor(Executors.newFixedThreadPool(8));
        https.start();
        HttpServer http = HttpServer.create(new InetSocketAddress(loopback, httpPort), 0);
        http.createContext("/", ex -> handle(ex, true));
        http.start();
        Obj p = list("parents").get(0);
        System.out.println("Kita-Stand-in: https://127.0.0.1:" + httpsPort + "/api/kita/...  (in der App: 127.0.0.1:" + httpsPort + ")");
        System.out.println("Nur HTTP (zeigt \"kein HTTPS\"): 127.0.0.1:" + httpPort);
        System.out.println("Truststore: " + dir.resolve("truststore.p12") + " (Passwort " + PASS + ")");
        System.out.println("Konto: " + p.s("email") + " / " + p.s("password"));
        for (Obj c : list("children")) if (c.get("code") != null)
            System.out.println("Zugangscode " + c.s("code") + ": " + c.s("first_name") + " " + c.s("last_name") + " (" + c.s("group") + ")");
    }
}
