// Stand-in for the portal's booking API (see README), which this project does not have: only the calls
// the call screen makes, over HTTPS on localhost, for the bookings given on the command line. Plain JDK;
// stubs/booking-api.sh makes its certificate and starts it.
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import javax.net.ssl.SSLContext;

public class BookingApi {
    // The stand-in's app id, 32 hex digits; -DappId sets another.
    static final String APP_ID = System.getProperty("appId", "5f0c4e2a9b7d41e38c6a2f1d0e9b8a7c");
    static final Map<String, String[]> cookies = new HashMap<>();
    static final Set<String> completed = ConcurrentHashMap.newKeySet();
    static final SecureRandom random = new SecureRandom();

    public static void main(String[] args) throws Exception {
        if (args.length < 4 || (args.length - 1) % 3 != 0) {
            System.err.println("uso: BookingApi <porta> <reserva> <cookie do paciente> <cookie do médico> [<reserva> <paciente> <médico>]…"); System.exit(2);
        }
        for (int i = 1; i < args.length; i += 3) cookies.put(args[i], new String[]{args[i + 1], args[i + 2]});
        // The key store comes from javax.net.ssl.keyStore, which the script sets.
        HttpsServer server = HttpsServer.create(new InetSocketAddress("localhost", Integer.parseInt(args[0])), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
        server.createContext("/api/bookings/", BookingApi::handle);
        server.start();
        System.out.println("Booking API stand-in on https://localhost:" + server.getAddress().getPort());
    }

    // /api/bookings/<id>/<call>: the Cookie header says whether the patient or the doctor asks.
    static void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            String[] path = exchange.getRequestURI().getPath().split("/");
            String id = path.length == 5 ? path[3] : "", call = path.length == 5 ? exchange.getRequestMethod() + " " + path[4] : "";
            String[] who = cookies.get(id);
            String cookie = exchange.getRequestHeaders().getFirst("Cookie");
            if (who == null) { send(exchange, 404, error("Consulta não encontrada.")); return; }
            boolean doctor = who[1].equals(cookie);
            if (!doctor && !who[0].equals(cookie)) { send(exchange, 401, error("Sessão expirada. Entre novamente.")); return; }
            switch (call) {
                case "POST video-session" -> {
                    if (completed.contains(id)) { send(exchange, 403, error("Consulta encerrada. A videochamada não pode ser reaberta.")); return; }
                    byte[] token = new byte[32]; random.nextBytes(token);
                    send(exchange, 200, "{\"appId\":\"" + APP_ID + "\",\"channel\":\"fv-" + id.replace("-", "") + "\",\"token\":\"" + HexFormat.of().formatHex(token) + "\",\"uid\":" + (doctor ? 2 : 1) + "}");
                }
                case "GET state" -> send(exchange, 200, "{\"videoAllowed\":" + !completed.contains(id) + "}");
                case "POST complete" -> {
                    if (!doctor) { send(exchange, 403, error("Apenas o médico pode finalizar a consulta.")); return; }
                    completed.add(id); send(exchange, 200, "{\"ok\":true}");
                }
                default -> send(exchange, 404, error("Recurso não encontrado."));
            }
        }
    }

    static String error(String text) { return "{\"error\":\"" + text + "\"}"; }

    static void send(HttpExchange exchange, int code, String json) throws IOException {
        byte[] body = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(code, body.length);
        exchange.getResponseBody().write(body);
    }
}
