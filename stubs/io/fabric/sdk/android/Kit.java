// Stand-in for Fabric's io.fabric.sdk.android.Kit: a component that Fabric.with starts.
package io.fabric.sdk.android;

import android.content.Context;

public abstract class Kit {
    /** Stand-in only: called once by Fabric.with. */
    protected void onStart(Context context) {
    }
}
