/*
 * Tests the payment SDK's device info string and its dynamic config. setUp nulls the cached
 * singletons and the static key and resets the channel, so each test rebuilds them from the
 * current context and stored preferences. The tests cover the user-agent field layout, the
 * persistence of virtual ids and the key, the JSON round trip and timeout range, parsing and
 * persisting config text, fetching config from a local HTTP server, and the stability of the utdid
 * bucket.
 */
package app.pay.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Build;
import android.preference.PreferenceManager;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Collections;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.pay.config.AppChannelConfig;
import crypto.KeyHolder;
import device.PhoneStateProvider;
import extras.ExtraInfoBuilder;
import runtime.AppRuntime;
import runtime.PayContext;
import util.VirtualDeviceIds;

@RunWith(RobolectricTestRunner.class)
public class PaySdkTest {
    private Context context;
    /**
     * The pay context is read once, when JUnit creates the test instance.
     */
    private final PayContext pay = PayContext.getCurrent();

    @Before
    public void setUp() {
        context = AppRuntime.getInstance().getContext();
        SdkInfo.instance = null;
        DynamicConfig.instance = null;
        PhoneStateProvider.instance = null;
        VirtualDeviceIds.instance = null;
        KeyHolder.key = null;
        AppChannelConfig.setChannel("");
    }

    @Test
    public void userAgentFieldsInOrder() {
        PhoneStateProvider phone = PhoneStateProvider.getInstance(context);
        String ua = SdkInfo.getInstance().buildUserAgent(pay, phone, false);
        // The fixed prefix is 13 characters long, which is why the body is cut out with
        // substring(13) and the closing parenthesis is dropped.
        assertTrue(ua, ua.startsWith("Msp/15.8.17 (") && ua.endsWith(")"));
        String extra = ExtraInfoBuilder.build(pay, context, phone.getIdentifier(), ExtraInfoBuilder.buildEnv(pay, context));
        // A limit of -1 keeps trailing empty strings, so an empty block or field still counts and
        // the lengths below are exact.
        String[] blocks = ua.substring(13, ua.length() - 1).split(";;;", -1);
        // Exactly one ";;;" separator splits the string; the second block must equal the
        // extra-info string built from the same provider identifier and environment.
        assertEquals(2, blocks.length);
        assertEquals(extra, blocks[1]);

        // The first block holds 23 fields; only the positions below are asserted, and the rest may
        // hold any value.
        String[] f = blocks[0].split(";", -1);
        assertEquals(23, f.length);
        assertEquals(Build.MODEL, f[1]);
        assertEquals(SdkInfo.getDefaultTextSize(context), f[5]);
        assertEquals(VirtualDeviceIds.getState(context).b(), f[6]);
        assertEquals("1", f[8]);
        assertEquals(VirtualDeviceIds.getInstance(context).getImsi(), f[9]);
        assertEquals(VirtualDeviceIds.getInstance(context).getImei(), f[10]);
        assertEquals(phone.getClientId(), f[11]);
        assertEquals(Build.MANUFACTURER, f[12]);
        assertEquals(Build.MODEL, f[13]);
        assertEquals(String.valueOf(AppRuntime.isEnabled()), f[14]);
        // Adjacent fields are joined back with ';' so each pair is compared in one assertion.
        assertEquals("-1;-1", f[16] + ";" + f[17]);
        // The SDK type field matches the value for the channel set in setUp.
        assertEquals("sdk-and-lite", f[18]);
        assertEquals(SdkInfo.getVirtualImsi(), f[19]);
        assertEquals(SdkInfo.getVirtualImei(), f[20]);
        assertEquals("-1;00", f[21] + ";" + f[22]);

        // Without a provider: no extra block, and the client id of the last call is kept.
        String plain = SdkInfo.getInstance().buildUserAgent(pay, null, false);
        assertFalse(plain.contains(";;;"));
        // Cutting the 13-character prefix leaves the first block plus ")", so every field,
        // including the client id, must match the earlier string.
        assertEquals(blocks[0] + ")", plain.substring(13));
    }

    @Test
    public void virtualIdsAndKeyAreKept() {
        // The virtual ids are generated on first request and then cached, so the second request
        // must return the same strings.
        String imei = SdkInfo.getVirtualImei();
        String imsi = SdkInfo.getVirtualImsi();
        assertFalse(imei.isEmpty() || imsi.isEmpty());
        assertEquals(imei, SdkInfo.getVirtualImei());
        assertEquals(imsi, SdkInfo.getVirtualImsi());
        // The IMEI is also persisted in the "virtualImeiAndImsi" preferences under "virtual_imei",
        // which lets it survive a fresh process.
        assertEquals(imei, context.getSharedPreferences("virtualImeiAndImsi", 0).getString("virtual_imei", null));

        // setTridesKey ignores empty and null keys: after the three calls both the static holder
        // and the default preferences still hold "k1".
        SdkInfo.setTridesKey("k1");
        SdkInfo.setTridesKey("");
        SdkInfo.setTridesKey(null);
        assertEquals("k1", KeyHolder.key);
        assertEquals("k1", PreferenceManager.getDefaultSharedPreferences(context).getString("trideskey", null));
    }

    @Test
    public void configRoundTripAndTimeoutRange() throws Exception {
        DynamicConfig a = new DynamicConfig();
        a.timeout = 5000;
        a.lckKey = "k";
        a.upBeforePay = false;
        a.launchAppList = Collections.singletonList(AppChannelConfig.hkApp);
        a.apArgs = new JSONObject().put("x", 1);
        // The round trip must be exact: loading a config's JSON into a new object and serialising
        // again gives the identical string, with the launch entry and apArgs kept.
        JSONObject json = a.toJson();
        DynamicConfig b = new DynamicConfig();
        b.loadFromJson(json);
        assertEquals(json.toString(), b.toJson().toString());
        assertEquals("hk.alipay.wallet", b.launchAppList.get(0).packageName);
        assertEquals(1, b.apArgs.getInt("x"));

        // Each pair is the timeout set and the value expected: 1000 to 20000 is kept, anything
        // outside becomes 10000, e.g. 999 and 20001; both getTimeout and toJson apply the rule.
        int[][] cases = {{999, 10000}, {1000, 1000}, {20000, 20000}, {20001, 10000}};
        for (int[] c : cases) {
            a.timeout = c[0];
            assertEquals(c[1], a.getTimeout());
            assertEquals(c[1], a.toJson().getInt("timeout"));
        }
        // A missing key resets the field to its default.
        b.loadFromJson(new JSONObject());
        // The empty object resets timeout to 10000 and clears the launch list to null.
        assertEquals(10000, b.timeout);
        assertNull(b.launchAppList);
    }

    @Test
    public void parsedConfigIsPersistedAndReloaded() {
        DynamicConfig config = DynamicConfig.getInstance();
        // Only the object under "st_sdk_config" is read; text without that key or text that is not
        // JSON leaves the fields unchanged and does not throw.
        config.parseConfigText(pay, "{\"st_sdk_config\":{\"timeout\":3000,\"lck_k\":\"a\"}}");
        assertEquals(3000, config.timeout);
        config.parseConfigText(pay, "{\"other\":{\"timeout\":4000}}");
        config.parseConfigText(pay, "not json");
        assertEquals(3000, config.timeout);
        assertEquals("a", config.lckKey);

        // After persisting and dropping the singleton, getInstance reloads the stored values
        // instead of the defaults.
        DynamicConfig.persistConfig(config, pay);
        DynamicConfig.instance = null;
        DynamicConfig reloaded = DynamicConfig.getInstance();
        assertEquals(3000, reloaded.timeout);
        assertEquals("a", reloaded.lckKey);
    }

    @Test
    public void fetchAppliesServedConfig() throws Exception {
        // Port 0 lets the system pick a free port; the server answers only on loopback with one
        // fixed config body.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/cfg", exchange -> {
            byte[] body = "{\"st_sdk_config\":{\"timeout\":7000}}".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        // The config URL is passed as a system property and cleared in finally, so later tests
        // never see a stopped server.
        System.setProperty("pay.config.url", "http://127.0.0.1:" + server.getAddress().getPort() + "/cfg");
        try {
            DynamicConfig config = DynamicConfig.getInstance();
            config.cfgMaxTime = 5000;
            config.fetchConfigAsync(pay, context, true, 0);
            // The check follows the call with no wait, so with these arguments the served timeout
            // must already be applied when fetchConfigAsync returns.
            assertEquals(7000, config.timeout);
            DynamicConfig.instance = null;
            // The fetched config is also persisted, since a freshly loaded instance keeps 7000.
            assertEquals(7000, DynamicConfig.getInstance().timeout);
        } finally {
            System.clearProperty("pay.config.url");
            server.stop(0);
        }
    }

    @Test
    public void utdidBucketIsStable() {
        DynamicConfig config = DynamicConfig.getInstance();
        // The first call computes a non-negative utdidFactor; repeated calls must give the same
        // answer, and the threshold test is factor < threshold, e.g. a factor of 12 is below 30.
        boolean below = config.isUtdidFactorBelow(context, 50);
        int factor = config.utdidFactor;
        assertTrue(factor >= 0);
        for (int i = 0; i < 5; i++) {
            assertEquals(below, config.isUtdidFactorBelow(context, 50));
        }
        assertEquals(factor < 30, config.isUtdidFactorBelow(context, 30));
        DynamicConfig.instance = null;
        // The factor is stored, so a fresh instance recovers the same bucket.
        assertEquals(factor, DynamicConfig.getInstance().utdidFactor);
    }
}
