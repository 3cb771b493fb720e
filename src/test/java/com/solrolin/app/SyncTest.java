/*
 * Runs SyncJob end to end against the in-process PaymentsServer on port 443, which knows an
 * account under TOKEN and a blocked one under TOKEN with its zeros turned to e. Each test stores
 * rows or settings through Store, ReaderPolicy and ReadingSettings, runs the job through
 * onStartJob and waits for it to finish. It then checks what the server received and kept, the
 * sent flags on the rows and the syncStatus text. startServer runs before each test so the token
 * and account are in prefs, and stopServer frees the port afterwards.
 */
package com.solrolin.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.os.Bundle;
import android.os.PersistableBundle;

import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowJobService;

import stubs.PaymentsServer;

/** SyncJob against the payments server's replacement in stubs/, on this machine. */
public class SyncTest extends AppTest {
    /**
     * Package name of the Yape app, used as the row source, which the server maps to the
     * yapeEnabled reader.
     */
    static final String YAPE = "com.bcp.innovacxion.yapeapp";
    PaymentsServer server;

    @Before public void startServer() throws Exception {
        // The key store path comes from the stub.keyStore system property.
        server = PaymentsServer.start(443, System.getProperty("stub.keyStore"), "changeit",
                "{\"" + TOKEN + "\":{\"account\":\"tienda\"},\"" + TOKEN.replace('0', 'e') + "\":{\"account\":\"bloqueada\",\"blocked\":true}}");
        prefs().edit().putString("token", TOKEN).putString("account", "tienda").commit();
    }

    /**
     * server is null when a test has already stopped it, so it is not stopped twice.
     */
    @After public void stopServer() { if (server != null) server.stop(); }

    /** Runs the job as JobScheduler does; answers whether it asked for a retry. */
    boolean runJob() throws Exception {
        SyncJob job = Robolectric.buildService(SyncJob.class).create().get();
        // onStartJob must return true, meaning the work goes on after it returns; the loop then
        // polls every 20 ms for up to 1000 tries, about 20 seconds, until the shadow sees
        // jobFinished. Job id 81 is the one-off id checked in scheduleRegistersBothJobsOnce.
        assertTrue(job.onStartJob(new JobParameters(null, null, 81, new PersistableBundle(), new Bundle(), null, 0, false, false, false, null, null, null)));
        ShadowJobService shadow = shadowOf(job);
        for (int i = 0; i < 1000 && !shadow.getIsJobFinished(); i++) Thread.sleep(20);
        assertTrue(shadow.getIsJobFinished());
        // The reschedule flag passed to jobFinished is the answer: true asks JobScheduler to
        // retry.
        return shadow.getIsRescheduleNeeded();
    }

    void payment(String id) throws Exception {
        // Each row carries event_id and amount_cents, which the server requires, plus the Yape
        // source.
        Store.add(app, new JSONObject().put("source", YAPE).put("event_id", id).put("occurred_at", System.currentTimeMillis()).put("amount_cents", 1500).put("payer", "Luis"));
    }

    /**
     * This is the server's live map for TOKEN, so changes made here reach the next request, and
     * whatever the server stores can be read back.
     */
    Map<String, Object> account() { return server.accounts.get(TOKEN); }
    String syncStatus() { return prefs().getString("syncStatus", ""); }

    @Test public void syncSendsTheHeartbeatThenTheRowsAndMarksThemSent() throws Exception {
        payment("e1");
        payment("e2");
        assertFalse(runJob());
        // Three bodies are expected: the heartbeat first, then e1 and e2 in the order they were
        // stored.
        assertEquals(3, server.received.size());
        assertEquals(true, server.received.get(0).get("heartbeat"));
        assertEquals("e2", server.received.get(1).get("event_id"));
        assertEquals(((Map<?, ?>) account().get("events")).keySet(), java.util.Set.of("e1", "e2"));
        assertTrue(Store.rows(app).getJSONObject(0).getBoolean("sent") && Store.rows(app).getJSONObject(1).getBoolean("sent"));
        assertEquals("Sincronización conectada", syncStatus());
        // Without a token the job sends nothing, as the count stays at 3, and it still asks for no
        // retry.
        prefs().edit().remove("token").commit();
        assertFalse(runJob());
        assertEquals(3, server.received.size());
    }

    @Test public void serverSettingsReachThePhoneAndPendingOnesReachTheServer() throws Exception {
        // The heartbeat reply carries these two maps, so after one run the policy revision, wallet
        // and plinBank are on the phone.
        account().put("readerPolicy", Map.of("account", "tienda", "revision", new java.math.BigDecimal(3)));
        account().put("paymentPreferences", Map.of("yapeEnabled", true, "plinEnabled", false, "walletEnabled", true, "whatsappEnabled", false, "plinBank", "bbva"));
        assertFalse(runJob());
        assertEquals(3, ReaderPolicy.data(app).getLong("revision"));
        assertTrue(prefs().getBoolean("wallet", false));
        assertEquals("bbva", prefs().getString("plinBank", ""));
        // Applying with true marks a pending change; the next heartbeat sends it as
        // readingPreferences, the server keeps it as paymentPreferences, and readingPending is
        // cleared.
        ReadingSettings.apply(app, ReadingSettings.snapshot(app).put("whatsappEnabled", true).put("plinBank", "interbank"), true);
        assertFalse(runJob());
        assertEquals(false, prefs().getBoolean("readingPending", true));
        Map<?, ?> kept = (Map<?, ?>) account().get("paymentPreferences");
        assertEquals(true, kept.get("whatsappEnabled"));
        assertEquals("interbank", kept.get("plinBank"));
    }

    @Test public void refusalsSetTheStatusAndRetryOnlyWhenWorthIt() throws Exception {
        // With every reader off the server answers ignored, yet the row is still marked sent and
        // no event is kept.
        account().put("paymentPreferences", Map.of("yapeEnabled", false, "plinEnabled", false, "walletEnabled", false, "whatsappEnabled", false, "plinBank", ""));
        payment("e1");
        assertFalse(runJob());
        assertTrue(Store.rows(app).getJSONObject(0).getBoolean("sent"));
        assertNull(account().get("events"));
        // Turning each 1 into f gives a token the server does not know, which gets a 401, while
        // the e token is the blocked account, which gets a 403; each sets its own status and
        // neither asks for a retry, whereas a stopped server does.
        prefs().edit().putString("token", TOKEN.replace('1', 'f')).commit();
        assertFalse(runJob());
        assertEquals("Vinculación vencida: vuelve a conectar este celular", syncStatus());
        prefs().edit().putString("token", TOKEN.replace('0', 'e')).commit();
        assertFalse(runJob());
        assertEquals("Sin acceso: revisa el plan o la suspensión de tu cuenta", syncStatus());
        server.stop();
        server = null;
        assertTrue(runJob());
        assertEquals("Sin conexión al servidor; los pagos quedan guardados en este celular", syncStatus());
    }

    @Test public void scheduleRegistersBothJobsOnce() {
        // Calling schedule twice must leave the same two JobInfo objects: id 82 periodic every 15
        // minutes and one-off id 81 for SyncJob.
        Store.schedule(app);
        JobScheduler jobs = app.getSystemService(JobScheduler.class);
        JobInfo periodic = jobs.getPendingJob(82), once = jobs.getPendingJob(81);
        Store.schedule(app);
        assertEquals(2, jobs.getAllPendingJobs().size());
        assertSame(periodic, jobs.getPendingJob(82));
        assertSame(once, jobs.getPendingJob(81));
        assertTrue(periodic.isPeriodic());
        assertEquals(15 * 60_000, periodic.getIntervalMillis());
        assertFalse(once.isPeriodic());
        assertEquals(SyncJob.class.getName(), once.getService().getClassName());
    }

    @Test public void sentRowsArePrunedButTodaysAndUnsentOnesKept() throws Exception {
        // old is three days back. The expected 102 rows are hoy, pendiente and the 100 newest old
        // rows, viejo102 down to viejo3, so rows are listed newest first and the three oldest sent
        // rows are dropped.
        long old = System.currentTimeMillis() - 3 * 86_400_000L;
        for (int i = 0; i < 103; i++) Store.add(app, new JSONObject().put("event_id", "viejo" + i).put("occurred_at", old).put("sent", true));
        Store.add(app, new JSONObject().put("event_id", "pendiente").put("occurred_at", old));
        Store.add(app, new JSONObject().put("event_id", "hoy").put("occurred_at", System.currentTimeMillis()).put("sent", true));
        Store.sent(app, "hoy");
        assertEquals(102, Store.rows(app).length());
        assertFalse(Store.rows(app).getJSONObject(1).optBoolean("sent"));
        assertEquals("viejo102", Store.rows(app).getJSONObject(2).getString("event_id"));
    }
}
