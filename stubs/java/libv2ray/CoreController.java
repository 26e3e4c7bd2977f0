// Stand-in for the Xray core library's controller (gomobile libv2ray). The real one runs the
// proxy engine; this plain stand-in checks the config, reports through the callbacks and keeps the
// running state, so that the app's VPN and browser code runs. It moves no traffic.
package libv2ray;

import org.json.JSONObject;

public final class CoreController {
    private final CoreCallbackHandler handler;
    private volatile boolean running;

    CoreController(CoreCallbackHandler handler) { this.handler = handler; }

    public void startLoop(String config, int tunFd) throws Exception {
        if (running) throw new IllegalStateException("core already running");
        JSONObject cfg = new JSONObject(config);
        if (cfg.optJSONArray("outbounds") == null && cfg.optJSONArray("inbounds") == null)
            throw new IllegalArgumentException("config has no inbounds or outbounds");
        running = true;
        handler.startup();
        handler.onEmitStatus(0, "started" + (tunFd > 0 ? " tun " + tunFd : ""));
    }

    public void stopLoop() {
        if (!running) return;
        running = false;
        handler.shutdown();
    }

    public boolean isRunning() { return running; }
}
