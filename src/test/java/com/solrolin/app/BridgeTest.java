/*
 * Calls each bridge method the page uses and checks the effect in stored preferences, in the
 * shadowed system services, in the text spoken and in the JavaScript sent back to the page. JUnit
 * builds a new instance per test, so the field initializers give every test its own started
 * activity and bridge. Tests that need lifecycle control start a second activity themselves. Each
 * case is set up by writing preferences directly and checked by reading them back after the bridge
 * call. Some tests also start a PaymentListener, to show that speech moves to its engine once it
 * is live.
 */
package com.solrolin.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.job.JobScheduler;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.speech.RecognitionService;
import android.speech.SpeechRecognizer;
import android.util.Base64;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNotificationListenerService;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.ShadowToast;

/** Each job of the page, called through the bridge that the started MainActivity registers. */
public class BridgeTest extends AppTest {
    /**
     * The reading the page sends: every reader flag, the enabled custom reader ids and the Plin
     * bank. The test expects it to be refused when the bank is unknown or the yapeEnabled key is
     * absent.
     */
    static final String READING = "{\"yapeEnabled\":true,\"plinEnabled\":true,\"walletEnabled\":false,\"whatsappEnabled\":true,\"lemonEnabled\":true,\"prexEnabled\":false,"
            + "\"sipEnabled\":false,\"agoraEnabled\":true,\"binanceEnabled\":false,\"customEnabled\":[\"c1\"],\"plinBank\":\"interbank\"}";
    /**
     * Returned by configureReading for any refused reading. A refused call leaves the revision and
     * the stored bank as they were.
     */
    static final String NOT_SAVED = "No se pudo guardar la lectura en el celular";
    final MainActivity a = started().get();
    final MainActivity.Bridge b = bridge(a);

    @Test public void statusReflectsStoredStateAndPermissions() throws Exception {
        // On a fresh install there is no token and no notification access, so both flags are false
        // and the status line reports access as pending.
        JSONObject s = new JSONObject(b.getStatus());
        assertFalse(s.getBoolean("linked"));
        assertFalse(s.getBoolean("notifications"));
        assertEquals("Acceso a notificaciones pendiente", b.status());
        // Version name followed by the version code in parentheses.
        assertEquals("1.3.5 (1)", s.getString("appVersion"));
        assertEquals("Sincronización pendiente", s.getString("syncStatus"));
        a.getSystemService(AudioManager.class).setStreamVolume(AudioManager.STREAM_MUSIC, 7, 0);
        prefs().edit().putString("token", TOKEN).putString("account", "tienda").putBoolean("plin", true).putString("plinBank", "bbva")
                .putBoolean("voice", false).putString("syncStatus", "Sincronización conectada").commit();
        grantAccess();
        ShadowSettings.setCanDrawOverlays(true);
        s = new JSONObject(b.getStatus());
        assertTrue(s.getBoolean("linked") && s.getBoolean("notifications") && s.getBoolean("overlay") && s.getBoolean("plin"));
        assertEquals("tienda", s.getString("account"));
        // mediaVolume is the music stream level as a whole percentage of its maximum, using
        // integer division. For example, level 7 of a maximum of 15 gives 700 / 15 = 46.
        assertEquals(7 * 100 / a.getSystemService(AudioManager.class).getStreamMaxVolume(AudioManager.STREAM_MUSIC), s.getInt("mediaVolume"));
        assertTrue(s.getJSONObject("readingPreferences").getBoolean("plinEnabled"));
        assertEquals("bbva", s.getJSONObject("readingPreferences").getString("plinBank"));
        assertEquals("Sincronización conectada", s.getString("syncStatus"));
        assertEquals("Acceso a notificaciones concedido", b.status());
        assertFalse(b.voiceEnabled());
    }

    @Test public void linkChecksTheTokenStoresAndSchedules() {
        JobScheduler jobs = a.getSystemService(JobScheduler.class);
        jobs.cancelAll();
        // An upper-case token and a 63-character token are both refused. Neither stores a token
        // nor schedules job 81.
        assertEquals("Token inválido", b.link(TOKEN.toUpperCase(), "tienda"));
        assertEquals("Token inválido", b.link(TOKEN.substring(1), "tienda"));
        assertFalse(prefs().contains("token"));
        assertNull(jobs.getPendingJob(81));
        // A valid link stores the token and account and schedules both jobs 81 and 82.
        assertEquals("ok", b.link(TOKEN, "tienda"));
        assertEquals(TOKEN, prefs().getString("token", ""));
        assertEquals("tienda", prefs().getString("account", ""));
        assertNotNull(jobs.getPendingJob(81));
        assertNotNull(jobs.getPendingJob(82));
        // Linking again with the same token and account keeps the stored payments, bank and
        // pending flag. Linking with a different token removes all three.
        prefs().edit().putString("payments", "[{\"event_id\":\"e1\"}]").putString("plinBank", "bbva").putBoolean("readingPending", true).commit();
        assertEquals("ok", b.link(TOKEN, "tienda"));
        assertEquals("bbva", prefs().getString("plinBank", ""));
        assertEquals("ok", b.link("fedcba9876543210".repeat(4), "otra"));
        assertFalse(prefs().contains("payments") || prefs().contains("plinBank") || prefs().getBoolean("readingPending", true));
        // Link errors are cut to 240 characters: 300 go in and 240 are stored.
        b.recordLinkError("x".repeat(300));
        assertEquals(240, prefs().getString("linkError", "").length());
        // The installation id is non-empty and stays the same across calls.
        String id = b.getInstallationId();
        assertFalse(id.isEmpty());
        assertEquals(id, b.getInstallationId());
    }

    @Test public void unlinkTurnsOptionalSourcesOffAndKeepsYape() {
        prefs().edit().putString("token", TOKEN).putString("account", "tienda").putString("payments", "[]").putBoolean("yape", false)
                .putBoolean("plin", true).putBoolean("wallet", true).putBoolean("binance", true).putBoolean("floating", true).commit();
        // unlink removes the token, account and payments and leaves every listed source off. That
        // includes yape, which was stored as false and stays false.
        assertEquals("ok", b.unlink());
        assertFalse(prefs().contains("token") || prefs().contains("account") || prefs().contains("payments"));
        for (String key : new String[]{"plin", "wallet", "binance", "floating", "yape"}) assertFalse(key, prefs().getBoolean(key, true));
    }

    @Test public void readingChoicesAreSavedValidatedAndAcknowledged() throws Exception {
        // An accepted reading moves readingRevision from 0 to 1 and sets readingPending until the
        // page acknowledges that same reading.
        assertEquals("ok", b.configureReading(READING));
        JSONObject saved = ReadingSettings.snapshot(a);
        for (String key : new String[]{"plinEnabled", "whatsappEnabled", "lemonEnabled", "agoraEnabled"}) assertTrue(key, saved.getBoolean(key));
        assertEquals("interbank", saved.getString("plinBank"));
        assertEquals("[\"c1\"]", saved.getJSONArray("customEnabled").toString());
        assertTrue(prefs().getBoolean("readingPending", false));
        assertEquals(1, prefs().getLong("readingRevision", 0));
        // Malformed JSON, the unknown bank "bcp" and a reading without yapeEnabled are all
        // refused.
        assertEquals(NOT_SAVED, b.configureReading("{"));
        assertEquals(NOT_SAVED, b.configureReading(READING.replace("interbank", "bcp")));
        assertEquals(NOT_SAVED, b.configureReading(READING.replace("\"yapeEnabled\":true,", "")));
        assertEquals(1, prefs().getLong("readingRevision", 0));
        assertEquals("interbank", prefs().getString("plinBank", ""));
        // The acknowledgement only clears the pending flag when its JSON matches the saved
        // reading. A different bank returns false and leaves the flag set.
        assertFalse(b.acknowledgeReading(READING.replace("interbank", "bbva")));
        assertTrue(prefs().getBoolean("readingPending", false));
        assertTrue(b.acknowledgeReading(READING));
        assertFalse(prefs().getBoolean("readingPending", true));

        // Each single-source setter writes the same flag that snapshot reports under its Enabled
        // key.
        b.setYape(false); b.setPlin(false); b.setSip(true); b.setAgora(false); b.setBinance(true);
        b.setLemon(false); b.setPrex(true); b.setWallet(true); b.setWhatsApp(false);
        saved = ReadingSettings.snapshot(a);
        for (String key : new String[]{"sipEnabled", "binanceEnabled", "prexEnabled", "walletEnabled"}) assertTrue(key, saved.getBoolean(key));
        for (String key : new String[]{"yapeEnabled", "plinEnabled", "agoraEnabled", "lemonEnabled", "whatsappEnabled"}) assertFalse(key, saved.getBoolean(key));
        b.setPlinBank("bbva");
        // setPlinBank ignores the unlisted "bcp", so bbva stays stored.
        b.setPlinBank("bcp");
        assertEquals("bbva", prefs().getString("plinBank", ""));
        // setBank also accepts a bank app's package name and stores the short bank id. Turning a
        // bank off here leaves the stored bank empty.
        b.setBank("pe.com.scotiabank.blpm.android.client", true);
        assertEquals("scotiabank", prefs().getString("plinBank", ""));
        b.setBank("interbank", false);
        assertEquals("", prefs().getString("plinBank", "x"));
        PackageInfo bbva = new PackageInfo();
        bbva.packageName = "com.bbva.nxt_peru";
        shadowOf(a.getPackageManager()).installPackage(bbva);
        b.setBank("bbva", true);
        // getBankApps has one entry per PlinBanks.IDS, in that order. The entry at index 2
        // reflects the installed and chosen BBVA package; the one at index 1 is neither installed
        // nor enabled.
        JSONArray apps = new JSONArray(b.getBankApps());
        assertEquals(PlinBanks.IDS.length, apps.length());
        assertTrue(apps.getJSONObject(2).getBoolean("installed") && apps.getJSONObject(2).getBoolean("enabled"));
        assertFalse(apps.getJSONObject(1).getBoolean("installed") || apps.getJSONObject(1).getBoolean("enabled"));
        b.pauseReading(true);
        assertTrue(prefs().getBoolean("readingPaused", false));
    }

    @Test public void readerConfirmationIsSpokenNowOrOnceItsBlockerIsGone() {
        ActivityController<MainActivity> c = started();
        MainActivity.Bridge b = bridge(c.get());
        PaymentListener l = listener();
        grantAccess();
        prefs().edit().putString("token", TOKEN).commit();
        // The empty bank enables Plin without a bank, which blocks its confirmation later in this
        // test.
        assertEquals("ok", b.configureReading(READING.replace("interbank", "")));
        // With a token, notification access and a live listener, the confirmation is spoken by the
        // listener's engine.
        b.confirmReader("yapeEnabled");
        assertEquals("Activado lector de Yape.", lastSpoken(l.tts));
        assertEquals("Elige el banco donde recibes Plin", b.readerProblem("plinEnabled"));
        b.confirmReader("plinEnabled");
        // A blocked reader is confirmed as saved, and the spoken text names what is still missing.
        assertEquals("Lector de Plin guardado. Elige el banco donde recibes Plin.", lastSpoken(l.tts));
        b.setPlinBank("bbva");
        // Once the bank is set, the next resume speaks the confirmation that was held back. The
        // second resume adds nothing, so the held confirmation is spoken exactly once.
        c.pause().resume();
        assertEquals("Activado lector de Plin.", lastSpoken(l.tts));
        int spoken = shadowOf(l.tts).getSpokenTextList().size();
        c.pause().resume();
        assertEquals(spoken, shadowOf(l.tts).getSpokenTextList().size());
    }

    @Test public void readerPolicyAndCustomReaders() throws Exception {
        prefs().edit().putString("token", TOKEN).putString("account", "tienda").commit();
        // Revision 5 is applied. The later revision 4 is older, so it is ignored and revision 5
        // stays.
        b.configureReaderPolicy("{\"account\":\"tienda\",\"revision\":5,\"readers\":{\"plinEnabled\":false},\"customs\":[{\"id\":\"c1\",\"pkg\":\"pe.tienda.app\",\"name\":\"Tienda\"}]}");
        b.configureReaderPolicy("{\"account\":\"tienda\",\"revision\":4}");
        assertEquals(5, ReaderPolicy.data(a).getLong("revision"));
        assertEquals("Este lector no está incluido en tu acceso actual", b.readerProblem("plinEnabled"));
        // Custom readers must come as a JSON array of ids. The object form stores nothing.
        b.setCustomReaders("{\"c1\":true}");
        assertFalse(prefs().contains("customReaders"));
        b.setCustomReaders("[\"c1\"]");
        ResolveInfo launcher = new ResolveInfo();
        launcher.activityInfo = new ActivityInfo();
        launcher.activityInfo.packageName = "pe.tienda.app";
        launcher.nonLocalizedLabel = "Tienda";
        // getInstalledApps lists launcher activities by label and package name.
        shadowOf(a.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), launcher);
        assertTrue(b.getInstalledApps().contains("{\"name\":\"Tienda\",\"pkg\":\"pe.tienda.app\"}"));
        spanishVoice(a.tts);
        // No listener is live yet, so the confirmation goes to the activity's engine and says
        // notification access is still needed.
        b.confirmCustomReader("c1");
        assertEquals("Lector guardado. Falta permitir acceso a notificaciones en Android.", lastSpoken(a.tts));
        grantAccess();
        PaymentListener l = listener();
        // c2 is not in the policy's customs, so nothing is spoken. The confirmation for c1 uses
        // the name given in the policy.
        b.confirmCustomReader("c2");
        assertNull(lastSpoken(l.tts));
        b.confirmCustomReader("c1");
        assertEquals("Activado lector de Tienda.", lastSpoken(l.tts));
    }

    @Test public void speechGoesToTheListenerTheEngineOrTheStartupQueue() {
        // Before the engine is ready, speech is queued. It is spoken as soon as the Spanish voice
        // comes up.
        b.speak("Uno");
        assertNull(lastSpoken(a.tts));
        spanishVoice(a.tts);
        assertEquals(List.of("Uno"), shadowOf(a.tts).getSpokenTextList());
        b.testYapeNotification();
        assertEquals("Pago recibido, yapesito de luis. 15 soles. Código de seguridad 1 2 3.", lastSpoken(a.tts));
        PaymentListener l = listener();
        // With a listener live, speech goes to its engine, so the activity's engine keeps its two
        // spoken lines.
        b.speak("Dos");
        assertEquals("Dos", lastSpoken(l.tts));
        assertEquals(2, shadowOf(a.tts).getSpokenTextList().size());
        b.setVoice(false);
        assertFalse(b.voiceEnabled());
        b.stopVoice();
        // stopVoice stops both the activity's engine and the listener's engine.
        assertTrue(shadowOf(a.tts).isStopped() && shadowOf(l.tts).isStopped());
    }

    @Test public void withoutASpanishVoiceTheEngineIsNotUsed() {
        // Init succeeds with no Spanish locale added. Both the toast shown here and the later one
        // check that neither speak nor the test notice reaches the engine.
        shadowOf(a.tts).getOnInitListener().onInit(android.speech.tts.TextToSpeech.SUCCESS);
        assertEquals("Instala una voz en español en Texto a voz de Android", ShadowToast.getTextOfLatestToast());
        b.speak("Uno");
        b.testYapeNotification();
        assertEquals("Falta una voz en español en Texto a voz de Android", ShadowToast.getTextOfLatestToast());
        assertTrue(shadowOf(a.tts).getSpokenTextList().isEmpty());
    }

    @Test public void dictationAsksForTheMicrophoneAndReportsToThePage() {
        List<String> page = new ArrayList<>();
        // Replaces the page's WebView with one that records each script, so the events sent to the
        // page can be compared in order.
        a.web = new WebView(a) { @Override public void evaluateJavascript(String script, ValueCallback<String> callback) { page.add(script); } };
        String[] audio = {Manifest.permission.RECORD_AUDIO};
        // RECORD_AUDIO is not granted, so startListening requests it. A denial under request code
        // 21 sends the page an error event with "not-allowed".
        b.startListening("v1");
        assertArrayEquals(audio, shadowOf(a).getLastRequestedPermission().requestedPermissions);
        a.onRequestPermissionsResult(21, audio, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(List.of("window.ncNativeVoiceEvent&&window.ncNativeVoiceEvent(\"v1\",\"error\",\"not-allowed\")"), page);
        page.clear();
        shadowOf(a.getApplication()).grantPermissions(audio);
        ResolveInfo service = new ResolveInfo();
        service.serviceInfo = new ServiceInfo();
        service.serviceInfo.packageName = "com.voz";
        service.serviceInfo.name = "com.voz.Servicio";
        // A recognition service must resolve for the recognizer to start after the permission is
        // granted.
        shadowOf(a.getPackageManager()).addResolveInfoForIntent(new Intent(RecognitionService.SERVICE_INTERFACE), service);
        a.onRequestPermissionsResult(21, audio, new int[]{PackageManager.PERMISSION_GRANTED});
        Bundle results = new Bundle();
        results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(List.of("hola \"tú\"")));
        shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnResults(results);
        // The recognized text is sent as a JSON string, so its quotes are escaped. An "end" event
        // with empty text follows the result.
        assertEquals(List.of("window.ncNativeVoiceEvent&&window.ncNativeVoiceEvent(\"v1\",\"result\",\"hola \\\"tú\\\"\")",
                "window.ncNativeVoiceEvent&&window.ncNativeVoiceEvent(\"v1\",\"end\",\"\")"), page);
    }

    @Test public void permissionsBellSwitchAndTheSettingsDialog() {
        ShadowActivity sa = shadowOf(a);
        sa.clearNextStartedActivities();
        b.requestNotifications();
        Intent detail = sa.getNextStartedActivity();
        assertEquals("android.settings.NOTIFICATION_LISTENER_DETAIL_SETTINGS", detail.getAction());
        // The detail settings screen is opened for PaymentListener's component.
        assertEquals(new ComponentName(a, PaymentListener.class).flattenToString(), detail.getStringExtra("android.provider.extra.NOTIFICATION_LISTENER_COMPONENT_NAME"));
        b.permissions();
        assertEquals(detail.getAction(), sa.getNextStartedActivity().getAction());
        b.requestOverlay();
        Intent overlay = sa.getNextStartedActivity();
        assertEquals("android.settings.action.MANAGE_OVERLAY_PERMISSION", overlay.getAction());
        assertEquals("package:com.solrolin.app", overlay.getDataString());
        // The flag is stored, and the overlay settings screen opens again because overlay
        // permission is not granted in this test.
        b.setFloating(true);
        assertTrue(prefs().getBoolean("floating", false));
        assertEquals(overlay.getAction(), sa.getNextStartedActivity().getAction());
        // Without notification access, ensureReader opens the access screen. With access, it
        // requests a listener rebind instead.
        b.ensureReader();
        assertEquals(detail.getAction(), sa.getNextStartedActivity().getAction());
        grantAccess();
        int rebinds = ShadowNotificationListenerService.getRebindRequestCount();
        b.ensureReader();
        assertEquals(rebinds + 1, ShadowNotificationListenerService.getRebindRequestCount());

        spanishVoice(a.tts);
        // Expected screen for each of the five dialog items. Items 0 to 2 open settings and items
        // 3 and 4 open nothing. Item 2 also turns the floating bell on and item 3 turns it off.
        String[] actions = {detail.getAction(), overlay.getAction(), overlay.getAction(), null, null};
        for (int item = 0; item < 5; item++) {
            b.nativeSettings();
            ShadowAlertDialog dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
            assertEquals("Configuración Android", dialog.getTitle());
            assertEquals(5, dialog.getItems().length);
            dialog.clickOnItem(item);
            Intent opened = sa.getNextStartedActivity();
            assertEquals(actions[item], opened == null ? null : opened.getAction());
            if (item >= 2 && item <= 3) assertEquals(item == 2, prefs().getBoolean("floating", item != 2));
        }
        // The sample phrase spoken from the dialog goes to the activity's engine, made ready
        // above.
        assertEquals("María yapeó 15 soles", lastSpoken(a.tts));
    }

    @Test public void filesGoToTheClipboardTheCreatedDocumentAndThePicker() {
        ShadowActivity sa = shadowOf(a);
        b.copy("id-123");
        assertEquals("id-123", a.getSystemService(ClipboardManager.class).getPrimaryClip().getItemAt(0).getText().toString());
        // saveFile decodes the base64 and starts a create-document request (code 40) titled with
        // the file name. The bytes are written only after the result brings back a document uri.
        b.saveFile(Base64.encodeToString("{\"ok\":1}".getBytes(), Base64.DEFAULT), "solrolin-estado.json", "application/json");
        ShadowActivity.IntentForResult create = sa.getNextStartedActivityForResult();
        assertEquals(40, create.requestCode);
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, create.intent.getAction());
        assertEquals("solrolin-estado.json", create.intent.getStringExtra(Intent.EXTRA_TITLE));
        Uri document = Uri.parse("content://documentos/estado");
        ByteArrayOutputStream written = new ByteArrayOutputStream();
        shadowOf(a.getContentResolver()).registerOutputStream(document, written);
        sa.receiveResult(create.intent, Activity.RESULT_OK, new Intent().setData(document));
        assertEquals("{\"ok\":1}", written.toString());

        // A one-slot holder, so the chooser callback lambda can hand its result back to the test.
        Uri[][] picked = new Uri[1][];
        Uri image = Uri.parse("content://fotos/1");
        for (int result : new int[]{Activity.RESULT_OK, Activity.RESULT_CANCELED}) {
            // The chooser opens the document picker under code 41. OK delivers the picked uri as a
            // one-element array; cancel delivers null.
            assertTrue(shadowOf(a.web).getWebChromeClient().onShowFileChooser(a.web, v -> picked[0] = v, null));
            ShadowActivity.IntentForResult open = sa.getNextStartedActivityForResult();
            assertEquals(41, open.requestCode);
            assertEquals(Intent.ACTION_OPEN_DOCUMENT, open.intent.getAction());
            sa.receiveResult(open.intent, result, result == Activity.RESULT_OK ? new Intent().setData(image) : null);
            assertArrayEquals(result == Activity.RESULT_OK ? new Uri[]{image} : null, picked[0]);
        }
    }

    @Test public void mascotSettersKeepOnlyListedValues() {
        b.setMascot("dog", "red");
        b.setMascot("cat", "blue");
        // An unlisted model, colour or size is ignored, so the earlier valid values stay stored.
        b.setMascot("mouse", "pink");
        b.setMascotSize("large");
        b.setMascotSize("huge");
        assertEquals("dog", prefs().getString("mascotModel", ""));
        assertEquals("red", prefs().getString("mascotColor", ""));
        assertEquals("large", prefs().getString("mascotSize", ""));
    }
}
