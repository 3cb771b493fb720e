/*
 * Looks up an active custom reader rule for a package in the policy data and builds its
 * announcement. A rule applies only when the policy is not blocked, not expired unless unlimited,
 * and bound to the stored "account", and only when the rule's "id" is listed in the
 * "customReaders" preference array.
 */
package com.solrolin.app;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONObject;

final class CustomReaders {
    static JSONObject rule(Context context, String packageName) {
        try {
            JSONObject data = ReaderPolicy.data(context);
            // A missing "until" means no expiry; any JSON error falls through to the catch and
            // yields null.
            if (data.optBoolean("blocked", false)
                    || (!data.optBoolean("unlimited", false) && data.has("until")
                    && data.optLong("until") <= System.currentTimeMillis())
                    || !data.optString("account", "")
                    .equals(Store.prefs(context).getString("account", ""))) return null;
            JSONArray customs = data.optJSONArray("customs");
            JSONArray active = new JSONArray(Store.prefs(context).getString("customReaders", "[]"));
            if (customs == null) return null;
            for (int i = 0; i < customs.length(); i++) {
                JSONObject custom = customs.getJSONObject(i);
                if (!custom.optString("pkg").equals(packageName)) continue;
                for (int j = 0; j < active.length(); j++) {
                    // The first matching entry in customs order is returned.
                    if (active.getString(j).equals(custom.optString("id"))) return custom;
                }
            }
        } catch (Exception ignored) {
        }
        return null;
    }

    static String announcement(JSONObject reader, PaymentParser.Payment payment) {
        // A missing template falls back to the default containing every placeholder, and a missing
        // name leaves {app} empty.
        return CustomReaderAnnouncement.message(reader.optString("template",
                        "Pago recibido de {app}. {nombre}. {monto} {moneda}."),
                reader.optString("name"), payment);
    }
}
