/*
 * Stand-in for the speech websocket (wss://stream.voiceapp.example/v1/streaming). Messages are
 * binary websocket messages in the multipart framing the app writes: "====START", header lines, a
 * blank line, parts opened by the boundary line, the closing "<boundary>--" line and "====END".
 * No recognizer, synthesizer or translator is at hand, so:
 * - ASR answers endAudioData with the expected answer from the command's clientJsonMetadata when
 *   the audio it got holds speech energy, and with "Audio not recognized" when it was silent;
 * - TTS answers ttsStart, MP3 data of silent frames (as long as the text wants) and ttsEnd;
 * - translation answers a translationResult that marks the text with the target language.
 */
package stubs.backend;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.DefaultSSLWebSocketServerFactory;
import org.java_websocket.server.WebSocketServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;

/**
 * Runs a TLS websocket server whose startAndWait blocks on a latch that onStart opens, or that
 * onError opens with the failure when it is given no connection. Each connection carries one
 * Command as its attachment: parse splits a binary message into headers and payload, then
 * beginCommand resets that Command and may answer at once, audioData adds to its sum of squared
 * samples, and endAudioData turns the resulting RMS into an answer. All replies go out through
 * send, each framed with a fresh random boundary, and are not sent once the connection is no
 * longer open.
 */
final class SpeechSocket extends WebSocketServer {

    static final String PATH = "/v1/streaming";
    /** RMS level (of 32768) above which 16-bit audio counts as speech. */
    static final double SPEECH_RMS = 500;
    /** Spoken length per character of text, in milliseconds. */
    static final int MS_PER_CHAR = 70;

    private final CountDownLatch started = new CountDownLatch(1);
    private volatile Exception startError;

    /** The command a connection is working on, and the energy of the audio sent for it. */
    private static final class Command {
        String id;
        JsonNode begin;
        double sumOfSquares;
        long samples;
    }

    SpeechSocket(InetSocketAddress address, SSLContext tls) {
        super(address);
        setReuseAddr(true);
        setWebSocketFactory(new DefaultSSLWebSocketServerFactory(tls));
    }

    void startAndWait() throws Exception {
        start();
        if (!started.await(10, TimeUnit.SECONDS)) throw new IOException("websocket server did not start");
        if (startError != null) throw startError;
    }

    @Override
    public void onStart() {
        started.countDown();
    }

    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {
        conn.setAttachment(new Command());
        StandInBackend.log("websocket opened " + handshake.getResourceDescriptor());
        if (!handshake.getResourceDescriptor().startsWith(PATH)) conn.close(1008, "no such path");
    }

    @Override
    public void onClose(WebSocket conn, int code, String reason, boolean remote) {
    }

    @Override
    public void onError(WebSocket conn, Exception ex) {
        if (conn == null) {
            startError = ex;
            started.countDown();
        }
        StandInBackend.log("websocket error: " + ex);
    }

    @Override
    public void onMessage(WebSocket conn, String text) {
        StandInBackend.log("websocket text message ignored");
    }

    @Override
    public void onMessage(WebSocket conn, ByteBuffer message) {
        byte[] bytes = new byte[message.remaining()];
        message.get(bytes);
        Map<String, String> headers = new HashMap<String, String>();
        byte[] payload;
        try {
            payload = parse(bytes, headers);
        } catch (RuntimeException e) {
            StandInBackend.log("websocket message not understood: " + e);
            return;
        }
        Command command = conn.getAttachment();
        String type = String.valueOf(headers.get("messageType"));
        try {
            if (type.equals("beginCommand")) {
                command.id = headers.get("messageId");
                command.begin = StandInBackend.JSON.readTree(payload);
                command.sumOfSquares = 0;
                command.samples = 0;
                begin(conn, command);
            } else if (type.equals("audioData")) {
                addAudio(command, payload);
            } else if (type.equals("endAudioData")) {
                endAudio(conn, command);
            }
        } catch (IOException e) {
            StandInBackend.log("websocket " + type + " failed: " + e);
        }
    }

    private void begin(WebSocket conn, Command command) {
        JsonNode begin = command.begin;
        String commandType = begin.path("commandType").asText();
        StandInBackend.log("websocket " + commandType + " command " + command.id);
        if (commandType.equals("tts")) {
            speak(conn, command.id, begin.path("inputTypeData").path("text").asText(), begin.path("outputTypeData"));
        } else if (commandType.equals("translation") && begin.path("inputTypeFormat").asText().equals("text")) {
            translate(conn, command, begin.path("inputTypeData").path("text").asText());
        }
    }

    private void addAudio(Command command, byte[] audio) {
        JsonNode input = command.begin == null ? null : command.begin.path("inputTypeData");
        if (input == null) return;
        if (input.path("bitDepth").asInt(16) == 8) {
            for (byte b : audio) {
                double v = ((b & 0xff) - 128) * 256.0;
                command.sumOfSquares += v * v;
            }
            command.samples += audio.length;
        } else {
            for (int i = 0; i + 1 < audio.length; i += 2) {
                double v = (short) ((audio[i] & 0xff) | (audio[i + 1] << 8));
                command.sumOfSquares += v * v;
            }
            command.samples += audio.length / 2;
        }
    }

    private void endAudio(WebSocket conn, Command command) {
        if (command.begin == null) return;
        double rms = command.samples == 0 ? 0 : Math.sqrt(command.sumOfSquares / command.samples);
        String expected = command.begin.path("clientJsonMetadata").path("expectedAnswer").asText(null);
        String heard = rms > SPEECH_RMS ? expected : null;
        StandInBackend.log(String.format("websocket audio for %s: %d samples, RMS %.0f -> %s",
                command.id, command.samples, rms, heard == null ? "not recognized" : "\"" + heard + "\""));
        ObjectNode result = StandInBackend.obj().put("messageType", "asrResult").put("transactionRefId", command.id);
        if (heard == null) {
            result.put("success", false).put("message", "Audio not recognized");
            send(conn, command.id, "asrResult", result);
            return;
        }
        if (command.begin.path("commandType").asText().equals("translation")) {
            translate(conn, command, heard);
            return;
        }
        result.put("success", true).put("text", heard);
        result.putArray("transcriptions").addObject().put("text", heard).put("confidence", Math.min(0.99, 0.5 + rms / 20000));
        send(conn, command.id, "asrResult", result);
    }

    private void translate(WebSocket conn, Command command, String text) {
        JsonNode begin = command.begin;
        String from = begin.path("inputTypeData").path("language").asText();
        String to = begin.path("outputTypeData").path("language").asText();
        String output = "[" + to + "] " + text;
        send(conn, command.id, "translationResult", StandInBackend.obj()
                .put("messageType", "translationResult").put("ident", command.id).put("transactionRefId", command.id)
                .put("inputLanguage", from).put("outputLanguage", to)
                .put("inputText", text).put("outputText", output).put("text", output));
        if (begin.path("outputTypeFormat").asText().equals("voice")) speak(conn, command.id, output, begin.path("outputTypeData"));
    }

    /** ttsStart, silent MP3 frames for as long as the text (SSML tags stripped) takes to say, then ttsEnd. */
    private void speak(WebSocket conn, String id, String text, JsonNode output) {
        String spoken = text.replaceAll("<[^>]*>", "").trim();
        double rate = output.path("playbackRate").asDouble(1);
        boolean at32k = output.path("sampleRate").asInt() == 32000;
        double frameMs = 1152 * 1000.0 / (at32k ? 32000 : 48000);
        int frames = (int) Math.ceil(Math.max(300, spoken.length() * MS_PER_CHAR / (rate > 0 ? rate : 1)) / frameMs);
        send(conn, id, "ttsStart", StandInBackend.obj().put("messageType", "ttsStart"));
        // Silent MPEG-1 Layer III frames, 32 kbit/s mono without CRC: the header, then zeros
        // (side info and main data all zero decode as silence).
        byte[] frame = new byte[144 * 32000 / (at32k ? 32000 : 48000)];
        frame[0] = (byte) 0xFF;
        frame[1] = (byte) 0xFB;
        frame[2] = (byte) (0x10 | (at32k ? 0x08 : 0x04));
        frame[3] = (byte) 0xC4;
        for (int sent = 0; sent < frames; ) {
            int n = Math.min(50, frames - sent);
            byte[] chunk = new byte[n * frame.length];
            for (int i = 0; i < n; i++) System.arraycopy(frame, 0, chunk, i * frame.length, frame.length);
            send(conn, id, "audioData", chunk);
            sent += n;
        }
        send(conn, id, "ttsEnd", StandInBackend.obj().put("messageType", "ttsEnd"));
        StandInBackend.log("websocket tts for " + id + ": " + frames + " silent MP3 frames for \"" + spoken + "\"");
    }

    /** Sends one message: a JSON part for an ObjectNode, a binary part for a byte array. */
    private static void send(WebSocket conn, String id, String type, Object part) {
        String boundary = "------" + UUID.randomUUID().toString().replace("-", "");
        boolean binary = part instanceof byte[];
        byte[] data;
        try {
            data = binary ? (byte[]) part : (StandInBackend.JSON.writeValueAsString(part) + "\r\n").getBytes(StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        StringBuilder head = new StringBuilder("====START\r\n")
                .append("messageId: ").append(id).append("\r\n")
                .append("messageType: ").append(type).append("\r\n")
                .append("messagePayloadFormat: ").append(binary ? "binary" : "json").append("\r\n");
        if (binary) head.append("dataSize: ").append(data.length).append("\r\n");
        head.append("boundary: ").append(boundary).append("\r\n\r\n").append(boundary).append("\r\n");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] start = head.toString().getBytes(StandardCharsets.UTF_8);
        byte[] end = (boundary + "--\r\n====END\r\n").getBytes(StandardCharsets.UTF_8);
        out.write(start, 0, start.length);
        out.write(data, 0, data.length);
        out.write(end, 0, end.length);
        if (conn.isOpen()) conn.send(out.toByteArray());
    }

    /** Reads headers into the map and returns the payload: the JSON part's text or the binary part's bytes. */
    static byte[] parse(byte[] b, Map<String, String> headers) {
        int[] pos = {0};
        while (!line(b, pos).startsWith("====START")) {
            if (pos[0] >= b.length) throw new IllegalArgumentException("no ====START");
        }
        for (String l; !(l = line(b, pos)).isEmpty(); ) {
            int colon = l.indexOf(':');
            if (colon > 0) headers.put(l.substring(0, colon).trim(), l.substring(colon + 1).trim());
        }
        String boundary = headers.get("boundary");
        if (boundary == null) throw new IllegalArgumentException("no boundary header");
        while (!line(b, pos).equals(boundary)) {
            if (pos[0] >= b.length) throw new IllegalArgumentException("no part");
        }
        if ("binary".equalsIgnoreCase(headers.get("messagePayloadFormat"))) {
            int size = Integer.parseInt(headers.get("dataSize"));
            return Arrays.copyOfRange(b, pos[0], pos[0] + size);
        }
        StringBuilder json = new StringBuilder();
        for (String l; !(l = line(b, pos)).equals(boundary + "--"); ) {
            if (pos[0] >= b.length) throw new IllegalArgumentException("no closing boundary");
            json.append(l);
        }
        return json.toString().getBytes(StandardCharsets.UTF_8);
    }

    /** The next line without its CR LF; the position moves past it. */
    private static String line(byte[] b, int[] pos) {
        int start = pos[0], i = start;
        while (i < b.length && !(b[i] == '\n' && i > start && b[i - 1] == '\r')) i++;
        pos[0] = Math.min(i + 1, b.length);
        int end = i < b.length ? i - 1 : i;
        return new String(b, start, end - start, StandardCharsets.UTF_8);
    }
}
