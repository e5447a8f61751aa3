package com.evvimex.ojokolokolo;

import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Looks up a live stream's status on the page that a SHOUTcast-style server publishes beside it,
 * /7.html: one line "current listeners,status,peak,max,unique listeners,bitrate,title". A page
 * that cannot be fetched is a failure; one that is fetched but cannot be parsed is "bad HTML".
 */
public class RemoteInfoTask extends TrackInfoTask<String> {
  /** Receives the stream's metadata on the main thread; success is false for an unusable page. */
  public interface TaskHandler {
    void taskComplete(boolean success, String title, String artist, String album, String year,
        String genre, String comment, TrackMetadata trackMetadata);
  }

  /** Receives the stream's metadata, or the error and null. */
  public interface Callback {
    void run(Exception error, TrackMetadata metadata);
  }

  /** Receives the stream's metadata, or the stream's url with one of the ERROR codes. */
  public interface FetchCallback {
    void onMetadataFetched(TrackMetadata metadata);

    void onFetchError(String url, int errorCode);
  }

  /** The status page was fetched but could not be parsed. */
  public static final int ERROR_BAD_HTML = -1;
  /** The server could not be reached; this may pass. */
  public static final int ERROR_NETWORK = -2;
  /** The server answered without a status page. */
  public static final int ERROR_HTTP = -3;

  private TrackMetadata metadata;
  private int errorCode = ERROR_NETWORK;
  private String url;
  /** The page was fetched but is no status page. */
  private boolean badHtml;

  public RemoteInfoTask(TaskHandler handler) {
    super(handler);
  }

  public RemoteInfoTask(TaskResultListener listener) {
    super(listener);
  }

  public RemoteInfoTask(FetchCallback callback) {
    super(callback);
  }

  public RemoteInfoTask(Callback callback) {
    super(callback);
  }

  public RemoteInfoTask(TrackInfoCallback callback) {
    super(callback);
  }

  public RemoteInfoTask(TrackInfoTaskListener listener) {
    super(listener);
  }

  @Override
  protected String[] doInBackground(String... urls) {
    url = urls[0];
    String page;
    try {
      page = fetch(statusPage(url));
    } catch (HttpStatusException e) {
      errorCode = ERROR_HTTP;
      return null;
    } catch (IOException | RuntimeException e) {
      return null;
    }
    try {
      metadata = parse(page);
    } catch (IOException e) {
      badHtml = true;
      errorCode = ERROR_BAD_HTML;
    }
    return null;
  }

  /** The status page of the server that serves the stream at url. */
  static String statusPage(String url) {
    Uri uri = Uri.parse(url);
    return uri.getScheme() + "://" + uri.getEncodedAuthority() + "/7.html";
  }

  private static String fetch(String page) throws IOException {
    HttpURLConnection connection = (HttpURLConnection) new URL(page).openConnection();
    // Servers of this kind give the status page only to a browser.
    connection.setRequestProperty("User-Agent", "Mozilla/5.0");
    connection.setConnectTimeout(10000);
    connection.setReadTimeout(10000);
    try {
      if (connection.getResponseCode() != 200) throw new HttpStatusException(connection.getResponseCode());
      InputStream in = connection.getInputStream();
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      byte[] buffer = new byte[4096];
      for (int n; (n = in.read(buffer)) != -1 && bytes.size() < 65536; ) bytes.write(buffer, 0, n);
      in.close();
      return bytes.toString("UTF-8");
    } finally {
      connection.disconnect();
    }
  }

  /** Parses the page's line; the title may itself hold commas. */
  static TrackMetadata parse(String html) throws IOException {
    String[] fields = html.replaceAll("<[^>]*>", "").trim().split(",", 7);
    if (fields.length < 7) throw new IOException("Not a status page");
    try {
      TrackMetadata result = new TrackMetadata();
      result.currentListeners = Integer.parseInt(fields[0].trim());
      result.online = Integer.parseInt(fields[1].trim());
      result.peakListeners = Integer.parseInt(fields[2].trim());
      result.maxListeners = Integer.parseInt(fields[3].trim());
      result.uniqueListeners = Integer.parseInt(fields[4].trim());
      result.bitrate = Integer.parseInt(fields[5].trim());
      result.streamName = fields[6].trim();
      return result;
    } catch (NumberFormatException e) {
      throw new IOException("Not a status page", e);
    }
  }

  private static class HttpStatusException extends IOException {
    HttpStatusException(int code) {
      super("HTTP " + code);
    }
  }

  @Override
  protected void onPostExecute(String[] unused) {
    if (listener instanceof FetchCallback) {
      if (metadata != null) {
        ((FetchCallback) listener).onMetadataFetched(metadata);
      } else {
        ((FetchCallback) listener).onFetchError(url, errorCode);
      }
    } else {
      report(null, metadata, badHtml ? url : null);
    }
  }
}
