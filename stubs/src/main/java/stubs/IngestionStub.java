package stubs;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the ingestion REST service: HTTPS, with a self-signed certificate for localhost
 * made at first start (keytool, into the keystore file, which clients also use as trust store).
 * It keeps a queue of messages per tenant and plugin and stores what crawlers push, all in memory.
 * Besides the crawler API under /api/crawler/ it has two admin routes: POST /admin/enqueue and
 * GET /admin/state.
 */
public class IngestionStub {

    public static final String KEYSTORE_PASSWORD = "changeit";
    private static final long PULL_WAIT_MS = 1000;

    private final ObjectMapper mapper = new ObjectMapper();
    private final Map<String, Deque<ObjectNode>> queues = new HashMap<>();
    private final Map<String, JsonNode> credentialsByDataSource = new HashMap<>();
    private final ObjectNode state = mapper.createObjectNode();
    private long sequence;
    private HttpsServer server;

    public IngestionStub() {
        state.putObject("inFlight");
        for (String list : new String[]{"acked", "nacked", "deadLetters", "records", "contextKeys",
                "probeStatuses", "logs"}) {
            state.putArray(list);
        }
    }

    public static File keystoreFile() {
        String configured = System.getenv("STUB_KEYSTORE");
        return new File(configured != null ? configured : System.getProperty("java.io.tmpdir") + "/ingestion-stub.p12");
    }

    public IngestionStub start(int port) throws Exception {
        server = HttpsServer.create(new InetSocketAddress("localhost", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(sslContext(keystoreFile())));
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    private static SSLContext sslContext(File keystore) throws Exception {
        if (!keystore.exists()) {
            Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                    "-alias", "localhost", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                    "-dname", "CN=localhost", "-ext", "SAN=dns:localhost,ip:127.0.0.1", "-storetype", "PKCS12",
                    "-keystore", keystore.getPath(), "-storepass", KEYSTORE_PASSWORD, "-keypass", KEYSTORE_PASSWORD)
                    .inheritIO().start();
            if (keytool.waitFor() != 0) {
                throw new IllegalStateException("keytool could not make " + keystore);
            }
        }
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keystore)) {
            keyStore.load(in, KEYSTORE_PASSWORD.toCharArray());
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore, KEYSTORE_PASSWORD.toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keyManagers.getKeyManagers(), null, null);
        return context;
    }

    private void handle(HttpExchange exchange) throws IOException {
        JsonNode answer;
        int status = 200;
        try {
            JsonNode body = exchange.getRequestMethod().equals("POST")
                    ? mapper.readTree(exchange.getRequestBody().readAllBytes()) : null;
            answer = route(exchange.getRequestURI().getPath(), body);
        } catch (Exception e) {
            status = e instanceof IllegalArgumentException ? 404 : 500;
            answer = mapper.createObjectNode().put("error", String.valueOf(e));
        }
        byte[] bytes = mapper.writerWithDefaultPrettyPrinter().writeValueAsBytes(answer);
        exchange.getResponseHeaders().add("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private JsonNode route(String path, JsonNode body) throws InterruptedException {
        switch (path) {
            case "/api/crawler/pull-um-messages":
                return pull(body);
            case "/api/crawler/push-um-messages":
                return push(body);
            case "/api/crawler/ack-um-messages":
                return ack(body);
            case "/api/crawler/push-um-data":
                return store("records", body);
            case "/api/crawler/check-which-um-artefacts-are-known":
                return known(body);
            case "/api/crawler/set-context-key":
                return store("contextKeys", body);
            case "/api/crawler/push-probe-um-status":
                return store("probeStatuses", body);
            case "/api/crawler/report-crawler-log":
                return store("logs", body);
            case "/admin/enqueue":
                return enqueue(body);
            case "/admin/state":
                return state();
            default:
                throw new IllegalArgumentException("No route " + path);
        }
    }

    /**
     * Registers the credentials of a data source and queues a message for it (a launch, a probe or
     * any other), filling in its tenant, plugin and data source when it has none.
     */
    public synchronized JsonNode enqueue(JsonNode body) {
        String dataSourceId = body.path("dataSourceId").asText();
        String tenantId = body.path("tenantId").asText("tenant1");
        String pluginId = body.path("pluginId").asText();
        credentialsByDataSource.put(dataSourceId, body.path("credentials"));
        ObjectNode message = (ObjectNode) body.path("message");
        if (!message.hasNonNull("tenantId")) {
            message.put("tenantId", tenantId);
        }
        if (!message.hasNonNull("pluginId")) {
            message.put("pluginId", pluginId);
        }
        if (!message.hasNonNull("dataSourceDetails")) {
            message.putObject("dataSourceDetails").put("dataSourceId", dataSourceId);
        }
        queue(tenantId, pluginId, dataSourceId, message);
        return mapper.createObjectNode().put("queued", 1);
    }

    private synchronized JsonNode push(JsonNode body) {
        if (body.path("dlq").asBoolean()) {
            return store("deadLetters", body);
        }
        for (JsonNode message : body.path("messages")) {
            queue(body.path("tenantId").asText(), body.path("pluginId").asText(), body.path("dataSourceId").asText(),
                    (ObjectNode) message);
        }
        return mapper.createObjectNode();
    }

    private void queue(String tenantId, String pluginId, String dataSourceId, ObjectNode message) {
        ObjectNode entry = mapper.createObjectNode().put("dataSourceId", dataSourceId).put("tenantId", tenantId);
        entry.set("message", message);
        queues.computeIfAbsent(tenantId + "/" + pluginId, k -> new ArrayDeque<>()).add(entry);
        notifyAll();
    }

    /**
     * Hands out up to n due messages, each once, with the credentials of its data source and a new
     * message id; waits up to a second when none is due.
     */
    private synchronized JsonNode pull(JsonNode body) throws InterruptedException {
        Deque<ObjectNode> queue = queues.computeIfAbsent(
                body.path("tenantId").asText() + "/" + body.path("pluginId").asText(), k -> new ArrayDeque<>());
        int n = Math.max(1, body.path("n").asInt(1));
        ObjectNode answer = mapper.createObjectNode();
        ArrayNode messages = answer.putArray("messages");
        long deadline = System.currentTimeMillis() + PULL_WAIT_MS;
        while (true) {
            long now = System.currentTimeMillis();
            for (Iterator<ObjectNode> it = queue.iterator(); it.hasNext() && messages.size() < n; ) {
                ObjectNode entry = it.next();
                JsonNode delayedUntil = entry.path("message").path("delayedUntil");
                if (delayedUntil.isNumber() && delayedUntil.asLong() > now) {
                    continue;
                }
                it.remove();
                String messageId = UUID.randomUUID().toString();
                entry.put("messageId", messageId);
                entry.set("credentials", credentialsByDataSource.get(entry.path("dataSourceId").asText()));
                ((ObjectNode) state.get("inFlight")).set(messageId, entry);
                messages.add(entry);
            }
            if (!messages.isEmpty() || now >= deadline) {
                return answer;
            }
            wait(Math.max(1, Math.min(deadline - now, 100)));
        }
    }

    /**
     * Acked messages are done; nacked ones are kept aside as failed and not handed out again.
     */
    private synchronized JsonNode ack(JsonNode body) {
        for (JsonNode id : body.path("messageIds")) {
            JsonNode entry = ((ObjectNode) state.get("inFlight")).remove(id.asText());
            ObjectNode done = mapper.createObjectNode().put("messageId", id.asText()).put("seq", ++sequence);
            done.set("entry", entry);
            ((ArrayNode) state.get(body.path("nack").asBoolean() ? "nacked" : "acked")).add(done);
        }
        return mapper.createObjectNode();
    }

    private synchronized JsonNode store(String list, JsonNode body) {
        ((ObjectNode) body).put("seq", ++sequence);
        ((ArrayNode) state.get(list)).add(body);
        return mapper.createObjectNode();
    }

    /**
     * An artefact is known when a record with its id was pushed for the same tenant and data source.
     */
    private synchronized JsonNode known(JsonNode body) {
        ObjectNode answer = mapper.createObjectNode();
        ObjectNode artefacts = answer.putObject("artefacts");
        for (JsonNode artefact : body.path("artefacts")) {
            String artefactId = artefact.path("artefactId").asText();
            boolean known = false;
            for (JsonNode record : state.get("records")) {
                known |= record.path("artefactId").asText().equals(artefactId)
                        && record.path("dataSourceId").asText().equals(body.path("dataSourceId").asText())
                        && record.path("tenantId").asText().equals(body.path("tenantId").asText());
            }
            artefacts.put(artefactId, known);
        }
        return answer;
    }

    public synchronized JsonNode state() {
        ObjectNode copy = state.deepCopy();
        ObjectNode queued = copy.putObject("queued");
        queues.forEach((key, queue) -> queued.putArray(key).addAll(queue));
        return copy;
    }
}
