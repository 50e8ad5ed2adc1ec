/*
 * Acts as a launcher shortcut provider and as a trampoline. When a launcher asks it to create a
 * shortcut, it returns a shortcut whose intent reopens this activity with the float action. When
 * it is opened with that action, it broadcasts the action to the SystemUI package. It finishes
 * right away in both cases.
 */
package dev.local.sunwindowdemo;

import android.app.Activity;
import android.app.BroadcastOptions;
import android.content.Intent;
import android.os.Bundle;

public final class WindowShortcutActivity extends Activity {
    static final String ACTION = "dev.nativecomplements.module.FLOAT_CURRENT";
    static final String ID = "current_window";

    /**
     * True only when the module package is paired with the fixed shortcut id. A null argument
     * gives false, because equals is called on the constants.
     */
    static boolean isCurrent(String packageName, String id) {
        return Wire.PKG.equals(packageName) && ID.equals(id);
    }

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
        // The shortcut intent targets this activity, so tapping the shortcut comes back here
        // through the ACTION branch below.
        if (Intent.ACTION_CREATE_SHORTCUT.equals(getIntent().getAction())) {
            Intent launch = new Intent(this, WindowShortcutActivity.class)
                    .setAction(ACTION)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                            | Intent.FLAG_ACTIVITY_NO_ANIMATION);
            Intent result = new Intent()
                    .putExtra(Intent.EXTRA_SHORTCUT_INTENT, launch)
                    .putExtra(Intent.EXTRA_SHORTCUT_NAME,
                            getString(R.string.shortcut_window))
                    .putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE,
                            Intent.ShortcutIconResource.fromContext(this,
                                    R.drawable.ic_shortcut_window));
            setResult(RESULT_OK, result);
        } else if (ACTION.equals(getIntent().getAction())) {
            // Sharing identity lets the SystemUI receiver see which app sent the broadcast.
            sendBroadcast(new Intent(ACTION).setPackage("com.android.systemui"),
                    null,
                    BroadcastOptions.makeBasic()
                            .setShareIdentityEnabled(true)
                            .toBundle());
        }
        // Runs on every path, including an unrecognised action, so the activity never stays on
        // screen.
        finish();
    }
}
