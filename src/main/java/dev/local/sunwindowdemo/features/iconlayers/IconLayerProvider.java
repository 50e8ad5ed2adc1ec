/*
 * Serves icon layer data to a small set of callers through a content provider. call() dispatches
 * named methods that do one of three things: queue icon generation for a package, return a
 * snapshot of stored settings filtered to launchable packages, or record a status report from the
 * launcher. openFile() hands out read-only PNGs. Both call and openFile run checkCaller first,
 * which throws for callers outside the allowed set. Generation runs as tasks on one background
 * thread, and its result is written back into the package's stored policy under a lock on
 * IconPolicy.class.
 */
package dev.local.sunwindowdemo.features.iconlayers;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.pm.LauncherActivityInfo;
import android.content.pm.LauncherApps;
import android.database.Cursor;
import android.graphics.drawable.AdaptiveIconDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.os.Process;
import android.os.UserHandle;
import android.util.Log;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class IconLayerProvider extends ContentProvider {
    /**
     * Prefix of every generatedVersion this code writes; changing it makes migrateCached rebuild
     * each color-2 policy whose stored version lacks the new prefix.
     */
    private static final String GENERATION = "6:";
    /**
     * A single thread makes queued generate and migrateCached tasks run one after another, never
     * concurrently with each other.
     */
    private final ExecutorService generator = Executors.newSingleThreadExecutor();

    @Override public boolean onCreate() { return true; }
    @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { throw new UnsupportedOperationException(); }
    @Override public String getType(Uri u) { return null; }
    @Override public Uri insert(Uri u, ContentValues v) { throw new UnsupportedOperationException(); }
    @Override public int delete(Uri u, String s, String[] a) { throw new UnsupportedOperationException(); }
    @Override public int update(Uri u, ContentValues v, String s, String[] a) { throw new UnsupportedOperationException(); }

    // Only this app, the launcher, System UI (same user) or the system uid may talk to the bridge.
    // Returns whether the caller is the launcher.
    private boolean checkCaller() {
        int caller = Binder.getCallingUid();
        boolean self = caller == getContext().getApplicationInfo().uid;
        // getPackagesForUid may return null, and then the caller counts as neither launcher nor
        // System UI; a package match on the uid is enough, but only when that uid belongs to this
        // process's user.
        String[] packages = getContext().getPackageManager().getPackagesForUid(caller);
        boolean sameUser = UserHandle.getUserHandleForUid(caller).equals(Process.myUserHandle());
        boolean launcher = sameUser && packages != null
                && Arrays.asList(packages).contains(IconLayerStore.LAUNCHER);
        boolean systemUi = sameUser && packages != null
                && Arrays.asList(packages).contains(IconLayerStore.SYSTEM_UI);
        if (!self && !launcher && !systemUi && caller != 1000)
            throw new SecurityException("icon layer bridge");
        // System UI and this app pass the check but get false, so call lets only the launcher
        // submit reports.
        return launcher;
    }

    @Override
    public Bundle call(String m, String arg, Bundle input) {
        // The caller is checked before the method name, so an unlisted caller gets a
        // SecurityException even for an unknown method.
        boolean launcher = checkCaller();
        if ("started".equals(m)) {
            // "started" further demands the system uid, so neither the launcher nor System UI can
            // trigger generation this way; an invalid package name is ignored and still gets an
            // empty bundle.
            if (Binder.getCallingUid() != Process.SYSTEM_UID)
                throw new SecurityException("launch observer");
            if (IconArchive.validPackage(arg)) {
                generator.execute(() -> generate(arg));
            }
            return Bundle.EMPTY;
        }
        if ("read".equals(m)) {
            // Each read queues a migration pass behind any earlier queued generation; it does not
            // delay the snapshot returned here.
            generator.execute(this::migrateCached);
            Bundle b = IconLayerStore.read(getContext());
            HashSet<String> targets = new HashSet<>();
            LauncherApps apps = getContext().getSystemService(LauncherApps.class);
            // targets holds the distinct valid package names of launchable activities for this
            // user. The lists below are narrowed to it in place, e.g. originals {a, b} with only a
            // launchable comes back as [a].
            for (LauncherActivityInfo app : apps.getActivityList(null, Process.myUserHandle()))
                if (IconArchive.validPackage(app.getComponentName().getPackageName()))
                    targets.add(app.getComponentName().getPackageName());
            b.putStringArrayList("targets", new ArrayList<>(targets));
            // Library packages are looked up for the generation named in stored prefs, with an
            // empty string when none is stored.
            ArrayList<String> packages = IconLibrary.packages(getContext(),
                b.getString("generation", ""));
            packages.retainAll(targets);
            b.putStringArrayList("packages", packages);
            for (String key : new String[] { "originals", "restore" }) {
                ArrayList<String> values = b.getStringArrayList(key);
                if (values != null) values.retainAll(targets);
            }
            return b;
        }
        // A report from any caller but the launcher, or with null input, falls through to the
        // IllegalArgumentException.
        if ("report".equals(m) && launcher && input != null) {
            IconLayerStore.report(getContext(), input);
            // The acknowledgement happens whenever the key is present, even with an empty value.
            if (input.containsKey("loadedGeneration"))
                IconLibrary.acknowledge(getContext(), input.getString("loadedGeneration", ""));
            return Bundle.EMPTY;
        }
        throw new IllegalArgumentException("method");
    }

    /**
     * Only color-2 policies that already have both generated images but carry a version with
     * another prefix are rebuilt; ones never generated wait for a "started" call. generate
     * rechecks the enabled flag and the policy itself.
     */
    void migrateCached() {
        for (Map.Entry<String, IconPolicy> entry : IconPolicy.parse(
                IconLayerStore.prefs(getContext()).getString("policies", "{}")).entrySet()) {
            IconPolicy policy = entry.getValue();
            if (policy.color == 2 && !policy.generatedVersion.startsWith(GENERATION)
                    && !policy.generatedBackground.isEmpty() && !policy.generatedForeground.isEmpty())
                generate(entry.getKey());
        }
    }

    void generate(String pkg) {
        try {
            // Nothing is produced while the feature is disabled; any exception below is only
            // logged.
            if (!IconLayerStore.prefs(getContext()).getBoolean("enabled", false)) return;
            IconPolicy current = IconPolicy.read(getContext(), pkg);
            if (current.color != 2) return;
            // Ties output to the prefix and the app's last update time, e.g. prefix "6:" and time
            // 12345 give "6:12345", so an app update forces a rebuild.
            String version = GENERATION + getContext().getPackageManager()
                .getPackageInfo(pkg, 0).lastUpdateTime;
            // Skips only when the version matches and both image files still exist; a deleted file
            // causes regeneration.
            if (version.equals(current.generatedVersion) && !current.generatedBackground.isEmpty()
                    && !current.generatedForeground.isEmpty()
                    && IconOverrides.image(getContext(), current.generatedBackground).isFile()
                    && IconOverrides.image(getContext(), current.generatedForeground).isFile())
                return;
            Drawable drawable = getContext().getPackageManager().getApplicationIcon(pkg);
            IconImages.Layers raw;
            // Adaptive icons supply their two layers directly; any other drawable is rendered flat
            // and split by IconImages.separate, both at 256.
            if (drawable instanceof AdaptiveIconDrawable) {
                AdaptiveIconDrawable adaptive = (AdaptiveIconDrawable) drawable;
                raw = new IconImages.Layers(
                    IconImages.render(adaptive.getBackground(), 256),
                    IconImages.render(adaptive.getForeground(), 256));
            } else {
                raw = IconImages.separate(IconImages.render(drawable, 256));
            }
            // Images are stored outside the lock; the policy is reread inside it because it may
            // have changed meanwhile, and the result is dropped if it is no longer color 2.
            String background = IconOverrides.store(getContext(), raw.background());
            String foreground = IconOverrides.store(getContext(), IconImages.algorithmForeground(raw.foreground()));
            synchronized (IconPolicy.class) {
                current = IconPolicy.read(getContext(), pkg);
                if (current.color != 2) return;
                current.generatedBackground = background;
                current.generatedForeground = foreground;
                current.generatedVersion = version;
                IconPolicy.save(getContext(), pkg, current);
            }
        } catch (Exception e) {
            Log.w("NcIconAssets", "generation failed: " + pkg, e);
        }
    }

    @Override
    public ParcelFileDescriptor openFile(Uri u, String mode) throws FileNotFoundException {
        checkCaller();
        // Only mode "r" is accepted; checkCaller's launcher result is not needed here.
        if (!"r".equals(mode)) throw new SecurityException("read only");
        List<String> parts = u.getPathSegments();
        if (parts.size() == 2 && parts.get(0).equals("custom")
                && parts.get(1).matches("[a-f0-9]{64}\\.png")) {
            String digest = parts.get(1).substring(0, 64);
            IconPolicy policy = null;
            for (IconPolicy candidate : IconPolicy.parse(IconLayerStore.prefs(getContext())
                    .getString("policies", "{}")).values()) {
                if (digest.equals(candidate.background) || digest.equals(candidate.foreground)
                        || digest.equals(candidate.monoImage)
                        || digest.equals(candidate.notificationImage)
                        || digest.equals(candidate.generatedBackground)
                        || digest.equals(candidate.generatedForeground)) {
                    policy = candidate;
                    break;
                }
            }
            if (policy == null) throw new FileNotFoundException("unpublished image");
            return ParcelFileDescriptor.open(IconOverrides.image(getContext(), digest),
                ParcelFileDescriptor.MODE_READ_ONLY);
        }
        // Accepts only layers/<generation>/<package>/0.png or 1.png with both names validated; the
        // package must also be listed in that generation before a file is opened.
        if (parts.size() != 4 || !parts.get(0).equals("layers")
                || !IconLibrary.validGeneration(parts.get(1))
                || !IconArchive.validPackage(parts.get(2))
                || (!parts.get(3).equals("0.png") && !parts.get(3).equals("1.png")))
            throw new FileNotFoundException("icon path");
        try {
            if (!IconLibrary.packages(getContext(), parts.get(1)).contains(parts.get(2)))
                throw new FileNotFoundException("icon package");
            return ParcelFileDescriptor.open(new java.io.File(new java.io.File(
                    IconLibrary.generation(getContext(), parts.get(1)), parts.get(2)), parts.get(3)),
                ParcelFileDescriptor.MODE_READ_ONLY);
        } catch (IOException e) {
            // Rethrown as FileNotFoundException, the only checked exception openFile declares.
            throw new FileNotFoundException(e.getMessage());
        }
    }
}
