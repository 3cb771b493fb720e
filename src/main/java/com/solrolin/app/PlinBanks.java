/*
 * Holds parallel arrays of bank ids, display names and package names that are indexed together,
 * with lookups by id.
 */
package com.solrolin.app;

final class PlinBanks {
    static final String[] IDS = {"scotiabank", "interbank", "bbva", "lemon", "prexpe", "sip", "agora", "binance"};
    static final String[] NAMES = {
            "Scotiabank", "Interbank", "BBVA", "Lemon", "PrexPE", "SIP", "Agora", "Binance Pay"};
    static final String[] PACKAGES = {
            "pe.com.scotiabank.blpm.android.client",
            "pe.com.interbank.mobilebanking",
            "com.bbva.nxt_peru",
            "com.applemoncash",
            "air.PrexPeru",
            "pe.solera.tarjetaoh",
            "pe.indigital.tunki.user",
            "com.binance.dev"};

    static boolean valid(String id) {
        for (String candidate : IDS) if (candidate.equals(id)) return true;
        return false;
    }

    /**
     * Only the first equal id is checked; an unknown id returns false for every package.
     */
    static boolean matches(String id, String packageName) {
        for (int i = 0; i < IDS.length; i++) {
            if (IDS[i].equals(id)) return PACKAGES[i].equals(packageName);
        }
        return false;
    }
}
