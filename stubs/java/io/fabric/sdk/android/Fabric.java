// Stand-in for the Fabric SDK, which is not served here: Fabric.with only logs the kits it gets.
package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

/**
 * Starts the given kits. Here there is nothing to start, so the kits are only named in the log.
 */
public class Fabric {

    private Fabric() {
    }

    public static void with(Context context, Kit... kits) {
        for (Kit kit : kits) {
            Log.i("Fabric", "with " + kit.getClass().getSimpleName());
        }
    }
}
