/*
 * Builds the spoken card-expense sentence; 1250 cents with no bank gives "Hiciste un gasto con tu
 * tarjeta. 12,5 soles."
 */
package com.solrolin.app;

final class WalletAnnouncement {
  static String message(WalletExpenseParser.Expense expense) {
    return "Hiciste un gasto con tu tarjeta" + (expense.bank.isEmpty() ? "" : " " + expense.bank)
      + ". " + YapeAnnouncement.money(expense.cents) + ".";
  }
}
