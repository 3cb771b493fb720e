/*
 * Parses several candidate texts from one notification and returns a payment only when every
 * parsable candidate agrees on it.
 */
package com.solrolin.app;

final class PaymentCandidates {
    static PaymentParser.Payment parse(boolean yape, String title, Iterable<String> texts) {
        // A network name other than the two checked below goes to parseWallet.
        return parse(yape ? "Yape" : "Plin", title, texts);
    }

    static PaymentParser.Payment parse(String network, String title,
                                       Iterable<String> texts) {
        PaymentParser.Payment selected = null;
        for (String candidate : texts) {
            PaymentParser.Payment payment = "Yape".equals(network)
                    ? PaymentParser.parseYape(title, candidate)
                    : "Plin".equals(network)
                    ? PaymentParser.parsePlin(title, candidate)
                    : PaymentParser.parseWallet(network, title, candidate);
            if (payment == null) continue;
            // A candidate that disagrees on amount or payer, or has a different non-empty code,
            // voids the whole result; candidates that fail to parse are skipped.
            if (selected != null && (selected.cents != payment.cents
                    || !selected.payer.equals(payment.payer)
                    || (!selected.code.isEmpty() && !payment.code.isEmpty()
                    && !selected.code.equals(payment.code)))) return null;
            // The current pick is replaced while it lacks a code, so a reading with a code is
            // preferred.
            if (selected == null || selected.code.isEmpty()) selected = payment;
        }
        return selected;
    }
}
