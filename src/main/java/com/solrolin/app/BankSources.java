/*
 * Decides which notification sources are read, using switches stored in shared preferences, and
 * manages the single selected Plin bank id under "plinBank". apps() lists every PlinBanks entry
 * with its install state and whether its id equals the stored choice. selected() answers whether a
 * package's notices should be read. selectId(), select() and reset() write the choice.
 * PlinBanks.IDS, PACKAGES and NAMES are read at the same index, so the three arrays must stay
 * aligned.
 */
package com.solrolin.app;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONObject;

final class BankSources {
    static final String YAPE = "com.bcp.innovacxion.yapeapp";

    static JSONArray apps(Context context) {
        JSONArray apps = new JSONArray();
        for (int i = 0; i < PlinBanks.IDS.length; i++) {
            boolean installed = false;
            try {
                // getApplicationInfo throws when the package is absent, so reaching the next line
                // means it is installed; any exception leaves installed false.
                context.getPackageManager().getApplicationInfo(PlinBanks.PACKAGES[i], 0);
                installed = true;
            } catch (Exception ignored) {
            }
            try {
                // A JSON failure for one entry drops only that entry, so the array can hold fewer
                // items than IDS.
                apps.put(new JSONObject().put("id", PlinBanks.IDS[i])
                        .put("package", PlinBanks.PACKAGES[i])
                        .put("name", PlinBanks.NAMES[i])
                        .put("installed", installed)
                        .put("enabled", PlinBanks.IDS[i].equals(Store.prefs(context).getString("plinBank", ""))));
            } catch (Exception ignored) {
            }
        }
        return apps;
    }

    static boolean selected(Context context, String packageName) {
        if (!ReaderPolicy.sourceAllowed(context, packageName)) return false;
        // An active custom reader rule for the package overrides the built-in switches below, but
        // only after the policy check above has passed.
        if (CustomReaders.rule(context, packageName) != null) return true;
        if ("pe.solera.tarjetaoh".equals(packageName)) {
            return Store.prefs(context).getBoolean("sip", false);
        }
        if ("pe.indigital.tunki.user".equals(packageName)) {
            return Store.prefs(context).getBoolean("agora", false);
        }
        if ("com.binance.dev".equals(packageName)) {
            return Store.prefs(context).getBoolean("binance", false);
        }
        if (YAPE.equals(packageName)) {
            // Unlike every other switch here, "yape" defaults to true, so this source is read
            // until it is explicitly turned off.
            return Store.prefs(context).getBoolean("yape", true);
        }
        if ("com.applemoncash".equals(packageName)) {
            return Store.prefs(context).getBoolean("lemon", false);
        }
        if ("air.PrexPeru".equals(packageName)) {
            return Store.prefs(context).getBoolean("prexpe", false);
        }
        // Any other package is read only when "plin" is on and the stored bank id maps to exactly
        // this package; an empty or unknown id never matches.
        return Store.prefs(context).getBoolean("plin", false)
                && PlinBanks.matches(Store.prefs(context).getString("plinBank", ""), packageName);
    }

    static void selectId(Context context, String id) {
        // An empty id clears the choice, and an unknown id is ignored without any error.
        if (id.isEmpty() || PlinBanks.valid(id)) {
            Store.prefs(context).edit().putString("plinBank", id).apply();
        }
    }

    static void select(Context context, String key, boolean enabled) {
        for (int i = 0; i < PlinBanks.IDS.length; i++) {
            // key may be a package name or a bank id; disabling writes an empty id, which clears
            // the selection even if it belonged to another bank.
            if (PlinBanks.PACKAGES[i].equals(key) || PlinBanks.IDS[i].equals(key)) {
                selectId(context, enabled ? PlinBanks.IDS[i] : "");
                return;
            }
        }
    }

    static void reset(Context context) {
        SharedPreferences.Editor editor = Store.prefs(context).edit();
        // Removals are only queued on the editor, so iterating the getAll() keys is not disturbed
        // by them.
        for (String key : Store.prefs(context).getAll().keySet()) {
            if (key.startsWith("bank:")) editor.remove(key);
        }
        editor.remove("plinBank").putBoolean("plin", false).apply();
    }

    static String label(Context context, String packageName) {
        for (int i = 0; i < PlinBanks.PACKAGES.length; i++) {
            if (PlinBanks.PACKAGES[i].equals(packageName)) return PlinBanks.NAMES[i];
        }
        return "Banco seleccionado";
    }
}
