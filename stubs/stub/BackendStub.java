// Stand-in for the dealer group's backend, which can't be had here. In-memory HTTP server (JDK httpserver + gson):
// keeps what the app posts in named tables and answers from them; owner-only data is seeded from stubs/seed.json.
package stub;

import com.google.gson.*;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import javax.imageio.ImageIO;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.*;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

public class BackendStub {
    static final String ROOT = "/gestor_web";
    static final long CODE_TTL = 30 * 60 * 1000L;
    static final Gson GSON = new GsonBuilder().serializeNulls().create();

    private final Map<String, List<JsonObject>> db = new HashMap<>();
    private final Map<String, byte[]> files = new HashMap<>();
    private final List<String> log = new java.util.concurrent.CopyOnWriteArrayList<>();
    private final Map<String, Route> routes = new HashMap<>();
    private final Random random = new Random();
    private HttpServer server;
    private ExecutorService pool;

    interface Route { Object on(Req r) throws Exception; }

    static class Req {
        String method, path, type, auth;
        String[] a = {};
        Map<String, String> f = new LinkedHashMap<>();
        JsonObject json;
        byte[] body;

        String arg(int i) { return i < a.length ? a[i] : ""; }
        /** The value of form field data[model][field], "" when absent. */
        String v(String model, String field) { return f.getOrDefault("data[" + model + "][" + field + "]", ""); }
        /** All data[model][x] form fields as {x: value}. */
        JsonObject m(String model) {
            JsonObject o = new JsonObject();
            String p = "data[" + model + "][";
            f.forEach((k, v) -> { if (k.startsWith(p) && k.endsWith("]")) o.addProperty(k.substring(p.length(), k.length() - 1), v); });
            return o;
        }
    }

    public static BackendStub start(int port) throws IOException {
        BackendStub s = new BackendStub();
        s.seed();
        s.routes();
        s.server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        s.server.createContext("/", s::serve);
        s.server.setExecutor(s.pool = Executors.newCachedThreadPool());
        s.server.start();
        return s;
    }

    public static void main(String[] args) throws Exception {
        BackendStub s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("stand-in backend at " + s.url() + ROOT.substring(1) + "/");
        Thread.currentThread().join();
    }

    public int port() { return server.getAddress().getPort(); }
    public String url() { return "http://127.0.0.1:" + port() + "/"; }
    public void stop() { server.stop(0); pool.shutdownNow(); }
    public synchronized List<JsonObject> table(String name) { return db.computeIfAbsent(name, k -> new ArrayList<>()); }
    public List<String> log() { return log; }

    private void seed() throws IOException {
        Path p = Paths.get(System.getProperty("stub.seed", "stubs/seed.json"));
        InputStream in = Files.exists(p) ? Files.newInputStream(p) : BackendStub.class.getResourceAsStream("/seed.json");
        JsonObject s = JsonParser.parseString(new String(in.readAllBytes(), UTF_8)).getAsJsonObject();
        in.close();
        for (String k : s.keySet()) if (!k.startsWith("_")) for (JsonElement e : s.getAsJsonArray(k)) table(k).add(e.getAsJsonObject());
    }

    void log(String line) { log.add(line); System.out.println("[stub] " + line); }

    // ---------------------------------------------------------------- HTTP
    private void serve(HttpExchange x) throws IOException {
        Object out;
        int code = 200;
        Req r = new Req();
        try {
            r.method = x.getRequestMethod();
            r.path = x.getRequestURI().getRawPath();
            r.type = String.valueOf(x.getRequestHeaders().getFirst("Content-Type"));
            r.auth = String.valueOf(x.getRequestHeaders().getFirst("Authorization"));
            r.body = x.getRequestBody().readAllBytes();
            form(r.f, x.getRequestURI().getRawQuery());
            if (r.type.contains("json") && r.body.length > 0) r.json = JsonParser.parseString(new String(r.body, UTF_8)).getAsJsonObject();
            else if (!r.type.startsWith("multipart/")) form(r.f, new String(r.body, UTF_8));
            log(r.method + " " + r.path + " " + (r.json != null ? r.json : r.f));
            out = dispatch(r);
            if (out == null) { code = 404; out = obj("message", "Caminho desconhecido: " + r.path); }
        } catch (Exception e) {
            code = 500;
            out = obj("message", "Erro: " + e, "errors", obj("server", arr(String.valueOf(e))));
        }
        String ct = "application/json; charset=utf-8";
        byte[] b;
        if (out instanceof byte[]) { b = (byte[]) out; ct = Objects.requireNonNullElse(URLConnection.guessContentTypeFromName(r.path), "image/png"); }
        else if (out instanceof String) { b = ((String) out).getBytes(UTF_8); ct = "text/html; charset=utf-8"; }
        else b = GSON.toJson((JsonElement) out).getBytes(UTF_8);
        x.getResponseHeaders().set("Content-Type", ct);
        x.sendResponseHeaders(code, b.length == 0 ? -1 : b.length);
        try (OutputStream o = x.getResponseBody()) { o.write(b); }
    }

    private Object dispatch(Req r) throws Exception {
        if (!r.path.startsWith(ROOT + "/")) return null;
        List<String> seg = new ArrayList<>();
        for (String s : r.path.substring(ROOT.length()).split("/")) if (!s.isEmpty()) seg.add(URLDecoder.decode(s, UTF_8));
        for (int n = seg.size(); n > 0; n--) {
            Route h = routes.get(String.join("/", seg.subList(0, n)).toLowerCase());
            if (h == null) continue;
            r.a = seg.subList(n, seg.size()).toArray(new String[0]);
            synchronized (this) { return h.on(r); }
        }
        return null;
    }

    static void form(Map<String, String> f, String s) {
        if (s == null || s.isEmpty()) return;
        for (String kv : s.split("&")) {
            int i = kv.indexOf('=');
            f.put(URLDecoder.decode(i < 0 ? kv : kv.substring(0, i), UTF_8), i < 0 ? "" : URLDecoder.decode(kv.substring(i + 1), UTF_8));
        }
    }

    void on(String path, Route h) { routes.put(path.toLowerCase(), h); }

    // ---------------------------------------------------------------- tables and JSON helpers
    List<JsonObject> t(String name) { return table(name); }

    static String s(JsonObject o, String k) { JsonElement e = o == null ? null : o.get(k); return e == null || e.isJsonNull() ? "" : e.isJsonPrimitive() ? e.getAsString() : e.toString(); }

    JsonObject first(String table, Predicate<JsonObject> p) { for (JsonObject o : t(table)) if (p.test(o)) return o; return null; }

    List<JsonObject> rows(String table, String key, String value) {
        List<JsonObject> l = new ArrayList<>();
        for (JsonObject o : t(table)) if (s(o, key).equals(value)) l.add(o);
        return l;
    }

    JsonObject byId(String table, String id) { return id.isEmpty() ? null : first(table, o -> s(o, "id").equals(id)); }

    /** Gives the row the next id of its table and created/modified stamps, and stores it. */
    JsonObject add(String table, JsonObject row) {
        long id = 0;
        for (JsonObject o : t(table)) if (!s(o, "id").isEmpty()) id = Math.max(id, o.get("id").getAsLong());
        row.addProperty("id", id + 1);
        if (!row.has("created")) row.addProperty("created", now());
        row.addProperty("modified", now());
        t(table).add(row);
        return row;
    }

    static JsonElement json(Object v) {
        return v == null ? JsonNull.INSTANCE : v instanceof JsonElement ? (JsonElement) v : v instanceof Number ? new JsonPrimitive((Number) v)
                : v instanceof Boolean ? new JsonPrimitive((Boolean) v) : new JsonPrimitive(v.toString());
    }

    static JsonObject obj(Object... kv) { JsonObject o = new JsonObject(); for (int i = 0; i < kv.length; i += 2) o.add((String) kv[i], json(kv[i + 1])); return o; }
    static JsonArray arr(Object... v) { JsonArray a = new JsonArray(); for (Object o : v) a.add(json(o)); return a; }
    static JsonObject ok(Object... kv) { JsonObject o = obj(kv); o.addProperty("message", "ok"); return o; }
    static JsonObject errors(String field, String msg) { return obj("message", msg, "errors", obj(field, arr(msg))); }
    static JsonObject error(String msg) { return obj("message", msg, "error", msg); }
    static JsonObject pick(JsonObject row, String... keys) { JsonObject o = new JsonObject(); for (String k : keys) o.add(k, json(row.get(k))); return o; }
    static JsonArray wrapAll(String model, Collection<JsonObject> l) { JsonArray a = new JsonArray(); for (JsonObject o : l) a.add(obj(model, o)); return a; }
    static String digits(String s) { return s.replaceAll("\\D", ""); }
    static String now() { return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()); }
    static boolean active(JsonObject o) { return !s(o, "active").matches("0|false"); }
    static boolean yes(JsonObject o, String k) { return s(o, k).matches("1|true"); }
    static JsonElement num(String s) { try { return new JsonPrimitive(Long.parseLong(s)); } catch (NumberFormatException e) { return new JsonPrimitive(s); } }
    static Double dbl(String s) { try { return Double.parseDouble(s); } catch (NumberFormatException e) { return null; } }
    static Date date(String pattern, String s) { try { SimpleDateFormat f = new SimpleDateFormat(pattern); f.setLenient(false); return f.parse(s); } catch (Exception e) { return null; } }

    /** A dealer by its id or its CRM id (empresa_id). */
    JsonObject dealer(String id) { return id.isEmpty() ? null : first("companies", c -> s(c, "id").equals(id) || s(c, "empresa_id").equals(id)); }
    JsonObject client(String id) { JsonObject c = byId("clients", id); return c != null && active(c) ? c : null; }
    JsonObject car(String id, String clientId) { JsonObject c = byId("cars", id); return c != null && active(c) && s(c, "client_id").equals(clientId) ? c : null; }
    /** An uploaded file named by the form's filename (and ext). */
    String upload(Req r) {
        String n = r.f.getOrDefault("filename", ""), e = r.f.getOrDefault("ext", "");
        return files.containsKey(n) ? n : files.containsKey(n + "." + e) ? n + "." + e : null;
    }

    static JsonObject carOut(JsonObject c) {
        return obj("Car", pick(c, "id", "model", "color", "odometer", "ano_modelo", "ano_fabricacao", "marca", "efficiency", "license_plate", "chassi"),
                "CarsPicture", s(c, "picture").isEmpty() ? arr() : arr(obj("imagem", s(c, "picture"))));
    }

    JsonArray carsOf(String clientId) { JsonArray a = new JsonArray(); for (JsonObject c : rows("cars", "client_id", clientId)) if (active(c)) a.add(carOut(c)); return a; }

    JsonObject clientOut(JsonObject c) {
        return ok("client", arr(obj("Client", pick(c, "id", "email", "first_name", "last_name", "birth_date", "cpf_cnpj", "crm_id", "chosen_company_name", "chosen_company_id", "phone"))),
                "clientProfilePicture", s(c, "imagem").isEmpty() ? arr() : arr(obj("ClientsProfilePicture", obj("imagem", s(c, "imagem")))),
                "cars", carsOf(s(c, "id")));
    }

    /** A taken e-mail or CPF/CNPJ among the other active clients. */
    JsonObject taken(JsonObject self, JsonObject d) {
        String e = s(d, "email"), cpf = digits(s(d, "cpf_cnpj"));
        if (!e.isEmpty() && first("clients", c -> c != self && active(c) && s(c, "email").equalsIgnoreCase(e)) != null) return errors("email", "E-mail já cadastrado");
        if (!cpf.isEmpty() && first("clients", c -> c != self && active(c) && s(c, "cpf_cnpj").equals(cpf)) != null) return errors("cpf_cnpj", "CPF/CNPJ já cadastrado");
        return null;
    }

    /** The cars the CRM knows for the client's CPF become the client's cars (once). */
    void attachCrmCars(JsonObject c) {
        String cpf = s(c, "cpf_cnpj");
        for (JsonObject k : t("crm_cars")) {
            if (cpf.isEmpty() || !s(k, "cpf_cnpj").equals(cpf) || first("cars", x -> s(x, "crm_car").equals(s(k, "license_plate") + cpf)) != null) continue;
            JsonObject car = k.deepCopy();
            car.remove("cpf_cnpj");
            car.add("client_id", c.get("id"));
            car.addProperty("crm_car", s(k, "license_plate") + cpf);
            add("cars", car);
            if (s(c, "crm_id").isEmpty()) c.addProperty("crm_id", 7000 + c.get("id").getAsLong());
        }
    }

    JsonObject newClient(JsonObject d) {
        JsonObject c = d.deepCopy();
        for (String k : new String[]{"facebookLogin", "username", "app_os"}) c.remove(k);
        c.addProperty("cpf_cnpj", digits(s(d, "cpf_cnpj")));
        c.add("crm_id", JsonNull.INSTANCE);
        add("clients", c);
        for (JsonObject a : t("alerts")) add("clients_alerts", obj("client_id", c.get("id"), "alert_id", a.get("id"), "last_alert", null, "viewed", false));
        attachCrmCars(c);
        return c;
    }

    /** Recomputes the km/l of each of the car's fuel entries (full tank to full tank) and returns the latest one. */
    String fuelEfficiency(JsonObject car) {
        List<JsonObject> l = rows("abastecimentos", "car_id", s(car, "id"));
        l.sort(Comparator.comparingDouble((JsonObject a) -> a.get("odometer").getAsDouble()).thenComparingLong(a -> a.get("id").getAsLong()));
        Double last = null;
        double litres = 0;
        String eff = "";
        for (JsonObject a : l) {
            double odo = a.get("odometer").getAsDouble(), e = 0;
            litres += a.get("total_price").getAsDouble() / a.get("unit_price").getAsDouble();
            if (s(a, "tank_filled").equals("1")) {
                if (last != null && odo > last) e = (odo - last) / litres;
                last = odo;
                litres = 0;
            }
            a.addProperty("efficiency", e);
            if (e > 0) eff = String.valueOf(e);
        }
        car.addProperty("efficiency", eff);
        return eff;
    }

    /** The client asking for a recovery code: e-mail and, when given, CPF/CNPJ must match. */
    JsonObject resetClient(Req r) {
        String e = r.v("Client", "email"), cpf = digits(r.v("Client", "cpf_cnpj"));
        return e.isEmpty() ? null : first("clients", c -> active(c) && s(c, "email").equalsIgnoreCase(e) && (cpf.isEmpty() || s(c, "cpf_cnpj").equals(cpf)));
    }

    /** The client's last unused recovery code if it matches and has not expired, else null and the error text in msg[0]. */
    JsonObject resetCode(Req r, JsonObject c, String[] msg) {
        msg[0] = "Cliente não encontrado para o e-mail e CPF informados";
        if (c == null) return null;
        JsonObject k = null;
        for (JsonObject x : rows("reset_codes", "client_id", s(c, "id"))) if (!yes(x, "used")) k = x;
        msg[0] = "Código inválido";
        if (k == null || !s(k, "code").equals(r.v("Client", "reset_code"))) return null;
        msg[0] = "Código expirado";
        return System.currentTimeMillis() - k.get("time").getAsLong() > CODE_TTL ? null : k;
    }

    List<JsonObject> pendingSurveys(String clientId) {
        List<JsonObject> l = new ArrayList<>();
        for (JsonObject e : rows("events", "client_id", clientId)) {
            if (s(e, "status").equals("CANCELADO")) continue;
            JsonObject car = byId("cars", s(e, "car_id"));
            for (JsonObject p : t("pesquisas"))
                if (first("survey_answers", x -> s(x, "idEvento").equals(s(e, "id")) && s(x, "idPesquisa").equals(s(p, "id"))) == null)
                    l.add(obj("idPesquisa", p.get("id"), "idEvento", e.get("id"), "idCliente", num(clientId), "idTipoEvento", s(p, "idTipoEvento"),
                            "veiculo", car == null ? null : obj("modelo", s(car, "model"), "placa", s(car, "license_plate"), "chassi", s(car, "chassi"))));
        }
        return l;
    }

    /** Service orders of a car: those bound to its plate/chassi and those bound to no car. */
    List<JsonObject> orders(String kind, String value) {
        List<JsonObject> l = new ArrayList<>();
        for (JsonObject o : t("service_orders")) if (!o.has("placa") && !o.has("chassi") || !value.isEmpty() && s(o, kind).equalsIgnoreCase(value)) l.add(o);
        return l;
    }

    Object fuelDelete(Req r, String month) {
        JsonObject car = car(r.arg(0), r.v("Abastecimento", "client_id"));
        if (car == null) return errors("car_id", "Veículo não encontrado");
        if (month == null) return errors("month", "Mês inválido");
        t("abastecimentos").removeIf(a -> s(a, "car_id").equals(r.arg(0)) && s(a, "date_fueled").startsWith(month));
        return ok("efficiency", fuelEfficiency(car));
    }

    /** "MM/yyyy" (or the epoch ms of the month's first day) as the "yyyy-MM" prefix of date_fueled. */
    static String month(String m) {
        if (m.matches("\\d{2}/\\d{4}")) return m.substring(3) + "-" + m.substring(0, 2);
        return m.matches("\\d{6,}") ? new SimpleDateFormat("yyyy-MM").format(new Date(Long.parseLong(m))) : null;
    }

    Object editCar(Req r, boolean delete) {
        JsonObject c = byId("cars", r.arg(0)), d = r.m("Car");
        if (c == null || !active(c)) return errors("id", "Veículo não encontrado");
        if (!s(d, "odometer").replace(".", "").matches("\\d*")) return errors("odometer", "Quilometragem inválida");
        JsonObject e = plateTaken(c, d);
        if (e != null) return e;
        if (d.has("odometer")) d.addProperty("odometer", s(d, "odometer").replace(".", ""));
        d.remove("possui_veiculo");
        for (String k : d.keySet()) c.add(k, d.get(k));
        if (delete || r.v("Car", "possui_veiculo").equals("NAO")) c.addProperty("active", "0");
        c.addProperty("modified", now());
        return ok();
    }

    JsonObject plateTaken(JsonObject self, JsonObject d) {
        String p = s(d, "license_plate").replace("-", "");
        if (!p.isEmpty() && first("cars", c -> c != self && active(c) && s(c, "license_plate").replace("-", "").equalsIgnoreCase(p)) != null)
            return errors("license_plate", "Placa já cadastrada");
        return null;
    }

    static byte[] png(String name) throws IOException {
        BufferedImage i = new BufferedImage(48, 48, BufferedImage.TYPE_INT_RGB);
        Graphics g = i.getGraphics();
        g.setColor(new Color(name.hashCode() & 0x7f7f7f | 0x404040));
        g.fillRect(0, 0, 48, 48);
        g.dispose();
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        ImageIO.write(i, "png", o);
        return o.toByteArray();
    }

    /** The bytes of the multipart part named "file"; names[0] gets its file name. */
    static byte[] filePart(Req r, String[] names) {
        Matcher b = Pattern.compile("boundary=\"?([^\";]+)").matcher(r.type);
        if (!b.find()) return null;
        for (String part : new String(r.body, ISO_8859_1).split(Pattern.quote("--" + b.group(1)))) {
            int h = part.indexOf("\r\n\r\n");
            if (h < 0 || !part.substring(0, h).contains("name=\"file\"")) continue;
            Matcher n = Pattern.compile("filename=\"([^\"]*)\"").matcher(part.substring(0, h));
            names[0] = n.find() ? n.group(1) : "file";
            String data = part.substring(h + 4);
            return (data.endsWith("\r\n") ? data.substring(0, data.length() - 2) : data).getBytes(ISO_8859_1);
        }
        return null;
    }

    // ---------------------------------------------------------------- paths (under /gestor_web, any method)
    private void routes() {
        // start-up, menus, group data
        on("menus/retornaLista", r -> {
            JsonArray a = new JsonArray();
            int pending = pendingSurveys(r.arg(0)).size();
            for (JsonObject m : t("menus")) {
                JsonObject c = m.deepCopy();
                if (s(m, "name").equals("Pesquisas") && pending > 0) c.addProperty("badge", String.valueOf(pending));
                a.add(obj("Menu", c));
            }
            return a;
        });
        on("img", r -> {
            String n = r.arg(0);
            byte[] b = files.get(n);
            if (b == null && n.matches("(th|nr)_.+")) b = files.get(n.substring(3));
            return b != null ? b : png(n);
        });
        on("uploads/upload", r -> {
            String[] name = {""};
            byte[] b = filePart(r, name);
            if (b == null || b.length == 0) return obj("message", "Arquivo não enviado", "error", "Arquivo não enviado");
            String ext = name[0].contains(".") ? name[0].substring(name[0].lastIndexOf('.') + 1).toLowerCase() : "jpg";
            JsonObject u = add("uploads", obj("original", name[0], "ext", ext, "size", b.length));
            String stored = "up" + s(u, "id") + "." + ext;
            u.addProperty("filename", stored);
            files.put(stored, b);
            return ok("error", "false", "filename", stored, "ext", ext);
        });
        on("grupo_empresas/retornaLista", r -> wrapAll("GrupoEmpresa", t("group_company")));
        on("rotinas/retornaLista", r -> wrapAll("Rotina", t("routines")));
        on("ClientsInstallations/newInstallation", r -> obj("newInstallation", add("installations", r.m("ClientsInstallation")).get("id")));
        on("companies/retornaLista", r -> wrapAll("Company", t("companies")));
        on("companies/listMarcas2", r -> {
            JsonArray a = new JsonArray();
            Set<String> brands = new TreeSet<>();
            a.add(obj("idMarca", "- Selecione -")); // the app takes the first brand as "none chosen"
            for (JsonObject c : t("companies")) brands.add(s(c, "marca_bandeira"));
            for (String b : brands) a.add(obj("idMarca", b));
            return a;
        });
        on("companies/listEmpresasMarcas", r -> {
            JsonArray a = new JsonArray();
            for (JsonObject c : t("companies")) a.add(obj("Marca", obj("company_id", c.get("empresa_id"), "descricao", s(c, "marca_bandeira"))));
            return a;
        });
        on("companies/buscaModelosCrm", r -> {
            JsonArray a = new JsonArray();
            for (JsonObject m : t("models")) if (s(m, "marca").equalsIgnoreCase(r.f.getOrDefault("data[Marca]", ""))) a.add(s(m, "modelo"));
            return a;
        });
        on("companies/buscaModeloVersaoCrm", r -> {
            JsonArray a = new JsonArray();
            for (JsonObject m : t("models")) if (s(m, "marca").equalsIgnoreCase(r.f.getOrDefault("data[Marca]", ""))) a.addAll(m.getAsJsonArray("versoes"));
            return a;
        });
        on("whatsapp_contacts/retornaLista", r -> {
            List<JsonObject> l = new ArrayList<>(t("whatsapp_contacts"));
            l.sort(Comparator.comparing(c -> s(c, "company_name")));
            return wrapAll("WhatsappContact", l);
        });
        on("tweets/retornaLista", r -> wrapAll("Tweet", rows("tweets", "company_id", r.arg(0))));
        on("geo_pushes/listLocations", r -> wrapAll("GeoPush", rows("geo_pushes", "company_id", r.arg(0))));
        on("clients_locations/add2", r -> {
            JsonObject d = r.m("ClientsLocation");
            if (client(s(d, "client_id")) == null) return errors("client_id", "Cliente não encontrado");
            if (dbl(s(d, "latitude")) == null || dbl(s(d, "longitude")) == null) return errors("latitude", "Localização inválida");
            return ok("id", add("clients_locations", d).get("id"));
        });

        // the posts service (its token and timeline calls), which can't be reached either: answered from the seed's posts
        on("posts/oauth2/token", r -> r.auth.startsWith("Basic ") && r.f.getOrDefault("grant_type", "").equals("client_credentials")
                ? obj("token_type", "bearer", "access_token", "posts-token") : obj("errors", arr(obj("message", "Unable to verify your credentials"))));
        on("posts/statuses/user_timeline.json", r -> {
            // This check accepts only the fixed token that the route above hands out for any Basic
            // header with grant_type client_credentials, whatever the credentials in it. An OAuth
            // 2 client-credentials endpoint authenticates the client before it issues a token, and
            // this stub never does.
            if (!r.auth.equals("Bearer posts-token")) return obj("errors", arr(obj("message", "Invalid or expired token")));
            List<JsonObject> l = new ArrayList<>();
            long since = num(r.f.getOrDefault("since_id", "0")).getAsLong();
            for (JsonObject p : t("posts")) if (s(p, "screen_name").equalsIgnoreCase(r.f.getOrDefault("screen_name", "")) && p.get("id").getAsLong() > since) l.add(p);
            l.sort(Comparator.comparing((JsonObject p) -> p.get("id").getAsLong()).reversed());
            JsonArray a = new JsonArray();
            for (JsonObject p : l.subList(0, Math.min(l.size(), Integer.parseInt(r.f.getOrDefault("count", "20"))))) {
                JsonObject o = obj("id", p.get("id"), "created_at", s(p, "created_at"), "full_text", s(p, "full_text"),
                        "user", obj("screen_name", s(p, "screen_name"), "name", s(p, "name"), "profile_image_url", url() + ROOT.substring(1) + "/img/" + s(p, "profile_image")));
                if (!s(p, "media").isEmpty()) o.add("entities", obj("media", arr(obj("media_url", url() + ROOT.substring(1) + "/img/" + s(p, "media")))));
                a.add(o);
            }
            return a;
        });

        // clients: sign-up, sign-in, profile, password recovery, tours, contacts
        on("clients/add3", r -> {
            JsonObject d = r.m("Client");
            if (s(d, "facebookLogin").equals("true")) {
                String fb = s(d, "facebook_id"), e = s(d, "email");
                if (fb.isEmpty()) return errors("facebook_id", "Campo obrigatório");
                JsonObject c = first("clients", x -> active(x) && (s(x, "facebook_id").equals(fb) || !e.isEmpty() && s(x, "email").equalsIgnoreCase(e)));
                if (c == null) c = newClient(d);
                c.addProperty("facebook_id", fb);
                return clientOut(c);
            }
            for (String k : new String[]{"email", "password"}) if (s(d, k).isEmpty()) return errors(k, "Campo obrigatório: " + k);
            if (!s(d, "email").matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) return errors("email", "E-mail inválido");
            JsonObject e = taken(null, d);
            if (e != null) return e;
            JsonObject c = newClient(d);
            JsonObject inst = byId("installations", r.v("ClientsInstallation", "id"));
            if (inst != null) inst.add("client_id", c.get("id"));
            return clientOut(c);
        });
        on("clients/login2", r -> {
            String login = r.v("Client", "login"), cpf = digits(login);
            JsonObject c = login.isEmpty() ? null : first("clients", x -> active(x) && (s(x, "email").equalsIgnoreCase(login) || !login.contains("@") && !cpf.isEmpty() && s(x, "cpf_cnpj").equals(cpf)));
            if (c == null || !s(c, "password").equals(r.v("Client", "password")) || s(c, "password").isEmpty()) return errors("login", "Login ou senha inválidos");
            return clientOut(c);
        });
        on("clients/edit2", r -> {
            JsonObject c = client(r.arg(0)), d = r.m("Client");
            if (c == null) return errors("id", "Cliente não encontrado");
            if (d.has("email") && !s(d, "email").matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) return errors("email", "E-mail inválido");
            JsonObject e = taken(c, d);
            if (e != null) return e;
            if (d.has("cpf_cnpj")) d.addProperty("cpf_cnpj", digits(s(d, "cpf_cnpj")));
            if (d.has("chosen_company_id") && dealer(s(d, "chosen_company_id")) == null) return errors("chosen_company_id", "Concessionária não encontrada");
            for (String k : d.keySet()) c.add(k, d.get(k));
            c.addProperty("modified", now());
            attachCrmCars(c);
            return clientOut(c);
        });
        on("clients/processUploadedImage", r -> {
            JsonObject c = client(r.arg(0));
            String n = upload(r);
            if (c == null || n == null) return errors(c == null ? "client_id" : "filename", c == null ? "Cliente não encontrado" : "Imagem não encontrada");
            c.addProperty("imagem", n);
            return ok();
        });
        on("clients/getUrlCrm", r -> client(r.arg(0)) == null ? errors("id", "Cliente não encontrado")
                : ok("url_crm", url() + ROOT.substring(1) + "/crm/api", "usa_agenda_online", s(t("crm").get(0), "usa_agenda_online")));
        on("crm/moduloAgenda", r -> "<html><head><title>Agenda online</title></head><body><h1>Agendamento online</h1><p>"
                + (r.f.getOrDefault("placa", "") + r.f.getOrDefault("chassi", "")).replace("<", "&lt;") + "</p></body></html>");
        on("ClientsResetPasswords/requestRecoverCode", r -> {
            JsonObject c = resetClient(r);
            if (c == null) return error("Cliente não encontrado para o e-mail e CPF informados");
            String code = String.format("%06d", random.nextInt(1000000));
            long time = System.currentTimeMillis();
            add("reset_codes", obj("client_id", c.get("id"), "code", code, "time", time, "used", false));
            log("recover code for " + s(c, "email") + ": " + code);
            return ok("date_created", new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(new Date(time)));
        });
        on("ClientsResetPasswords/validateRecoverCode", r -> {
            String[] msg = {""};
            JsonObject c = resetClient(r), k = resetCode(r, c, msg);
            return k == null ? error(msg[0]) : ok("id", c.get("id"));
        });
        on("ClientsResetPasswords/changePassword", r -> {
            String[] msg = {""};
            JsonObject c = resetClient(r), k = resetCode(r, c, msg);
            if (k == null) return error(msg[0]);
            if (!s(c, "id").equals(r.arg(0))) return error("Cliente inválido");
            if (r.v("Client", "password").length() < 6) return error("A senha deve ter ao menos 6 caracteres");
            c.addProperty("password", r.v("Client", "password"));
            k.addProperty("used", true);
            return ok();
        });
        on("clientsTours/exibeTelaTour", r -> {
            JsonArray a = new JsonArray();
            for (JsonObject x : rows("clients_tours", "client_id", r.arg(0))) if (s(x, "tela").equals(r.v("ClientsTour", "tela"))) a.add(obj("ClientsTour", x));
            return a;
        });
        on("clientsTours/add2", r -> {
            String tela = r.v("ClientsTour", "tela");
            if (client(r.arg(0)) == null) return errors("client_id", "Cliente não encontrado");
            if (tela.isEmpty()) return errors("tela", "Campo obrigatório");
            if (first("clients_tours", x -> s(x, "client_id").equals(r.arg(0)) && s(x, "tela").equals(tela)) == null)
                add("clients_tours", obj("client_id", num(r.arg(0)), "tela", tela, "viewed", 1));
            return ok();
        });
        on("clientsTours/delete2", r -> { t("clients_tours").removeIf(x -> s(x, "client_id").equals(r.arg(0))); return ok(); });
        on("clients_contacts/add2", r -> {
            JsonObject d = r.m("ClientsContact");
            if (client(s(d, "client_id")) == null) return errors("client_id", "Cliente não encontrado");
            if (s(d, "message").trim().isEmpty()) return errors("message", "Escreva a sua mensagem");
            if (!s(d, "motivo_contato").matches("ELOGIO|SUGESTAO|RECLAMACAO")) return errors("motivo_contato", "Motivo inválido");
            if (dealer(s(d, "empresa_id")) == null) return errors("empresa_id", "Concessionária não encontrada");
            return ok("id", add("clients_contacts", d).get("id"));
        });

        // alerts and push notifications
        on("clients/retornaAlertasLista", r -> {
            JsonArray p = new JsonArray(), a = new JsonArray();
            boolean all = r.arg(2).equals("true");
            for (JsonObject n : rows("push_notifications", "client_id", r.arg(0)))
                if (all || !yes(n, "viewed")) p.add(obj("PushNotification", pick(n, "id", "message", "type", "created", "picture_url", "url_toopen", "viewed")));
            for (JsonObject n : rows("clients_alerts", "client_id", r.arg(0)))
                if (!yes(n, "viewed")) a.add(obj("ClientsAlert", pick(n, "id", "last_alert"), "Alert", obj("description", s(byId("alerts", s(n, "alert_id")), "description"))));
            return obj("push_notifications", p, "alerts", a);
        });
        on("clients/retornaAlertasQuantidade", r -> {
            int n = 0;
            for (String tb : new String[]{"push_notifications", "clients_alerts"}) for (JsonObject x : rows(tb, "client_id", r.arg(0))) if (!yes(x, "viewed")) n++;
            return arr(arr(obj("alert", n)));
        });
        for (String[] m : new String[][]{{"clients_alerts", "ClientsAlert"}, {"push_notifications", "PushNotification"}})
            on(m[0] + "/edit2", r -> {
                JsonObject n = byId(m[0], r.arg(0));
                if (n == null) return errors("id", "Alerta não encontrado");
                if (!r.v(m[1], "viewed").matches("[01]")) return errors("viewed", "Campo obrigatório");
                n.addProperty("viewed", r.v(m[1], "viewed").equals("1"));
                return ok();
            });

        // cars and fuel
        on("cars/retornaListaAtualizada", r -> carsOf(r.arg(0)));
        on("cars/add2", r -> {
            JsonObject d = r.m("Car");
            if (client(s(d, "client_id")) == null) return errors("client_id", "Cliente não encontrado");
            if (s(d, "license_plate").isEmpty() && s(d, "chassi").isEmpty()) return errors("license_plate", "Informe a placa ou o chassi");
            if (s(d, "model").isEmpty()) return errors("model", "Informe o modelo");
            if (!s(d, "odometer").replace(".", "").matches("\\d*")) return errors("odometer", "Quilometragem inválida");
            JsonObject e = plateTaken(null, d);
            if (e != null) return e;
            d.remove("signup");
            d.addProperty("odometer", s(d, "odometer").replace(".", ""));
            return ok("car_id", add("cars", d).get("id"));
        });
        on("cars/edit2", r -> editCar(r, false));
        on("cars/delete2", r -> editCar(r, true));
        on("cars/processUploadedImage", r -> {
            JsonObject c = byId("cars", r.arg(0));
            String n = upload(r);
            if (c == null || n == null) return errors(c == null ? "car_id" : "filename", c == null ? "Veículo não encontrado" : "Imagem não encontrada");
            c.addProperty("picture", n);
            return ok();
        });
        on("abastecimentos/add2", r -> {
            JsonObject d = r.m("Abastecimento"), car = car(s(d, "car_id"), s(d, "client_id"));
            if (car == null) return errors("car_id", "Veículo não encontrado");
            if (date("yyyy-MM-dd", s(d, "date_fueled")) == null) return errors("date_fueled", "Data inválida");
            for (String k : new String[]{"unit_price", "total_price", "odometer"}) if (dbl(s(d, k)) == null || dbl(s(d, k)) <= 0) return errors(k, "Valor inválido");
            JsonObject a = obj("car_id", car.get("id"), "client_id", car.get("client_id"), "date_fueled", s(d, "date_fueled"), "gas_type", s(d, "gas_type"),
                    "unit_price", dbl(s(d, "unit_price")), "odometer", dbl(s(d, "odometer")).longValue(), "total_price", dbl(s(d, "total_price")),
                    "tank_filled", s(d, "tank_filled").equals("1") ? "1" : "0", "gas_station", s(d, "gas_station"), "efficiency", 0);
            add("abastecimentos", a);
            fuelEfficiency(car);
            if (s(d, "updateOdometer").equals("1")) car.addProperty("odometer", s(a, "odometer"));
            return ok("id", a.get("id"), "efficiency", a.get("efficiency"));
        });
        on("abastecimentos/retornaLista", r -> {
            String cl = r.v("Abastecimento", "client_id");
            if ((cl.isEmpty() ? byId("cars", r.arg(0)) : car(r.arg(0), cl)) == null) return errors("car_id", "Veículo não encontrado");
            return wrapAll("Abastecimento", rows("abastecimentos", "car_id", r.arg(0)));
        });
        on("abastecimentos/deleteAllForCarId", r -> fuelDelete(r, ""));
        on("abastecimentos/deleteAllForMonth", r -> fuelDelete(r, month(r.v("Abastecimento", "month"))));

        // events (appointments), revisions, CRM agenda
        on("events/add2", r -> {
            JsonObject d = r.m("Event");
            if (client(s(d, "client_id")) == null) return errors("client_id", "Cliente não encontrado");
            JsonObject car = car(s(d, "car_id"), s(d, "client_id"));
            if (car == null) return errors("car_id", "Veículo não encontrado");
            if (dealer(s(d, "empresa_id")) == null) return errors("empresa_id", "Concessionária não encontrada");
            Date when = date("dd/MM/yyyy HH:mm", s(d, "date_picked"));
            if (when == null) return errors("date_picked", "Data inválida");
            d.addProperty("date_picked", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(when));
            d.add("car_id", car.get("id"));
            d.add("empresa_id", num(s(d, "empresa_id")));
            d.add("crm_id", JsonNull.INSTANCE);
            d.addProperty("confirmed", false);
            d.add("date_confirmed", JsonNull.INSTANCE);
            return ok("id", add("events", d).get("id"));
        });
        on("events/retornaLista", r -> {
            JsonArray a = new JsonArray();
            for (JsonObject e : rows("events", "client_id", r.arg(0))) {
                JsonObject car = byId("cars", s(e, "car_id"));
                a.add(obj("Event", pick(e, "id", "modified", "created", "description", "crm_id", "empresa_id", "confirmed", "send_copy", "date_picked", "status", "date_confirmed"),
                        "Car", car == null ? obj("id", e.get("car_id"), "model", "", "license_plate", "", "chassi", "") : pick(car, "id", "model", "license_plate", "chassi")));
            }
            return a;
        });
        on("events/getAgendamentosFromCrm", r -> {
            JsonArray a = new JsonArray();
            for (JsonObject e : rows("events", "client_id", r.arg(0))) {
                JsonObject car = byId("cars", s(e, "car_id"));
                Date when = date("yyyy-MM-dd HH:mm:ss", s(e, "date_picked"));
                a.add(obj("veiculo", car == null ? obj() : obj("idVeiculo", car.get("id"), "modelo", s(car, "model"), "placa", s(car, "license_plate"), "chassi", s(car, "chassi")),
                        "nomeConsultor", s(dealer(s(e, "empresa_id")), "consultor"), "assunto", s(e, "description"),
                        "encaminhamentoAtivo", obj("idEmpresa", e.get("empresa_id")), "dataProximaAcao", when == null ? 0 : when.getTime()));
            }
            return a;
        });
        on("events/cancelaAgendamento", r -> {
            JsonObject e = byId("events", r.arg(0));
            if (e == null) return error("Agendamento não encontrado");
            if (s(e, "status").equals("CANCELADO")) return error("Agendamento já cancelado");
            e.addProperty("status", "CANCELADO");
            e.addProperty("modified", now());
            return ok();
        });
        on("events/retornaListaRevisoes", r -> {
            JsonArray a = new JsonArray();
            for (JsonObject e : rows("events", "car_id", r.v("Revision", "car_id")))
                if (s(e, "client_id").equals(r.v("Revision", "client_id")))
                    a.add(obj("Revision", obj("id", e.get("id"), "tipo_evento", s(e, "description"), "data_conclusao", e.get("date_confirmed"), "status", s(e, "status"))));
            return a;
        });

        // deals
        on("purchase_proposals/add2", r -> {
            JsonObject d = r.m("PurchaseProposal");
            if (client(s(d, "client_id")) == null) return errors("client_id", "Cliente não encontrado");
            if (dealer(s(d, "empresa_id")) == null) return errors("empresa_id", "Concessionária não encontrada");
            if (!s(d, "finality").matches("deal_car_new|deal_car_used|deal_car_sell")) return errors("finality", "Finalidade inválida");
            if (s(d, "intention").isEmpty()) return errors("intention", "Campo obrigatório");
            if (s(d, "json_interface").isEmpty() && s(d, "model").isEmpty()) return errors("model", "Informe o modelo");
            if (!s(d, "json_interface").isEmpty()) JsonParser.parseString(s(d, "json_interface")).getAsJsonObject();
            d.add("empresa_id", num(s(d, "empresa_id")));
            d.addProperty("crm_status", "EM NEGOCIAÇÃO");
            d.addProperty("concluded", false);
            add("purchase_proposals", d);
            d.addProperty("crm_id", 90000 + d.get("id").getAsLong());
            return ok("id", d.get("id"), "crm_id", d.get("crm_id"));
        });
        on("purchase_proposals/retornaLista", r -> {
            JsonArray a = new JsonArray();
            for (JsonObject p : rows("purchase_proposals", "client_id", r.arg(0)))
                if (yes(p, "concluded") == r.arg(1).equals("true"))
                    a.add(obj("PurchaseProposal", pick(p, "id", "empresa_id", "marca", "model", "extra_info", "intention", "crm_status", "license_plate", "crm_id", "created")));
            return a;
        });
        on("purchase_proposals/getEventInterface", r -> {
            JsonArray a = new JsonArray();
            JsonObject p = first("purchase_proposals", x -> s(x, "crm_id").equals(r.arg(0)));
            if (p == null || s(p, "json_interface").isEmpty()) return a;
            JsonObject ev = JsonParser.parseString(s(p, "json_interface")).getAsJsonObject();
            JsonObject i = first("deal_interfaces", x -> s(x, "finality").equals(s(p, "finality")));
            ev.add("idRegistroInterface", p.get("id"));
            ev.add("idInterfaceNegociacao", i == null ? json(0) : i.getAsJsonObject("interface").get("idInterfaceNegociacao"));
            a.add(ev);
            return a;
        });
        on("car_deals/getInterfaceFor", r -> {
            JsonObject i = first("deal_interfaces", x -> s(x, "finality").equals(r.arg(0)));
            if (i == null || dealer(r.arg(1)) == null) return errors("finality", "Não há interface de negociação para " + r.arg(0));
            JsonObject o = i.deepCopy();
            o.remove("finality");
            return o;
        });

        // surveys
        on("pesquisas/retornaLista2", r -> { JsonArray a = new JsonArray(); pendingSurveys(r.arg(0)).forEach(a::add); return a; });
        on("pesquisas/retornaLista", r -> {
            JsonObject p = byId("pesquisas", r.arg(0));
            return p == null ? errors("id", "Pesquisa não encontrada") : obj("perguntas", p.get("perguntas"));
        });
        on("pesquisas/recebeRespostas", r -> {
            JsonObject j = r.json;
            if (client(r.arg(0)) == null) return errors("client_id", "Cliente não encontrado");
            if (j == null || byId("pesquisas", s(j, "idPesquisa")) == null || byId("events", s(j, "idEvento")) == null || !j.has("respostas"))
                return errors("idPesquisa", "Respostas inválidas");
            j.add("client_id", num(r.arg(0)));
            return ok("id", add("survey_answers", j).get("id"));
        });

        // service history and loyalty
        on("HistoricoServicos/retornaLista", r -> {
            JsonArray a = new JsonArray();
            for (JsonObject c : rows("cars", "client_id", r.arg(0))) {
                if (!active(c)) continue;
                JsonObject o = pick(c, "id", "license_plate", "model", "color", "odometer", "ano_modelo", "ano_fabricacao", "marca", "efficiency", "chassi");
                if (!s(c, "picture").isEmpty()) o.addProperty("picture", s(c, "picture"));
                double sum = 0;
                for (JsonObject x : orders("placa", s(c, "license_plate"))) sum += x.get("valorItem").getAsDouble() + x.get("valorServico").getAsDouble();
                o.addProperty("totalRepairs", sum);
                a.add(o);
            }
            return a;
        });
        on("HistoricoServicos/getOficinasFor", r -> {
            JsonArray a = new JsonArray();
            if (client(r.arg(0)) == null) return a;
            for (JsonObject o : orders(r.arg(1), r.arg(2))) {
                JsonObject c = o.deepCopy();
                for (String k : new String[]{"detalhes", "placa", "chassi"}) c.remove(k);
                a.add(c);
            }
            return a;
        });
        on("HistoricoServicos/getDetailsFor", r -> {
            JsonObject o = first("service_orders", x -> s(x, "_url").equals(r.f.getOrDefault("endpoint", "")));
            return o == null || client(r.arg(0)) == null ? errors("endpoint", "Ordem de serviço não encontrada") : o.get("detalhes");
        });
        on("Fidelidades/getExtrato", r -> {
            JsonArray a = new JsonArray();
            if (client(r.arg(0)) != null) for (JsonObject f : t("fidelidades")) if (!f.has("client_id") || s(f, "client_id").equals(r.arg(0))) a.add(f);
            return a;
        });
    }
}
