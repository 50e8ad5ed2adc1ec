/*
 * Forwards the text of an incoming SMS to SystemUI, but only when the suggestion feature and its
 * OTP option are both on and SuggestionRules.otp finds a code in the text. Settings come from
 * SuggestionStore.read, so the same defaults and preference file apply here.
 */
package dev.local.sunwindowdemo.features.suggestions;

import android.app.BroadcastOptions;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.provider.Telephony;

public final class SuggestionSmsReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (!Telephony.Sms.Intents.SMS_RECEIVED_ACTION.equals(intent.getAction())) return;
        var settings = SuggestionStore.read(context);
        // "enabled" defaults to false and "otp" to true in read, so nothing is forwarded until the
        // feature is switched on.
        if (!settings.getBoolean("enabled") || !settings.getBoolean("otp")) return;
        try {
            var body = new StringBuilder();
            for (var message : Telephony.Sms.Intents.getMessagesFromIntent(intent)) {
                if (message.getMessageBody() != null) body.append(message.getMessageBody());
                // Text longer than 4096 characters ends the method and nothing is sent.
                if (body.length() > 4096) return;
            }
            if (SuggestionRules.otp(body.toString(), false) == null) return;
            context.sendBroadcast(new Intent(SuggestionStore.SMS).setPackage("com.android.systemui")
                    .putExtra("body", body.toString()), null, BroadcastOptions.makeBasic().setShareIdentityEnabled(true).toBundle());
        } catch (RuntimeException ignored) {}
    }
}
