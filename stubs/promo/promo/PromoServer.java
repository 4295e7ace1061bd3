// Stand-in for the maker's promo server that Constant.ad_main names, which can't be had. It
// answers the POSTed form field "pid" with the apps of ../catalogue.tsv other than pid, and
// serves their icons from ../icons at its own address, on 127.0.0.1. The start and tests use it.
package promo;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PromoServer {
    private static final Path DIR = Paths.get("stubs", "promo");
    private final HttpServer server;

    public PromoServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        byte[] body = path.startsWith("/icons/")
                ? Files.readAllBytes(DIR.resolve(path.substring(1)))
                : answer(pid(exchange.getRequestBody())).getBytes("UTF-8");
        exchange.sendResponseHeaders(200, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    private static String pid(InputStream in) throws IOException {
        ByteArrayOutputStream form = new ByteArrayOutputStream();
        for (int b; (b = in.read()) != -1; ) {
            form.write(b);
        }
        for (String field : form.toString("UTF-8").split("&")) {
            if (field.startsWith("pid=")) {
                return URLDecoder.decode(field.substring(4), "UTF-8");
            }
        }
        return null;
    }

    private String answer(String pid) throws IOException {
        try {
            JSONArray apps = new JSONArray();
            for (String line : Files.readAllLines(DIR.resolve("catalogue.tsv"))) {
                String[] app = line.split("\t");
                if (pid != null && !app[1].equals(pid)) {
                    apps.put(new JSONObject().put("app_name", app[0]).put("package_name", app[1])
                            .put("icon_url", url("/icons/" + app[2])));
                }
            }
            if (apps.length() == 0) {
                return new JSONObject().put("success", 0).toString();
            }
            return new JSONObject().put("success", 1).put("app_list", apps).toString();
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }
}
