/*
 * Moves the reader toggles and bank choice between SharedPreferences and the JSON shape exchanged
 * with the server. apply validates and writes a settings object, and can mark it pending and bump
 * readingRevision; snapshot reads it back in the same shape. While readingPending is set, remote
 * settings passed to acceptRemote only serve as an acknowledgment, clearing the flag once they
 * echo the local values exactly. Otherwise they overwrite local ones. Methods that touch
 * preferences are synchronized on the class so reads, comparisons and commits do not interleave.
 */
package com.solrolin.app;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONObject;

final class ReadingSettings {
  /**
   * Preference keys differ from the JSON names, for example prexpe feeds prexEnabled. Only yape
   * defaults to true, and customEnabled is parsed from the stored array string.
   */
  static synchronized JSONObject snapshot(Context context) throws Exception {
    return new JSONObject()
      .put("yapeEnabled", Store.prefs(context).getBoolean("yape", true))
      .put("plinEnabled", Store.prefs(context).getBoolean("plin", false))
      .put("walletEnabled", Store.prefs(context).getBoolean("wallet", false))
      .put("whatsappEnabled", Store.prefs(context).getBoolean("whatsapp", false))
      .put("lemonEnabled", Store.prefs(context).getBoolean("lemon", false))
      .put("prexEnabled", Store.prefs(context).getBoolean("prexpe", false))
      .put("sipEnabled", Store.prefs(context).getBoolean("sip", false))
      .put("agoraEnabled", Store.prefs(context).getBoolean("agora", false))
      .put("binanceEnabled", Store.prefs(context).getBoolean("binance", false))
      .put("customEnabled", new JSONArray(Store.prefs(context).getString("customReaders", "[]")))
      .put("plinBank", Store.prefs(context).getString("plinBank", ""));
  }
  /**
   * Mutates its argument: the five newer reader fields default to false when absent. Then all nine
   * flags must be real Booleans, and plinBank must be a String that is empty or accepted by
   * PlinBanks.valid.
   */
  static void validate(JSONObject settings) throws Exception {
    for (String field : new String[]{"lemonEnabled", "prexEnabled", "sipEnabled", "agoraEnabled", "binanceEnabled"}) if (!settings.has(field)) settings.put(field, false);
    for (String field : new String[]{"yapeEnabled", "plinEnabled", "walletEnabled", "whatsappEnabled", "lemonEnabled", "prexEnabled", "sipEnabled", "agoraEnabled", "binanceEnabled"}) if (!(settings.opt(field) instanceof Boolean)) throw new Exception("Preferencia inválida");
    if (!(settings.opt("plinBank") instanceof String)) throw new Exception("Banco inválido");
    String bank = settings.getString("plinBank");
    if (!bank.isEmpty() && !PlinBanks.valid(bank)) throw new Exception("Banco inválido");
  }
  static synchronized void apply(Context context, JSONObject settings, boolean pending) throws Exception {
    validate(settings);
    // Missing custom readers mean none; any other non-array value is rejected before anything is
    // written.
    if (!settings.has("customEnabled")) settings.put("customEnabled", new JSONArray());
    if (!(settings.opt("customEnabled") instanceof JSONArray)) throw new Exception("Lectores personalizados inválidos");
    // voice is true when at least one built-in reader is on or the custom list is non-empty.
    SharedPreferences.Editor editor = Store.prefs(context).edit()
      .putBoolean("yape", settings.getBoolean("yapeEnabled"))
      .putBoolean("plin", settings.getBoolean("plinEnabled"))
      .putBoolean("wallet", settings.getBoolean("walletEnabled"))
      .putBoolean("whatsapp", settings.getBoolean("whatsappEnabled"))
      .putBoolean("lemon", settings.getBoolean("lemonEnabled"))
      .putBoolean("prexpe", settings.getBoolean("prexEnabled"))
      .putBoolean("sip", settings.getBoolean("sipEnabled"))
      .putBoolean("agora", settings.getBoolean("agoraEnabled"))
      .putBoolean("binance", settings.getBoolean("binanceEnabled"))
      .putString("customReaders", settings.getJSONArray("customEnabled").toString())
      .putBoolean("voice", settings.getJSONArray("customEnabled").length() > 0 || settings.getBoolean("sipEnabled") || settings.getBoolean("agoraEnabled") || settings.getBoolean("binanceEnabled") || settings.getBoolean("lemonEnabled") || settings.getBoolean("prexEnabled") || settings.getBoolean("yapeEnabled") || settings.getBoolean("plinEnabled") || settings.getBoolean("walletEnabled") || settings.getBoolean("whatsappEnabled"))
      .putString("plinBank", settings.getString("plinBank"));
    // Local edits set pending so the next heartbeat uploads them, and revision 4 becomes 5.
    if (pending) editor.putBoolean("readingPending", true)
      .putLong("readingRevision", Store.prefs(context).getLong("readingRevision", 0) + 1);
    // commit is synchronous, so a failed write surfaces as an exception.
    if (!editor.commit()) throw new Exception("No se pudo guardar en el celular");
  }
  static synchronized boolean acknowledge(Context context, JSONObject settings) throws Exception {
    JSONObject current = snapshot(context);
    // Custom lists compare by JSON text, so the same readers in another order count as a mismatch
    // and leave the flag set.
    if (!current.getJSONArray("customEnabled").toString().equals(settings.optJSONArray("customEnabled") == null ? "[]" : settings.optJSONArray("customEnabled").toString())) return false;
    // A field missing from the payload gives null and fails the comparison; Boolean and String
    // values compare by value.
    for (String field : new String[]{"yapeEnabled", "plinEnabled", "walletEnabled", "whatsappEnabled", "lemonEnabled", "prexEnabled", "sipEnabled", "agoraEnabled", "binanceEnabled", "plinBank"}) if (!current.get(field).equals(settings.opt(field))) return false;
    return Store.prefs(context).edit().putBoolean("readingPending", false).commit();
  }
  static synchronized void acceptRemote(Context context, JSONObject settings) throws Exception {
    // A pending local change wins: the remote payload is only checked as an echo and is never
    // written.
    if (Store.prefs(context).getBoolean("readingPending", false)) acknowledge(context, settings);
    else {
      // A payload without plinBank keeps the local lemon, prex, SIP, Agora, Binance and bank values.
      // Otherwise validate would reset those readers to false.
      if (!settings.has("plinBank")) settings.put("lemonEnabled", Store.prefs(context).getBoolean("lemon", false))
        .put("prexEnabled", Store.prefs(context).getBoolean("prexpe", false))
        .put("sipEnabled", Store.prefs(context).getBoolean("sip", false))
        .put("agoraEnabled", Store.prefs(context).getBoolean("agora", false))
        .put("binanceEnabled", Store.prefs(context).getBoolean("binance", false))
        .put("plinBank", Store.prefs(context).getString("plinBank", ""));
      apply(context, settings, false);
    }
  }
}
