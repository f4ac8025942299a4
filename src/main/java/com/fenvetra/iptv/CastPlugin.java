/*
 * Finds media renderers on the local network and starts, controls and stops playback of a stream
 * URL on one of them, exposed to JavaScript through Capacitor. Two discovery paths feed one shared
 * device map and raise a devicesUpdated event. NSD browses the Cast DNS-SD service type. A
 * repeating SSDP search finds UPnP MediaRenderers whose description lists AVTransport. cast sends
 * to a "chromecast" device over a TLS socket of length-prefixed protobuf frames; every other
 * device gets SOAP SetAVTransportURI and then Play. Call startDiscovery before getDevices or cast,
 * because cast only accepts ids already in the map; stop ends the session and the local .ts proxy.
 */
package com.fenvetra.iptv;

import android.content.Context;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.net.wifi.WifiManager;
import android.util.Log;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.HttpURLConnection;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.json.JSONArray;
import org.json.JSONObject;

@CapacitorPlugin(name = "Cast")
public class CastPlugin extends Plugin {

    private static final String TAG = "CastPlugin";
    /**
     * Each SSDP search listens for replies this long. With the 20 s sleep, one discovery cycle
     * lasts up to about 28 s.
     */
    private static final int SSDP_COLLECT_WINDOW_MS = 8000;
    private static final int SSDP_SCAN_INTERVAL_MS  = 20_000;
    /**
     * A device expires after more than two full 28 s cycles without a reply, so one lost SSDP
     * answer does not drop it. Only DLNA entries carry a timestamp; "chromecast" entries leave
     * only through NSD's onServiceLost.
     */
    private static final long DEVICE_STALE_MS       = 65_000;

    // ── Device state ─────────────────────────────────────────
    private final Map<String, JSONObject> devices           = new ConcurrentHashMap<>();
    /**
     * DLNA-only companion maps keyed by the same "dlna-" id as devices. The maps are concurrent
     * because NSD callbacks, SSDP fetch threads and plugin calls all touch them at once.
     */
    private final Map<String, String>     dlnaControlUrls   = new ConcurrentHashMap<>();
    /**
     * Last time an SSDP fetch confirmed each DLNA id, in wall-clock milliseconds.
     * pruneStaleDevices compares it against DEVICE_STALE_MS.
     */
    private final Map<String, Long>       dlnaLastSeen      = new ConcurrentHashMap<>();

    // ── mDNS / NSD (Chromecast) ──────────────────────────────
    private NsdManager            nsdManager;
    /**
     * A new listener object is built on every start; stopNsdDiscovery hands back whichever one is
     * current.
     */
    private NsdManager.DiscoveryListener nsdListener;
    /**
     * Set only by the listener callbacks, so it turns true when the platform reports discovery
     * started, not when discoverServices returns.
     */
    private volatile boolean      nsdDiscovering = false;

    /**
     * Non-null only between startDiscovery and stopDiscovery, so repeated startDiscovery calls
     * acquire it once.
     */
    private WifiManager.MulticastLock multicastLock;
    /**
     * Loop condition for both the SSDP cycle thread and each search's receive window. Clearing it
     * ends both at their next check.
     */
    private volatile boolean discovering = false;
    private Thread ssdpThread;

    // ── Cast session ─────────────────────────────────────────
    private volatile Thread       castReadThread;
    private volatile Thread       castPingThread;
    private volatile SSLSocket    castSocket;
    /**
     * The single output stream of the current Cast socket, shared by the ping thread and the
     * command methods. Null means there is no usable session.
     */
    private volatile DataOutputStream castOut;
    /**
     * Destination id of the launched receiver app, taken from RECEIVER_STATUS. Media commands are
     * addressed to it instead of "receiver-0".
     */
    private volatile String       activeTransportId;
    /**
     * -1 means no MEDIA_STATUS has arrived yet; canSendMediaCommand rejects pause, resume and seek
     * while it is negative.
     */
    private volatile int          mediaSessionId  = -1;
    private volatile boolean      casting         = false;
    /**
     * Set only after a successful DLNA Play, so stop knows which renderer should receive an
     * AVTransport Stop.
     */
    private volatile String       activeDlnaControlUrl;
    /**
     * One counter shared by every Cast request that carries a requestId. It starts at 1 and
     * increments on each use.
     */
    private final AtomicInteger   requestId       = new AtomicInteger(1);

    // ── TS proxy ─────────────────────────────────────────────
    private volatile ServerSocket proxyServer;
    /**
     * Accept loop of the local proxy. It ends when proxyServer is closed or replaced.
     */
    private volatile Thread       proxyThread;

    // ════════════════════════════════════════════════════════
    // Discovery control
    // ════════════════════════════════════════════════════════

    @PluginMethod
    public void startDiscovery(PluginCall call) {
        // Set before the SSDP thread starts, because its loop exits at once while this is false.
        discovering = true;

        WifiManager wm = (WifiManager) getContext()
            .getApplicationContext()
            .getSystemService(Context.WIFI_SERVICE);

        // The lock is created only when none exists, so calling start twice acquires it once and
        // one release in stopDiscovery balances it.
        if (wm != null && multicastLock == null) {
            multicastLock = wm.createMulticastLock("SingularityCast");
            multicastLock.setReferenceCounted(true);
            multicastLock.acquire();
        }

        // NSD and SSDP run side by side; both write into devices and announce new entries.
        startNsdDiscovery();
        startSsdpLoop();
        call.resolve();
    }

    @PluginMethod
    public void stopDiscovery(PluginCall call) {
        // Cleared first so the SSDP loop and any receive window in progress stop; the interrupt
        // also wakes the thread from its 20 s sleep.
        discovering = false;
        stopNsdDiscovery();
        if (ssdpThread != null) { ssdpThread.interrupt(); ssdpThread = null; }
        if (multicastLock != null && multicastLock.isHeld()) {
            try { multicastLock.release(); } catch (Exception ignored) {}
        }
        // Drop the lock so the next startDiscovery acquires a fresh one
        multicastLock = null;
        call.resolve();
    }

    @PluginMethod
    public void refreshDiscovery(PluginCall call) {
        // Stopping and then starting gives NSD a fresh listener and a new browse pass. SSDP gets a
        // single extra search on its own thread. If discovering is false, that search sends the
        // request but its receive loop never runs.
        if (nsdDiscovering) stopNsdDiscovery();
        startNsdDiscovery();
        new Thread(() -> {
            try { sendSsdpSearch(); } catch (Exception ignored) {}
        }).start();
        call.resolve();
    }

    @PluginMethod
    public void getDevices(PluginCall call) {
        // Snapshot of the shared map at call time, the same shape that notifyDevicesUpdated sends.
        JSArray arr = new JSArray();
        for (JSONObject d : devices.values()) arr.put(d);
        JSObject result = new JSObject();
        result.put("devices", arr);
        call.resolve(result);
    }

    // ════════════════════════════════════════════════════════
    // Cast control
    // ════════════════════════════════════════════════════════

    @PluginMethod
    public void cast(PluginCall call) {
        String deviceId = call.getString("deviceId");
        // A missing url becomes an empty string and a missing name becomes "IPTV Channel", so the
        // later string building never sees null.
        String url      = call.getString("url", "");
        String title    = call.getString("name", "IPTV Channel");

        if (deviceId == null || deviceId.isEmpty()) {
            call.reject("deviceId is required");
            return;
        }
        // Only ids already added by NSD or SSDP discovery are accepted.
        JSONObject device = devices.get(deviceId);
        if (device == null) {
            call.reject("Device not found: " + deviceId);
            return;
        }

        String type = device.optString("type");
        String host = device.optString("host");

        // Any type other than "chromecast" takes the DLNA path. castToDlna rejects the call if no
        // AVTransport control URL was recorded for the id.
        if ("chromecast".equals(type)) {
            castToChromecast(host, url, title, call);
        } else {
            castToDlna(deviceId, url, title, call);
        }
    }

    @PluginMethod
    public void stop(PluginCall call) {
        // The Cast session and the proxy go down first. These run even when the call later rejects
        // because the DLNA Stop failed.
        stopCastSession();
        stopProxy();
        // The URL is read into a local and cleared before the request, so each DLNA session gets
        // at most one Stop.
        String dlnaControlUrl = activeDlnaControlUrl;
        activeDlnaControlUrl = null;
        if (dlnaControlUrl != null) {
            try {
                soapRequest(dlnaControlUrl, "urn:schemas-upnp-org:service:AVTransport:1#Stop",
                    "<?xml version=\"1.0\" encoding=\"utf-8\"?>" +
                    "<s:Envelope s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\" " +
                    "xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\">" +
                    "<s:Body>" +
                    "<u:Stop xmlns:u=\"urn:schemas-upnp-org:service:AVTransport:1\">" +
                    "<InstanceID>0</InstanceID>" +
                    "</u:Stop></s:Body></s:Envelope>");
            } catch (Exception e) {
                call.reject("DLNA stop failed: " + e.getMessage());
                return;
            }
        }
        call.resolve();
    }

    @PluginMethod
    public void pauseCast(PluginCall call) {
        // Media-namespace commands need the receiver transport id and a known mediaSessionId. Both
        // exist only after LOAD has produced a MEDIA_STATUS.
        if (!canSendMediaCommand(call)) return;
        try {
            // Sent to the launched app's transport, not to "receiver-0", and tagged with the
            // current media session so the receiver can match it.
            sendCastMsg(castOut, "sender-0", activeTransportId,
                "urn:x-cast:com.google.cast.media",
                "{\"type\":\"PAUSE\",\"mediaSessionId\":" + mediaSessionId + ",\"requestId\":" + requestId.getAndIncrement() + "}");
            call.resolve();
        } catch (Exception e) {
            call.reject("Pause failed: " + e.getMessage());
        }
    }

    @PluginMethod
    public void resumeCast(PluginCall call) {
        if (!canSendMediaCommand(call)) return;
        try {
            sendCastMsg(castOut, "sender-0", activeTransportId,
                "urn:x-cast:com.google.cast.media",
                "{\"type\":\"PLAY\",\"mediaSessionId\":" + mediaSessionId + ",\"requestId\":" + requestId.getAndIncrement() + "}");
            call.resolve();
        } catch (Exception e) {
            call.reject("Resume failed: " + e.getMessage());
        }
    }

    @PluginMethod
    public void seekCast(PluginCall call) {
        if (!canSendMediaCommand(call)) return;
        // Seconds as a double, joined as text. For example, 12.5 gives "currentTime":12.5, and a
        // missing value gives 0.0.
        double time = call.getDouble("time", 0.0);
        try {
            sendCastMsg(castOut, "sender-0", activeTransportId,
                "urn:x-cast:com.google.cast.media",
                "{\"type\":\"SEEK\",\"currentTime\":" + time + ",\"mediaSessionId\":" + mediaSessionId + ",\"requestId\":" + requestId.getAndIncrement() + "}");
            call.resolve();
        } catch (Exception e) {
            call.reject("Seek failed: " + e.getMessage());
        }
    }

    @PluginMethod
    public void setVolumeCast(PluginCall call) {
        // Volume goes to the platform receiver on "receiver-0" with the receiver namespace, so
        // unlike pause, resume and seek it needs no transport id or media session.
        if (!casting || castOut == null) { call.reject("No active cast session"); return; }
        // Level defaults to 1.0 and is sent unchanged. For example, 0.4 produces
        // "volume":{"level":0.4}.
        double level = call.getDouble("level", 1.0);
        try {
            sendCastMsg(castOut, "sender-0", "receiver-0",
                "urn:x-cast:com.google.cast.receiver",
                "{\"type\":\"SET_VOLUME\",\"volume\":{\"level\":" + level + "},\"requestId\":" + requestId.getAndIncrement() + "}");
            call.resolve();
        } catch (Exception e) {
            call.reject("Volume failed: " + e.getMessage());
        }
    }

    /**
     * Rejects the call itself and returns false, so callers just return. The two checks give
     * different messages for "no session" and "session not yet ready".
     */
    private boolean canSendMediaCommand(PluginCall call) {
        if (!casting || castOut == null || activeTransportId == null) {
            call.reject("No active cast session");
            return false;
        }
        if (mediaSessionId < 0) {
            call.reject("Media session not ready");
            return false;
        }
        return true;
    }

    // ════════════════════════════════════════════════════════
    // mDNS / NSD — Chromecast discovery
    // ════════════════════════════════════════════════════════

    private void startNsdDiscovery() {
        // Guards against a second browse while the platform says one is running.
        if (nsdDiscovering) return;
        nsdManager = (NsdManager) getContext().getSystemService(Context.NSD_SERVICE);
        if (nsdManager == null) return;

        nsdListener = new NsdManager.DiscoveryListener() {
            @Override
            public void onStartDiscoveryFailed(String serviceType, int errorCode) {
                // Failure to start leaves the flag false, so a later refresh or start can try
                // again.
                nsdDiscovering = false;
            }

            @Override
            public void onStopDiscoveryFailed(String serviceType, int errorCode) {}

            @Override
            public void onDiscoveryStarted(String serviceType) {
                nsdDiscovering = true;
            }

            @Override
            public void onDiscoveryStopped(String serviceType) {
                nsdDiscovering = false;
            }

            @Override
            public void onServiceFound(NsdServiceInfo service) {
                // Must resolve to get address + TXT record
                try {
                    // The found callback has no address or TXT data, so each service is resolved.
                    // Resolution happens asynchronously, and the device appears only in
                    // onServiceResolved.
                    nsdManager.resolveService(service, new NsdManager.ResolveListener() {
                        @Override
                        public void onResolveFailed(NsdServiceInfo s, int code) {
                            Log.w(TAG, "NSD resolve failed: " + s.getServiceName() + " err=" + code);
                        }

                        @Override
                        public void onServiceResolved(NsdServiceInfo resolved) {
                            InetAddress addr = resolved.getHost();
                            // A resolution without a host address adds no device.
                            if (addr == null) return;

                            String serviceName = resolved.getServiceName();
                            String friendlyName = serviceName;

                            // Try to get friendly name from TXT record
                            Map<String, byte[]> attrs = resolved.getAttributes();
                            // The TXT "fn" value, decoded as UTF-8, replaces the service name for
                            // display when it is present and non-empty.
                            if (attrs != null && attrs.containsKey("fn")) {
                                byte[] fn = attrs.get("fn");
                                if (fn != null && fn.length > 0) {
                                    friendlyName = new String(fn, StandardCharsets.UTF_8);
                                }
                            }

                            // The id comes from the service name, not the address. onServiceLost
                            // builds the same string to remove the entry.
                            String id = "cc-" + serviceName;
                            try {
                                JSONObject d = new JSONObject();
                                d.put("id",   id);
                                d.put("name", friendlyName);
                                d.put("type", "chromecast");
                                d.put("host", addr.getHostAddress());
                                d.put("port", resolved.getPort());

                                // A repeat resolution overwrites the stored object, for example
                                // with a changed address, but only a new id triggers an event.
                                boolean isNew = !devices.containsKey(id);
                                devices.put(id, d);
                                if (isNew) {
                                    notifyDevicesUpdated();
                                    Log.i(TAG, "Chromecast found: " + friendlyName
                                        + " @ " + addr.getHostAddress());
                                }
                            } catch (Exception e) {
                                Log.w(TAG, "NSD JSON error", e);
                            }
                        }
                    });
                } catch (Exception e) {
                    Log.w(TAG, "NSD resolveService error", e);
                }
            }

            @Override
            public void onServiceLost(NsdServiceInfo service) {
                // The lost callback carries only the name, which is enough because ids come from
                // the name alone.
                String id = "cc-" + service.getServiceName();
                if (devices.remove(id) != null) {
                    Log.i(TAG, "Chromecast lost: " + service.getServiceName());
                    notifyDevicesUpdated();
                }
            }
        };

        try {
            // The trailing dot is part of the DNS-SD service type string passed to NsdManager.
            nsdManager.discoverServices("_googlecast._tcp.", NsdManager.PROTOCOL_DNS_SD, nsdListener);
            Log.i(TAG, "NSD discovery started");
        } catch (Exception e) {
            Log.w(TAG, "NSD start error", e);
        }
    }

    private void stopNsdDiscovery() {
        // stopServiceDiscovery is called only while a listener is known to be running; the flag is
        // cleared either way so the next start is not blocked.
        if (nsdManager != null && nsdListener != null && nsdDiscovering) {
            try { nsdManager.stopServiceDiscovery(nsdListener); } catch (Exception ignored) {}
        }
        nsdDiscovering = false;
    }

    // ════════════════════════════════════════════════════════
    // SSDP — DLNA (Smart TVs)
    // ════════════════════════════════════════════════════════

    private void startSsdpLoop() {
        // Keeps a single SSDP loop while the previous thread is still alive.
        if (ssdpThread != null && ssdpThread.isAlive()) return;

        ssdpThread = new Thread(() -> {
            while (discovering) {
                try {
                    sendSsdpSearch();
                    // Pruning follows each search, so expiry is checked about every 28 s against
                    // replies just collected.
                    pruneStaleDevices();
                } catch (Exception e) {
                    Log.w(TAG, "SSDP cycle error: " + e.getMessage());
                }
                try {
                    // An interrupt from stopDiscovery lands here and ends the loop even if
                    // discovering was not yet re-read.
                    Thread.sleep(SSDP_SCAN_INTERVAL_MS);
                } catch (InterruptedException e) {
                    break;
                }
            }
        });
        // Daemon so this loop never keeps the process alive.
        ssdpThread.setDaemon(true);
        ssdpThread.start();
    }

    private void sendSsdpSearch() throws Exception {
        final int port = 1900;
        // An unbound multicast socket on an ephemeral port; unicast replies come back to this same
        // socket.
        MulticastSocket socket = new MulticastSocket();
        try {
            // TTL 4 limits how far the request travels. The 2 s receive timeout lets the loop
            // re-check the window and discovering.
            socket.setTimeToLive(4);
            socket.setSoTimeout(2000);

            String ssdpRequest =
                "M-SEARCH * HTTP/1.1\r\n" +
                "HOST: 239.255.255.250:" + port + "\r\n" +
                "MAN: \"ssdp:discover\"\r\n" +
                "MX: 3\r\n" +
                "ST: urn:schemas-upnp-org:device:MediaRenderer:1\r\n" +
                "\r\n";

            byte[] reqBytes = ssdpRequest.getBytes(StandardCharsets.UTF_8);
            // The system property "cast.ssdpAddress" can replace the standard SSDP group address;
            // the port stays 1900.
            InetAddress group = InetAddress.getByName(System.getProperty("cast.ssdpAddress", "239.255.255.250"));
            DatagramPacket req = new DatagramPacket(reqBytes, reqBytes.length, group, port);
            socket.send(req);

            // One 4096-byte buffer is reused; each reply is decoded using only its own length
            // before the next receive.
            byte[] buf = new byte[4096];
            long end = System.currentTimeMillis() + SSDP_COLLECT_WINDOW_MS;
            // Every reply received in the 8 s window is handed to handleSsdpResponse, which
            // fetches it on its own thread, so a slow description fetch never holds up the socket.
            while (discovering && System.currentTimeMillis() < end) {
                try {
                    DatagramPacket resp = new DatagramPacket(buf, buf.length);
                    socket.receive(resp);
                    String response = new String(resp.getData(), 0, resp.getLength(), StandardCharsets.UTF_8);
                    handleSsdpResponse(response);
                } catch (SocketTimeoutException ignored) {}
            }
        } finally {
            // Runs on success, timeout or error, so every search releases its socket.
            socket.close();
        }
    }

    // Evict DLNA devices not seen within DEVICE_STALE_MS
    private void pruneStaleDevices() {
        // A single timestamp is used for the whole pass. For example, an entry last seen 70000 ms
        // ago exceeds 65000 and is removed from all three maps.
        long now = System.currentTimeMillis();
        boolean changed = false;
        Iterator<Map.Entry<String, Long>> it = dlnaLastSeen.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, Long> e = it.next();
            if (now - e.getValue() > DEVICE_STALE_MS) {
                String id = e.getKey();
                devices.remove(id);
                dlnaControlUrls.remove(id);
                // Removal through the iterator is safe during iteration over the concurrent map.
                it.remove();
                Log.i(TAG, "DLNA device stale, removed: " + id);
                changed = true;
            }
        }
        // Only one event is sent even when several devices expire together.
        if (changed) notifyDevicesUpdated();
    }

    private void handleSsdpResponse(String response) {
        String[] lines = response.split("\r\n");
        String location = null;
        for (String line : lines) {
            // Header names are matched case-insensitively, and the first LOCATION header wins.
            // Replies without one are ignored.
            if (line.toLowerCase().startsWith("location:")) {
                location = line.substring("location:".length()).trim();
                break;
            }
        }
        if (location == null) return;
        final String locationUrl = location;
        // Each reply gets a thread that downloads the device description with a 4 s timeout and
        // builds the entry there.
        new Thread(() -> {
            try {
                String xml = httpGet(locationUrl, 4000);
                String friendlyName = extractXmlTag(xml, "friendlyName");
                // Devices without a friendlyName element are still listed under a generic name.
                if (friendlyName.isEmpty()) friendlyName = "DLNA Device";
                String controlUrl = extractAvTransportUrl(xml, locationUrl);
                // Only descriptions that list AVTransport with a control URL become devices; other
                // renderers are dropped silently.
                if (controlUrl != null) {
                    URL u = new URL(locationUrl);
                    // Ids are keyed by host, so two renderers behind one address share a single
                    // entry and the last fetch wins.
                    String id = "dlna-" + u.getHost();
                    // Refreshed on every reply, including for known devices, which is what keeps
                    // them from being pruned.
                    dlnaLastSeen.put(id, System.currentTimeMillis());
                    boolean isNew = !devices.containsKey(id);
                    JSONObject d = new JSONObject();
                    d.put("id",   id);
                    d.put("name", friendlyName);
                    d.put("type", "dlna");
                    d.put("host", u.getHost());
                    // A description URL with no explicit port reports -1, so 80 is stored in its
                    // place.
                    d.put("port", u.getPort() > 0 ? u.getPort() : 80);
                    devices.put(id, d);
                    dlnaControlUrls.put(id, controlUrl);
                    if (isNew) {
                        notifyDevicesUpdated();
                        Log.i(TAG, "DLNA device found: " + friendlyName + " @ " + u.getHost());
                    }
                }
            } catch (Exception e) {
                Log.w(TAG, "SSDP fetch error: " + e.getMessage());
            }
        }).start();
    }

    // ════════════════════════════════════════════════════════
    // DLNA cast via UPnP SOAP
    // ════════════════════════════════════════════════════════

    private void castToDlna(String deviceId, String url, String name, PluginCall call) {
        // The control URL is the one extractAvTransportUrl resolved when the device was
        // discovered.
        String controlUrl = dlnaControlUrls.get(deviceId);
        if (controlUrl == null) { call.reject("DLNA control URL not found"); return; }

        // The SOAP calls block, so they run off the plugin thread and the call is resolved or
        // rejected from there.
        new Thread(() -> {
            try {
                String safeUrl  = escapeXml(url);
                String safeName = escapeXml(name);
                // The DIDL-Lite metadata is written already entity-escaped because it is the text
                // content of the CurrentURIMetaData element inside the SOAP body.
                String metadata = "&lt;DIDL-Lite xmlns=\"urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/\" " +
                    "xmlns:dc=\"http://purl.org/dc/elements/1.1/\" " +
                    "xmlns:upnp=\"urn:schemas-upnp-org:metadata-1-0/upnp/\"&gt;" +
                    "&lt;item id=\"0\" parentID=\"-1\" restricted=\"1\"&gt;" +
                    "&lt;dc:title&gt;" + escapeXml(safeName) + "&lt;/dc:title&gt;" +
                    "&lt;upnp:class&gt;object.item.videoItem&lt;/upnp:class&gt;" +
                    "&lt;res protocolInfo=\"http-get:*:video/mpeg:*\"&gt;" + escapeXml(safeUrl) + "&lt;/res&gt;" +
                    "&lt;/item&gt;&lt;/DIDL-Lite&gt;";

                String setUriBody =
                    "<?xml version=\"1.0\" encoding=\"utf-8\"?>" +
                    "<s:Envelope s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\" " +
                    "xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\">" +
                    "<s:Body>" +
                    "<u:SetAVTransportURI xmlns:u=\"urn:schemas-upnp-org:service:AVTransport:1\">" +
                    "<InstanceID>0</InstanceID>" +
                    "<CurrentURI>" + safeUrl + "</CurrentURI>" +
                    "<CurrentURIMetaData>" + metadata + "</CurrentURIMetaData>" +
                    "</u:SetAVTransportURI></s:Body></s:Envelope>";
                // SetAVTransportURI must succeed before Play; a non-2xx reply throws here and the
                // call is rejected without sending Play.
                soapRequest(controlUrl, "urn:schemas-upnp-org:service:AVTransport:1#SetAVTransportURI", setUriBody);

                String playBody =
                    "<?xml version=\"1.0\" encoding=\"utf-8\"?>" +
                    "<s:Envelope s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\" " +
                    "xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\">" +
                    "<s:Body>" +
                    "<u:Play xmlns:u=\"urn:schemas-upnp-org:service:AVTransport:1\">" +
                    "<InstanceID>0</InstanceID><Speed>1</Speed>" +
                    "</u:Play></s:Body></s:Envelope>";
                soapRequest(controlUrl, "urn:schemas-upnp-org:service:AVTransport:1#Play", playBody);

                // State changes only after both requests succeed, so a failed cast leaves no DLNA
                // URL for stop to target.
                casting = true;
                activeDlnaControlUrl = controlUrl;
                call.resolve();
                Log.i(TAG, "DLNA cast started: " + deviceId);
            } catch (Exception e) {
                Log.e(TAG, "DLNA cast failed", e);
                call.reject("DLNA cast failed: " + e.getMessage());
            }
        }).start();
    }

    /**
     * Posts one SOAP action and checks only the status code. Any 2xx counts as success and the
     * response body is not read.
     */
    private void soapRequest(String controlUrl, String soapAction, String body) throws Exception {
        URL url = new URL(controlUrl);
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setRequestMethod("POST");
        conn.setDoOutput(true);
        conn.setConnectTimeout(5000);
        conn.setReadTimeout(5000);
        conn.setRequestProperty("Content-Type", "text/xml; charset=\"utf-8\"");
        // The action URI is sent in quotes inside the SOAPACTION header, as the SOAP envelope
        // dispatch expects.
        conn.setRequestProperty("SOAPACTION", "\"" + soapAction + "\"");
        byte[] bb = body.getBytes(StandardCharsets.UTF_8);
        // The length is the UTF-8 byte count, not the character count. For example, a title with
        // "é" adds two bytes for one character.
        conn.setRequestProperty("Content-Length", String.valueOf(bb.length));
        conn.getOutputStream().write(bb);
        int code = conn.getResponseCode();
        if (code < 200 || code >= 300) throw new Exception("SOAP HTTP " + code);
    }

    // ════════════════════════════════════════════════════════
    // Chromecast cast over the TLS cast channel (port 8009)
    // ════════════════════════════════════════════════════════

    private void castToChromecast(String host, String url, String title, PluginCall call) {
        // Any earlier session is torn down first. That nulls castReadThread, so the old thread's
        // finally block skips the shared reset.
        stopCastSession();
        // Set before the worker starts so a stop during connection ends the 15 s wait loop.
        casting = true;
        mediaSessionId  = -1;
        activeTransportId = null;

        Thread t = new Thread(() -> {
            try {
                // Serve .ts streams through a local HLS playlist
                String castUrl = url;
                // Only URLs ending in ".ts" go through the local playlist proxy. If the proxy
                // cannot start, the raw URL is sent instead.
                if (url.endsWith(".ts")) {
                    try {
                        castUrl = startTsProxy(url);
                        Log.i(TAG, "TS proxy started: " + castUrl);
                    } catch (Exception e) {
                        Log.w(TAG, "TS proxy failed, using raw URL: " + e.getMessage());
                    }
                }

                TrustManager[] trustAll = new TrustManager[]{
                    new X509TrustManager() {
                        public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
                        public void checkClientTrusted(X509Certificate[] c, String a) {}
                        public void checkServerTrusted(X509Certificate[] c, String a) {}
                    }
                };
                SSLContext sc = SSLContext.getInstance("TLS");
                sc.init(null, trustAll, new SecureRandom());

                // The Cast channel listens on TCP 8009 over TLS; the handshake completes before
                // any frame is written.
                SSLSocket sock = (SSLSocket) sc.getSocketFactory().createSocket(host, 8009);
                // The 2 s read timeout makes readInt return periodically so both read loops can
                // re-check casting and the deadline.
                sock.setSoTimeout(2000);
                sock.startHandshake();
                // Published before any frames are sent so stopCastSession can close the socket and
                // unblock a pending read.
                castSocket = sock;

                DataOutputStream out = new DataOutputStream(sock.getOutputStream());
                DataInputStream  in  = new DataInputStream(sock.getInputStream());
                castOut = out;

                // Handshake
                sendCastMsg(out, "sender-0", "receiver-0", "urn:x-cast:com.google.cast.tp.connection",
                    "{\"type\":\"CONNECT\",\"userAgent\":\"SingularityIPTV/1.0\"}");

                // Launch receiver app CC1AD845
                sendCastMsg(out, "sender-0", "receiver-0", "urn:x-cast:com.google.cast.receiver",
                    "{\"type\":\"LAUNCH\",\"appId\":\"CC1AD845\",\"requestId\":" + requestId.getAndIncrement() + "}");

                // Wait for receiver transport ID
                long deadline = System.currentTimeMillis() + 15_000;
                // The first RECEIVER_STATUS that yields a transportId ends the wait.
                String transport = null;
                while (casting && System.currentTimeMillis() < deadline && transport == null) {
                    try {
                        int len = in.readInt();
                        // A length of zero or above 131072 bytes is not read into a buffer, and
                        // the loop reads the next four bytes as a new length.
                        if (len <= 0 || len > 131072) continue;
                        byte[] pb = new byte[len];
                        in.readFully(pb);
                        String msg = decodeCastUtf8(pb);
                        if (msg != null && msg.contains("RECEIVER_STATUS")) {
                            transport = parseTransportId(msg);
                        }
                    } catch (SocketTimeoutException ignored) {}
                }

                // An empty transport id, for example from a status with no "transportId", fails
                // the same way as a timeout or a stop during the wait.
                if (transport == null || transport.isEmpty() || !casting) {
                    sock.close();
                    call.reject("Timed out waiting for Chromecast receiver");
                    return;
                }

                // Set before the media CONNECT so volume and media commands can address the app as
                // soon as the call resolves.
                activeTransportId = transport;

                // Connect to media app
                sendCastMsg(out, "sender-0", transport, "urn:x-cast:com.google.cast.tp.connection",
                    "{\"type\":\"CONNECT\"}");

                // Load media
                String ct = castUrl.contains(".m3u8") ? "application/x-mpegURL" : "video/mp4";
                // The content type is HLS when the URL contains ".m3u8", which includes the
                // proxy's /proxy.m3u8 address, and "video/mp4" otherwise.
                sendCastMsg(out, "sender-0", transport, "urn:x-cast:com.google.cast.media",
                    "{\"type\":\"LOAD\",\"requestId\":" + requestId.getAndIncrement() + "," +
                    "\"autoplay\":true," +
                    "\"media\":{" +
                    "\"contentId\":\"" + escapeJson(castUrl) + "\"," +
                    "\"streamType\":\"LIVE\"," +
                    "\"contentType\":\"" + ct + "\"," +
                    "\"metadata\":{\"type\":0,\"title\":\"" + escapeJson(title) + "\"}" +
                    "}}");

                // The call resolves once LOAD is written, before the receiver reports a media
                // session, so early pause or seek calls get "Media session not ready".
                Log.i(TAG, "Chromecast cast started on " + host);
                call.resolve();

                // Ping thread — every 5 seconds keeps connection alive
                castPingThread = new Thread(() -> {
                    // The heartbeat stops when casting clears or when a write fails because the
                    // stream was closed.
                    while (casting) {
                        try {
                            Thread.sleep(5000);
                            sendCastMsg(out, "sender-0", "receiver-0",
                                "urn:x-cast:com.google.cast.tp.heartbeat", "{\"type\":\"PING\"}");
                        } catch (Exception e) { break; }
                    }
                });
                // Daemon like the read thread, so neither keeps the process alive.
                castPingThread.setDaemon(true);
                castPingThread.start();

                // Read incoming messages to track the media session until the session ends
                while (casting) {
                    try {
                        int len = in.readInt();
                        // The same length rule as the wait loop applies here.
                        if (len <= 0 || len > 131072) continue;
                        byte[] pb = new byte[len];
                        in.readFully(pb);
                        String msg = decodeCastUtf8(pb);
                        // Every decoded payload is checked for MEDIA_STATUS, which is how
                        // mediaSessionId gets filled in.
                        if (msg != null) parseMediaStatus(msg);
                    } catch (SocketTimeoutException ignored) {
                    } catch (Exception e) {
                        // Non-timeout errors, such as the socket being closed by stopCastSession,
                        // end the session loop.
                        break;
                    }
                }

                sock.close();

            } catch (Exception e) {
                Log.e(TAG, "Chromecast error", e);
                // Also reached on TLS or connection failure, before any resolve, so the call is
                // settled exactly once on each path.
                call.reject("Chromecast cast failed: " + e.getMessage());
            } finally {
                // The reset runs only if this thread is still the registered session thread, so a
                // superseded session cannot clear the state of a newer one.
                if (castReadThread == Thread.currentThread()) {
                    if (castSocket != null) try { castSocket.close(); } catch (Exception ignored) {}
                    casting           = false;
                    activeTransportId = null;
                    mediaSessionId    = -1;
                }
            }
        });
        t.setDaemon(true);
        castReadThread = t;
        t.start();
    }

    /**
     * Reads status.applications[0].transportId. It returns null when status or applications is
     * missing or the JSON is invalid, and "" when the first app has no transportId.
     */
    private String parseTransportId(String json) {
        try {
            JSONObject root   = new JSONObject(json);
            JSONObject status = root.optJSONObject("status");
            if (status == null) return null;
            JSONArray apps = status.optJSONArray("applications");
            if (apps == null || apps.length() == 0) return null;
            return apps.getJSONObject(0).optString("transportId");
        } catch (Exception e) { return null; }
    }

    private void parseMediaStatus(String msgJson) {
        // A cheap substring check skips JSON parsing for heartbeats and receiver traffic.
        if (!msgJson.contains("MEDIA_STATUS")) return;
        try {
            JSONObject root = new JSONObject(msgJson);
            if (!"MEDIA_STATUS".equals(root.optString("type"))) return;
            JSONArray statuses = root.optJSONArray("status");
            if (statuses == null || statuses.length() == 0) return;
            // Only the first status entry is used, and a missing id defaults to -1 and is ignored,
            // so the last non-negative id seen is kept.
            int sid = statuses.getJSONObject(0).optInt("mediaSessionId", -1);
            if (sid >= 0) {
                mediaSessionId = sid;
                Log.i(TAG, "Media session ID: " + sid);
            }
        } catch (Exception ignored) {}
    }

    /**
     * casting is cleared first so every loop sees the end; interrupt wakes the ping thread's
     * sleep, and closing the socket unblocks the read thread.
     */
    private void stopCastSession() {
        casting = false;
        if (castPingThread != null) { castPingThread.interrupt(); castPingThread = null; }
        // Nulling the thread reference is what makes the old read thread's finally skip its reset.
        if (castReadThread  != null) { castReadThread.interrupt();  castReadThread  = null; }
        if (castSocket      != null) {
            try { castSocket.close(); } catch (Exception ignored) {}
            castSocket = null;
        }
        castOut           = null;
        activeTransportId = null;
        mediaSessionId    = -1;
    }

    // ════════════════════════════════════════════════════════
    // Local TS proxy
    // Serves a minimal HLS playlist whose single segment
    // streams the upstream .ts URL through this device.
    // ════════════════════════════════════════════════════════

    private String startTsProxy(String upstreamUrl) throws Exception {
        // Only one proxy runs at a time; a new .ts cast closes the previous server.
        stopProxy();

        // Port 0 asks the OS for any free port, which is then baked into both the returned URL and
        // the playlist.
        proxyServer   = new ServerSocket(0);
        int port      = proxyServer.getLocalPort();
        // The LAN address is taken once per proxy and reused for every playlist served.
        String lanIp  = getLanIp();

        proxyThread = new Thread(() -> {
            // Closing the server in stopProxy makes accept throw, and the null or closed check
            // then ends the loop.
            while (proxyServer != null && !proxyServer.isClosed()) {
                try {
                    Socket client = proxyServer.accept();
                    // Each connection is handed to its own thread so a long segment stream does
                    // not block the next request.
                    handleProxyClient(client, upstreamUrl, lanIp, port);
                } catch (Exception ignored) {}
            }
        });
        proxyThread.setDaemon(true);
        proxyThread.start();

        // The receiver fetches this playlist, which in turn points back to /segment.ts on the same
        // host and port.
        return "http://" + lanIp + ":" + port + "/proxy.m3u8";
    }

    private void handleProxyClient(Socket client, String upstreamUrl, String lanIp, int port) {
        new Thread(() -> {
            try {
                // Only the request line is used for routing; the remaining header lines are read
                // up to the blank line and discarded.
                BufferedReader reader = new BufferedReader(new InputStreamReader(client.getInputStream()));
                OutputStream   writer = client.getOutputStream();

                String requestLine = reader.readLine();
                String line;
                while ((line = reader.readLine()) != null && !line.isEmpty()) { /* drain */ }

                // Routing is by substring of the request line. For example, "GET /proxy.m3u8
                // HTTP/1.1" matches the playlist branch.
                if (requestLine != null && requestLine.contains("/proxy.m3u8")) {
                    // A single-entry playlist whose only segment is this server's /segment.ts.
                    String playlist = "#EXTM3U\n" +
                        "#EXT-X-VERSION:3\n" +
                        "#EXT-X-TARGETDURATION:0\n" +
                        "#EXT-X-MEDIA-SEQUENCE:0\n" +
                        "#EXTINF:0,\n" +
                        "http://" + lanIp + ":" + port + "/segment.ts\n";

                    byte[] playlistBytes = playlist.getBytes(StandardCharsets.UTF_8);
                    // The playlist has a known length, so Content-Length is sent; the CORS header
                    // allows the receiver's web player to fetch it.
                    String hdr = "HTTP/1.1 200 OK\r\n" +
                        "Content-Type: application/x-mpegurl\r\n" +
                        "Content-Length: " + playlistBytes.length + "\r\n" +
                        "Access-Control-Allow-Origin: *\r\n\r\n";
                    writer.write(hdr.getBytes(StandardCharsets.UTF_8));
                    writer.write(playlistBytes);

                } else if (requestLine != null && requestLine.contains("/segment.ts")) {
                    // Forward upstream .ts bytes to the client
                    String hdr = "HTTP/1.1 200 OK\r\n" +
                        "Content-Type: video/mp2t\r\n" +
                        "Connection: close\r\n" +
                        "Access-Control-Allow-Origin: *\r\n\r\n";
                    writer.write(hdr.getBytes(StandardCharsets.UTF_8));
                    writer.flush();

                    // A new upstream connection is opened per segment request, with a 10 s connect
                    // timeout and a 30 s read timeout.
                    HttpURLConnection conn = (HttpURLConnection) new URL(upstreamUrl).openConnection();
                    conn.setConnectTimeout(10000);
                    conn.setReadTimeout(30000);

                    try (InputStream upstream = conn.getInputStream()) {
                        byte[] buf = new byte[8192];
                        int n;
                        // Each chunk is flushed at once so the receiver gets bytes as they arrive
                        // from upstream.
                        while ((n = upstream.read(buf)) != -1) {
                            writer.write(buf, 0, n);
                            writer.flush();
                        }
                    }

                } else {
                    // Any other path gets an empty 404.
                    String notFound = "HTTP/1.1 404 Not Found\r\nContent-Length: 0\r\n\r\n";
                    writer.write(notFound.getBytes(StandardCharsets.UTF_8));
                }

                writer.flush();
                client.close();
            } catch (Exception ignored) {
                // Any read or write error, including the receiver hanging up mid-stream, just
                // closes this client.
                try { client.close(); } catch (Exception alreadyClosed) {}
            }
        }).start();
    }

    private void stopProxy() {
        if (proxyServer != null) {
            // Closing the server ends its accept loop; client threads already streaming carry on
            // until their own sockets close.
            try { proxyServer.close(); } catch (Exception ignored) {}
            proxyServer = null;
        }
        if (proxyThread != null) { proxyThread.interrupt(); proxyThread = null; }
    }

    /**
     * Returns the first non-loopback IPv4 address in the order the interface enumeration gives,
     * falling back to the loopback address when none is found or enumeration fails.
     */
    private String getLanIp() {
        try {
            Enumeration<NetworkInterface> ifaces = NetworkInterface.getNetworkInterfaces();
            while (ifaces.hasMoreElements()) {
                NetworkInterface iface = ifaces.nextElement();
                Enumeration<InetAddress> addrs = iface.getInetAddresses();
                while (addrs.hasMoreElements()) {
                    InetAddress addr = addrs.nextElement();
                    if (!addr.isLoopbackAddress() && addr instanceof Inet4Address)
                        return addr.getHostAddress();
                }
            }
        } catch (Exception ignored) {}
        return "127.0.0.1";
    }

    // ════════════════════════════════════════════════════════
    // Cast protocol framing
    // Big-endian 4-byte length prefix + protobuf CastMessage
    // CastMessage: field 2 (source), field 3 (dest),
    //              field 4 (namespace), field 7 (payload_utf8)
    // ════════════════════════════════════════════════════════

    private synchronized void sendCastMsg(DataOutputStream out,
            String source, String dest, String namespace, String payload) throws Exception {
        // synchronized on the plugin instance so that frames from the ping thread and from command
        // calls never interleave their length and body.
        byte[] msg = encodeCastMessage(source, dest, namespace, payload);
        // writeInt sends the 4-byte big-endian length of the encoded message ahead of its bytes.
        out.writeInt(msg.length);
        out.write(msg);
        out.flush();
    }

    private byte[] encodeCastMessage(String source, String dest,
            String namespace, String payload) throws IOException {
        // Each key is (field number << 3) | wire type. For example, field 2 as a string gives 18,
        // and field 7 as a string gives 58. Fields are written in ascending order, and field 6 is
        // never written.
        ByteArrayOutputStream buf = new ByteArrayOutputStream(256);
        // field 1: protocol_version = 0
        writeVarint(buf, (1 << 3) | 0); writeVarint(buf, 0);
        // field 2: source_id
        writeVarint(buf, (2 << 3) | 2); writeProtoString(buf, source);
        // field 3: destination_id
        writeVarint(buf, (3 << 3) | 2); writeProtoString(buf, dest);
        // field 4: namespace
        writeVarint(buf, (4 << 3) | 2); writeProtoString(buf, namespace);
        // field 5: payload_type = STRING (0)
        writeVarint(buf, (5 << 3) | 0); writeVarint(buf, 0);
        // field 7: payload_utf8
        writeVarint(buf, (7 << 3) | 2); writeProtoString(buf, payload);
        // The result holds the protobuf bytes only; sendCastMsg adds the length prefix.
        return buf.toByteArray();
    }

    // Minimal protobuf decoder — finds field 7 (payload_utf8) in a CastMessage
    private String decodeCastUtf8(byte[] data) {
        try {
            int pos = 0;
            while (pos < data.length) {
                int tag = 0, shift = 0, b;
                while (pos < data.length) {
                    b = data[pos++];
                    // Bytes are sign-extended to int, but masking with 0x7F and 0x80 reads the
                    // same bits. For example, 0x3A decodes to tag 58, which is field 7 with wire
                    // type 2.
                    tag |= (b & 0x7F) << shift;
                    if ((b & 0x80) == 0) break;
                    shift += 7;
                }

                int fieldNum = tag >>> 3, wireType = tag & 0x7;
                if (wireType == 0) { // varint
                    do { if (pos >= data.length) return null; b = data[pos++]; } while ((b & 0x80) != 0);
                } else if (wireType == 2) { // length-delimited
                    int len = 0; shift = 0;
                    while (pos < data.length) { b = data[pos++]; len |= (b & 0x7F) << shift; if ((b & 0x80) == 0) break; shift += 7; }
                    // pos already points past the length varint, so the string covers exactly len
                    // bytes from there.
                    if (fieldNum == 7) return new String(data, pos, len, StandardCharsets.UTF_8);
                    pos += len;
                } else return null;
            }
        } catch (Exception ignored) {}
        return null;
    }

    private void writeVarint(OutputStream out, int value) throws IOException {
        // Emits 7 bits at a time, lowest first, with the high bit marking continuation. For
        // example, 300 becomes 0xAC then 0x02. The unsigned shift lets negative values finish
        // after five bytes.
        while ((value & ~0x7F) != 0) { out.write((value & 0x7F) | 0x80); value >>>= 7; }
        out.write(value);
    }

    private void writeProtoString(OutputStream out, String s) throws IOException {
        // Strings are length-prefixed with their UTF-8 byte count, so non-ASCII text keeps the
        // frame consistent.
        byte[] b = s.getBytes(StandardCharsets.UTF_8);
        writeVarint(out, b.length);
        out.write(b);
    }

    // ════════════════════════════════════════════════════════
    // HTTP / XML helpers
    // ════════════════════════════════════════════════════════

    private String httpGet(String urlStr, int timeoutMs) throws Exception {
        // Blocking GET with the same timeout for connect and for each read; non-2xx statuses make
        // getInputStream throw to the caller.
        HttpURLConnection conn = (HttpURLConnection) new URL(urlStr).openConnection();
        conn.setConnectTimeout(timeoutMs);
        conn.setReadTimeout(timeoutMs);
        InputStream is = conn.getInputStream();
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        while ((n = is.read(buf)) != -1) bo.write(buf, 0, n);
        is.close();
        // The whole body is decoded as UTF-8 regardless of any charset the server declares.
        return bo.toString("UTF-8");
    }

    private String extractXmlTag(String xml, String tag) {
        // Matches the first element whose name starts with the tag, skips to the end of its
        // opening tag so attributes are ignored, and returns the trimmed text up to the closing
        // tag. Any missing piece gives "".
        int s = xml.indexOf("<" + tag);
        if (s < 0) return "";
        int cs = xml.indexOf(">", s);
        if (cs < 0) return "";
        cs++;
        int ce = xml.indexOf("</" + tag + ">", cs);
        if (ce < 0) return "";
        return xml.substring(cs, ce).trim();
    }

    private String extractAvTransportUrl(String xml, String baseLocation) {
        // The first controlURL after the AVTransport service type is used, which relies on it
        // lying inside the same service entry.
        int avIdx = xml.indexOf("urn:schemas-upnp-org:service:AVTransport:1");
        if (avIdx < 0) return null;
        int ctStart = xml.indexOf("<controlURL>", avIdx);
        if (ctStart < 0) return null;
        int ctEnd = xml.indexOf("</controlURL>", ctStart);
        if (ctEnd < 0) return null;
        ctStart += "<controlURL>".length();
        String controlPath = xml.substring(ctStart, ctEnd).trim();
        // Absolute control URLs are kept as they are; relative ones are joined to the description
        // URL's protocol, host and port.
        if (controlPath.startsWith("http")) return controlPath;
        try {
            URL base = new URL(baseLocation);
            return base.getProtocol() + "://" + base.getHost()
                + (base.getPort() > 0 ? ":" + base.getPort() : "")
                + (controlPath.startsWith("/") ? controlPath : "/" + controlPath);
        } catch (Exception e) { return null; }
    }

    // ════════════════════════════════════════════════════════
    // Util
    // ════════════════════════════════════════════════════════

    private String escapeXml(String s) {
        // & is replaced first so the entities added afterwards are not escaped again. For example,
        // a&b<c becomes a&amp;b&lt;c.
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private String escapeJson(String s) {
        // The backslash goes first for the same reason; quotes and CR/LF are escaped so titles and
        // URLs stay inside their JSON string literals.
        return s.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n").replace("\r", "\\r");
    }

    /**
     * Sends the full current list, not a diff, to "devicesUpdated" listeners, in the same shape
     * getDevices returns.
     */
    private void notifyDevicesUpdated() {
        JSArray arr = new JSArray();
        for (JSONObject d : devices.values()) arr.put(d);
        JSObject data = new JSObject();
        data.put("devices", arr);
        notifyListeners("devicesUpdated", data);
    }
}
