/*
 * Turns a chat notification into a spoken line, returning null for empty parts, app-named senders
 * or message-count summaries; bodies are cut to 500 characters.
 */
package com.solrolin.app;

final class WhatsAppNotice {
  static String message(String sender, String text) {
    String from = PaymentParser.normalize(sender), body = PaymentParser.normalize(text);
    if (from.isEmpty() || body.isEmpty() || from.equalsIgnoreCase("WhatsApp") || from.equalsIgnoreCase("WhatsApp Business") || body.matches("(?iu).*\\b[0-9]+ (?:mensajes?|messages?)\\b.*")) return null;
    return "Mensaje de WhatsApp. " + from + " dice: " + body.substring(0, Math.min(500, body.length()));
  }
}
