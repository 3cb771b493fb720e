/*
 * Extracts one card expense from a notification title and body, or returns null. It rejects texts
 * with failure, refund, verification or balance words, and requires a payment phrase and exactly
 * one amount. It converts that amount to cents, then takes the merchant from the body and an
 * optional bank from the whole text.
 */
package com.solrolin.app;

import java.math.BigDecimal;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class WalletExpenseParser {
  static final String PACKAGE = "com.google.android.apps.walletnfcrel";
  static final class Expense {
    final long cents; final String merchant, bank;
    Expense(long c, String m) { this(c, m, ""); }
    Expense(long c, String m, String b) { cents = c; merchant = m; bank = b; }
  }
  static Expense parse(String title, String body) {
    String compactBody = PaymentParser.normalize(body);
    String text = PaymentParser.normalize(title) + " " + compactBody;
    if (Pattern.compile("(?iu)(rechazad|declin|failed|fallid|pendiente|pending|reembols|refund|devoluci|cancelad|cancelled|revers|verificaci|verification|c[oó]digo|code|saldo|balance|agregad|a[ñn]adid)").matcher(text).find()) return null;
    if (!Pattern.compile("(?iu)(pagaste|has pagado|pago (?:realizado|completado|aprobado|de)|compra (?:realizada|aprobada|de)|payment (?:made|completed|of)|you paid|paid at|purchase (?:at|of)|transaction (?:at|completed))").matcher(text).find()) return null;
    Matcher amount = Pattern.compile("(?iu)(?:(?:S/\\.?|PEN)\\s*(" + "[0-9]+(?:[.,][0-9]{3})*(?:[.,][0-9]{1,2})?" + ")|(" + "[0-9]+(?:[.,][0-9]{3})*(?:[.,][0-9]{1,2})?" + ")\\s+(?:soles?|PEN)\\b)").matcher(text);
    if (!amount.find()) return null;
    String money = amount.group(1) != null ? amount.group(1) : amount.group(2);
    if (amount.find()) return null; // Refuse texts with more than one amount instead of choosing one.
    // The last separator is a decimal point only when one or two digits follow it. "1.234,5"
    // becomes 1234.5 and 123450 cents, while "1,234" becomes 1234 and 123400 cents.
    int separator = Math.max(money.lastIndexOf(','), money.lastIndexOf('.'));
    String numeric = separator >= 0 && money.length() - separator - 1 <= 2 ? money.substring(0, separator).replace(",","").replace(".","") + "." + money.substring(separator+1) : money.replace(",","").replace(".","");
    long cents; try { cents = new BigDecimal(numeric).movePointRight(2).longValueExact(); } catch (Exception invalid) { return null; }
    // Accepts from 1 cent up to 100,000,000 cents.
    if (cents <= 0 || cents > 100_000_000L) return null;
    // The merchant runs from en or at up to a card phrase, a newline or the end, and is taken from
    // the body only.
    Matcher placeMatcher = Pattern.compile("(?iu)\\b(?:en|at)\\s+(.+?)(?=\\s+(?:con tu|with your|tarjeta|card)\\b|[\\n]|$)").matcher(compactBody);
    String place = "Compra con Google Wallet";
    if (placeMatcher.find()) { String value = placeMatcher.group(1).replaceAll("[.!]+$", "").trim();
      // A merchant with four or more consecutive digits keeps the generic default, which
      // WalletCandidates lets a later candidate replace.
      if (!value.isEmpty() && !Pattern.compile("\\d{4,}").matcher(value).find()) place = value.substring(0, Math.min(value.length(), 100)); }
    String bank = ""; Matcher bankMatcher = Pattern.compile("(?iu)\\b(?:tarjeta|card)\\s+(?:de\\s+)?(Interbank|BBVA|Scotiabank|BCP)\\b").matcher(text);
    // Bank names match case-insensitively and are stored in one fixed spelling each.
    if (bankMatcher.find()) { String name = bankMatcher.group(1); bank = name.equalsIgnoreCase("BCP") ? "BCP" : name.equalsIgnoreCase("BBVA") ? "BBVA" : name.equalsIgnoreCase("Interbank") ? "Interbank" : "Scotiabank"; }
    return new Expense(cents, place, bank);
  }
}
