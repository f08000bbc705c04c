// Stand-in for the utility's web services that the app calls: the configuration documents,
// sign-in, session status, meter readings, the electric service problem report and the web pages.
// It answers from its data file (read on each request) and keeps sessions, readings and reports
// in memory. Run alone: java stub.backend.BackendServer [port] [data file].
package stub.backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.codehaus.jackson.map.ObjectMapper;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

@SuppressWarnings({ "unchecked", "rawtypes" })
public class BackendServer {

    /** The configuration keys answered by a web service; every other key is a web page. */
    private static final String[][] WS_URLS = { { "loginWSUrl", "ws/login?user=%s&password=%s" },
            { "loginAltWSUrl", "ws/login?user=%s&password=%s" }, { "logoutWSUrl", "ws/logout" },
            { "statusCheckerWSUrl", "ws/status" }, { "meterWSUrl", "ws/meter" },
            { "meterSubmitWSUrl", "ws/meter/submit?reading=%s" }, { "reportOutageWSUrl", "ws/report?env=%s" } };
    private static final String[] PAGES = { "homeNativeUrl", "accountNativeUrl", "whyRegisterMWUrl", "newUserMWUrl",
            "forgotUserMWUrl", "forgotPwdMWUrl", "myAccountMWUrl", "myMultipleAccountMWUrl", "profileMWUrl",
            "electricOutageStatustMWUrl", "electricServiceProblemMWUrl", "updateAccountWSUrl", "changeEmailMWUrl",
            "changeUserNameMWUrl", "changePwdMWUrl", "eBillingWSUrl", "currentBalanceWSUrl", "emergencyMWUrl",
            "makePaymentMWUrl", "viewBillingMWUrl", "meterHowtoMWUrl", "authorizePaymentMWUrl", "outageMapExtUrl",
            "contactUsMWUrl", "carbonMWUrl", "levelPaymentMWUrl", "specialServicesInfoMWUrl", "gasEmergenciesMWUrl" };
    /** The My Account menu: page key and label. */
    private static final String[][] MENU = { { "viewBillingMWUrl", "View my bill" }, { "makePaymentMWUrl", "Pay my bill" },
            { "currentBalanceWSUrl", "Current balance" }, { "myAccountMWUrl", "Account details" },
            { "profileMWUrl", "My profile" }, { "changeEmailMWUrl", "Change e-mail" }, { "changePwdMWUrl", "Change password" } };

    private static final String ACCTNUM = "ctl00$Main$txtAccountNumber", PHONE1 = "ctl00$Main$txtPhoneNo1",
            PHONE2 = "ctl00$Main$txtPhoneNo2", PHONE3 = "ctl00$Main$txtPhoneNo3", CAPTCHA = "ctl00$Main$txtCaptchaCode",
            HOUSE = "ctl00$Main$txtHouseNumber", STREET = "ctl00$Main$txtStreetName", ZIPCODE = "ZipCode",
            CONTACTNAME = "ctl00$Main$txtYourName", LIGHTCHK = "LIGHTCHK", PROBLEM = "ProblemType", SINCE = "Since";
    private static final String[] PROBLEMS = { "NOPOWER", "No power", "PARTIAL", "Partial power", "FLICKER",
            "Flickering lights", "WIRE", "Wire down" };
    private static final String[] LIGHTS = { "YES", "Yes", "NO", "No", "UNKNOWN", "Don't know" };
    private static final String[] SINCES = { "0", "Choose a time", "1", "Less than an hour ago", "2",
            "One to four hours ago", "3", "More than four hours ago" };
    private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("MM/dd/yyyy");

    private final ObjectMapper mapper = new ObjectMapper();
    private final Random random = new Random();
    private final File dataFile;
    private HttpServer server;

    private final Map<String, Session> sessions = new HashMap<>();
    /** The session of the last sign-in, used when a request carries no session cookie. */
    private String latestSession;
    private final Map<String, Form> forms = new HashMap<>();
    private final Map<String, List<Map>> readings = new HashMap<>();
    private final Map<String, List<Map>> reports = new HashMap<>();
    private int nextReport = 500001;

    private static class Session {
        final String user;
        String account;
        long lastAccess = System.currentTimeMillis();

        Session(String user) {
            this.user = user;
        }
    }

    /** One outage report as it goes through the screens. */
    private static class Form {
        String code;
        int captchas;
        String account;
        final Map<String, String> choice = new HashMap<>();
        String report;
        String contact;
    }

    private BackendServer(File dataFile) {
        this.dataFile = dataFile;
    }

    public static void main(String[] args) throws IOException {
        BackendServer backend = start(args.length > 0 ? Integer.parseInt(args[0]) : 8765,
                new File(args.length > 1 ? args[1] : "stubs/backend/data.json"));
        System.out.println("Backend stand-in on " + backend.getBaseUrl() + ", data " + backend.dataFile);
    }

    /** Starts on the port (0 for any free one) with the data file; stop it with stop(). */
    public static BackendServer start(int port, File dataFile) throws IOException {
        System.setProperty("java.awt.headless", "true");
        BackendServer backend = new BackendServer(dataFile);
        backend.server = HttpServer.create(new InetSocketAddress(port), 0);
        backend.server.createContext("/", exchange -> {
            try {
                backend.handle(exchange);
            } catch (IOException | RuntimeException e) {
                e.printStackTrace();
            } finally {
                exchange.close();
            }
        });
        backend.server.start();
        return backend;
    }

    public void stop() {
        server.stop(0);
    }

    public String getBaseUrl() {
        return "http://localhost:" + server.getAddress().getPort() + "/";
    }

    private void handle(HttpExchange ex) throws IOException {
        String base = "http://" + ex.getRequestHeaders().getFirst("Host") + "/";
        String path = ex.getRequestURI().getPath().substring(1);
        Map<String, String> q = query(ex.getRequestURI().getRawQuery());
        Map data = mapper.readValue(dataFile, Map.class);
        String id = q.get("form");
        Form form = id == null ? null : forms.get(id);
        Object answer;
        switch (path) {
        case "config/prod.json":
        case "config/dev.json":
            answer = config(base, data);
            break;
        case "ws/login":
            // The credentials come in the POST body only, never in the URL.
            Map<String, String> body = query(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            answer = login(base, data, body.get("user"), body.get("password"), ex);
            break;
        case "ws/account":
            answer = chooseAccount(base, data, q.get("session"), q.get("acct"), ex);
            break;
        case "ws/logout":
            sessions.values().remove(session(ex, data));
            answer = map("status", "success");
            break;
        case "ws/status":
            answer = map("loginStatus", session(ex, data) != null ? "logged in" : "logged out");
            break;
        case "ws/meter":
        case "ws/meter/submit":
            answer = meter(data, session(ex, data), path.endsWith("submit") ? q.get("reading") : null);
            break;
        case "ws/report":
            id = String.valueOf(forms.size() + 1);
            forms.put(id, form = new Form());
            answer = startForm(base, data, id, form);
            break;
        case "ws/report/captcha":
            answer = form == null ? expired() : captcha(base, data, id, form);
            break;
        case "ws/captcha.png":
            send(ex, "image/png", Pictures.captcha(form == null ? "?" : form.code));
            return;
        case "ws/report/find":
            answer = form == null ? expired() : find(base, data, id, form, q);
            break;
        case "ws/report/yes":
            answer = form == null || form.account == null ? expired() : yes(base, data, id, form);
            break;
        case "ws/report/types":
        case "ws/report/update":
            answer = form == null || form.account == null ? expired() : update(base, data, id, form, q);
            break;
        case "ws/report/submit":
            answer = form == null || form.account == null ? expired() : submit(form, q);
            break;
        case "files/sample.pdf":
            send(ex, "application/pdf", pdf());
            return;
        default:
            if (path.startsWith("icons/") && path.endsWith(".png")) {
                send(ex, "image/png", Pictures.icon(path.substring(6)));
            } else if (path.startsWith("page/")) {
                send(ex, "text/html; charset=utf-8", page(base, data, path.substring(5), session(ex, data)));
            } else {
                ex.sendResponseHeaders(HttpURLConnection.HTTP_NOT_FOUND, -1);
            }
            return;
        }
        send(ex, "application/json; charset=utf-8", mapper.writeValueAsBytes(answer));
    }

    // ---- configuration

    private Object config(String base, Map data) {
        Map config = new LinkedHashMap();
        for (String[] ws : WS_URLS) {
            config.put(ws[0], base + ws[1]);
        }
        for (String page : PAGES) {
            config.put(page, base + "page/" + page);
        }
        config.put("maintenance", data.get("maintenance"));
        config.put("maintenanceMsg", data.get("maintenanceMsg"));
        config.put("ElectricServiceMode", data.get("ElectricServiceMode"));
        List items = new ArrayList();
        for (Map.Entry<String, Map> e : ((Map<String, Map>) data.get("versionControl")).entrySet()) {
            Map item = new LinkedHashMap(e.getValue());
            item.put("version", e.getKey());
            items.add(item);
        }
        config.put("versionControl", items);
        return config;
    }

    // ---- sign-in and session

    private Object login(String base, Map data, String name, String password, HttpExchange ex) {
        Map user = (Map) ((Map) data.get("users")).get(name);
        if (user == null || !user.get("password").equals(password)) {
            return map("status", "error", "error", "The user name or password you entered is incorrect.");
        }
        if (Boolean.TRUE.equals(user.get("resetPassword"))) {
            return map("status", "resetPassword", "message", "Your password has expired. Please choose a new one.",
                    "buttonValue", "Reset password", "urlToOpen", base + "page/forgotPwdMWUrl");
        }
        String sid = "";
        while (sid.length() < 20) {
            sid += (char) ('a' + random.nextInt(26));
        }
        sessions.put(sid, new Session(name));
        List<String> numbers = (List<String>) user.get("accounts");
        if (numbers.size() == 1) {
            return chooseAccount(base, data, sid, numbers.get(0), ex);
        }
        List accounts = new ArrayList();
        for (String number : numbers) {
            Map account = account(data, number);
            accounts.add(map("number", number, "name", account.get("name"), "address", account.get("address"),
                    "nextStepWsUrl", Boolean.TRUE.equals(account.get("closed")) ? null
                            : base + "ws/account?session=" + sid + "&acct=" + number));
        }
        latestSession = sid;
        ex.getResponseHeaders().add("Set-Cookie", "SID=" + sid + "; Path=/");
        return map("status", "success", "accounts", accounts);
    }

    /** Signs the session into one of its user's accounts and answers that account's information. */
    private Object chooseAccount(String base, Map data, String sid, String number, HttpExchange ex) {
        Session session = sessions.get(sid);
        if (session == null || idle(session, data)
                || !userAccounts(data, session.user).contains(number)) {
            return map("status", "error", "error", "Your session has expired. Please sign in again.");
        }
        session.account = number;
        session.lastAccess = System.currentTimeMillis();
        latestSession = sid;
        ex.getResponseHeaders().add("Set-Cookie", "SID=" + sid + "; Path=/");
        Map account = account(data, number);
        List urls = new ArrayList();
        List<String[]> menu = new ArrayList<>(Arrays.asList(MENU));
        if (userAccounts(data, session.user).size() > 1) {
            menu.add(new String[] { "myMultipleAccountMWUrl", "My accounts" });
        }
        for (String[] item : menu) {
            urls.add(map("label", item[1], "url", base + "page/" + item[0], "iconUrl", base + "icons/" + item[0] + ".png"));
        }
        return map("status", "success", "urls", urls, "informationNew", list(
                map("label", "Account number", "value", number, "valueFont", "bold"),
                map("label", "Name", "value", account.get("name")),
                map("label", "Service address", "value", account.get("address") + ", " + account.get("zip")),
                map("label", "Next meter reading", "value", account.get("nextReading"))));
    }

    /** The request's session: the one its cookie names, or else the last signed in; null once idle too long. */
    private Session session(HttpExchange ex, Map data) {
        String cookie = ex.getRequestHeaders().getFirst("Cookie");
        String sid = cookie != null && cookie.contains("SID=") ? cookie.replaceAll(".*SID=([a-z]*).*", "$1") : latestSession;
        Session session = sid == null ? null : sessions.get(sid);
        if (session != null && idle(session, data)) {
            sessions.remove(sid);
            return null;
        }
        return session;
    }

    private static boolean idle(Session session, Map data) {
        return System.currentTimeMillis() - session.lastAccess > ((Number) data.get("sessionIdleMinutes")).doubleValue() * 60000;
    }

    // ---- meter reading

    /** The account's readings, or with a reading (the meter's digits) first checks and stores it. */
    private Object meter(Map data, Session session, String reading) {
        if (session == null || session.account == null) {
            return map("status", "error", "message", "Your session has ended. Please sign in again.", "action", "login");
        }
        session.lastAccess = System.currentTimeMillis();
        Map account = account(data, session.account);
        int digits = ((Number) account.get("digits")).intValue();
        List<Map> all = new ArrayList<>(readings.getOrDefault(session.account, new ArrayList<>()));
        all.addAll((List<Map>) account.get("readings"));
        if (reading != null) {
            if (!reading.matches("\\d{" + digits + "}")) {
                return map("status", "error", "message", "Please enter the " + digits + " digits of your meter.");
            }
            String value = reading;
            String last = all.isEmpty() ? "0" : (String) all.get(0).get("value");
            if (Long.parseLong(value) < Long.parseLong(last)) {
                return map("status", "error", "message", "The reading " + value + " is lower than the last reading " + last + ".");
            }
            String today = LocalDate.now().format(DATE);
            readings.computeIfAbsent(session.account, k -> new ArrayList<>()).add(0, map("date", today, "status", "Customer", "value", value));
            return map("status", "success", "messages", list("Thank you. Your reading " + value + " was received on " + today + ".",
                    "Account " + session.account + ", next reading on " + account.get("nextReading") + "."));
        }
        List rows = new ArrayList();
        for (Map row : all) {
            rows.add(map("date", row.get("date"), "read", row.get("status"), "value", row.get("value")));
        }
        return map("status", "success", "previousReadings", rows, "maxDigit", String.valueOf(digits), "nextReadings",
                map("label", "Next meter reading: ", "date", account.get("nextReading")));
    }

    // ---- electric service problem report

    private Object startForm(String base, Map data, String id, Form form) {
        Map answer = (Map) captcha(base, data, id, form);
        answer.put("postData", base + "ws/report/find?form=" + id + "&do=%1$s");
        answer.put("options", list(group("Account number", null, true, field(ACCTNUM, "Account number")),
                group("Phone number", null, true, field(PHONE1, "xxx-xxx-xxxx"), field(PHONE2, null), field(PHONE3, null)),
                group("Service address", null, true, field(HOUSE, "House number"), field(STREET, "Street name")),
                group("Zip code", null, true, field(ZIPCODE, "Zip code")),
                group("Enter the code in the picture", null, true, field(CAPTCHA, null))));
        return answer;
    }

    /** A new captcha code: random, or the data's "captchaCode" when it has one (for tests). */
    private Object captcha(String base, Map data, String id, Form form) {
        form.code = data.get("captchaCode") != null ? (String) data.get("captchaCode") : "";
        while (form.code.length() < 6) {
            form.code += "ABCDEFGHJKLMNPRSTUVWXYZ".charAt(random.nextInt(23));
        }
        form.captchas++;
        return map("status", "success", "reloadCaptcha", base + "ws/report/captcha?form=" + id,
                "captchaImageUrl", base + "ws/captcha.png?form=" + id + "&n=" + form.captchas);
    }

    /** Report or Check: the account found by number, phone or address, once the captcha matches. */
    private Object find(String base, Map data, String id, Form form, Map<String, String> q) {
        if (!form.code.equalsIgnoreCase(q.getOrDefault(CAPTCHA, ""))) {
            return failure("The code you entered does not match the picture.");
        }
        String acct = digits(q.get(ACCTNUM)), phone = digits(q.get(PHONE1)) + digits(q.get(PHONE2)) + digits(q.get(PHONE3));
        String address = (q.getOrDefault(HOUSE, "") + " " + q.getOrDefault(STREET, "")).trim();
        if (acct.isEmpty() && phone.isEmpty() && address.isEmpty()) {
            return failure("Please enter your account number, phone number or address.");
        }
        String number = null;
        for (Map.Entry<String, Map> e : ((Map<String, Map>) data.get("accounts")).entrySet()) {
            Map a = e.getValue();
            if (!acct.isEmpty() ? e.getKey().equals(acct)
                    : !phone.isEmpty() ? digits((String) a.get("phone")).equals(phone) : address.equalsIgnoreCase((String) a.get("address"))) {
                number = e.getKey();
                break;
            }
        }
        if (number == null) {
            return failure("We found no account for the details you entered.");
        }
        Map account = account(data, number);
        List header = list(map("label", "Account " + number, "value", account.get("name")));
        if ("Check".equals(q.get("do"))) {
            List content = new ArrayList();
            for (Map r : openReports(data, number)) {
                content.add(map("label", "Report " + r.get("number"), "value", r.get("problem") + ", reported " + r.get("date") + ": " + r.get("status")));
            }
            if (content.isEmpty()) {
                content.add(map("content", "There are no open reports for this account."));
            }
            String call = (String) data.get("customerServicePhone");
            content.add(map("label", "Questions?", "value", "Call us at " + call, "phones", list(call)));
            return map("status", "success", "account", header, "address", map("subTitle", "Open reports", "content", content));
        }
        form.account = number;
        return map("status", "success", "account", header, "yesWsUrl", base + "ws/report/yes?form=" + id, "address",
                map("subTitle", "Is this the address of the problem?", "content", addressLines(account)));
    }

    /** Yes on the confirmation: no service at the address, an open report there, or the problem types. */
    private Object yes(String base, Map data, String id, Form form) {
        Map account = account(data, form.account);
        if (!((List) data.get("servedZips")).contains(account.get("zip"))) {
            return map("status", "success", "address", map("content", addressLines(account)), "noRecordForLocation",
                    "<p>We have no record of electric service at this location.</p>"
                            + "<p><a href=\"conedapp:nativeReportOutage\">Report a problem at another address</a></p>");
        }
        List<Map> open = openReports(data, form.account);
        if (!open.isEmpty()) {
            Map r = open.get(0);
            return map("status", "success", "clickToReport", base + "ws/report/types?form=" + id, "messages", list(
                    map("label", "Open report " + r.get("number"), "value", r.get("problem") + ", reported " + r.get("date") + ": " + r.get("status")),
                    map("content", "This address already has an open report. Do you want to report another problem?")));
        }
        return update(base, data, id, form, new HashMap<>());
    }

    /** The problem types form after a choice (radio, spinner) or a reset; the next groups show once a problem is chosen. */
    private Object update(String base, Map data, String id, Form form, Map<String, String> q) {
        if (q.containsKey("reset")) {
            form.choice.clear();
        }
        for (String name : new String[] { PROBLEM, LIGHTCHK, SINCE }) {
            if (q.containsKey(name)) {
                form.choice.put(name, q.get(name));
            }
        }
        String problem = form.choice.get(PROBLEM), url = base + "ws/report/update?form=" + id;
        boolean power = "NOPOWER".equals(problem) || "PARTIAL".equals(problem);
        if (!power) {
            form.choice.remove(LIGHTCHK);
        }
        Map account = account(data, form.account);
        return map("status", "success", "postData", base + "ws/report/submit?form=" + id, "resetBtn", url + "&reset=true",
                "messages", list(map("label", "Service address", "value", account.get("address") + ", " + account.get("zip"))),
                "options", list(choices("What is the problem?", url, true, "RADIO_BUTTON", PROBLEM, form, PROBLEMS),
                        choices("Are your neighbors' lights on?", url, power, "RADIO_BUTTON", LIGHTCHK, form, LIGHTS),
                        choices("When did it start?", url, problem != null, "SPINNER", SINCE, form, SINCES)),
                "contactInfo", list(group("Contact information", null, true, field(CONTACTNAME, "Your name"),
                        field(PHONE1, null), field(PHONE2, null), field(PHONE3, null))));
    }

    /** Stores a report for each submit and answers its number. */
    private Object submit(Form form, Map<String, String> q) {
        String name = q.getOrDefault(CONTACTNAME, "").trim(), phone = digits(q.get(PHONE1)) + digits(q.get(PHONE2)) + digits(q.get(PHONE3));
        String problem = form.choice.get(PROBLEM);
        if (problem == null) {
            return map("status", "error", "errorMessage", "Please choose the problem you have.");
        }
        if (name.isEmpty() || !phone.isEmpty() && phone.length() != 10) {
            return map("status", "error", "errorMessage", name.isEmpty() ? "Please enter your name." : "Please enter your phone number as xxx-xxx-xxxx.");
        }
        form.report = String.valueOf(nextReport++);
        form.contact = name;
        reports.computeIfAbsent(form.account, k -> new ArrayList<>()).add(0, map("number", form.report, "date", LocalDate.now().format(DATE),
                "problem", label(PROBLEMS, problem), "status", "Received", "contact", name, "phone", phone,
                "lights", label(LIGHTS, form.choice.get(LIGHTCHK)), "since", label(SINCES, form.choice.get(SINCE))));
        return map("status", "success", "message", "Thank you, " + form.contact + ". Your report number is " + form.report
                + ". We will work to restore your service as soon as possible.");
    }

    private List<Map> openReports(Map data, String number) {
        List<Map> open = new ArrayList<>(reports.getOrDefault(number, new ArrayList<>()));
        open.addAll((List<Map>) account(data, number).get("openReports"));
        return open;
    }

    private static Object expired() {
        return map("status", "error", "errorMessage", "Your report has timed out. Please start again.", "action", "refresh");
    }

    private static Object failure(String message) {
        return map("status", "error", "errorMessage", message, "messages", list(message));
    }

    private static List addressLines(Map account) {
        return list(map("value", account.get("address")), map("value", "Zip code " + account.get("zip")));
    }

    private static Map group(String title, String onclick, boolean visible, Map... inputs) {
        return map("title", title, "onclick", onclick, "isVisible", visible, "inputSet", list((Object[]) inputs));
    }

    private static Map field(String name, String label) {
        return map("name", name, "label", label, "inputType", "EDIT_TEXT");
    }

    /** A radio group (one input a pair) or a spinner (one input, a pair an option), the form's choice checked. */
    private static Map choices(String title, String onclick, boolean visible, String type, String name, Form form, String[] pairs) {
        String chosen = form.choice.getOrDefault(name, type.equals("SPINNER") ? "0" : null);
        List inputs = new ArrayList(), options = new ArrayList();
        for (int i = 0; i < pairs.length; i += 2) {
            inputs.add(map("name", name, "label", pairs[i + 1], "value", pairs[i], "inputType", type, "checked", pairs[i].equals(chosen)));
            options.add(map("content", pairs[i + 1], "value", pairs[i], "selected", pairs[i].equals(chosen)));
        }
        if (type.equals("SPINNER")) {
            inputs = list(map("name", name, "value", chosen, "inputType", type, "options", options));
        }
        return group(title, onclick, visible, (Map[]) inputs.toArray(new Map[0]));
    }

    private static String label(String[] pairs, String value) {
        for (int i = 0; i < pairs.length; i += 2) {
            if (pairs[i].equals(value)) {
                return pairs[i + 1];
            }
        }
        return null;
    }

    // ---- web pages and files

    /** A page naming itself, with every kind of link the app's web client routes. */
    private byte[] page(String base, Map data, String name, Session session) {
        StringBuilder html = new StringBuilder("<html><head><title>").append(name).append("</title></head><body><h1>")
                .append(name).append("</h1><p>This is the ").append(name).append(" page.</p><ul>");
        List<String[]> links = new ArrayList<>(Arrays.asList(new String[][] { { "mailto:help@example.com", "E-mail us" },
                { "tel:18005550100", "Call us" }, { base + "page/" + name + "?jumphome=true", "Home" },
                { base + "page/homeNativeUrl", "Sign out" }, { base + "page/accountNativeUrl", "My account" },
                { base + "page/" + name + "?stopMobi=Y", "Open in the browser" },
                { "com.veltatia.coned://current_acc_balance", "Current balance" },
                { "com.veltatia.coned://update_acc_info", "Update account information" },
                { "com.veltatia.coned://report_problem", "Report a problem" }, { base + "files/sample.pdf", "Sample bill (PDF)" } }));
        if (session != null) {
            for (Object number : userAccounts(data, session.user)) {
                links.add(new String[] { base + "page/accountNativeUrl?accNum=" + number, "Account " + number });
            }
        }
        for (String[] link : links) {
            html.append("<li><a href=\"").append(link[0]).append("\">").append(link[1]).append("</a></li>");
        }
        return html.append("</ul></body></html>").toString().getBytes(StandardCharsets.UTF_8);
    }

    /** A one-page blank PDF with its cross-reference table. */
    private static byte[] pdf() {
        String[] objects = { "<</Type/Catalog/Pages 2 0 R>>", "<</Type/Pages/Kids[3 0 R]/Count 1>>",
                "<</Type/Page/Parent 2 0 R/MediaBox[0 0 200 100]>>" };
        StringBuilder pdf = new StringBuilder("%PDF-1.4\n"), xref = new StringBuilder("xref\n0 4\n0000000000 65535 f \n");
        for (int i = 0; i < objects.length; i++) {
            xref.append(String.format("%010d 00000 n \n", pdf.length()));
            pdf.append(i + 1).append(" 0 obj").append(objects[i]).append("endobj\n");
        }
        int start = pdf.length();
        pdf.append(xref).append("trailer<</Size 4/Root 1 0 R>>\nstartxref\n").append(start).append("\n%%EOF\n");
        return pdf.toString().getBytes(StandardCharsets.US_ASCII);
    }

    // ---- helpers

    private static Map account(Map data, String number) {
        return (Map) ((Map) data.get("accounts")).get(number);
    }

    private static List userAccounts(Map data, String user) {
        return (List) ((Map) ((Map) data.get("users")).get(user)).get("accounts");
    }

    private static String digits(String text) {
        return text == null ? "" : text.replaceAll("\\D", "");
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                q.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return q;
    }

    private static Map map(Object... keysAndValues) {
        Map map = new LinkedHashMap();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            if (keysAndValues[i + 1] != null) {
                map.put(keysAndValues[i], keysAndValues[i + 1]);
            }
        }
        return map;
    }

    private static List list(Object... items) {
        return new ArrayList(Arrays.asList(items));
    }

    private static void send(HttpExchange ex, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(HttpURLConnection.HTTP_OK, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }
}
