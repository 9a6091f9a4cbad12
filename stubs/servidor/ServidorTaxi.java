/*
 * Stand-in for the taxi server, which can't be had here. It keeps per-token state (account state,
 * disposition, last position, a pending request, a trip) and answers the app's POSTs to t_estado
 * and t_disp from that state; the token comes in the "Authorization: Bearer" header.
 *
 * Alone: java stubs/servidor/ServidorTaxi.java <port> [file], where each line of the file is one of
 *   cuenta <token> <estado>                                     (estado "aprobado" may work)
 *   solicitud <token> <id> <pasajero> <segundos> <lat> <lng>    (pending request and its pickup)
 *   viaje <token> <estado>
 * Tests start it in-process with the same calls.
 */
package servidor;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class ServidorTaxi {

    /** One driver's state on the server. */
    public static final class Cuenta {
        public volatile String estado;
        public volatile String disp = "desconectado";
        public volatile Double lat, lng;
        public volatile String solicitudId, pasajero, viaje;
        public volatile double recogidaLat, recogidaLng;
        public volatile long vence;
    }

    public final Map<String, Cuenta> cuentas = new ConcurrentHashMap<>();
    /** Every request received, as "endpoint body". */
    public final List<String> recibidos = new CopyOnWriteArrayList<>();
    private final HttpServer http;

    public ServidorTaxi(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::atender);
    }

    public ServidorTaxi start() {
        http.start();
        return this;
    }

    public void stop() {
        http.stop(0);
    }

    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public Cuenta cuenta(String token, String estado) {
        Cuenta c = cuentas.computeIfAbsent(token, t -> new Cuenta());
        c.estado = estado;
        return c;
    }

    public void solicitud(String token, String id, String pasajero, int segundos, double lat, double lng) {
        Cuenta c = cuentas.get(token);
        c.pasajero = pasajero;
        c.recogidaLat = lat;
        c.recogidaLng = lng;
        c.vence = System.currentTimeMillis() + segundos * 1000L;
        c.solicitudId = id;
    }

    public void viaje(String token, String estado) {
        cuentas.get(token).viaje = estado;
    }

    private void atender(HttpExchange ex) throws IOException {
        String endpoint = ex.getRequestURI().getPath().substring(1);
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        recibidos.add(endpoint + " " + body);
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        Cuenta c = auth != null && auth.startsWith("Bearer ") ? cuentas.get(auth.substring(7)) : null;
        int code;
        String reply;
        if (!"POST".equals(ex.getRequestMethod()) || !(endpoint.equals("t_estado") || endpoint.equals("t_disp"))) {
            code = 404;
            reply = "{\"ok\":false}";
        } else if (c == null) {
            code = 401;
            reply = "{\"ok\":false}";
        } else if (!"aprobado".equals(c.estado)) {
            code = 403;
            reply = "{\"ok\":false,\"estado\":\"" + c.estado + "\"}";
        } else {
            code = 200;
            synchronized (c) {
                if (endpoint.equals("t_disp")) {
                    String disp = campo(body, "disp");
                    if (disp != null) {
                        c.disp = disp;
                    }
                } else if (campo(body, "lat") != null && campo(body, "lng") != null) {
                    c.lat = Double.valueOf(campo(body, "lat"));
                    c.lng = Double.valueOf(campo(body, "lng"));
                }
                reply = respuesta(c);
            }
        }
        byte[] out = reply.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(code, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    private static String respuesta(Cuenta c) {
        StringBuilder sb = new StringBuilder("{\"ok\":true,\"estado\":\"").append(c.estado)
                .append("\",\"disp_base\":\"").append(c.disp).append('"');
        long restan = (c.vence - System.currentTimeMillis()) / 1000;
        if (c.solicitudId != null && restan <= 0) {
            c.solicitudId = null;
        }
        if (c.solicitudId != null) {
            sb.append(",\"solicitud\":{\"id\":\"").append(c.solicitudId).append("\",\"pasajero\":\"")
                    .append(c.pasajero.replace("\"", "")).append("\",\"restan\":").append(restan)
                    .append(",\"km_recogida\":").append(c.lat == null ? "null"
                            : String.format(Locale.US, "%.3f", km(c.lat, c.lng, c.recogidaLat, c.recogidaLng)))
                    .append('}');
        }
        if (c.viaje != null) {
            sb.append(",\"viaje\":{\"estado\":\"").append(c.viaje).append("\"}");
        }
        return sb.append('}').toString();
    }

    /** Great-circle distance in km. */
    static double km(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
        double a = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLng / 2), 2);
        return 2 * 6371.0 * Math.asin(Math.sqrt(a));
    }

    /** A top-level string or number field of the app's flat JSON bodies. */
    static String campo(String json, String nombre) {
        Matcher m = Pattern.compile("\"" + Pattern.quote(nombre) + "\"\\s*:\\s*(?:\"([^\"]*)\"|(-?[0-9.eE+-]+))").matcher(json);
        return m.find() ? (m.group(1) != null ? m.group(1) : m.group(2)) : null;
    }

    public static void main(String[] args) throws IOException {
        ServidorTaxi s = new ServidorTaxi(Integer.parseInt(args[0]));
        if (args.length > 1) {
            for (String line : Files.readAllLines(Paths.get(args[1]))) {
                String[] p = line.trim().split("\\s+");
                if (p[0].equals("cuenta")) {
                    s.cuenta(p[1], p[2]);
                } else if (p[0].equals("solicitud")) {
                    s.solicitud(p[1], p[2], p[3], Integer.parseInt(p[4]), Double.parseDouble(p[5]), Double.parseDouble(p[6]));
                } else if (p[0].equals("viaje")) {
                    s.viaje(p[1], p[2]);
                }
            }
        }
        s.start();
        System.out.println("Servidor de taxis (stand-in) en " + s.url());
    }
}
