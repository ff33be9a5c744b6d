/*
 * Drives the launcher activity under Robolectric and checks its behaviour: splash and panel
 * loading, the offline page, the PIN and biometric lock with lockout, the settings dialog, file
 * uploads, downloads, back navigation and the update check. Each test seeds shared preferences,
 * launches, then works through shadows of the WebView, dialogs, toasts, biometric prompt and
 * download manager. The helpers idle the paused main looper after each action so posted work runs
 * before the asserts. The dialog helpers read only the most recent dialog, so they must run after
 * the action that shows it.
 */
package com.ZalleNex.TechnoCloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** The jobs of the app, with MainActivity started from the manifest's launcher entry. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * The URL the activity must load once it is unlocked, and again after its data is cleared;
     * every load assertion compares against it.
     */
    private static final String PANEL = "https://app-host.example/panel";

    private Application app;
    /**
     * Holds the keys the activity reads at launch: the PIN, the biometric flag, the failed-attempt
     * count and the lockout time. Tests write them first to choose which lock path runs.
     */
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // The file name and mode must match what the activity opens, or the seeded values would go
        // unseen.
        prefs = app.getSharedPreferences("TechnoCloudPrefs", Context.MODE_PRIVATE);
    }

    /** Starts the activity that the launcher entry of the manifest names, as Android does. */
    private Activity launch() throws Exception {
        // Asks the package manager for the launcher intent so the test follows the manifest; with
        // no launcher entry the intent is null and the next line throws.
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> type =
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        // setup() takes the activity through create, start and resume, and idle(0) then runs
        // whatever onCreate posted, such as the lock dialog or the biometric prompt.
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        idle(0);
        return activity;
    }

    private static void idle(long millis) {
        // Advances the paused looper's fake clock by the given milliseconds and runs every task
        // due by then; 0 runs only tasks that are already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static ShadowWebView web(Activity activity) {
        return shadowOf((WebView) activity.findViewById(R.id.webview));
    }

    private static AlertDialog dialog() {
        // Null when no dialog has been shown; once a second dialog opens, the first can no longer
        // be reached here.
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static String title(AlertDialog dialog) {
        return shadowOf(dialog).getTitle().toString();
    }

    /** The custom view of the latest dialog, as the activity built it. */
    private static ViewGroup dialogView() {
        // Returns the view the activity passed to setView; the casts below depend on its child
        // order.
        return (ViewGroup) shadowOf(dialog()).getView();
    }

    /** Clicks VIEW and runs what the click posts to the main looper. */
    private static void press(View view) {
        view.performClick();
        idle(0);
    }

    private static void click(AlertDialog dialog, int button) {
        press(dialog.getButton(button));
    }

    private static void enterPin(String pin) {
        // Child 0 is the message text, which tests read for the remaining attempts, and child 1 is
        // the entry field.
        EditText field = (EditText) dialogView().getChildAt(1);
        field.setText(pin);
        click(dialog(), DialogInterface.BUTTON_POSITIVE);
    }

    private void setPin(String pin, boolean biometric) {
        // commit() writes at once, so the next launch sees the values.
        prefs.edit().putString("app_pin_code", pin).putBoolean("biometric_lock", biometric).commit();
    }

    private static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void launchShowsSplashLoadsPanelAndHidesSplashWhenPageFinishes() throws Exception {
        Activity activity = launch();
        assertEquals("Yükleniyor...", activity.getTitle().toString());
        ViewGroup content = activity.findViewById(android.R.id.content);
        // The main layout with the settings button sits at index 0, and the splash overlay sits on
        // top of it at index 1.
        assertEquals(2, content.getChildCount());
        assertTrue(content.getChildAt(0).findViewById(R.id.btnSettings) instanceof Button);
        View splash = content.getChildAt(1);
        assertEquals(View.VISIBLE, splash.getVisibility());
        assertEquals("Hoş geldiniz.", ((TextView) ((LinearLayout) splash).getChildAt(1)).getText().toString());
        WebView webView = activity.findViewById(R.id.webview);
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        assertTrue(webView.getSettings().getDomStorageEnabled());
        assertTrue(webView.getSettings().getAllowFileAccess());
        assertTrue(CookieManager.getInstance().acceptCookie());
        assertEquals(PANEL, web(activity).getLastLoadedUrl());

        // ShadowWebView loads no real pages, so the client's callbacks are fired by hand to
        // simulate the page finishing.
        web(activity).getWebViewClient().onPageFinished(webView, PANEL);
        assertEquals("TechnoCloud", activity.getTitle().toString());
        // 1500 ms of fake time covers the delay before the splash is hidden.
        idle(1500);
        assertEquals(View.GONE, splash.getVisibility());
    }

    @Test
    public void loadErrorShowsShippedOfflinePage() throws Exception {
        Activity activity = launch();
        WebView webView = activity.findViewById(R.id.webview);
        // -2 is WebViewClient.ERROR_HOST_LOOKUP, which matches the description string.
        web(activity).getWebViewClient().onReceivedError(webView, -2, "net::ERR_NAME_NOT_RESOLVED", PANEL);
        assertEquals("file:///android_asset/cevrimdisi.html", web(activity).getLastLoadedUrl());
        assertEquals("TechnoCloud", activity.getTitle().toString());
        // Reads the asset to prove the offline page ships with the app; a missing file throws
        // IOException here.
        String page = new String(activity.getAssets().open("cevrimdisi.html").readAllBytes(), "UTF-8");
        assertTrue(page.contains("bağlantısı yok"));
        idle(1500);
        assertEquals(View.GONE, ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(1).getVisibility());
    }

    @Test
    public void pinDialogCountsDownWrongPinsAndLoadsPanelOnRightOne() throws Exception {
        setPin("1357", false);
        Activity activity = launch();
        assertEquals("Güvenlik Kilidi", title(dialog()));
        // Not cancelable, so Back cannot dismiss the lock.
        assertFalse(shadowOf(dialog()).isCancelable());
        // Null shows that nothing was loaded while the app is locked.
        assertNull(web(activity).getLastLoadedUrl());

        enterPin("0000");
        // Three attempts are allowed: after the first wrong PIN, failed_attempts is 1 and 3 - 1 =
        // 2 remain.
        assertEquals("Hatalı PIN! Kalan hak: 2", toast());
        assertEquals(1, prefs.getInt("failed_attempts", 0));
        assertTrue(((TextView) dialogView().getChildAt(0)).getText().toString().contains("Kalan hak: 2"));

        enterPin("1357");
        assertEquals("Giriş başarılı.", toast());
        // A correct PIN resets the counter to 0 instead of removing it, hence the -1 default.
        assertEquals(0, prefs.getInt("failed_attempts", -1));
        assertEquals(PANEL, web(activity).getLastLoadedUrl());
    }

    @Test
    public void pinDialogExitClosesApp() throws Exception {
        setPin("1357", false);
        Activity activity = launch();
        click(dialog(), DialogInterface.BUTTON_NEGATIVE);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void thirdWrongPinLocksForAnHourAndLockLapses() throws Exception {
        setPin("1357", false);
        // Starting at 2 failures means one more wrong PIN reaches the limit of 3.
        prefs.edit().putInt("failed_attempts", 2).commit();
        Activity activity = launch();
        // Read before the wrong entry so the lockout must fall between before + 3,600,000 ms and
        // now + 3,600,000 ms, which is one hour.
        long before = System.currentTimeMillis();
        enterPin("0000");
        assertTrue(activity.isFinishing());
        long lockout = prefs.getLong("lockout_time", 0);
        assertTrue(lockout >= before + 3_600_000L && lockout <= System.currentTimeMillis() + 3_600_000L);

        Activity locked = launch();
        assertEquals("Uygulama Kilitlendi", title(dialog()));
        // Read right after locking, the remaining time still shows a full 60 minutes.
        assertTrue(shadowOf(dialog()).getMessage().toString().contains("60 dakika"));
        assertNull(web(locked).getLastLoadedUrl());
        click(dialog(), DialogInterface.BUTTON_POSITIVE);
        assertTrue(locked.isFinishing());

        // One millisecond in the past makes the lockout lapse; the next launch must reset the
        // counter to 0 and offer all 3 attempts again.
        prefs.edit().putLong("lockout_time", System.currentTimeMillis() - 1).commit();
        launch();
        assertEquals("Güvenlik Kilidi", title(dialog()));
        assertEquals(0, prefs.getInt("failed_attempts", -1));
        assertTrue(((TextView) dialogView().getChildAt(0)).getText().toString().contains("Kalan hak: 3"));
    }

    @Test
    public void biometricSuccessLoadsPanel() throws Exception {
        setPin("1357", true);
        Activity activity = launch();
        assertEquals("TechnoCloud Kilitli", ShadowBiometricPrompt.getCurrentPrompt().getTitle().toString());
        // A single failed match only toasts; the prompt stays open and the panel stays unloaded.
        ShadowBiometricPrompt.failCurrentSessionOnce();
        idle(0);
        assertEquals("Tekrar deneyin.", toast());
        assertNull(web(activity).getLastLoadedUrl());

        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        idle(0);
        assertEquals(PANEL, web(activity).getLastLoadedUrl());
        // No dialog at all means the PIN dialog was never shown on the biometric path.
        assertNull(dialog());
    }

    @Test
    public void biometricErrorFallsBackToPinDialog() throws Exception {
        setPin("1357", true);
        Activity activity = launch();
        // 13 is BiometricPrompt.BIOMETRIC_ERROR_NEGATIVE_BUTTON, as if the user had pressed the
        // prompt's PIN button; any such error must fall back to the PIN dialog.
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(13, "PIN Kodu Kullan");
        idle(0);
        assertEquals("Güvenlik Kilidi", title(dialog()));
        assertNull(web(activity).getLastLoadedUrl());
    }

    private static void openSettings(Activity activity) {
        press(activity.findViewById(R.id.btnSettings));
    }

    @Test
    public void settingsWithoutPinDisableAndClearBiometric() throws Exception {
        // A biometric flag without a PIN; opening settings must switch it off and clear it, since
        // biometrics need a PIN.
        prefs.edit().putBoolean("biometric_lock", true).commit();
        Activity activity = launch();
        openSettings(activity);
        assertEquals("Ayarlar", title(dialog()));
        // Children are 0 the PIN button, 1 the biometric switch, 3 the clear-data button and 4 the
        // version text; child 2 is not checked here.
        ViewGroup panel = dialogView();
        assertEquals("PIN Kodu Belirle", ((Button) panel.getChildAt(0)).getText().toString());
        Switch biometric = (Switch) panel.getChildAt(1);
        assertFalse(biometric.isEnabled());
        assertFalse(prefs.getBoolean("biometric_lock", true));
        assertEquals("Uygulama Verilerini Temizle", ((Button) panel.getChildAt(3)).getText().toString());
        assertTrue(((TextView) panel.getChildAt(4)).getText().toString().contains("sürüm 2.1"));
    }

    @Test
    public void settingsWithPinSaveBiometricSwitchOnClose() throws Exception {
        Activity activity = launch();
        // The PIN is saved after launch so no lock dialog appears at start; the settings dialog
        // still reads it when it opens.
        setPin("1357", false);
        openSettings(activity);
        ViewGroup panel = dialogView();
        assertEquals("PIN Kodunu Değiştir / Kaldır", ((Button) panel.getChildAt(0)).getText().toString());
        Switch biometric = (Switch) panel.getChildAt(1);
        assertTrue(biometric.isEnabled());
        biometric.setChecked(true);
        // The switch's state is saved only when the positive button is pressed.
        click(dialog(), DialogInterface.BUTTON_POSITIVE);
        assertTrue(prefs.getBoolean("biometric_lock", false));
    }

    @Test
    public void pinManagementSavesAndEmptyEntryRemovesPin() throws Exception {
        Activity activity = launch();
        openSettings(activity);
        // The PIN button opens a new dialog, which becomes the latest, so enterPin fills that
        // dialog's field.
        press(dialogView().getChildAt(0));
        assertEquals("PIN Kodu Yönetimi", title(dialog()));
        enterPin("2468");
        assertEquals("PIN kaydedildi.", toast());
        assertEquals("2468", prefs.getString("app_pin_code", ""));

        prefs.edit().putBoolean("biometric_lock", true).commit();
        openSettings(activity);
        press(dialogView().getChildAt(0));
        // Input made only of whitespace counts as empty: the PIN key is removed and the biometric
        // flag is cleared.
        enterPin("  ");
        assertEquals("PIN ve kilit kaldırıldı.", toast());
        assertFalse(prefs.contains("app_pin_code"));
        assertFalse(prefs.getBoolean("biometric_lock", true));
    }

    @Test
    public void clearDataWipesPrefsAndReloadsPanel() throws Exception {
        Activity activity = launch();
        setPin("1357", true);
        // Every key is seeded and the page is moved elsewhere so that both the wipe and the reload
        // back to PANEL can be observed.
        prefs.edit().putInt("failed_attempts", 2).putLong("lockout_time", 5L).commit();
        ((WebView) activity.findViewById(R.id.webview)).loadUrl("https://app-host.example/other");
        openSettings(activity);
        View clear = dialogView().getChildAt(3);
        press(clear);
        assertEquals("Verileri Temizle", title(dialog()));
        // Cancelling leaves the preferences as they were.
        click(dialog(), DialogInterface.BUTTON_NEGATIVE);
        assertEquals("1357", prefs.getString("app_pin_code", ""));

        press(clear);
        click(dialog(), DialogInterface.BUTTON_POSITIVE);
        // Every key is removed, not only the lock keys.
        assertTrue(prefs.getAll().isEmpty());
        assertEquals("Veriler temizlendi.", toast());
        assertEquals(PANEL, web(activity).getLastLoadedUrl());
    }

    /** A chooser request as the page's file input makes it. */
    private static WebChromeClient.FileChooserParams chooser() {
        // FileChooserParams is abstract; this builds a single-file request for any type, whose
        // intent asks for an openable item of any kind.
        return new WebChromeClient.FileChooserParams() {
            @Override public int getMode() { return MODE_OPEN; }
            @Override public String[] getAcceptTypes() { return new String[]{"*/*"}; }
            @Override public boolean isCaptureEnabled() { return false; }
            @Override public CharSequence getTitle() { return null; }
            @Override public String getFilenameHint() { return null; }
            @Override public Intent createIntent() {
                return new Intent(Intent.ACTION_GET_CONTENT).addCategory(Intent.CATEGORY_OPENABLE).setType("*/*");
            }
        };
    }

    /** Records what the page's callback receives. */
    private static class Upload implements ValueCallback<Uri[]> {
        Uri[] value;
        boolean called;

        @Override
        public void onReceiveValue(Uri[] value) {
            this.value = value;
            called = true;
        }
    }

    @Test
    public void fileChooserReturnsChosenUriOrNull() throws Exception {
        Activity activity = launch();
        WebView webView = activity.findViewById(R.id.webview);
        WebChromeClient client = web(activity).getWebChromeClient();

        Upload pending = new Upload();
        assertTrue(client.onShowFileChooser(webView, pending, chooser()));
        Upload chosen = new Upload();
        // A second request while the first is pending must finish the first with null, so the
        // page's earlier input is not left waiting.
        assertTrue(client.onShowFileChooser(webView, chosen, chooser()));
        assertTrue(pending.called);
        assertNull(pending.value);
        // Discards the intent started for the first request, so the next one belongs to the
        // second.
        shadowOf(activity).getNextStartedActivityForResult();
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, request.getAction());
        Uri file = Uri.parse("content://media/external/file/7");
        // RESULT_OK with a data Uri reaches the page as a one-element array.
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent().setData(file));
        assertEquals(file, chosen.value[0]);

        Upload cancelled = new Upload();
        client.onShowFileChooser(webView, cancelled, chooser());
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent,
                Activity.RESULT_CANCELED, null);
        assertTrue(cancelled.called);
        assertNull(cancelled.value);
    }

    @Test
    public void fileChooserThatCannotOpenTellsWebView() throws Exception {
        Activity activity = launch();
        // With checkActivities(true), starting an intent that no activity resolves throws
        // ActivityNotFoundException, so the chooser cannot open.
        shadowOf(activity.getApplication()).checkActivities(true);
        Upload upload = new Upload();
        // Returning false leaves the request to the WebView, and the callback must stay untouched.
        assertFalse(web(activity).getWebChromeClient()
                .onShowFileChooser((WebView) activity.findViewById(R.id.webview), upload, chooser()));
        assertEquals("Dosya seçici açılamadı.", toast());
        assertFalse(upload.called);
    }

    @Test
    public void downloadGoesToDownloadManagerWithSessionCookie() throws Exception {
        Activity activity = launch();
        String url = "https://app-host.example/files/report.pdf";
        // The cookie set for this URL must travel on the download request as a Cookie header.
        CookieManager.getInstance().setCookie(url, "session=abc");
        // Given an empty Content-Disposition and a generic type, the expected type application/pdf
        // and the title come from the URL's .pdf file name.
        web(activity).getDownloadListener().onDownloadStart(url, "agent", "", "application/octet-stream", 10);

        DownloadManager manager = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
        DownloadManager.Request request = shadowOf(manager).getRequest(0);
        assertTrue(shadowOf(request).getRequestHeaders().contains(new Pair<>("Cookie", "session=abc")));
        assertEquals("application/pdf", shadowOf(request).getMimeType());
        assertEquals("report.pdf", shadowOf(request).getTitle());
        assertTrue(shadowOf(request).getDestination().getPath()
                .endsWith(Environment.DIRECTORY_DOWNLOADS + "/report.pdf"));
        assertEquals("İndiriliyor: report.pdf", toast());
    }

    @Test
    public void downloadTypeFallsBackToServerAndNameToGuess() throws Exception {
        Activity activity = launch();
        // A URL with no file name: the title comes from the Content-Disposition filename and the
        // type from the server's text/csv.
        web(activity).getDownloadListener().onDownloadStart("https://app-host.example/",
                "agent", "attachment; filename=\"list.csv\"", "text/csv", 10);
        DownloadManager manager = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
        DownloadManager.Request request = shadowOf(manager).getRequest(0);
        assertEquals("text/csv", shadowOf(request).getMimeType());
        assertEquals("list.csv", shadowOf(request).getTitle());

        // DownloadManager.Request accepts only HTTP and HTTPS URIs, so this ftp download fails and
        // the failure toast is expected.
        web(activity).getDownloadListener().onDownloadStart("ftp://app-host.example/a.zip", "agent", "", "", 1);
        assertEquals("İndirme başarısız.", toast());
    }

    @Test
    public void backWalksHistoryThenLeaves() throws Exception {
        Activity activity = launch();
        // While the WebView can go back, Back steps through its history instead of finishing.
        web(activity).setCanGoBack(true);
        activity.onBackPressed();
        assertEquals(1, web(activity).getGoBackInvocations());
        assertFalse(activity.isFinishing());
        web(activity).setCanGoBack(false);
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    /** Waits up to MILLIS of real time for the update check's thread to show a dialog. */
    private static AlertDialog awaitDialog(long millis) throws InterruptedException {
        // Sleeps in real time, because the update check runs on its own thread; idle(0) then runs
        // whatever that thread posted to the main looper. Returns null if no dialog appears before
        // the deadline.
        for (long end = System.currentTimeMillis() + millis; dialog() == null && System.currentTimeMillis() < end; ) {
            Thread.sleep(50);
            idle(0);
        }
        return dialog();
    }

    /**
     * Consumes and drops lines until one starts with the prefix, so later waits see only newer
     * output; fails if no line arrives within 20 seconds.
     */
    private static void awaitLine(BlockingQueue<String> lines, String start) throws InterruptedException {
        String line;
        do {
            line = lines.poll(20, TimeUnit.SECONDS);
            assertNotNull("the update server printed no '" + start + "'", line);
        } while (!line.startsWith(start));
    }

    @Test
    public void updateCheckOffersOnlyAnotherVersion() throws Exception {
        Path folder = Files.createTempDirectory("update-server");
        Path version = folder.resolve("apk-version.txt");
        // Runs the server as a separate JVM from the same java.home, launched from source, passing
        // the temp folder and keystore; stderr is merged so errors show up in the lines.
        Process server = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "stubs/UpdateServer.java", folder.toString(), "target/stubs/app-host.p12")
                .redirectErrorStream(true).start();
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        // The daemon reader drains stdout into the queue so the process never blocks on a full
        // pipe and the test can wait for specific lines.
        Thread output = new Thread(() ->
                new BufferedReader(new InputStreamReader(server.getInputStream())).lines().forEach(lines::add));
        output.setDaemon(true);
        output.start();
        try {
            awaitLine(lines, "listening");
            // "2.1\n" matches the running version shown in settings, and an empty file gives no
            // version; neither may offer an update. Waiting for the served line proves the request
            // was answered before checking that no dialog appears within 500 ms.
            for (String answer : new String[]{"2.1\n", ""}) {
                Files.writeString(version, answer);
                launch();
                awaitLine(lines, "served GET /apk-version.txt 200");
                assertNull(awaitDialog(500));
            }

            // A different version must bring up the offer, with the version in parentheses;
            // accepting starts exactly one APK download whose file name carries that version.
            Files.writeString(version, "2.2\n");
            Activity activity = launch();
            AlertDialog offer = awaitDialog(10_000);
            assertEquals("Yeni Güncelleme Var", title(offer));
            assertTrue(shadowOf(offer).getMessage().toString().contains("(2.2)"));
            click(offer, DialogInterface.BUTTON_POSITIVE);
            DownloadManager manager = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
            assertEquals(1, shadowOf(manager).getRequestCount());
            DownloadManager.Request request = shadowOf(manager).getRequest(0);
            assertEquals("https://app-host.example/TechnoCloud.apk", shadowOf(request).getUri().toString());
            assertTrue(shadowOf(request).getDestination().getPath()
                    .endsWith(Environment.DIRECTORY_DOWNLOADS + "/TechnoCloud-V2.2-Release.apk"));
            assertEquals("Güncelleme indiriliyor...", toast());
        } finally {
            // In finally, so the server process is stopped even when an assertion fails.
            server.destroy();
        }
    }
}
