/*
 * Stores user-chosen icon images as PNG files in device-protected storage, each named by the
 * SHA-256 hex of its PNG bytes, so the same image is kept once and its name is the 64-hex asset id
 * IconPolicy accepts. importImage reads a picked image, checks its size, decodes it and passes the
 * bitmap to store, which re-encodes it and writes it through a temporary file and a rename. image
 * maps an id back to its file.
 */
package dev.local.sunwindowdemo.features.iconlayers;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.concurrent.atomic.AtomicBoolean;

public final class IconOverrides {
  private IconOverrides() {}

  static File root(Context context) {
    return new File(
        context.createDeviceProtectedStorageContext().getFilesDir(), "icon-overrides");
  }

  /**
   * Ids that asset rejects, anything but 64 lowercase hex digits, throw, so an id cannot form a
   * path outside root.
   */
  static File image(Context context, String id) throws FileNotFoundException {
    if (IconPolicy.asset(id).isEmpty()) throw new FileNotFoundException("image id");
    return new File(root(context), id + ".png");
  }

  /**
   * Any format BitmapFactory can decode is accepted and saved as PNG; returns the digest id. The
   * bitmap is recycled even if store throws.
   */
  public static String importImage(Context context, Uri uri) throws Exception {
    var output = new ByteArrayOutputStream();
    try (var input = context.getContentResolver().openInputStream(uri)) {
      if (input == null) throw new IOException("读取图片失败");
      // A fresh flag that is never set, so this read cannot be cancelled.
      IconArchive.copy(input, output, 8L * 1024 * 1024, new AtomicBoolean());
    }
    var bytes = output.toByteArray();
    var options = new BitmapFactory.Options();
    options.inJustDecodeBounds = true;
    BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
    if (options.outWidth < 1 || options.outHeight < 1 || options.outWidth > 2048 || options.outHeight > 2048) {
      throw new IOException("图片尺寸应为 1–2048 像素");
    }
    var raw = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    if (raw == null) throw new IOException("图片解码失败");
    try {
      return store(context, raw);
    } finally {
      raw.recycle();
    }
  }

  /**
   * The 8 MiB limit applies to the re-encoded PNG, which can be larger than the file that was
   * picked.
   */
  static String store(Context context, Bitmap bitmap) throws Exception {
    var output = new ByteArrayOutputStream();
    if (!bitmap.compress(Bitmap.CompressFormat.PNG, 100, output)) {
      throw new IOException("图片转换失败");
    }
    var bytes = output.toByteArray();
    if (bytes.length > 8L * 1024 * 1024) throw new IOException("图片超过 8 MiB");
    var digest = HexFormat.of()
        .formatHex(MessageDigest.getInstance("SHA-256").digest(bytes));
    if (!root(context).isDirectory() && !root(context).mkdirs()) throw new IOException("创建图片目录失败");
    var destination = image(context, digest);
    // The same bytes give the same name, so an existing file already holds this image.
    if (!destination.exists()) {
      var temporary = File.createTempFile("image-", ".png", root(context));
      try {
        Files.write(temporary.toPath(), bytes);
        // If the rename fails but the destination exists, another writer has stored the same
        // bytes, which counts as success.
        if (!temporary.renameTo(destination) && !destination.exists()) {
          throw new IOException("保存图片失败");
        }
      } finally {
        //noinspection ResultOfMethodCallIgnored
        temporary.delete();
      }
    }
    return digest;
  }
}
