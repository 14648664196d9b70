package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

/**
 * STAND-IN for the app's web service and for the hosts its assets and PDFs come from, which can't
 * be had here. A small HTTP server on 127.0.0.1; the JVM setting http.proxyHost/http.proxyPort
 * sends the app's http addresses to it (start sets it), and it answers by path:
 * - .../ws/index.php: the controllers that WebServiceLink calls, worked out from data/catalogo.json
 *   and the votes and tracking calls it has received. The login controller stands in for the
 *   activation (licence) server and always refuses.
 * - any other path: the file of that path under files/ (icons, backgrounds, PDFs), or 404.
 * Run alone: java -cp target/classes:GSON_JAR standin.WebServiceStandIn stubs
 */
public class WebServiceStandIn {

    private static HttpServer server;
    private static File dir;
    private static JsonObject catalogo;
    private static final Map<String, Integer> llamadas = new HashMap<>();

    public static void main(String[] args) throws IOException {
        start(new File(args[0]));
        System.out.println("Web-service stand-in on 127.0.0.1:" + System.getProperty("http.proxyPort"));
    }

    /** Starts the server on a free port with fresh data, or gives a running one fresh data. */
    public static synchronized void start(File stubsDir) throws IOException {
        dir = stubsDir;
        catalogo = JsonParser.parseString(new String(Files.readAllBytes(new File(dir, "data/catalogo.json").toPath()),
                StandardCharsets.UTF_8)).getAsJsonObject();
        llamadas.clear();
        if (server == null) {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.createContext("/", WebServiceStandIn::atender);
            server.start();
        }
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
    }

    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    /** How many calls a controller has had, or a tracking controller for one url ("tracking url"). */
    public static synchronized int llamadas(String clave) {
        return llamadas.getOrDefault(clave, 0);
    }

    private static synchronized void atender(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        byte[] cuerpo;
        String tipo;
        int estado = 200;
        if (path.endsWith("/ws/index.php")) {
            String form = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            if (ex.getRequestURI().getRawQuery() != null) form = ex.getRequestURI().getRawQuery() + "&" + form;
            Map<String, String> p = new HashMap<>();
            for (String par : form.split("&")) {
                int i = par.indexOf('=');
                if (i > 0) p.put(URLDecoder.decode(par.substring(0, i), "UTF-8"), URLDecoder.decode(par.substring(i + 1), "UTF-8"));
            }
            cuerpo = controlador(p).toString().getBytes(StandardCharsets.UTF_8);
            tipo = "application/json";
        } else {
            File f = new File(new File(dir, "files"), path);
            if (f.isFile() && !path.contains("..")) {
                cuerpo = Files.readAllBytes(f.toPath());
                tipo = path.endsWith(".pdf") ? "application/pdf" : path.endsWith(".png") ? "image/png" : "application/octet-stream";
            } else {
                cuerpo = "not found".getBytes(StandardCharsets.UTF_8);
                tipo = "text/plain";
                estado = 404;
            }
        }
        ex.getResponseHeaders().set("Content-Type", tipo);
        ex.sendResponseHeaders(estado, cuerpo.length);
        OutputStream os = ex.getResponseBody();
        os.write(cuerpo);
        os.close();
    }

    private static JsonObject controlador(Map<String, String> p) {
        String c = String.valueOf(p.get("controller"));
        llamadas.merge(c, 1, Integer::sum);
        JsonObject r = new JsonObject();
        r.addProperty("success", true);
        switch (c) {
            case "updated":
                r.addProperty("lastUpdate", maximo("fechaActualizacion"));
                break;
            case "updatedValoraciones":
                r.addProperty("fechaActualizacionValoracion", maximo("fechaActualizacionValoracion"));
                break;
            case "VideoIntro":
                r.add("videoIntro", catalogo.get("videoIntro"));
                break;
            case "login":
                r.addProperty("success", false);
                r.addProperty("result", 0);
                r.addProperty("msg", "Usuario o contraseña no válidos");
                break;
            case "congresos":
                r.add("years", catalogo.get("years"));
                break;
            case "valoraciones":
                return valoraciones(p, r);
            case "tracking":
            case "trackingPDF":
                llamadas.merge(c + " " + p.get("url"), 1, Integer::sum);
                break;
            default:
                r.addProperty("success", false);
                r.addProperty("msg", "Controlador desconocido: " + c);
        }
        return r;
    }

    /** add: one more vote for the talk, average recomputed; get: the talk's average and count. */
    private static JsonObject valoraciones(Map<String, String> p, JsonObject r) {
        JsonObject congreso = null;
        for (JsonElement anio : catalogo.getAsJsonArray("years")) {
            for (JsonElement c : anio.getAsJsonArray()) {
                if (c.getAsJsonObject().get("codigoCongreso").getAsString().equals(p.get("codigoCongreso"))) {
                    congreso = c.getAsJsonObject();
                }
            }
        }
        JsonObject charla = null;
        try {
            String[] fecha = p.get("fecha").split("-");
            for (JsonElement d : congreso.getAsJsonArray("dias")) {
                String[] f = d.getAsJsonObject().get("fecha").getAsString().split("-");
                if (Integer.parseInt(f[0]) == Integer.parseInt(fecha[0]) && Integer.parseInt(f[1]) == Integer.parseInt(fecha[1])) {
                    JsonArray charlas = d.getAsJsonObject().getAsJsonArray("presentaciones");
                    charla = charlas.get(Integer.parseInt(p.get("presentacion")) - 1).getAsJsonObject();
                }
            }
        } catch (RuntimeException e) {
            charla = null;
        }
        if (charla == null) {
            r.addProperty("success", false);
            r.addProperty("msg", "Presentación desconocida");
            return r;
        }
        if ("add".equals(p.get("action"))) {
            int voto = Integer.parseInt(p.get("valoracion"));
            int total = charla.get("totalValoraciones").getAsInt();
            float media = charla.get("valoracion").getAsFloat();
            charla.addProperty("valoracion", (media * total + voto) / (total + 1));
            charla.addProperty("totalValoraciones", total + 1);
            congreso.addProperty("fechaActualizacionValoracion", congreso.get("fechaActualizacionValoracion").getAsLong() + 1);
        } else {
            r.add("valoracion", charla.get("valoracion"));
            r.add("totalValoraciones", charla.get("totalValoraciones"));
        }
        return r;
    }

    private static long maximo(String campo) {
        long max = 0;
        for (JsonElement anio : catalogo.getAsJsonArray("years")) {
            for (JsonElement c : anio.getAsJsonArray()) {
                max = Math.max(max, c.getAsJsonObject().get(campo).getAsLong());
            }
        }
        return max;
    }
}
