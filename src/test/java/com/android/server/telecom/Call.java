// Test double for Telecom's Call: a ringing incoming SIM call from a number, for this user.
package com.android.server.telecom;

import android.net.Uri;
import android.os.Process;
import android.os.UserHandle;
import android.telecom.PhoneAccountHandle;
import android.telecom.TelecomManager;

public class Call {
    private final Uri handle;
    private final PhoneAccountHandle account;

    public Call(String number, PhoneAccountHandle account) {
        this.handle = Uri.fromParts("tel", number, null);
        this.account = account;
    }

    public boolean isIncoming() { return true; }
    public boolean isSelfManaged() { return false; }
    public boolean isEmergencyCall() { return false; }
    public boolean isInECBM() { return false; }
    public boolean hasProperty(int property) { return false; }
    public PhoneAccountHandle getTargetPhoneAccount() { return account; }
    public int getHandlePresentation() { return TelecomManager.PRESENTATION_ALLOWED; }
    public Uri getHandle() { return handle; }
    /** Ringing. */
    public int getState() { return 4; }
    public UserHandle getAssociatedUser() { return Process.myUserHandle(); }
}
