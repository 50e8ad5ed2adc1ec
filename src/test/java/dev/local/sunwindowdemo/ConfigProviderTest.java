package dev.local.sunwindowdemo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.BroadcastOptions;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import androidx.test.core.app.ApplicationProvider;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBinder;

/** The settings provider as SystemUI's host calls it, and the mirror Config it fills there. */
@RunWith(RobolectricTestRunner.class)
public class ConfigProviderTest {
    private static final Uri URI = Uri.parse("content://dev.nativecomplements.module.settings");
    private final Application app = ApplicationProvider.getApplicationContext();
    private final ContentResolver resolver = app.getContentResolver();

    @After
    public void leaveSystemUi() {
        Config.hostPreferences = null;
    }

    @Test
    public void systemUiMirrorReadsWhatTheAppStored() {
        WindowPreferenceStore store = new WindowPreferenceStore(app);
        store.number("radius", 200);
        store.blocked(Set.of("com.example.notes"));
        store.getPreferences().edit().putBoolean("keyboard", false).commit();
        asSystemUi();

        SharedPreferences mirror = app.getSharedPreferences("nativecomplements_corner", 0);
        ConfigProvider.copy(resolver.call(URI, "read", null, null), mirror);
        Config.hostPreferences = mirror;
        Config host = new Config(app);
        assertEquals(200, host.radius());
        assertFalse(host.keyboardOff());
        assertTrue(host.landscapeOff());
        assertEquals(4, host.fanCount());
        assertEquals(Set.of("com.example.notes"), host.blocked());
    }

    @Test
    public void targetsAreStoredAndAnnouncedToSystemUi() {
        asSystemUi();
        Bundle saved = resolver.call(URI, "targets", null,
                targets(List.of("quick:wifi", "com.example.notes"), List.of("Wi-Fi", "Notes")));
        assertTrue(saved.getBoolean("saved"));
        assertEquals(List.of("quick:wifi", "com.example.notes"), new Config(app).targets());
        assertEquals(List.of("Wi-Fi", "Notes"),
                resolver.call(URI, "read", null, null).getStringArrayList("labels"));

        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        Intent changed = sent.get(sent.size() - 1);
        assertEquals("dev.nativecomplements.module.SETTINGS_CHANGED", changed.getAction());
        assertEquals("com.android.systemui", changed.getPackage());
        assertTrue(BroadcastOptions.fromBundle(shadowOf(app).getBroadcastOptions(changed))
                .isShareIdentityEnabled());
    }

    @Test
    public void badTargetsAndStrangersAreRefused() {
        asSystemUi();
        List<List<String>> bad = List.of(
                List.of("quick:nothing"), List.of("notes"), List.of("com.a.b", "com.a.b"),
                Collections.nCopies(13, "com.a.b"));
        for (List<String> keys : bad) {
            assertThrows(IllegalArgumentException.class, () -> resolver.call(URI, "targets", null,
                    targets(keys, Collections.nCopies(keys.size(), "x"))));
        }
        assertThrows(IllegalArgumentException.class, () -> resolver.call(URI, "targets", null,
                targets(List.of("com.a.b"), List.of("x".repeat(201)))));
        assertThrows(IllegalArgumentException.class, () -> resolver.call(URI, "targets", null,
                targets(List.of("com.a.b"), List.of())));
        assertEquals(List.of(), new Config(app).targets());

        ShadowBinder.setCallingUid(10_777);
        assertThrows(SecurityException.class, () -> resolver.call(URI, "read", null, null));
    }

    /** Installs SystemUI and makes the following calls come from its uid. */
    private void asSystemUi() {
        Launch.installSystemUi(10_050);
        ShadowBinder.setCallingUid(10_050);
    }

    private static Bundle targets(List<String> keys, List<String> labels) {
        Bundle request = new Bundle();
        request.putStringArrayList("targets", new ArrayList<>(keys));
        request.putStringArrayList("labels", new ArrayList<>(labels));
        return request;
    }
}
