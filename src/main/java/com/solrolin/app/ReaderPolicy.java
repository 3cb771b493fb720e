/*
 * Keeps a server-issued reader policy as JSON in preferences and decides whether a notification
 * source may be read. sourceAllowed maps a package name to a setting key through key. It then
 * checks the policy through allowed, or for unmapped packages defers to CustomReaders.rule. apply
 * stores a policy received during sync unless it is an older revision for the same account.
 */
package com.solrolin.app;

import android.content.Context;

import org.json.JSONObject;

final class ReaderPolicy {
  static JSONObject data(Context context) {
    try { return new JSONObject(Store.prefs(context).getString("readerPolicy", "{}")); }
    catch (Exception ignored) { return new JSONObject(); }
  }
  /**
   * A stored policy of {} allows every key. A past until without unlimited gives false, readers
   * {"plinEnabled":false} denies only that key, and keys missing from readers stay allowed.
   */
  static boolean allowed(Context context, String key) {
    JSONObject policy = data(context);
    if (policy.optBoolean("blocked") || (!policy.optBoolean("unlimited") && policy.has("until") && policy.optLong("until") <= System.currentTimeMillis())) return false;
    if (policy.has("account") && !policy.optString("account").equals(Store.prefs(context).getString("account", ""))) return false;
    return policy.optBoolean("unlimited") || policy.optJSONObject("readers") == null || policy.optJSONObject("readers").optBoolean(key, true);
  }
  static String key(String packageName) { return switch (packageName) {
    case "com.bcp.innovacxion.yapeapp" -> "yapeEnabled";
    case "pe.com.scotiabank.blpm.android.client", "pe.com.interbank.mobilebanking", "com.bbva.nxt_peru" -> "plinEnabled";
    case "com.whatsapp", "com.whatsapp.w4b" -> "whatsappEnabled";
    case "com.applemoncash" -> "lemonEnabled";
    case "air.PrexPeru" -> "prexEnabled";
    case "pe.solera.tarjetaoh" -> "sipEnabled";
    case "pe.indigital.tunki.user" -> "agoraEnabled";
    case "com.binance.dev" -> "binanceEnabled";
    case "com.google.android.apps.walletnfcrel" -> "walletEnabled";
    default -> "";
  }; }
  static boolean sourceAllowed(Context context, String packageName) {
    String key = key(packageName);
    return key.isEmpty() ? CustomReaders.rule(context, packageName) != null : allowed(context, key);
  }
  static synchronized void apply(Context context, JSONObject policy) {
    JSONObject current = data(context);
    // A missing revision counts as 0, equal revisions overwrite, and a different account always
    // replaces the stored policy.
    if (current.optString("account").equals(policy.optString("account")) && current.optLong("revision") > policy.optLong("revision")) return;
    Store.prefs(context).edit().putString("readerPolicy", policy.toString()).apply();
  }
}
