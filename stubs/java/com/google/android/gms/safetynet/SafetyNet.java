// Stand-in for Google Play services SafetyNet (com.google.android.gms.safetynet): not Google's library.
// Attests nothing: see SafetyNetClient.
package com.google.android.gms.safetynet;

import android.content.Context;

public final class SafetyNet {
    private SafetyNet() {
    }

    public static SafetyNetClient getClient(Context context) {
        return new SafetyNetClient(context);
    }
}
