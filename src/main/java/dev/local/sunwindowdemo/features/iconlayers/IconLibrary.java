/*
 * Imports two-layer app icons (a 0.png background and a 1.png foreground per package) from a
 * picked ZIP file or document tree into device-protected storage, and tracks which imported set is
 * live. prepare stages the selection as one source.zip in a fresh cache directory and hands it to
 * IconArchive. install then checks each pair, writes it to a pending directory, renames that to a
 * g_ generation directory and records it in the IconLayerStore preferences with a "restore"
 * package set. packages reads a generation's index.json and caches the last one read; acknowledge
 * and remove later retire old generations or the live one. The cache and the generation and
 * restore preference updates are all done under the IconLibrary class lock.
 */
package dev.local.sunwindowdemo.features.iconlayers;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.DocumentsContract;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;

public final class IconLibrary {
  /**
   * Counts from one install: imported is the pairs written, skipped is the incomplete pairs, and
   * failed is the pairs whose read, check or write threw an ordinary IOException.
   */
  public static final class Result {
    public final int imported;
    public final int skipped;
    public final int failed;

    Result(int imported, int skipped, int failed) {
      this.imported = imported;
      this.skipped = skipped;
      this.failed = failed;
    }

    @Override
    public String toString() {
      return "导入 " + imported + " 个 · 跳过 " + skipped + " 个 · 失败 " + failed + " 个";
    }
  }

  /**
   * Memoizes the last index parsed without error; it is replaced together with cachedPackages,
   * under the class lock.
   */
  private static String cachedGeneration = "";
  private static ArrayList<String> cachedPackages = new ArrayList<>();

  private IconLibrary() {}

  /**
   * Device-protected storage keeps the libraries readable before the user first unlocks the
   * device.
   */
  static File root(Context context) {
    return new File(context.createDeviceProtectedStorageContext().getFilesDir(), "icon-libraries");
  }

  /**
   * Accepts exactly "g_" plus 32 lowercase hex digits, the form install builds from a UUID with
   * its dashes removed, so the name cannot point outside root.
   */
  static boolean validGeneration(String value) {
    return value != null && value.matches("g_[a-f0-9]{32}");
  }

  static File generation(Context context, String value) throws IOException {
    if (!validGeneration(value)) throw new IOException("图标库标识无效");
    return new File(root(context), value);
  }

  /**
   * Returns a copy so callers cannot change the cache. The early returns for an oversized index, a
   * parse error or a read error give back an empty or partly filled list and do not cache it, so
   * the next call tries again. Entries that fail validPackage are dropped without notice.
   */
  public static synchronized ArrayList<String> packages(Context context, String generation) {
    // An empty name means no library is set, because callers pass the preference default; a new
    // list is returned and the cache is left alone.
    if (generation.isEmpty()) return new ArrayList<>();
    if (!generation.equals(cachedGeneration)) {
      var items = new ArrayList<String>();
      try {
        var index = new File(generation(context, generation), "index.json");
        // A missing file has length 0 and passes this check, then readString throws and the catch
        // returns the empty list.
        if (index.length() > 3L * 1024 * 1024) return items;
        var array = new JSONArray(Files.readString(index.toPath()));
        if (array.length() > 10000) return items;
        for (var index2 = 0; index2 < array.length(); index2++) {
          var value = array.getString(index2);
          if (IconArchive.validPackage(value)) items.add(value);
        }
      } catch (Exception ignored) {
        return items;
      }
      cachedPackages = items;
      cachedGeneration = generation;
    }
    return new ArrayList<>(cachedPackages);
  }

  /**
   * On success the work directory stays on disk for the returned archive. On failure it is deleted
   * before the error is rethrown.
   */
  public static IconArchive prepare(
      Context context,
      Uri uri,
      boolean directory,
      AtomicBoolean cancelled,
      IconArchive.Progress progress)
      throws IOException {
    // A random directory per call keeps imports apart, and mkdirs also fails if the name already
    // exists.
    File work = new File(context.getCacheDir(), "icon-import-" + UUID.randomUUID());
    if (!work.mkdirs()) throw new IOException("创建导入目录失败");
    try {
      var source = new File(work, "source.zip");
      progress.update(directory ? "读取本地图标目录…" : "读取本地图标 ZIP…", 0, 0);
      if (directory) {
        // Writes only the 0.png and 1.png files of the tree into source.zip, so both modes hand
        // IconArchive the same kind of input. The counts array holds entries visited, bytes copied
        // and images stored.
        try (var output = new ZipOutputStream(new FileOutputStream(source))) {
          copyTree(
              context.getContentResolver(),
              uri,
              DocumentsContract.getTreeDocumentId(uri),
              "",
              output,
              cancelled,
              new long[3],
              0,
              progress);
        }
      } else {
        try (var input = context.getContentResolver().openInputStream(uri);
            var output = new FileOutputStream(source)) {
          if (input == null) throw new IOException("读取所选文件失败");
          IconArchive.copy(input, output, 512L * 1024 * 1024, cancelled);
        }
      }
      progress.update("识别图标和主题…", 0, 0);
      return new IconArchive(work, cancelled);
    } catch (IOException | RuntimeException error) {
      IconArchive.delete(work);
      throw error;
    }
  }

  /**
   * Walks the document tree depth first and shares counts across the whole walk. The limits are
   * depth 12 below the picked root (13 levels), 60000 entries of any kind, 8 MiB per image and 512
   * MiB in total.
   */
  private static void copyTree(
      ContentResolver resolver,
      Uri tree,
      String parent,
      String prefix,
      ZipOutputStream output,
      AtomicBoolean cancelled,
      long[] counts,
      int depth,
      IconArchive.Progress progress)
      throws IOException {
    if (depth > 12) throw new IOException("目录层级过深，请选择图标所在目录");
    try (var cursor =
        resolver.query(
            DocumentsContract.buildChildDocumentsUriUsingTree(tree, parent),
            new String[] {
              DocumentsContract.Document.COLUMN_DOCUMENT_ID,
              DocumentsContract.Document.COLUMN_DISPLAY_NAME,
              DocumentsContract.Document.COLUMN_MIME_TYPE
            },
            null,
            null,
            null)) {
      if (cursor == null) throw new IOException("读取目录失败");
      while (cursor.moveToNext()) {
        IconArchive.check(cancelled);
        if (++counts[0] > 60000) throw new IOException("目录条目过多");
        var documentId = cursor.getString(0);
        var name = cursor.getString(1);
        var mime = cursor.getString(2);
        // The name becomes a ZIP entry path, so names with a slash or that fail safePath are
        // skipped rather than treated as an error.
        if (name == null || name.contains("/") || !IconArchive.safePath(name)) continue;
        var entry = prefix + name;
        if (DocumentsContract.Document.MIME_TYPE_DIR.equals(mime)) {
          copyTree(resolver, tree, documentId, entry + "/", output, cancelled, counts, depth + 1, progress);
        } else if (name.equals("0.png") || name.equals("1.png")) {
          output.putNextEntry(new ZipEntry(entry));
          try (var input = resolver.openInputStream(DocumentsContract.buildDocumentUriUsingTree(tree, documentId))) {
            if (input == null) throw new IOException("读取图像失败");
            // The total is checked only after an image is copied, so the walk can pass 512 MiB by
            // up to one image before it stops.
            counts[1] += IconArchive.copy(input, output, 8L * 1024 * 1024, cancelled);
            if (counts[1] > 512L * 1024 * 1024) {
              throw new IOException("目录超过导入大小限制");
            }
          }
          output.closeEntry();
          // Reports on every twentieth image, at 20, 40 and so on.
          if (++counts[2] % 20 == 0) progress.update("已读取 " + counts[2] + " 张图像…", 0, 0);
        }
      }
    }
  }

  public static Result install(
      Context context,
      IconArchive archive,
      IconArchive.Source source,
      AtomicBoolean cancelled,
      IconArchive.Progress progress)
      throws IOException {
    if (source.pairs.size() > 10000) {
      throw new IOException("单个图标源超过 10000 个应用");
    }
    var name = UUID.randomUUID().toString().replace("-", "");
    var pending = new File(root(context), "pending-" + name);
    // Uses the same random name as pending, so pending-X is published as g_X.
    var generation = generation(context, "g_" + name);
    if (!pending.mkdirs()) throw new IOException("创建图标库失败");
    var packages = new ArrayList<String>();
    var total = 0L;
    var skipped = 0;
    var failed = 0;
    try {
      var current = 0;
      // current also counts skipped and failed pairs, so progress moves once per pair.
      for (var pair : source.pairs) {
        IconArchive.check(cancelled);
        progress.update("校验并导入 " + pair.packageName, current++, source.pairs.size());
        if (!pair.complete()) {
          skipped++;
          continue;
        }
        var target = new File(pending, pair.packageName);
        try {
          var background = archive.image(pair, 0, cancelled);
          var foreground = archive.image(pair, 1, cancelled);
          total += background.length + foreground.length;
          // The size is added before the PNG checks, so rejected images still count toward the 512
          // MiB limit, and passing it ends the whole import.
          if (total > 512L * 1024 * 1024) throw new ImportLimitException();
          validate(background);
          validate(foreground);
          if (!target.mkdirs()) throw new IOException("创建图标目录失败");
          Files.write(new File(target, "0.png").toPath(), background);
          Files.write(new File(target, "1.png").toPath(), foreground);
          packages.add(pair.packageName);
        } catch (ImportLimitException limitError) {
          throw limitError;
        } catch (IOException ignored) {
          failed++;
          IconArchive.delete(target);
        }
      }
      IconArchive.check(cancelled);
      // Nothing has been published and the preferences are untouched; finally removes the pending
      // directory.
      if (packages.isEmpty()) throw new IOException("没有可用的完整双层图标，原图标库已保留");
      var index = new File(pending, "index.json");
      Files.writeString(index.toPath(), new JSONArray(packages).toString(), StandardCharsets.UTF_8);

      synchronized (IconLibrary.class) {
        // The restore set is computed under the same lock that publishes the new generation.
        IconArchive.check(cancelled);
        // After this final cancel check and rename, cancelling no longer has any effect.
        if (!pending.renameTo(generation)) throw new IOException("发布图标库失败");
        // The preferences still name the previous generation here, so the baseline adds its
        // packages to any earlier restore set.
        var baseline = restorePackages(context);
        // commit is synchronous, so a failed write can be seen and the new directory removed while
        // the old preferences stay in effect.
        var committed =
            IconLayerStore.prefs(context)
                .edit()
                .putString("generation", generation.getName())
                .putString("title", source.title)
                .putInt("count", packages.size())
                .putBoolean("enabled", true)
                .putStringSet("restore", baseline)
                .commit();
        if (!committed) {
          IconArchive.delete(generation);
          throw new IOException("保存图标设置失败");
        }
      }
      IconLayerStore.refresh(context);
      progress.update("导入完成", source.pairs.size(), source.pairs.size());
      return new Result(packages.size(), skipped, failed);
    } finally {
      // After a successful rename pending no longer exists, so this only cleans up after a failed
      // or cancelled import.
      IconArchive.delete(pending);
    }
  }

  private static class ImportLimitException extends IOException {
    ImportLimitException() {
      super("图像总量超过导入限制");
    }
  }

  /**
   * Checks the first four bytes of the PNG signature, then decodes bounds only, so a huge image is
   * rejected before a bitmap is allocated; e.g. 4096×10 fails the 2048 limit. A failed bounds
   * decode leaves the width at -1, which is also rejected. The full decode only confirms that the
   * data decodes.
   */
  private static void validate(byte[] bytes) throws IOException {
    if (bytes.length < 8
        || bytes[0] != (byte) 0x89
        || bytes[1] != 'P'
        || bytes[2] != 'N'
        || bytes[3] != 'G') {
      throw new IOException("图像不是 PNG");
    }
    var options = new BitmapFactory.Options();
    options.inJustDecodeBounds = true;
    BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
    if (options.outWidth < 1 || options.outHeight < 1 || options.outWidth > 2048 || options.outHeight > 2048) {
      throw new IOException("图像尺寸应在 1–2048 像素以内");
    }
    options.inJustDecodeBounds = false;
    var image = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
    if (image == null) throw new IOException("PNG 解码失败");
    image.recycle();
  }

  /**
   * A stale call for a generation that is no longer current does nothing. Otherwise it clears the
   * restore set and deletes every other g_ directory; pending- directories fail validGeneration
   * and are kept.
   */
  static synchronized void acknowledge(Context context, String generation) {
    if (!generation.equals(IconLayerStore.prefs(context).getString("generation", ""))) return;
    IconLayerStore.prefs(context).edit().remove("restore").apply();
    var old = root(context).listFiles();
    if (old == null) return;
    for (var directory : old) {
      if (validGeneration(directory.getName()) && !directory.getName().equals(generation)) {
        IconArchive.delete(directory);
      }
    }
  }

  /**
   * The baseline is taken before the generation is removed, so the packages of the library being
   * removed enter the restore set. The library directory stays on disk.
   */
  public static synchronized void remove(Context context) {
    var baseline = restorePackages(context);
    IconLayerStore.prefs(context)
        .edit()
        .remove("generation")
        .remove("title")
        .remove("count")
        .putStringSet("restore", baseline)
        .commit();
    IconLayerStore.refresh(context);
  }

  /**
   * Returns the earlier restore set joined with the current generation's packages. It is copied
   * into a new HashSet because a set from getStringSet must not be changed.
   */
  private static Set<String> restorePackages(Context context) {
    var preferences = IconLayerStore.prefs(context);
    var packages = new HashSet<>(preferences.getStringSet("restore", Collections.emptySet()));
    packages.addAll(packages(context, preferences.getString("generation", "")));
    return packages;
  }
}
