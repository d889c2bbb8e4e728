/*
 * Runs one voice session at a time. tick() takes session changes from native code, closes the
 * current session and may open a new one. open() builds the page from a packaged HTML asset with
 * the URL and token injected, serves it under a fake https origin and shows it in a GameSheet
 * dialog. While the page exists, tick() polls its speaker list for native code, and close() tears
 * everything down.
 */
package com.quadafen.mobile;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.SystemClock;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Group voice page in a WebView, served only from packaged assets.
 * The Activity brokers the microphone grant; active speaker names are
 * passed back to native code.
 */
final class GroupVoice {
static final int MICROPHONE=237;
private static final String ORIGIN="https://dmgvoice.local";
private final Activity activity;
private AlertDialog dialog;
private PermissionRequest pending;
private WebView page; private int session; private long nextPoll; private boolean pollPending;
GroupVoice(Activity activity){this.activity=activity;}

void tick(){
 // A non-null change always ends the current session; only a three-element change then starts a
 // new one.
 String[] change=takeChange(); if(change!=null){close(); if(change.length==3)open(Integer.parseInt(change[0]),change[1],change[2]);}
 // At most one poll is in flight, at least 450 ms apart. The captured session id lets a reply that
 // arrives after a close or reopen be dropped.
 long now=SystemClock.uptimeMillis(); if(page!=null&&!pollPending&&now>=nextPoll){nextPoll=now+450;pollPending=true;int expected=session;page.evaluateJavascript("window.dmgActiveNames || []",value->{
   // The reply is JSON. At most 10 names are kept, each made of 1 to 10 printable ASCII characters
   // with no spaces; any other names are skipped.
   if(expected==session){pollPending=false;try{JSONArray names=new JSONArray(value);ArrayList<String> safe=new ArrayList<>();for(int i=0;i<Math.min(10,names.length());i++){String name=names.optString(i);if(name.matches("[!-~]{1,10}"))safe.add(name);}updateSpeakers(expected,safe.toArray(new String[0]));}catch(JSONException ignored){}}
 });}
}

private void open(int id,String livekit,String token){
 // session is set before validation so that close() reports this id as closed on rejection. A URL
 // is rejected if it is not wss, has no host or carries user info; a token is rejected if it holds
 // characters outside the allowed set.
 session=id; Uri parsed=Uri.parse(livekit); if(!"wss".equals(parsed.getScheme())||parsed.getHost()==null||parsed.getUserInfo()!=null||!token.matches("[A-Za-z0-9._-]{1,511}")){close();return;}
 try(BufferedReader r=new BufferedReader(new InputStreamReader(activity.getAssets().open("group-voice/voice.html"),StandardCharsets.UTF_8))){
  StringBuilder b=new StringBuilder(); String l; while((l=r.readLine())!=null)b.append(l).append('\n');
  // Escaping < keeps a URL from ending the script block early. The stub postMessage turns
  // 'speakers:a,b' messages into window.dmgActiveNames, which the poll reads.
  String config="<script>window.DMG_VOICE_ALLOW_LISTEN_ONLY=true;window.DMG_VOICE_URL="+JSONObject.quote(livekit).replace("<","\\u003c")+";window.DMG_VOICE_TOKEN="+JSONObject.quote(token)+";window.chrome={webview:{postMessage:s=>{if(s.startsWith('speakers:'))window.dmgActiveNames=s.slice(9).split(',').filter(Boolean)}}};</script>";
  // String.replace inserts the config before every external script tag, and the style is added
  // before </head>.
  String html=b.toString().replace("<script src=",config+"<script src=").replace("</head>","<style>body{overflow:auto}main{padding:6px 12px}.crest,.sub{display:none}.members{height:52px}h1{margin:2px}</style></head>");
  page=new WebView(activity); WebSettings s=page.getSettings(); s.setJavaScriptEnabled(true); s.setAllowFileAccess(false); s.setAllowContentAccess(false); s.setCacheMode(WebSettings.LOAD_NO_CACHE); s.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
  page.setWebViewClient(localAssets(html));
  page.setWebChromeClient(new WebChromeClient(){ @Override public void onPermissionRequest(PermissionRequest request){
    // A microphone request is denied unless it belongs to this session, the dialog is visible, no
    // other request is waiting, it comes from ORIGIN and it asks for audio capture.
    if(id!=session||!isShowing()||pending!=null||!ORIGIN.equals(request.getOrigin().toString().replaceAll("/$",""))||!Arrays.asList(request.getResources()).contains(PermissionRequest.RESOURCE_AUDIO_CAPTURE)){request.deny();return;}
    // finishPermission settles the pending request. This happens at once if RECORD_AUDIO is
    // already held, or after the system prompt with request code MICROPHONE.
    pending=request; if(activity.checkSelfPermission(Manifest.permission.RECORD_AUDIO)==PackageManager.PERMISSION_GRANTED)finishPermission(true);else activity.requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO},MICROPHONE);
  } @Override public void onPermissionRequestCanceled(PermissionRequest request){if(pending==request)pending=null;}});
  dialog=new GameSheet(activity).setTitle("Group voice").setView(page).setPositiveButton("Return to game",null).setNegativeButton("Leave voice",(d,w)->close()).create();
  dialog.setOnCancelListener(d->close()); dialog.show(); dialog.getWindow().setLayout((int)(activity.getWindow().getDecorView().getWidth()*.82),(int)(activity.getWindow().getDecorView().getHeight()*.92));
  // This runs after show() because the button exists only then. The new listener hides the dialog
  // instead of dismissing it, so voice keeps running and show() can bring it back.
  dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v->dialog.hide());
  page.loadUrl(ORIGIN+"/voice.html");
 }catch(IOException|RuntimeException e){close();Toast.makeText(activity,"Group voice could not be opened",Toast.LENGTH_LONG).show();}
}

private WebViewClient localAssets(String html){return new WebViewClient(){
  @Override public WebResourceResponse shouldInterceptRequest(WebView view,WebResourceRequest request){
    Uri uri=request.getUrl(); String path=uri.getPath();
    // The page itself is served from memory with no-store, and only for a main-frame load of
    // exactly this URL.
    if(request.isForMainFrame()&&(ORIGIN+"/voice.html").equals(uri.toString()))return new WebResourceResponse("text/html","UTF-8",200,"OK",Collections.singletonMap("Cache-Control","no-store"),new ByteArrayInputStream(html.getBytes(StandardCharsets.UTF_8)));
    boolean fixedAsset=("/lib/livekit-client.umd.js".equals(path)||(path!=null&&path.matches("/assets/dmg_ice_(frame|button|button_active)\\.png")))&&"https".equals(uri.getScheme())&&"dmgvoice.local".equals(uri.getAuthority());
    if(fixedAsset)try{return new WebResourceResponse(path.endsWith(".js")?"application/javascript":"image/png",null,activity.getAssets().open("group-voice"+path));}catch(IOException ignored){}
    // Any other request, or a fixed asset that fails to open, gets an empty 403.
    return new WebResourceResponse("text/plain","UTF-8",403,"Forbidden",Collections.emptyMap(),new ByteArrayInputStream(new byte[0]));
  }
  @Override public boolean shouldOverrideUrlLoading(WebView view,WebResourceRequest request){return true;}};}
boolean available(){return page!=null;}

private boolean isShowing(){return dialog!=null&&dialog.isShowing();}
void show(){if(dialog!=null)dialog.show();}

void finishPermission(boolean granted){
 // Clearing pending first means each request is settled only once. A grant also needs the dialog
 // to be visible.
 PermissionRequest request=pending; pending=null; if(request==null)return;
 if(granted&&isShowing())request.grant(new String[]{PermissionRequest.RESOURCE_AUDIO_CAPTURE});else request.deny();
}

/**
 * Session 0 means none is open, so repeat calls do nothing. Native code is told first; then the
 * pending request is denied, the dialog dismissed, and the WebView detached and destroyed.
 */
void close(){final int id=session;if(id==0)return;closed(id);session=0;finishPermission(false);if(dialog!=null){dialog.dismiss();dialog=null;}if(page!=null){ViewParent parent=page.getParent();if(parent instanceof ViewGroup)((ViewGroup)parent).removeView(page);page.destroy();page=null;}pollPending=false;}
private static native String[] takeChange();
private static native void updateSpeakers(int id,String[] activeNames);
private static native void closed(int id);
}
