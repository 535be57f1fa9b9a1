/*
 * Wraps a background BrainService in a native status bar, a splash panel and a WebView that shows
 * the service's local administration pages. A poll repeats every two seconds: it checks whether
 * the service runs and reads the status file it writes, then shows either the splash with a start
 * button or the WebView with the admin page loaded. A session cookie is set before the admin page
 * loads. The WebView stays on the local admin origin, and its export and certificate downloads are
 * saved to a document the user picks. The fields loaded, pendingTab, fileChoice and
 * pendingDownloadUrl carry state between the menu, the WebView callbacks and onActivityResult.
 */
package com.obvarix.bububrain;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.LocaleManager;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.LocaleList;
import android.os.Looper;
import android.provider.Settings;
import android.view.Gravity;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;
import android.window.OnBackInvokedDispatcher;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONObject;

public final class MainActivity extends Activity {
    private WebView web;
    private TextView status, detail, dot; private Button start; private LinearLayout splash;
    /**
     * loaded becomes true once an admin load was requested after its cookie was set, and is
     * cleared whenever the splash returns or the server is stopped. pendingTab holds an Intranet
     * request until an admin page finishes. fileChoice holds the WebView chooser callback until
     * result 44, and pendingDownloadUrl holds a download URL until result 45.
     */
    private boolean loaded; private String pendingTab; private ValueCallback<Uri[]> fileChoice; private String pendingDownloadUrl;
    /**
     * Gate for navigation, downloads, page-finished handling, reload and polling: true only for
     * plain http to the loopback host on the port from AppFiles.adminPort, with no user info in
     * the URL; a null Uri gives false.
     */
    private boolean localAdmin(Uri u) { return u != null && "http".equals(u.getScheme()) && "127.0.0.1".equals(u.getHost()) && u.getPort() == AppFiles.adminPort(this) && u.getUserInfo() == null; }
    private final int bg = Color.rgb(3,12,20), ink = Color.rgb(235,246,255), muted = Color.rgb(141,165,185), cyan = Color.rgb(83,237,242), mint = Color.rgb(46,217,178);
    private final Handler handler = new Handler(Looper.getMainLooper());


    /**
     * Converts dp to pixels and rounds; for example, at density 2.75, dp(16) is 44.
     */
    private int dp(int v) { return Math.round(v * getResources().getDisplayMetrics().density); }
    // Always returns the English text; the German text is unused.
    private String tr(String en, String de) { return en; }
    /**
     * Rounded fill with radius r in dp; a one-dp border in colour b is added only when b is
     * nonzero, so passing 0 means no border.
     */
    private GradientDrawable shape(int c, int b, int r) { GradientDrawable d = new GradientDrawable(); d.setColor(c); d.setCornerRadius(dp(r)); if (b != 0) d.setStroke(dp(1), b); return d; }
    private TextView text(String s, int sp, int c) { TextView t = new TextView(this); t.setText(s); t.setTextSize(sp); t.setTextColor(c); return t; }
    /**
     * Looks at up to 32 running-service entries and reports true when one has BrainService's class
     * name; the poll and the help dialog rely on this check.
     */
    private boolean running() {
        ActivityManager m = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo x : m.getRunningServices(32)) if (x.service.getClassName().equals(BrainService.class.getName())) return true;
        return false;
    }

    @Override public void onCreate(Bundle state) {
        super.onCreate(state);
        // Pins the app's locale to English for every launch.
        getSystemService(LocaleManager.class).setApplicationLocales(LocaleList.forLanguageTags("en"));
        getWindow().setStatusBarColor(bg); getWindow().setNavigationBarColor(bg);
        LinearLayout root=new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL); root.setBackgroundColor(bg);
        LinearLayout chrome=new LinearLayout(this); chrome.setGravity(Gravity.CENTER_VERTICAL); chrome.setPadding(dp(16),0,dp(4),0); chrome.setBackground(shape(Color.rgb(8,23,35),Color.rgb(24,52,69),0));
        dot=text("●",12,mint); chrome.addView(dot);
        status=text(tr("Starting memory server","Memory-Server startet"),13,ink); status.setPadding(dp(9),0,0,0); chrome.addView(status,new LinearLayout.LayoutParams(0,dp(48),1)); status.setGravity(Gravity.CENTER_VERTICAL);
        TextView overflow=text("⋮",26,muted); overflow.setGravity(Gravity.CENTER); overflow.setContentDescription(tr("Server controls","Serversteuerung"));
        chrome.addView(overflow,new LinearLayout.LayoutParams(dp(48),dp(48))); overflow.setOnClickListener(v->showMenu(overflow)); root.addView(chrome);

        FrameLayout stack=new FrameLayout(this); root.addView(stack,new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,0,1));
        // Script and DOM storage are on for the admin page; file access and mixed content are
        // refused.
        web=new WebView(this); web.setBackgroundColor(bg); web.getSettings().setJavaScriptEnabled(true); web.getSettings().setDomStorageEnabled(true); web.getSettings().setAllowFileAccess(false); web.getSettings().setAllowContentAccess(true); web.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW); WebView.setWebContentsDebuggingEnabled(false);
        web.setWebViewClient(new WebViewClient(){
            // When a local admin page finishes while an Intranet request is pending, it switches
            // to the remote workspace. The typeof guard keeps pages without goToWorkspace from
            // throwing, and clearing pendingTab makes this run once.
            @Override public void onPageFinished(WebView v,String u){ if(localAdmin(Uri.parse(u))&&pendingTab!=null){ v.evaluateJavascript("if(typeof goToWorkspace==='function')goToWorkspace('remote')",null); pendingTab=null; }}
            // Returning true cancels the load, so any link leaving the local admin origin is
            // dropped, not opened.
            @Override public boolean shouldOverrideUrlLoading(WebView v,WebResourceRequest r){ return !localAdmin(r.getUrl()); }
        });
        // Only downloads from the local admin origin are handled; all others are ignored silently.
        web.setDownloadListener((u,ua,cd,ct,len)->{ Uri uri=Uri.parse(u); String p=uri.getPath(); if(!localAdmin(uri))return;
            // Tenant ids are 4 to 32 lowercase letters, digits or underscores. For
            // /admin/tenant/team_01/export, splitting on "/" gives "", "admin", "tenant",
            // "team_01", "export", so index 3 names the file bubu-brain-team_01.json.
            boolean json=p!=null&&p.matches("/admin/tenant/[a-z0-9_]{4,32}/export");
            if(!json&&!"/admin/intranet/ca.crt".equals(p))return;
            // The URL is kept until the save picker answers with request code 45; a second
            // download before then replaces it.
            pendingDownloadUrl=u; startActivityForResult(new Intent(Intent.ACTION_CREATE_DOCUMENT).setType(json?"application/json":"application/x-x509-ca-cert").addCategory(Intent.CATEGORY_OPENABLE).putExtra(Intent.EXTRA_TITLE,json?"bubu-brain-"+p.split("/")[3]+".json":"BUBU-Brain-Intranet-CA.crt"),45); });
        // Any earlier chooser callback is answered with null before the new one is stored, so none
        // is left waiting; returning true tells the WebView the chooser is handled here.
        web.setWebChromeClient(new WebChromeClient(){ @Override public boolean onShowFileChooser(WebView v,ValueCallback<Uri[]> c,FileChooserParams p){ if(fileChoice!=null)fileChoice.onReceiveValue(null); fileChoice=c; startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT).setType("*/*").addCategory(Intent.CATEGORY_OPENABLE),44); return true; }});
        stack.addView(web,new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,FrameLayout.LayoutParams.MATCH_PARENT));

        splash=new LinearLayout(this); splash.setGravity(Gravity.CENTER); splash.setOrientation(LinearLayout.VERTICAL); splash.setPadding(dp(28),dp(30),dp(28),dp(30)); splash.setBackgroundColor(bg);
        ImageView logo=new ImageView(this); logo.setImageResource(R.drawable.brand_logo); logo.setContentDescription("BUBU Brain"); splash.addView(logo,new LinearLayout.LayoutParams(dp(180),dp(180)));
        TextView title=text("BUBU BRAIN",29,ink); title.setTypeface(null,Typeface.BOLD); title.setPadding(0,dp(22),0,dp(8)); splash.addView(title);
        splash.addView(text(tr("Your memory. Your control.","Dein Gedächtnis. Deine Kontrolle."),16,cyan));
        detail=text("Preparing your private workspace…",15,muted); detail.setGravity(Gravity.CENTER); detail.setPadding(0,dp(28),0,dp(24)); splash.addView(detail);
        start=new Button(this); start.setText(tr("Start memory server","Memory-Server starten")); start.setAllCaps(false); start.setTextColor(bg); start.setTextSize(16); start.setTypeface(null,Typeface.BOLD); start.setBackground(shape(cyan,0,14)); start.setOnClickListener(v->startBrain()); splash.addView(start,new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,dp(52)));
        stack.addView(splash,new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,FrameLayout.LayoutParams.MATCH_PARENT)); setContentView(root);
        // Unless it is granted, notification permission is requested with code 42, and no handler
        // in this class acts on the answer.
        if(checkSelfPermission("android.permission.POST_NOTIFICATIONS")!=PackageManager.PERMISSION_GRANTED) requestPermissions(new String[]{"android.permission.POST_NOTIFICATIONS"},42);
        // Back walks the WebView history first and then moves the task to the background instead
        // of finishing the activity.
        getOnBackInvokedDispatcher().registerOnBackInvokedCallback(OnBackInvokedDispatcher.PRIORITY_DEFAULT,()->{ if(web.canGoBack())web.goBack(); else moveTaskToBack(true); });
        // Starts the service at launch when AppFiles.autoStart allows it, then begins the
        // two-second status poll.
        if(AppFiles.autoStart(this,true)) startBrain();
        handler.post(poll);
    }

    private void showMenu(View anchor) {
        PopupMenu m=new PopupMenu(this,anchor);
        String[] labels={tr("Start server","Server starten"),tr("Stop server","Server stoppen"),tr("Reload administration","Verwaltung neu laden"),"Intranet",tr("Background operation","Hintergrundbetrieb"),tr("Open source licenses","Open-Source-Lizenzen"),tr("Network & hotspot","Netzwerk & Hotspot"),tr("Product help","Produkthilfe")};
        // Each item's id equals its label's index, and the click handler below dispatches on those
        // ids.
        for(int i=0;i<labels.length;i++) m.getMenu().add(0,i,i,labels[i]);
        m.setOnMenuItemClickListener(i->{
            // Stopping clears auto-start, so the next launch waits for a manual start. It also
            // clears loaded, so the next Running status opens the admin page again.
            if(i.getItemId()==0)startBrain(); else if(i.getItemId()==1){ AppFiles.setAutoStart(this,false); stopService(new Intent(this,BrainService.class)); loaded=false; }
            else if(i.getItemId()==2)reloadAdmin(); else if(i.getItemId()==3){ pendingTab="remote"; if(loaded){ web.evaluateJavascript("if(typeof goToWorkspace==='function')goToWorkspace('remote')",null); pendingTab=null; } else openAdmin(); }
            else if(i.getItemId()==4){ startActivity(new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,Uri.parse("package:"+getPackageName()))); }
            else if(i.getItemId()==6)showNetwork(); else if(i.getItemId()==7)showProductHelp(); else showLicenses(); return true;
        }); m.show();
    }

    /**
     * Builds the network dialog. The hotspot switch stores its value through AppFiles as soon as
     * it is toggled, and an address line refreshes every two seconds on a handler owned by this
     * dialog.
     */
    private void showNetwork(){
        LinearLayout c=new LinearLayout(this); c.setOrientation(LinearLayout.VERTICAL); c.setPadding(dp(22),dp(12),dp(22),dp(18)); c.setBackgroundColor(bg);
        c.addView(text(tr("Use your existing Wi-Fi or take your memory server with you on this phone’s hotspot. The system manages its name, password and on/off switch.","Nutze dein bestehendes WLAN oder nimm deinen Memory-Server im Hotspot dieses Telefons mit. Name, Passwort und Ein-/Ausschalten verwaltet Android."),15,ink));
        Switch hotspot=new Switch(this); hotspot.setText(tr("Use phone hotspot","Telefon-Hotspot verwenden")); hotspot.setTextColor(cyan); hotspot.setPadding(0,dp(18),0,dp(18)); hotspot.setChecked(AppFiles.hotspotMode(this)); hotspot.setOnCheckedChangeListener((b,on)->AppFiles.setHotspotMode(this,on)); c.addView(hotspot);
        TextView address=text(tr("Detecting network…","Netzwerk wird erkannt…"),14,muted); address.setTextIsSelectable(true); c.addView(address);
        // An empty address shows the no-interface hint. Any exception shows "Network unavailable",
        // and the runnable reschedules itself either way until the dialog is dismissed or the
        // activity is destroyed, since destroying it does not dismiss an open dialog.
        Handler networkUi=new Handler(Looper.getMainLooper()); Runnable refresh=new Runnable(){@Override public void run(){if(isDestroyed())return; try{String host=NetworkAccess.current(MainActivity.this).optString("address"); address.setText(host.isEmpty()?tr("No private interface detected. Enable the selected network first.","Keine private Schnittstelle erkannt. Zuerst das gewählte Netzwerk aktivieren."):tr("Administration: ","Verwaltung: ")+"https://"+host+":8444\nMCP: https://"+host+":8443/mcp");}catch(Exception e){address.setText(tr("Network unavailable","Netzwerk nicht verfügbar"));}networkUi.postDelayed(this,2000);}};
        TextView help=text(tr("Enable sharing under Intranet. Administration requires your admin password; agents need their own core permissions and API key. Install this phone’s CA on your client for verified HTTPS.","Aktiviere die Freigabe unter Intranet. Die Verwaltung verlangt dein Admin-Passwort; Agenten benötigen eigene Kernrechte und API-Keys. Für geprüftes HTTPS installiere die CA dieses Telefons auf dem Client."),14,muted); help.setPadding(0,dp(18),0,0); c.addView(help);
        // If no activity handles the tethering intent, it falls back to wireless settings.
        // Dismissal removes every callback on networkUi, which ends the refresh loop.
        AlertDialog d=new AlertDialog.Builder(this).setTitle(tr("Network & hotspot","Netzwerk & Hotspot")).setView(c).setPositiveButton(tr("Hotspot settings","Hotspot-Einstellungen"),(x,y)->{try{startActivity(new Intent("android.settings.TETHER_SETTINGS"));}catch(ActivityNotFoundException e){startActivity(new Intent(Settings.ACTION_WIRELESS_SETTINGS));}}).setNegativeButton(tr("Close","Schließen"),null).create(); d.setOnDismissListener(x->networkUi.removeCallbacksAndMessages(null)); d.show(); networkUi.post(refresh);
    }

    /**
     * Reads the whole notices asset as UTF-8 into a selectable, scrollable dialog; any failure
     * shows a toast instead.
     */
    private void showLicenses(){ try(InputStream notices=getAssets().open("THIRD-PARTY-NOTICES-ANDROID.txt")){ String text=new String(notices.readAllBytes(),StandardCharsets.UTF_8); ScrollView s=new ScrollView(this); TextView t=text(text,12,ink); t.setPadding(dp(18),dp(12),dp(18),dp(12)); t.setTextIsSelectable(true); s.addView(t); new AlertDialog.Builder(this).setTitle(tr("Open source licenses","Open-Source-Lizenzen")).setView(s).setPositiveButton("OK",null).show(); }catch(Exception e){ Toast.makeText(this,tr("Could not load licenses","Lizenzen konnten nicht geladen werden"),Toast.LENGTH_LONG).show(); } }

    /**
     * Removes any shutdown.request file in the files directory, turns auto-start back on, then
     * starts BrainService as a foreground service.
     */
    private void startBrain(){ new File(getFilesDir(),"shutdown.request").delete(); AppFiles.setAutoStart(this,true); startForegroundService(new Intent(this,BrainService.class)); }

    /**
     * Reloads in place only when the WebView is already on the local admin origin; otherwise
     * openAdmin sets the cookie and loads the base URL.
     */
    private void reloadAdmin(){ String u=web.getUrl(); if(localAdmin(u==null?null:Uri.parse(u)))web.reload(); else openAdmin(); }

    private void showProductHelp(){
        // Takes README.txt from the payload.zip asset and stops at the first match. Any failure,
        // including a missing or oversized entry, lands in the generic dialog below.
        try (ZipInputStream payload=new ZipInputStream(getAssets().open("payload.zip"))) {
            String text=null; ZipEntry entry;
            while((entry=payload.getNextEntry())!=null){
                if("README.txt".equals(entry.getName())){
                    ByteArrayOutputStream out=new ByteArrayOutputStream();
                    // The size is checked before each write. For example, 998,000 buffered bytes
                    // plus a full 4096-byte chunk makes 1,002,096, which is over 1,000,000 and
                    // throws.
                    byte[] b=new byte[4096];int n;while((n=payload.read(b))!=-1){ if(out.size()+n>1000000)throw new IOException("Help too large"); out.write(b,0,n);}
                    text=out.toString(StandardCharsets.UTF_8.name()); break;
                }
            }
            if(text==null)throw new IOException("Help missing");
            AlertDialog.Builder b=new AlertDialog.Builder(this).setTitle("BUBU Brain product help").setMessage(text).setNegativeButton("Close",null);
            // The full-help button appears only while the service runs. Like openAdmin, it loads
            // the page only inside the setCookie callback, so the first request carries the
            // session cookie. It then sets loaded, so the poll does not replace the help page
            // while it stays on the admin origin.
            if(running())b.setPositiveButton("Open full help",(d,w)->{try{String base=AppFiles.adminBase(this); CookieManager.getInstance().setAcceptCookie(true); CookieManager.getInstance().setCookie(base,"bubu_local_admin="+AppFiles.token(this)+"; Path=/; HttpOnly; SameSite=Strict",ok->{loaded=true; splash.setVisibility(View.GONE); web.setVisibility(View.VISIBLE); web.loadUrl(base+"/admin/help/index.html");});}catch(Exception e){status.setText("Could not open product help");}});
            b.show();
        } catch(Exception e) {
            new AlertDialog.Builder(this).setTitle("Product help")
                .setMessage("The packaged help could not be opened. Check the installed update.")
                .setPositiveButton("Close",null).show();
        }
    }

    /**
     * Sends AppFiles.token as an HttpOnly, SameSite=Strict cookie. The base URL is loaded only
     * after the cookie is stored. A failure shows in the status bar.
     */
    private void openAdmin(){ try{ String b=AppFiles.adminBase(this); CookieManager.getInstance().setAcceptCookie(true); CookieManager.getInstance().setCookie(b,"bubu_local_admin="+AppFiles.token(this)+"; Path=/; HttpOnly; SameSite=Strict",ok->{loaded=true; web.loadUrl(b);});}catch(Exception e){status.setText("Could not open administration");} }

    /**
     * Request 44 hands the single picked Uri, or null on cancel or failure, to the stored chooser
     * callback and then drops it.
     */
    @Override protected void onActivityResult(int r,int res,Intent d){ super.onActivityResult(r,res,d); if(r==44&&fileChoice!=null){fileChoice.onReceiveValue(res==RESULT_OK&&d!=null?new Uri[]{d.getData()}:null);fileChoice=null;}
        // The pending URL is taken and cleared first, so a cancelled or repeated result never
        // reuses it. The copy runs on a new thread and authenticates with the X-Bubu-Local-Admin
        // header, since HttpURLConnection does not send the WebView's cookies. Timeouts are 3 s to
        // connect and 120 s to read. Any status but 200 gives the failure toast, and an /export
        // ending picks the export wording.
        if(r==45){String u=pendingDownloadUrl; pendingDownloadUrl=null; if(res!=RESULT_OK||d==null||u==null)return; Uri dst=d.getData(); boolean json=u.endsWith("/export"); new Thread(()->{try{HttpURLConnection c=(HttpURLConnection)new URL(u).openConnection(); c.setRequestProperty("X-Bubu-Local-Admin",AppFiles.token(this)); c.setConnectTimeout(3000);c.setReadTimeout(120000); try{ if(c.getResponseCode()!=200)throw new IOException("Download unavailable"); try(InputStream in=c.getInputStream(); OutputStream out=getContentResolver().openOutputStream(dst)){in.transferTo(out);} }finally{c.disconnect();} runOnUiThread(()->Toast.makeText(this,tr(json?"Export saved":"Certificate saved",json?"Export gespeichert":"Zertifikat gespeichert"),Toast.LENGTH_LONG).show());}catch(Exception e){runOnUiThread(()->Toast.makeText(this,tr("Could not save file","Datei konnte nicht gespeichert werden"),Toast.LENGTH_LONG).show());}}).start(); }}
    /**
     * A running service counts as "Starting" until its status file is newer than 12 seconds. A
     * file changed 15 seconds ago is ignored, and its "state" field is read only when fresh.
     */
    private final Runnable poll=new Runnable(){@Override public void run(){ try{ String st; if(running()){ st="Starting"; File s=new File(getFilesDir(),"service-status.json"); if(s.exists()&&System.currentTimeMillis()-s.lastModified()<12000){JSONObject j=new JSONObject(new String(Files.readAllBytes(s.toPath()),StandardCharsets.UTF_8)); st=j.optString("state","Starting");} } else st="Stopped";
            // Running shows a mint dot and "Kernel update required" an amber one; other states
            // show a muted dot, and states starting with "Recovering" read as reconnecting.
            boolean ready=st.equals("Running"); boolean conflict=st.equals("Kernel update required"); status.setText(ready?tr("Memory server running","Memory-Server aktiv"):conflict?tr("Kernel update required","Kernel-Update erforderlich"):st.startsWith("Recovering")?tr("Reconnecting","Verbindung wird wiederhergestellt"):st.equals("Stopped")?tr("Memory server stopped","Memory-Server gestoppt"):tr("Starting memory server","Memory-Server startet")); dot.setTextColor(ready?mint:conflict?Color.rgb(255,185,90):muted);
            // Both Running and "Kernel update required" show the WebView. The admin page is
            // reopened when it was never loaded or the WebView has left the admin origin; a null
            // URL is parsed as empty and so counts as left.
            if(ready||conflict){ splash.setVisibility(View.GONE); web.setVisibility(View.VISIBLE); if(!loaded||!localAdmin(Uri.parse(web.getUrl()==null?"":web.getUrl())))openAdmin(); }
            else { splash.setVisibility(View.VISIBLE); web.setVisibility(View.GONE); detail.setText(st.equals("Stopped")?tr("Start your private memory server to continue.","Starte deinen privaten Memory-Server."):st.startsWith("Recovering")?tr("The service is recovering. Your memory stays on this device.","Der Dienst wird wiederhergestellt. Deine Daten bleiben auf diesem Gerät."):tr("Preparing your private workspace…","Dein privater Arbeitsbereich wird vorbereitet…")); start.setVisibility(st.equals("Stopped")?View.VISIBLE:View.GONE); loaded=false; }
        }catch(Exception e){ status.setText(tr("Checking service","Dienst wird geprüft")); }
        // Rescheduled even after an exception, so polling runs until onDestroy removes it.
        handler.postDelayed(this,2000);
    }};
    /**
     * Stops the poll, answers any waiting file chooser with null, and destroys the WebView before
     * the activity goes away.
     */
    @Override protected void onDestroy(){ handler.removeCallbacks(poll); if(fileChoice!=null)fileChoice.onReceiveValue(null); web.destroy(); super.onDestroy(); }
}
