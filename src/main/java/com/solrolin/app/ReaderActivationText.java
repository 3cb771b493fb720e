/*
 * Supplies the Spanish spoken texts for reader switches: display labels, the first blocking
 * reason, and the final sentence.
 */
package com.solrolin.app;

final class ReaderActivationText {
    static String label(String key) {
        switch (key) {
            case "yapeEnabled": return "Yape";
            case "plinEnabled": return "Plin";
            case "lemonEnabled": return "Lemon";
            case "prexEnabled": return "PrexPE";
            case "walletEnabled": return "Google Wallet";
            case "whatsappEnabled": return "WhatsApp";
            case "sipEnabled": return "SIP";
            case "agoraEnabled": return "Agora";
            case "binanceEnabled": return "Binance Pay";
            default: return "";
        }
    }

    static String blocker(boolean notifications, boolean connected,
                          boolean paused, boolean plinBank, boolean started) {
        // Reasons are checked in a fixed priority and only the first is returned; an empty string
        // means nothing blocks.
        if (!notifications) return "Falta permitir acceso a notificaciones en Android";
        if (!connected) return "Falta conectar este celular a tu cuenta";
        if (paused) return "La lectura está pausada por la cuenta vinculada";
        if (!plinBank) return "Elige el banco donde recibes Plin";
        if (!started) return "El lector de Android se está conectando";
        return "";
    }

    static String message(String key, String problem) {
        String name = label(key);
        // Example: key "plinEnabled" with problem "Elige el banco donde recibes Plin" gives
        // "Lector de Plin guardado. Elige el banco donde recibes Plin."
        return (problem.isEmpty() ? "Activado lector de " + name
                : "Lector de " + name + " guardado. " + problem) + ".";
    }
}
