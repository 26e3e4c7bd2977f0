package com.velvavio.browser;

// The main process's services for the browser, ads and direct processes (BrowserHostService).
interface IBrowserHost {
    String appVersion();
    String accountHint();
    String paidOutbound();
    void openUpgrade(String from, String did);
    String endpointsRaw();
    String prepareCore();
    String fingerprint();
    String deviceSign(String method, String path, String auth, String body);
    String accountAssert(String did, boolean force);
    String inviteCode();
    String vpnCall(String method, String args);
    String updateCall(String method, String args);
}
