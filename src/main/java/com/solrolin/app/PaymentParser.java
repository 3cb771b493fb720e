/*
 * Extracts a received payment (amount in cents, payer, optional code, network label) from Spanish
 * notification text with regex rules. parse() does the shared work. parseYape, parsePlin and
 * parseWallet call it and relabel the network, and parsePlin and parseWallet run a keyword check
 * first. Every rejection returns null instead of throwing.
 */
package com.solrolin.app;

import java.math.BigDecimal;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class PaymentParser {
    /**
     * Immutable result; plin is derived from network, so the two always agree.
     */
    final static class Payment {
        final long cents;
        final String payer;
        final String code;
        final String network;
        final boolean plin;

        /**
         * true maps to "Plin" and false to "Yape".
         */
        Payment(long cents, String payer, String code, boolean plin) {
            this(cents, payer, code, plin ? "Plin" : "Yape");
        }

        Payment(long cents, String payer, String code, String network) {
            this.cents = cents;
            this.payer = payer;
            this.code = code;
            this.network = network;
            plin = "Plin".equals(network);
        }
    }

    /**
     * The body is preferred, and the title stands in when the body is empty, counted once. Any sent
     * or campaign word rejects the whole notice.
     */
    static Payment parse(String title, String body) {
        String content = normalize(body).isEmpty() ? normalize(title) : normalize(body);
        // The title is prepended for the keyword checks only when the body is non-empty; the payer
        // name is still searched in content alone.
        String all = (normalize(body).isEmpty() ? content : normalize(title) + " " + content).trim();
        if (Pattern.compile(SENT_OR_CAMPAIGN_PATTERN).matcher(all).find()) return null;
        Matcher received = Pattern.compile(RECEIVED_PATTERN).matcher(all);
        if (!received.find()) return null;
        Matcher moneyMatcher = Pattern.compile(AMOUNT_PATTERN).matcher(all);
        if (!moneyMatcher.find()) return null;
        String money = moneyMatcher.group(1) != null ? moneyMatcher.group(1) : moneyMatcher.group(2);
        // A second amount match rejects the notice as ambiguous.
        if (moneyMatcher.find()) return null;
        // The last separator is treated as the decimal point only when at most two digits follow
        // it. Example: "1.250,50" becomes "1250.50", which is 125050 cents; "1,250" has three
        // digits after it, so it becomes 1250, which is 125000 cents.
        int decimalIndex = Math.max(money.lastIndexOf(','), money.lastIndexOf('.'));
        String amount = decimalIndex >= 0 && money.length() - decimalIndex - 1 <= 2
                ? money.substring(0, decimalIndex).replace(",", "").replace(".", "") + "."
                + money.substring(decimalIndex + 1)
                : money.replace(",", "").replace(".", "");
        long cents;
        try {
            // longValueExact throws when the value does not fit in a long, and the catch rejects
            // the notice.
            cents = new BigDecimal(amount).movePointRight(2).longValueExact();
        } catch (Exception ignored) {
            return null;
        }
        // Amounts must be positive and at most 100,000,000 cents.
        if (cents <= 0 || cents > 100_000_000L) return null;

        String sender = content.replaceFirst("^[¡!\\s]+", "");
        // First tries the "<name> te envió/yapeó/plineó" shape; otherwise falls back to the text
        // after "de" up to punctuation, "por" or "código".
        Matcher senderPrefix = Pattern.compile("(?iu)^(.+?)\\s+te\\s+(?:ha\\s+)?"
                + "(?:envi(?:[oó]|ado)|yape[oó]|(?:plin(?:e[oó]|eado)|plienado))")
                .matcher(sender);
        String senderName;
        if (senderPrefix.find()) {
            senderName = senderPrefix.group(1).trim();
        } else {
            Matcher senderFrom = Pattern.compile("(?iu)\\bde\\s+(.+?)(?=[.!\\n]|\\s+(?:por|c[oó]digo)|$)")
                    .matcher(sender);
            senderName = senderFrom.find() ? senderFrom.group(1).trim() : "Nombre no identificado";
        }
        // Strips a leading "<wallet> de " prefix and any trailing amount such as " por S/ 20
        // soles".
        senderName = senderName
                .replaceFirst("(?iu)^(?:Lemon|PrexPE|SIP|Agora)\\s+de\\s+", "")
                .replaceFirst("(?iu)\\s+(?:por\\s+)?(?:S/\\.?\\s*)?[0-9]+(?:[.,][0-9]+)?\\s*(?:soles?|PEN)\\b.*$", "").trim();
        // The code is searched in all, so a code in the title counts; up to 25 non-digits may sit
        // between the keyword and the 3 to 8 digits.
        Matcher codeMatcher = Pattern.compile("(?iu)(?:seguridad|c[oó]digo|c[oó]d\\.)[^0-9]{0,25}([0-9]{3,8})").matcher(all);
        String code = codeMatcher.find() ? codeMatcher.group(1) : "";
        // Without a code, a missing name or one starting with "S/" or a digit is treated as a
        // parse failure.
        if (code.isEmpty() && (senderName.equals("Nombre no identificado")
                || senderName.matches("(?iu)S/.*|[0-9].*"))) return null;
        // Here the network is "Plin" when there is no code and "Yape" when there is one; the
        // wrapper methods replace this label.
        return new Payment(cents, senderName, code, code.isEmpty());
    }

    static Payment parseYape(String title, String body) {
        Payment payment = parse(title, body);
        return payment == null ? null : new Payment(payment.cents, payment.payer, payment.code, false);
    }

    static Payment parsePlin(String title, String body) {
        // Requires a standalone plin word form; the letter lookarounds reject it inside longer
        // words.
        if (!Pattern.compile(PLIN_PATTERN).matcher(normalize(title) + " "
                + normalize(body)).find()) return null;
        Payment payment = parse(title, body);
        return payment == null ? null
                : new Payment(payment.cents, payment.payer, payment.code, true);
    }

    static Payment parseWallet(String network, String title, String body) {
        String source = normalize(title) + " " + normalize(body);
        // Any dollar, crypto or currency-symbol mention rejects the notice before parsing.
        if (Pattern.compile("(?iu)(USD|USDT|USDC|BTC|cripto|dólares|dolares|\\$)")
                .matcher(source).find()) return null;
        Payment payment = parse(title, body);
        return payment == null ? null : new Payment(payment.cents, payment.payer, payment.code,
                Pattern.compile("(?iu)\\bplin\\b").matcher(source).find() ? "Plin" : network);
    }

    static String normalize(String value) {
        // Null becomes empty, and no-break and narrow no-break spaces become plain spaces so that
        // the \s patterns match them.
        return (value == null ? "" : value).replace('\u00A0', ' ')
                .replace('\u202F', ' ').trim();
    }

    private static final String PLIN_PATTERN =
            "(?iu)(?<!\\p{L})(?:plin(?:eo|e[oó]|eado)?|plienado)(?!\\p{L})";
    private static final String RECEIVED_PATTERN =
            "(?iu)(te\\s+(?:ha\\s+)?(?:yape[oó]|envi(?:[oó]|ado)|"
                    + "(?:plin(?:e[oó]|eado)|plienado))|recibiste|has\\s+recibido|"
                    + "(?:pago|transferencia|dep[oó]sito)\\s+recib(?:id|ic)[oa]|recibido\\s+(?:un\\s+)?(?:pago|yape|plin))";
    private static final String SENT_OR_CAMPAIGN_PATTERN =
            "(?iu)(enviaste|pagaste|realizaste|has pagado|has enviado|solicitud|solicita|recordatorio|"
                    + "promoci[oó]n|rechazad|fallid|verificaci[oó]n|sesi[oó]n|contrase[ñn]a|"
                    + "OTP|token|descuento|bonificaci[oó]n|pr[eé]stamo|pendiente|programad|"
                    + "reversad|devoluci[oó]n|retiraste|transferiste|compra realizada|consumo|compraste|cargo|pago realizado|pago enviado|transferencia enviada|d[eé]bito)";
    private static final String AMOUNT =
            "[0-9]+(?:[.,][0-9]{3})*(?:[.,][0-9]{1,2})?";
    /**
     * Group 1 is an amount after a currency prefix, and group 2 is a bare amount followed by sol
     * or soles; the lookbehind stops group 2 from starting in the middle of a number.
     */
    private static final String AMOUNT_PATTERN =
            "(?iu)(?:(?:S/\\.?|S\\.|PEN|soles?\\s*)\\s*("
                    + AMOUNT + ")(?:\\s+soles?\\b)?|(?<![0-9.,])("
                    + AMOUNT + ")\\s+soles?\\b)";
}
