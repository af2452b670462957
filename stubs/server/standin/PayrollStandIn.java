/*
 * Stand-in for a payroll provider's site (payroll.example), the kind of host that the transact SDK's automation page
 * and its native network requests talk to. It keeps what is sent to it in memory: a POST or PUT stores the body under
 * its path and answers it, a GET answers what the path holds (404 when nothing), a DELETE forgets it.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class PayrollStandIn implements HttpHandler {
    private final Map<String, byte[]> held = new ConcurrentHashMap<>();

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        switch (exchange.getRequestMethod()) {
            case "POST", "PUT" -> held.put(path, StandIns.body(exchange));
            case "DELETE" -> held.remove(path);
            default -> { }
        }
        byte[] body = held.get(path);
        if (body == null) StandIns.send(exchange, 404, "text/plain", "nothing at " + path);
        else StandIns.send(exchange, 200, type == null ? "application/json" : type, body);
    }
}
