// The example start: does Capacitor's part for CastPlugin under Robolectric (Android's host here). It starts the
// device stand-ins named on its command line (type:name@loopback address), loads the plug-in, then runs one call a
// line from standard input, "METHOD {json options}", printing each result and each devicesUpdated event as a line.
package com.fenvetra.iptv.example;

import com.fenvetra.iptv.CastPlugin;
import com.fenvetra.iptv.standin.ChromecastStandIn;
import com.fenvetra.iptv.standin.DlnaRendererStandIn;
import com.getcapacitor.JSObject;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The class is both launcher and its only test: main hands it to JUnit so that session runs with
 * the Application and Android classes that Robolectric supplies.
 */
@RunWith(RobolectricTestRunner.class)
public class CastExample {

    public static void main(String[] args) {
        // Robolectric runs the session in its own class loader: the command line reaches it as a property
        System.setProperty("cast.example.devices", args.length > 0 ? String.join("\n", args)
            : "chromecast:Living Room@127.0.0.2\ndlna:Bedroom TV@127.0.0.3");
        Result result = new JUnitCore().run(CastExample.class);
        // Failure traces go to standard error, and the exit status is 0 only when session passed,
        // so a script can test the outcome.
        for (Failure f : result.getFailures()) System.err.println(f.getTrace());
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void session() throws Exception {
        List<AutoCloseable> standIns = new ArrayList<>();
        for (String d : System.getProperty("cast.example.devices").split("\n")) {
            String type = d.substring(0, d.indexOf(':'));
            String name = d.substring(d.indexOf(':') + 1, d.lastIndexOf('@'));
            String address = d.substring(d.lastIndexOf('@') + 1);
            standIns.add(type.equals("dlna") ? new DlnaRendererStandIn(name, address)
                : new ChromecastStandIn(name, address));
            System.out.println("stand-in " + type + " \"" + name + "\" at " + address);
        }
        PluginHost host = new PluginHost(new CastPlugin(), RuntimeEnvironment.getApplication(), System.out::println);
        List<CompletableFuture<?>> pending = new ArrayList<>();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null; ) {
            // Splitting into at most two parts keeps spaces inside the JSON, so seekCast {"time":
            // 3} gives seekCast and the whole object; blank lines are skipped, and a method alone
            // gets {}.
            String[] parts = line.trim().split("\\s+", 2);
            if (parts[0].isEmpty()) continue;
            String method = parts[0];
            JSObject options;
            try {
                // Options that do not parse as a JSON object skip only this call.
                options = new JSObject(parts.length > 1 ? parts[1] : "{}");
            } catch (Exception e) {
                System.out.println(method + " not called: " + e.getMessage());
                continue;
            }
            // Calls are not awaited one by one: each starts at once and prints its line whenever
            // it ends, so results can come out of input order.
            pending.add(host.call(method, options).whenComplete((data, error) -> System.out.println(error == null
                ? method + " resolved " + data
                : error instanceof NoSuchMethodException ? error.getMessage()
                : method + " rejected: " + error.getMessage())));
        }
        for (CompletableFuture<?> call : pending) {
            try {
                // Each outcome was already printed by whenComplete, so failures are ignored here;
                // a call still running after 20 seconds is left unprinted.
                call.get(20, TimeUnit.SECONDS);
            } catch (Exception ignored) {
                // printed when it ended
            }
        }
        for (AutoCloseable s : standIns) {
            System.out.println("stand-in " + s);
            s.close();
        }
    }
}
