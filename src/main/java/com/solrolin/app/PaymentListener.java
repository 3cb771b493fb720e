/*
 * Watches notifications from chosen payment apps and turns recognised payments into phone-side
 * records, spoken announcements and a floating overlay that sums today's Yape payments. Each
 * notification enters onNotificationPosted, which picks a reader by package. Binance, WhatsApp and
 * Wallet have their own readers. A custom rule only announces. Bank payments are parsed, checked
 * for duplicates against stored rows, saved with Store.add and then spoken. Speech goes through
 * say, which queues text until the TTS engine is ready. The overlay is rebuilt from scratch by
 * updateBubble whenever the shared expanded flag, unread count or speaking state changes.
 */
package com.solrolin.app;

import android.app.KeyguardManager;
import android.app.Notification;
import android.app.Person;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import android.os.PowerManager;
import android.provider.Settings;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

public class PaymentListener extends NotificationListenerService {
    /**
     * live is set on connect and cleared on disconnect or destroy. ready turns true only after the
     * engine starts and YapeSpeech.configure accepts it. expanded chooses between the bare mascot
     * and the panel listing today's payments.
     */
    static PaymentListener live; TextToSpeech tts; boolean ready, expanded;
    LinearLayout bubble; WindowManager.LayoutParams lp; WindowManager wm;
    /**
     * Defaults are pixel offsets from the top-right corner, because the overlay uses TOP|END
     * gravity. Saved values replace them in onCreate.
     */
    int bubbleX = 12, bubbleY = 180; final Handler ticker = new Handler(Looper.getMainLooper());
    /**
     * Runs every 30 s. It rebuilds only an expanded panel, so today's list and total follow the
     * clock. It always reschedules itself until onDestroy clears the handler.
     */
    final Runnable dailyRefresh = new Runnable(){public void run(){ if(expanded) updateBubble(); ticker.postDelayed(this,30000);}};
    /**
     * pendingSpeech holds texts given before the engine was ready. spoken maps duplicate-check
     * keys to times in insertion order, so removing the first key drops the oldest. Only the
     * custom, Binance and WhatsApp paths use spoken; bank payments check stored rows instead.
     */
    final ArrayDeque<String> pendingSpeech = new ArrayDeque<>(); final LinkedHashMap<String,Long> spoken=new LinkedHashMap<>();
    /**
     * Screen-off removes the overlay. User-present and close-dialog broadcasts collapse it and
     * rebuild it, and updateBubble still shows nothing while the keyguard is locked.
     */
    final BroadcastReceiver screen=new BroadcastReceiver(){public void onReceive(Context c,Intent i){if(Intent.ACTION_SCREEN_OFF.equals(i.getAction())){expanded=false;hide();}else{expanded=false;updateBubble();}}};
    @Override public void onCreate(){
        // ready is set before the queue drains, otherwise say would queue each text again. If
        // configure fails, the method returns early, so the queue stays and ready stays false.
        super.onCreate(); tts=new TextToSpeech(this,s->{ready=s==TextToSpeech.SUCCESS; if(ready){ready=YapeSpeech.configure(tts); if(!ready){paymentStatus("Falta una voz en español. Instálala en Texto a voz de Android."); return;}
            // Only errors are reported; start and done are ignored. The status message is kept in
            // prefs where the app can show it.
            tts.setOnUtteranceProgressListener(new UtteranceProgressListener(){public void onStart(String id){}public void onDone(String id){}public void onError(String id){paymentStatus("El motor de voz no pudo hablar. Revisa Texto a voz de Android.");}});
            while(!pendingSpeech.isEmpty())say(pendingSpeech.removeFirst());}else paymentStatus("No se pudo iniciar Texto a voz. Revisa el motor de voz de Android.");});
        // wm must be set here before any hide or updateBubble call uses it.
        wm=getSystemService(WindowManager.class); bubbleX=Store.prefs(this).getInt("mascotX",12); bubbleY=Store.prefs(this).getInt("mascotY",180); ticker.postDelayed(dailyRefresh,30000);
        // From API 33 a receiver needs an export flag. System broadcasts such as screen off still
        // reach a non-exported receiver.
        IntentFilter f=new IntentFilter(Intent.ACTION_SCREEN_OFF); f.addAction(Intent.ACTION_USER_PRESENT); f.addAction(Intent.ACTION_CLOSE_SYSTEM_DIALOGS); if(Build.VERSION.SDK_INT>=33)registerReceiver(screen,f,Context.RECEIVER_NOT_EXPORTED);else registerReceiver(screen,f);
    }
    /**
     * After the listener connects, pending activation messages are spoken through say. Then the
     * overlay is drawn and recent notifications are fed in again.
     */
    @Override public void onListenerConnected(){live=this; Store.schedule(this); ReaderActivation.pending(this,true,true,this::say); updateBubble(); replayRecent();}
    /**
     * Replays active notifications from chosen banks, or from Wallet when enabled, posted 0 to
     * 300000 ms ago. For example, a post 4 minutes old is replayed and one 6 minutes old is not.
     * The readers' duplicate checks stop double saves. Any exception quietly ends the rest of the
     * loop.
     */
    void replayRecent(){try{StatusBarNotification[] active=getActiveNotifications(); if(active!=null)for(StatusBarNotification sbn:active)if((BankSources.selected(this,sbn.getPackageName())||("com.google.android.apps.walletnfcrel".equals(sbn.getPackageName())&&Store.prefs(this).getBoolean("wallet",false)))&&System.currentTimeMillis()-sbn.getPostTime()>=0&&System.currentTimeMillis()-sbn.getPostTime()<5*60000L)onNotificationPosted(sbn);}catch(Exception ignored){}}
    /**
     * Asks the system to bind this listener again after the connection is lost.
     */
    @Override public void onListenerDisconnected(){live=null; hide(); requestRebind(new ComponentName(this,PaymentListener.class));}
    /**
     * Callbacks are cleared first, so the 30 s refresh cannot rebuild the overlay after hide.
     */
    @Override public void onDestroy(){live=null; ticker.removeCallbacksAndMessages(null); hide(); unregisterReceiver(screen); if(tts!=null)tts.shutdown(); super.onDestroy();}
    /**
     * Beyond 50 queued texts, new ones are dropped. The refresh 250 ms later lets updateBubble see
     * tts.isSpeaking and start the wobble.
     */
    void say(String text){if(!ready){ if(pendingSpeech.size()<50)pendingSpeech.addLast(text); return;} if(YapeSpeech.speak(tts,text)==TextToSpeech.ERROR) paymentStatus("No se pudo reproducir la voz. Revisa el motor de voz de Android."); ticker.postDelayed(this::updateBubble,250);}
    /**
     * Each call overwrites the single paymentStatus pref, so only the latest message survives.
     */
    void paymentStatus(String value){Store.prefs(this).edit().putString("paymentStatus",value).apply();}
    /**
     * Names the source, stops if reading is paused or the source is not allowed, and sends
     * optional sources to their readers. Chosen bank notifications go through parse, token check,
     * duplicate check, save and announce. Text lines are big text, then text (blanks skipped),
     * then any text lines. The set removes exact repeats. An empty set gets one "" so the parser
     * always gets a line.
     */
    @Override public void onNotificationPosted(StatusBarNotification sbn){
        String source=sbn.getPackageName(); String alertSource=source.equals("com.bcp.innovacxion.yapeapp")?"Yape":(source.equals("com.google.android.apps.walletnfcrel")?"Google Wallet":((source.equals("com.whatsapp")||source.equals("com.whatsapp.w4b"))?"WhatsApp":""));
        // The loop does not break, so if a package appears twice the last name wins.
        for(int i=0;i<PlinBanks.PACKAGES.length;i++)if(PlinBanks.PACKAGES[i].equals(source))alertSource=PlinBanks.NAMES[i];
        // This is stored before the pause and permission checks, so it records even notifications
        // that are later ignored.
        if(!alertSource.isEmpty())Store.prefs(this).edit().putString("lastNotificationSource",alertSource).apply();
        // group summaries are skipped
        if(Store.prefs(this).getBoolean("readingPaused",false)||!ReaderPolicy.sourceAllowed(this,source))return; try{if(source.equals("com.binance.dev")){readBinance(sbn);return;} if(source.equals("com.whatsapp")||source.equals("com.whatsapp.w4b")){readWhatsApp(sbn);return;} if(source.equals("com.google.android.apps.walletnfcrel")){readWallet(sbn);return;}}catch(Exception ignored){paymentStatus("No se pudo leer el aviso opcional");return;} if(!BankSources.selected(this,source)) return; Notification n=sbn.getNotification(); if(n==null||n.extras==null)return; if((n.flags&Notification.FLAG_GROUP_SUMMARY)!=0) return; CharSequence titleValue=n.extras.getCharSequence(Notification.EXTRA_TITLE); String title=titleValue==null?"":titleValue.toString(); LinkedHashSet<String> lines=new LinkedHashSet<>(); for(String key:new String[]{Notification.EXTRA_BIG_TEXT,Notification.EXTRA_TEXT}){CharSequence cs=n.extras.getCharSequence(key);if(cs!=null&&!cs.toString().trim().isEmpty())lines.add(cs.toString());} CharSequence[] extra=n.extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES); if(extra!=null)for(CharSequence cs:extra)if(cs!=null)lines.add(cs.toString()); if(lines.isEmpty())lines.add("");
        // A custom rule's name comes first. Known packages map to fixed names, and any other
        // chosen bank package is parsed as "Plin".
        JSONObject custom=CustomReaders.rule(this,source); String selectedName=custom!=null?custom.optString("name"):(source.equals("com.bcp.innovacxion.yapeapp")?"Yape":(source.equals("com.applemoncash")?"Lemon":(source.equals("air.PrexPeru")?"PrexPE":(source.equals("pe.solera.tarjetaoh")?"SIP":(source.equals("pe.indigital.tunki.user")?"Agora":"Plin"))))); PaymentParser.Payment parsed=PaymentCandidates.parse(selectedName,title,lines);
        // Runs after parsing, so without a token no bank or custom payment is stored or spoken.
        if(Store.prefs(this).getString("token","").isEmpty()) {paymentStatus("Falta conectar el celular con tu cuenta"); return;}
        // Custom-reader payments are only announced, never stored. Their duplicate check lives in
        // the in-memory spoken map, which is trimmed to the 100 newest keys.
        if(custom!=null){if(parsed==null){paymentStatus("El lector personalizado no reconoce un pago recibido con nombre e importe en soles"); return;} try{String key=Store.hash(sbn.getKey()+"|"+sbn.getPostTime()+"|"+parsed.cents+"|"+parsed.payer); if(spoken.containsKey(key))return; spoken.put(key,sbn.getPostTime()); while(spoken.size()>100)spoken.remove(spoken.keySet().iterator().next()); if(Store.prefs(this).getBoolean("voice",true))say(CustomReaders.announcement(custom,parsed));paymentStatus("Pago del lector personalizado anunciado localmente");}catch(Exception ignored){} return;}
        // The "detected" status is overwritten by every later outcome. yape picks both the
        // bank_selected value and the speech path.
        try{paymentStatus("Aviso bancario detectado; comprobando pago recibido");if(parsed==null){paymentStatus("Aviso descartado: no coincide con un formato de pago recibido");return;} boolean yape=source.equals("com.bcp.innovacxion.yapeapp"); if(!BankSources.selected(this,source))return;
        // A notification posted again with the same key, post time, amount, payer and code hashes
        // to the same event_id, so replays find it already stored.
        String key=Store.hash(sbn.getKey()+"|"+sbn.getPostTime()+"|"+parsed.cents+"|"+parsed.payer+"|"+parsed.code);
        // Linear scan of every stored row; a match means this payment was already saved.
        JSONArray old=Store.rows(this);for(int i=0;i<old.length();i++)if(old.getJSONObject(i).optString("event_id").equals(key))return;
        // amount_cents is the parsed integer cents. bank_selected is false only for Yape.
        Store.add(this,new JSONObject().put("source",source).put("event_id",key).put("occurred_at",sbn.getPostTime()).put("amount_cents",parsed.cents)
            .put("payer",parsed.payer).put("security_code",parsed.code).put("payment_network",parsed.network).put("format_version",1).put("bank_selected",!yape));
        // Yape speech goes through sayPayment(true), which stamps lastYape and raises the unread
        // badge. Other banks speak directly.
        paymentStatus("Pago recibido guardado en el celular"); Store.schedule(this); if(Store.prefs(this).getBoolean("voice",true)){if(yape)sayPayment(true,YapeSpeech.message(parsed));else say(YapeSpeech.message(parsed));} updateBubble();
        }catch(Exception e){paymentStatus("Error al procesar el aviso: "+e.getClass().getSimpleName());}
    }
    /**
     * Needs both the binance opt-in and a token. Results are spoken only and never stored.
     */
    void readBinance(StatusBarNotification sbn)throws Exception{if(!Store.prefs(this).getBoolean("binance",false)||Store.prefs(this).getString("token","").isEmpty())return;
        Notification n=sbn.getNotification(); if(n==null||n.extras==null||(n.flags&Notification.FLAG_GROUP_SUMMARY)!=0)return; String t=String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE,"")); String msg=null;
        // Big text and text are each parsed. If both give messages that differ, the notice is
        // dropped. For example, "A" and "A" gives "A", but "A" and "B" returns.
        for(String key:new String[]{Notification.EXTRA_BIG_TEXT,Notification.EXTRA_TEXT}){CharSequence cs=n.extras.getCharSequence(key);if(cs==null)continue;String one=BinancePayNotice.message(t,cs.toString());if(one!=null){if(msg!=null&&!msg.equals(one))return;msg=one;}}
        // Keys on the message itself, so the same notice is spoken once while its key is among the
        // 100 kept.
        if(msg==null)return; String key=Store.hash(sbn.getKey()+"|"+sbn.getPostTime()+"|"+msg); if(spoken.containsKey(key))return; spoken.put(key,sbn.getPostTime()); while(spoken.size()>100)spoken.remove(spoken.keySet().iterator().next());
        // The status is written even when voice is off.
        if(Store.prefs(this).getBoolean("voice",true))say(msg); paymentStatus("Pago de Binance Pay anunciado en su moneda; no sumado a soles");}
    /**
     * Needs the wallet opt-in and a token. Unlike the bank path, blank strings are kept and an
     * empty set gets no "" entry.
     */
    void readWallet(StatusBarNotification sbn)throws Exception{if(!Store.prefs(this).getBoolean("wallet",false)||Store.prefs(this).getString("token","").isEmpty())return;
        Notification n=sbn.getNotification(); if(n==null||n.extras==null||(n.flags&Notification.FLAG_GROUP_SUMMARY)!=0)return;
        CharSequence title=n.extras.getCharSequence(Notification.EXTRA_TITLE);
        LinkedHashSet<String> lines=new LinkedHashSet<>(); for(String v:new String[]{Notification.EXTRA_BIG_TEXT,Notification.EXTRA_TEXT}){CharSequence c=n.extras.getCharSequence(v); if(c!=null)lines.add(c.toString());} CharSequence[] t=n.extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES); if(t!=null)for(CharSequence c:t)if(c!=null)lines.add(c.toString());
        WalletExpenseParser.Expense e=WalletCandidates.parse(title==null?"":title.toString(),lines);
        if(e==null){ paymentStatus("Wallet: aviso sin formato de gasto confirmado"); return; }
        // The package name is part of the key. Duplicates are found among stored rows, as on the
        // bank path.
        String key=Store.hash(sbn.getPackageName()+"|"+sbn.getKey()+"|"+sbn.getPostTime()+"|"+e.cents+"|"+e.merchant); JSONArray rows=Store.rows(this);
        for(int i=0;i<rows.length();i++)if(key.equals(rows.getJSONObject(i).optString("event_id")))return;
        // The wallet_expense event_type keeps these rows out of the overlay's Yape list.
        Store.add(this,new JSONObject().put("card_bank",e.bank).put("source","com.google.android.apps.walletnfcrel").put("event_type","wallet_expense").put("event_id",key).put("occurred_at",sbn.getPostTime()).put("amount_cents",e.cents).put("merchant",e.merchant).put("format_version",1));
        Store.schedule(this); paymentStatus("Gasto de Wallet guardado para Finanzas; pendiente de sincronizar"); if(Store.prefs(this).getBoolean("voice",true))say(WalletAnnouncement.message(e));
    }
    /**
     * Voice must be on here, because WhatsApp notices are only spoken and never stored.
     */
    void readWhatsApp(StatusBarNotification sbn)throws Exception{if(!Store.prefs(this).getBoolean("whatsapp",false)||!Store.prefs(this).getBoolean("voice",true)||Store.prefs(this).getString("token","").isEmpty())return;
        Notification n=sbn.getNotification(); if(n==null||n.extras==null||(n.flags&Notification.FLAG_GROUP_SUMMARY)!=0)return; Bundle e=n.extras; long time=sbn.getPostTime(); String text="",sender="";
        // Reads the last entry of the message array, which is its newest item. Its time replaces
        // the post time when present. On API 28+ a sender_person name overrides the plain sender.
        Parcelable[] msgs=e.getParcelableArray(Notification.EXTRA_MESSAGES); if(msgs!=null&&msgs.length>0&&msgs[msgs.length-1] instanceof Bundle){Bundle b=(Bundle)msgs[msgs.length-1]; CharSequence c=b.getCharSequence("text"); text=c==null?"":c.toString(); time=b.getLong("time",time); CharSequence s=b.getCharSequence("sender"); if(Build.VERSION.SDK_INT>=28){Person p=b.getParcelable("sender_person"); if(p!=null)s=p.getName();} sender=s==null?"":s.toString();}
        // Falls back to the plain text, then big text, when the message bundle gave nothing.
        if(text.isEmpty()){CharSequence c=e.getCharSequence(Notification.EXTRA_TEXT); if(c==null)c=e.getCharSequence(Notification.EXTRA_BIG_TEXT); text=c==null?"":c.toString();}
        if(sender.isEmpty()){CharSequence c=e.getCharSequence(Notification.EXTRA_TITLE); sender=c==null?"":c.toString();}
        // The key uses message time, sender and text, so a re-posted conversation with the same
        // last message is not spoken again.
        String msg=WhatsAppNotice.message(sender,text); if(msg==null)return; String key=Store.hash(sbn.getKey()+"|"+time+"|"+sender+"|"+text); if(spoken.containsKey(key))return; spoken.put(key,time); while(spoken.size()>100)spoken.remove(spoken.keySet().iterator().next()); sayPayment(false,msg);
    }
    /**
     * Non-first texts wait 1 s and check the prefs again. They keep waiting while a Yape
     * announcement began under 5 s ago. Example: Yape at 0 s and WhatsApp at 0.5 s means checks at
     * 1.5, 2.5, 3.5 and 4.5 s defer, and it speaks at 5.5 s.
     */
    void sayPayment(boolean first,String text){ if(first)sayYape(text); else ticker.postDelayed(()->{ if(Store.prefs(this).getBoolean("whatsapp",false)&&Store.prefs(this).getBoolean("voice",true)&&!Store.prefs(this).getString("token","").isEmpty()){ if(System.currentTimeMillis()-lastYape<5000)sayPayment(false,text); else say(text);} },1000); }
    /**
     * Starts at 0, so no WhatsApp text is delayed before the first Yape announcement.
     */
    long lastYape=0;
    /**
     * The unread count rises only when the engine is ready and is capped at 999. It drives the red
     * badge.
     */
    void sayYape(String text){ lastYape=System.currentTimeMillis(); if(ready){ Store.prefs(this).edit().putInt("petUnread",Math.min(999,Store.prefs(this).getInt("petUnread",0)+1)).apply(); updateBubble(); } say(text); ticker.postDelayed(()->updateBubble(),250); }
    /**
     * Setting bubble to null makes repeat calls do nothing and tells pending posts the view is
     * gone.
     */
    void hide(){if(bubble!=null){try{wm.removeView(bubble);}catch(Exception ignored){}bubble=null;}}
    /**
     * Converts dp to pixels; at density 2.0, dp(44) is 88.
     */
    int dp(int value){return Math.round(value*getResources().getDisplayMetrics().density);}
    TextView label(String value,int size){TextView t=new TextView(this);t.setText(value);t.setTextSize(size);t.setTextColor(Color.WHITE);t.setPadding(dp(10),dp(8),dp(10),dp(8));return t;}
    /**
     * Posts to the main looper, so the view work runs there whatever thread calls it. Each call
     * discards the old view and builds a new one.
     */
    void updateBubble(){ new Handler(getMainLooper()).post(()->{hide();
        KeyguardManager km=getSystemService(KeyguardManager.class);
        // With no overlay permission, floating off, a locked screen or the screen off, it returns
        // after hide and leaves no overlay.
        if(!Settings.canDrawOverlays(this)||!Store.prefs(this).getBoolean("floating",false)||km.isKeyguardLocked()||!getSystemService(PowerManager.class).isInteractive()){return;}
        // Back and outside touches are caught only while expanded. Back is consumed on both down
        // and up but collapses only on up.
        bubble=new LinearLayout(this){
            @Override public boolean dispatchKeyEvent(KeyEvent e){if(expanded&&e.getKeyCode()==KeyEvent.KEYCODE_BACK){if(e.getAction()==KeyEvent.ACTION_UP){expanded=false;updateBubble();}return true;}return super.dispatchKeyEvent(e);}
            @Override public boolean dispatchTouchEvent(MotionEvent e){if(expanded&&e.getActionMasked()==MotionEvent.ACTION_OUTSIDE){expanded=false;updateBubble();return true;}return super.dispatchTouchEvent(e);}
        };
        bubble.setOrientation(LinearLayout.VERTICAL);
        // The saved size scales the mascot and the collapsed width by 3/4, 4/4, 5/4 or 6/4; the
        // models without art of their own show a placeholder, and a saved colour tints the mascot.
        int size=Arrays.asList("small","normal","large","xlarge").indexOf(Store.prefs(this).getString("mascotSize","normal"))+3, model=Arrays.asList("original","friend","dog","mouse").indexOf(Store.prefs(this).getString("mascotModel","original")), color=Arrays.asList("green","blue","purple","red","gold","white").indexOf(Store.prefs(this).getString("mascotColor",""));
        // Unknown size names give index -1, so size 2, or half scale. For size 5, a 2.0-density
        // screen gives 88*5/4 = 110 px wide. A model index of 0 or -1 shows PaymentBell. An
        // unknown or empty colour gives no tint.
        ImageView mascot=new ImageView(this); mascot.setContentDescription("Mascota Solrolin. Arrastra para mover; toca para ver yapeos de hoy."); mascot.setScaleType(ImageView.ScaleType.FIT_CENTER); mascot.setImageDrawable(model>0?getDrawable(new int[]{0,R.drawable.mascot_friend,R.drawable.mascot_dog,R.drawable.mascot_mouse}[model]):new PaymentBell()); if(color>=0)mascot.setColorFilter(new int[]{0xff2e9d4f,0xff2285ed,0xff8e44ad,0xffd63031,0xfff1c40f,0xffffffff}[color],PorterDuff.Mode.MULTIPLY); bubble.addView(mascot,new LinearLayout.LayoutParams(dp(44)*size/4,dp(50)*size/4));
        // Opening the panel clears the unread badge.
        mascot.setOnClickListener(v->{expanded=!expanded; if(expanded)Store.prefs(this).edit().putInt("petUnread",0).apply(); updateBubble();});
        // The ±5° wobble, 220 ms each way for 12 repeats, starts only if speech is active at
        // rebuild time.
        int unread=Store.prefs(this).getInt("petUnread",0); if(unread>0){TextView badge=label(String.valueOf(unread),13);badge.setBackgroundColor(0xffcd2142);badge.setGravity(Gravity.CENTER);bubble.addView(badge);} if(ready&&tts.isSpeaking()){RotateAnimation anim=new RotateAnimation(-5,5,Animation.RELATIVE_TO_SELF,.5f,Animation.RELATIVE_TO_SELF,.5f);anim.setDuration(220);anim.setRepeatMode(Animation.REVERSE);anim.setRepeatCount(12);mascot.startAnimation(anim);} if(expanded){GradientDrawable bg=new GradientDrawable(GradientDrawable.Orientation.TL_BR,new int[]{0xff102a4a,0xff070c15});bg.setCornerRadius(dp(20));bg.setStroke(dp(1),0xff4b9fff);bubble.setBackground(bg);bubble.setPadding(dp(8),dp(8),dp(8),dp(8));TextView title=label("Yapeos de hoy",20);title.setTypeface(null,Typeface.BOLD);bubble.addView(title);
            // Both formats use Lima time, so "today" is the Peru calendar day whatever the phone's
            // zone.
            SimpleDateFormat day=new SimpleDateFormat("yyyy-MM-dd",Locale.US);day.setTimeZone(TimeZone.getTimeZone("America/Lima"));String today=day.format(new Date());SimpleDateFormat hour=new SimpleDateFormat("HH:mm",Locale.US);hour.setTimeZone(TimeZone.getTimeZone("America/Lima"));JSONArray list=Store.rows(this);StringBuilder listItems=new StringBuilder();int n=0;long cents=0;
            // Counts only Yape rows dated today. The total sums all of them, but only the first 40
            // are listed. For example, 1250 cents shows as "S/ 12.50".
            for(int i=0;i<list.length();i++){JSONObject o=list.optJSONObject(i);if(o==null||o.optString("event_type").equals("wallet_expense")||!o.optString("source").equals("com.bcp.innovacxion.yapeapp")||!today.equals(day.format(new Date(o.optLong("occurred_at")))))continue;n++;cents+=o.optLong("amount_cents");if(n<=40)listItems.append(o.optString("payer","Sin nombre")).append("  ·  S/ ").append(String.format(Locale.US,"%.2f",o.optLong("amount_cents")/100.0)).append("\n").append(hour.format(new Date(o.optLong("occurred_at")))).append("  · Código: ").append(o.optString("security_code","—")).append("\n\n");}
            // The list height is 80 dp when empty or 210 dp otherwise, capped at a third of the
            // screen height.
            bubble.addView(label(n+" yapeos · S/ "+String.format(Locale.US,"%.2f",cents/100.0),17));ScrollView scroll=new ScrollView(this);scroll.addView(label(n==0?"Aún no hay yapeos de hoy recibidos en este celular.":listItems.toString(),15));bubble.addView(scroll,new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,Math.min(dp(n==0?80:210),getResources().getDisplayMetrics().heightPixels/3)));
            bubble.addView(label("Avisos recibidos en este celular · hora de Perú. Verifica el pago en Yape.",11));Button minimize=new Button(this);minimize.setText("Minimizar");minimize.setOnClickListener(v->{expanded=false;updateBubble();});bubble.addView(minimize);
            // A service context needs FLAG_ACTIVITY_NEW_TASK to start an activity.
            Button open=new Button(this);open.setText("Abrir Solrolin");open.setOnClickListener(v->{expanded=false;updateBubble();startActivity(new Intent(this,MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));});bubble.addView(open);}
        // Expanded width is 330 dp, or the screen width less 16 dp if that is smaller. Collapsed
        // width matches the mascot.
        int width=expanded?Math.min(getResources().getDisplayMetrics().widthPixels-dp(16),dp(330)):dp(44)*size/4;
        // When expanded, outside touches arrive as ACTION_OUTSIDE and still reach other apps,
        // while the window can take focus for Back. When collapsed, it never takes focus.
        // FLAG_SECURE applies in both states.
        lp=new WindowManager.LayoutParams(width,WindowManager.LayoutParams.WRAP_CONTENT,WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,(expanded?WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH|WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL:WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE)|WindowManager.LayoutParams.FLAG_SECURE,PixelFormat.TRANSLUCENT);lp.gravity=Gravity.TOP|Gravity.END;lp.x=bubbleX;lp.y=bubbleY;
        // With END gravity, x counts from the right edge, so a rightward drag lowers x. Movement
        // over 6 dp in |dx|+|dy| counts as a drag and is clamped to the screen. On release, a drag
        // saves the position; otherwise the touch becomes a click.
        mascot.setOnTouchListener(new View.OnTouchListener(){float x,y;int ox,oy;boolean moved;public boolean onTouch(View v,MotionEvent e){if(e.getActionMasked()==MotionEvent.ACTION_DOWN){x=e.getRawX();y=e.getRawY();ox=lp.x;oy=lp.y;moved=false;return true;}if(e.getActionMasked()==MotionEvent.ACTION_MOVE){float dx=e.getRawX()-x,dy=e.getRawY()-y;if(Math.abs(dx)+Math.abs(dy)>dp(6))moved=true;if(moved&&bubble!=null){lp.x=Math.max(0,Math.min(getResources().getDisplayMetrics().widthPixels-bubble.getWidth(),ox-(int)dx));lp.y=Math.max(0,Math.min(getResources().getDisplayMetrics().heightPixels-bubble.getHeight(),oy+(int)dy));bubbleX=lp.x;bubbleY=lp.y;try{wm.updateViewLayout(bubble,lp);}catch(Exception ignored){}}return true;}if(e.getActionMasked()==MotionEvent.ACTION_UP){if(moved)Store.prefs(PaymentListener.this).edit().putInt("mascotX",bubbleX).putInt("mascotY",bubbleY).apply();else v.performClick();return true;}return e.getActionMasked()==MotionEvent.ACTION_CANCEL;}});
        // Focus is requested only when expanded, so Back reaches the key handler, with API 33+
        // back callbacks as well. After layout the position is clamped again with the real size. A
        // failed addView leaves bubble null.
        try{wm.addView(bubble,lp);if(expanded){bubble.setFocusableInTouchMode(true);bubble.requestFocus();if(Build.VERSION.SDK_INT>=33&&bubble.findOnBackInvokedDispatcher()!=null)bubble.findOnBackInvokedDispatcher().registerOnBackInvokedCallback(android.window.OnBackInvokedDispatcher.PRIORITY_DEFAULT,()->{expanded=false;updateBubble();});}bubble.post(()->{if(bubble==null)return;lp.x=Math.max(0,Math.min(lp.x,getResources().getDisplayMetrics().widthPixels-bubble.getWidth()));lp.y=Math.max(0,Math.min(lp.y,getResources().getDisplayMetrics().heightPixels-bubble.getHeight()));try{wm.updateViewLayout(bubble,lp);}catch(Exception ignored){}});}catch(Exception ignored){bubble=null;}
    }); }
}
