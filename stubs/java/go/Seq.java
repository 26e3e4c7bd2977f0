// Stand-in for the gomobile runtime class go.Seq of the Xray core library (not served by any
// registry here): only the member the app calls.
package go;

import android.content.Context;

public final class Seq {
    private Seq() {}

    public static void setContext(Context ctx) {}
}
