/*
 * Hosts a full-screen WebView that shows a bundled HTML page and links it to device features:
 * speech output, speech input, file pick and save, notification-listener and overlay permissions,
 * and stored preferences. The page calls into Bridge, which is registered under two JavaScript
 * names; most Bridge methods read or write Store.prefs or post work to the UI thread. Native
 * results return to the page through evaluateJavascript, for voice events, back handling and
 * focus. Spoken messages go through speakQueued, which prefers the running PaymentListener
 * instance, then this activity's own TextToSpeech once configured, and otherwise buffers them
 * until setup finishes. Request codes 21 (microphone), 40 (save) and 41 (pick) tie each started
 * request to its result handler.
 */
package com.solrolin.app;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Insets;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.service.notification.NotificationListenerService;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.speech.tts.TextToSpeech;
import android.util.Base64;
import android.view.WindowInsets;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.io.OutputStream;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends Activity {
    WebView web;
    TextToSpeech tts;
    boolean ready;
    /**
     * Holds messages asked for before TextToSpeech is ready; drained in arrival order by the init
     * callback.
     */
    final ArrayDeque<String> startupAnnouncements = new ArrayDeque<>();
    /**
     * Picks a voice in order: the live listener, then this activity's engine once ready, else the
     * buffer. The buffer holds at most 30 messages, so the 31st and later messages are dropped
     * until it drains.
     */
    void speakQueued(String message) {
        if(PaymentListener.live != null) PaymentListener.live.say(message);
        else if(ready) YapeSpeech.speak(tts,message);
        else if(startupAnnouncements.size() < 30) startupAnnouncements.addLast(message);
    }
    /**
     * fileCallback is the page's open file-chooser request; export holds decoded bytes between
     * saveFile and the save result; voiceId tags every voice event so the page can match it to its
     * startListening call.
     */
    SpeechRecognizer recognizer; ValueCallback<Uri[]> fileCallback; byte[] export; String exportType, voiceId;
    /**
     * Volume keys are bound to the media stream, the same stream getStatus reports as mediaVolume.
     */
    @Override public void onCreate(Bundle savedInstanceState){super.onCreate(savedInstanceState); setVolumeControlStream(AudioManager.STREAM_MUSIC); getWindow().setStatusBarColor(0xff080f20);
        // Pads the root by the system bars, cutout and keyboard so no page content is drawn under
        // them.
        LinearLayout root=new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL); root.setOnApplyWindowInsetsListener((v,i)->{
            int left,top,right,bottom;
            // On API 30+ the keyboard inset is merged in by type; older levels read the combined
            // system-window insets.
            if(Build.VERSION.SDK_INT>=30){
                Insets bars=i.getInsets(WindowInsets.Type.systemBars()|WindowInsets.Type.displayCutout()|WindowInsets.Type.ime());
                left=bars.left;top=bars.top;right=bars.right;bottom=bars.bottom;
            }else{
                left=i.getSystemWindowInsetLeft();top=i.getSystemWindowInsetTop();right=i.getSystemWindowInsetRight();bottom=i.getSystemWindowInsetBottom();
            }
            // Returns consumed insets so the WebView child does not apply the same padding a
            // second time.
            v.setPadding(left,top,right,bottom);return Build.VERSION.SDK_INT>=30?WindowInsets.CONSUMED:i.consumeSystemWindowInsets();
        });
        // Width matches the parent with height 0 and weight 1, so the WebView fills the space left
        // inside the padding.
        web=new WebView(this); root.addView(web,new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,0,1));setContentView(root); root.requestApplyInsets();
        // On API 33+ the back gesture is routed to goHome, matching onBackPressed on older levels.
        if(Build.VERSION.SDK_INT>=33) getOnBackInvokedDispatcher().registerOnBackInvokedCallback(android.window.OnBackInvokedDispatcher.PRIORITY_DEFAULT,()->goHome());
        // ready becomes true only if the engine starts and YapeSpeech.configure accepts it. Only
        // then is the buffer drained through speakQueued; otherwise a toast asks for a Spanish
        // voice and buffered messages stay queued.
        tts=new TextToSpeech(this,s->{ready=s==TextToSpeech.SUCCESS;if(ready) { ready=YapeSpeech.configure(tts); if(ready) while(!startupAnnouncements.isEmpty()) speakQueued(startupAnnouncements.removeFirst()); else Toast.makeText(this,"Instala una voz en español en Texto a voz de Android",Toast.LENGTH_LONG).show(); } });
        // JavaScript and DOM storage serve the page, while file and content URLs and mixed HTTP
        // content stay blocked.
        WebSettings s=web.getSettings();s.setJavaScriptEnabled(true);s.setDomStorageEnabled(true);s.setAllowFileAccess(false);s.setAllowContentAccess(false);s.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        // The user-agent suffix lets the page tell it is running inside this shell; third-party
        // cookies are refused.
        s.setUserAgentString(s.getUserAgentString()+" Solrolin/1.3.5 Android SolrolinPrueba/8");CookieManager.getInstance().setAcceptCookie(true);CookieManager.getInstance().setAcceptThirdPartyCookies(web,false);
        // One Bridge instance is exposed under both names, so calls through either name share
        // state.
        Bridge bridge = new Bridge(); web.addJavascriptInterface(bridge,"SolrolinDevice");
        web.addJavascriptInterface(bridge,"AndroidNotipay");web.setWebViewClient(new WebViewClient(){
            // Only a main-frame request for the app address, with or without a trailing slash, is
            // served from the bundled app.html asset. Returning null lets any other request load
            // from the network.
            @Override public WebResourceResponse shouldInterceptRequest(WebView v,WebResourceRequest r){
                if(r.isForMainFrame()&&(r.getUrl().toString().equals("https://payapp.example/app")||r.getUrl().toString().equals("https://payapp.example/app/"))){
                    // The added policy blocks frames, plugins and base-URL changes, and no-store
                    // stops the page being cached.
                    try{java.util.Map<String,String>h=new java.util.HashMap<>();h.put("Content-Security-Policy","frame-src 'none'; object-src 'none'; base-uri 'none'");h.put("Cache-Control","no-store");return new WebResourceResponse("text/html","utf-8",200,"OK",h,getAssets().open("app.html"));}
                    catch(Exception e){return new WebResourceResponse("text/plain","utf-8",new java.io.ByteArrayInputStream("No se pudo abrir la app".getBytes()));}
                }
                return null;
            }
            // Keeps only the app address inside the WebView; every other navigation is passed to
            // external and cancelled here.
            @Override public boolean shouldOverrideUrlLoading(WebView v,WebResourceRequest r){Uri u=r.getUrl();if(u.toString().equals("https://payapp.example/app")||u.toString().equals("https://payapp.example/app/"))return false;external(u);return true;}
        }); web.setWebChromeClient(new WebChromeClient(){
            // An earlier unanswered chooser request is completed with null before the new one is
            // stored. Only PNG and JPEG images are offered, and the result arrives in
            // onActivityResult under code 41. If the picker cannot start, the page gets null at
            // once.
            @Override public boolean onShowFileChooser(WebView v,ValueCallback<Uri[]>c,FileChooserParams p){if(fileCallback!=null)fileCallback.onReceiveValue(null);fileCallback=c;try{Intent i=new Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType("image/*").putExtra(Intent.EXTRA_MIME_TYPES,new String[]{"image/png","image/jpeg"});startActivityForResult(i,41);}catch(Exception e){fileCallback.onReceiveValue(null);fileCallback=null;}return true;}
        }); web.setDownloadListener((u,m,c,t,l)->external(Uri.parse(u)));web.loadUrl("https://payapp.example/app");Store.schedule(this);
    }
    /**
     * Non-https links are ignored; when no app can open an https link, a toast is shown instead.
     */
    void external(Uri u){if(!"https".equals(u.getScheme())) return; try{startActivity(new Intent(Intent.ACTION_VIEW,u));}catch(Exception e){Toast.makeText(this,"No hay una aplicación para abrir el enlace",Toast.LENGTH_SHORT).show();}}
    /**
     * On API 27+ it asks NotificationManager directly. On older levels, or if that throws, it
     * scans the colon-separated secure setting. For example,
     * "a.b/a.b.S:com.solrolin.app/com.solrolin.app.PaymentListener" matches on its second entry.
     */
    boolean granted(){if(Build.VERSION.SDK_INT>=27)try{return getSystemService(NotificationManager.class).isNotificationListenerAccessGranted(new ComponentName(this,PaymentListener.class));}catch(Exception ignored){}String value=Settings.Secure.getString(getContentResolver(),"enabled_notification_listeners");if(value==null)return false;ComponentName me=new ComponentName(this,PaymentListener.class);for(String item:value.split(":"))if(me.equals(ComponentName.unflattenFromString(item)))return true;return false;}
    /**
     * Tries the settings screen for this one listener, then the general listener list, and finally
     * a toast giving the menu path.
     */
    void notifyPermission(){try{Intent i=new Intent("android.settings.NOTIFICATION_LISTENER_DETAIL_SETTINGS");i.putExtra("android.provider.extra.NOTIFICATION_LISTENER_COMPONENT_NAME",new ComponentName(this,PaymentListener.class).flattenToString());startActivity(i);return;}catch(Exception ignored){} try{startActivity(new Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS"));}catch(Exception e){Toast.makeText(this,"Abre Ajustes de Android > Acceso a notificaciones > Solrolin",Toast.LENGTH_LONG).show();}}
    void overlayPermission(){startActivity(new Intent("android.settings.action.MANAGE_OVERLAY_PERMISSION",Uri.parse("package:"+getPackageName())));}
    /**
     * The preference is saved before any check, so it persists even if permission is still
     * missing. Enabling without overlay rights opens that setting. Otherwise a live listener
     * redraws its bubble. With no listener, enabling also requests notification access, and
     * disabling only saves.
     */
    void floating(boolean on){Store.prefs(this).edit().putBoolean("floating",on).apply();if(on&&!Settings.canDrawOverlays(this))overlayPermission();else if(PaymentListener.live!=null)PaymentListener.live.updateBubble();else if(on){Toast.makeText(this,"Concede también acceso a notificaciones para iniciar la burbuja",Toast.LENGTH_LONG).show();notifyPermission();}}
    /**
     * The chosen index maps to an action in the same order as the labels; the voice test goes
     * through a new Bridge and so through speakQueued.
     */
    void nativeSettings(){String[] o={"Permiso para leer Yape","Permitir campana sobre otras apps","Mostrar campana","Ocultar campana","Probar voz"};new AlertDialog.Builder(this).setTitle("Configuración Android").setItems(o,(d,w)->{if(w==0)notifyPermission();else if(w==1)overlayPermission();else if(w==2)floating(true);else if(w==3)floating(false);else if(w==4)new Bridge().speak("María yapeó 15 soles");}).show();}
    /**
     * Asks the system to rebind the listener when access is granted but no instance is live. It
     * then refreshes the bubble, lets ReaderActivation announce pending activation through
     * speakQueued, and fires a focus event so the page can refresh its status.
     */
    @Override protected void onResume(){super.onResume();if(granted()&&PaymentListener.live==null)NotificationListenerService.requestRebind(new ComponentName(this,PaymentListener.class)); if(Store.prefs(this).getBoolean("floating",false)&&Settings.canDrawOverlays(this)&&!granted())Toast.makeText(this,"Activa el acceso a notificaciones para recibir los yapeos y mostrar la campana",Toast.LENGTH_LONG).show(); if(PaymentListener.live!=null)PaymentListener.live.updateBubble(); ReaderActivation.pending(this,granted(),PaymentListener.live!=null,this::speakQueued); if(web!=null)web.evaluateJavascript("window.dispatchEvent(new Event('focus'))",null);}
    /**
     * evaluateJavascript returns the JSON form of the result, so only the string "true" means the
     * page handled back. Any other result sends the task to the background rather than finishing
     * the activity.
     */
    void goHome(){if(web!=null)web.evaluateJavascript("Boolean(window.ncAndroidBack&&window.ncAndroidBack())",r->{if(!"true".equals(r))moveTaskToBack(true);});}
    /**
     * Releases the recognizer, speech engine and WebView before the activity is destroyed.
     */
    @Override public void onBackPressed(){goHome();} @Override protected void onDestroy(){if(recognizer!=null)recognizer.destroy();if(tts!=null)tts.shutdown();if(web!=null)web.destroy();super.onDestroy();}
    /**
     * JSONObject.quote turns each argument into a JavaScript string literal. The leading check
     * skips the call when the page defines no handler.
     */
    void speechEvent(String t,String s){if(web!=null)web.evaluateJavascript("window.ncNativeVoiceEvent&&window.ncNativeVoiceEvent("+JSONObject.quote(voiceId)+","+JSONObject.quote(t)+","+JSONObject.quote(s)+")",null);} 
    /**
     * voiceId is stored first so the permission callback can restart with the same id. A new
     * recognizer replaces any previous one. Errors send "error" with the numeric code and then
     * "end"; results send the first candidate, if any, and then "end".
     */
    void startSpeech(String id){voiceId=id;if(checkSelfPermission(Manifest.permission.RECORD_AUDIO)!=PackageManager.PERMISSION_GRANTED){requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO},21);return;}if(!SpeechRecognizer.isRecognitionAvailable(this)){speechEvent("error","not-available");return;}if(recognizer!=null)recognizer.destroy();recognizer=SpeechRecognizer.createSpeechRecognizer(this);recognizer.setRecognitionListener(new RecognitionListener(){public void onReadyForSpeech(Bundle p){}public void onBeginningOfSpeech(){}public void onRmsChanged(float r){}public void onBufferReceived(byte[] b){}public void onEndOfSpeech(){}public void onError(int e){speechEvent("error",String.valueOf(e));speechEvent("end","");}public void onResults(Bundle r){ArrayList<String> a=r.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);if(a!=null&&!a.isEmpty())speechEvent("result",a.get(0));speechEvent("end","");}public void onPartialResults(Bundle p){}public void onEvent(int t,Bundle p){}});Intent i=new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);i.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);i.putExtra(RecognizerIntent.EXTRA_LANGUAGE,"es-PE");recognizer.startListening(i);}
    /**
     * Only the microphone request code 21 is handled: a grant retries startSpeech with the stored
     * id, and a denial or empty result reports not-allowed.
     */
    @Override public void onRequestPermissionsResult(int c,String[] p,int[] r){super.onRequestPermissionsResult(c,p,r);if(c==21){if(r.length>0&&r[0]==PackageManager.PERMISSION_GRANTED)startSpeech(voiceId);else speechEvent("error","not-allowed");}}
    /**
     * Code 41 hands the page a one-element array, or null on cancel, and clears the callback. Code
     * 40 writes the pending export to the chosen document and clears export in finally, whether or
     * not the write succeeded.
     */
    @Override protected void onActivityResult(int c,int r,Intent d){super.onActivityResult(c,r,d);if(c==41&&fileCallback!=null){Uri u=r==RESULT_OK&&d!=null?d.getData():null;fileCallback.onReceiveValue(u==null?null:new Uri[]{u});fileCallback=null;return;}if(c==40&&r==RESULT_OK&&d!=null&&export!=null){try(OutputStream o=getContentResolver().openOutputStream(d.getData())){o.write(export);Toast.makeText(this,"Archivo guardado",Toast.LENGTH_SHORT).show();}catch(Exception e){Toast.makeText(this,"No se pudo guardar",Toast.LENGTH_SHORT).show();}finally{export=null;}}}
    /**
     * Methods called from page JavaScript. They run on a WebView background thread, so UI and
     * dialog work is posted with runOnUiThread.
     */
    public class Bridge{
        @JavascriptInterface public boolean mascotOverlaySupport(){return true;}
        /**
         * Volume is an integer percentage, for example 7 of 15 gives 700/15 = 46. It stays -1 if
         * the maximum is zero or AudioManager fails. linked is true when a token is stored, and
         * any exception while building the JSON returns "{}".
         */
        @JavascriptInterface public String getStatus(){int p=-1;try{AudioManager am=getSystemService(AudioManager.class);int mx=am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);if(mx>0)p=am.getStreamVolume(AudioManager.STREAM_MUSIC)*100/mx;}catch(Exception ignored){}try{android.content.pm.PackageInfo pi=getPackageManager().getPackageInfo(getPackageName(),0);long code=Build.VERSION.SDK_INT>=28?pi.getLongVersionCode():pi.versionCode;return new JSONObject().put("appVersion",pi.versionName+" ("+code+")").put("linkError",Store.prefs(MainActivity.this).getString("linkError","")).put("lastNotificationSource",Store.prefs(MainActivity.this).getString("lastNotificationSource","")).put("mediaVolume",p).put("account",Store.prefs(MainActivity.this).getString("account","")).put("readingPending",Store.prefs(MainActivity.this).getBoolean("readingPending",false)).put("readingPreferences",ReadingSettings.snapshot(MainActivity.this)).put("linked",!Store.prefs(MainActivity.this).getString("token","").isEmpty()).put("listening",PaymentListener.live!=null).put("voice",Store.prefs(MainActivity.this).getBoolean("voice",true)).put("syncStatus",Store.prefs(MainActivity.this).getString("syncStatus","Sincronización pendiente")).put("paymentStatus",Store.prefs(MainActivity.this).getString("paymentStatus","Esperando un nuevo pago")).put("floating",Store.prefs(MainActivity.this).getBoolean("floating",false)).put("overlay",Settings.canDrawOverlays(MainActivity.this)).put("notifications",granted()).put("yape",Store.prefs(MainActivity.this).getBoolean("yape",true)).put("plinBank",Store.prefs(MainActivity.this).getString("plinBank","")).put("plin",Store.prefs(MainActivity.this).getBoolean("plin",false)).put("whatsapp",Store.prefs(MainActivity.this).getBoolean("whatsapp",false)).put("wallet",Store.prefs(MainActivity.this).getBoolean("wallet",false)).toString();}catch(Exception e){return "{}";}}
        /**
         * Without access it opens settings. Otherwise it rebinds a missing listener or asks the
         * live one to replay recent items.
         */
        @JavascriptInterface public void ensureReader(){runOnUiThread(()->{if(!granted()){notifyPermission();return;}if(PaymentListener.live==null)NotificationListenerService.requestRebind(new ComponentName(MainActivity.this,PaymentListener.class));else PaymentListener.live.replayRecent();});}
        @JavascriptInterface public void requestNotifications(){runOnUiThread(MainActivity.this::notifyPermission);} @JavascriptInterface public void requestOverlay(){runOnUiThread(MainActivity.this::overlayPermission);} @JavascriptInterface public void setFloating(boolean value){runOnUiThread(()->floating(value));} @JavascriptInterface public void permissions(){requestNotifications();} @JavascriptInterface public void nativeSettings(){runOnUiThread(MainActivity.this::nativeSettings);} @JavascriptInterface public boolean notificationSupport(){return true;} @JavascriptInterface public boolean playStoreBuild(){return true;}
        @JavascriptInterface public String status(){return granted()?"Acceso a notificaciones concedido":"Acceso a notificaciones pendiente";}
        /**
         * Synchronized so concurrent calls cannot create two ids. commit writes synchronously, and
         * a failed write returns an empty string, so no id is handed out that was not saved.
         */
        @JavascriptInterface public synchronized String getInstallationId(){SharedPreferences preferences=Store.prefs(MainActivity.this);String id=preferences.getString("installationId","");if(id.isEmpty()){id=UUID.randomUUID().toString();if(!preferences.edit().putString("installationId",id).commit())return "";}return id;}
        /**
         * Null becomes empty and longer messages keep their first 240 characters.
         */
        @JavascriptInterface public void recordLinkError(String message){Store.prefs(MainActivity.this).edit().putString("linkError",message==null?"":message.substring(0,Math.min(message.length(),240))).apply();}
        /**
         * The token must be exactly 64 lowercase hex characters. A different account resets bank
         * sources, drops stored payments and clears readingPending before the new link is saved. A
         * failed commit returns an error text and skips scheduling.
         */
        @JavascriptInterface public String link(String t,String a){if(!t.matches("[a-f0-9]{64}"))return "Token inválido";if(!a.equals(Store.prefs(MainActivity.this).getString("account",""))){BankSources.reset(MainActivity.this);Store.prefs(MainActivity.this).edit().remove("payments").putBoolean("readingPending",false).commit();}if(!Store.prefs(MainActivity.this).edit().putString("token",t).putString("account",a).putString("linkError","").commit())return "Android no pudo guardar la vinculación. Revisa el espacio disponible del celular.";Store.schedule(MainActivity.this);return "ok";}
        /**
         * Clears the link, stored payments, every per-source flag and the bubble preference in one
         * commit. It then hides the bubble and silences the live listener on the UI thread, and
         * returns ok in every case.
         */
        @JavascriptInterface public String unlink(){BankSources.reset(MainActivity.this);Store.prefs(MainActivity.this).edit().remove("token").remove("account").remove("payments").putBoolean("plin",false).putBoolean("whatsapp",false).putBoolean("wallet",false).putBoolean("lemon",false).putBoolean("prexpe",false).putBoolean("sip",false).putBoolean("agora",false).putBoolean("binance",false).putBoolean("floating",false).commit();runOnUiThread(()->{if(PaymentListener.live!=null){PaymentListener.live.hide();PaymentListener.live.tts.stop();}});return "ok";}
        /**
         * Passes the current access and listener state, with speakQueued as the voice, so
         * ReaderActivation can confirm aloud.
         */
        @JavascriptInterface public void confirmReader(String reference){runOnUiThread(()->ReaderActivation.register(MainActivity.this,reference,granted(),PaymentListener.live!=null,MainActivity.this::speakQueued));}
        @JavascriptInterface public String readerProblem(String reference){return ReaderActivation.problem(MainActivity.this,reference,granted(),PaymentListener.live!=null);}
        /**
         * The test message is parsed as a real notification, and a null result means the parser
         * rejected it. Unlike speakQueued, nothing is queued when no voice is ready; a toast is
         * shown instead.
         */
        @JavascriptInterface public void speak(String m){runOnUiThread(()->speakQueued(m));} @JavascriptInterface public void testYapeNotification(){runOnUiThread(()->{PaymentParser.Payment p=PaymentParser.parse("Yape","luis te envio un pago por  15 soles el codgio de seguridad es 123");if(p==null){Toast.makeText(MainActivity.this,"Error del formato de Yape",Toast.LENGTH_LONG).show();return;}if(PaymentListener.live!=null)PaymentListener.live.say(YapeSpeech.message(p));else if(ready)YapeSpeech.speak(tts,YapeSpeech.message(p));else Toast.makeText(MainActivity.this,"Falta una voz en español en Texto a voz de Android",Toast.LENGTH_LONG).show();});}
        /**
         * Reports only this activity's own engine, not the listener's voice.
         */
        @JavascriptInterface public boolean isSpeaking(){return ready&&tts!=null&&tts.isSpeaking();} @JavascriptInterface public boolean voiceEnabled(){return Store.prefs(MainActivity.this).getBoolean("voice",true);}
        @JavascriptInterface public String getBankApps(){return BankSources.apps(MainActivity.this).toString();}
        @JavascriptInterface public void setBank(String p,boolean on){BankSources.select(MainActivity.this,p,on);}
        @JavascriptInterface public void pauseReading(boolean paused){Store.prefs(MainActivity.this).edit().putBoolean("readingPaused",paused).apply();}
        /**
         * Settings are saved, then the sync is rescheduled, then the live listener replays recent
         * items or is rebound if access exists. A JSON or save error returns a message instead of
         * ok.
         */
        @JavascriptInterface public String configureReading(String json){try{ReadingSettings.apply(MainActivity.this,new JSONObject(json),true);Store.schedule(MainActivity.this);runOnUiThread(()->{if(PaymentListener.live!=null)PaymentListener.live.replayRecent();else if(granted())NotificationListenerService.requestRebind(new ComponentName(MainActivity.this,PaymentListener.class));});return "ok";}catch(Exception e){return "No se pudo guardar la lectura en el celular";}}

        @JavascriptInterface public boolean acknowledgeReading(String json){try{return ReadingSettings.acknowledge(MainActivity.this,new JSONObject(json));}catch(Exception e){return false;}}
        @JavascriptInterface public void configureReaderPolicy(String json){try{ReaderPolicy.apply(MainActivity.this,new JSONObject(json));}catch(Exception ignored){}}

        /**
         * The string is parsed only to check that it is a JSON array; the raw text is stored, and
         * invalid input is dropped without a reply.
         */
        @JavascriptInterface public void setCustomReaders(String json){try{new JSONArray(json);Store.prefs(MainActivity.this).edit().putString("customReaders",json).apply();}catch(Exception ignored){}}
        /**
         * Lists every launcher activity with its label and package, so an app with several
         * launcher entries appears several times.
         */
        @JavascriptInterface public String getInstalledApps(){JSONArray a=new JSONArray();Intent li=new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);for(ResolveInfo ri:getPackageManager().queryIntentActivities(li,0)){try{a.put(new JSONObject().put("name",ri.loadLabel(getPackageManager()).toString()).put("pkg",ri.activityInfo.packageName));}catch(Exception ignored){}}return a.toString();}
        /**
         * Speaks only for a custom entry whose id matches and whose package has a rule. An empty
         * blocker text means nothing prevents reading, so activation is announced; otherwise the
         * reason is spoken after "Lector guardado".
         */
        @JavascriptInterface public void confirmCustomReader(String id){runOnUiThread(()->{JSONArray a=ReaderPolicy.data(MainActivity.this).optJSONArray("customs");if(a==null)return;for(int i=0;i<a.length();i++){JSONObject item=a.optJSONObject(i);if(item!=null&&id.equals(item.optString("id"))&&CustomReaders.rule(MainActivity.this,item.optString("pkg"))!=null){String reason=ReaderActivationText.blocker(granted(),!Store.prefs(MainActivity.this).getString("token","").isEmpty(),Store.prefs(MainActivity.this).getBoolean("readingPaused",false),true,PaymentListener.live!=null);speakQueued((reason.isEmpty()?"Activado lector de "+item.optString("name"):"Lector guardado. "+reason)+".");}}});}
        @JavascriptInterface public void setYape(boolean on){Store.prefs(MainActivity.this).edit().putBoolean("yape",on).apply();}
        @JavascriptInterface public void setPlinBank(String source){BankSources.selectId(MainActivity.this,source);}
        @JavascriptInterface public void setPlin(boolean on){Store.prefs(MainActivity.this).edit().putBoolean("plin",on).apply();}
        @JavascriptInterface public void setSip(boolean on){Store.prefs(MainActivity.this).edit().putBoolean("sip",on).apply();}
        @JavascriptInterface public void setAgora(boolean on){Store.prefs(MainActivity.this).edit().putBoolean("agora",on).apply();} @JavascriptInterface public void setBinance(boolean on){Store.prefs(MainActivity.this).edit().putBoolean("binance",on).apply();}
        @JavascriptInterface public void setLemon(boolean on){Store.prefs(MainActivity.this).edit().putBoolean("lemon",on).apply();} @JavascriptInterface public void setPrex(boolean on){Store.prefs(MainActivity.this).edit().putBoolean("prexpe",on).apply();}
        @JavascriptInterface public void setWallet(boolean on){Store.prefs(MainActivity.this).edit().putBoolean("wallet",on).apply();} @JavascriptInterface public void setWhatsApp(boolean on){Store.prefs(MainActivity.this).edit().putBoolean("whatsapp",on).apply();}
        /**
         * Sizes outside the four listed values are ignored, and a live bubble is redrawn to show
         * the change.
         */
        @JavascriptInterface public void setMascotSize(String size){if(!Arrays.asList("small","normal","large","xlarge").contains(size))return;Store.prefs(MainActivity.this).edit().putString("mascotSize",size).apply();if(PaymentListener.live!=null)PaymentListener.live.updateBubble();}
        /**
         * Both model and colour must be in their lists, or nothing is saved.
         */
        @JavascriptInterface public void setMascot(String model,String color){if(!Arrays.asList("original","friend","dog","mouse").contains(model)||!Arrays.asList("green","blue","purple","red","gold","white").contains(color))return;Store.prefs(MainActivity.this).edit().putString("mascotModel",model).putString("mascotColor",color).apply();if(PaymentListener.live!=null)PaymentListener.live.updateBubble();}
        @JavascriptInterface public void setVoice(boolean on){Store.prefs(MainActivity.this).edit().putBoolean("voice",on).apply();}
        /**
         * Stops both this activity's engine and the live listener's engine.
         */
        @JavascriptInterface public void stopVoice(){runOnUiThread(()->{tts.stop();if(PaymentListener.live!=null&&PaymentListener.live.tts!=null)PaymentListener.live.tts.stop();});} @JavascriptInterface public void copy(String s){runOnUiThread(()->getSystemService(ClipboardManager.class).setPrimaryClip(ClipData.newPlainText("Solrolin",s)));}
        @JavascriptInterface public void startListening(String id){runOnUiThread(()->startSpeech(id));} @JavascriptInterface public void stopListening(){runOnUiThread(()->{if(recognizer!=null)recognizer.stopListening();});}
        /**
         * Input longer than 20,000,000 characters is ignored, which is about 15,000,000 decoded
         * bytes. Base64 that cannot be decoded ends in the error toast, and the decoded bytes wait
         * in export for the code 40 result.
         */
        @JavascriptInterface public void saveFile(String data,String name,String type){if(data.length()>20_000_000)return;runOnUiThread(()->{try{export=Base64.decode(data,Base64.DEFAULT);Intent i=new Intent(Intent.ACTION_CREATE_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType(type).putExtra(Intent.EXTRA_TITLE,name);startActivityForResult(i,40);}catch(Exception e){Toast.makeText(MainActivity.this,"No se pudo exportar",Toast.LENGTH_SHORT).show();}});}
    }
}
