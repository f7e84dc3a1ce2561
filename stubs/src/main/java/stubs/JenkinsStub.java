package stubs;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

/**
 * Stand-in for a Jenkins server: HTTP, serving a tree of folders, jobs and builds read from a JSON
 * data file. Folders hold "jobs", jobs hold "builds"; a build's "console" is its consoleText. It
 * answers api/json for the root, folders, jobs and builds, and consoleText for builds, with URLs
 * under its own root URL.
 */
public class JenkinsStub {

    private final ObjectMapper mapper = new ObjectMapper();
    private final JsonNode root;
    private final String rootUrl;
    private HttpServer server;

    public JenkinsStub(InputStream data, String rootUrl) throws IOException {
        this.root = mapper.readTree(data);
        this.rootUrl = rootUrl.endsWith("/") ? rootUrl : rootUrl + "/";
    }

    public JenkinsStub start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", this::handle);
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        // Only the request path is read, so query parameters such as tree or depth have no effect
        // on the answer here, unlike Jenkins, which uses them to filter or expand api/json.
        String[] segments = exchange.getRequestURI().getPath().replaceAll("^/+", "").split("/");
        JsonNode node = root;
        String path = "";
        int i = 0;
        // Only job/NAME pairs and numeric build numbers are followed, so build permalinks such as
        // lastBuild or lastSuccessfulBuild get a 404 here, unlike Jenkins, which resolves them to
        // a build.
        for (; i < segments.length - 1 && node != null; i++) {
            if (segments[i].equals("job")) {
                path += "job/" + segments[i + 1] + "/";
                node = child(node.path("jobs"), "name", segments[++i]);
            } else if (segments[i].matches("\\d+")) {
                path += segments[i] + "/";
                node = child(node.path("builds"), "number", segments[i]);
            } else {
                break;
            }
        }
        String rest = String.join("/", Arrays.copyOfRange(segments, i, segments.length));
        if (node != null && rest.equals("api/json")) {
            send(exchange, 200, "application/json", mapper.writeValueAsBytes(describe(node, path, true)));
        } else if (node != null && rest.equals("consoleText") && node.has("console")) {
            send(exchange, 200, "text/plain", node.path("console").asText().getBytes(StandardCharsets.UTF_8));
        } else {
            send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
        }
    }

    private static JsonNode child(JsonNode children, String key, String value) {
        for (JsonNode child : children) {
            if (child.path(key).asText().equals(value)) {
                return child;
            }
        }
        return null;
    }

    /**
     * The node's own fields with its url; children are listed by _class, name or number, url and
     * timestamp.
     */
    private ObjectNode describe(JsonNode node, String path, boolean withChildren) {
        ObjectNode answer = ((ObjectNode) node).deepCopy();
        answer.remove(List.of("console", "jobs", "builds"));
        if (!withChildren) {
            answer.retain("_class", "name", "number", "timestamp");
        }
        answer.put("url", rootUrl + path);
        for (String list : withChildren ? new String[]{"jobs", "builds"} : new String[0]) {
            if (node.has(list)) {
                ArrayNode children = answer.putArray(list);
                for (JsonNode child : node.get(list)) {
                    String childPath = list.equals("jobs") ? "job/" + child.path("name").asText() : child.path("number").asText();
                    children.add(describe(child, path + childPath + "/", false));
                }
            }
        }
        return answer;
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().add("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
