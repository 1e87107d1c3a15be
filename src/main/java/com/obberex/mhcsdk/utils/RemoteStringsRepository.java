/*
 * Keeps one shared repository that fetches localized strings from the server on a single
 * background thread and hands them to LocalizedStrings. initAsync clears the ready flag and queues
 * a fetch. When the fetch ends, whether it succeeded or not, markReady sets the flag and runs the
 * queued listeners on that background thread. Listeners added after that run at once on the
 * caller's thread.
 */
package com.obberex.mhcsdk.utils;

import android.util.Log;

import com.obberex.mhcsdk.NameValuePair;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

public class RemoteStringsRepository {
  private static final String TAG = "RemoteStringsRepository";

  private static volatile RemoteStringsRepository INSTANCE;
  /**
   * Double-checked locking on the volatile field creates a single instance, and each call
   * overwrites preAuth, so the last caller decides which API the next fetch uses.
   */
  public static RemoteStringsRepository get(boolean preAuth) {
    if (INSTANCE == null) {
      synchronized (RemoteStringsRepository.class) {
        if (INSTANCE == null) INSTANCE = new RemoteStringsRepository();
      }
    }
    INSTANCE.preAuth = preAuth; // reflect what caller asked this time
    return INSTANCE;
  }

  private final AtomicBoolean ready = new AtomicBoolean(false);
  private final CopyOnWriteArrayList<Runnable> readyListeners = new CopyOnWriteArrayList<>();

  private final ExecutorService io = Executors.newSingleThreadExecutor();

  private boolean preAuth; // selects which API the strings are fetched from

  private RemoteStringsRepository() {}

  public boolean isReady() { return ready.get(); }

  public void addOnReadyListener(Runnable r) {
    // Sharing this lock with markReady means a listener is either queued before the flag flips or
    // run directly, never lost in between.
    synchronized (readyListeners) {
      if (!isReady()) { readyListeners.add(r); return; }
    }
    r.run();
  }

  private void markReady() {
    List<Runnable> pending;
    synchronized (readyListeners) {
      ready.set(true);
      pending = new ArrayList<>(readyListeners);
      readyListeners.clear();
    }
    for (Runnable r : pending) r.run();
  }

  public void initAsync() {
    // The fetch is skipped only when the repository is ready and strings are loaded; otherwise
    // listeners added meanwhile wait for the new fetch.
    if (ready.get() && LocalizedStrings.hasLocalizedStrings()) return;
    ready.set(false);
    io.execute(() -> {
      try { getLocalizedStrings(preAuth); } catch (Exception ignore) {}
      finally { markReady(); }
    });
  }

  private void getLocalizedStrings(boolean preAuthFlag) {
    try {
      String defaultApiURL = Utils.getUrlForLoginServerApi("getLocalizedStrings/");
      String apiURL = !preAuth ?
        Utils.getUrlForApi("getLocalizedStrings/") : defaultApiURL;
      List<NameValuePair> params = new ArrayList<>();
      params.add(new NameValuePair("preAuth", String.valueOf(preAuthFlag)));

      JSONObject result = Utils.getAPIResult(apiURL, params);
      // Throws when status is missing; the catch below logs it and no strings are loaded.
      result.getString("status");
      if (result.has("data")) {
        JSONObject data = result.getJSONObject("data");
        if (data.has("strings")) {
          JSONObject strings = data.getJSONObject("strings");
          LocalizedStrings.loadStrings(strings);
        }
      }
    } catch (Exception e) {
      Log.e(TAG, "Exception getting localized strings: " + e);
    }
  }
}
