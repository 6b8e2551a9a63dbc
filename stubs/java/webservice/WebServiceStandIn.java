/*
 * STAND-IN, not part of the program: a small working replacement for the maker's web service,
 * which can't be had. It answers the calls the program makes (see stubs/README.md) on the JDK's
 * HTTP server on localhost, keeps what the program uploads in a store folder of its own, and
 * serves the business data it holds as XStream files in its data folder (stubs/data).
 * Invoice approvals are decided by the business owner from outside: `approve <id>` or
 * `reject <id>` on its console, or POST /owner/decision with requestId and status.
 */
package webservice;

import com.dortavo.bizblock.business.Business;
import com.dortavo.bizblock.inventory.ProductCategory;
import com.dortavo.bizblock.inventory.ProductRecord;
import com.dortavo.bizblock.invoices.PaymentMethod;
import com.dortavo.bizblock.settings.Settings;
import com.dortavo.bizblock.users.User;
import com.dortavo.bizblock.util.HTTPXMLResponse;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.thoughtworks.xstream.XStream;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipInputStream;

import org.json.JSONObject;

public final class WebServiceStandIn {

    private static final String BASE = "/bizblock/";
    /** HTTP method of each call; every other call (the sync_ and fetch_ ones) is a PUT. */
    private static final Map<String, String> METHODS = Map.of("app_validation", "POST",
            "fetch_web_users", "GET", "sync_web_users", "POST", "invoice_approval", "POST",
            "upload_database_zip", "POST", "startup_diagnostics_upload", "POST", "app_download", "GET");

    private final XStream xStream = new XStream();
    private final Path dataDir;
    private final Path storeDir;
    private final HttpServer server;
    private final Settings settings;
    private final List<PaymentMethod> paymentMethods;
    private final List<ProductCategory> categories;
    private final List<ProductRecord> products;
    /** The users the service holds, keyed by their password hash (as fetch_web_users answers). */
    private final Map<String, User> users;
    private final TreeMap<Long, Properties> approvals = new TreeMap<>();

    @SuppressWarnings("unchecked")
    private WebServiceStandIn(int port, Path dataDir, Path storeDir) throws IOException {
        XStream.setupDefaultSecurity(xStream);
        xStream.allowTypesByWildcard(new String[] { "com.dortavo.bizblock.**" });
        this.dataDir = dataDir;
        this.storeDir = storeDir;
        settings = (Settings) read(dataDir.resolve("settings.xml"));
        paymentMethods = (List<PaymentMethod>) read(dataDir.resolve("payment-methods.xml"));
        categories = (List<ProductCategory>) read(dataDir.resolve("categories.xml"));
        products = (List<ProductRecord>) read(dataDir.resolve("products.xml"));
        Path heldUsers = storeDir.resolve("users.xml");
        users = (Map<String, User>) read(Files.exists(heldUsers) ? heldUsers : dataDir.resolve("users.xml"));
        Files.createDirectories(storeDir.resolve("approvals"));
        try (var files = Files.list(storeDir.resolve("approvals"))) {
            for (Path file : (Iterable<Path>) files::iterator) {
                Properties request = new Properties();
                try (Reader in = Files.newBufferedReader(file)) {
                    request.load(in);
                }
                approvals.put(Long.valueOf(request.getProperty("requestId")), request);
            }
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext(BASE, this::handle);
        server.createContext("/owner/decision", this::ownerDecision);
    }

    public static WebServiceStandIn start(int port, Path dataDir, Path storeDir) throws IOException {
        WebServiceStandIn service = new WebServiceStandIn(port, dataDir, storeDir);
        service.server.start();
        return service;
    }

    public void stop() {
        server.stop(0);
    }

    /** The port it listens on (useful when started on port 0). */
    public int port() {
        return server.getAddress().getPort();
    }

    /** Arguments: [port (8765)] [data dir (stubs/data)] [store dir (java.io.tmpdir/bizblock-webservice-store)]. */
    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        Path data = Paths.get(args.length > 1 ? args[1] : "stubs/data");
        Path store = args.length > 2 ? Paths.get(args[2])
                : Paths.get(System.getProperty("java.io.tmpdir"), "bizblock-webservice-store");
        WebServiceStandIn service = start(port, data, store);
        System.out.println("Web-service stand-in on http://localhost:" + service.port() + BASE
                + " (data " + data.toAbsolutePath() + ", store " + store.toAbsolutePath() + ")");
        System.out.println("The owner decides invoice approvals here: approve <id> | reject <id>");
        BufferedReader console = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = console.readLine()) != null; ) {
            String[] words = line.trim().split("\\s+");
            try {
                if (words.length == 2 && words[0].matches("(?i)approve|reject")) {
                    System.out.println("Request " + words[1] + " is " + service.decide(Long.parseLong(words[1]), words[0]));
                } else if (!line.isBlank()) {
                    System.out.println("Type: approve <id> | reject <id>");
                }
            } catch (RuntimeException xcp) {
                System.out.println(xcp.getMessage());
            }
        }
        Thread.currentThread().join(); // no console: serve until stopped
    }

    /** The business owner's decision on an approval request: "approve"/"APPROVED" or "reject"/"REJECTED". */
    public synchronized String decide(long requestId, String decision) throws IOException {
        Properties request = approvals.get(requestId);
        if (request == null)
            throw new IllegalArgumentException("There is no approval request " + requestId + ".");
        if (!"PENDING".equals(request.getProperty("status")))
            throw new IllegalStateException("Request " + requestId + " is already " + request.getProperty("status") + ".");
        String status = decision.toUpperCase().startsWith("APPROVE") ? "APPROVED"
                : decision.toUpperCase().startsWith("REJECT") ? "REJECTED" : null;
        if (status == null)
            throw new IllegalArgumentException("A decision is APPROVED or REJECTED, not " + decision + ".");
        request.setProperty("status", status);
        request.setProperty("decidedAt", Instant.now().toString());
        saveApproval(request);
        return status;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getRawPath().substring(BASE.length());
        String name = path.split("/")[0];
        String rest = path.substring(name.length()).replaceFirst("^/", "");
        try {
            if (!METHODS.getOrDefault(name, "PUT").equals(exchange.getRequestMethod())) {
                send(exchange, 405, "text/plain", "Use " + METHODS.getOrDefault(name, "PUT") + " for " + name);
                return;
            }
            Map<String, String> form = form(exchange);
            switch (name) {
                case "app_validation":
                    sendJson(exchange, new JSONObject().put("response", "error").put("message",
                            "The licence service is not available: application " + form.get("applicationId")
                            + " of " + form.get("businessName") + " was not validated."));
                    break;
                case "fetch_web_users": {
                    Business business = (Business) xStream.fromXML(form.get("business"));
                    Map<String, User> missing = new LinkedHashMap<>();
                    users.forEach((hash, user) -> {
                        if (user.getBusiness() != null && user.getBusiness().getId() == business.getId() && !user.isSynkronized())
                            missing.put(hash, user);
                    });
                    sendXml(exchange, xStream.toXML(missing));
                    break;
                }
                case "sync_web_users":
                    sendXml(exchange, xStream.toXML(keepUser((User) xStream.fromXML(form.get("user")))));
                    break;
                case "sync_settings":
                    checkBusiness(exchange);
                    sendXml(exchange, response("Settings of " + settings.getBusiness().getName() + ".", xStream.toXML(settings)));
                    break;
                case "sync_payment_methods":
                    checkBusiness(exchange);
                    sendXml(exchange, response(paymentMethods.size() + " payment methods.", xStream.toXML(paymentMethods)));
                    break;
                case "fetch_categories_records":
                    checkBusiness(exchange);
                    sendXml(exchange, xStream.toXML(categories));
                    break;
                case "check_total_products":
                    checkBusiness(exchange);
                    send(exchange, 200, "text/plain", String.valueOf(products.size()));
                    break;
                case "fetch_inventory_part": {
                    checkBusiness(exchange);
                    String amount = exchange.getRequestHeaders().getFirst("amount");
                    int from = Math.min(Integer.parseInt(rest), products.size());
                    int to = Math.min(from + (amount == null ? 20 : Integer.parseInt(amount)), products.size());
                    sendXml(exchange, xStream.toXML(new ArrayList<>(products.subList(from, to))));
                    break;
                }
                case "invoice_approval":
                    sendJson(exchange, approval(exchange, form));
                    break;
                case "upload_database_zip":
                    sendXml(exchange, response(keepBackup(exchange), null));
                    break;
                case "startup_diagnostics_upload":
                    sendJson(exchange, keepStartupReport(exchange));
                    break;
                case "app_download":
                    send(exchange, 200, "application/octet-stream", Files.readAllBytes(dataDir.resolve("installer.txt")));
                    break;
                default:
                    if (!name.startsWith("sync_") || rest.isEmpty()) {
                        send(exchange, 404, "text/plain", "No such call: " + name);
                        break;
                    }
                    sendXml(exchange, response(keepRecord(exchange, name, rest), null));
            }
        } catch (Exception xcp) {
            System.out.println("Refused " + exchange.getRequestMethod() + " " + path + ": " + xcp);
            try {
                if (name.equals("invoice_approval") || name.equals("startup_diagnostics_upload"))
                    sendJson(exchange, new JSONObject().put("success", false).put("message", String.valueOf(xcp.getMessage())));
                else if (name.equals("fetch_web_users"))
                    sendXml(exchange, exceptionXml(xcp));
                else if (name.equals("sync_web_users"))
                    sendXml(exchange, xStream.toXML(String.valueOf(xcp.getMessage())));
                else if (name.startsWith("sync_") || name.equals("upload_database_zip"))
                    sendXml(exchange, xStream.toXML(new HTTPXMLResponse(xcp.getMessage(), HTTPXMLResponse.ERROR_MESSAGE, exceptionXml(xcp))));
                else
                    send(exchange, 400, "text/plain", xcp.toString());
            } catch (RuntimeException unwritable) {
                send(exchange, 500, "text/plain", xcp.toString());
            }
        }
    }

    /** The exception as XStream XML; one of a class the JVM does not open to XStream goes as an IOException of its text. */
    private String exceptionXml(Exception xcp) {
        try {
            return xStream.toXML(xcp);
        } catch (RuntimeException unwritable) {
            return xStream.toXML(new IOException(xcp.toString()));
        }
    }

    /** The downloads send the user's XML: the service serves only the business it holds. */
    private void checkBusiness(HttpExchange exchange) throws IOException {
        User user = (User) xStream.fromXML(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        if (user.getBusiness() == null || user.getBusiness().getId() != settings.getBusinessId())
            throw new IllegalArgumentException("The service holds no business for user " + user.getUserName() + ".");
    }

    /** A user the service holds comes back from the install: replace the held copy, keeping its hash. */
    private synchronized String keepUser(User user) throws IOException {
        for (Map.Entry<String, User> held : users.entrySet()) {
            if (held.getValue().getUserName().equals(user.getUserName())) {
                held.setValue(user);
                write(storeDir.resolve("users.xml"), xStream.toXML(users).getBytes(StandardCharsets.UTF_8));
                return "success";
            }
        }
        return "The service holds no user " + user.getUserName() + ".";
    }

    private String keepRecord(HttpExchange exchange, String name, String rest) throws IOException {
        String xml = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        xStream.fromXML(xml); // refuse what is not a record the program writes
        Path file = storeDir.resolve("records").resolve(fileName(name));
        for (String segment : rest.split("/"))
            file = file.resolve(fileName(URLDecoder.decode(segment, StandardCharsets.UTF_8)));
        file = file.resolveSibling(file.getFileName() + ".xml");
        boolean replaced = Files.exists(file);
        write(file, xml.getBytes(StandardCharsets.UTF_8));
        return name + "/" + URLDecoder.decode(rest, StandardCharsets.UTF_8) + (replaced ? " was updated on the service." : " was saved on the service.");
    }

    private String keepBackup(HttpExchange exchange) throws IOException {
        byte[] zip = uploadedFile(exchange);
        String business = exchange.getRequestHeaders().getFirst("businessName");
        String fileName = exchange.getRequestHeaders().getFirst("filename");
        write(storeDir.resolve("backups").resolve(fileName(business)).resolve(fileName(fileName)), zip);
        return "The database backup " + fileName + " of " + business + " was received: "
                + zipEntries(zip) + " files, " + zip.length + " bytes.";
    }

    private JSONObject keepStartupReport(HttpExchange exchange) throws IOException {
        String token = exchange.getRequestHeaders().getFirst("X-BizBlock-Device-Token");
        if (token == null || token.isBlank())
            token = UUID.randomUUID().toString();
        byte[] zip = uploadedFile(exchange);
        int entries = zipEntries(zip);
        Path reports = storeDir.resolve("reports");
        long count = Files.exists(reports) ? Files.walk(reports).filter(Files::isRegularFile).count() : 0;
        String reportId = "SR-" + (count + 1);
        write(reports.resolve(fileName(token)).resolve(reportId + ".zip"), zip);
        return new JSONObject().put("success", true).put("deviceToken", token).put("reportId", reportId)
                .put("message", "Startup report " + reportId + " received: " + entries + " files, " + zip.length + " bytes.");
    }

    private synchronized JSONObject approval(HttpExchange exchange, Map<String, String> form) throws IOException {
        String operation = String.valueOf(form.get("operation"));
        switch (operation) {
            case "required":
                return new JSONObject().put("success", true).put("required", settings.isRequireCashierInvoiceApproval());
            case "create": {
                Properties request = new Properties();
                long requestId = approvals.isEmpty() ? 1 : approvals.lastKey() + 1;
                request.setProperty("requestId", String.valueOf(requestId));
                request.setProperty("userName", String.valueOf(exchange.getRequestHeaders().getFirst("userName")));
                for (String field : new String[] { "invoiceNumber", "action", "details" })
                    request.setProperty(field, String.valueOf(form.get(field)));
                request.setProperty("status", "PENDING");
                request.setProperty("requestedAt", Instant.now().toString());
                approvals.put(requestId, request);
                saveApproval(request);
                System.out.println("Approval request " + requestId + ": " + request.getProperty("userName") + " asks to "
                        + request.getProperty("action") + " invoice " + request.getProperty("invoiceNumber") + " ("
                        + request.getProperty("details") + "). Owner: approve " + requestId + " | reject " + requestId);
                return new JSONObject().put("success", true).put("requestId", requestId);
            }
            case "status": {
                Properties request = approvals.get(Long.valueOf(form.get("requestId")));
                if (request == null)
                    throw new IllegalArgumentException("There is no approval request " + form.get("requestId") + ".");
                return new JSONObject().put("success", true).put("status", request.getProperty("status"));
            }
            default:
                throw new IllegalArgumentException("Unknown approval operation: " + operation);
        }
    }

    private void ownerDecision(HttpExchange exchange) throws IOException {
        JSONObject reply = new JSONObject();
        int code = 200;
        try {
            if (!"POST".equals(exchange.getRequestMethod()))
                throw new IllegalArgumentException("Use POST with requestId and status.");
            Map<String, String> form = form(exchange);
            long requestId = Long.parseLong(String.valueOf(form.get("requestId")));
            reply.put("success", true).put("requestId", requestId)
                    .put("status", decide(requestId, String.valueOf(form.get("status"))));
        } catch (RuntimeException xcp) {
            code = xcp instanceof IllegalStateException ? 409 : 400;
            reply.put("success", false).put("message", String.valueOf(xcp.getMessage()));
        }
        send(exchange, code, "application/json", reply.toString());
    }

    private void saveApproval(Properties request) throws IOException {
        Path file = storeDir.resolve("approvals").resolve(request.getProperty("requestId") + ".properties");
        try (var out = Files.newBufferedWriter(file)) {
            request.store(out, "Invoice approval request");
        }
    }

    /** The file part of a multipart/form-data upload. */
    private static byte[] uploadedFile(HttpExchange exchange) throws IOException {
        String type = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
        Matcher boundary = Pattern.compile("boundary=\"?([^\";]+)").matcher(type);
        if (!boundary.find())
            throw new IllegalArgumentException("The upload is not multipart/form-data.");
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
        String delimiter = "--" + boundary.group(1);
        for (int start = body.indexOf(delimiter); start >= 0; ) {
            int headEnd = body.indexOf("\r\n\r\n", start);
            int end = body.indexOf("\r\n" + delimiter, headEnd + 1);
            if (headEnd < 0 || end < 0)
                break;
            if (body.substring(start, headEnd).contains("filename="))
                return body.substring(headEnd + 4, end).getBytes(StandardCharsets.ISO_8859_1);
            start = end + 2;
        }
        throw new IllegalArgumentException("The upload holds no file.");
    }

    private static int zipEntries(byte[] zip) throws IOException {
        int count = 0;
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip))) {
            while (in.getNextEntry() != null)
                count++;
        }
        if (count == 0)
            throw new IllegalArgumentException("The upload is not a ZIP file with files in it.");
        return count;
    }

    /** Form fields from the query string and, for a form-encoded body, from the body. */
    private static Map<String, String> form(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<>();
        String query = exchange.getRequestURI().getRawQuery();
        String type = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
        String body = "POST".equals(exchange.getRequestMethod()) && type.startsWith("application/x-www-form-urlencoded")
                ? new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8) : "";
        for (String pair : ((query == null ? "" : query) + "&" + body).split("&")) {
            if (!pair.isEmpty()) {
                String[] kv = pair.split("=", 2);
                form.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                        kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
        }
        return form;
    }

    /** A name from the request made safe as one file name (reversible, so ids never collide). */
    private static String fileName(String name) {
        String safe = URLEncoder.encode(String.valueOf(name), StandardCharsets.UTF_8).replace("*", "%2A");
        return safe.matches("\\.*") ? safe.replace(".", "%2E") : safe;
    }

    private Object read(Path file) throws IOException {
        return xStream.fromXML(new String(Files.readAllBytes(file), StandardCharsets.UTF_8));
    }

    private static void write(Path file, byte[] content) throws IOException {
        Files.createDirectories(file.getParent());
        Files.write(file, content);
    }

    private String response(String message, String xmlObject) {
        return xStream.toXML(new HTTPXMLResponse(message, HTTPXMLResponse.SUCCESS_MESSAGE, xmlObject));
    }

    private static void sendXml(HttpExchange exchange, String xml) throws IOException {
        send(exchange, 200, "application/xml; charset=UTF-8", xml);
    }

    private static void sendJson(HttpExchange exchange, JSONObject json) throws IOException {
        send(exchange, 200, "application/json; charset=UTF-8", json.toString());
    }

    private static void send(HttpExchange exchange, int code, String type, String text) throws IOException {
        send(exchange, code, type, text.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] content) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        // Each call on a connection of its own: a kept-alive one the client reuses after the server
        // closed it makes a PUT fail with "Unexpected end of file from server".
        exchange.getResponseHeaders().set("Connection", "close");
        exchange.sendResponseHeaders(code, content.length == 0 ? -1 : content.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(content);
        }
    }
}
