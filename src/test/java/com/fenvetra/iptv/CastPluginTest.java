package com.fenvetra.iptv;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.fenvetra.iptv.example.PluginHost;
import com.fenvetra.iptv.standin.ChromecastStandIn;
import com.fenvetra.iptv.standin.DlnaRendererStandIn;
import com.getcapacitor.JSObject;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowNsdManager;
import org.robolectric.shadows.ShadowWifiManager;

@RunWith(RobolectricTestRunner.class)
public class CastPluginTest {

    private final List<AutoCloseable> standIns = new ArrayList<>();
    private CastPlugin plugin;
    private PluginHost host;

    @Before
    public void load() {
        plugin = new CastPlugin();
        // A new plug-in and host for each test, so no device list or session carries over; events
        // are not printed but still gather in host.events.
        host = new PluginHost(plugin, RuntimeEnvironment.getApplication(), line -> {});
    }

    @After
    public void unload() throws Exception {
        // Both run even when the test never started them, so they must resolve on an idle plug-in
        // or teardown fails; they come first so the plug-in has let go of the devices before those
        // close.
        call("stopDiscovery", "{}");
        call("stop", "{}");
        for (AutoCloseable s : standIns) s.close();
    }

    @Test
    public void aNewPluginListsNothingAndRejectsWhatItCannotDo() throws Exception {
        assertEquals(0, call("getDevices", "{}").getJSONArray("devices").length());
        // Messages are compared verbatim, so rewording a rejection in the plug-in breaks this
        // test; a cast without deviceId is rejected before its url matters.
        assertEquals("deviceId is required", reject("cast", "{\"url\":\"http://127.0.0.1/a.m3u8\"}"));
        assertEquals("Device not found: cc-nothing", reject("cast", "{\"deviceId\":\"cc-nothing\"}"));
        assertEquals("No active cast session", reject("pauseCast", "{}"));
        assertEquals("No active cast session", reject("resumeCast", "{}"));
        assertEquals("No active cast session", reject("seekCast", "{\"time\":3}"));
        assertEquals("No active cast session", reject("setVolumeCast", "{\"level\":0.5}"));
    }

    @Test
    public void discoveryFindsChromecastsByTheirNamesAndDropsOneThatLeaves() throws Exception {
        ChromecastStandIn kitchen = chromecast("Kitchen", "127.0.0.11");
        chromecast("Den", "127.0.0.12");
        call("startDiscovery", "{}");
        await(() -> devices().length() == 2);
        JSONObject den = device("cc-Chromecast-127-0-0-12");
        assertEquals("Den", den.getString("name"));
        assertEquals("chromecast", den.getString("type"));
        assertEquals("127.0.0.12", den.getString("host"));
        assertEquals(8009, den.getInt("port"));
        assertEquals("Kitchen", device("cc-Chromecast-127-0-0-11").getString("name"));

        kitchen.close();
        // Closing tells each discovery listener the service is lost; taking it out of standIns
        // keeps teardown from closing it twice.
        standIns.remove(kitchen);
        await(() -> devices().length() == 1);
        assertNull(device("cc-Chromecast-127-0-0-11"));
        // The last event must already list only the device that stayed, so the plug-in has to
        // announce removals as well as finds.
        assertTrue(host.events.get(host.events.size() - 1).startsWith("devicesUpdated {\"devices\":[{\"id\":\"cc-Chromecast-127-0-0-12\""));
    }

    @Test
    public void discoveryFindsDlnaRenderersByTheirDescriptions() throws Exception {
        dlna("Lounge TV", "127.0.0.21");
        dlna("Office TV", "127.0.0.22");
        call("startDiscovery", "{}");
        await(() -> devices().length() == 2);
        // DLNA ids are dlna- plus the address unchanged, unlike the dashed Chromecast ids.
        JSONObject lounge = device("dlna-127.0.0.21");
        assertEquals("Lounge TV", lounge.getString("name"));
        assertEquals("dlna", lounge.getString("type"));
        assertEquals("Office TV", device("dlna-127.0.0.22").getString("name"));
        assertTrue(host.events.stream().anyMatch(e -> e.startsWith("devicesUpdated") && e.contains("Office TV")));
    }

    @Test
    public void refreshRestartsNsdAndSearchesAgainAndStopEndsDiscovery() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        ShadowWifiManager wifi = Shadow.extract(app.getSystemService(Context.WIFI_SERVICE));
        ShadowNsdManager nsd = Shadow.extract(app.getSystemService(Context.NSD_SERVICE));
        dlna("Hall TV", "127.0.0.31");
        call("startDiscovery", "{}");
        assertEquals(1, wifi.getActiveLockCount());
        await(() -> devices().length() == 1);
        int searches = DlnaRendererStandIn.searches.get();
        Object first = nsd.getDiscoveryListeners("_googlecast._tcp.").get(0);
        call("refreshDiscovery", "{}");
        await(() -> DlnaRendererStandIn.searches.get() == searches + 1);
        // A refresh must replace the NSD discovery rather than add one: still one listener, but a
        // new object.
        assertEquals(1, nsd.getDiscoveryListeners("_googlecast._tcp.").size());
        assertNotSame(first, nsd.getDiscoveryListeners("_googlecast._tcp.").get(0));

        call("stopDiscovery", "{}");
        // After a stop the lock count is back to zero and the shadow holds no listener list for
        // the type at all, null rather than empty.
        assertEquals(0, wifi.getActiveLockCount());
        assertNull(nsd.getDiscoveryListeners("_googlecast._tcp."));
        call("startDiscovery", "{}"); // while the first loop is still in its search window
        await(() -> DlnaRendererStandIn.searches.get() == searches + 2);
        // Reads the private ssdpThread field by reflection, so renaming it breaks this test; that
        // thread must end within 5 seconds of the stop even though discovery restarted mid-search.
        Thread ssdpLoop = (Thread) field("ssdpThread");
        call("stopDiscovery", "{}");
        ssdpLoop.join(5000);
        assertFalse(ssdpLoop.isAlive());
    }

    @Test
    public void castLoadsAnHlsUrlWithItsTitleOnTheChromecast() throws Exception {
        ChromecastStandIn tv = chromecast("Lounge", "127.0.0.41");
        castTo(tv, "http://127.0.0.1:9/live/news.m3u8", "News 24");
        JSONObject load = await(tv, "LOAD");
        JSONObject media = load.getJSONObject("media");
        assertEquals("http://127.0.0.1:9/live/news.m3u8", media.getString("contentId"));
        assertEquals("application/x-mpegURL", media.getString("contentType"));
        assertEquals("News 24", media.getJSONObject("metadata").getString("title"));
        assertEquals("CC1AD845", tv.received.get(1).getString("appId"));
        await(tv, "PING");
    }

    @Test
    public void castOfATsStreamLoadsTheProxyPlaylistThatRelaysTheStream() throws Exception {
        byte[] ts = new byte[20000];
        // Neighbouring bytes differ, so a relay that truncates or shifts the stream fails the byte
        // comparison; port 0 lets the system pick a free port.
        for (int i = 0; i < ts.length; i++) ts[i] = (byte) (i * 31);
        HttpServer source = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        source.createContext("/ch/7.ts", ex -> {
            ex.sendResponseHeaders(200, ts.length);
            ex.getResponseBody().write(ts);
            ex.close();
        });
        source.start();
        standIns.add(() -> source.stop(0));
        ChromecastStandIn tv = chromecast("Porch", "127.0.0.51");
        castTo(tv, "http://127.0.0.1:" + source.getAddress().getPort() + "/ch/7.ts", "Seven");

        JSONObject media = await(tv, "LOAD").getJSONObject("media");
        // A .ts source is not handed to the receiver as is: it gets an HLS playlist URL on the
        // plug-in's proxy instead.
        assertEquals("application/x-mpegURL", media.getString("contentType"));
        Matcher m = Pattern.compile("http://[^/:]+:(\\d+)/proxy\\.m3u8").matcher(media.getString("contentId"));
        assertTrue(media.getString("contentId"), m.matches());
        String proxy = "http://127.0.0.1:" + m.group(1);
        String playlist = new String(fetch(proxy + "/proxy.m3u8"), "UTF-8");
        // The playlist must start with #EXTM3U and list a segment URL on that port ending in
        // /segment.ts and a newline, and that segment must relay the source bytes unchanged.
        assertTrue(playlist, playlist.startsWith("#EXTM3U") && playlist.contains(":" + m.group(1) + "/segment.ts\n"));
        assertArrayEquals(ts, fetch(proxy + "/segment.ts"));
    }

    @Test
    public void playbackControlsReachTheMediaSession() throws Exception {
        ChromecastStandIn tv = chromecast("Study", "127.0.0.61");
        castTo(tv, "http://127.0.0.1:9/films/big.mp4", "Film");
        assertEquals("video/mp4", await(tv, "LOAD").getJSONObject("media").getString("contentType"));
        long deadline = System.currentTimeMillis() + 5000;
        // For a while after LOAD, pauseCast may reject with "Media session not ready"; this
        // retries every 50 ms for 5 seconds, and any other rejection fails at once.
        for (;;) {
            try {
                call("pauseCast", "{}");
                break;
            } catch (ExecutionException e) {
                assertEquals("Media session not ready", e.getCause().getMessage());
                if (System.currentTimeMillis() > deadline) throw e;
                Thread.sleep(50);
            }
        }
        call("seekCast", "{\"time\":42.5}");
        call("resumeCast", "{}");
        call("setVolumeCast", "{\"level\":0.25}");
        assertEquals(1, await(tv, "PAUSE").getInt("mediaSessionId"));
        JSONObject seek = await(tv, "SEEK");
        assertEquals(1, seek.getInt("mediaSessionId"));
        assertEquals(42.5, seek.getDouble("currentTime"), 0);
        assertEquals(1, await(tv, "PLAY").getInt("mediaSessionId"));
        assertEquals(0.25, await(tv, "SET_VOLUME").getJSONObject("volume").getDouble("level"), 0);
    }

    @Test
    public void stopEndsTheCastSessionAndTheProxy() throws Exception {
        ChromecastStandIn tv = chromecast("Garage", "127.0.0.71");
        castTo(tv, "http://127.0.0.1:9/ch/1.ts", "One");
        // A .ts URL is cast through the proxy, so this port is the proxy's.
        int port = new URL(await(tv, "LOAD").getJSONObject("media").getString("contentId")).getPort();
        call("stop", "{}");
        await(() -> tv.senders() == 0);
        assertEquals("No active cast session", reject("setVolumeCast", "{\"level\":1}"));
        await(() -> { // a close lets in what reaches the port while its accept wakes up
            // Refused means the proxy's port is closed; a connection that succeeds means it still
            // accepts, and await tries again.
            try (Socket s = new Socket("127.0.0.1", port)) {
                return false;
            } catch (IOException refused) {
                return true;
            }
        });
    }

    @Test
    public void aSecondCastEndsTheFirstSessionAndKeepsItsOwn() throws Exception {
        ChromecastStandIn first = chromecast("Hall", "127.0.0.75");
        ChromecastStandIn second = chromecast("Loft", "127.0.0.76");
        call("startDiscovery", "{}");
        await(() -> devices().length() == 2);
        call("cast", "{\"deviceId\":\"cc-Chromecast-127-0-0-75\",\"url\":\"http://127.0.0.1:9/a.m3u8\"}");
        await(first, "LOAD");
        call("cast", "{\"deviceId\":\"cc-Chromecast-127-0-0-76\",\"url\":\"http://127.0.0.1:9/b.m3u8\"}");
        await(second, "LOAD");
        // Casting elsewhere must close the first channel, and the volume call after it must reach
        // only the new session.
        await(() -> first.senders() == 0);
        Thread.sleep(500); // the first session's reader has ended
        call("setVolumeCast", "{\"level\":0.5}");
        await(second, "SET_VOLUME");
    }

    @Test
    public void castRejectsWhenTheReceiverNeverAnswers() throws Exception {
        ChromecastStandIn tv = chromecast("Attic", "127.0.0.81");
        tv.answers = false;
        call("startDiscovery", "{}");
        await(() -> devices().length() == 1);
        assertEquals("Timed out waiting for Chromecast receiver",
            reject("cast", "{\"deviceId\":\"cc-Chromecast-127-0-0-81\",\"url\":\"http://127.0.0.1:9/a.m3u8\"}"));
        // LAUNCH as the second message shows the rejection came after launching was tried.
        assertEquals("LAUNCH", tv.received.get(1).getString("type"));
    }

    @Test
    public void castToADlnaRendererSetsTheUriAndPlaysAndRejectsWhenRefused() throws Exception {
        DlnaRendererStandIn bedroom = dlna("Bedroom TV", "127.0.0.91");
        DlnaRendererStandIn kitchen = dlna("Kitchen TV", "127.0.0.92");
        call("startDiscovery", "{}");
        await(() -> devices().length() == 2);
        // Both url and name hold & and < >, which must come out of the SOAP request unchanged; no
        // await is needed because cast resolves only after SetAVTransportURI and Play.
        call("cast", "{\"deviceId\":\"dlna-127.0.0.91\",\"url\":\"http://127.0.0.1:9/live/a.ts?x=1&y=2\",\"name\":\"News & <Weather>\"}");
        assertEquals("http://127.0.0.1:9/live/a.ts?x=1&y=2", bedroom.currentUri);
        assertEquals("News & <Weather>", bedroom.title);
        assertEquals(List.of("SetAVTransportURI", "Play"), bedroom.actions);
        assertEquals("PLAYING", bedroom.state);
        assertTrue(kitchen.actions.isEmpty());

        // The second renderer answers with HTTP 500 and the rejection carries that status; the
        // stop that follows still reaches the first renderer, so the failed cast kept its session.
        assertEquals("DLNA cast failed: SOAP HTTP 500", reject("cast", "{\"deviceId\":\"dlna-127.0.0.92\"}"));
        call("stop", "{}");
        assertEquals(List.of("SetAVTransportURI", "Play", "Stop"), bedroom.actions);
        assertEquals("STOPPED", bedroom.state);
    }

    // ── helpers ──────────────────────────────────────────────

    private JSObject call(String method, String options) throws Exception {
        // A rejection surfaces as an ExecutionException whose cause holds the message; a call
        // still open after 30 seconds fails with a TimeoutException.
        return host.call(method, new JSObject(options)).get(30, TimeUnit.SECONDS);
    }

    private String reject(String method, String options) throws Exception {
        try {
            call(method, options);
        } catch (ExecutionException e) {
            return e.getCause().getMessage();
        }
        throw new AssertionError(method + " resolved");
    }

    private ChromecastStandIn chromecast(String name, String address) throws Exception {
        ChromecastStandIn c = new ChromecastStandIn(name, address);
        standIns.add(c);
        return c;
    }

    private DlnaRendererStandIn dlna(String name, String address) throws Exception {
        DlnaRendererStandIn r = new DlnaRendererStandIn(name, address);
        standIns.add(r);
        return r;
    }

    private void castTo(ChromecastStandIn tv, String url, String name) throws Exception {
        call("startDiscovery", "{}");
        await(() -> devices().length() == 1);
        String id = devices().getJSONObject(0).getString("id");
        call("cast", new JSObject().put("deviceId", id).put("url", url).put("name", name).toString());
    }

    private JSONArray devices() {
        try {
            return call("getDevices", "{}").getJSONArray("devices");
        } catch (Exception e) {
            // Checked failures become AssertionError so this fits the BooleanSupplier lambdas
            // given to await.
            throw new AssertionError(e);
        }
    }

    private JSONObject device(String id) throws Exception {
        JSONArray all = devices();
        for (int i = 0; i < all.length(); i++) {
            if (all.getJSONObject(i).getString("id").equals(id)) return all.getJSONObject(i);
        }
        return null;
    }

    private static JSONObject await(ChromecastStandIn tv, String type) throws Exception {
        JSONObject[] found = new JSONObject[1];
        // found is an array so the lambda can set it; the loop does not stop at a match, so the
        // last payload of that type wins.
        await(() -> {
            for (JSONObject p : tv.received) {
                if (p.optString("type").equals(type)) found[0] = p;
            }
            return found[0] != null;
        });
        return found[0];
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10_000;
        // The condition is checked before each 20 ms sleep, so one already true returns at once;
        // after 10 seconds the test fails with "timed out".
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) throw new AssertionError("timed out");
            Thread.sleep(20);
        }
    }

    private Object field(String name) throws Exception {
        java.lang.reflect.Field f = CastPlugin.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(plugin);
    }

    private static byte[] fetch(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            return in.readAllBytes();
        }
    }
}
