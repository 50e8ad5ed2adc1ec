// Test double for Telecom's CallFilteringResult and its Builder: the members CallBlockingModule
// looks up by name; the builder keeps the two decisions the tests read.
package com.android.server.telecom.callfiltering;

import android.telecom.CallScreeningService;

public class CallFilteringResult {
    public boolean shouldAllowCall;
    public boolean shouldReject;

    public static class Builder {
        private final CallFilteringResult result = new CallFilteringResult();

        public static Builder from(CallFilteringResult original) {
            return new Builder().setShouldAllowCall(original.shouldAllowCall).setShouldReject(original.shouldReject);
        }

        public Builder setShouldAllowCall(boolean value) { result.shouldAllowCall = value; return this; }
        public Builder setShouldReject(boolean value) { result.shouldReject = value; return this; }
        public Builder setShouldAddToCallLog(boolean value) { return this; }
        public Builder setShouldShowNotification(boolean value) { return this; }
        public Builder setShouldScreenViaAudio(boolean value) { return this; }
        public Builder setShouldSilence(boolean value) { return this; }
        public Builder setCallBlockReason(int value) { return this; }
        public Builder setCallScreeningAppName(CharSequence value) { return this; }
        public Builder setCallScreeningComponentName(String value) { return this; }
        public Builder setCallScreeningResponse(CallScreeningService.ParcelableCallResponse value, boolean fromDialer) { return this; }

        public CallFilteringResult build() {
            return result;
        }
    }
}
