/*
 * Stand-in for the bank's remote deposit server that com.alvetec.rdcframework talks to (RDCSettings.serverUrl:
 * https://test.member-data.com, https://www.member-data.com; paths rdc/api/v2/dep_*.ashx, multipart forms in, XML
 * out as the network/*Operation parsers read it), and for the text-detection (OCR) service whose URL and key it
 * hands out. It keeps registrations, deposits, their items and images, and the deposit history in memory, decides
 * the disposition of a committed deposit (held for review from REVIEW_AMOUNT or for a duplicate check image, else
 * accepted) and serves each deposit's report as a PDF. The OCR service checks its key and the image but cannot read
 * text (a recognition engine is not rebuilt here): it reports no text found.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

public final class DepositServerStandIn implements HttpHandler {
    public static final String OCR_URL = "https://ocr.member-data.com/v1/images:annotate";
    public static final double DEPOSIT_LIMIT = 5000, REVIEW_AMOUNT = 1000;
    static final String TERMS = "<h1>Mobile Deposit Terms</h1><p>Endorse each check \"For Mobile Deposit Only\" and keep it for 14 days.</p>";

    private final Set<String> registered = new HashSet<>();
    private final Map<String, String> keys = new HashMap<>();
    private final Map<Long, Deposit> deposits = new TreeMap<>();
    private long nextDepositId = 1001;

    static final class Item {
        double amount;
        String frontHash;
        boolean back, duplicate;
    }

    static final class Deposit {
        final long id;
        final String member, account;
        final Map<Long, Item> items = new TreeMap<>();
        String status, memo = "";
        double amount;
        int count;
        long committed;

        Deposit(long id, String member, String account) {
            this.id = id;
            this.member = member;
            this.account = account;
        }
    }

    /** Serves a fresh stand-in (nothing registered, no deposits) for the deposit hosts and the OCR host. */
    public static DepositServerStandIn start() throws IOException {
        DepositServerStandIn server = new DepositServerStandIn();
        StandIns.serve("test.member-data.com", server);
        StandIns.serve("www.member-data.com", server);
        StandIns.serve("ocr.member-data.com", server::ocr);
        return server;
    }

    /** The member has accepted the terms. */
    public synchronized void register(String member) {
        registered.add(member);
    }

    /** A deposit committed earlier, as the history holds it. */
    public synchronized long addDeposit(String member, String account, double amount, int count, String status) {
        Deposit deposit = new Deposit(nextDepositId++, member, account);
        deposit.amount = amount;
        deposit.count = count;
        deposit.status = status;
        deposit.committed = System.currentTimeMillis() / 1000;
        deposits.put(deposit.id, deposit);
        return deposit.id;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Matcher report = Pattern.compile("/rdc/reports/(\\d+)\\.pdf").matcher(path);
        if (report.matches()) {
            Deposit deposit;
            synchronized (this) {
                deposit = deposits.get(Long.parseLong(report.group(1)));
            }
            if (deposit == null) StandIns.send(exchange, 404, "text/plain", "no such report");
            else StandIns.send(exchange, 200, "application/pdf", pdf(deposit));
            return;
        }
        Map<String, byte[]> form = multipart(exchange);
        String reply;
        synchronized (this) {
            reply = answer(path.substring(path.lastIndexOf('/') + 1), form, exchange.getRequestHeaders().getFirst("Host"));
        }
        StandIns.send(exchange, reply == null ? 404 : 200, "text/xml", reply == null ? "" : "<Response>" + reply + "</Response>");
    }

    private String answer(String endpoint, Map<String, byte[]> form, String host) {
        String member = text(form, "member");
        boolean valid = !member.isEmpty() && !text(form, "requestor").isEmpty() && !text(form, "session").isEmpty()
                && !text(form, "account").isEmpty() && text(form, "routing").matches("\\d{9}")
                && text(form, "MAC").length() == 32 && text(form, "timestamp").matches("[1-9]\\d*");
        if (!valid) return "<InputValidation>Invalid request</InputValidation>";
        String login = "<LoginValidation>" + (registered.contains(member) ? "OK" : "User Not Registered") + "</LoginValidation>";
        switch (endpoint) {
            case "dep_regquery.ashx":
                return "<UserValidation>" + login + "</UserValidation><InputValidation>OK</InputValidation>" + settings(member);
            case "dep_reggeteua.ashx":
                return login + "<EUAContents>" + Base64.getEncoder().encodeToString(TERMS.getBytes(StandardCharsets.UTF_8)) + "</EUAContents>";
            case "dep_regaccept.ashx":
                registered.add(member);
                return "<UserValidation><LoginValidation>OK</LoginValidation></UserValidation><InputValidation>OK</InputValidation>" + settings(member);
            default:
        }
        if (!registered.contains(member)) return login;
        login += "<InputValidation>OK</InputValidation>";
        Deposit deposit = deposits.get(number(form, "deposit_id"));
        if (deposit != null && !deposit.member.equals(member)) deposit = null;
        switch (endpoint) {
            case "dep_init.ashx": {
                if (deposit == null || deposit.status != null) {
                    deposit = new Deposit(nextDepositId++, member, text(form, "account"));
                    deposits.put(deposit.id, deposit);
                }
                StringBuilder items = new StringBuilder();
                for (Map.Entry<Long, Item> e : deposit.items.entrySet())
                    items.append(String.format(Locale.US, "<Item><Item_ID>%d</Item_ID><Amount>%.2f</Amount><hasFrontImage>%d</hasFrontImage><hasBackImage>%d</hasBackImage></Item>",
                            e.getKey(), e.getValue().amount, e.getValue().frontHash == null ? 0 : 1, e.getValue().back ? 1 : 0));
                return login + "<Deposit_ID>" + deposit.id + "</Deposit_ID><Items>" + items + "</Items>";
            }
            case "dep_item_update.ashx": {
                if (deposit == null || deposit.status != null) return "<SystemError>No open deposit</SystemError>";
                Item item = deposit.items.computeIfAbsent(number(form, "item_id"), k -> new Item());
                item.amount = Double.parseDouble(text(form, "amount"));
                StringBuilder results = new StringBuilder(login);
                if (form.containsKey("image")) {
                    if (!image(form.get("image")) || !image(form.get("imageColor"))) return results + "<SystemError>Failed</SystemError>";
                    item.frontHash = hash(form.get("image"));
                    item.duplicate = false;
                    for (Deposit other : deposits.values())
                        for (Item o : other.items.values()) item.duplicate |= o != item && item.frontHash.equals(o.frontHash);
                    results.append("<DupSuspectUsability>").append(item.duplicate ? "Failed" : "Passed").append("</DupSuspectUsability>");
                }
                if (form.containsKey("imageBack")) {
                    if (!image(form.get("imageBack"))) return results + "<SystemError>Failed</SystemError>";
                    item.back = true;
                    String test = text(form, "iurearendorsement");
                    results.append("<EndorsementUsability>").append(test.equals("2") ? "Passed" : test.equals("1") ? "Failed" : "Not Tested").append("</EndorsementUsability>");
                }
                return results.toString();
            }
            case "dep_item_delete.ashx":
                if (deposit == null || deposit.status != null || deposit.items.remove(number(form, "item_id")) == null) return "<Error>No such item</Error>";
                return "<Success>OK</Success>";
            case "dep_submitqueuedelete.ashx":
                if (deposit == null || deposit.status != null) return "<Error>No open deposit</Error>";
                deposits.remove(deposit.id);
                return "<Success>OK</Success>";
            case "dep_commit.ashx":
                return commit(deposit, form, login);
            case "dep_historyaudit.ashx": {
                StringBuilder history = new StringBuilder(login + "<Deposits>");
                List<Deposit> list = new ArrayList<>(deposits.values());
                for (int i = list.size() - 1; i >= 0; i--) {
                    Deposit d = list.get(i);
                    if (d.status == null || !d.member.equals(member)) continue;
                    history.append(String.format(Locale.US, "<Deposit><Deposit_ID>%d</Deposit_ID><Deposit_Status>%s</Deposit_Status><Account_Number>%s</Account_Number><Items>%d</Items><Amount>%.2f</Amount>",
                            d.id, d.status, d.account, d.count, d.amount));
                    if (d.status.equals("Accepted")) history.append("<Release_Timestamp_UTC>").append(d.committed + 86400).append("</Release_Timestamp_UTC>");
                    history.append("<Memo>").append(d.memo).append("</Memo></Deposit>");
                }
                return history + "</Deposits>";
            }
            case "dep_historyreport.ashx":
            case "dep_reviewreport.ashx":
            case "dep_deletereport.ashx": {
                String status = endpoint.startsWith("dep_history") ? "Accepted" : endpoint.startsWith("dep_review") ? "Held for Review" : "Deleted";
                if (deposit == null || !status.equals(deposit.status)) return "<Error>No such report</Error>";
                return "<URL>https://" + host + "/rdc/reports/" + deposit.id + ".pdf</URL>";
            }
            case "dep_reviewdelete.ashx":
                if (deposit == null || !"Held for Review".equals(deposit.status)) return "<Error>No deposit held for review</Error>";
                deposit.status = "Deleted";
                return "<Deleted>" + deposit.id + "</Deleted>";
            default:
                return null;
        }
    }

    private String commit(Deposit deposit, Map<String, byte[]> form, String login) {
        if (deposit == null || deposit.status != null) return "<SystemError>No open deposit</SystemError>";
        double total = 0;
        boolean duplicate = false;
        for (Item item : deposit.items.values()) {
            if (item.frontHash == null || !item.back || item.amount <= 0) return "<InputValidation>Each check needs both images and an amount</InputValidation>";
            total += item.amount;
            duplicate |= item.duplicate;
        }
        if (deposit.items.isEmpty() || Math.abs(total - Double.parseDouble(text(form, "amount"))) >= .005)
            return "<InputValidation>The amount does not match the checks</InputValidation>";
        if (total > DEPOSIT_LIMIT) return "<InputValidation>The deposit is above the deposit limit</InputValidation>";
        boolean held = duplicate || total >= REVIEW_AMOUNT;
        deposit.status = held ? "Held for Review" : "Accepted";
        deposit.amount = total;
        deposit.count = deposit.items.size();
        deposit.memo = text(form, "memo");
        deposit.committed = System.currentTimeMillis() / 1000;
        String message = held ? "The deposit will be reviewed before the funds are available." : "The funds will be available on the next business day.";
        return login + "<DepositID>" + deposit.id + "</DepositID><DepositDisposition>" + deposit.status + "</DepositDisposition><DepositDispositionMessage>" + message + "</DepositDispositionMessage>";
    }

    private String settings(String member) {
        if (!registered.contains(member)) return "";
        int held = 0;
        for (Deposit d : deposits.values()) if (member.equals(d.member) && "Held for Review".equals(d.status)) held++;
        String key = keys.computeIfAbsent(member, m -> UUID.randomUUID().toString().replace("-", ""));
        return String.format(Locale.US, "<DepositLimit>%.2f</DepositLimit><SubmittedDeposits>%d</SubmittedDeposits><Settings><Endorsements Threshold=\"80\"><Endorsement>For Mobile Deposit Only</Endorsement></Endorsements>"
                + "<API_Key>%s</API_Key><Vision_URL>%s</Vision_URL><Enable_Memo>true</Enable_Memo><Allow_Deposits_Over_Limit>false</Allow_Deposits_Over_Limit></Settings>", DEPOSIT_LIMIT, held, key, OCR_URL);
    }

    /** The OCR service: a known key and a readable image get an answer with no text found. */
    private void ocr(HttpExchange exchange) throws IOException {
        String query = exchange.getRequestURI().getQuery();
        String body = new String(StandIns.body(exchange), StandardCharsets.UTF_8);
        Matcher content = Pattern.compile("\"content\"\\s*:\\s*\"([^\"]*)\"").matcher(body);
        boolean known;
        synchronized (this) {
            known = query != null && keys.containsValue(query.replaceFirst("^key=", ""));
        }
        if (!known) StandIns.send(exchange, 400, "application/json", "{\"error\":{\"code\":400,\"message\":\"API key not valid.\"}}");
        else if (!content.find() || !image(Base64.getDecoder().decode(content.group(1))))
            StandIns.send(exchange, 400, "application/json", "{\"error\":{\"code\":400,\"message\":\"Bad image data.\"}}");
        else StandIns.send(exchange, 200, "application/json", "{\"responses\":[{}]}");
    }

    private static Map<String, byte[]> multipart(HttpExchange exchange) throws IOException {
        Map<String, byte[]> parts = new HashMap<>();
        String type = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
        byte[] body = StandIns.body(exchange);
        int b = type.indexOf("boundary=");
        if (b < 0) return parts;
        byte[] delimiter = ("--" + type.substring(b + 9)).getBytes(StandardCharsets.ISO_8859_1);
        String text = new String(body, StandardCharsets.ISO_8859_1);
        String marker = new String(delimiter, StandardCharsets.ISO_8859_1);
        for (int start = text.indexOf(marker); start >= 0; ) {
            int next = text.indexOf(marker, start + marker.length());
            if (next < 0) break;
            int head = text.indexOf("\r\n\r\n", start);
            Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(text.substring(start, head));
            if (name.find()) {
                ByteArrayOutputStream value = new ByteArrayOutputStream();
                value.write(body, head + 4, next - 2 - (head + 4));
                parts.put(name.group(1), value.toByteArray());
            }
            start = next;
        }
        return parts;
    }

    private static String text(Map<String, byte[]> form, String name) {
        byte[] value = form.get(name);
        return value == null ? "" : new String(value, StandardCharsets.UTF_8);
    }

    private static long number(Map<String, byte[]> form, String name) {
        String value = text(form, name);
        return value.matches("\\d+") ? Long.parseLong(value) : 0;
    }

    private static boolean image(byte[] data) {
        try {
            return data != null && ImageIO.read(new ByteArrayInputStream(data)) != null;
        } catch (IOException e) {
            return false;
        }
    }

    private static String hash(byte[] data) {
        try {
            return Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-256").digest(data));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** A one-page PDF 1.4 report of the deposit. */
    private static byte[] pdf(Deposit d) {
        String[] lines = {"Deposit report", "Deposit #" + d.id + ": " + d.status, "Account " + d.account,
                String.format(Locale.US, "%d check(s), total %.2f", d.count, d.amount), d.memo.isEmpty() ? "" : "Memo: " + d.memo};
        StringBuilder content = new StringBuilder("BT /F1 14 Tf 72 720 Td 18 TL");
        for (String line : lines) content.append(" (").append(line.replaceAll("([()\\\\])", "\\\\$1")).append(") '");
        content.append(" ET");
        String[] objects = {"<< /Type /Catalog /Pages 2 0 R >>", "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
                "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 612 792] /Contents 4 0 R /Resources << /Font << /F1 5 0 R >> >> >>",
                "<< /Length " + content.length() + " >>\nstream\n" + content + "\nendstream", "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>"};
        StringBuilder pdf = new StringBuilder("%PDF-1.4\n");
        List<Integer> offsets = new ArrayList<>();
        for (int i = 0; i < objects.length; i++) {
            offsets.add(pdf.length());
            pdf.append(i + 1).append(" 0 obj\n").append(objects[i]).append("\nendobj\n");
        }
        int xref = pdf.length();
        pdf.append("xref\n0 ").append(objects.length + 1).append("\n0000000000 65535 f \n");
        for (int offset : offsets) pdf.append(String.format(Locale.US, "%010d 00000 n \n", offset));
        pdf.append("trailer\n<< /Size ").append(objects.length + 1).append(" /Root 1 0 R >>\nstartxref\n").append(xref).append("\n%%EOF\n");
        return pdf.toString().getBytes(StandardCharsets.ISO_8859_1);
    }
}
