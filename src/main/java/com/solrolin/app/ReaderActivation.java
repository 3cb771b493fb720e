/*
 * Announces through a Voice whether a reader switch took effect and keeps pending confirmations in
 * preferences. register() stores a "confirm:<key>" flag, speaks the result, and clears the flag
 * only when nothing blocks the reader. pending() re-checks every flagged key and speaks once its
 * blockers are gone. Both methods are static synchronized, so they never run at the same time.
 */
package com.solrolin.app;

import android.content.Context;

final class ReaderActivation {
    interface Voice {
        void say(String text);
    }

    /**
     * Each entry needs a case in pref() and in ReaderActivationText.label(); otherwise it is
     * skipped or spoken without a name.
     */
    final static String[] KEYS = {"yapeEnabled", "plinEnabled", "lemonEnabled",
            "prexEnabled", "walletEnabled", "whatsappEnabled", "sipEnabled",
            "agoraEnabled", "binanceEnabled"};

    static String pref(String key) {
        switch (key) {
            case "yapeEnabled": return "yape";
            case "plinEnabled": return "plin";
            case "lemonEnabled": return "lemon";
            case "prexEnabled": return "prexpe";
            case "walletEnabled": return "wallet";
            case "whatsappEnabled": return "whatsapp";
            case "sipEnabled": return "sip";
            case "agoraEnabled": return "agora";
            case "binanceEnabled": return "binance";
            default: return "";
        }
    }

    /**
     * The policy check comes first, and the remaining reasons follow ReaderActivationText.blocker
     * order; a chosen plin bank is required only for "plinEnabled".
     */
    static String problem(Context context, String key, boolean notifications,
                          boolean connected) {
        if (!ReaderPolicy.allowed(context, key)) {
            return "Este lector no está incluido en tu acceso actual";
        }
        return ReaderActivationText.blocker(notifications,
                !Store.prefs(context).getString("token", "").isEmpty(),
                Store.prefs(context).getBoolean("readingPaused", false),
                !key.equals("plinEnabled")
                        || !Store.prefs(context).getString("plinBank", "").isEmpty(),
                connected);
    }

    static synchronized void register(Context context, String key,
                                      boolean notifications, boolean connected,
                                      Voice voice) {
        if (pref(key).isEmpty()) return;
        boolean enabled = Store.prefs(context).getBoolean(pref(key), false);
        // commit() writes synchronously, so the flag is stored before speaking; it holds the
        // switch state, and true means a confirmation is still owed.
        Store.prefs(context).edit().putBoolean("confirm:" + key, enabled).commit();
        if (!enabled) {
            voice.say("Desactivado lector de " + ReaderActivationText.label(key) + ".");
            return;
        }
        String problem = problem(context, key, notifications, connected);
        voice.say(ReaderActivationText.message(key, problem));
        if (problem.isEmpty()) {
            // With no problem the activation was just spoken, so the flag is dropped.
            Store.prefs(context).edit().remove("confirm:" + key).commit();
        }
    }

    static synchronized void pending(Context context, boolean notifications,
                                     boolean connected, Voice voice) {
        for (String key : KEYS) {
            if (!Store.prefs(context).getBoolean("confirm:" + key, false)) continue;
            // A reader turned off since it was registered needs no confirmation and is cleared
            // silently.
            if (!Store.prefs(context).getBoolean(pref(key), false)) {
                Store.prefs(context).edit().remove("confirm:" + key).apply();
            } else if (problem(context, key, notifications, connected).isEmpty()) {
                Store.prefs(context).edit().remove("confirm:" + key).commit();
                voice.say(ReaderActivationText.message(key, ""));
            }
        }
    }
}
