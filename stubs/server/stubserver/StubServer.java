/*
 * StubServer: a stand-in for the bid app's server, for running and testing the app on this
 * machine, since the real server can't be had.
 *
 * It keeps everything in memory. It starts from seed.json beside this file (categories and their
 * products, countries and cities, the privacy and FAQ texts, and a few users with their addresses
 * and paid orders) and changes only through the calls it answers. Draw times in the seed are
 * minutes from the moment the seed is loaded. The paths are the ones in
 * src/main/res/values/api.xml, and any GET /img/<name> answers one placeholder PNG.
 *
 * QPay, the payment service, is not reached: an invoice stays unpaid until a test calls
 * markPaid. Draws run lazily: on every request, each product whose draw time has passed and that
 * has not been drawn gets one of its sold tickets, picked at random, as the winner.
 *
 * Use from a test: StubServer.start(8765) (it reloads the seed if one is already running on that
 * port), markPaid(invoiceId), reset(), stop(). Run alone: java stubserver.StubServer [port].
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.lang.management.ManagementFactory;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Pattern;

import javax.management.JMException;
import javax.management.MBeanServer;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;
import javax.management.StandardMBean;

import org.json.JSONException;
import org.json.JSONArray;
import org.json.JSONObject;

public class StubServer {
    public static final int DEFAULT_PORT = 8765;
    /** Winners per page of the all-time list. */
    private static final int PAGE_SIZE = 5;
    private static final long MINUTE = 60_000L;
    private static final long DAY = 24 * 60 * MINUTE;
    /** QPay's bank apps: the name the app shows and the scheme of its deep link. */
    private static final String[][] BANKS = {
            {"Khan bank", "khanbank"}, {"State bank", "statebank"}, {"Xac bank", "xacbank"},
            {"Ulaanbaatar city bank", "ubcbank"}, {"Most money", "most"},
            {"Capitron bank", "capitronbank"}, {"Trade and Development bank", "tdbbank"}};
    /** The app parses dates with this pattern in the JVM's default time zone. */
    private static final DateTimeFormatter DATE_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    private static final Map<Integer, StubServer> RUNNING = new HashMap<>();

    // ---------------------------------------------------------------- model

    static class User { int id; String email, password, name, birthday, avatar, pushToken, os; }

    static class Category {
        int id; String title, titleEn; Integer isHemjee;
        final List<Product> products = new ArrayList<>();
    }

    static class Product {
        int id, price; Category category; long drawAt, createdAt; boolean drawn;
        String title, titleEn, description, descriptionEn, hemjee, image;
        final List<String> photos = new ArrayList<>();
        final List<Ticket> tickets = new ArrayList<>();
    }

    /** order is the paid order that bought the ticket; null while the ticket is for sale. */
    static class Ticket { int id; Product product; String code; Order order; boolean winner; }

    static class Country { int id; String title; final List<City> cities = new ArrayList<>(); }

    static class City { int id; String title; }

    static class Address { int id; User user; Country country; City city; String title, address, apartment, postalCode; }

    /** paidAt is 0 while the invoice is unpaid. */
    static class Order {
        int id, amount; User user; Address address; Product product; String invoiceId; long createdAt, paidAt;
        final List<Ticket> tickets = new ArrayList<>();
    }

    static class Winner { int id; User user; Ticket ticket; long date; }

    /** A notification; readAt is 0 while unread. */
    static class Notice { int id; User user; String text, textEn; long date, readAt; boolean seen; }

    /** Ends a call with an HTTP code other than 200 and a message. */
    static class Fail extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int code;

        Fail(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    // ---------------------------------------------------------------- state

    private final int port;
    private final HttpServer http;
    private final ExecutorService pool;
    private final byte[] placeholder = resource("placeholder.png");

    private String privacy, privacyEn, faq, faqEn;
    private final List<Category> categories = new ArrayList<>();
    private final Map<Integer, Product> products = new LinkedHashMap<>();
    private final Map<Integer, Ticket> tickets = new HashMap<>();
    private final List<Country> countries = new ArrayList<>();
    private final List<User> users = new ArrayList<>();
    private final Map<String, User> tokens = new HashMap<>();
    private final Map<Integer, Address> addresses = new LinkedHashMap<>();
    private final List<Order> orders = new ArrayList<>();
    private final List<Winner> winners = new ArrayList<>();
    private final List<Notice> notices = new ArrayList<>();
    private Random random;
    /** Orders can be deleted, so their ids come from a counter; other ids are list sizes. */
    private int lastOrderId;

    // ---------------------------------------------------------------- public API

    /**
     * Loads the seed and listens on localhost:port. If this class already runs a server on that
     * port, that one goes back to the seed and is returned.
     */
    public static synchronized StubServer start(int port) {
        StubServer running = RUNNING.get(port);
        try {
            if (running != null) {
                running.reset();
                return running;
            }
            // Robolectric loads this class once per sandbox, so another copy of it may hold the
            // port: each server registers a JVM-wide MBean through which any copy can stop it.
            MBeanServer beans = ManagementFactory.getPlatformMBeanServer();
            if (beans.isRegistered(controlName(port))) {
                beans.invoke(controlName(port), "stop", null, null);
            }
            StubServer server = new StubServer(port);
            beans.registerMBean(new StandardMBean((Control) server::stop, Control.class), controlName(port));
            RUNNING.put(port, server);
            return server;
        } catch (IOException | JMException | JSONException e) {
            throw new IllegalStateException("StubServer cannot listen on port " + port, e);
        }
    }

    public void stop() {
        synchronized (StubServer.class) {
            // Taken after a reply that is being written, so stopping never cuts one short.
            synchronized (this) {
                http.stop(0);
            }
            pool.shutdownNow();
            if (RUNNING.remove(port, this)) {
                try {
                    ManagementFactory.getPlatformMBeanServer().unregisterMBean(controlName(port));
                } catch (JMException e) {
                    // Already gone.
                }
            }
        }
    }

    /** The MBean through which another copy of this class stops a running server. */
    public interface Control {
        void stop();
    }

    private static ObjectName controlName(int port) throws MalformedObjectNameException {
        return new ObjectName("stubserver:type=StubServer,port=" + port);
    }

    public static void main(String[] args) {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        start(port);
        System.out.println("StubServer listening on http://localhost:" + port + "/");
    }

    /**
     * Stands in for QPay telling the server an invoice was paid: sells the order's tickets and
     * notifies its user. False when the invoice is unknown, already paid, or one of its tickets
     * was sold meanwhile.
     */
    public synchronized boolean markPaid(String invoiceId) throws JSONException {
        long now = System.currentTimeMillis();
        draws(now);
        Order order = orders.stream().filter(o -> o.invoiceId.equals(invoiceId)).findFirst().orElse(null);
        if (order == null || order.paidAt != 0) {
            return false;
        }
        for (Ticket t : order.tickets) {
            if (t.order != null) {
                return false;
            }
        }
        pay(order, now);
        return true;
    }

    /** Forgets everything sent since the start and reloads the seed; draw times count from now. */
    public synchronized void reset() throws JSONException {
        JSONObject seed = new JSONObject(new String(resource("seed.json"), StandardCharsets.UTF_8));
        long now = System.currentTimeMillis();
        random = new Random(1);
        lastOrderId = 0;
        categories.clear();
        products.clear();
        tickets.clear();
        countries.clear();
        users.clear();
        tokens.clear();
        addresses.clear();
        orders.clear();
        winners.clear();
        notices.clear();
        privacy = seed.getString("privacy");
        privacyEn = seed.getString("privacy_en");
        faq = seed.getString("faq");
        faqEn = seed.getString("faq_en");

        JSONArray seedCategories = seed.getJSONArray("categories");
        for (int i = 0; i < seedCategories.length(); i++) {
            JSONObject jc = seedCategories.getJSONObject(i);
            Category c = new Category();
            c.id = i + 1;
            c.title = jc.getString("title");
            c.titleEn = jc.getString("title_en");
            c.isHemjee = jc.isNull("is_hemjee") ? null : jc.getInt("is_hemjee");
            categories.add(c);
            JSONArray seedProducts = jc.getJSONArray("products");
            for (int j = 0; j < seedProducts.length(); j++) {
                c.products.add(seedProduct(seedProducts.getJSONObject(j), c, now));
            }
        }

        JSONArray seedCountries = seed.getJSONArray("countries");
        for (int i = 0; i < seedCountries.length(); i++) {
            JSONObject jk = seedCountries.getJSONObject(i);
            Country k = new Country();
            k.id = i + 1;
            k.title = jk.getString("title");
            JSONArray names = jk.getJSONArray("cities");
            for (int n = 0; n < names.length(); n++) {
                City city = new City();
                city.id = k.id * 100 + n + 1;
                city.title = names.getString(n);
                k.cities.add(city);
            }
            countries.add(k);
        }

        JSONArray seedUsers = seed.getJSONArray("users");
        for (int i = 0; i < seedUsers.length(); i++) {
            JSONObject ju = seedUsers.getJSONObject(i);
            User u = newUser(ju.getString("email"), ju.getString("password"));
            u.name = text(ju, "name");
            u.birthday = text(ju, "birthday");
            u.avatar = text(ju, "avatar");
            JSONArray seedAddresses = ju.getJSONArray("addresses");
            for (int n = 0; n < seedAddresses.length(); n++) {
                addAddress(u, seedAddresses.getJSONObject(n));
            }
            Address first = addresses.values().stream().filter(a -> a.user == u).findFirst().orElse(null);
            JSONArray seedOrders = ju.getJSONArray("orders");
            for (int n = 0; n < seedOrders.length(); n++) {
                JSONObject jo = seedOrders.getJSONObject(n);
                Product p = products.get(jo.getInt("product"));
                JSONArray numbers = jo.getJSONArray("tickets");
                List<Ticket> chosen = new ArrayList<>();
                for (int m = 0; m < numbers.length(); m++) {
                    chosen.add(p.tickets.get(numbers.getInt(m) - 1));
                }
                long paidAt = now + jo.getLong("paid_in_minutes") * MINUTE;
                pay(newOrder(u, first, chosen, paidAt - 5 * MINUTE), paidAt);
            }
        }
        draws(now);
    }

    // ---------------------------------------------------------------- HTTP

    private StubServer(int port) throws IOException, JSONException {
        this.port = port;
        reset();
        // Bound to the loopback address only, so no other machine reaches it, unlike the app's
        // real server.
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        pool = Executors.newCachedThreadPool(task -> {
            Thread thread = new Thread(task, "stubserver-" + port);
            thread.setDaemon(true);
            return thread;
        });
        http.setExecutor(pool);
        http.createContext("/", this::handle);
        http.start();
    }

    private synchronized void handle(HttpExchange exchange) {
        int code = 200;
        Object result;
        try {
            result = route(new Request(exchange));
        } catch (Fail f) {
            code = f.code;
            result = obj("error", f.getMessage());
        } catch (Exception e) {
            // A malformed body or field (org.json's or Android's JSONException) is the caller's fault.
            boolean bad = e.getClass().getSimpleName().equals("JSONException") || e instanceof NumberFormatException;
            code = bad ? 422 : 500;
            result = obj("error", String.valueOf(e.getMessage()));
            if (!bad) {
                e.printStackTrace();
            }
        }
        try {
            byte[] body;
            if (result instanceof byte[]) {
                body = (byte[]) result;
                exchange.getResponseHeaders().set("Content-Type", "image/png");
            } else {
                body = result.toString().getBytes(StandardCharsets.UTF_8);
                exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            }
            exchange.sendResponseHeaders(code, body.length);
            exchange.getResponseBody().write(body);
        } catch (IOException e) {
            // The client went away.
        } finally {
            exchange.close();
        }
    }

    /** One request: its path without the leading slash, query, bearer token and body. */
    static class Request {
        final String path;
        final Map<String, String> query = new HashMap<>();
        final String token;
        final String contentType;
        final byte[] body;

        Request(HttpExchange exchange) throws IOException {
            path = exchange.getRequestURI().getPath().replaceFirst("^/+", "");
            String rawQuery = exchange.getRequestURI().getRawQuery();
            if (rawQuery != null) {
                for (String pair : rawQuery.split("&")) {
                    int eq = pair.indexOf('=');
                    query.put(decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : decode(pair.substring(eq + 1)));
                }
            }
            String auth = exchange.getRequestHeaders().getFirst("Authorization");
            token = auth != null && auth.startsWith("Bearer ") ? auth.substring(7).trim() : null;
            contentType = exchange.getRequestHeaders().getFirst("Content-Type");
            body = exchange.getRequestBody().readAllBytes();
        }

        /**
         * The request's data: a JSON body {"data": "<json text>"}, or a multipart form whose part
         * "data" holds the JSON text.
         */
        JSONObject data() throws JSONException {
            String text = new String(body, StandardCharsets.UTF_8);
            if (contentType != null && contentType.startsWith("multipart/form-data")) {
                text = multipartData(text, contentType);
            }
            check(!text.isBlank(), 422, "no data sent");
            JSONObject json = new JSONObject(text);
            Object data = json.opt("data");
            if (data instanceof JSONObject) {
                return (JSONObject) data;
            }
            return data instanceof String ? new JSONObject((String) data) : json;
        }

        private static String multipartData(String text, String contentType) throws JSONException {
            String boundary = contentType.replaceFirst(".*boundary=\"?([^\";]+)\"?.*", "$1");
            for (String part : text.split(Pattern.quote("--" + boundary))) {
                int split = part.indexOf("\r\n\r\n");
                if (split >= 0 && part.substring(0, split).contains("name=\"data\"")) {
                    String value = part.substring(split + 4);
                    return value.endsWith("\r\n") ? value.substring(0, value.length() - 2) : value;
                }
            }
            throw new Fail(422, "no form part named data");
        }

        private static String decode(String s) {
            return URLDecoder.decode(s, StandardCharsets.UTF_8);
        }
    }

    private synchronized Object route(Request r) throws JSONException {
        long now = System.currentTimeMillis();
        draws(now);
        if (r.path.startsWith("img/")) {
            return placeholder;
        }
        // Some calls end in "/<id>": api/product/ID, api/tickets/ID, api/address/update/ID.
        String path = r.path;
        String id = null;
        int slash = path.lastIndexOf('/');
        if (slash > 0 && path.substring(slash + 1).matches("\\d{1,9}")) {
            id = path.substring(slash + 1);
            path = path.substring(0, slash);
        }
        switch (path) {
            case "api/home": return home(null);
            case "api/home/user": return home(user(r));
            case "api/live": return live(now);
            case "api/product": return product(number(id));
            case "api/tickets": return ticketList(number(id));
            case "api/register": return register(r.data());
            case "api/register/social": return registerSocial(r.data());
            case "api/login": return login(r.data());
            case "api/token": return saveToken(user(r), r.data());
            case "api/password/forgot": return forgotPassword(r.data());
            case "api/password/change": return changePassword(user(r), r.data());
            case "api/profile/update": return updateProfile(user(r), r.data());
            case "api/privacy": return ok(obj("privacy", privacy, "privacy_en", privacyEn));
            case "api/faq": return ok(obj("faq", faq, "faq_en", faqEn));
            case "api/address": return addressList(user(r));
            case "api/address/add": return ok(obj("address", addressJson(addAddress(user(r), r.data()))));
            case "api/address/update": return updateAddress(user(r), number(id), r.data());
            case "api/countries": return countryList();
            case "api/order/save": return saveOrder(user(r), r.data(), now);
            case "api/order/check": return obj("success", invoice(user(r), r.query.get("invoice_id")).paidAt != 0);
            case "api/order/delete": return deleteOrder(user(r), r.query.get("invoice_id"));
            case "api/ticket/check": return checkTicket(r.query.get("id"));
            case "api/winners/week": return weekWinners(now);
            case "api/winners": return winnerPage(r.query.get("page"));
            case "api/prizes": return prizes(user(r));
            case "api/purchases": return purchases(user(r));
            case "api/notifications": return notifications(user(r));
            case "api/notifications/seen": return seeNotifications(user(r));
            case "api/notifications/read": return readNotification(user(r), r.query.get("id"), now);
            default: throw new Fail(404, "no such path: /" + r.path);
        }
    }

    // ---------------------------------------------------------------- accounts

    private JSONObject register(JSONObject d) throws JSONException {
        String email = required(d, "email");
        String password = required(d, "password");
        check(byEmail(email) == null, 422, "e-mail already registered");
        User u = newUser(email, password);
        return ok(obj("user", obj("id", u.id, "email", u.email), "token", newToken(u)));
    }

    /** Sign-up through Facebook or Google: the provider's uid comes as the password. */
    private JSONObject registerSocial(JSONObject d) throws JSONException {
        String email = required(d, "email");
        String password = required(d, "password");
        check(byEmail(email) == null, 422, "e-mail already registered");
        User u = newUser(email, password);
        u.name = text(d, "name");
        u.avatar = text(d, "image");
        return ok(obj("user", userJson(u), "token", newToken(u)));
    }

    private JSONObject login(JSONObject d) throws JSONException {
        User u = byEmail(text(d, "email"));
        check(u != null && u.password.equals(text(d, "password")), 401, "wrong e-mail or password");
        return ok(obj("user", userJson(u), "token", newToken(u)));
    }

    private JSONObject saveToken(User u, JSONObject d) throws JSONException {
        u.pushToken = text(d, "token");
        u.os = text(d, "os");
        return ok(true);
    }

    /** The stub cannot send mail, so the new temporary password goes to the console. */
    private JSONObject forgotPassword(JSONObject d) throws JSONException {
        User u = byEmail(text(d, "email"));
        check(u != null, 404, "unknown e-mail");
        u.password = UUID.randomUUID().toString().substring(0, 8);
        System.out.println("StubServer: temporary password for " + u.email + ": " + u.password);
        return ok(true);
    }

    private JSONObject changePassword(User u, JSONObject d) throws JSONException {
        check(u.password.equals(text(d, "current_password")), 401, "wrong current password");
        u.password = required(d, "new_password");
        return ok(true);
    }

    private JSONObject updateProfile(User u, JSONObject d) throws JSONException {
        if (d.has("name")) {
            u.name = text(d, "name");
        }
        if (d.has("birthday")) {
            u.birthday = text(d, "birthday");
        }
        return ok(obj("user", userJson(u)));
    }

    private User user(Request r) throws JSONException {
        User u = r.token == null ? null : tokens.get(r.token);
        check(u != null, 401, "log in first");
        return u;
    }

    private User byEmail(String email) throws JSONException {
        return users.stream().filter(u -> u.email.equalsIgnoreCase(email)).findFirst().orElse(null);
    }

    private User newUser(String email, String password) throws JSONException {
        User u = new User();
        u.id = users.size() + 1;
        u.email = email;
        u.password = password;
        users.add(u);
        return u;
    }

    private String newToken(User u) throws JSONException {
        String token = UUID.randomUUID().toString().replace("-", "");
        tokens.put(token, u);
        return token;
    }

    private static JSONObject userJson(User u) throws JSONException {
        return obj("id", u.id, "email", u.email, "birthday", u.birthday, "name", u.name, "avatar", u.avatar);
    }

    // ---------------------------------------------------------------- products and tickets

    private Product seedProduct(JSONObject jp, Category c, long now) throws JSONException {
        Product p = new Product();
        p.id = jp.getInt("id");
        p.category = c;
        p.title = jp.getString("title");
        p.titleEn = jp.getString("title_en");
        p.description = jp.getString("description");
        p.descriptionEn = jp.getString("description_en");
        p.hemjee = jp.getString("hemjee");
        p.price = jp.getInt("price");
        p.image = jp.getString("image");
        p.drawAt = now + jp.getLong("draw_in_minutes") * MINUTE;
        p.createdAt = now - 45 * DAY;
        JSONArray photos = jp.getJSONArray("photos");
        for (int i = 0; i < photos.length(); i++) {
            p.photos.add(photos.getString(i));
        }
        // Ticket codes are the product id followed by a two-digit number: 501, 502, ...
        for (int n = 1; n <= jp.getInt("ticket_count"); n++) {
            Ticket t = new Ticket();
            t.id = tickets.size() + 1;
            t.product = p;
            t.code = String.format("%d%02d", p.id, n);
            p.tickets.add(t);
            tickets.put(t.id, t);
        }
        products.put(p.id, p);
        return p;
    }

    /** Every category with all its products; for a user, first the category "Your items". */
    private JSONObject home(User u) throws JSONException {
        JSONArray result = new JSONArray();
        if (u != null) {
            result.put(obj("id", 0, "title", "Миний бараа", "title_en", "Your items", "is_hemjee", null,
                    "products", yourItems(u)));
        }
        for (Category c : categories) {
            JSONArray list = new JSONArray();
            for (Product p : c.products) {
                list.put(productJson(p));
            }
            result.put(obj("id", c.id, "title", c.title, "title_en", c.titleEn, "is_hemjee", c.isHemjee,
                    "products", list));
        }
        return ok(obj("categories", result));
    }

    /** The products the user holds paid tickets for; ticket_count is the user's own count. */
    private JSONArray yourItems(User u) throws JSONException {
        JSONArray items = new JSONArray();
        for (Product p : products.values()) {
            JSONArray paidOrders = new JSONArray();
            int count = 0;
            for (Order o : orders) {
                if (o.user == u && o.product == p && o.paidAt != 0) {
                    paidOrders.put(obj("paid_date", fmt(o.paidAt), "invoice_id", o.invoiceId, "amount", o.amount,
                            "tickets", ticketsJson(o)));
                    count += o.tickets.size();
                }
            }
            if (count > 0) {
                items.put(productJson(p).put("ticket_count", count).put("orders", paidOrders));
            }
        }
        return items;
    }

    /** The open products whose draw comes within the next 24 hours, soonest first. */
    private JSONObject live(long now) throws JSONException {
        JSONArray list = new JSONArray();
        products.values().stream()
                .filter(p -> p.drawAt > now && p.drawAt <= now + DAY)
                .sorted(Comparator.comparingLong(p -> p.drawAt))
                .forEach(p -> list.put(productJson(p)));
        return ok(obj("products", list));
    }

    private JSONObject product(int id) throws JSONException {
        Product p = productById(id);
        JSONArray photos = new JSONArray();
        for (String photo : p.photos) {
            photos.put(obj("url", photo));
        }
        long free = p.tickets.stream().filter(t -> t.order == null).count();
        return ok(obj("avialable_tickets", free, "ticket_price", p.price, "photos", photos));
    }

    private JSONObject ticketList(int id) throws JSONException {
        JSONArray list = new JSONArray();
        for (Ticket t : productById(id).tickets) {
            list.put(obj("id", t.id, "code", t.code, "is_purchase", t.order != null ? 1 : 0,
                    "is_winner", t.winner ? 1 : 0));
        }
        return ok(obj("tickets", list));
    }

    /** The app sends no id here ("?id="); nothing is known to be sold then, so it is free. */
    private JSONObject checkTicket(String id) throws JSONException {
        if (id == null || id.isEmpty()) {
            return obj("success", true);
        }
        Ticket t = tickets.get(number(id));
        check(t != null, 404, "unknown ticket");
        return obj("success", t.order == null);
    }

    private Product productById(int id) throws JSONException {
        Product p = products.get(id);
        check(p != null, 404, "unknown product");
        return p;
    }

    private static JSONObject productJson(Product p) {
        return obj("id", p.id, "title", p.title, "title_en", p.titleEn, "category_id", p.category.id,
                "hemjee", p.hemjee, "description", p.description, "description_en", p.descriptionEn,
                "price", p.price, "lottery_date", fmt(p.drawAt), "image", p.image,
                "ticket_count", p.tickets.size(), "created_at", fmt(p.createdAt), "updated_at", fmt(p.createdAt));
    }

    private static JSONArray ticketsJson(Order o) throws JSONException {
        JSONArray list = new JSONArray();
        for (Ticket t : o.tickets) {
            list.put(obj("id", t.id, "code", t.code, "is_winner", t.winner ? 1 : 0));
        }
        return list;
    }

    // ---------------------------------------------------------------- addresses

    private JSONObject addressList(User u) throws JSONException {
        JSONArray list = new JSONArray();
        for (Address a : addresses.values()) {
            if (a.user == u) {
                list.put(addressJson(a));
            }
        }
        return ok(obj("address", list));
    }

    private Address addAddress(User u, JSONObject d) throws JSONException {
        Address a = fillAddress(new Address(), d);
        a.id = addresses.size() + 1;
        a.user = u;
        addresses.put(a.id, a);
        return a;
    }

    private JSONObject updateAddress(User u, int id, JSONObject d) throws JSONException {
        Address a = addresses.get(id);
        check(a != null && a.user == u, 404, "unknown address");
        return ok(obj("address", addressJson(fillAddress(a, d))));
    }

    /** Checks every field first, so a refused request changes nothing. */
    private Address fillAddress(Address a, JSONObject d) throws JSONException {
        String title = required(d, "title");
        String countryName = required(d, "country_name");
        String cityName = required(d, "city_name");
        String street = required(d, "address");
        String apartment = required(d, "apartment");
        String postalCode = required(d, "postal_code");
        Country country = countries.stream().filter(k -> k.title.equalsIgnoreCase(countryName)).findFirst()
                .orElseThrow(() -> new Fail(422, "unknown country: " + countryName));
        City city = country.cities.stream().filter(c -> c.title.equalsIgnoreCase(cityName)).findFirst()
                .orElseThrow(() -> new Fail(422, "unknown city: " + cityName));
        a.title = title;
        a.country = country;
        a.city = city;
        a.address = street;
        a.apartment = apartment;
        a.postalCode = postalCode;
        return a;
    }

    private JSONObject countryList() throws JSONException {
        JSONArray list = new JSONArray();
        for (Country k : countries) {
            JSONArray cities = new JSONArray();
            for (City c : k.cities) {
                cities.put(obj("id", c.id, "title", c.title));
            }
            list.put(obj("id", k.id, "title", k.title, "cities", cities));
        }
        return ok(obj("countries", list));
    }

    private static JSONObject addressJson(Address a) throws JSONException {
        return obj("id", a.id, "title", a.title, "address", a.address, "apartment", a.apartment,
                "city_name", a.city.title, "country_name", a.country.title, "postal_code", a.postalCode,
                "country_id", a.country.id, "city_id", a.city.id);
    }

    /** As the app prints it: "Peace avenue 12, 45, Ulaanbaatar, Mongolia 14200". */
    private static String addressText(Address a) throws JSONException {
        return a.address + ", " + a.apartment + ", " + a.city.title + ", " + a.country.title + " " + a.postalCode;
    }

    // ---------------------------------------------------------------- orders and payment

    private JSONObject saveOrder(User u, JSONObject d, long now) throws JSONException {
        JSONArray lotteries = d.optJSONArray("lotteries");
        check(lotteries != null && lotteries.length() > 0, 422, "no tickets chosen");
        Address address = addresses.get(d.optInt("address_id", -1));
        check(address != null && address.user == u, 422, "unknown address");
        List<Ticket> chosen = new ArrayList<>();
        for (int i = 0; i < lotteries.length(); i++) {
            Ticket t = tickets.get(lotteries.getJSONObject(i).optInt("id", -1));
            check(t != null, 422, "unknown ticket");
            check(t.order == null, 422, "ticket " + t.code + " is already sold");
            check(chosen.isEmpty() || chosen.get(0).product == t.product, 422, "tickets of more than one product");
            if (!chosen.contains(t)) {
                chosen.add(t);
            }
        }
        check(chosen.get(0).product.drawAt > now, 422, "the draw is over");
        Order o = newOrder(u, address, chosen, now);
        JSONArray links = new JSONArray();
        for (String[] bank : BANKS) {
            // Each bank link is built here from BANKS and the invoice id made in newOrder; with
            // QPay, the invoice id and the deep links come from its invoice reply.
            links.put(obj("name", bank[0], "link", bank[1] + "://q?qPay_QRcode=" + o.invoiceId));
        }
        return ok(obj("order", obj("id", o.id, "invoice_id", o.invoiceId, "amount", o.amount,
                        "product_id", o.product.id, "payment_type", "qpay", "created_at", fmt(o.createdAt)),
                "qpay", obj("invoice_id", o.invoiceId, "qPay_deeplink", links)));
    }

    private JSONObject deleteOrder(User u, String invoiceId) throws JSONException {
        Order o = invoice(u, invoiceId);
        check(o.paidAt == 0, 404, "no unpaid order " + invoiceId);
        orders.remove(o);
        return ok(true);
    }

    private Order invoice(User u, String invoiceId) throws JSONException {
        return orders.stream().filter(o -> o.user == u && o.invoiceId.equals(invoiceId)).findFirst()
                .orElseThrow(() -> new Fail(404, "unknown invoice " + invoiceId));
    }

    private Order newOrder(User u, Address address, List<Ticket> chosen, long createdAt) throws JSONException {
        Order o = new Order();
        o.id = ++lastOrderId;
        o.user = u;
        o.address = address;
        o.product = chosen.get(0).product;
        o.tickets.addAll(chosen);
        o.amount = o.product.price * chosen.size();
        o.createdAt = createdAt;
        o.invoiceId = String.format("INV%06d", o.id);
        orders.add(o);
        return o;
    }

    private void pay(Order o, long when) throws JSONException {
        o.paidAt = when;
        for (Ticket t : o.tickets) {
            t.order = o;
        }
        notify(o.user, when,
                "#" + o.invoiceId + " нэхэмжлэхийн төлбөр төлөгдлөө: " + o.product.title + ", " + o.tickets.size() + " сугалаа.",
                "Payment received for invoice #" + o.invoiceId + ": " + o.tickets.size() + " ticket(s) for " + o.product.titleEn + ".");
    }

    /** The paid orders, newest first, in one group per paid day. */
    private JSONObject purchases(User u) throws JSONException {
        List<Order> paid = orders.stream().filter(o -> o.user == u && o.paidAt != 0)
                .sorted(Comparator.comparingLong((Order o) -> o.paidAt).reversed()).toList();
        JSONArray groups = new JSONArray();
        JSONArray rows = null;
        String day = null;
        for (Order o : paid) {
            String paidDay = fmt(o.paidAt).substring(0, 10);
            if (!paidDay.equals(day)) {
                day = paidDay;
                rows = new JSONArray();
                groups.put(obj("title", day, "title_en", day, "products", rows));
            }
            Product p = o.product;
            rows.put(obj("id", o.id, "title", p.title, "title_en", p.titleEn, "user_id", u.id,
                    "shipping_address_id", o.address == null ? null : o.address.id, "amount", o.amount,
                    "product_id", p.id, "paid_date", fmt(o.paidAt), "payment_type", "qpay",
                    "invoice_id", o.invoiceId, "created_at", fmt(o.createdAt),
                    "expired_at", fmt(o.createdAt + 30 * MINUTE), "is_expire", 0, "image", p.image,
                    "address", o.address == null ? null : addressText(o.address),
                    "tickets_count", o.tickets.size(), "tickets", ticketsJson(o)));
        }
        return ok(obj("products", groups));
    }

    // ---------------------------------------------------------------- draws and winners

    /** Draws every product whose time has passed: one sold ticket at random wins. */
    private void draws(long now) throws JSONException {
        for (Product p : products.values()) {
            if (p.drawn || p.drawAt > now) {
                continue;
            }
            p.drawn = true;
            List<Ticket> sold = p.tickets.stream().filter(t -> t.order != null).toList();
            if (sold.isEmpty()) {
                continue;
            }
            Winner w = new Winner();
            w.id = winners.size() + 1;
            w.ticket = sold.get(random.nextInt(sold.size()));
            w.ticket.winner = true;
            w.user = w.ticket.order.user;
            w.date = p.drawAt;
            winners.add(w);
            notify(w.user, p.drawAt,
                    "Баяр хүргэе! Таны " + w.ticket.code + " дугаартай сугалаа \"" + p.title + "\"-г хожлоо.",
                    "Congratulations! Your ticket " + w.ticket.code + " won the " + p.titleEn + ".");
        }
    }

    private List<Winner> newestWinners() throws JSONException {
        return winners.stream().sorted(Comparator.comparingLong((Winner w) -> w.date).reversed()).toList();
    }

    private JSONObject weekWinners(long now) throws JSONException {
        JSONArray list = new JSONArray();
        for (Winner w : newestWinners()) {
            if (w.date >= now - 7 * DAY) {
                list.put(winnerJson(w));
            }
        }
        return ok(obj("winners", list));
    }

    private JSONObject winnerPage(String pageText) throws JSONException {
        int page = pageText != null && pageText.matches("\\d{1,6}") ? Math.max(1, Integer.parseInt(pageText)) : 1;
        List<Winner> all = newestWinners();
        int lastPage = Math.max(1, (all.size() + PAGE_SIZE - 1) / PAGE_SIZE);
        JSONArray data = new JSONArray();
        for (int i = (page - 1) * PAGE_SIZE; i < Math.min(all.size(), page * PAGE_SIZE); i++) {
            data.put(winnerJson(all.get(i)));
        }
        return ok(obj("winners", obj("current_page", page, "last_page", lastPage, "per_page", PAGE_SIZE,
                "total", all.size(), "data", data)));
    }

    private static JSONObject winnerJson(Winner w) throws JSONException {
        return obj("image", w.ticket.product.image, "name", w.user.name != null ? w.user.name : w.user.email,
                "created_at", fmt(w.date));
    }

    private JSONObject prizes(User u) throws JSONException {
        JSONArray list = new JSONArray();
        for (Winner w : newestWinners()) {
            if (w.user == u) {
                Product p = w.ticket.product;
                list.put(obj("id", w.id, "lottery_id", w.ticket.id, "user_id", u.id, "product_id", p.id,
                        "lottery_date", fmt(p.drawAt), "image", p.image, "title", p.title));
            }
        }
        return ok(obj("products", list));
    }

    // ---------------------------------------------------------------- notifications

    private void notify(User u, long when, String text, String textEn) throws JSONException {
        Notice n = new Notice();
        n.id = notices.size() + 1;
        n.user = u;
        n.date = when;
        n.text = text;
        n.textEn = textEn;
        notices.add(n);
    }

    private List<Notice> noticesOf(User u) throws JSONException {
        return notices.stream().filter(n -> n.user == u)
                .sorted(Comparator.comparingLong((Notice n) -> n.date).thenComparingInt(n -> n.id).reversed()).toList();
    }

    /** badge is the count of unseen notifications, as text. */
    private JSONObject notifications(User u) throws JSONException {
        JSONArray data = new JSONArray();
        int unseen = 0;
        for (Notice n : noticesOf(u)) {
            unseen += n.seen ? 0 : 1;
            data.put(obj("id", n.id, "text", n.text, "text_en", n.textEn,
                    "read_at", n.readAt == 0 ? null : fmt(n.readAt), "date", fmt(n.date)));
        }
        return ok(obj("badge", String.valueOf(unseen), "notifications", obj("data", data)));
    }

    private JSONObject seeNotifications(User u) throws JSONException {
        for (Notice n : noticesOf(u)) {
            n.seen = true;
        }
        return ok(true);
    }

    private JSONObject readNotification(User u, String id, long now) throws JSONException {
        int wanted = number(id);
        Notice n = noticesOf(u).stream().filter(x -> x.id == wanted).findFirst()
                .orElseThrow(() -> new Fail(404, "unknown notification"));
        n.seen = true;
        if (n.readAt == 0) {
            n.readAt = now;
        }
        return ok(true);
    }

    // ---------------------------------------------------------------- helpers

    /** Ends the call with code and message unless ok holds. */
    private static void check(boolean ok, int code, String message) {
        if (!ok) {
            throw new Fail(code, message);
        }
    }

    /** {"success": value} */
    private static JSONObject ok(Object value) {
        return obj("success", value);
    }

    /** A JSON object from name, value pairs; a Java null becomes JSON null. */
    private static JSONObject obj(Object... pairs) {
        JSONObject o = new JSONObject();
        try {
            for (int i = 0; i < pairs.length; i += 2) {
                o.put((String) pairs[i], pairs[i + 1] == null ? JSONObject.NULL : pairs[i + 1]);
            }
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return o;
    }

    /** A field as trimmed text, or null when missing, JSON null or blank. */
    private static String text(JSONObject o, String name) throws JSONException {
        if (o.isNull(name)) {
            return null;
        }
        String s = String.valueOf(o.opt(name)).trim();
        return s.isEmpty() ? null : s;
    }

    private static String required(JSONObject o, String name) throws JSONException {
        String s = text(o, name);
        check(s != null, 422, "missing " + name);
        return s;
    }

    /** An id from a path or query; anything else is an unknown thing, 404. */
    private static int number(String s) {
        check(s != null && s.matches("\\d{1,9}"), 404, "not found: " + s);
        return Integer.parseInt(s);
    }

    private static String fmt(long millis) {
        return LocalDateTime.ofInstant(Instant.ofEpochMilli(millis), ZoneId.systemDefault()).format(DATE_TIME);
    }

    /** A file beside this class on the class path, or else in stubs/server/stubserver. */
    private static byte[] resource(String name) {
        try (InputStream in = StubServer.class.getResourceAsStream(name)) {
            return in != null ? in.readAllBytes() : Files.readAllBytes(Path.of("stubs/server/stubserver", name));
        } catch (IOException e) {
            throw new IllegalStateException("StubServer cannot read " + name, e);
        }
    }
}
