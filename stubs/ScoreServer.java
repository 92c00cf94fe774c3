// Stand-in for the game's score server, which cannot be had here: a small HTTP server on this
// machine that speaks RpcClient's protocol and answers scoring.setResults from the best scores it
// keeps in memory. Start it alone with: java stubs/ScoreServer.java 8765
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public final class ScoreServer implements HttpHandler {

    private static final String ALPHABET = "pasdfghjklzBVCXZqwe54321rtyuioTYUIOQWERPLKJHGFDSAxcvbMN!-nm09876";
    private static final int MAGIC = 1296651092;
    private static final byte[] KEY = {0, 0, 0, 0, 0};

    // game id -> (user id -> best score)
    private final Map<Integer, Map<String, Integer>> best = new HashMap<Integer, Map<String, Integer>>();

    public static void main(String[] args) throws IOException {
        start(Integer.parseInt(args[0]));
        System.out.println("score server listening on 127.0.0.1:" + args[0]);
    }

    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", new ScoreServer());
        server.start();
        return server;
    }

    public void handle(HttpExchange exchange) throws IOException {
        String method = "";
        Object result;
        try {
            String query = exchange.getRequestURI().getRawQuery();
            if (query == null || !query.startsWith("r=")) {
                throw new Exception("NO REQUEST");
            }
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(readPacket(decode(query.substring(2)))));
            method = in.readUTF();
            Object[] params = new Object[in.readUnsignedByte()];
            for (int i = 0; i < params.length; i++) {
                params[i] = readValue(in);
            }
            if (!method.equals("scoring.setResults") || params.length != 3) {
                throw new Exception("UNKNOWN METHOD: " + method);
            }
            result = setResults((String) params[0], (Integer) params[1], (Integer) params[2]);
        } catch (Exception e) {
            result = e;
        }
        byte[] reply = writePacket(method, result);
        exchange.sendResponseHeaders(200, reply.length);
        OutputStream out = exchange.getResponseBody();
        out.write(reply);
        out.close();
    }

    // Element 0 is the user's rank, then up to ten "name|score" entries, best first.
    private synchronized Vector<Object> setResults(String user, int gameId, int score) {
        Map<String, Integer> scores = best.get(gameId);
        if (scores == null) {
            scores = new HashMap<String, Integer>();
            best.put(gameId, scores);
        }
        Integer old = scores.get(user);
        if (old == null || old < score) {
            scores.put(user, score);
        }
        int mine = scores.get(user);
        List<Map.Entry<String, Integer>> list = new ArrayList<Map.Entry<String, Integer>>(scores.entrySet());
        list.sort((a, b) -> {
            int difference = b.getValue() - a.getValue();
            return difference != 0 ? difference : a.getKey().compareTo(b.getKey());
        });
        int rank = 1;
        while (rank <= list.size() && list.get(rank - 1).getValue() > mine) {
            rank++;
        }
        Vector<Object> reply = new Vector<Object>();
        reply.addElement(rank);
        for (int i = 0; i < list.size() && i < 10; i++) {
            reply.addElement(list.get(i).getKey() + "|" + list.get(i).getValue());
        }
        return reply;
    }

    // 4 characters carry 3 bytes; the first two bytes are the length, low byte first.
    private static byte[] decode(String text) throws Exception {
        byte[] data = new byte[text.length() / 4 * 3];
        for (int i = 0, j = 0; i + 3 < text.length(); i += 4) {
            int bits = 0;
            for (int k = 0; k < 4; k++) {
                int v = ALPHABET.indexOf(text.charAt(i + k));
                if (v < 0) {
                    throw new Exception("INVALID ENCODING");
                }
                bits = (bits << 6) | v;
            }
            data[j++] = (byte) (bits >> 16);
            data[j++] = (byte) (bits >> 8);
            data[j++] = (byte) bits;
        }
        int length = (data[0] & 255) | (data[1] & 255) << 8;
        if (length > data.length - 2) {
            throw new Exception("INVALID LEN: " + length);
        }
        byte[] packet = new byte[length];
        System.arraycopy(data, 2, packet, 0, length);
        return packet;
    }

    private static byte[] readPacket(byte[] packet) throws Exception {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(packet));
        if (in.readInt() != MAGIC) {
            throw new Exception("INVALID HEADER");
        }
        int algo = in.readUnsignedByte();
        if (algo != 1) {
            throw new Exception("INVALID CRYPT ALGO: " + algo);
        }
        int crc = in.readInt();
        byte[] body = new byte[in.readInt()];
        in.readFully(body);
        int sum = 0;
        for (int i = 0; i < body.length; i++) {
            sum += body[i];
        }
        if (sum != crc) {
            throw new Exception("INVALID CRC: " + sum + " SHOULD BE: " + crc);
        }
        for (int i = 0; i < body.length; i++) {
            body[i] = (byte) (body[i] ^ KEY[i % KEY.length]);
        }
        return body;
    }

    private static byte[] writePacket(String method, Object result) throws IOException {
        byte[] body = null;
        // A list too long for the 1024-byte body loses its last entries.
        while (body == null || body.length > 1024) {
            if (body != null) {
                Vector<?> list = (Vector<?>) result;
                list.removeElementAt(list.size() - 1);
            }
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(buffer);
            out.writeUTF(method);
            out.writeByte(1);
            writeValue(out, result);
            out.close();
            body = buffer.toByteArray();
        }
        int crc = 0;
        for (int i = 0; i < body.length; i++) {
            body[i] = (byte) (body[i] ^ KEY[i % KEY.length]);
            crc += body[i];
        }
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(buffer);
        out.writeInt(MAGIC);
        out.writeByte(1);
        out.writeInt(crc);
        out.writeInt(body.length);
        out.write(body);
        out.close();
        return buffer.toByteArray();
    }

    private static Object readValue(DataInputStream in) throws Exception {
        int type = in.readUnsignedByte();
        switch (type) {
            case 0:
                return in.readInt();
            case 2:
                return in.readUTF();
            default:
                throw new Exception("INVALID PARAMETER TYPE: " + type);
        }
    }

    private static void writeValue(DataOutputStream out, Object value) throws IOException {
        if (value instanceof Integer) {
            out.writeByte(0);
            out.writeInt((Integer) value);
        } else if (value instanceof String) {
            out.writeByte(2);
            out.writeUTF((String) value);
        } else if (value instanceof Vector) {
            out.writeByte(7);
            Vector<?> list = (Vector<?>) value;
            out.writeInt(list.size());
            for (int i = 0; i < list.size(); i++) {
                writeValue(out, list.elementAt(i));
            }
        } else {
            out.writeByte(8);
            String message = ((Exception) value).getMessage();
            out.writeUTF(message == null ? value.toString() : message);
        }
    }
}
