package dev.local.sunwindowdemo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.BroadcastOptions;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import java.util.List;
import androidx.test.core.app.ApplicationProvider;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The launcher's shortcut picker gets a FLOAT_CURRENT shortcut; opening it asks SystemUI to float. */
@RunWith(RobolectricTestRunner.class)
public class WindowShortcutActivityTest {
    private final Application app = ApplicationProvider.getApplicationContext();

    @Test
    public void shortcutFloatsTheCurrentAppThroughSystemUi() {
        Intent pick = new Intent(Intent.ACTION_CREATE_SHORTCUT);
        ResolveInfo picker = app.getPackageManager().queryIntentActivities(pick, 0).get(0);
        pick.setClassName(picker.activityInfo.packageName, picker.activityInfo.name);
        Activity created = Robolectric.buildActivity(WindowShortcutActivity.class, pick).setup().get();
        assertTrue(created.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(created).getResultCode());
        Intent result = shadowOf(created).getResultIntent();
        assertEquals("应用小窗", result.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
        Intent.ShortcutIconResource icon = result.getParcelableExtra(
                Intent.EXTRA_SHORTCUT_ICON_RESOURCE, Intent.ShortcutIconResource.class);
        assertEquals(app.getResources().getResourceName(R.drawable.ic_shortcut_window), icon.resourceName);
        Intent shortcut = result.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT, Intent.class);
        assertEquals("dev.nativecomplements.module.FLOAT_CURRENT", shortcut.getAction());

        // The launcher starts the shortcut's intent, which resolves back to this activity.
        ResolveInfo target = app.getPackageManager().resolveActivity(shortcut, 0);
        assertEquals(WindowShortcutActivity.class.getName(), target.activityInfo.name);
        assertTrue(Robolectric.buildActivity(WindowShortcutActivity.class, shortcut).setup().get()
                .isFinishing());
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        Intent forwarded = sent.get(sent.size() - 1);
        assertEquals("dev.nativecomplements.module.FLOAT_CURRENT", forwarded.getAction());
        assertEquals("com.android.systemui", forwarded.getPackage());
        assertTrue(BroadcastOptions.fromBundle(shadowOf(app).getBroadcastOptions(forwarded))
                .isShareIdentityEnabled());
    }
}
