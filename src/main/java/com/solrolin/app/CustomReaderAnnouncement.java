package com.solrolin.app;

import java.math.BigDecimal;

final class CustomReaderAnnouncement {
    static String message(String template, String app, PaymentParser.Payment payment) {
        // Spaces between the digits so the code is read out one digit at a time
        String digits = payment.code.isEmpty() ? "" : payment.code.replaceAll("", " ").trim();
        // For example, 1250 cents becomes "12,5". Exactly 100 cents becomes "1" and takes "sol".
        String amount = BigDecimal.valueOf(payment.cents, 2).stripTrailingZeros()
                .toPlainString().replace('.', ',');
        return template.replace("{app}", app)
                .replace("{nombre}", payment.payer)
                .replace("{monto}", amount)
                .replace("{moneda}", payment.cents == 100 ? "sol" : "soles")
                .replace("{codigo}", digits);
    }
}
