/*
 * Keeps a process-wide, immutable snapshot of per-package icon layer bitmaps built from a
 * configuration read through the IconLayerStore content provider, and builds drawables from it on
 * request. connect registers broadcast receivers whose events, like its own final call, queue a
 * reload on one background handler thread. Each request bumps a counter so that older queued or
 * retrying reloads drop out. A successful load walks the configured targets through resolve and
 * decode, keeps entries within a bitmap byte budget, publishes a new Snapshot in one volatile
 * write and then runs the reload listeners. Readers take the current snapshot without locking, and
 * connect must run before any reload because it sets host and worker.
 */
package dev.local.sunwindowdemo.features.iconlayers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.AdaptiveIconDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;
import android.view.Gravity;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

public final class IconAssets {
	/**
	 * Starts empty, so lookups return null until the first load, and is replaced as a whole rather
	 * than changed.
	 */
	private static volatile Snapshot snapshot = new Snapshot(Map.of(), "", 0, 0, Set.of());
	/**
	 * Bumped once per reload request; a queued or retrying reload whose captured value no longer
	 * matches stops.
	 */
	private static final AtomicInteger epoch = new AtomicInteger();
	/**
	 * Guarded by the class lock, both in the synchronized methods and in the copy taken during
	 * reload.
	 */
	private static final List<Runnable> listeners = new ArrayList<>();
	/**
	 * Written once by connect under the class lock and read afterwards on the worker thread.
	 */
	private static Context host;
	private static volatile Handler worker;
	private static volatile boolean ready;
	private IconAssets() {}

	/**
	 * A second call returns at once, so receivers and the worker thread are created only once.
	 */
	public static synchronized void connect(Context context) {
		if (host != null) return;
		host = context;
		var thread = new HandlerThread("NcIconAssets");
		thread.start();
		worker = new Handler(thread.getLooper());
		// The refresh action is exported but is delivered only from senders that hold the control
		// permission.
		context.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				reload();
			}
		}, new IntentFilter("dev.nativecomplements.module.ICON_LAYERS_REFRESH"),
			"dev.nativecomplements.module.CONTROL", null,
			Context.RECEIVER_EXPORTED);
		var boot = new IntentFilter(Intent.ACTION_BOOT_COMPLETED);
		boot.addAction(Intent.ACTION_USER_UNLOCKED);
		context.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context ctx, Intent intent) {
				reload();
			}
		}, boot, Context.RECEIVER_NOT_EXPORTED);
		var packages = new IntentFilter();
		packages.addAction(Intent.ACTION_PACKAGE_ADDED);
		packages.addAction(Intent.ACTION_PACKAGE_REMOVED);
		packages.addAction(Intent.ACTION_PACKAGE_REPLACED);
		// Package broadcasts carry package: data URIs, so without this scheme the filter would
		// match none of them.
		packages.addDataScheme("package");
		context.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context ctx, Intent intent) {
				reload();
			}
		}, packages, Context.RECEIVER_NOT_EXPORTED);
		reload();
	}

	public static synchronized void onReload(Runnable listener) {
		listeners.add(listener);
	}

	public static synchronized void removeOnReload(Runnable listener) {
		listeners.remove(listener);
	}

	public static boolean ready() {
		return ready;
	}

	/**
	 * Only packages whose policy selected generated colors are forwarded. The set is checked again
	 * on the worker because the snapshot may be replaced before the post runs. A provider failure
	 * is logged, not thrown.
	 */
	public static void started(String packageName) {
		var loader = worker;
		if (loader == null || !snapshot.algorithms.contains(packageName)) return;
		loader.post(() -> {
			if (snapshot.algorithms.contains(packageName))
				try {
					host.getContentResolver().call(IconLayerStore.URI, "started", packageName, null);
				} catch (Exception error) {
					Log.w("NcIconAssets", "launch generation failed: " + packageName, error);
				}
		});
	}

	/**
	 * Relies on connect having set worker; each call makes every earlier pending reload stale.
	 */
	private static void reload() {
		var generation = epoch.incrementAndGet();
		worker.post(() -> reload(generation, 0));
	}

	private static void reload(int generation, int attempt) {
		if (generation != epoch.get()) return;
		try {
			var config = host.getContentResolver().call(IconLayerStore.URI, "read", null, null);
			// A missing config, or an enabled config with no targets, is thrown as not ready so
			// that the retry path below handles it.
			if (config == null) throw new IllegalStateException("icon config not ready");
			if (config.getBoolean("enabled")
				&& (config.getStringArrayList("targets") == null
				|| config.getStringArrayList("targets").isEmpty()))
				throw new IllegalStateException("icon targets not ready");
			// False means a newer reload cancelled this one, so the old snapshot stays and no
			// listener runs.
			if (!load(host, config, () -> generation != epoch.get())) return;
			Log.i("NcIconAssets", "loaded host=" + host.getPackageName() + " entries="
				+ snapshot.entries.size() + " failures=" + snapshot.failures);
			List<Runnable> callbacks;
			// Copying under the lock lets callbacks run without the lock and add or remove
			// listeners without breaking the loop.
			synchronized (IconAssets.class) {
				callbacks = List.copyOf(listeners);
			}
			// A listener that throws does not stop the ones after it.
			for (var callback : callbacks) try {
				callback.run();
			} catch (RuntimeException ignored) {}
		} catch (Exception error) {
			// Retries wait 250L << attempt: 250, 500, 1000, 2000 and 4000 ms for attempts 0 to 4,
			// so a failing reload runs at most six times.
			Log.w("NcIconAssets", "reload failed attempt=" + attempt, error);
			// Retry with exponential backoff while this reload is still the latest one
			if (generation == epoch.get() && attempt < 5)
				worker.postDelayed(
					() -> reload(generation, attempt + 1), 250L << attempt);
		}
	}

	/**
	 * Builds everything in local collections and checks cancelled before each target and again
	 * before publishing, so a cancelled run leaves the previous snapshot in place.
	 */
	static boolean load(Context context, Bundle config, BooleanSupplier cancelled) {
		var generation = config.getString("generation", "");
		var demo = config.getInt("mode");
		var entries = new HashMap<String, Entry>();
		var generated = new HashSet<String>();
		var failures = 0;
		long bytes = 0;
		if (config.getBoolean("enabled")) {
			var policies = IconPolicy.parse(config.getString("policies", "{}"));
			var original = new HashSet<>(config.getStringArrayList("originals") == null
				? List.<String>of() : config.getStringArrayList("originals"));
			var iconPacks = new HashSet<>(config.getStringArrayList("packages") == null
				? List.<String>of() : config.getStringArrayList("packages"));
			for (var name : config.getStringArrayList("targets") == null
				? List.<String>of() : config.getStringArrayList("targets")) {
				if (cancelled.getAsBoolean()) return false;
				// Lines below change the policy object, which belongs to the map parsed for this
				// load only.
				var policy = policies.getOrDefault(name, new IconPolicy());
				// Forcing color 3 must happen before the generated check, so a package in
				// originals is never added to the generated set.
				if (original.contains(name)) policy.color = 3;
				if (policy.color == 2) generated.add(name);
				// With notifications off, code 2 makes resolve build no notification bitmap.
				if (!config.getBoolean("notifications")) policy.notification = 2;
				try {
					// Only packages in the packages list get the generation; an empty string turns
					// off resolve's library branch.
					var entry = resolve(context, name, policy, iconPacks.contains(name) ? generation : "", 256, false);
					if (entry == null) continue;
					long entryBytes = 0;
					for (var bitmap : new Bitmap[]{
						entry.background, entry.foreground, entry.mono, entry.notification
					}) if (bitmap != null) entryBytes += bitmap.getAllocationByteCount();
					// Entries beyond the 96 MiB bitmap budget count as failures
					if (bytes + entryBytes > 96L << 20) failures++;
					else {
						entries.put(name, entry);
						bytes += entryBytes;
					}
				} catch (Exception error) {
					// A failing package, such as one that is not installed, is counted and the
					// loop goes on.
					failures++;
					Log.w("NcIconAssets", "asset failed: " + name);
				}
			}
		}
		if (cancelled.getAsBoolean()) return false;
		// The demo mode falls back to 0 when outside 0 to 2.
		snapshot = new Snapshot(Map.copyOf(entries), generation, failures,
			demo >= 0 && demo <= 2 ? demo : 0,
			Set.copyOf(generated));
		// Set after the snapshot write, so a thread that sees ready as true also sees this
		// snapshot.
		ready = true;
		return true;
	}

	static Snapshot snapshot() { return snapshot; }

	/**
	 * Returns null unless the entry's color layers replace the app's own.
	 */
	public static Drawable colored(Context context, String packageName) {
		var entry = snapshot.entries.get(packageName);
		if (entry == null || !entry.colorChanged || entry.nativeColor) return null;
		return new ImportedIcon(context.getResources(), entry.background, entry.foreground, entry.mono);
	}

	static Drawable desktop(Context context, String packageName, Drawable icon) {
		// Read once so the entry and the demo mode come from the same snapshot.
		var current = snapshot;
		var entry = current.entries.get(packageName);
		if (entry != null && (entry.colorChanged || entry.monoChanged)) {
			if (!entry.nativeColor)
				return new ImportedIcon(context.getResources(), entry.background, entry.foreground,
					entry.mono);
			// Keeps the app's own colors but swaps the monochrome layer, using the original one
			// when the entry has none. Only exactly AdaptiveIconDrawable passes, not a subclass.
			if (icon != null && icon.getClass() == AdaptiveIconDrawable.class && entry.monoChanged) {
				var original = (AdaptiveIconDrawable) icon;
				return new AdaptiveIconDrawable(original.getBackground(), original.getForeground(),
					entry.mono != null ? drawable(context, entry.mono) : original.getMonochrome());
			}
		}
		if ("dev.local.nativecomplements.lab".equals(packageName) && current.demo != 0)
			return new LayeredTestIcon(context.getResources(), current.demo);
		return null;
	}

	public static Drawable notification(Context context, String packageName) {
		var entry = snapshot.entries.get(packageName);
		return entry == null || entry.notification == null ? null
			: drawable(context, entry.notification);
	}

	/**
	 * FILL stretches the bitmap to the drawable's bounds and filtering smooths the scaling.
	 */
	private static BitmapDrawable drawable(Context context, Bitmap bitmap) {
		var drawable = new BitmapDrawable(context.getResources(), bitmap);
		drawable.setGravity(Gravity.FILL);
		drawable.setFilterBitmap(true);
		return drawable;
	}

	/**
	 * Policy codes as used here: color 0 library, 1 custom, 2 generated, 3 forced original; for
	 * monochrome and notification, 0 derives, 1 uses a custom image and 2 is not handled. Returns
	 * null when nothing would change.
	 */
	static Entry resolve(Context context, String packageName, IconPolicy policy,
		String generation, int size, boolean system) throws Exception {
		var app = context.getPackageManager().getApplicationInfo(packageName, 0);
		var original = context.getPackageManager().getApplicationIcon(app);
		// Skips all rendering when nothing can be changed.
		if (policy.color == 3 && policy.monochrome == 2
			&& policy.notification == 2) return null;
		boolean library = policy.color == 0 && !generation.isEmpty();
		boolean generated = policy.color == 2
			&& !policy.generatedBackground.isEmpty() && !policy.generatedForeground.isEmpty();
		if (!library && !generated && policy.color != 1
			&& policy.monochrome != 1 && policy.notification == 2)
			return null;
		Bitmap background;
		Bitmap foreground;
		Bitmap nativeMono = null;
		// Adaptive icons keep their own layers; any other icon becomes the foreground over
		// IconImages.solid(0, 1).
		if (original instanceof AdaptiveIconDrawable adaptive) {
			background = IconImages.render(adaptive.getBackground(), size);
			foreground = IconImages.render(adaptive.getForeground(), size);
			if (adaptive.getMonochrome() != null)
				nativeMono = IconImages.render(adaptive.getMonochrome(), size);
		} else {
			background = IconImages.solid(0, 1);
			foreground = IconImages.render(original, size);
		}
		boolean natural = true;
		boolean colorChanged = false;
		// Custom layers apply only when both decode; otherwise the original layers stay and
		// colorChanged stays false.
		if (policy.color == 1) {
			var bg = custom(context, policy.background, size, system);
			var fg = custom(context, policy.foreground, size, system);
			if (bg != null && fg != null) {
				background = bg;
				foreground = fg;
				colorChanged = true;
				natural = false;
			}
		} else if (library) try {
			var bg = library(context, generation, packageName, 0, size, system);
			foreground = library(context, generation, packageName, 1, size, system);
			background = bg;
			colorChanged = true;
			natural = false;
		} catch (FileNotFoundException ignored) {
		} else if (generated) {
			var bg = custom(context, policy.generatedBackground, size, system);
			var fg = custom(context, policy.generatedForeground, size, system);
			if (bg != null && fg != null) {
				background = bg;
				foreground = fg;
				colorChanged = true;
				natural = false;
			}
		}
		Bitmap mono = nativeMono;
		boolean monoChanged = false;
		// A missing custom image keeps the native mono and leaves monoChanged false.
		if (policy.monochrome == 1) {
			var image = custom(context, policy.monoImage, size, system);
			if (image != null) {
				mono = IconImages.monochrome(image, false);
				monoChanged = mono != null;
			}
		} else if (policy.monochrome == 0 && !natural) {
			var image = IconImages.monochrome(foreground, false);
			if (image != null) mono = image;
			monoChanged = mono != null;
		}
		Bitmap notification = null;
		if (policy.notification == 1) {
			var image = custom(context, policy.notificationImage, size, system);
			notification = image == null ? null : IconImages.monochrome(image, true);
		} else if (policy.notification == 0) {
			// With natural colors the native monochrome layer is preferred; otherwise the current
			// foreground is used.
			var source = natural && nativeMono != null ? nativeMono : foreground;
			notification = IconImages.monochrome(source, true);
		}
		if (policy.color == 3 && !(original instanceof AdaptiveIconDrawable))
			monoChanged = false;
		// The background is compacted before storing.
		return colorChanged || monoChanged || notification != null
			? new Entry(IconImages.compactSolid(background), foreground, mono, notification,
			colorChanged, monoChanged, natural)
			: null;
	}

	/**
	 * Returns null for an empty asset name or a missing file; direct reads the override file,
	 * otherwise the provider path custom/<asset>.png.
	 */
	private static Bitmap custom(Context context, String asset, int size, boolean direct)
		throws Exception {
		if (IconPolicy.asset(asset).isEmpty()) return null;
		var uri = direct ? Uri.fromFile(IconOverrides.image(context, asset))
			: IconLayerStore.URI.buildUpon().path("custom/" + asset + ".png").build();
		try {
			return decode(context, uri, size);
		} catch (FileNotFoundException ignored) {
			return null;
		}
	}

	/**
	 * Layer 0 is the background and 1 the foreground; FileNotFoundException reaches the caller.
	 */
	private static Bitmap library(Context context, String generation, String packageName, int layer, int size,
		boolean direct) throws Exception {
		var uri = direct ? Uri.fromFile(new File(new File(IconLibrary.generation(context, generation),
			packageName), layer + ".png"))
			: IconLayerStore.URI.buildUpon().path("layers/" + generation + "/" + packageName
			+ "/" + layer + ".png").build();
		return decode(context, uri, size);
	}

	/**
	 * Opens the stream twice because the bounds pass consumes it.
	 */
	private static Bitmap decode(Context context, Uri uri, int max) throws Exception {
		var bounds = new BitmapFactory.Options();
		bounds.inJustDecodeBounds = true;
		try (var input = context.getContentResolver().openInputStream(uri)) {
			BitmapFactory.decodeStream(input, null, bounds);
		}
		// Rejects empty or over 2048 px images before allocating pixels.
		if (bounds.outWidth < 1 || bounds.outHeight < 1
			|| bounds.outWidth > 2048 || bounds.outHeight > 2048)
			throw new IOException("image bounds");
		bounds.inSampleSize = 1;
		// Example: 1000 px with max 256 gives 1000/2 = 500, so sample 2; then 1000/4 = 250 < 256
		// stops, decoding about 500 px.
		while (Math.max(bounds.outWidth, bounds.outHeight) / (bounds.inSampleSize * 2) >= max)
			bounds.inSampleSize *= 2;
		bounds.inJustDecodeBounds = false;
		bounds.inPreferredConfig = Bitmap.Config.ARGB_8888;
		try (var input = context.getContentResolver().openInputStream(uri)) {
			var source = BitmapFactory.decodeStream(input, null, bounds);
			if (source == null) throw new IOException("image decode");
			int largest = Math.max(source.getWidth(), source.getHeight());
			if (largest <= max) return source;
			// Keeps the aspect ratio: 500x250 with max 256 becomes 256x128.
			var scaled = Bitmap.createScaledBitmap(source,
				Math.max(1, Math.round((float) source.getWidth() * max / (float) largest)),
				Math.max(1, Math.round((float) source.getHeight() * max / (float) largest)), true);
			// Recycles the source only when a new bitmap was returned.
			if (scaled != source) source.recycle();
			return scaled;
		}
	}

	/**
	 * algorithms holds the packages whose color policy was generated.
	 */
	record Snapshot(Map<String, Entry> entries, String generation, int failures,
	                int demo, Set<String> algorithms) {}

	/**
	 * nativeColor is true when the app's own color layers were kept.
	 */
	public record Entry(Bitmap background, Bitmap foreground, Bitmap mono,
	                    Bitmap notification, boolean colorChanged, boolean monoChanged, boolean nativeColor) {}
}
