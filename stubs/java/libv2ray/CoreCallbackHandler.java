// Stand-in for the Xray core library's callback interface (gomobile libv2ray): the members the
// app implements.
package libv2ray;

public interface CoreCallbackHandler {
    long startup();
    long shutdown();
    long onEmitStatus(long code, String msg);
}
