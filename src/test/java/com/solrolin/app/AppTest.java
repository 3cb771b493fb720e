/*
 * Base for the app's Robolectric tests. It provides the application, its stored preferences, a
 * started MainActivity and the bridge object the page calls, plus builders for notices and for a
 * connected PaymentListener. The static PaymentListener.live is cleared after every test, so a
 * listener from one test never receives speech or notices in the next.
 */
package com.solrolin.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.Process;
import android.service.notification.StatusBarNotification;
import android.speech.tts.TextToSpeech;

import java.util.Locale;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowTextToSpeech;

/** The set-up that the app's tests share: the app started as Android starts it. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    /**
     * 64 lowercase hex characters. BridgeTest expects link to accept this value and to reject both
     * its upper-case form and the 63-character cut.
     */
    static final String TOKEN = "0123456789abcdef".repeat(4);
    final Application app = RuntimeEnvironment.getApplication();

    @After public void resetLive() { PaymentListener.live = null; }

    SharedPreferences prefs() { return Store.prefs(app); }
    static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    ActivityController<MainActivity> started() { return Robolectric.buildActivity(MainActivity.class).setup(); }
    /**
     * Returns the object the activity registers on its WebView under the name the page uses. The
     * cast expects that object to be a MainActivity.Bridge.
     */
    static MainActivity.Bridge bridge(MainActivity a) { return (MainActivity.Bridge) shadowOf(a.web).getJavascriptInterface("SolrolinDevice"); }

    /** The engine starts with a Spanish voice, as Android's does once its init callback fires. */
    static void spanishVoice(TextToSpeech tts) {
        // The es-PE locale must be available before onInit fires. Without a Spanish locale the app
        // does not use the engine and shows a toast instead, as
        // withoutASpanishVoiceTheEngineIsNotUsed checks.
        ShadowTextToSpeech.addLanguageAvailability(new Locale("es", "PE"));
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
    }
    static String lastSpoken(TextToSpeech tts) { return shadowOf(tts).getLastSpokenText(); }

    void grantAccess() {
        shadowOf(app.getSystemService(NotificationManager.class)).setNotificationListenerAccessGranted(new ComponentName(app, PaymentListener.class), true);
    }

    StatusBarNotification notice(String pkg, int id, long postTime, String title, String text) {
        Notification n = new Notification.Builder(app, "avisos").setContentTitle(title).setContentText(text).build();
        // postTime becomes the notice's time. ListenerTest reads it back as occurred_at and uses
        // it to decide which active notices are replayed on connect.
        return new StatusBarNotification(pkg, pkg, id, null, 0, 0, 0, n, Process.myUserHandle(), postTime);
    }

    /** The listener as Android starts it: created, its voice ready, then connected with these notices active. */
    PaymentListener listener(StatusBarNotification... active) {
        // Only create() runs here. The voice is readied and active notices are added before
        // onListenerConnected, so connecting finds both. The closing idle() runs whatever
        // connecting posts to the main looper.
        PaymentListener l = Robolectric.buildService(PaymentListener.class).create().get();
        spanishVoice(l.tts);
        for (StatusBarNotification n : active) shadowOf(l).addActiveNotification(n);
        l.onListenerConnected();
        idle();
        return l;
    }
}
