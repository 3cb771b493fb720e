package com.solrolin.app;

final class WalletCandidates {
  /**
   * Returns null when the texts yield different amounts. The first candidate is kept unless it has
   * only the generic merchant.
   */
  static WalletExpenseParser.Expense parse(String title, Iterable<String> texts) {
    WalletExpenseParser.Expense selected = null;
    for (String text : texts) {
      WalletExpenseParser.Expense candidate = WalletExpenseParser.parse(title, text);
      if (candidate == null) continue;
      if (selected != null && selected.cents != candidate.cents) return null;
      // A later candidate replaces one with the generic merchant; different amounts are rejected above.
      if (selected == null || selected.merchant.equals("Compra con Google Wallet")) selected = candidate;
    }
    return selected;
  }
}
