// Stand-in for the Play licensing library's com.google.android.vending.licensing.ServerManagedPolicy:
// access is allowed only after the licence server answered LICENSED in this process (nothing is
// cached across runs, so no stored setting or date can grant it).
package com.google.android.vending.licensing;

import android.content.Context;

public class ServerManagedPolicy implements Policy {
    private int lastResponse = RETRY;

    public ServerManagedPolicy(Context context, Obfuscator obfuscator) {
    }

    @Override
    public synchronized void processServerResponse(int response, ResponseData rawData) {
        lastResponse = response;
    }

    @Override
    public synchronized boolean allowAccess() {
        return lastResponse == LICENSED;
    }
}
