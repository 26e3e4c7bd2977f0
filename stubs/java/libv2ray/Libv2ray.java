// Stand-in for the Xray core library's entry class (gomobile libv2ray, not served by any
// registry here): only the members the app calls. measureOutboundDelay times a TCP connection to
// the config's first outbound server instead of a request through the engine.
package libv2ray;

import java.net.InetSocketAddress;
import java.net.Socket;
import org.json.JSONObject;

public final class Libv2ray {
    private Libv2ray() {}

    public static void initCoreEnv(String assets, String key) {}

    public static CoreController newCoreController(CoreCallbackHandler handler) {
        return new CoreController(handler);
    }

    public static long measureOutboundDelay(String config, String url) throws Exception {
        JSONObject out = new JSONObject(config).getJSONArray("outbounds").getJSONObject(0);
        JSONObject settings = out.getJSONObject("settings");
        JSONObject server = settings.has("vnext")
            ? settings.getJSONArray("vnext").getJSONObject(0)
            : settings.getJSONArray("servers").getJSONObject(0);
        long start = System.nanoTime();
        try (Socket s = new Socket()) {
            s.connect(new InetSocketAddress(server.getString("address"), server.getInt("port")), 5000);
        }
        return Math.max(1, (System.nanoTime() - start) / 1_000_000);
    }
}
