package com.evvimex.ojokolokolo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

/** Downloads a URL to a file over HTTP, following redirects and reporting progress. */
public final class DownloadUtils {
  public interface ProgressListener {
    void onTotalBytes(long totalBytes);

    /** Returns true to cancel the download. */
    boolean onProgress(long progressBytes);

    /** Bytes between two progress reports. */
    int getChunkSize();
  }

  private DownloadUtils() {
  }

  /**
   * Writes to a temporary file that is renamed on success, so an existing target is always a whole
   * download. Returns false when the listener cancelled it. A response whose content type is
   * unacceptable, such as an HTML error page, fails with an IOException.
   */
  public static boolean download(String fromUri, File target, String acceptHeader,
      Collection<String> unacceptableMimeTypes, ProgressListener listener) throws IOException {
    HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
    connection.setInstanceFollowRedirects(true);
    if (acceptHeader != null) connection.setRequestProperty("Accept", acceptHeader);
    try {
      int code = connection.getResponseCode();
      if (code / 100 != 2) throw new IOException("HTTP " + code + " for " + fromUri);
      String type = connection.getContentType();
      String mime = type == null ? "" : type.split(";")[0].trim().toLowerCase();
      if (unacceptableMimeTypes != null && unacceptableMimeTypes.contains(mime)) {
        throw new IOException("Unacceptable content type " + mime + " for " + fromUri);
      }
      if (listener != null) listener.onTotalBytes(connection.getContentLength());
      File temp = new File(target.getPath() + ".part");
      InputStream in = connection.getInputStream();
      OutputStream out = new FileOutputStream(temp);
      boolean cancelled = false;
      try {
        byte[] buffer = new byte[8192];
        long total = 0;
        long reported = 0;
        int chunk = listener == null ? Integer.MAX_VALUE : Math.max(1, listener.getChunkSize());
        for (int n; !cancelled && (n = in.read(buffer)) != -1; ) {
          out.write(buffer, 0, n);
          total += n;
          if (listener != null && total - reported >= chunk) {
            reported = total;
            cancelled = listener.onProgress(total);
          }
        }
        if (!cancelled && listener != null && reported != total) cancelled = listener.onProgress(total);
      } finally {
        out.close();
        in.close();
      }
      if (cancelled) {
        temp.delete();
        return false;
      }
      if (!temp.renameTo(target)) throw new IOException("Cannot write " + target);
      return true;
    } finally {
      connection.disconnect();
    }
  }
}
