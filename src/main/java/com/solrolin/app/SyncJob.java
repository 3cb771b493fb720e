/*
 * Uploads a heartbeat, then every unsent stored payment row, with one POST each on a background
 * thread started from onStartJob. The heartbeat response can replace the reader policy and the
 * reading settings, and each successful event post marks its row sent through Store.sent.
 * onStopJob sets stopped, which ends the loop between rows and suppresses jobFinished. Otherwise
 * the thread ends with jobFinished reporting whether to retry.
 */
package com.solrolin.app;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.provider.Settings;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

public class SyncJob extends JobService {
  volatile boolean stopped;

  @Override public boolean onStartJob(JobParameters params) {
    stopped = false;
    new Thread(() -> {
      boolean retry = false;
      try {
      String token = Store.prefs(this).getString("token", "");
      // Without a token nothing can be posted, so the job ends with no retry.
      if (token.isEmpty()) { if (!stopped) jobFinished(params, false); return; }
      JSONArray pending = Store.rows(this), unsent = new JSONArray();
      String services = Settings.Secure.getString(getContentResolver(), "enabled_notification_listeners");
      // permission reports whether the enabled notification listener list names a component of
      // this package.
      JSONObject heartbeat = new JSONObject().put("heartbeat", true).put("permission", services != null && services.contains(getPackageName() + "/"));
      // Pending local settings ride along so the server can echo them back for acknowledgment.
      if (Store.prefs(this).getBoolean("readingPending", false)) heartbeat.put("readingPreferences", ReadingSettings.snapshot(this));
      unsent.put(heartbeat);
      for (int i = 0; i < pending.length(); i++) unsent.put(pending.getJSONObject(i));
      for (int i = 0; i < unsent.length() && !stopped; i++) {
        JSONObject row = unsent.getJSONObject(i);
        if (row.optBoolean("sent")) continue;
        HttpsURLConnection link = (HttpsURLConnection) new URL(Store.ORIGIN + "/api/v1/mobile").openConnection();
        link.setInstanceFollowRedirects(false); link.setRequestMethod("POST"); link.setConnectTimeout(15000); link.setReadTimeout(15000); link.setDoOutput(true);
        link.setRequestProperty("Authorization", "Bearer " + token); link.setRequestProperty("Content-Type", "application/json");
        try {
          link.getOutputStream().write(row.toString().getBytes(StandardCharsets.UTF_8));
          int status = link.getResponseCode();
          if (status < 200 || status >= 300) {
            Store.prefs(this).edit().putString("syncStatus", status == 401 ? "Vinculación vencida: vuelve a conectar este celular" : status == 403 ? "Sin acceso: revisa el plan o la suspensión de tu cuenta" : "No se pudo sincronizar (" + status + ")").apply();
            retry = status >= 500 || status == 429;
            // 400 and 404 skip just this row and leave it unsent for the next run. 401, 403 and
            // other failures stop the run, and only 5xx or 429 request a retry.
            if (status != 400 && status != 404) break;
            continue;
          }
          Store.prefs(this).edit().putString("syncStatus", "Sincronización conectada").apply();
          StringBuilder socketText = new StringBuilder();
          BufferedReader reader = new BufferedReader(new InputStreamReader(link.getInputStream(), StandardCharsets.UTF_8));
          for (String line; (line = reader.readLine()) != null; ) socketText.append(line);
          // A success body that is not JSON throws into the outer catch, which sets the offline
          // status and retries.
          JSONObject socket = new JSONObject(socketText.toString());
          if (row.optBoolean("heartbeat")) {
            if (socket.optJSONObject("readerPolicy") != null) ReaderPolicy.apply(this, socket.optJSONObject("readerPolicy"));
            if (socket.optJSONObject("paymentPreferences") != null) ReadingSettings.acceptRemote(this, socket.optJSONObject("paymentPreferences"));
          }
          // An ignored event while local preferences are still pending ends this run and asks for a retry.
          else if (socket.optBoolean("ignored") && Store.prefs(this).getBoolean("readingPending", false)) { retry = true; break; }
          else Store.sent(this, row.getString("event_id"));
        } finally { link.disconnect(); }
      }
      } catch (Exception ignored) { Store.prefs(this).edit().putString("syncStatus", "Sin conexión al servidor; los pagos quedan guardados en este celular").apply(); retry = true; }
      // When stopped, onStopJob's return value has already asked for rescheduling, so jobFinished
      // is not called.
      if (!stopped) jobFinished(params, retry);
    }).start();
    // true tells the system the work continues on the thread until jobFinished.
    return true;
  }

  @Override public boolean onStopJob(JobParameters params) { stopped = true; return true; }
}
