package com.fenvetra.iptv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.fenvetra.iptv.example.PluginHost;
import com.fenvetra.iptv.standin.DlnaRendererStandIn;
import com.getcapacitor.JSObject;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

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
        host = new PluginHost(plugin, RuntimeEnvironment.getApplication(), line -> {});
    }

    @After
    public void unload() throws Exception {
        call("stopDiscovery", "{}");
        call("stop", "{}");
        for (AutoCloseable s : standIns) s.close();
    }

    @Test
    public void aNewPluginListsNothingAndRejectsWhatItCannotDo() throws Exception {
        assertEquals(0, call("getDevices", "{}").getJSONArray("devices").length());
        assertEquals("deviceId is required", reject("cast", "{\"url\":\"http://127.0.0.1/a.m3u8\"}"));
        assertEquals("Device not found: cc-nothing", reject("cast", "{\"deviceId\":\"cc-nothing\"}"));
    }

    @Test
    public void discoveryFindsDlnaRenderersByTheirDescriptions() throws Exception {
        dlna("Lounge TV", "127.0.0.21");
        dlna("Office TV", "127.0.0.22");
        call("startDiscovery", "{}");
        await(() -> devices().length() == 2);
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
        assertEquals(1, nsd.getDiscoveryListeners("_googlecast._tcp.").size());
        assertNotSame(first, nsd.getDiscoveryListeners("_googlecast._tcp.").get(0));

        call("stopDiscovery", "{}");
        assertEquals(0, wifi.getActiveLockCount());
        assertNull(nsd.getDiscoveryListeners("_googlecast._tcp."));
        Thread ssdpLoop = (Thread) field("ssdpThread");
        ssdpLoop.join(5000);
        assertFalse(ssdpLoop.isAlive());
    }

    @Test
    public void castToADlnaRendererSetsTheUriAndPlaysAndRejectsWhenRefused() throws Exception {
        DlnaRendererStandIn bedroom = dlna("Bedroom TV", "127.0.0.91");
        DlnaRendererStandIn kitchen = dlna("Kitchen TV", "127.0.0.92");
        call("startDiscovery", "{}");
        await(() -> devices().length() == 2);
        call("cast", "{\"deviceId\":\"dlna-127.0.0.91\",\"url\":\"http://127.0.0.1:9/live/a.ts?x=1&y=2\",\"name\":\"Evening News\"}");
        assertEquals("http://127.0.0.1:9/live/a.ts?x=1&y=2", bedroom.currentUri);
        assertEquals("Evening News", bedroom.title);
        assertEquals(List.of("SetAVTransportURI", "Play"), bedroom.actions);
        assertEquals("PLAYING", bedroom.state);
        assertTrue(kitchen.actions.isEmpty());

        assertEquals("DLNA cast failed: SOAP HTTP 500", reject("cast", "{\"deviceId\":\"dlna-127.0.0.92\"}"));
    }

    // ── helpers ──────────────────────────────────────────────

    private JSObject call(String method, String options) throws Exception {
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

    private DlnaRendererStandIn dlna(String name, String address) throws Exception {
        DlnaRendererStandIn r = new DlnaRendererStandIn(name, address);
        standIns.add(r);
        return r;
    }

    private JSONArray devices() {
        try {
            return call("getDevices", "{}").getJSONArray("devices");
        } catch (Exception e) {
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

    private static void await(BooleanSupplier done) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10_000;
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
}
