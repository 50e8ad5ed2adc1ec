// Test double for Telecom's CallsManager: only the members CallBlockingModule looks up by name.
package com.android.server.telecom;

import android.content.Context;
import com.android.server.telecom.callfiltering.CallFilteringResult;

public class CallsManager {
    private final Context context;
    private final PhoneAccountRegistrar registrar;
    /** The filtering result this manager went on with last. */
    public CallFilteringResult completed;

    public CallsManager(Context context, PhoneAccountRegistrar registrar) {
        this.context = context;
        this.registrar = registrar;
    }

    public Context getContext() {
        return context;
    }

    public PhoneAccountRegistrar getPhoneAccountRegistrar() {
        return registrar;
    }

    public void onCallFilteringComplete(Call call, CallFilteringResult result, boolean timeout) {
        completed = result;
    }
}
