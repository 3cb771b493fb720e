/*
 * Tests, on the app that AppTest sets up, three rule sets: the reader policy that decides whether
 * a reader may run, the order in which activation blockers are reported, and how remote reading
 * settings merge into local preferences. The policy cases write each JSON policy into the
 * readerPolicy preference and then ask about the Yape reader. The settings case first sets a
 * pending local change and checks that the remote copy is held back until that flag is cleared.
 */
package com.solrolin.app;

import static org.junit.Assert.*;

import org.json.JSONObject;
import org.junit.Test;

/** The rules that reader confirmation, the listener and the sync job rest on. */
public class ReadingRulesTest extends AppTest {
    /**
     * Uses commit so the policy is written before ReaderPolicy.allowed reads it; the account it is
     * judged against comes from the account preference that the test sets.
     */
    boolean allowedWith(String policy) {
        Store.prefs(app).edit().putString("readerPolicy", policy).commit();
        return ReaderPolicy.allowed(app, "yapeEnabled");
    }

    @Test public void policyDeniesBlockedExpiredAndOtherAccounts() throws Exception {
        prefs().edit().putString("account", "tienda").commit();
        // past lies one second before now and future 59 seconds after it, so until is tried on
        // both sides of the current time.
        long past = System.currentTimeMillis() - 1000, future = past + 60_000;
        assertTrue(allowedWith("{}"));
        assertFalse(allowedWith("{\"blocked\":true,\"unlimited\":true}"));
        assertFalse(allowedWith("{\"until\":" + past + "}"));
        assertTrue(allowedWith("{\"until\":" + future + ",\"readers\":{\"plinEnabled\":false}}"));
        // With unlimited set, neither an expired until nor yapeEnabled false denies; without
        // unlimited, yapeEnabled false alone denies, while a readers map that names only
        // plinEnabled leaves Yape allowed.
        assertTrue(allowedWith("{\"until\":" + past + ",\"unlimited\":true,\"readers\":{\"yapeEnabled\":false}}"));
        assertFalse(allowedWith("{\"readers\":{\"yapeEnabled\":false}}"));
        assertFalse(allowedWith("{\"account\":\"otra\"}"));
        // apply must still store a policy for a different account, so data returns it even though
        // allowed would now deny.
        ReaderPolicy.apply(app, new JSONObject().put("account", "otra").put("revision", 1));
        assertEquals("otra", ReaderPolicy.data(app).optString("account"));
    }

    @Test public void blockersAreReportedInOrder() {
        // Each call clears one more blocker in turn and expects the next message; the last call,
        // with nothing left, expects an empty string.
        assertEquals("Falta permitir acceso a notificaciones en Android", ReaderActivationText.blocker(false, false, true, false, false));
        assertEquals("Falta conectar este celular a tu cuenta", ReaderActivationText.blocker(true, false, true, false, false));
        assertEquals("La lectura está pausada por la cuenta vinculada", ReaderActivationText.blocker(true, true, true, false, false));
        assertEquals("Elige el banco donde recibes Plin", ReaderActivationText.blocker(true, true, false, false, false));
        assertEquals("El lector de Android se está conectando", ReaderActivationText.blocker(true, true, false, true, false));
        assertEquals("", ReaderActivationText.blocker(true, true, false, true, true));
    }

    @Test public void remoteSettingsNeverOverwriteAPendingChange() throws Exception {
        // readingPending marks a local change not yet sent; lemon, prexpe, sip and plinBank are
        // set so the test can see that a remote JSON which lacks them leaves them as they were.
        prefs().edit().putBoolean("lemon", true).putBoolean("prexpe", true).putBoolean("sip", true).putString("plinBank", "bbva").putBoolean("readingPending", true).commit();
        JSONObject remote = new JSONObject("{\"yapeEnabled\":false,\"plinEnabled\":false,\"walletEnabled\":true,\"whatsappEnabled\":false}");
        // Passes a separate copy, so whatever the first call does to its argument cannot reach the
        // second call.
        ReadingSettings.acceptRemote(app, new JSONObject(remote.toString()));
        assertTrue(prefs().getBoolean("yape", true) && prefs().getBoolean("readingPending", false));
        prefs().edit().putBoolean("readingPending", false).commit();
        ReadingSettings.acceptRemote(app, remote);
        // Once the flag is cleared, the same remote turns yape off and wallet on, keeps the keys
        // it does not mention, and does not set readingRevision.
        assertFalse(prefs().getBoolean("yape", true) || prefs().getBoolean("readingPending", false));
        assertTrue(prefs().getBoolean("wallet", false) && prefs().getBoolean("lemon", false) && prefs().getBoolean("prexpe", false) && prefs().getBoolean("sip", false));
        assertEquals("bbva", prefs().getString("plinBank", ""));
        assertEquals(0, prefs().getLong("readingRevision", 0));
    }
}
