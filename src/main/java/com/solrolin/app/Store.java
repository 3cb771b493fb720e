/*
 * Wraps the app's private preferences file and keeps captured payment rows as a JSON array under
 * payments, newest first. add inserts a row unless its event_id is already stored. sent marks one
 * row as delivered and prunes older delivered rows. schedule registers the SyncJob runs that
 * upload them. The row methods are synchronized on the class so their read-modify-write cycles do
 * not overlap.
 */
package com.solrolin.app;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

final class Store {
  static final String ORIGIN = "https://payments-app.example";
  static SharedPreferences prefs(Context c) { return c.getSharedPreferences("solrolin", Context.MODE_PRIVATE); }

  /**
   * Returns the lowercase hex SHA-256 of the UTF-8 bytes, always 64 characters.
   */
  static String hash(String value) throws Exception {
    byte[] bytes = MessageDigest.getInstance("SHA-256").digest(value.getBytes(StandardCharsets.UTF_8));
    StringBuilder out = new StringBuilder();
    for (byte b : bytes) out.append(String.format("%02x", b));
    return out.toString();
  }

  synchronized static JSONArray rows(Context c) {
    try { return new JSONArray(prefs(c).getString("payments", "[]")); } catch (Exception e) { return new JSONArray(); }
  }

  synchronized static void add(Context c, JSONObject row) {
    try {
      JSONArray old = rows(c), updated = new JSONArray();
      // A row without event_id makes getString throw, and the catch below drops it silently.
      for (int i = 0; i < old.length(); i++) if (old.getJSONObject(i).optString("event_id").equals(row.getString("event_id"))) return;
      updated.put(row);
      for (int i = 0; i < old.length(); i++) updated.put(old.get(i));
      prefs(c).edit().putString("payments", updated.toString()).commit();
    } catch (Exception ignored) {}
  }

  synchronized static void sent(Context c, String id) {
    JSONArray old = rows(c), kept = new JSONArray();
    int sentToday = 0;
    try {
      for (int i = 0; i < old.length(); i++) {
        JSONObject row = old.getJSONObject(i);
        if (row.optString("event_id").equals(id)) row.put("sent", true);
        // Both dates are formatted as calendar days in the America/Lima zone, so today means the
        // same local date there.
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        day.setTimeZone(TimeZone.getTimeZone("America/Lima"));
        boolean today = day.format(new Date()).equals(day.format(new Date(row.optLong("occurred_at"))));
        boolean oldSent = row.optBoolean("sent") && !today;
        // Unsent rows and rows from today are kept. Sent rows from earlier days are kept only up
        // to the first 100 in list order, because sentToday only increments for those.
        if (!oldSent || sentToday++ < 100) kept.put(row);
      }
      prefs(c).edit().putString("payments", kept.toString()).commit();
    } catch (Exception ignored) {}
  }

  static void schedule(Context c) {
    JobScheduler scheduler = c.getSystemService(JobScheduler.class);
    // Each job is scheduled only when not already pending, so repeated calls do not reset its
    // timing. Job 82 repeats every 15 minutes. Job 81 runs once after at least one second, with
    // 30-second exponential backoff.
    if (scheduler.getPendingJob(82) == null) scheduler.schedule(new JobInfo.Builder(82, new ComponentName(c, SyncJob.class)).setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY).setPersisted(true).setPeriodic(15 * 60_000).build());
    if (scheduler.getPendingJob(81) == null) scheduler.schedule(new JobInfo.Builder(81, new ComponentName(c, SyncJob.class)).setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY).setPersisted(true).setMinimumLatency(1000).setBackoffCriteria(30_000, JobInfo.BACKOFF_POLICY_EXPONENTIAL).build());
  }
}
