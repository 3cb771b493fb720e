/*
 * Turns notice text into a short Spanish receipt sentence, or null when it is not exactly one
 * received payment. Title and body are normalized and joined. Three regex checks require the pay
 * wording and received wording and reject any excluded word. A single amount with its currency is
 * then extracted and reformatted with a comma decimal separator.
 */
package com.solrolin.app;

import java.math.BigDecimal;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class BinancePayNotice {
    static String message(String title, String body) {
        String text = PaymentParser.normalize(title) + " "
                + PaymentParser.normalize(body);
        if (!Pattern.compile("(?iu)binance\\s*pay").matcher(text).find()
                || !Pattern.compile("(?iu)(payment received|pago recibido|has recibido|you received)").matcher(text).find()
                || Pattern.compile("(?iu)(P2P|pending|pendiente|refund|reembolso|revers|failed|fallid|rechaz|order|orden|request|solicitud|marked|marcad|verification|verificaci|security|seguridad|OTP|code|c[oó]digo|promotion|promoci|sent|enviaste|deposit|dep[oó]sito)")
                .matcher(text).find()) return null;
        // Accepts either "12.5 USDT" (groups 1 and 2) or "USDT 12.5" (groups 3 and 4); the
        // lookarounds stop a match starting or ending inside a longer number.
        Matcher match = Pattern.compile("(?i)(?<![0-9.,])(" + MONEY + ")\\s+(" + CURRENCY
                + ")\\b|\\b(" + CURRENCY + ")\\s+(" + MONEY + ")(?![0-9.,])").matcher(text);
        if (!match.find()) return null;
        String amountText = match.group(match.group(1) == null ? 4 : 1);
        String currency = match.group(match.group(2) == null ? 3 : 2);
        // A second amount makes the notice ambiguous, so it is rejected.
        if (match.find()) return null;
        try {
            BigDecimal amount = new BigDecimal(amountText.replace(',', '.'));
            if (amount.signum() <= 0 || amount.precision() > 28) return null;
            // Example: "1.50 PEN" parses to 1.50, is stripped to 1.5 and printed as "1,5 soles";
            // only an exact 1 gives "sol", and other currency codes are kept as matched.
            String number = amount.stripTrailingZeros().toPlainString().replace('.', ',');
            String money = currency.equalsIgnoreCase("PEN")
                    ? amount.compareTo(BigDecimal.ONE) == 0 ? "sol" : "soles" : currency;
            return "Pago recibido de Binance Pay. " + number + " " + money + ".";
        } catch (Exception ignored) {
            return null;
        }
    }

    private static final String CURRENCY = "(?:USDT|USDC|BTC|ETH|BNB|SOL|XRP|USD|EUR|PEN)";
    private static final String MONEY = "[0-9]+(?:[.,][0-9]{1,18})?";
}
