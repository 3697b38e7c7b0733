/*
 * Stand-in for the app's server http://api-server.example/Wh/, which can't be had here. It listens
 * on 127.0.0.1 port 80 (stubs/hosts points api-server.example there), answers the app's form posts
 * with JSON arrays built from stubs/lugares.tsv and the posted values, and serves stubs/uploads/.
 */
package servidor;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class ServidorWh implements HttpHandler {
    // Columns of lugares.tsv, after its header line.
    static final int NOMBRE = 0, DESCRIPCION = 1, IMAGEN = 2, LATITUD = 3, LONGITUD = 4, ESTADO = 5,
            PUEBLO_MAGICO = 6, VISITAS = 7;

    static HttpServer servidor;

    /** Starts the server once; a second call, or one from another sandbox, finds the port taken. */
    public static void iniciar() throws IOException {
        try {
            servidor = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
            servidor.createContext("/Wh/", new ServidorWh());
            servidor.start();
        } catch (BindException yaEscucha) {
        }
    }

    /** Stops the server, as when the network is down; the next iniciar() starts it again. */
    public static void detener() {
        servidor.stop(0);
    }

    @Override
    public void handle(HttpExchange intercambio) throws IOException {
        String ruta = intercambio.getRequestURI().getPath();
        byte[] respuesta;
        if (ruta.startsWith("/Wh/uploads/")) {
            Path imagen = Paths.get("stubs/uploads", ruta.substring("/Wh/uploads/".length()));
            if (!Files.isRegularFile(imagen)) {
                responder(intercambio, 404, new byte[0]);
                return;
            }
            respuesta = Files.readAllBytes(imagen);
        } else {
            JSONArray filas;
            try {
                filas = responderPhp(ruta, parametros(intercambio));
            } catch (JSONException e) {
                throw new IOException(e);
            }
            if (filas == null) {
                responder(intercambio, 404, new byte[0]);
                return;
            }
            respuesta = filas.toString().getBytes(StandardCharsets.UTF_8);
        }
        responder(intercambio, 200, respuesta);
    }

    static JSONArray responderPhp(String ruta, Map<String, String> p) throws IOException, JSONException {
        List<String[]> lugares = new ArrayList<>();
        for (String linea : Files.readAllLines(Paths.get("stubs/lugares.tsv"), StandardCharsets.UTF_8)) {
            lugares.add(linea.split("\t"));
        }
        lugares.remove(0);
        JSONArray filas = new JSONArray();
        switch (ruta) {
            case "/Wh/obtenerPop.php":
                lugares.sort(Comparator.comparingInt((String[] l) -> Integer.parseInt(l[VISITAS])).reversed());
                break;
            case "/Wh/obtenerD.php":
                double radio = Double.parseDouble(p.get("ubicacion"));
                lugares.removeIf(l -> distancia(p, l) > radio);
                lugares.sort(Comparator.comparingDouble((String[] l) -> distancia(p, l)));
                break;
            case "/Wh/obtenerL.php":
                List<String> estados = new ArrayList<>();
                for (String[] l : lugares) {
                    if (l[PUEBLO_MAGICO].equals("1") && !estados.contains(l[ESTADO])) {
                        estados.add(l[ESTADO]);
                        filas.put(new JSONObject().put("nombre_estado", l[ESTADO]));
                    }
                }
                return filas;
            case "/Wh/obtenerPM.php":
                lugares.removeIf(l -> !l[PUEBLO_MAGICO].equals("1") || !l[ESTADO].equals(p.get("estado")));
                break;
            default:
                return null;
        }
        for (String[] l : lugares) {
            filas.put(new JSONObject().put("nombre", l[NOMBRE]).put("descripcion", l[DESCRIPCION])
                    .put("imagen", l[IMAGEN]).put("latitud", l[LATITUD]).put("longitud", l[LONGITUD])
                    .put("distancia", String.format(Locale.US, "%.1f", distancia(p, l))));
        }
        return filas;
    }

    /** Great-circle distance in km from the posted position to the place. */
    static double distancia(Map<String, String> p, String[] lugar) {
        double lat1 = Math.toRadians(Double.parseDouble(p.get("latitud")));
        double lat2 = Math.toRadians(Double.parseDouble(lugar[LATITUD]));
        double dLat = lat2 - lat1;
        double dLon = Math.toRadians(Double.parseDouble(lugar[LONGITUD]) - Double.parseDouble(p.get("longitud")));
        double a = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(lat1) * Math.cos(lat2) * Math.pow(Math.sin(dLon / 2), 2);
        return 2 * 6371 * Math.asin(Math.sqrt(a));
    }

    static Map<String, String> parametros(HttpExchange intercambio) throws IOException {
        Map<String, String> p = new HashMap<>();
        String cuerpo = new String(intercambio.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String par : cuerpo.split("&")) {
            String[] kv = par.split("=", 2);
            if (kv.length == 2) {
                p.put(URLDecoder.decode(kv[0], "UTF-8"), URLDecoder.decode(kv[1], "UTF-8"));
            }
        }
        return p;
    }

    static void responder(HttpExchange intercambio, int estado, byte[] cuerpo) throws IOException {
        intercambio.sendResponseHeaders(estado, cuerpo.length == 0 ? -1 : cuerpo.length);
        try (OutputStream salida = intercambio.getResponseBody()) {
            salida.write(cuerpo);
        }
    }
}
