/*
 * Builds spoken sentences for received payments.
 */
package com.solrolin.app;

import java.math.BigDecimal;

final class YapeAnnouncement {
  /**
   * Uses a decimal comma and drops trailing zeros: 1000 gives "10 soles", 150 gives "1,5 soles",
   * and exactly 100 gives "1 sol".
   */
  static String money(long cents) { return BigDecimal.valueOf(cents, 2).stripTrailingZeros().toPlainString().replace('.', ',') + (cents == 100 ? " sol" : " soles"); }
  /**
   * Security code digits are separated by spaces, so "123" is read as "1 2 3".
   */
  static String message(PaymentParser.Payment p) {
    return (p.plin ? "Pago recibido de Plin. " + p.payer + " plinó "
      : ("Yape".equals(p.network) ? "Pago recibido, yapesito de " : "Pago recibido de " + p.network + ". ") + p.payer + ". ")
      + money(p.cents) + "." + (p.code.isEmpty() ? "" : " Código de seguridad " + p.code.replaceAll("", " ").trim() + ".");
  }
}
