// Stand-in for a Chromecast (a device; not rebuilt). On its loopback address it answers as the OS's mDNS would in
// Robolectric's NsdManager (found, resolved with port 8009 and TXT fn = its name, lost when it leaves), and serves a
// plain cast channel over TLS on port 8009 with the self-signed key in chromecast.p12. It keeps each message that it
// receives so that a run can see it.
package com.fenvetra.iptv.standin;

import android.content.Context;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowNsdManager;

public class ChromecastStandIn implements AutoCloseable {

    private static final String SERVICE_TYPE = "_googlecast._tcp.";
    private static final String RECEIVER_NS  = "urn:x-cast:com.google.cast.receiver";
    private static final String MEDIA_NS     = "urn:x-cast:com.google.cast.media";
    private static final String HEARTBEAT_NS = "urn:x-cast:com.google.cast.tp.heartbeat";

    public final String name;
    /** Each payload received on the cast channel, in order. */
    public final List<JSONObject> received = new CopyOnWriteArrayList<>();
    /** False: a receiver that takes messages and never answers. */
    public volatile boolean answers = true;

    private final NsdServiceInfo resolved = new NsdServiceInfo();
    private final ShadowNsdManager nsd;
    private final Set<Object> told = ConcurrentHashMap.newKeySet();
    private final SSLServerSocket server;
    private final List<Socket> clients = new CopyOnWriteArrayList<>();
    private final Thread mdns;
    private volatile boolean running = true;

    private String transportId;
    private int mediaSessionId;
    private String playerState = "IDLE";
    private double currentTime;
    private double volume = 1.0;

    public ChromecastStandIn(String name, String address) throws Exception {
        this.name = name;
        InetAddress host = InetAddress.getByName(address);
        resolved.setServiceName("Chromecast-" + address.replace('.', '-'));
        resolved.setServiceType(SERVICE_TYPE);
        resolved.setHost(host);
        resolved.setPort(8009);
        resolved.setAttribute("fn", name);
        nsd = Shadow.extract(RuntimeEnvironment.getApplication().getSystemService(Context.NSD_SERVICE));

        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = ChromecastStandIn.class.getResourceAsStream("/chromecast.p12")) {
            keys.load(in, "standin".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, "standin".toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);
        server = (SSLServerSocket) tls.getServerSocketFactory().createServerSocket(8009, 8, host);

        daemon(this::acceptSenders);
        mdns = daemon(this::answerMdns);
    }

    /** Leaves the network: each running discovery hears it lost, and the cast channel closes. */
    @Override
    public void close() throws Exception {
        running = false;
        mdns.interrupt();
        mdns.join();
        for (NsdManager.DiscoveryListener l : discoveries()) {
            if (told.contains(l)) l.onServiceLost(found());
        }
        server.close();
        for (Socket s : clients) s.close();
    }

    /** Senders whose cast channel is open. */
    public int senders() {
        return clients.size();
    }

    @Override
    public String toString() {
        return "chromecast \"" + name + "\" received " + received;
    }

    private Thread daemon(Runnable r) {
        Thread t = new Thread(r);
        t.setDaemon(true);
        t.start();
        return t;
    }

    private List<NsdManager.DiscoveryListener> discoveries() {
        List<NsdManager.DiscoveryListener> running = nsd.getDiscoveryListeners(SERVICE_TYPE);
        return running != null ? running : List.of();
    }

    private NsdServiceInfo found() {
        NsdServiceInfo info = new NsdServiceInfo();
        info.setServiceName(resolved.getServiceName());
        info.setServiceType(SERVICE_TYPE);
        return info;
    }

    // mDNS: each new discovery hears the service found; each resolve of it hears the address, port and TXT record
    private void answerMdns() {
        while (running) {
            try {
                for (NsdManager.DiscoveryListener l : discoveries()) {
                    if (told.add(l)) l.onServiceFound(found());
                }
                for (NsdManager.ResolveListener l : nsd.getResolveListeners(resolved)) {
                    if (told.add(l)) l.onServiceResolved(resolved);
                }
                Thread.sleep(50);
            } catch (InterruptedException e) {
                return;
            } catch (RuntimeException e) {
                // the shadow's lists changed while read: look again
            }
        }
    }

    private void acceptSenders() {
        while (running) {
            try {
                Socket s = server.accept();
                clients.add(s);
                daemon(() -> serve(s));
            } catch (IOException e) {
                return;
            }
        }
    }

    private void serve(Socket s) {
        try (s) {
            DataInputStream in = new DataInputStream(s.getInputStream());
            DataOutputStream out = new DataOutputStream(s.getOutputStream());
            while (true) {
                byte[] frame = new byte[in.readInt()];
                in.readFully(frame);
                String[] m = decode(frame);
                JSONObject payload = new JSONObject(m[3]);
                received.add(payload);
                // Replies are chosen by payload type alone and the namespace in m[2] is never
                // checked, whereas a Chromecast routes each message by its namespace.
                if (answers) answer(out, m[0], m[1], payload);
            }
        } catch (Exception e) {
            // the sender closed the channel
        } finally {
            clients.remove(s);
        }
    }

    private synchronized void answer(DataOutputStream out, String sender, String dest, JSONObject p)
            throws Exception {
        JSONObject reply = new JSONObject().put("requestId", p.optInt("requestId"));
        switch (p.optString("type")) {
            case "PING":
                send(out, dest, sender, HEARTBEAT_NS, new JSONObject().put("type", "PONG"));
                return;
            case "LAUNCH":
                // LAUNCH is answered at once with one application holding only appId and
                // transportId; a Chromecast's status carries more fields, sessionId among them.
                transportId = "web-" + p.optString("appId");
                send(out, dest, sender, RECEIVER_NS, receiverStatus(reply));
                return;
            case "SET_VOLUME":
                volume = p.getJSONObject("volume").getDouble("level");
                send(out, dest, sender, RECEIVER_NS, receiverStatus(reply));
                return;
            case "LOAD":
                if (!dest.equals(transportId)) return;
                mediaSessionId++;
                playerState = "PLAYING";
                currentTime = 0;
                break;
            case "PAUSE":
            case "PLAY":
            case "SEEK":
                if (!dest.equals(transportId)) return;
                if (p.optInt("mediaSessionId", -1) != mediaSessionId || mediaSessionId == 0) {
                    send(out, dest, sender, MEDIA_NS, reply.put("type", "INVALID_REQUEST")
                        .put("reason", "INVALID_MEDIA_SESSION_ID"));
                    return;
                }
                if (p.has("currentTime")) currentTime = p.getDouble("currentTime");
                if (!p.optString("type").equals("SEEK")) {
                    playerState = p.optString("type").equals("PAUSE") ? "PAUSED" : "PLAYING";
                }
                break;
            default:
                // Every other type, GET_STATUS included, gets no reply here; a Chromecast answers
                // GET_STATUS with a RECEIVER_STATUS.
                return;
        }
        JSONObject status = new JSONObject().put("mediaSessionId", mediaSessionId)
            .put("playerState", playerState).put("currentTime", currentTime);
        send(out, dest, sender, MEDIA_NS,
            reply.put("type", "MEDIA_STATUS").put("status", new JSONArray().put(status)));
    }

    private JSONObject receiverStatus(JSONObject reply) throws Exception {
        JSONObject app = new JSONObject().put("appId", transportId.substring(4)).put("transportId", transportId);
        JSONObject status = new JSONObject().put("volume", new JSONObject().put("level", volume))
            .put("applications", new JSONArray().put(app));
        return reply.put("type", "RECEIVER_STATUS").put("status", status);
    }

    // Frames: 4-byte big-endian length, then a CastMessage (1 protocol_version, 2 source_id, 3 destination_id,
    // 4 namespace, 5 payload_type, 7 payload_utf8)
    private static void send(DataOutputStream out, String source, String dest, String namespace, JSONObject payload)
            throws IOException {
        ByteArrayOutputStream msg = new ByteArrayOutputStream();
        msg.write(1 << 3);
        msg.write(0);
        String[] fields = {source, dest, namespace};
        for (int i = 0; i < fields.length; i++) {
            msg.write((2 + i) << 3 | 2);
            writeBytes(msg, fields[i].getBytes(StandardCharsets.UTF_8));
        }
        msg.write(5 << 3);
        msg.write(0);
        msg.write(7 << 3 | 2);
        writeBytes(msg, payload.toString().getBytes(StandardCharsets.UTF_8));
        out.writeInt(msg.size());
        msg.writeTo(out);
        out.flush();
    }

    private static void writeBytes(ByteArrayOutputStream out, byte[] b) {
        int n = b.length;
        for (; n > 0x7F; n >>>= 7) out.write(n & 0x7F | 0x80);
        out.write(n);
        out.write(b, 0, b.length);
    }

    /** Source, destination, namespace and payload of a CastMessage. */
    private static String[] decode(byte[] data) {
        String[] fields = new String[4];
        int[] pos = {0};
        while (pos[0] < data.length) {
            int tag = (int) varint(data, pos);
            if ((tag & 7) == 0) {
                varint(data, pos);
            } else {
                int len = (int) varint(data, pos);
                int field = tag >>> 3;
                if (field >= 2 && field <= 4 || field == 7) {
                    fields[field == 7 ? 3 : field - 2] = new String(data, pos[0], len, StandardCharsets.UTF_8);
                }
                pos[0] += len;
            }
        }
        return fields;
    }

    private static long varint(byte[] data, int[] pos) {
        long value = 0;
        for (int shift = 0; ; shift += 7) {
            byte b = data[pos[0]++];
            value |= (long) (b & 0x7F) << shift;
            if (b >= 0) return value;
        }
    }
}
