/*
 * Configures a TextToSpeech engine for Spanish speech on the media stream and queues announcements
 * on it; message delegates to YapeAnnouncement.
 */
package com.solrolin.app;

import android.media.AudioAttributes;
import android.media.AudioManager;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;

import java.util.Locale;
import java.util.UUID;

final class YapeSpeech {
  static boolean configure(TextToSpeech voice) {
    voice.setAudioAttributes(new AudioAttributes.Builder()
      .setUsage(AudioAttributes.USAGE_MEDIA)
      .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
      .build());
    voice.setSpeechRate(0.95f);
    int result = voice.setLanguage(new Locale("es", "PE"));
    // Negative results mean missing data or no support. Spain Spanish is tried once, and false
    // means neither is usable.
    if (result < 0) result = voice.setLanguage(new Locale("es", "ES"));
    return result >= TextToSpeech.LANG_AVAILABLE;
  }
  static String message(PaymentParser.Payment payment) {
    return YapeAnnouncement.message(payment);
  }
  static int speak(TextToSpeech voice, String text) {
    Bundle options = new Bundle();
    options.putFloat(TextToSpeech.Engine.KEY_PARAM_VOLUME, 1f);
    options.putInt(TextToSpeech.Engine.KEY_PARAM_STREAM, AudioManager.STREAM_MUSIC);
    // QUEUE_ADD appends behind any speech in progress, and each call gets a fresh random utterance
    // id.
    return voice.speak(text, TextToSpeech.QUEUE_ADD, options, UUID.randomUUID().toString());
  }
}
