/*
 * Stand-in for the app's three servers, which can't be had: the learning REST service
 * (https://api.lingoservice.example/service, LearningService), the translate-service HTTP API
 * (https://api.voice-service.example/service, TranslateService) and the speech websocket
 * (wss://stream.voiceapp.example/v1/streaming, SpeechSocket). All state lives in memory.
 *
 * Each hostname has a loopback address in stubs/backend/hosts; every server listens there on port
 * 443 with TLS. A JVM that talks to it gets -Djdk.net.hosts.file=stubs/backend/hosts,
 * -Djavax.net.ssl.trustStore=stubs/backend/tls/truststore.p12,
 * -Djavax.net.ssl.trustStorePassword=standin-pass and -Djavax.net.ssl.trustStoreType=PKCS12.
 *
 * The certificate was made with keytool, in stubs/backend/tls (standin.pem is its PEM copy):
 *   keytool -genkeypair -alias standin -keyalg RSA -keysize 2048 -validity 36500 -dname "CN=stand-in backend"
 *     -ext "SAN=dns:api.lingoservice.example,dns:api.voice-service.example,dns:stream.voiceapp.example"
 *     -storetype PKCS12 -keystore standin.p12 -storepass standin-pass -keypass standin-pass
 *   keytool -exportcert -alias standin -keystore standin.p12 -storepass standin-pass -rfc -file standin.pem
 *   keytool -importcert -noprompt -alias standin -file standin.pem -storetype PKCS12
 *     -keystore truststore.p12 -storepass standin-pass
 *
 * Files are read from the folder named by -Dstandin.home (default stubs/backend, relative to the
 * project's root). Run: java -cp <classes and jars> stubs.backend.StandInBackend
 */
package stubs.backend;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StandInBackend {

    public static final String LEARNING_HOST = "api.lingoservice.example";
    public static final String TRANSLATE_HOST = "api.voice-service.example";
    public static final String SPEECH_HOST = "stream.voiceapp.example";
    public static final int PORT = 443;
    /** Password of tls/standin.p12 and tls/truststore.p12. */
    public static final String TLS_PASSWORD = "standin-pass";

    static final ObjectMapper JSON = new ObjectMapper();

    private final File home;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private HttpsServer learningServer;
    private HttpsServer translateServer;
    private SpeechSocket speechSocket;
    private LearningService learning;

    private StandInBackend(File home) {
        this.home = home;
    }

    public static void main(String[] args) throws Exception {
        final StandInBackend backend = start();
        Runtime.getRuntime().addShutdownHook(new Thread(new Runnable() {
            public void run() {
                backend.stop();
            }
        }));
    }

    /** Binds all three servers on the addresses the hosts file gives their hostnames. */
    public static StandInBackend start() throws Exception {
        StandInBackend backend = new StandInBackend(new File(System.getProperty("standin.home", "stubs/backend")));
        try {
            backend.bind();
        } catch (Exception e) {
            backend.stop();
            throw e;
        }
        return backend;
    }

    private void bind() throws Exception {
        Map<String, InetAddress> hosts = readHosts(new File(System.getProperty("jdk.net.hosts.file", new File(home, "hosts").getPath())));
        SSLContext tls = sslContext(new File(home, "tls/standin.p12"));
        learning = new LearningService(readJson("data/lessons.json"), readJson("data/languages.json"));
        learningServer = https(tls, hosts.get(LEARNING_HOST), learning);
        translateServer = https(tls, hosts.get(TRANSLATE_HOST), new TranslateService(readJson("data/client-languages.json")));
        speechSocket = new SpeechSocket(new InetSocketAddress(hosts.get(SPEECH_HOST), PORT), tls);
        speechSocket.startAndWait();
        log("learning REST on https://" + LEARNING_HOST + "/service (" + hosts.get(LEARNING_HOST).getHostAddress() + ":" + PORT + ")");
        log("translate HTTP on https://" + TRANSLATE_HOST + "/service (" + hosts.get(TRANSLATE_HOST).getHostAddress() + ":" + PORT + ")");
        log("speech websocket on wss://" + SPEECH_HOST + SpeechSocket.PATH + " (" + hosts.get(SPEECH_HOST).getHostAddress() + ":" + PORT + ")");
    }

    public void stop() {
        if (learningServer != null) learningServer.stop(0);
        if (translateServer != null) translateServer.stop(0);
        if (speechSocket != null) {
            try {
                speechSocket.stop(1000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        executor.shutdownNow();
        log("stopped");
    }

    /** The last 6-digit code that an SMS sign-in or phone number change would have texted, or null. */
    public String lastSmsCode() {
        return learning == null ? null : learning.lastSmsCode();
    }

    private HttpsServer https(SSLContext tls, InetAddress address, HttpHandler handler) throws IOException {
        HttpsServer server = HttpsServer.create(new InetSocketAddress(address, PORT), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/service", handler);
        server.setExecutor(executor);
        server.start();
        return server;
    }

    private static SSLContext sslContext(File keystore) throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        InputStream in = Files.newInputStream(keystore.toPath());
        try {
            ks.load(in, TLS_PASSWORD.toCharArray());
        } finally {
            in.close();
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, TLS_PASSWORD.toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), null, null);
        return context;
    }

    private static Map<String, InetAddress> readHosts(File file) throws IOException {
        Map<String, InetAddress> hosts = new HashMap<String, InetAddress>();
        List<String> lines = Files.readAllLines(file.toPath(), StandardCharsets.UTF_8);
        for (String line : lines) {
            String[] fields = line.replaceAll("#.*", "").trim().split("\\s+");
            for (int i = 1; i < fields.length; i++) {
                hosts.put(fields[i], InetAddress.getByName(fields[0]));
            }
        }
        for (String host : new String[] {LEARNING_HOST, TRANSLATE_HOST, SPEECH_HOST}) {
            if (!hosts.containsKey(host)) throw new IOException(file + " has no address for " + host);
        }
        return hosts;
    }

    private JsonNode readJson(String path) throws IOException {
        return JSON.readTree(new File(home, path));
    }

    static synchronized void log(String message) {
        System.out.println("[stand-in] " + message);
        System.out.flush();
    }

    static ObjectNode obj() {
        return JSON.createObjectNode();
    }

    /** An error status for the reply; the body is {"error": message}. */
    static final class HttpError extends RuntimeException {
        final int status;

        HttpError(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    /** One HTTP API: gets the method, the path after /service, the JSON body (empty object when none) and the exchange. */
    interface Api {
        JsonNode call(String method, String path, JsonNode body, HttpExchange exchange);
    }

    /** Runs an Api call and writes its JSON reply with status 200, or an HttpError's status. */
    static void serve(HttpExchange exchange, Api api) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath().substring("/service".length());
        int status = 200;
        JsonNode reply;
        try {
            byte[] raw = readAll(exchange.getRequestBody());
            JsonNode body;
            try {
                body = raw.length == 0 ? obj() : JSON.readTree(raw);
            } catch (IOException e) {
                throw new HttpError(400, "body is not JSON");
            }
            reply = api.call(method, path, body == null || body.isNull() ? obj() : body, exchange);
        } catch (HttpError e) {
            status = e.status;
            reply = obj().put("error", e.getMessage());
        } catch (RuntimeException e) {
            status = 500;
            reply = obj().put("error", String.valueOf(e));
            e.printStackTrace(System.out);
        }
        byte[] out = JSON.writeValueAsBytes(reply);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, out.length);
        OutputStream os = exchange.getResponseBody();
        os.write(out);
        os.close();
        log(method + " " + exchange.getRequestURI() + " -> " + status);
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte[] chunk = new byte[8192];
        for (int n; (n = in.read(chunk)) > 0; ) buffer.write(chunk, 0, n);
        return buffer.toByteArray();
    }
}
