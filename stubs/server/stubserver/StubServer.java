/*
 * StubServer: a stand-in for the app's server, for the tests and the local start. It is not the
 * real server and is not part of the app. It listens with HTTPS on 127.0.0.1, answers every call
 * the app makes (a form-encoded POST to /<name>.php, JSON back with "status" 1, or 0 with an
 * "errormessage") with real logic over in-memory state, and reads its catalogue (payment methods,
 * bill-pay companies, gift cards, phone companies) from catalogue.json beside this class.
 *
 * Orders: a PayPal order stays "unpaid" and unlisted until submit-paypal-payment; a bank-transfer
 * order is listed at once as record type 3, "awaiting transfer", until submit-bank-transfer makes it
 * "processing"; a one-click order (the user's oneclickorder setting) is "done" at once. A top up
 * dated in the future stays "processing" (scheduled) once paid.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StubServer {

    static final int PAYPAL = 1;            // the app opens Validation for paymentmethodused 1
    static final int DEFAULT_METHOD = 99;   // the app's "the user's default payment method"
    static final int PAGE = 10;             // history and message rows per page
    static final String UNPAID = "unpaid", AWAITING = "awaiting transfer", PROCESSING = "processing", DONE = "done";
    static final String[] LINE = {"first", "second", "third", "fourth", "fifth"};

    /** Calls that need a registered user; update-user, log-message and update-show-discovery don't. */
    static final Set<String> USER_CALLS = Set.of("load-main-menu", "load-perform-topup", "validate-submit-top-up",
            "validate-submit-favorite", "load-companies", "validate-submit-bill-pay", "load-favorites-check",
            "load-favorites", "remove-favorite", "load-purchase-gift-card", "validate-submit-gift-card", "load-history",
            "load-transaction-detail", "load-messages", "submit-message", "load-promotion", "update-promotion-setting",
            "load-setting", "update-setting", "update-os-device-token", "submit-paypal-payment", "load-bank-transfer",
            "submit-bank-transfer");

    static class Refusal extends Exception {
        private static final long serialVersionUID = 1L;
        Refusal(String message) { super(message); }
    }

    static class User {
        final int id;
        String os = "", osVersion = "", appVersion = "", previousUserId = "", token, tokenError = "";
        boolean oneClick, promotionsSeen;
        String notifyReceipt = "Y", email = "", contact = "";
        int paymentMethod;                                       // 0: none chosen
        final Map<Integer, String> promotions = new HashMap<>(); // phone company code -> "Y"/"N"
        final List<Favorite> favorites = new ArrayList<>();
        final List<Order> orders = new ArrayList<>();
        final List<Message> messages = new ArrayList<>();
        User(int id) { this.id = id; }
    }

    static class Favorite {
        int id, amount, company;                 // top up: phone and amount; bill pay: company and details
        final boolean topUp;
        String phone = "", detail1 = "", detail2 = "", description;
        Favorite(boolean topUp) { this.topUp = topUp; }
    }

    static class Order {
        int id;                                  // given once the order passes its checks
        final int kind, method;                  // kind: 1 top up, 2 bill pay, 4 gift card
        String state, detail, summary, scheduled = "", keywords = "", code = "";
        long created = System.currentTimeMillis(), reported;
        BigDecimal total;
        BigDecimal usd;
        List<String[]> lines = new ArrayList<>();
        final List<Favorite> favorites = new ArrayList<>();  // saved when the order is placed
        JSONObject again = new JSONObject();                  // what TransactionDetail needs to order again
        Order(int kind, int method) { this.kind = kind; this.method = method; }
    }

    static class Message {
        final boolean fromUser;
        final String text;
        final long time = System.currentTimeMillis();
        boolean read;
        Message(boolean fromUser, String text) { this.fromUser = fromUser; this.text = text; read = fromUser; }
    }

    private HttpsServer server;
    private final JSONObject cat;
    private final Map<Integer, User> users = new HashMap<>();
    private final List<String> logLines = new ArrayList<>();
    private final List<String> calls = new ArrayList<>();
    private int nextUserId = 1001, nextOrderId = 5001, nextFavoriteId = 301;

    private StubServer() throws Exception {
        try (InputStream in = StubServer.class.getResourceAsStream("catalogue.json")) {
            cat = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    //region Starting and stopping

    /** Starts the server on 127.0.0.1 at port (0: any free port). */
    public static StubServer start(int port) throws Exception {
        StubServer stub = new StubServer();
        stub.server = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        stub.server.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
        stub.server.createContext("/", stub::handle);
        stub.server.start();
        return stub;
    }

    public int port() { return server.getAddress().getPort(); }

    /** The app's serverIp: it appends the call's name and ".php". */
    public String baseUrl() { return "https://localhost:" + port() + "/"; }

    public void stop() { server.stop(0); }

    public static void main(String[] args) throws Exception {
        StubServer stub = start(args.length > 0 ? Integer.parseInt(args[0]) : 8443);
        System.out.println("Stub server listening at " + stub.baseUrl());
        Thread.currentThread().join();
    }

    /**
     * The default TLS context and key manager over the PKCS12 keystore of stubserver.keystore; no
     * provider is forced (under Robolectric, Conscrypt comes first). The build makes the keystore.
     */
    private static SSLContext sslContext() throws Exception {
        File file = new File(System.getProperty("stubserver.keystore", "target/stub-server.p12"));
        String password = System.getProperty("stubserver.password", "changeit");
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(file)) {
            keyStore.load(in, password.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, password.toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), null, null);
        return context;
    }

    //endregion

    //region Reading state (for tests)

    /** log-message and update-show-discovery calls, e.g. "log-message user 1001 code 2: text". */
    public synchronized List<String> logLines() { return new ArrayList<>(logLines); }

    /** The names of the calls received, in order. */
    public synchronized List<String> calls() { return new ArrayList<>(calls); }

    /** The device token stored for a user, or null. */
    public synchronized String deviceToken(int userId) {
        User user = users.get(userId);
        return user == null ? null : user.token;
    }

    /** "unpaid", "awaiting transfer", "processing", "done", or null for an unknown order. */
    public synchronized String orderStatus(int orderId) {
        for (User user : users.values())
            for (Order order : user.orders)
                if (order.id == orderId) return order.state;
        return null;
    }

    //endregion

    //region HTTP

    private void handle(HttpExchange exchange) {
        int code = 200;
        String json;
        try {
            String path = exchange.getRequestURI().getPath();
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            JSONObject answer = null;
            if ("POST".equals(exchange.getRequestMethod()) && path.endsWith(".php")) {
                answer = call(path.substring(1, path.length() - 4), parseForm(body));
            }
            if (answer == null) {
                code = 404;
                answer = refusal("There is no such call.");
            }
            json = answer.toString();
        } catch (Exception e) {
            code = 500;
            json = "{\"status\":0,\"errormessage\":\"The stub server failed: " + e.getClass().getSimpleName() + "\"}";
        }
        // Non-ASCII only occurs inside JSON strings, so escaping it keeps the JSON valid whatever
        // charset the client reads with.
        StringBuilder ascii = new StringBuilder();
        for (char c : json.toCharArray()) {
            if (c < 128) ascii.append(c); else ascii.append(String.format("\\u%04x", (int) c));
        }
        try {
            byte[] bytes = ascii.toString().getBytes(StandardCharsets.US_ASCII);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            exchange.sendResponseHeaders(code, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        } catch (Exception ignored) {
        } finally {
            exchange.close();
        }
    }

    static Map<String, String> parseForm(String body) {
        Map<String, String> form = new LinkedHashMap<>();
        for (String pair : body.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            form.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return form;
    }

    /**
     * Answers one call as the HTTP handler does (tests may call it directly): the form as the app
     * sends it, checkstring included. Null for an unknown call.
     */
    public synchronized JSONObject call(String name, Map<String, String> form) throws Exception {
        calls.add(name);
        Map<String, String> p = new HashMap<>(form);
        try {
            if (!"checkstring".equals(p.get("checkstring"))) throw new Refusal("This request could not be checked.");
            int userId = num(p.get("userid"), 0);
            User u = users.get(userId);
            switch (name) {
                case "update-user": return updateUser(u, p);
                case "log-message":
                    logLines.add("log-message user " + userId + " code " + p.getOrDefault("code", "") + ": " + p.getOrDefault("message", ""));
                    return ok();
                case "update-show-discovery":
                    logLines.add("update-show-discovery user " + userId + " code " + p.getOrDefault("code", ""));
                    return ok();
            }
            if (!USER_CALLS.contains(name)) return null;
            if (u == null) throw new Refusal("We could not find your account. Please restart the app.");
            switch (name) {
                case "load-main-menu": return mainMenu(u);
                case "load-perform-topup": return ok("paymentmethod", u.paymentMethod, "oneclickorder", u.oneClick ? 1 : 0,
                        "paymentmethodarray", paymentMethods(false));
                case "validate-submit-top-up": return submitTopUps(u, topUps(p.get("topups")), p.get("paymentmethod"));
                case "validate-submit-favorite": return submitFavorite(u, p);
                case "load-companies": return ok("companiesarray", cat.getJSONArray("billpaycompanies"));
                case "validate-submit-bill-pay": return submitBillPay(u, p);
                case "load-favorites-check": return ok("hasfavorite", favorites(u, p.get("type")).isEmpty() ? "N" : "Y");
                case "load-favorites": return loadFavorites(u, p.get("type"));
                case "remove-favorite": u.favorites.remove(favorite(u, p.get("favoriteid"))); return ok();
                case "load-purchase-gift-card": return ok("paymentmethod", u.paymentMethod == PAYPAL ? 0 : u.paymentMethod,
                        "oneclickorder", u.oneClick ? 1 : 0, "paymentmethodarray", paymentMethods(true), "giftcardarray", giftCards());
                case "validate-submit-gift-card": return submitGiftCard(u, p);
                case "load-history": return history(u, p);
                case "load-transaction-detail": return transactionDetail(u, p);
                case "load-messages": return messages(u, p);
                case "submit-message": return submitMessage(u, p);
                case "load-promotion": return promotion(u, p);
                case "update-promotion-setting": return updatePromotionSetting(u, p);
                case "load-setting": return setting(u);
                case "update-setting": return updateSetting(u, p);
                case "update-os-device-token": return updateDeviceToken(u, p);
                case "submit-paypal-payment": return submitPayPalPayment(u, p);
                case "load-bank-transfer": return validation(bankOrder(u, p.get("id")));
                case "submit-bank-transfer": return submitBankTransfer(u, p);
                default: return null;
            }
        } catch (Refusal refusal) {
            return refusal(refusal.getMessage());
        }
    }

    //endregion

    //region Users, menu, settings, promotions, tokens

    private JSONObject updateUser(User u, Map<String, String> p) throws Exception {
        String mode = p.getOrDefault("updatemode", "");
        if (mode.equals("1")) {
            u = new User(nextUserId++);
            users.put(u.id, u);
            for (JSONObject company : list("phonecompanies")) u.promotions.put(company.getInt("companycode"), "Y");
            u.previousUserId = p.getOrDefault("previoususerid", "");
        } else if (!mode.equals("2")) {
            throw new Refusal("The update mode is not valid.");
        } else if (u == null) {
            throw new Refusal("We could not find your account. Please try again.");
        }
        u.os = p.getOrDefault("os", "");
        u.osVersion = p.getOrDefault("osversion", "");
        u.appVersion = p.getOrDefault("appversion", "");
        return ok("userid", u.id, "refreshdevicetoken", u.token == null ? 1 : 0,
                "configclientid", cat.getString("configclientid"), "sharetext", cat.getString("sharetext"));
    }

    private JSONObject mainMenu(User u) throws Exception {
        JSONObject answer = ok("oneclickorder", u.oneClick ? 1 : 0, "banktransfervideo", cat.getString("banktransfervideo"),
                "configclientid", cat.getString("configclientid"));
        int unread = 0;
        for (Message m : u.messages) if (!m.read) unread++;
        if (unread > 0) {
            answer.put("unreadmessage", unread == 1 ? "You have 1 unread message" : "You have " + unread + " unread messages");
            answer.put("unreadmessagesubtitle", "Tap to read our reply");
        }
        if (!u.promotionsSeen) {
            answer.put("promotionmessage", "New promotions");
            answer.put("promotionmessagesubtitle", "See the latest top up promotions");
        }
        JSONArray incomplete = new JSONArray();
        int awaiting = 0;
        for (Order o : placedOrders(u, "")) {
            if (o.state.equals(DONE)) continue;
            if (o.state.equals(AWAITING)) awaiting++;
            incomplete.put(obj("recordtype", recordType(o), "id", o.id, "detail", listDetail(o), "status", statusText(o),
                    "colorcode", colorCode(o)));
        }
        if (awaiting > 0) {
            answer.put("historymessage", awaiting == 1 ? "1 order awaits your bank transfer" : awaiting + " orders await your bank transfer");
            answer.put("historymessagesubtitle", "Tell us when you have made the transfer");
        }
        JSONArray favorites = new JSONArray();
        for (Favorite f : u.favorites) {
            JSONObject row = obj("istopup", f.topUp ? 1 : 0, "itemid", f.id, "text", f.description, "text2", favoriteText2(f));
            if (!f.topUp) {
                row.put("companycode", f.company).put("companydescription", billPayCompany(f.company).getString("companyname"))
                        .put("detail1", f.detail1).put("detail2", f.detail2);
            }
            favorites.put(row);
        }
        return answer.put("incompletetransactionarray", incomplete).put("favoritearray", favorites);
    }

    private JSONObject setting(User u) throws Exception {
        JSONObject answer = ok("oneclickorder", u.oneClick ? "Y" : "", "notifytopupreceipt", u.notifyReceipt,
                "emailtopupreceipt", u.email, "contactdetail", u.contact, "paymentmethod", u.paymentMethod,
                "paymentmethodarray", paymentMethods(false));
        for (JSONObject company : list("phonecompanies")) {
            answer.put(company.getString("settingkey"), "Y".equals(u.promotions.get(company.getInt("companycode"))) ? "Y" : "");
        }
        return answer;
    }

    private JSONObject updateSetting(User u, Map<String, String> p) throws Exception {
        String email = p.getOrDefault("emailtopupreceipt", "").trim();
        if (!email.isEmpty() && !email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
            throw new Refusal("The email address " + email + " is not valid.");
        }
        int method = num(p.get("paymentmethod"), 0);
        if (method == 0 || method == DEFAULT_METHOD) method = u.paymentMethod;   // 99: nothing chosen in the spinner
        else if (find("paymentmethods", "methodid", method) == null) throw new Refusal("The payment method chosen is not valid.");
        boolean oneClick = "Y".equals(p.get("oneclickorder"));
        if (oneClick && method == 0) {
            throw new Refusal("1-click orders are paid with your default payment method. Please choose a payment method.");
        }
        u.oneClick = oneClick;
        u.paymentMethod = method;
        u.notifyReceipt = "Y".equals(p.get("notifytopupreceipt")) ? "Y" : "";
        u.email = email;
        u.contact = p.getOrDefault("contactdetail", "").trim();
        for (JSONObject company : list("phonecompanies")) {
            String key = company.getString("settingkey");
            if (p.containsKey(key)) u.promotions.put(company.getInt("companycode"), "Y".equals(p.get(key)) ? "Y" : "N");
        }
        return ok();
    }

    private JSONObject promotion(User u, Map<String, String> p) throws Exception {
        int show = num(p.get("showcompany"), 0);
        JSONObject answer = ok();
        List<JSONObject> companies = list("phonecompanies");
        for (int i = 0; i < 2; i++) {
            JSONObject company = companies.get(i);
            int code = company.getInt("companycode");
            String n = String.valueOf(i + 1);
            answer.put("text" + n, show == 0 || show == code ? company.getString("promotion") : "")
                    .put("setting" + n, u.promotions.get(code))
                    .put("companydescription" + n, company.getString("companydescription"))
                    .put("companycode" + n, code);
        }
        u.promotionsSeen = true;
        return answer;
    }

    private JSONObject updatePromotionSetting(User u, Map<String, String> p) throws Exception {
        int code = num(p.get("companycode"), 0);
        if (!u.promotions.containsKey(code)) throw new Refusal("This phone company could not be found.");
        // The app sends the setting it shows; the new one is its opposite.
        u.promotions.put(code, "Y".equalsIgnoreCase(p.get("setting")) ? "N" : "Y");
        return ok();
    }

    private JSONObject updateDeviceToken(User u, Map<String, String> p) throws Exception {
        String token = p.getOrDefault("osdevicetoken", "").trim();
        if (!p.getOrDefault("osdevicetokenerror", "").isEmpty()) u.tokenError = p.get("osdevicetokenerror");
        if (token.isEmpty()) throw new Refusal("No device token was received.");
        u.token = token;
        return ok();
    }

    //endregion

    //region Favorites

    private List<Favorite> favorites(User u, String type) throws Refusal {
        int t = num(type, 0);
        if (t != 1 && t != 2) throw new Refusal("The favorite type is not valid.");
        List<Favorite> found = new ArrayList<>();
        for (Favorite f : u.favorites) if (f.topUp == (t == 1)) found.add(f);
        return found;
    }

    private Favorite favorite(User u, String id) throws Refusal {
        for (Favorite f : u.favorites) if (f.id == num(id, -1)) return f;
        throw new Refusal("This favorite could not be found.");
    }

    private JSONObject loadFavorites(User u, String type) throws Exception {
        JSONArray rows = new JSONArray();
        for (Favorite f : favorites(u, type)) {
            JSONObject row = obj("favoriteid", f.id, "text1", f.description, "text2", favoriteText2(f), "description", f.description);
            if (f.topUp) row.put("phonenumber", Integer.parseInt(f.phone)).put("amount", f.amount);
            else row.put("companycode", f.company).put("companydescription", billPayCompany(f.company).getString("companyname"))
                    .put("detail1", f.detail1).put("detail2", f.detail2);
            rows.put(row);
        }
        return ok("favoritearray", rows);
    }

    private String favoriteText2(Favorite f) throws Exception {
        if (f.topUp) return shownPhone(f.phone) + " for " + bzd(new BigDecimal(f.amount));
        String company = billPayCompany(f.company).getString("companyname");
        return f.detail1.isEmpty() ? company : company + ", " + f.detail1;
    }

    /** Saves an order's favorites, replacing the description of one that is already saved. */
    private void saveFavorites(User u, Order o) {
        for (Favorite f : o.favorites) {
            Favorite same = null;
            for (Favorite g : u.favorites) {
                if (g.topUp == f.topUp && g.phone.equals(f.phone) && g.amount == f.amount && g.company == f.company
                        && g.detail1.equals(f.detail1) && g.detail2.equals(f.detail2)) same = g;
            }
            if (same != null) {
                same.description = f.description;
            } else {
                f.id = nextFavoriteId++;
                u.favorites.add(f);
            }
        }
        o.favorites.clear();
    }

    //endregion

    //region Orders

    private static JSONArray topUps(String sent) throws Refusal {
        try {
            return new JSONObject(sent).getJSONArray("topups");
        } catch (Exception e) {
            throw new Refusal("Your order has no top ups.");
        }
    }

    private JSONObject submitFavorite(User u, Map<String, String> p) throws Exception {
        Favorite f = favorite(u, p.get("favoriteid"));
        if (!f.topUp) throw new Refusal("This favorite is a bill payment; please pay it from the bill payment screen.");
        JSONObject item = obj("phonenumber", f.phone, "bzdamount", f.amount, "topupdate", "", "setfavorite", 1,
                "favoritedescription", f.description);
        return submitTopUps(u, new JSONArray().put(item), p.get("paymentmethod"));
    }

    private JSONObject submitTopUps(User u, JSONArray items, String method) throws Exception {
        int methodId = paymentMethod(u, method, false);
        if (items.length() == 0) throw new Refusal("Your order has no top ups.");
        int min = cat.getInt("topupmin"), max = cat.getInt("topupmax");
        Order o = new Order(1, methodId);
        List<String[]> lines = new ArrayList<>();
        BigDecimal sum = BigDecimal.ZERO;
        LocalDate today = LocalDate.now();
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.getJSONObject(i);
            String phone = item.optString("phonenumber").trim();
            JSONObject company = phone.matches("\\d{7}") ? phoneCompany(phone) : null;
            if (company == null) {
                throw new Refusal("The phone number " + phone + " is not a valid Belize mobile number. Please enter its 7 digits.");
            }
            String shown = shownPhone(phone);
            int amount = num(item.optString("bzdamount").trim(), -1);
            if (amount < min || amount > max) {
                throw new Refusal("The amount for " + shown + " is not valid. A top up must be from BZD " + min + " to BZD " + max + ".");
            }
            String date = item.optString("topupdate").trim();
            if (!date.isEmpty()) {
                LocalDate day = null;
                try {
                    day = LocalDate.parse(date, DateTimeFormatter.BASIC_ISO_DATE);
                } catch (Exception ignored) {
                }
                if (day == null || day.isBefore(today) || day.isAfter(today.plusYears(1))) {
                    throw new Refusal("The top up date for " + shown + " is not valid. Please choose a date from today on.");
                }
                if (day.equals(today)) date = "";
                else if (date.compareTo(o.scheduled) > 0) o.scheduled = date;
            }
            boolean favorite = item.optString("setfavorite").equals("1");
            String description = item.optString("favoritedescription").trim();
            if (favorite) {
                Favorite f = new Favorite(true);
                f.phone = phone;
                f.amount = amount;
                f.description = description.isEmpty() ? shown : description;
                o.favorites.add(f);
            }
            if (i == 0) {
                o.again = obj("phonenumber", phone, "amount", amount, "setfavorite", favorite ? "1" : "9",
                        "favoritedescription", favorite ? description : "");
            }
            lines.add(new String[]{"Top up " + shown + " (" + company.getString("companydescription") + ")"
                    + (date.isEmpty() ? "" : " " + day(date)), bzd(new BigDecimal(amount))});
            o.keywords += " " + phone + " " + shown + " " + company.getString("companydescription");
            sum = sum.add(new BigDecimal(amount));
        }
        o.detail = items.length() == 1 ? "Top up to " + shownPhone(items.getJSONObject(0).optString("phonenumber").trim())
                : items.length() + " top ups";
        if (lines.size() > 3) {
            lines.clear();
            lines.add(new String[]{o.detail, bzd(sum)});
        }
        return finish(u, o, sum, lines, true);
    }

    private JSONObject submitBillPay(User u, Map<String, String> p) throws Exception {
        JSONObject company = find("billpaycompanies", "companyid", num(p.get("company"), 0));
        if (company == null) throw new Refusal("You did not select a company.");
        String[] details = {"", ""};
        List<String[]> lines = new ArrayList<>();
        BigDecimal amount = money(p.get("bzdamount"));
        int max = cat.getInt("billpaymax");
        if (amount == null || amount.signum() <= 0 || amount.compareTo(new BigDecimal(max)) > 0) {
            throw new Refusal("The amount entered is not valid. A bill payment must be more than BZD 0 and at most BZD " + max + ".");
        }
        String name = company.getString("companyname");
        Order o = new Order(2, PAYPAL);
        o.detail = "Bill payment to " + name;
        lines.add(new String[]{o.detail, bzd(amount)});
        for (int i = 0; i < 2; i++) {
            String n = String.valueOf(i + 1), placeholder = company.getString("inputplaceholder" + n);
            details[i] = placeholder.isEmpty() ? "" : p.getOrDefault("detail" + n, "").trim();
            if (details[i].isEmpty() && !company.getString("validatetext" + n).isEmpty()) {
                throw new Refusal(company.getString("validatetext" + n));
            }
            if (!details[i].isEmpty()) lines.add(new String[]{placeholder + ": " + details[i], ""});
        }
        String description = p.getOrDefault("favoritedescription", "").trim();
        if ("1".equals(p.get("setfavorite"))) {
            Favorite f = new Favorite(false);
            f.company = company.getInt("companyid");
            f.detail1 = details[0];
            f.detail2 = details[1];
            f.description = description.isEmpty() ? name : description;
            o.favorites.add(f);
        } else {
            description = "";
        }
        o.again = obj("companycode", company.getInt("companyid"), "companydescription", name, "detail1", details[0],
                "detail2", details[1], "favoritedescription", description);
        o.keywords = " " + details[0] + " " + details[1];
        // The app always opens Validation (PayPal) for a bill payment, so it is never one-click.
        return finish(u, o, amount, lines, false);
    }

    private JSONObject submitGiftCard(User u, Map<String, String> p) throws Exception {
        int typeId = num(p.get("giftcardtypeid"), 0);
        for (JSONObject card : list("giftcards")) {
            for (int i = 0; i < card.getJSONArray("amounts").length(); i++) {
                JSONObject amount = card.getJSONArray("amounts").getJSONObject(i);
                if (amount.getInt("giftcardtypeid") != typeId) continue;
                Order o = new Order(4, paymentMethod(u, p.get("paymentmethod"), true));
                o.detail = card.getString("companyname") + " gift card " + amount.getString("amountdescription");
                o.again = obj("giftcardtypeid", typeId);
                BigDecimal price = new BigDecimal(amount.getString("bzdprice"));
                List<String[]> lines = new ArrayList<>();
                lines.add(new String[]{o.detail, bzd(price)});
                return finish(u, o, price, lines, true);
            }
        }
        throw new Refusal("This gift card could not be found. Please choose a gift card and an amount.");
    }

    /** Adds the fee and total lines, then completes (one-click), lists (bank transfer) or holds (PayPal) the order. */
    private JSONObject finish(User u, Order o, BigDecimal amount, List<String[]> lines, boolean oneClickAllowed) throws Exception {
        JSONObject method = find("paymentmethods", "methodid", o.method);
        o.id = nextOrderId++;
        BigDecimal fee = amount.multiply(new BigDecimal(method.getString("feepercent")))
                .divide(new BigDecimal(100), 2, RoundingMode.HALF_UP);
        o.total = amount.add(fee).setScale(2, RoundingMode.HALF_UP);
        o.usd = o.total.divide(new BigDecimal(cat.getString("bzdperusd")), 2, RoundingMode.HALF_UP);
        if (fee.signum() > 0) lines.add(new String[]{"Service fee (" + method.getString("description") + ")", bzd(fee)});
        lines.add(new String[]{"Total", bzd(o.total)});
        o.lines = lines;
        o.summary = o.method == PAYPAL ? "Total " + bzd(o.total) + ", paid as " + usd(o.usd) + " with PayPal"
                : "Total to transfer: " + bzd(o.total);
        u.orders.add(o);
        if (oneClickAllowed && u.oneClick) {
            o.summary = "Total " + bzd(o.total) + ", a 1-click order";
            place(u, o);
            return ok("isoneclickorder", 1, "validationid", o.id, "successmessage", "Thank you! " + doneText(o));
        }
        if (o.method == PAYPAL) {
            o.state = UNPAID;
        } else {
            o.state = AWAITING;
            saveFavorites(u, o);
        }
        return validation(o);
    }

    /** A paid order: done, or processing while a top up is scheduled for a later day. */
    private void place(User u, Order o) {
        o.state = o.scheduled.isEmpty() ? DONE : PROCESSING;
        if (o.kind == 4) o.code = String.format("ECB-%04d-%04d", o.id % 10000, (o.id * 7919) % 10000);
        saveFavorites(u, o);
    }

    private String doneText(Order o) {
        String order = "Your order (" + o.detail + ", " + bzd(o.total) + ") ";
        if (!o.code.isEmpty()) return order + "is done. Your gift card code is " + o.code + ".";
        return order + (o.scheduled.isEmpty() ? "is done." : "is scheduled " + day(o.scheduled) + ".");
    }

    /** The fields Validation and ValidationBankTransfer show, as validate-submit-* and load-bank-transfer answer them. */
    private JSONObject validation(Order o) throws Exception {
        JSONObject answer = ok("isoneclickorder", 0, "paymentmethodused", o.method, "validationid", o.id,
                "validatemessage", validateMessage(o), "paypalamount", o.method == PAYPAL ? o.usd.doubleValue() : 0,
                "paypaldescription", "Acme Topup: " + o.detail, "explanation", explanation(o), "summary", o.summary);
        return putLines(answer, o);
    }

    private String validateMessage(Order o) throws Exception {
        if (o.method == PAYPAL) {
            return o.state.equals(UNPAID) ? "Please check your order, then pay " + usd(o.usd) + " with PayPal."
                    : "This order has been paid with PayPal.";
        }
        JSONObject bank = find("paymentmethods", "methodid", o.method);
        if (o.state.equals(AWAITING)) {
            return "Please transfer exactly " + bzd(o.total) + " to " + bank.getString("bank") + ", account "
                    + bank.getString("accountnumber") + " (" + bank.getString("accountname") + "), with the reference ECB"
                    + o.id + ". When you have made the transfer, tell us below.";
        }
        if (o.reported > 0) return "You told us on " + date(o.reported) + " that you made this transfer. Thank you.";
        return "This order has been paid.";
    }

    private String explanation(Order o) throws Exception {
        if (o.method == PAYPAL) {
            return "PayPal charges in US dollars, at the fixed rate of BZD " + cat.getString("bzdperusd") + " to USD 1. "
                    + "The service fee of " + find("paymentmethods", "methodid", PAYPAL).getString("feepercent")
                    + "% covers PayPal's charges.";
        }
        return "A bank transfer has no service fee. We complete your order once your transfer reaches our account, "
                + "usually within one business day. Use the order's reference so we can match your transfer.";
    }

    private JSONObject putLines(JSONObject answer, Order o) throws Exception {
        for (int i = 0; i < 5; i++) {
            String[] line = i < o.lines.size() ? o.lines.get(i) : new String[]{"", ""};
            answer.put(LINE[i] + "linedescription", line[0]).put(LINE[i] + "lineamount", line[1]);
        }
        return answer;
    }

    private JSONObject submitPayPalPayment(User u, Map<String, String> p) throws Exception {
        Order o = order(u, p.get("validationid"), false);
        if (o == null || o.method != PAYPAL) throw new Refusal("This order could not be found.");
        if (!o.state.equals(UNPAID)) throw new Refusal("This order has already been paid.");
        if (p.getOrDefault("paypalid", "").trim().isEmpty()) {
            throw new Refusal("Your PayPal payment could not be confirmed. Please chat with us if you were charged.");
        }
        o.keywords += " " + p.get("paypalid").trim();
        place(u, o);
        return ok("successmessage", "Thank you! We received your payment of " + usd(o.usd) + ". " + doneText(o));
    }

    private Order bankOrder(User u, String id) throws Refusal {
        Order o = order(u, id, true);
        if (o == null || o.method == PAYPAL) throw new Refusal("This bank transfer could not be found.");
        return o;
    }

    private JSONObject submitBankTransfer(User u, Map<String, String> p) throws Exception {
        Order o = bankOrder(u, p.get("validationid"));
        if (!o.state.equals(AWAITING)) throw new Refusal("You have already told us about this transfer.");
        o.state = PROCESSING;
        o.reported = System.currentTimeMillis();
        return ok("successmessage", "Thank you! We will complete your order (" + o.detail + ") as soon as your transfer of "
                + bzd(o.total) + " reaches our account.");
    }

    /** The user's order with that id; unpaid PayPal orders only when placedOnly is false. */
    private Order order(User u, String id, boolean placedOnly) {
        for (Order o : u.orders) {
            if (o.id == num(id, -1) && !(placedOnly && o.state.equals(UNPAID))) return o;
        }
        return null;
    }

    //endregion

    //region History and detail

    /** Placed orders (not unpaid PayPal ones), newest first, whose texts contain the search term. */
    private List<Order> placedOrders(User u, String term) {
        List<Order> found = new ArrayList<>();
        String t = term.trim().toLowerCase(Locale.US);
        for (Order o : u.orders) {
            String text = (o.id + " " + listDetail(o) + " " + statusText(o) + " " + bzd(o.total) + " " + date(o.created)
                    + " " + o.keywords).toLowerCase(Locale.US);
            if (!o.state.equals(UNPAID) && text.contains(t)) found.add(o);
        }
        Collections.reverse(found);
        return found;
    }

    private int recordType(Order o) { return o.state.equals(AWAITING) ? 3 : o.kind; }

    private String listDetail(Order o) { return o.state.equals(AWAITING) ? "Bank transfer for " + o.detail : o.detail; }

    private String statusText(Order o) {
        if (o.state.equals(AWAITING)) return "Awaiting your bank transfer";
        if (o.state.equals(PROCESSING)) return o.scheduled.isEmpty() ? "Processing" : "Scheduled " + day(o.scheduled);
        return o.state.equals(DONE) ? "Done" : "Not paid";
    }

    /** The app's colour codes: 1 processing, 2 awaiting action, 3 done. */
    private int colorCode(Order o) {
        return o.state.equals(DONE) ? 3 : o.state.equals(PROCESSING) ? 1 : 2;
    }

    private JSONObject history(User u, Map<String, String> p) throws Exception {
        List<Order> orders = placedOrders(u, p.getOrDefault("searchterm", ""));
        int from = Math.min(Math.max(num(p.get("pointer"), 0), 0), orders.size());
        int to = Math.min(from + PAGE, orders.size());
        JSONArray rows = new JSONArray();
        for (Order o : orders.subList(from, to)) {
            rows.put(obj("recordtype", recordType(o), "id", o.id, "date", date(o.created), "detail", listDetail(o),
                    "amount", bzd(o.total), "status", statusText(o), "colorcode", colorCode(o),
                    "attentionneeded", o.state.equals(AWAITING) ? "Please make your bank transfer" : ""));
        }
        return ok("pointer", to, "morerecords", to < orders.size() ? 1 : 0, "recordarray", rows);
    }

    private JSONObject transactionDetail(User u, Map<String, String> p) throws Exception {
        Order o = order(u, p.get("id"), true);
        int type = num(p.get("type"), 0);
        if (o == null || !(type == o.kind || (type == 3 && o.method != PAYPAL))) {
            throw new Refusal("This order could not be found.");
        }
        String status = statusText(o);
        if (o.state.equals(PROCESSING) && o.reported > 0) status = "Processing: your bank transfer is on its way to us";
        if (o.kind == 4 && o.state.equals(DONE)) status = "Done. Your gift card code is " + o.code + " (press and hold to copy)";
        JSONObject answer = ok("oneclickorder", u.oneClick ? 1 : 0, "notificationid", o.id, "statusdescription", status,
                "summary", o.summary, "date", date(o.created), "explanation", explanation(o), "colorcode", colorCode(o));
        putLines(answer, o);
        if (o.state.equals(DONE)) answer.put("followupmessage", "Thank you for your order! If you like our app, please rate it.");
        if (o.state.equals(AWAITING)) {
            answer.put("attentionneeded", "We have not received your bank transfer yet. Chat with us if you need help.");
            answer.put("clipboardtext", find("paymentmethods", "methodid", o.method).getString("accountnumber"));
        }
        if (!o.code.isEmpty()) answer.put("clipboardtext", o.code);
        for (String key : keys(o.again)) answer.put(key, o.again.get(key));
        return answer;
    }

    //endregion

    //region Messages

    private JSONObject messages(User u, Map<String, String> p) throws Exception {
        List<Message> newestFirst = new ArrayList<>(u.messages);
        Collections.reverse(newestFirst);
        int from = Math.min(Math.max(num(p.get("pointer"), 0), 0), newestFirst.size());
        int to = Math.min(from + PAGE, newestFirst.size());
        JSONArray rows = new JSONArray();
        boolean marked = false;
        for (Message m : newestFirst.subList(from, to)) {
            if (!m.read && !marked) {
                rows.put(obj("type", 5, "sentby", "", "date", "", "messagetext", "New messages"));
                marked = true;
            }
            rows.put(obj("type", 1, "sentby", m.fromUser ? "You" : "Acme Topup support", "date", date(m.time),
                    "messagetext", m.text));
            m.read = true;
        }
        return ok("pointer", to, "morerecords", to < newestFirst.size() ? 1 : 0, "recordarray", rows);
    }

    private JSONObject submitMessage(User u, Map<String, String> p) throws Exception {
        String text = p.getOrDefault("messagetext", "").trim();
        if (text.isEmpty()) throw new Refusal("No message was entered.");
        u.messages.add(new Message(true, text));
        // Support's acknowledgement arrives unread, as a reply would.
        u.messages.add(new Message(false, "Thank you for your message. Our support team will answer you here as soon as possible."));
        return ok("successmessage", "Your message has been sent. We will reply in the chat as soon as possible.");
    }

    //endregion

    //region Catalogue

    private JSONArray paymentMethods(boolean bankOnly) throws Exception {
        JSONArray methods = new JSONArray();
        for (JSONObject m : list("paymentmethods")) {
            if (!(bankOnly && m.getInt("methodid") == PAYPAL)) {
                methods.put(obj("methodid", m.getInt("methodid"), "description", m.getString("description")));
            }
        }
        return methods;
    }

    /** The chosen method's id: 99 is the user's default. Gift cards take bank transfers only (the app then opens ValidationBankTransfer). */
    private int paymentMethod(User u, String sent, boolean giftCard) throws Exception {
        int id = num(sent, 0);
        if (id == DEFAULT_METHOD) id = u.paymentMethod;
        if (id == 0) throw new Refusal("You did not select a payment method and have no default payment method. Please choose one.");
        if (find("paymentmethods", "methodid", id) == null) throw new Refusal("The payment method chosen is not valid.");
        if (giftCard && id == PAYPAL) throw new Refusal("Gift cards can only be paid by bank transfer. Please choose a bank transfer.");
        return id;
    }

    private JSONArray giftCards() throws Exception {
        JSONArray cards = new JSONArray();
        for (JSONObject card : list("giftcards")) {
            JSONArray amounts = new JSONArray();
            for (int i = 0; i < card.getJSONArray("amounts").length(); i++) {
                JSONObject a = card.getJSONArray("amounts").getJSONObject(i);
                amounts.put(obj("giftcardtypeid", a.getInt("giftcardtypeid"), "amountdescription", a.getString("amountdescription")));
            }
            cards.put(obj("companyid", card.getInt("companyid"), "companyname", card.getString("companyname"), "amounts", amounts));
        }
        return cards;
    }

    private JSONObject phoneCompany(String phone) throws Exception {
        for (JSONObject company : list("phonecompanies")) {
            JSONArray prefixes = company.getJSONArray("prefixes");
            for (int i = 0; i < prefixes.length(); i++) if (phone.startsWith(prefixes.getString(i))) return company;
        }
        return null;
    }

    private JSONObject billPayCompany(int id) throws Exception {
        JSONObject company = find("billpaycompanies", "companyid", id);
        return company != null ? company : obj("companyname", "");
    }

    private List<JSONObject> list(String key) throws Exception {
        List<JSONObject> items = new ArrayList<>();
        JSONArray array = cat.getJSONArray(key);
        for (int i = 0; i < array.length(); i++) items.add(array.getJSONObject(i));
        return items;
    }

    private JSONObject find(String key, String idKey, int id) throws Exception {
        for (JSONObject item : list(key)) if (item.getInt(idKey) == id) return item;
        return null;
    }

    //endregion

    //region Small helpers

    static JSONObject obj(Object... keysAndValues) throws Exception {
        JSONObject o = new JSONObject();
        for (int i = 0; i < keysAndValues.length; i += 2) o.put((String) keysAndValues[i], keysAndValues[i + 1]);
        return o;
    }

    static JSONObject ok(Object... keysAndValues) throws Exception {
        return obj(keysAndValues).put("status", 1);
    }

    static JSONObject refusal(String message) {
        try {
            return obj("status", 0, "errormessage", message);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static List<String> keys(JSONObject o) {
        List<String> keys = new ArrayList<>();
        o.keys().forEachRemaining(keys::add);
        return keys;
    }

    static int num(String s, int otherwise) {
        try {
            return Integer.parseInt(s.trim());
        } catch (Exception e) {
            return otherwise;
        }
    }

    /** A plain amount such as "45" or "45.50"; null otherwise. */
    static BigDecimal money(String s) {
        return s != null && s.trim().matches("\\d{1,9}(\\.\\d{1,2})?") ? new BigDecimal(s.trim()) : null;
    }

    static String bzd(BigDecimal amount) { return "BZD " + NumberFormat.getCurrencyInstance(Locale.US).format(amount); }

    static String usd(BigDecimal amount) { return "USD " + NumberFormat.getCurrencyInstance(Locale.US).format(amount); }

    static String shownPhone(String phone) { return phone.length() == 7 ? phone.substring(0, 3) + "-" + phone.substring(3) : phone; }

    static String date(long millis) { return new SimpleDateFormat("MMM d, yyyy h:mm a", Locale.US).format(new Date(millis)); }

    /** yyyyMMdd as the app shows a top up date: "on Mon Jan 5". */
    static String day(String yyyyMMdd) {
        return "on " + LocalDate.parse(yyyyMMdd, DateTimeFormatter.BASIC_ISO_DATE).format(DateTimeFormatter.ofPattern("EEE MMM d", Locale.US));
    }

    //endregion
}
