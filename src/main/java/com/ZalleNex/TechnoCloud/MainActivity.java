/*
 * Hosts a web panel in a WebView and gates its first load behind an optional PIN and biometric
 * lock. onCreate lays a splash over the layout, configures the WebView, cookies, the settings
 * dialog, the file chooser and the download handler, then calls checkSecurityAndLoad. That method
 * loads the panel directly, runs a BiometricPrompt, or shows the PIN dialog. The PIN, biometric
 * flag, failed-attempt count and lockout deadline share one SharedPreferences file, which the
 * settings panel, both PIN dialogs and the clear-data action all read and write. Every successful
 * unlock path also starts checkForUpdates before loading the panel.
 */
package com.ZalleNex.TechnoCloud;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.MimeTypeMap;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.biometric.BiometricPrompt;
import androidx.fragment.app.FragmentActivity;
import androidx.webkit.WebSettingsCompat;
import androidx.webkit.WebViewFeature;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.Executor;

/**
 * Single activity that owns the WebView, the splash overlay and every dialog; state passes between
 * callbacks through the fields below and the shared preferences file.
 */
public class MainActivity extends FragmentActivity {

    // SÜRÜM GÜNCELLEME AYARLARI
    private static final String CURRENT_VERSION = "2.1"; // Şu anki sürümünü yazıyoruz

    /**
     * Request code passed to startActivityForResult so onActivityResult can tell the file
     * chooser's result apart from any other.
     */
    private static final int FILE_CHOOSER_RESULT_CODE = 1;

    // Güvenlik ve PIN Ayarları Sabitleri
    private static final String PREF_NAME = "TechnoCloudPrefs";
    /**
     * An empty or missing value under this key means no PIN is set, and the lock screens are
     * skipped.
     */
    private static final String KEY_PIN = "app_pin_code";
    /**
     * Only honoured when a PIN exists; the settings panel and PIN removal both force it back to
     * false otherwise.
     */
    private static final String KEY_BIOMETRIC = "biometric_lock";
    /**
     * Count of consecutive wrong PIN entries; a correct entry or an expired lockout resets it to
     * 0.
     */
    private static final String KEY_FAILED_ATTEMPTS = "failed_attempts";
    /**
     * Epoch-millisecond deadline; 0 or absent means no lockout is active.
     */
    private static final String KEY_LOCKOUT_TIME = "lockout_time";
    /**
     * The third consecutive miss (attempts reaches 3) sets the lockout deadline and closes the
     * activity.
     */
    private static final int MAX_ATTEMPTS = 3;
    /** One hour. */
    private static final long LOCKOUT_DURATION_MS = 60 * 60 * 1000;

    /**
     * Also used by the clear-data action and every unlock path to reload the panel.
     */
    private WebView myWebView;
    /**
     * Pending WebView file-chooser callback, held from onShowFileChooser until onActivityResult
     * answers it; null when no chooser is open.
     */
    private ValueCallback<Uri[]> uploadMessage;
    /**
     * Full-screen overlay added on top of the inflated layout; hidden once the first page finishes
     * or fails.
     */
    private LinearLayout splashLayout;

    /**
     * A new activity instance starts with false, so the guard at the end of onCreate runs the
     * security check on every creation of the activity.
     */
    private boolean isInitialized = false;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Placeholder title, replaced with the app name when a page finishes or fails to load.
        setTitle("Yükleniyor...");

        setContentView(R.layout.activity_main);

        // Both views come from the activity_main layout inflated just above, so the layout must
        // contain these ids.
        myWebView = findViewById(R.id.webview);
        Button btnSettings = findViewById(R.id.btnSettings);

        // --- Splash Screen Tasarımı ---
        splashLayout = new LinearLayout(this);
        splashLayout.setOrientation(LinearLayout.VERTICAL);
        splashLayout.setGravity(Gravity.CENTER);
        splashLayout.setBackgroundColor(Color.WHITE);

        ImageView logo = new ImageView(this);
        logo.setImageResource(R.mipmap.ic_launcher);
        // Layout sizes here are raw pixels, so the logo is 250×250 px regardless of screen
        // density.
        LinearLayout.LayoutParams logoParams = new LinearLayout.LayoutParams(250, 250);
        logoParams.bottomMargin = 40;
        logo.setLayoutParams(logoParams);
        splashLayout.addView(logo);

        TextView welcomeText = new TextView(this);
        welcomeText.setText("Hoş geldiniz.");
        welcomeText.setTextColor(Color.DKGRAY);
        welcomeText.setTextSize(16);
        splashLayout.addView(welcomeText);

        // addContentView stacks the splash over the existing content at full size, so it covers
        // the WebView until hideSplashWithFadeOut removes it.
        addContentView(splashLayout, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT));

        // One-second fade from transparent to opaque when the splash first appears.
        AlphaAnimation fadeIn = new AlphaAnimation(0.0f, 1.0f);
        fadeIn.setDuration(1000);
        splashLayout.startAnimation(fadeIn);

        // --- WebView Ayarları ---
        WebSettings webSettings = myWebView.getSettings();
        // The panel relies on scripts and DOM storage; file access is enabled as well, which lets
        // the bundled offline page under android_asset load.
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setAllowFileAccess(true);

        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        // Third-party cookies must be enabled per WebView; the global setAcceptCookie alone does
        // not cover them.
        cookieManager.setAcceptThirdPartyCookies(myWebView, true);

        // Koyu Mod Desteği
        if (WebViewFeature.isFeatureSupported(WebViewFeature.ALGORITHMIC_DARKENING)) {
            // Dark mode is optional, so any failure to enable algorithmic darkening is ignored and
            // the page renders normally.
            try {
                WebSettingsCompat.setAlgorithmicDarkeningAllowed(webSettings, true);
            } catch (Exception e) {
                // Hata olursa sessizce geç
            }
        }

        myWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Writes cookies to persistent storage after each page, so the login session
                // outlives the process.
                CookieManager.getInstance().flush();
                setTitle("TechnoCloud");
                // Called after every page load; the visibility check inside the method makes later
                // calls do nothing once the splash is gone.
                hideSplashWithFadeOut();
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                // The splash and title are cleared on errors too, so the offline page is not
                // hidden behind the overlay.
                setTitle("TechnoCloud");

                // Hata sayfasını başlat
                view.loadUrl("file:///android_asset/cevrimdisi.html");
                // The offline asset page loads through the same client, so its own onPageFinished
                // will also try to hide the splash.
                hideSplashWithFadeOut();
            }
        });

        // Ayarlar Paneli
        btnSettings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The panel is rebuilt on each tap, so its labels and switch state reflect the
                // preferences as they are at that moment.
                LinearLayout container = new LinearLayout(MainActivity.this);
                container.setOrientation(LinearLayout.VERTICAL);
                container.setPadding(50, 40, 50, 40);

                final SharedPreferences prefs = getSharedPreferences(PREF_NAME, MODE_PRIVATE);
                final String currentPin = prefs.getString(KEY_PIN, "");
                // The default is an empty string, so an absent key and a removed PIN both count as
                // "no PIN".
                boolean hasPin = (currentPin != null && !currentPin.isEmpty());
                final boolean isBioEnabled = prefs.getBoolean(KEY_BIOMETRIC, false);

                Button btnPinSettings = new Button(MainActivity.this);
                btnPinSettings.setText(hasPin ? "PIN Kodunu Değiştir / Kaldır" : "PIN Kodu Belirle");
                btnPinSettings.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Opens a separate dialog; changes saved there do not refresh this panel
                        // until it is opened again.
                        showPinManagementDialog();
                    }
                });

                final Switch swBio = new Switch(MainActivity.this);
                swBio.setText("Biyometrik Yöntemle Hızlı Giriş");
                swBio.setTextSize(14);
                swBio.setChecked(isBioEnabled);
                swBio.setPadding(0, 20, 0, 10);

                // Without a PIN, the biometric flag is cleared at once and the switch is disabled,
                // so a stale true cannot survive.
                if (!hasPin) {
                    swBio.setEnabled(false);
                    swBio.setChecked(false);
                    prefs.edit().putBoolean(KEY_BIOMETRIC, false).apply();
                }

                TextView infoText = new TextView(MainActivity.this);
                if (!hasPin) {
                    infoText.setText("Önce bir PIN kodu belirlemelisiniz. PIN olmadan uygulama kilitlenemez.");
                    infoText.setTextColor(Color.parseColor("#d97706")); // Uyarı Turuncusu
                } else {
                    infoText.setText("PIN koruması aktif. İsterseniz biyometrik yöntem ile hızlı girişi açabilirsiniz.");
                    infoText.setTextColor(Color.parseColor("#16a34a")); // Onay Yeşili
                }
                infoText.setTextSize(12);
                infoText.setPadding(0, 0, 0, 30);

                Button btnClearData = new Button(MainActivity.this);
                btnClearData.setText("Uygulama Verilerini Temizle");
                btnClearData.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        new AlertDialog.Builder(MainActivity.this)
                                .setTitle("Verileri Temizle")
                                .setMessage("Oturumunuz kapanacak ve tercihleriniz sıfırlanacak. Devam edilsin mi?")
                                .setPositiveButton("Evet", new DialogInterface.OnClickListener() {
                                    // Wipes cookies, web storage, the HTTP cache and every
                                    // preference, including the PIN, failed attempts and lockout,
                                    // then reloads the panel with no session.
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        CookieManager.getInstance().removeAllCookies(null);
                                        CookieManager.getInstance().flush();
                                        WebStorage.getInstance().deleteAllData();
                                        myWebView.clearCache(true);
                                        // editor.clear() removes all keys in this file, so the app
                                        // behaves as if no PIN was ever set.
                                        SharedPreferences.Editor editor = getSharedPreferences(PREF_NAME, MODE_PRIVATE).edit();
                                        editor.clear();
                                        editor.apply();
                                        Toast.makeText(MainActivity.this, "Veriler temizlendi.", Toast.LENGTH_SHORT).show();
                                        myWebView.loadUrl("https://app-host.example/panel");
                                    }
                                })
                                .setNegativeButton("Hayır", null).show();
                    }
                });

                TextView copyrightText = new TextView(MainActivity.this);
                copyrightText.setText("TechnoCloud Android, sürüm 2.1\nCopyright 2026 Example Developer. Tüm hakları saklıdır.");
                copyrightText.setTextSize(12);
                copyrightText.setTextColor(Color.GRAY);
                copyrightText.setPadding(0, 40, 0, 10);

                container.addView(btnPinSettings);
                container.addView(swBio);
                container.addView(infoText);
                container.addView(btnClearData);
                container.addView(copyrightText);

                // Only the Kapat button saves the switch; dismissing the dialog by back or an
                // outside tap leaves the stored flag unchanged.
                new AlertDialog.Builder(MainActivity.this)
                        .setTitle("Ayarlar")
                        .setView(container)
                        .setPositiveButton("Kapat", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                SharedPreferences.Editor editor = getSharedPreferences(PREF_NAME, MODE_PRIVATE).edit();
                                // hasPin is the value read when the panel opened; a PIN set or
                                // removed in the nested dialog meanwhile does not change which
                                // branch runs.
                                if (hasPin) {
                                    editor.putBoolean(KEY_BIOMETRIC, swBio.isChecked());
                                } else {
                                    editor.putBoolean(KEY_BIOMETRIC, false);
                                }
                                editor.apply();
                                dialog.dismiss();
                            }
                        }).show();
            }
        });

        // Dosya Seçici
        myWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams) {
                // WebView expects each chooser callback to be answered; an earlier one still
                // pending gets null first, so it is closed before being replaced.
                if (uploadMessage != null) {
                    uploadMessage.onReceiveValue(null);
                    uploadMessage = null;
                }
                uploadMessage = filePathCallback;
                // The intent is built from the page's accept types and multiple-selection flags,
                // as supplied by WebView.
                Intent intent = fileChooserParams.createIntent();
                try {
                    startActivityForResult(intent, FILE_CHOOSER_RESULT_CODE);
                } catch (Exception e) {
                    // Returning false tells WebView no chooser was shown; the field is cleared so
                    // onActivityResult will not answer this callback.
                    uploadMessage = null;
                    Toast.makeText(getApplicationContext(), "Dosya seçici açılamadı.", Toast.LENGTH_SHORT).show();
                    return false;
                }
                return true;
            }
        });

        // İndirme İşlemi
        myWebView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimeType, long contentLength) {
                // Example: a URL ending in /files/report.pdf?x=1 yields the last path segment
                // "report.pdf"; the query string is not part of it.
                String fileName = null;
                try {
                    Uri uri = Uri.parse(url);
                    fileName = uri.getLastPathSegment();
                    if (fileName != null) {
                        // getLastPathSegment decodes escapes, so an encoded slash can reappear;
                        // "a%2Fb.pdf" becomes "a/b.pdf" and is cut to "b.pdf".
                        fileName = fileName.substring(fileName.lastIndexOf('/') + 1);
                        // "." and ".." are dropped so the saved name cannot refer to a directory;
                        // the null then falls through to guessFileName.
                        if (fileName.equals(".") || fileName.equals("..")) {
                            fileName = null;
                        }
                    }
                } catch (Exception e) {
                    fileName = null;
                }

                try {
                    if (fileName == null || fileName.isEmpty()) {
                        // Fallback built from the URL, the Content-Disposition header and the MIME
                        // type when the path gives no usable name.
                        fileName = URLUtil.guessFileName(url, contentDisposition, mimeType);
                    }

                    DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
                    // Passes the WebView's cookies for this URL, so DownloadManager fetches the
                    // file within the same logged-in session.
                    request.addRequestHeader("Cookie", CookieManager.getInstance().getCookie(url));

                    // The type derived from the URL extension takes precedence; ".PDF" is
                    // lowercased to "pdf" and maps to application/pdf, and unknown or missing
                    // extensions use the server's mimeType.
                    String extension = MimeTypeMap.getFileExtensionFromUrl(url);
                    if (extension != null && !extension.isEmpty()) {
                        String correctMimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase());
                        if (correctMimeType != null) {
                            request.setMimeType(correctMimeType);
                        } else {
                            request.setMimeType(mimeType);
                        }
                    } else {
                        request.setMimeType(mimeType);
                    }

                    request.allowScanningByMediaScanner();
                    request.setTitle(fileName);
                    request.setDescription("Dosyanız indiriliyor...");
                    request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                    // Saved under the public Downloads folder with the chosen file name.
                    request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName);

                    DownloadManager dm = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
                    dm.enqueue(request);
                    Toast.makeText(getApplicationContext(), "İndiriliyor: " + fileName, Toast.LENGTH_SHORT).show();
                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(getApplicationContext(), "İndirme başarısız.", Toast.LENGTH_SHORT).show();
                }
            }
        });

        // Güvenlik kontrolünü başlat
        if (!isInitialized) {
            // Runs after all WebView handlers are set, because every branch either loads the panel
            // or leads to a dialog that does.
            checkSecurityAndLoad();
            isInitialized = true;
        }
    }

    private void hideSplashWithFadeOut() {
        // Once the fade ends the view is GONE, which is what stops repeat calls from replaying the
        // animation.
        if (splashLayout != null && splashLayout.getVisibility() == View.VISIBLE) {
            AlphaAnimation fadeOut = new AlphaAnimation(1.0f, 0.0f);
            fadeOut.setDuration(1000);
            fadeOut.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {}

                @Override
                public void onAnimationRepeat(Animation animation) {}

                @Override
                public void onAnimationEnd(Animation animation) {
                    // GONE rather than transparent, so the overlay no longer takes part in layout
                    // or touch handling.
                    splashLayout.setVisibility(View.GONE);
                }
            });
            splashLayout.startAnimation(fadeOut);
        }
    }

    /**
     * Picks one of three paths: no PIN loads the panel at once, a PIN with biometrics enabled
     * shows the system prompt, and a PIN alone shows the PIN dialog.
     */
    private void checkSecurityAndLoad() {
        SharedPreferences prefs = getSharedPreferences(PREF_NAME, MODE_PRIVATE);
        final String currentPin = prefs.getString(KEY_PIN, "");
        boolean hasPin = (currentPin != null && !currentPin.isEmpty());
        boolean isBioEnabled = prefs.getBoolean(KEY_BIOMETRIC, false);

        if (!hasPin) {
            checkForUpdates();
            myWebView.loadUrl("https://app-host.example/panel");
        } else if (isBioEnabled) {
            // The executor posts each biometric callback onto the main thread, so they can touch
            // the WebView and build dialogs directly.
            Handler handler = new Handler(Looper.getMainLooper());
            Executor executor = handler::post;

            BiometricPrompt biometricPrompt = new BiometricPrompt(this,
                    executor, new BiometricPrompt.AuthenticationCallback() {
                @Override
                public void onAuthenticationError(int errorCode,
                                                  @NonNull CharSequence errString) {
                    super.onAuthenticationError(errorCode, errString);
                    // Errors include cancellation and a tap on the "PIN Kodu Kullan" negative
                    // button, so every such case falls back to the PIN dialog.
                    showPinEntryDialog();
                }

                @Override
                public void onAuthenticationSucceeded(
                        @NonNull BiometricPrompt.AuthenticationResult result) {
                    super.onAuthenticationSucceeded(result);
                    checkForUpdates();
                    myWebView.loadUrl("https://app-host.example/panel");
                }

                @Override
                public void onAuthenticationFailed() {
                    // A biometric that does not match leaves the prompt open, so only a retry
                    // toast is shown here.
                    super.onAuthenticationFailed();
                    Toast.makeText(getApplicationContext(), "Tekrar deneyin.", Toast.LENGTH_SHORT).show();
                }
            });

            // With no device-credential fallback, the builder requires negative button text; that
            // button becomes the switch to PIN entry.
            BiometricPrompt.PromptInfo promptInfo = new BiometricPrompt.PromptInfo.Builder()
                    .setTitle("TechnoCloud Kilitli")
                    .setSubtitle("Hızlı giriş için doğrulama yapın.")
                    .setNegativeButtonText("PIN Kodu Kullan")
                    .build();

            biometricPrompt.authenticate(promptInfo);
        } else {
            showPinEntryDialog();
        }
    }

    /**
     * Prefills the field with the current PIN; saving an empty field removes both the PIN and the
     * biometric flag.
     */
    private void showPinManagementDialog() {
        SharedPreferences prefs = getSharedPreferences(PREF_NAME, MODE_PRIVATE);
        String currentPin = prefs.getString(KEY_PIN, "");

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(50, 40, 50, 40);

        TextView msg = new TextView(this);
        msg.setText(currentPin.isEmpty() ? "4 haneli bir PIN kodu girin:" : "Yeni PIN yazın veya boş bırakıp kaydederek PIN'i kaldırın:");
        msg.setTextSize(13);
        msg.setPadding(0, 0, 0, 20);

        final EditText etNewPin = new EditText(this);
        etNewPin.setHint("4 haneli PIN");
        etNewPin.setText(currentPin);
        etNewPin.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);

        layout.addView(msg);
        layout.addView(etNewPin);

        new AlertDialog.Builder(this)
                .setTitle("PIN Kodu Yönetimi")
                .setView(layout)
                .setPositiveButton("Kaydet", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Surrounding spaces are trimmed, so input made only of spaces counts as
                        // empty and removes the PIN.
                        String inputPin = etNewPin.getText().toString().trim();
                        SharedPreferences.Editor editor = getSharedPreferences(PREF_NAME, MODE_PRIVATE).edit();

                        if (inputPin.isEmpty()) {
                            editor.remove(KEY_PIN);
                            editor.putBoolean(KEY_BIOMETRIC, false);
                            editor.apply();
                            Toast.makeText(MainActivity.this, "PIN ve kilit kaldırıldı.", Toast.LENGTH_SHORT).show();
                        } else {
                            editor.putString(KEY_PIN, inputPin);
                            editor.apply();
                            Toast.makeText(MainActivity.this, "PIN kaydedildi.", Toast.LENGTH_SHORT).show();
                        }
                    }
                })
                .setNegativeButton("İptal", null)
                .show();
    }

    private void showPinEntryDialog() {
        final SharedPreferences prefs = getSharedPreferences(PREF_NAME, MODE_PRIVATE);
        final String savedPin = prefs.getString(KEY_PIN, "1234");
        // Deadline 0 means no lockout was ever recorded or it was cleared.
        long lockoutTime = prefs.getLong(KEY_LOCKOUT_TIME, 0);
        long currentTime = System.currentTimeMillis();

        if (currentTime < lockoutTime) {
            // Integer division floors the minutes and +1 rounds up for display; 30.5 minutes left
            // is 1,830,000 ms, which becomes 30 and is shown as 31.
            long remainingMinutes = (lockoutTime - currentTime) / (1000 * 60);
            new AlertDialog.Builder(this)
                    .setTitle("Uygulama Kilitlendi")
                    .setMessage("Çok fazla hatalı deneme yapıldı.\nKalan süre: yaklaşık " + (remainingMinutes + 1) + " dakika.")
                    .setCancelable(false)
                    .setPositiveButton("Çıkış", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) { finish(); }
                    }).show();
            return;
        }

        // An expired lockout is removed and the counter reset, so the user gets all three attempts
        // again.
        if (lockoutTime != 0 && currentTime >= lockoutTime) {
            prefs.edit().remove(KEY_LOCKOUT_TIME).putInt(KEY_FAILED_ATTEMPTS, 0).apply();
        }

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(50, 40, 50, 40);

        int failedAttempts = prefs.getInt(KEY_FAILED_ATTEMPTS, 0);
        // Example: one earlier miss gives 3 − 1 = 2 remaining in the message.
        int remainingAttempts = MAX_ATTEMPTS - failedAttempts;

        TextView msg = new TextView(this);
        msg.setText("PIN kodunuzu girin.\n(Kalan hak: " + remainingAttempts + ")");
        msg.setTextSize(14);
        msg.setPadding(0, 0, 0, 20);

        final EditText etPin = new EditText(this);
        etPin.setHint("PIN Kodu");
        etPin.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);

        layout.addView(msg);
        layout.addView(etPin);

        // Not cancellable, so back or an outside tap cannot skip verification; the only exits are
        // a correct PIN or Çıkış.
        new AlertDialog.Builder(this)
                .setTitle("Güvenlik Kilidi")
                .setView(layout)
                .setCancelable(false)
                .setPositiveButton("Doğrula", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String inputPin = etPin.getText().toString().trim();
                        SharedPreferences.Editor editor = getSharedPreferences(PREF_NAME, MODE_PRIVATE).edit();
                        // Read at click time rather than when the dialog was built, so the count
                        // stays current across the rebuilt dialogs.
                        int attempts = prefs.getInt(KEY_FAILED_ATTEMPTS, 0);

                        // Exact string comparison with the stored PIN after trimming the input.
                        if (inputPin.equals(savedPin)) {
                            // A success clears both the miss counter and any lockout deadline.
                            editor.putInt(KEY_FAILED_ATTEMPTS, 0);
                            editor.remove(KEY_LOCKOUT_TIME);
                            editor.apply();
                            Toast.makeText(MainActivity.this, "Giriş başarılı.", Toast.LENGTH_SHORT).show();
                            checkForUpdates();
                            myWebView.loadUrl("https://app-host.example/panel");
                        } else {
                            attempts++;
                            editor.putInt(KEY_FAILED_ATTEMPTS, attempts);
                            // Example: with 2 prior misses, attempts becomes 3, the deadline is
                            // set to now + 3,600,000 ms, and the activity closes; the next launch
                            // takes the lockout branch.
                            if (attempts >= MAX_ATTEMPTS) {
                                editor.putLong(KEY_LOCKOUT_TIME, System.currentTimeMillis() + LOCKOUT_DURATION_MS);
                                editor.apply();
                                Toast.makeText(MainActivity.this, "3 kez hatalı PIN! 1 saat kilitlendi.", Toast.LENGTH_LONG).show();
                                finish();
                            } else {
                                // apply updates the in-memory preferences at once, so the rebuilt
                                // dialog reads the new count even before the disk write completes.
                                editor.apply();
                                Toast.makeText(MainActivity.this, "Hatalı PIN! Kalan hak: " + (MAX_ATTEMPTS - attempts), Toast.LENGTH_SHORT).show();
                                // The dialog is rebuilt after each miss so its message shows the
                                // updated remaining count.
                                showPinEntryDialog();
                            }
                        }
                    }
                })
                .setNegativeButton("Çıkış", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) { finish(); }
                }).show();
    }

    /**
     * Runs the network request on a new thread, because network access on the main thread is
     * refused by the platform.
     */
    private void checkForUpdates() {
        new Thread(new Runnable() {
            public void run() {
                try {
                    // Sitedeki sürüm bilgisinin olduğu dosya adresi
                    URL url = new URL("https://app-host.example/apk-version.txt");
                    HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                    conn.setRequestMethod("GET");
                    // Five seconds each for connecting and reading, so a stalled server ends the
                    // thread instead of leaving it hanging.
                    conn.setConnectTimeout(5000);
                    conn.setReadTimeout(5000);

                    final String remoteVersion;
                    try (BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()))) {
                        // Only the first line is used, trimmed; an empty body makes readLine
                        // return null and ends in the catch below.
                        remoteVersion = reader.readLine().trim();
                    } finally {
                        // The connection is released whether reading succeeds or throws.
                        conn.disconnect();
                    }

                    // Plain string inequality, so any different text, such as "2.2" or "2.0",
                    // opens the dialog, while "2.1" does nothing.
                    if (!remoteVersion.equals(CURRENT_VERSION)) {
                        // Dialogs must be built on the UI thread, so the prompt is posted there
                        // from the worker.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                new AlertDialog.Builder(MainActivity.this)
                                        .setTitle("Yeni Güncelleme Var")
                                        .setMessage("Yeni sürüm (" + remoteVersion + ") yayınlandı. İndirmek ister misiniz?")
                                        .setPositiveButton("Şimdi İndir", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                downloadAndSaveApk(remoteVersion);
                                            }
                                        })
                                        .setNegativeButton("Daha Sonra", null)
                                        .show();
                            }
                        });
                    }
                } catch (Exception e) {
                    // Every failure here, whether no network, a timeout or an empty body, is only
                    // logged, and the user sees nothing.
                    e.printStackTrace();
                }
            }
        }).start();
    }

    private void downloadAndSaveApk(String version) {
        // Example: version "2.2" gives the name TechnoCloud-V2.2-Release.apk; the download URL
        // below is the same for every version.
        String fileName = "TechnoCloud-V" + version + "-Release.apk";
        // APK linkin
        String url = "https://app-host.example/TechnoCloud.apk";

        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));

        request.setTitle("TechnoCloud Güncelleme");
        request.setDescription("Sürüm " + version + " indiriliyor...");
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);

        // Dosyayı Android'in orijinal 'İndirilenler' klasörüne kaydeder
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName);

        // Galeri/Dosyalar uygulamasında görünsün diye taratıyoruz
        request.allowScanningByMediaScanner();

        DownloadManager manager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
        // getSystemService may return null; in that case nothing is enqueued and no toast appears.
        if (manager != null) {
            manager.enqueue(request);
            Toast.makeText(this, "Güncelleme indiriliyor...", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == FILE_CHOOSER_RESULT_CODE) {
            // No pending callback means the chooser was already answered, so the result is
            // ignored.
            if (uploadMessage == null) return;
            Uri[] results = null;
            // A cancelled chooser or a missing data intent sends null, which WebView treats as no
            // file selected.
            if (resultCode == Activity.RESULT_OK && data != null) {
                String dataString = data.getDataString();
                if (dataString != null) {
                    // Only the single URI from getDataString is passed on; a result holding
                    // several items yields at most this one.
                    results = new Uri[]{Uri.parse(dataString)};
                }
            }
            // The callback is answered exactly once and then cleared, so a later chooser request
            // starts fresh.
            uploadMessage.onReceiveValue(results);
            uploadMessage = null;
        }
    }

    @Override
    public void onBackPressed() {
        // Back first walks the WebView history; only at its start does it close the activity.
        if (myWebView.canGoBack()) {
            myWebView.goBack();
        } else {
            super.onBackPressed();
        }
    }
}
