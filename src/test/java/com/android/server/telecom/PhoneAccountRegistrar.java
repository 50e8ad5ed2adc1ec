// Test double for Telecom's PhoneAccountRegistrar: every account is SIM-backed, on subscription 1.
package com.android.server.telecom;

import android.telecom.PhoneAccount;
import android.telecom.PhoneAccountHandle;

public class PhoneAccountRegistrar {
    public PhoneAccount getPhoneAccountUnchecked(PhoneAccountHandle handle) {
        return PhoneAccount.builder(handle, "SIM").setCapabilities(PhoneAccount.CAPABILITY_SIM_SUBSCRIPTION).build();
    }

    public int getSubscriptionIdForPhoneAccount(PhoneAccountHandle handle) {
        return 1;
    }
}
