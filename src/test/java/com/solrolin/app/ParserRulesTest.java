/*
 * Checks the notification text parsers by feeding them sample Spanish texts and asserting what
 * each one yields: cents, payer and code for Yape, a merged result for competing texts, and the
 * message or expense for Binance Pay, wallet payments and WhatsApp, with null where a text must be
 * refused.
 */
package com.solrolin.app;

import static org.junit.Assert.*;

import java.util.List;

import org.junit.Test;

/** The parsing rules the listener's jobs rest on, where no job test would catch a fault. */
public class ParserRulesTest {
    /**
     * Parses the body under the title Yape and turns a refused text into -1, so each case below is
     * a single assertEquals on cents.
     */
    static long cents(String body) {
        PaymentParser.Payment p = PaymentParser.parse("Yape", body);
        return p == null ? -1 : p.cents;
    }

    @Test public void amountsNeedOneAmountInRangeAndNoSentOrCampaignWords() {
        // Both number styles are expected: 1.234,50 gives 123450 cents, and 1,234, with three
        // digits after the comma, reads as 1234 soles, which is 123400 cents.
        assertEquals(123450, cents("Luis te envió S/ 1.234,50"));
        assertEquals(123400, cents("Luis te envió S/ 1,234"));
        assertEquals(705, cents("Luis te envió 7.05 soles"));
        // Zero, more than one million soles, two amounts, a payment the user sent, a discount word
        // and a bare Recibiste text must all be refused.
        assertEquals(-1, cents("Luis te envió S/ 0"));
        assertEquals(-1, cents("Luis te envió S/ 1000000.01"));
        assertEquals(-1, cents("Luis te envió S/ 15 y S/ 20"));
        assertEquals(-1, cents("Enviaste S/ 15 a Luis"));
        assertEquals(-1, cents("Luis te envió S/ 15 con descuento"));
        assertEquals(-1, cents("Recibiste S/ 15"));
        // The title alone must be enough when the body is empty.
        assertEquals(1500, PaymentParser.parse("Luis te envió S/ 15", "").cents);
        PaymentParser.Payment p = PaymentParser.parse("", "¡Rosa Díaz te ha enviado S/ 8! Código de seguridad: 9081");
        assertEquals("Rosa Díaz", p.payer);
        assertEquals("9081", p.code);
    }

    /**
     * Several texts for one notification are accepted only when they agree: different amounts or
     * different codes give null, while a text that lacks the code gives way to one that carries
     * it.
     */
    @Test public void candidatesThatDisagreeAreRefused() {
        assertNull(PaymentCandidates.parse("Yape", "", List.of("Luis te envió S/ 15", "Luis te envió S/ 16")));
        assertNull(PaymentCandidates.parse("Yape", "", List.of("Luis te envió S/ 15. Código de seguridad: 111", "Luis te envió S/ 15. Código de seguridad: 222")));
        assertEquals("333", PaymentCandidates.parse("Yape", "", List.of("Luis te envió S/ 15", "Luis te envió S/ 15. Código de seguridad: 333")).code);
    }

    @Test public void binanceWalletAndWhatsAppRules() {
        assertEquals("Pago recibido de Binance Pay. 1 sol.", BinancePayNotice.message("Binance Pay", "Pago recibido PEN 1.00"));
        assertNull(BinancePayNotice.message("Binance Pay", "Pago recibido 0 USDT"));
        // A merchant that is only digits is expected to fall back to the generic label, two
        // amounts are refused, and bank stays empty when the text names none.
        assertEquals("Compra con Google Wallet", WalletExpenseParser.parse("", "Pagaste S/ 10 en tienda 12345").merchant);
        assertNull(WalletExpenseParser.parse("", "Pagaste S/ 10 y S/ 12 en Tambo"));
        assertEquals("", WalletExpenseParser.parse("", "Pagaste S/ 10 en Tambo").bank);
        assertNull(WhatsAppNotice.message("Rosa", "3 mensajes nuevos"));
        assertNull(WhatsAppNotice.message("WhatsApp", "Hola"));
        // A 600-character body is expected to give a message of 21 + 11 + 500 = 532 characters,
        // which is shorter than the body alone.
        assertEquals(21 + 11 + 500, WhatsAppNotice.message("Rosa", "a".repeat(600)).length());
    }
}
