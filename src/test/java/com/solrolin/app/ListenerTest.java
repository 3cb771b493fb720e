/*
 * Posts notices to a connected PaymentListener the way Android delivers them and checks what is
 * stored as payment rows, spoken by its engine, recorded as status and drawn in the floating bell.
 * Before each test, a token and account are stored. Reader flags and policy are written to prefs()
 * between posts, and later posts reflect those changes. Delays such as WhatsApp speech are driven
 * by advancing the main looper's clock.
 */
package com.solrolin.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.Person;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.Process;
import android.service.notification.StatusBarNotification;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowNotificationListenerService;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/** Each job of the listener, from the notice Android posts to what is stored, spoken and shown. */
public class ListenerTest extends AppTest {
    static final String YAPE = "com.bcp.innovacxion.yapeapp", BBVA = "com.bbva.nxt_peru";
    /**
     * A Yape notice paying S/ 15 from Luis with security code 123.
     */
    static final String LUIS = "Luis te envió un pago por S/ 15. El cód. de seguridad es: 123";
    final long now = System.currentTimeMillis();
    /**
     * Raised by post and chat, so every notice in a test gets its own id.
     */
    int ids;

    @Before public void linked() { prefs().edit().putString("token", TOKEN).putString("account", "tienda").commit(); }

    void post(PaymentListener l, String pkg, String text) { l.onNotificationPosted(notice(pkg, ++ids, now, "Aviso", text)); }
    static List<String> spoken(PaymentListener l) { return shadowOf(l.tts).getSpokenTextList(); }
    static void idleFor(int seconds) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds)); }

    @Test public void yapePaymentIsStoredSpokenAndCountedOnce() throws Exception {
        PaymentListener l = listener();
        StatusBarNotification n = notice(YAPE, 1, now, "Confirmación de Pago", LUIS);
        l.onNotificationPosted(n);
        assertEquals("Pago recibido guardado en el celular", prefs().getString("paymentStatus", ""));
        // Posting the same notice twice stores one row and speaks once.
        l.onNotificationPosted(n);
        JSONArray rows = Store.rows(app);
        assertEquals(1, rows.length());
        JSONObject row = rows.getJSONObject(0);
        assertEquals(YAPE, row.getString("source"));
        assertEquals(64, row.getString("event_id").length());
        assertEquals(now, row.getLong("occurred_at"));
        // S/ 15 is stored as 1500 cents.
        assertEquals(1500, row.getLong("amount_cents"));
        assertEquals("Luis", row.getString("payer"));
        assertEquals("123", row.getString("security_code"));
        assertEquals("Yape", row.getString("payment_network"));
        assertEquals(List.of("Pago recibido, yapesito de Luis. 15 soles. Código de seguridad 1 2 3."), spoken(l));
        assertEquals(1, prefs().getInt("petUnread", 0));
        assertEquals("Yape", prefs().getString("lastNotificationSource", ""));
        // Once the token is removed, a new Yape notice is neither stored nor spoken, and the
        // status asks for the phone to be linked.
        prefs().edit().remove("token").commit();
        post(l, YAPE, "Ana te envió un pago por S/ 9. El cód. de seguridad es: 456");
        assertEquals(1, Store.rows(app).length());
        assertEquals(1, spoken(l).size());
        assertEquals("Falta conectar el celular con tu cuenta", prefs().getString("paymentStatus", ""));
    }

    @Test public void plinIsReadOnlyFromTheChosenBank() {
        prefs().edit().putBoolean("plin", true).putString("plinBank", "bbva").commit();
        PaymentListener l = listener();
        post(l, BBVA, "Juan Pérez te plineó S/ 20.50");
        // S/ 20.50 is spoken with a decimal comma and no trailing zero: "20,5".
        assertEquals(List.of("Pago recibido de Plin. Juan Pérez plinó 20,5 soles."), spoken(l));
        assertEquals("Plin", Store.rows(app).optJSONObject(0).optString("payment_network"));
        // Plin from a bank other than the chosen one is ignored. So is Plin from the chosen bank
        // once the plin flag is off.
        post(l, "pe.com.interbank.mobilebanking", "Rosa te plineó S/ 5");
        prefs().edit().putBoolean("plin", false).commit();
        post(l, BBVA, "Rosa te plineó S/ 5");
        assertEquals(1, spoken(l).size());
        assertEquals(1, Store.rows(app).length());
    }

    @Test public void walletsReadReceivedPaymentsInSolesOnly() {
        PaymentListener l = listener();
        String[][] wallets = {{"com.applemoncash", "Lemon", "lemon"}, {"air.PrexPeru", "PrexPE", "prexpe"}, {"pe.solera.tarjetaoh", "SIP", "sip"}, {"pe.indigital.tunki.user", "Agora", "agora"}};
        for (String[] w : wallets) {
            prefs().edit().putBoolean(w[2], true).commit();
            post(l, w[0], "Recibiste S/ 30.00 de Ana");
            assertEquals("Pago recibido de " + w[1] + ". Ana. 30 soles.", spoken(l).get(spoken(l).size() - 1));
            // Row 0 always matches the wallet just posted, so the newest row comes first.
            assertEquals(w[1], Store.rows(app).optJSONObject(0).optString("payment_network"));
            // A text that also mentions dollars is neither spoken nor stored, so each wallet adds
            // one line and one row.
            post(l, w[0], "Recibiste S/ 31.00 de Ana, unos 8 dólares");
        }
        assertEquals(4, spoken(l).size());
        assertEquals(4, Store.rows(app).length());
    }

    @Test public void binancePayIsSpokenButNotStored() {
        prefs().edit().putBoolean("binance", true).commit();
        PaymentListener l = listener();
        post(l, "com.binance.dev", "Binance Pay: has recibido 12.50 USDT");
        post(l, "com.binance.dev", "Binance Pay: has recibido 12.50 USDT y 3 USDC");
        post(l, "com.binance.dev", "Binance Pay P2P: has recibido 5 USDT");
        // Only the plain Pay notice in one currency is spoken. Mixed currencies and P2P are
        // skipped, and nothing is stored.
        assertEquals(List.of("Pago recibido de Binance Pay. 12,5 USDT."), spoken(l));
        assertEquals(0, Store.rows(app).length());
    }

    StatusBarNotification chat(String... texts) {
        Person rosa = new Person.Builder().setName("Rosa").build();
        Notification.MessagingStyle style = new Notification.MessagingStyle(new Person.Builder().setName("Yo").build());
        // All messages of one notice share a timestamp. Only the newest message is expected to be
        // spoken.
        for (String t : texts) style.addMessage(t, now + ids, rosa);
        Notification n = new Notification.Builder(app, "chat").setStyle(style).setContentTitle("Rosa").build();
        return new StatusBarNotification("com.whatsapp", "com.whatsapp", ++ids, null, 0, 0, 0, n, Process.myUserHandle(), now);
    }

    @Test public void whatsAppSpeaksTheNewestMessageAfterYape() {
        prefs().edit().putBoolean("whatsapp", true).commit();
        PaymentListener l = listener();
        l.onNotificationPosted(chat("Hola", "¿Llegó el pago?"));
        // WhatsApp speech is delayed. Nothing is spoken at once, and the message comes after one
        // second.
        assertTrue(spoken(l).isEmpty());
        idleFor(1);
        assertEquals(List.of("Mensaje de WhatsApp. Rosa dice: ¿Llegó el pago?"), spoken(l));
        // A Yape just now holds WhatsApp back: after two seconds nothing new is spoken. Moving
        // lastYape five seconds back lets the held message through after one more second.
        l.lastYape = System.currentTimeMillis();
        l.onNotificationPosted(chat("Ya está"));
        idleFor(2);
        assertEquals(1, spoken(l).size());
        l.lastYape -= 5000;
        idleFor(1);
        assertEquals("Mensaje de WhatsApp. Rosa dice: Ya está", lastSpoken(l.tts));
        l.onNotificationPosted(chat("Gracias"));
        // Turning WhatsApp off before the delay ends drops the pending message.
        prefs().edit().putBoolean("whatsapp", false).commit();
        idleFor(2);
        assertEquals(2, spoken(l).size());
    }

    @Test public void googleWalletPurchaseIsStoredAsAnExpense() throws Exception {
        prefs().edit().putBoolean("wallet", true).commit();
        PaymentListener l = listener();
        post(l, "com.google.android.apps.walletnfcrel", "Pagaste S/ 25.90 en Tambo con tu tarjeta BBVA");
        // The rejected payment is not stored, so only the S/ 25.90 purchase remains, as 2590
        // cents.
        post(l, "com.google.android.apps.walletnfcrel", "Pago rechazado de S/ 10.00 en Tambo con tu tarjeta BBVA");
        JSONArray rows = Store.rows(app);
        assertEquals(1, rows.length());
        assertEquals("wallet_expense", rows.getJSONObject(0).getString("event_type"));
        assertEquals("Tambo", rows.getJSONObject(0).getString("merchant"));
        assertEquals("BBVA", rows.getJSONObject(0).getString("card_bank"));
        assertEquals(2590, rows.getJSONObject(0).getLong("amount_cents"));
        assertEquals(List.of("Hiciste un gasto con tu tarjeta BBVA. 25,9 soles."), spoken(l));
    }

    @Test public void customReaderSpeaksThroughItsTemplate() {
        prefs().edit().putString("readerPolicy", "{\"account\":\"tienda\",\"customs\":[{\"id\":\"c1\",\"pkg\":\"pe.tienda.app\",\"name\":\"Tienda\",\"template\":\"{app}: {nombre} pagó {monto} {moneda}\"}]}")
                .putString("customReaders", "[\"c1\"]").commit();
        PaymentListener l = listener();
        post(l, "pe.tienda.app", "Recibiste S/ 12.00 de Rosa");
        prefs().edit().putString("customReaders", "[]").commit();
        post(l, "pe.tienda.app", "Recibiste S/ 13.00 de Rosa");
        // The template's placeholders are filled from the notice. Once c1 leaves customReaders the
        // second notice is silent, and custom readers store no rows.
        assertEquals(List.of("Tienda: Rosa pagó 12 soles"), spoken(l));
        assertEquals(0, Store.rows(app).length());
    }

    @Test public void pauseAndPolicyStopReading() {
        PaymentListener l = listener();
        prefs().edit().putBoolean("readingPaused", true).commit();
        post(l, YAPE, LUIS);
        // While paused, the source is still recorded but nothing is spoken.
        assertEquals("Yape", prefs().getString("lastNotificationSource", ""));
        prefs().edit().putBoolean("readingPaused", false).putString("readerPolicy", "{\"readers\":{\"yapeEnabled\":false}}").commit();
        post(l, YAPE, LUIS);
        // A policy that turns Yape off and one whose until time has passed both keep it silent. An
        // until time one minute ahead lets it speak.
        prefs().edit().putString("readerPolicy", "{\"until\":" + (now - 1) + "}").commit();
        post(l, YAPE, LUIS);
        assertTrue(spoken(l).isEmpty());
        prefs().edit().putString("readerPolicy", "{\"until\":" + (now + 60_000) + "}").commit();
        post(l, YAPE, LUIS);
        assertEquals(1, spoken(l).size());
    }

    @Test public void connectingReplaysRecentNoticesAndDisconnectingAsksForARebind() throws Exception {
        // On connect, only the notice from one minute ago is replayed and stored. The
        // six-minute-old one is skipped.
        PaymentListener l = listener(notice(YAPE, 1, now - 60_000, "Yape", LUIS), notice(YAPE, 2, now - 6 * 60_000, "Yape", "Ana te envió un pago por S/ 9. Código de seguridad: 456"));
        assertSame(l, PaymentListener.live);
        assertEquals(1, Store.rows(app).length());
        assertEquals("Luis", Store.rows(app).getJSONObject(0).getString("payer"));
        int rebinds = ShadowNotificationListenerService.getRebindRequestCount();
        l.onListenerDisconnected();
        assertNull(PaymentListener.live);
        // Disconnecting clears live and asks Android to rebind the listener.
        assertEquals(rebinds + 1, ShadowNotificationListenerService.getRebindRequestCount());
    }

    /**
     * Collects every TextView's text depth-first, in child order, so the bubble's texts can be
     * checked by index.
     */
    static void texts(View v, List<String> out) {
        if (v instanceof TextView) out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), out);
    }

    @Test public void floatingBellShowsTodaysYapePaymentsAndTheChosenMascot() throws Exception {
        ShadowSettings.setCanDrawOverlays(true);
        prefs().edit().putBoolean("floating", true).commit();
        // This row is dated a day earlier, so it is left out of today's total.
        Store.add(app, new JSONObject().put("event_id", "ayer").put("source", YAPE).put("occurred_at", now - 86_400_000L).put("amount_cents", 999).put("payer", "Ayer"));
        PaymentListener l = listener();
        post(l, YAPE, LUIS);
        post(l, YAPE, "Ana te envió un pago por S/ 12.50. Código de seguridad: 456");
        idle();
        ShadowWindowManagerImpl windows = Shadow.extract(l.wm);
        // The bell is the single view added to the window manager, with the mascot as its first
        // child.
        assertEquals(1, windows.getViews().size());
        assertTrue(l.bubble.getChildAt(0) instanceof ImageView);
        // Tapping the mascot expands today's list and resets petUnread to 0.
        l.bubble.getChildAt(0).performClick();
        idle();
        List<String> shown = new ArrayList<>();
        texts(l.bubble, shown);
        SimpleDateFormat time = new SimpleDateFormat("HH:mm", Locale.US);
        time.setTimeZone(TimeZone.getTimeZone("America/Lima"));
        assertEquals("Yapeos de hoy", shown.get(0));
        // 15.00 + 12.50 = 27.50 across the two payments from today.
        assertEquals("2 yapeos · S/ 27.50", shown.get(1));
        // Newest first. Times are formatted in Lima's time zone.
        assertEquals("Ana  ·  S/ 12.50\n" + time.format(new Date(now)) + "  · Código: 456\n\nLuis  ·  S/ 15.00\n" + time.format(new Date(now)) + "  · Código: 123\n\n", shown.get(2));
        assertEquals(0, prefs().getInt("petUnread", -1));
        ((Button) l.bubble.getChildAt(l.bubble.getChildCount() - 2)).performClick();
        idle();
        assertFalse(l.expanded);
        assertEquals(l.dp(44), l.lp.width);

        prefs().edit().putString("mascotModel", "dog").putString("mascotColor", "red").putString("mascotSize", "xlarge").commit();
        l.updateBubble();
        idle();
        ImageView mascot = (ImageView) l.bubble.getChildAt(0);
        assertEquals(R.drawable.mascot_dog, shadowOf((BitmapDrawable) mascot.getDrawable()).getCreatedFromResId());
        assertNotNull(mascot.getColorFilter());
        // Size xlarge scales 44 dp by 6/4 for both the mascot image and the window.
        assertEquals(l.dp(44) * 6 / 4, mascot.getLayoutParams().width);
        assertEquals(l.dp(44) * 6 / 4, l.lp.width);
        // Turning the screen off removes the bell's window.
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        idle();
        assertTrue(windows.getViews().isEmpty());
    }
}
