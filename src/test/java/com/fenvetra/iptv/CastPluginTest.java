package com.fenvetra.iptv;

import static org.junit.Assert.assertEquals;

import com.fenvetra.iptv.example.PluginHost;
import com.getcapacitor.JSObject;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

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
}
