/*
 * Runs a payment in a WebView built in code. onCreate reads the P24Config and P24Payment extras,
 * builds the layout, checks the network, wires the WebView with two JavaScript bridges, registers
 * an SMS receiver when reading SMS passwords is on, and starts BankInitTask. startPayment either
 * posts a form built by buildPaymentParams or loads a token URL. Final page HTML goes to
 * PaymentVerifyTask, and verifyPayment or finishWithResult store a P24PaymentResult as the
 * activity result. The loading dialog is shared with the credentials and SMS dialogs through flags
 * read under lock, and back navigation chooses exit, cancel, reload or page-back from that state.
 */
package pl.allelin.p24lib;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBarActivity;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.apache.http.util.EncodingUtils;

import pl.allelin.p24lib.bank.BankConfigStore;
import pl.allelin.p24lib.bank.BankListActivity;
import pl.allelin.p24lib.bank.BankWebScripts;
import pl.allelin.p24lib.bank.IBankConfig;
import pl.allelin.p24lib.bank.jshelpers.P24SecureJavaScriptInterface;
import pl.allelin.p24lib.bank.jshelpers.PaymentFormListener;
import pl.allelin.p24lib.bank.sms.SmsReceiver;
import pl.allelin.p24lib.helper.ChoiceHelper;
import pl.allelin.p24lib.helper.DialogHelper;
import pl.allelin.p24lib.helper.Logger;
import pl.allelin.p24lib.res.StringRes;
import pl.allelin.p24lib.util.CryptoUtils;
import pl.allelin.p24lib.util.Credentials;
import pl.allelin.p24lib.util.CredentialsStore;

public class TransferActivity extends ActionBarActivity implements IBankConfig.BankConfigListener
{
    static final String TAG = TransferActivity.class.getSimpleName();
    /**
     * Dialog który wyświetlamy podczas próby nawiązania połączenia
     */
    private ProgressDialog loadingDialog;
    /**
     * Czy dialog ładowania ma być pokazywany
     */
    boolean loadingShown;
    /**
     * Dialog prosący o uzupełnienie loginu/hasła do banku
     */
    boolean credentialsDialogShown;
    /**
     * Dialog prosący o odczytanie wiadomości SMS z hasłem
     */
    boolean smsDialogShown;
    /**
     * Czy okienka zostały wstrzymane
     */
    boolean dialogsPaused;
    /**
     * Bazowy layout aktywności
     */
    LinearLayout rootLayout;
    /**
     * Przycisk widoczny po zakończeniu płatności
     */
    private Button doneButton;
    private MenuItem doneMenuItem;
    /**
     * Przycisk wstecz
     */
    Button backButton;
    MenuItem backMenuItem;
    /**
     * Przycisk odswiez
     */
    Button reloadButton;
    MenuItem reloadMenuItem;
    /**
     * Pole informacyjne w przypadku bledu...
     */
    private TextView errorView;
    /**
     * Listenery przycisków
     */
    private View.OnClickListener backListener;
    private View.OnClickListener doneListener;
    View.OnClickListener reloadListener;
    boolean loaded;
    private PaymentVerifyTask loadTask;
    private boolean paymentFinished;
    /**
     * When true, back press goes straight to showExitDialog, and a delayed loading hide is
     * skipped. startPayment, finishWithResult and verifyPayment reset it to false.
     */
    boolean canceling;
    /**
     * Czy przy cofaniu pytamy o anulowanie płatności
     */
    boolean cancelable;
    /**
     * Klasa do obslugi bankow
     */
    BankConfigStore bankConfigStore;
    CredentialsStore credentialsStore;
    IBankConfig bankConfig;
    IBankConfig currentConfig;
    /**
     * promptSaveLogin returns early while this is non-null. It is set after the save question has
     * been asked, so the question is not repeated.
     */
    IBankConfig savedConfig;
    SmsReceiver smsReceiver;
    private IntentFilter smsFilter;
    /**
     * Used by showError, so acknowledging an error message finishes the activity.
     */
    private final DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener()
    {
        @Override
        public void onClick(DialogInterface dialogInterface, int i)
        {
            finish();
        }
    };
    /**
     * showProgress, pauseLoading, resumeLoading and the credentials and SMS dialog callbacks
     * synchronize on this object. That keeps each flag change together with its show or hide.
     */
    Object lock = new Object();
    /**
     * Delayed half of hideLoading. If a credentials or SMS dialog opened, or cancelling started,
     * during the wait, the loading dialog is left as it is.
     */
    private Runnable hideLoadingRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            if (!credentialsDialogShown && !smsDialogShown && !canceling)
                hideLoadingDialog();
        }
    };
    /**
     * Created with the activity, so runnables posted to it run on the main thread. It schedules
     * hideLoadingRunnable and cancels pending runs of it.
     */
    private Handler handler = new Handler();
    /**
     * Uzywamy tego WebViewClienta
     */
    WebViewClient webViewClient = new TransferWebViewClient(this);
    private WebChromeClient chromeClient = new PopupChromeClient(this);
    /**
     * WebView
     */
    WebView webView;
    /**
     * When non-null, hideLoading delays its hide, back press triggers reloadListener, and
     * onActivityResult reloads this view instead of webView.
     */
    WebView secondWebView;
    /**
     * Wszelkie parametry pomocne do obslugi banku
     */
    BankWebScripts bankHelper;
    /**
     * Obiekty niezbedne do prawidlowego dzialania...
     */
    P24Config config;
    P24Payment payment;
    /**
     * A non-empty value makes back on the payment start page go through backListener instead of
     * leaving.
     */
    String pendingUrl;
    /**
     * Bazowy adres płatności
     */
    String currentUrl;
    /**
     * Czy mamy mozliwosc cofniecia sie ?
     */
    boolean hasBackFunction;

    // Callback Handler for Payment Form
    private PaymentFormListener paymentFormListener;

    /**
     * Question with two outcomes: RetryClickListener gets wv and url, and ResetClickListener takes
     * the other button. Because the dialog cannot be cancelled, one of them must be chosen.
     */
    void showConfirmLeave(final WebView wv, final String url)
    {
        DialogInterface.OnClickListener retryListener = new RetryClickListener(this, wv, url);
        AlertDialog dialog = DialogHelper.showQuestion(this, StringRes.PAGE_DIALOG_TITLE, StringRes.PAGE_DIALOG_MESSAGE, StringRes.PAGE_DIALOG_POSITIVE, retryListener, StringRes.PAGE_DIALOG_NEGATIVE, new ResetClickListener(this));
        dialog.setCancelable(false);
    }

    /**
     * Pending delayed hides are removed first, so a hide scheduled earlier cannot dismiss the
     * dialog shown here. The dialog is created only when the field is null, so the message applies
     * only at creation. A later call with another text keeps the earlier one until
     * hideLoadingDialog clears the field. Exceptions from show() are ignored.
     */
    void showProgress(String message)
    {
        // Jeśli nie ma loadingu to go pokazujemy
        handler.removeCallbacks(hideLoadingRunnable);
        synchronized (lock)
        {
            Logger.debug(TAG, "showLoadingDialog()");
            if (loadingDialog == null)
            {
                loadingDialog = new ProgressDialog(TransferActivity.this);
                loadingDialog.setMessage(message);
                loadingDialog.setCancelable(false);
            }
            try
            {
                loadingDialog.show();
            }
            catch (Exception ignored)
            {
            }
        }
    }

    /**
     * The field is nulled even if the dialog was not showing. The next showProgress then builds a
     * new dialog with its own message.
     */
    final void hideLoadingDialog()
    {
        // Jeśli jest loading to go ukrywamy
        Logger.debug(TAG, "hideLoadingDialog()");
        if ((loadingDialog != null) && loadingDialog.isShowing())
            loadingDialog.dismiss();
        loadingDialog = null;
    }

    /**
     * Asks at most once per stored config, and only when login storage is enabled, the don't-ask
     * flag is off, and the stored choice read by ChoiceHelper equals 0.
     */
    final void promptSaveLogin()
    {
        if (currentConfig == null)
            // Jeśli nie mamy aktualnego configa - wychodzimy
            return;

        if (savedConfig != null)
            // Jezeli udalo nam sie juz go zapisac - wychodzimy
            return;

        int status = ChoiceHelper.getStoreLoginDataChoice(TransferActivity.this);
        if ((config.getStoreLoginData()) && (!config.isDontAskForSaveLoginData()) && (status == 0))
        {

            DialogInterface.OnClickListener onClickOne = new OptionOneClickListener(this);

            DialogInterface.OnClickListener onClickNeutral = new NoOpClickListener(this);

            DialogInterface.OnClickListener onClickTwo = new OptionTwoClickListener(this);

            DialogHelper.showChoice(TransferActivity.this, StringRes.SAVE_LOGIN_TITLE, StringRes.SAVE_LOGIN_MESSAGE, StringRes.BUTTON_OK, onClickOne, StringRes.BUTTON_NO, onClickNeutral, StringRes.SAVE_LOGIN_OPTION_TWO, onClickTwo);
            // Recorded as soon as the dialog is shown, before any button is pressed, so later
            // calls stop at the savedConfig check.
            savedConfig = currentConfig;
        }
    }

    final void startPayment()
    {
        // A leftover second view is hidden so the payment always restarts in the main WebView.
        if (secondWebView != null)
        {
            secondWebView.setVisibility(View.GONE);
            webView.setVisibility(View.VISIBLE);
        }


        paymentFinished = false;
        canceling = false;
        Logger.log("Starting payment");
        String token = payment.getToken();
        // With no token, or an empty one, the parameters are encoded as a query string and POSTed
        // to the full payment URL. With a token, the token URL is loaded by GET. Both paths set
        // currentUrl to the base URL used by onBackPressed.
        if ((token == null) || token.equals(""))
        {
            byte[] postDataBytes = EncodingUtils.getBytes(CryptoUtils.toQueryString(buildPaymentParams()), "BASE64");
            currentUrl = config.getP24Url();
            webView.postUrl(config.getFullP24Url(), postDataBytes);
        }
        else
        {
            currentUrl = config.getP24Url();
            webView.loadUrl(config.getP24Url(token));
        }
    }

    final void clearPage()
    {
        // Blanks the page and hides both forms of the back control. The menu item may not exist
        // yet, hence the null check.
        webView.loadData("", "text/plain", "utf-8");
        backButton.setVisibility(View.GONE);
        if (backMenuItem != null)
            backMenuItem.setVisible(false);
    }

    /**
     * OK runs RefreshClickListener. Cancel has no listener and only closes the dialog.
     */
    private void showExitDialog()
    {
        DialogInterface.OnClickListener positiveListener = new RefreshClickListener(this);
        DialogHelper.showQuestion(this, StringRes.EXIT_TITLE, StringRes.EXIT_CONFIRM_MESSAGE, StringRes.BUTTON_OK, positiveListener, StringRes.BUTTON_CANCEL, null);
    }

    protected void showErrorView()
    {
        errorView.setVisibility(View.VISIBLE);
    }

    protected void hideErrorView()
    {
        errorView.setVisibility(View.GONE);
    }

    /**
     * Ustawia w WebView user agenta przeglądarki desktopowej
     */
    public void setDesktopUserAgent(WebView view)
    {
        if (view != null)
            view.getSettings().setUserAgentString("Mozilla/5.0 (Windows NT 6.1) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/41.0.2228.0 Safari/537.36");
    }

    /**
     * Ukrywa dialog ładowania i oznacza okienka jako wstrzymane
     */
    public void pauseLoading()
    {
        synchronized (lock)
        {
            if (loadingShown)
                hideLoading();
            dialogsPaused = true;
        }
    }

    /**
     * Przywraca dialog ładowania
     */
    public void resumeLoading()
    {
        synchronized (lock)
        {
            if (loadingShown)
                showLoadingDialog();
            dialogsPaused = false;
        }
    }

    /**
     * With a second WebView the hide waits 500 ms in hideLoadingRunnable and may then be skipped.
     * Without one the dialog closes at once.
     */
    final void hideLoading()
    {
        if (secondWebView != null)
        {
            scheduleHideLoading();
        }
        else
        {
            hideLoadingDialog();
        }
    }

    final void showLoadingDialog()
    {
        showProgress(StringRes.LOADING);
    }

    private void scheduleHideLoading()
    {
        handler.postDelayed(hideLoadingRunnable, 500L);
    }

    /**
     * Multiple windows and automatic window opening are enabled, so popups reach
     * PopupChromeClient. Two bridges are added: Android_Main backed by JavaScriptInterface, and
     * Android_P24Secure whose form callbacks go to PluginParamsCallback. The bank scripts helper
     * is built on the same webView and config.
     */
    @SuppressLint({"SetJavaScriptEnabled", "JavascriptInterface"})
    private void setupWebViews()
    {
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setSavePassword(false);
        webView.getSettings().setUseWideViewPort(false);
        webView.getSettings().setSupportMultipleWindows(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);

        webView.setWebChromeClient(chromeClient);
        webView.addJavascriptInterface(new JavaScriptInterface(this), "Android_Main");
        paymentFormListener = new PluginParamsCallback(this);
        webView.addJavascriptInterface(new P24SecureJavaScriptInterface(this, webView, paymentFormListener, config), "Android_P24Secure");

        bankHelper = new BankWebScripts(this, webView, config);
        webView.setWebViewClient(webViewClient);
        configureWebView(webView);
    }

    /**
     * Shared setup, also exposed for other WebViews such as a second window. Scrollbars overlay
     * the content and touches go through FocusTouchListener.
     */
    void configureWebView(WebView wv)
    {
        wv.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
        wv.setOnTouchListener(new FocusTouchListener(this));
    }

    /**
     * Pokazuje toasta
     */
    private void showToast(String text)
    {
        Toast toast = Toast.makeText(getApplicationContext(), text, Toast.LENGTH_LONG);
        toast.show();
    }

    /**
     * Sprawdza połączenie internetowe
     */
    private boolean isNetworkAvailable(Context context)
    {

        boolean status = false;

        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm != null)
        {
            NetworkInfo[] info = cm.getAllNetworkInfo();
            if (info != null)
            {
                for (int i = 0; i < info.length; i++)
                {
                    if (info[i].getState() == NetworkInfo.State.CONNECTED
                        || info[i].getState() == NetworkInfo.State.CONNECTING)
                    {
                        status = true;
                        break;
                    }
                }
            }
        }
        return status;
    }

    /**
     * Uruchamia zadanie w tle dla podanego html-a
     */
    private void loadPage(String html)
    {
        // Each call builds a new PaymentVerifyTask with the page HTML and replaces the previous
        // reference.
        loadTask = new PaymentVerifyTask(this, config);
        loadTask.execute(html);
    }

    /**
     * Weryfikuje płatność na podstawie html-a strony końcowej
     */
    final void processHtml(String html)
    {
        loadPage(html);
    }

    final void showError(String error)
    {
        DialogHelper.showMessage(this, "Error", error, cancelListener);
    }

    /**
     * Ustawia wynik płatności, a następnie pokazuje przycisk zamknięcia lub planuje
     * automatyczne zamknięcie Activity. Należy wcześniej zadbać o to aby obiekt 'payment' był prawidłowo
     * ustawiony.
     */
    final void finishWithResult()
    {
        paymentFinished = true;
        canceling = false;
        Intent resIntent = new Intent();
        setResult(RESULT_OK, resIntent);
        resIntent.putExtra("custom_p24_payment_result", buildPaymentResult());

        // Ukrywamy przycisk "back"
        if (backMenuItem != null)
            backMenuItem.setVisible(false);
        backButton.setVisibility(View.GONE);

        // NO_AUTO_FINISH keeps the activity open with a done button. Any other value is a delay in
        // milliseconds before FinishRunnable runs.
        if (config.getAutoFinishTimeout() == P24Config.NO_AUTO_FINISH)
        {
            // Pokazujemy przycisk "done"
            doneButton.setVisibility(View.VISIBLE);
            if (doneMenuItem != null)
                doneMenuItem.setVisible(true);
        }
        else
            // Automatycznie zamknij aktywność
            new Handler().postDelayed(new FinishRunnable(this), config.getAutoFinishTimeout());
    }

    /**
     * Przygotowuje obiekt P24PaymentResult z informacjami o płatności.
     */
    private P24PaymentResult buildPaymentResult()
    {
        P24PaymentResult result = new P24PaymentResult();
        result.setAmount(payment.getAmount());
        result.setCurrency(payment.getCurrency());
        result.setOrderId(-1);
        result.setOrderIdFull(-1L);
        result.setSessionId(payment.getSessionId());
        result.setStatus(P24PaymentResultStatus.OK);
        return result;
    }

    /**
     * Buduje parametry wysyłane przy rozpoczęciu płatności
     */
    private HashMap<String, String> buildPaymentParams()
    {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("p24_session_id", payment.getSessionId());
        params.put("p24_amount", String.valueOf(payment.getAmount()));
        params.put("p24_currency", payment.getCurrency());
        params.put("p24_mobile_lib", "1");
        params.put("p24_mobile", "1");
        params.put("p24_email", payment.getClientEmail());
        params.put("p24_encoding", "utf-8");
        params.put("p24_sdk_version", P24Config.P24_SDK_VERSION);
        params.put("p24_api", config.getP24ApiVersion());
        params.put("p24_api_version", config.getP24ApiVersion());
        // Concatenation turns a number into text. A null language becomes the text null.
        params.put("p24_time_limit", "" + config.getTimeLimit());
        params.put("p24_channel", "" + config.getP24Channel());
        params.put("p24_language", "" + payment.getLanguage());
        if (!TextUtils.isEmpty(payment.getP24UrlStatus()))
            params.put("p24_url_status", payment.getP24UrlStatus());
        if (!TextUtils.isEmpty(payment.getMethod()))
            params.put("p24_method", payment.getMethod());
        if (config.isTestMode())
            params.put("p24_url_return", "https://sandbox.przelewy24.pl/mobile_ok.php");
        else
            params.put("p24_url_return", "https://secure.przelewy24.pl");
        // A signature is added only when a CRC is configured. CryptoUtils.sign gets session id,
        // merchant id, amount, currency and CRC, in that order.
        if (!TextUtils.isEmpty(config.getCrc()))
        {
            params.put("p24_sign", CryptoUtils.sign(String.valueOf(payment.getSessionId()), String.valueOf(config.getMerchantId()),
                    String.valueOf(payment.getAmount()), String.valueOf(payment.getCurrency()), config.getCrc()));
        }
        params.put("p24_merchant_id", String.valueOf(config.getMerchantId()));
        params.put("p24_pos_id", String.valueOf(config.getMerchantId()));
        if (payment.getClientName() != null)
            params.put("p24_client", payment.getClientName());
        if (payment.getClientAddress() != null)
            params.put("p24_address", payment.getClientAddress());
        if (payment.getClientCity() != null)
            params.put("p24_city", payment.getClientCity());
        if (payment.getClientZipCode() != null)
            params.put("p24_zip", payment.getClientZipCode());
        if (payment.getClientCountry() != null)
            params.put("p24_country", payment.getClientCountry());
        if (payment.getDesc() != null)
            params.put("p24_description", payment.getDesc());
        if (payment.getClientPhone() != null)
            params.put("p24_phone", payment.getClientPhone());
        if (payment.getTransferLabel() != null)
            params.put("p24_transfer_label", "" + payment.getTransferLabel());
        return params;
    }

    /**
     * Buduje layout aplikacji
     */
    @SuppressLint("NewApi")
    private void buildLayout()
    {
        rootLayout = new LinearLayout(this);
        rootLayout.setOrientation(LinearLayout.VERTICAL);
        rootLayout.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        // Przycisk zamknięcia po płatności...
        doneButton = new Button(this);
        doneButton.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        doneButton.setText(StringRes.DONE);

        // Przycisk wstecz...
        backButton = new Button(this);
        backButton.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        backButton.setText(StringRes.BACK);

        // Przycisk odswiez
        reloadButton = new Button(this);
        reloadButton.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        reloadButton.setText(StringRes.RELOAD);

        // Tekst błędu
        errorView = new TextView(this);
        errorView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        errorView.setText(StringRes.ERROR_INFO);
        errorView.setBackgroundColor(Color.rgb(255, 67, 67));
        errorView.setTextColor(Color.WHITE);
        errorView.setPadding(5, 5, 5, 5);
        errorView.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
        errorView.setTextSize(16);
        errorView.setVisibility(View.GONE);

        rootLayout.addView(errorView);

        webView = new WebView(this);
        LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        webView.setLayoutParams(lp);
        rootLayout.addView(webView);

        // Bazowy layout
        setContentView(rootLayout);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Pobierz parametry
        Intent intent = getIntent();
        config = (P24Config) intent.getSerializableExtra("custom_p24_config");
        payment = (P24Payment) intent.getSerializableExtra("custom_p24_payment");

        // Listener sms'ow
        smsReceiver = new SmsReceiver();
        smsFilter = new IntentFilter();
        smsFilter.addAction("android.provider.Telephony.SMS_RECEIVED");

        // Buduj cały layout programowo
        buildLayout();

        getSupportActionBar().setTitle(config.getTitle());

        // Przycisk done
        doneButton.setVisibility(View.GONE);
        doneListener = new CloseClickListener(this);
        doneButton.setOnClickListener(doneListener);

        // Przycisk BACK
        backButton.setVisibility(View.GONE);
        backListener = new ShowPaymentDialogListener(this);
        backButton.setOnClickListener(backListener);

        // Przycisk odswiez
        reloadButton.setVisibility(View.GONE);
        reloadListener = new PayClickListener(this);
        reloadButton.setOnClickListener(reloadListener);

        // Sprawdz polaczenie internetowe...
        if (!isNetworkAvailable(getApplicationContext()))
        {
            showToast("Sprawdź połączenie z Internetem");
            finish();
            return;
        }

        setupWebViews();

        // Sprawdzamy czy da się czytać sms'y
        boolean hasTelephony = getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
        // SMS reading stays on only if it was requested and the device has telephony. This must
        // come before registerSmsReceiver, which checks the same flag.
        config.setReadSmsPasswords(config.getReadSmsPasswords() && hasTelephony);

        // Rejestrujemy receiver smsów
        registerSmsReceiver();

        // Inicjujemy listę banków
        new BankInitTask(this).execute(this);
    }

    /**
     * Lists only banks that have saved credentials, and none when storing login data is off.
     * Inside the loop, config is the bank entry and hides the field; on the next line config is
     * the P24Config again. Request code 777 is matched in onActivityResult.
     */
    private void openBankList()
    {
        Intent intent = new Intent(this, BankListActivity.class);
        ArrayList<IBankConfig> configs = new ArrayList<IBankConfig>();
        if (config.getStoreLoginData())
            configs.addAll(bankConfigStore.getConfigs());
        // Usuń z listy bankConfigi bez zapisanych danych
        ArrayList<IBankConfig> realConfigs = new ArrayList<IBankConfig>();
        for (IBankConfig config : configs)
        {
            Credentials credentials = credentialsStore.load(config, this);
            if (credentials != null)
            {
                Logger.debug(TAG, "Znaleziono zapisany config " + config.getName());
                realConfigs.add(config);
            }
        }
        intent.putExtra("CONFIG_LIST", realConfigs);
        intent.putExtra("P24CONFIG", config);
        startActivityForResult(intent, 777);
    }

    @Override
    @SuppressLint("NewApi")
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuItem bankItem = null;
        if ((config != null) && (config.getReadSmsPasswords() || config.getStoreLoginData() || config.isUseMobileStyles()))
            bankItem = menu.add(0, 1, 2, StringRes.SAVED_BANKS);
        backMenuItem = menu.add(0, 2, 1, StringRes.BACK);
        doneMenuItem = menu.add(0, 3, 0, StringRes.DONE);
        reloadMenuItem = menu.add(0, 4, 0, StringRes.RELOAD);
        // setShowAsAction exists only from Honeycomb on. Older devices get plain menu items.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
        {
            if (bankItem != null)
                bankItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
            backMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            doneMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            reloadMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        }

        // W zaleznosci od tego co uzytkownik ma widoczne na ekranie
        // pokazujemy mu stosowny button jak chce cos zrobic...
        if (backButton.getVisibility() == View.GONE)
            backMenuItem.setVisible(false);
        if (doneButton.getVisibility() == View.GONE)
            doneMenuItem.setVisible(false);
        if (reloadButton.getVisibility() == View.GONE)
            reloadMenuItem.setVisible(false);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onCredentialsDialogDismiss()
    {
        synchronized (lock)
        {
            if (loadingShown)
                showLoadingDialog();
            credentialsDialogShown = false;
        }
    }

    @Override
    public void onCredentialsDialogShown()
    {
        // Hides loading while the credentials dialog is up. With a second WebView the hide is
        // delayed, and this flag then stops it.
        synchronized (lock)
        {
            if (loadingShown)
                hideLoading();
            credentialsDialogShown = true;
        }
    }

    @Override
    public void onCredentialsRead(IBankConfig config, String login, String password)
    {
        Credentials credentials = credentialsStore.load(currentConfig, this);
        if (credentials == null)
        {
            credentials = new Credentials(login, password);
        }
        else
        {
            credentials.login = login;
            credentials.password = password;
        }
        credentialsStore.save(config, credentials, this);
    }

    @Override
    protected void onDestroy()
    {
        rootLayout.removeView(webView);
        webView.removeAllViews();
        webView.destroy();
        if (secondWebView != null)
        {
            rootLayout.removeView(secondWebView);
            secondWebView.removeAllViews();
            secondWebView.destroy();
        }
        // Jeśli był włączony dialog ładowania a nie wyłączyliśmy, wyłączamy go
        hideLoadingDialog();

        // Zwalniamy zasoby wymagane przez sms'y
        unregisterSmsReceiver();

        loadTask = null;
        super.onDestroy();
    }

    @Override
    public void onLoginRead(IBankConfig config, String login)
    {
        Credentials credentials = credentialsStore.load(currentConfig, this);
        if (credentials == null)
            credentials = new Credentials(login, "");
        else
        {
            if (!TextUtils.isEmpty(credentials.login) && credentials.login.equals(login))
                return;
            credentials.login = login;
            credentials.password = "";
        }
        credentialsStore.save(config, credentials, this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if (item.getItemId() == 1)
            openBankList();
        else if (item.getItemId() == 2)
            backListener.onClick(null);
        else if (item.getItemId() == 3)
            doneListener.onClick(null);
        else if (item.getItemId() == 4)
            reloadListener.onClick(null);
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPasswordRead(IBankConfig config, String password)
    {
        Credentials credentials = credentialsStore.load(currentConfig, this);
        if (credentials == null)
            credentials = new Credentials("", password);
        else
            credentials.password = password;
        credentialsStore.save(config, credentials, this);
    }

    @Override
    public void onSmsDialogDismiss()
    {
        synchronized (lock)
        {
            if (loadingShown)
                showLoadingDialog();
            smsDialogShown = false;
        }
    }

    @Override
    public void onSmsDialogShown()
    {
        synchronized (lock)
        {
            if (loadingShown)
                hideLoading();
            smsDialogShown = true;
        }
    }

    /**
     * Prosi o pełne hasło, jeśli zapisane dane logowania nie zawierają hasła
     */
    @Override
    public void promptForFullPassword()
    {
        Credentials credentials = credentialsStore.load(currentConfig, this);
        if ((credentials != null) && TextUtils.isEmpty(credentials.password))
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(StringRes.FULL_PASSWORD_TITLE);
            LinearLayout layout = new LinearLayout(this);
            layout.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
            layout.setOrientation(LinearLayout.VERTICAL);
            layout.setPadding(10, 5, 10, 5);
            EditText passwordInput = new EditText(this);
            passwordInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            layout.addView(passwordInput);
            CheckBox showPasswordBox = new CheckBox(this);
            showPasswordBox.setText(StringRes.SHOW_PASSWORD);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                showPasswordBox.setTextColor(Color.BLACK);
            else
                showPasswordBox.setTextColor(Color.WHITE);
            showPasswordBox.setOnCheckedChangeListener(new PasswordVisibilityListener(this, passwordInput));
            layout.addView(showPasswordBox);
            builder.setView(layout);
            builder.setPositiveButton(StringRes.BUTTON_OK, new CredentialsSaveListener(this, passwordInput, credentials));
            builder.setNegativeButton(StringRes.BUTTON_NO, new DismissClickListener(this));
            builder.show();
        }
    }

    /**
     * A missing or non-numeric amount throws out of this method. A bad or missing order_id gives
     * 0. order_id_full is set only when processed has that key, and is then parsed from
     * returnedData, falling back to 0. Status: ok in any case gives OK. A value starting with err,
     * in any case, maps its trailing digits through getStatusByCode, so err51 uses 51. err alone,
     * or errx, stays UNKNOWN.
     */
    private P24PaymentResult parsePaymentResult(Map processed, Map returnedData)
    {
        P24PaymentResult result = new P24PaymentResult();
        result.setAmount(Integer.valueOf((String) returnedData.get("amount")));
        result.setCurrency((String) returnedData.get("currency"));
        int orderId = 0;
        try
        {
            orderId = Integer.valueOf((String) returnedData.get("order_id"));
        }
        catch (NumberFormatException ex)
        {
            // Do nothing
        }
        result.setOrderId(orderId);
        if (processed.get("order_id_full") != null)
        {
            long orderIdFull = 0L;
            try
            {
                orderIdFull = Long.parseLong((String) returnedData.get("order_id_full"));
            }
            catch (NumberFormatException ex)
            {
                // Do nothing
            }
            result.setOrderIdFull(orderIdFull);
        }
        result.setSessionId((String) returnedData.get("session_id"));
        String statusValue = (String) returnedData.get("status");
        P24PaymentResultStatus status = P24PaymentResultStatus.UNKNOWN;
        if ("ok".equalsIgnoreCase(statusValue))
        {
            status = P24PaymentResultStatus.OK;
        }
        else if (statusValue != null && statusValue.toLowerCase(Locale.ENGLISH).startsWith("err"))
        {
            try
            {
                int code = Integer.parseInt(statusValue.substring(3));
                status = P24PaymentResultStatus.getStatusByCode(code);
            }
            catch (Exception ex)
            {
                // Nic się nie dzieje, status jest już ustawiony
            }
        }
        result.setStatus(status);
        return result;
    }

    /**
     * Each required key must be present in both maps with equal text. For example, amount 100
     * against 100 passes, while 100 against 1000, or a missing value, fails. The optional
     * session_id_postfix passes when it is absent from both maps or equal in both, and fails when
     * only one map has it.
     */
    private boolean isPaymentValid(Map processed, Map returnedData)
    {
        String[] reqParams = new String[] { "session_id", "order_id", "amount", "currency", "status" };
        String[] optParams = new String[] { "session_id_postfix" };
        String expected;
        String fact;
        for (String parameterName : reqParams)
        {
            expected = (String) processed.get(parameterName);
            fact = (String) returnedData.get(parameterName);
            if ((expected == null) || (fact == null) || !expected.equals(fact))
                return false;
        }
        for (String parameterName : optParams)
        {
            expected = (String) processed.get(parameterName);
            fact = (String) returnedData.get(parameterName);
            if (((expected != null) || (fact != null)) && ((expected == null) || (fact == null) || !expected.equals(fact)))
                return false;
        }
        return true;
    }

    /**
     * Uses the same condition as registerSmsReceiver. An exception, for instance for a receiver
     * that was never registered, is only logged.
     */
    private void unregisterSmsReceiver()
    {
        if ((config != null) && config.getReadSmsPasswords())
        {
            try
            {
                unregisterReceiver(smsReceiver);
                Logger.debug(TAG, "SmsBroadcastReceiver wyrejestrowany");
            }
            catch (Exception ex)
            {
                Logger.debug(TAG, "problem z wyrejestrowanniem SmsBroadcastReceiver");
            }
        }
    }

    /**
     * Registered only when SMS reading survived the telephony check in onCreate. Failures are
     * logged and the payment continues without SMS reading.
     */
    private void registerSmsReceiver()
    {
        if ((config != null) && config.getReadSmsPasswords())
        {
            try
            {
                registerReceiver(smsReceiver, smsFilter);
                Logger.debug(TAG, "SmsBroadcastReceiver zarejestrowany");
            }
            catch (Exception ex)
            {
                Logger.error(TAG, "problem z zarejestrowanniem SmsBroadcastReceiver", ex);
            }
        }
    }

    /**
     * The result comes from the returned data, unlike finishWithResult. The back and done handling
     * and the auto-finish timing match finishWithResult, with DelayedFinishRunnable as the timed
     * action.
     */
    void verifyPayment(Map processed, Map returnedData)
    {
        paymentFinished = true;
        canceling = false;
        Logger.log("Verifying payment");
        Intent resIntent = new Intent();
        setResult(RESULT_OK, resIntent);
        P24PaymentResult result = parsePaymentResult(processed, returnedData);
        resIntent.putExtra("custom_p24_payment_result", result);

        // Ukrywamy przycisk "back"
        if (backMenuItem != null)
            backMenuItem.setVisible(false);
        backButton.setVisibility(View.GONE);

        if (config.getAutoFinishTimeout() == P24Config.NO_AUTO_FINISH)
        {
            // Pokazujemy przycisk "done"
            doneButton.setVisibility(View.VISIBLE);
            if (doneMenuItem != null)
                doneMenuItem.setVisible(true);
        }
        else
            // Automatycznie zamknij aktywność
            new Handler().postDelayed(new DelayedFinishRunnable(this), config.getAutoFinishTimeout());

        // Only a result parsed as OK is cross-checked. A mismatch between the processed and
        // returned fields downgrades it to UNKNOWN and shows a toast.
        if (result.isOk() && !isPaymentValid(processed, returnedData))
        {
            result.setStatus(P24PaymentResultStatus.UNKNOWN);
            showToast(StringRes.VERIFICATION_FAILED);
        }
        Logger.log("Payment verification: " + result.getStatusMessage() + " (code " + result.getStatus().code + ")");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        if (((resultCode == RESULT_OK) || (resultCode == BankListActivity.RESULT_RELOAD)) && (requestCode == 777))
        {
            if (currentConfig != null)
            {
                Credentials credentials = credentialsStore.load(currentConfig, this);
                // Jesli niema takiego configa...
                if (credentials == null)
                {
                    // ...czyscimy dane logowania w configu
                    currentConfig.writeCredentials("","");
                    Logger.debug(TAG, "Brak configu: '" + currentConfig.getName() + "'");
                }

                // On RELOAD, the bank page is reloaded in secondWebView if it exists, otherwise in
                // webView. A view already on the payment base URL is not reloaded.
                if (resultCode == BankListActivity.RESULT_RELOAD)
                {
                    if (secondWebView != null)
                    {
                        if (!secondWebView.getUrl().startsWith(this.config.getP24Url()))
                        {
                            secondWebView.reload();
                        }
                    }
                    else if (!webView.getUrl().startsWith(this.config.getP24Url()))
                    {
                        webView.reload();
                    }
                    Logger.debug(TAG, "przeładowuję stronę banku");
                }
            }
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        Logger.debug(TAG, "onResume()");
    }

    @Override
    public void onBackPressed()
    {
        if (canceling)
        {
            showExitDialog();
        }
        else if (paymentFinished)
        {
            super.onBackPressed();
        }
        else if (secondWebView != null)
        {
            reloadListener.onClick(null);
        }
        else
        {
            String url = webView.getUrl();
            // Treated as the start page when there is no URL, when the URL begins with currentUrl
            // and no pendingUrl is set, when it is the blank text page, or whenever payment has a
            // preset method.
            if ((url == null) || (url.startsWith(currentUrl) && TextUtils.isEmpty(pendingUrl)) || url.equals("data:text/plain;utf-8,") || !TextUtils.isEmpty(payment.getMethod()))
            {
                // The cancel dialog is shown only when cancelable and no method is preset. A
                // preset method gets the exit dialog, and otherwise the default back finishes the
                // activity.
                if (cancelable && TextUtils.isEmpty(payment.getMethod()))
                    showCancelDialog(false);
                else if (!TextUtils.isEmpty(payment.getMethod()))
                    showExitDialog();
                else
                    super.onBackPressed();
            }
            else
            {
                backListener.onClick(null);
            }
        }
    }

    /**
     * alreadyPaid selects the message and is passed on to ConfirmExitListener. The dialog cannot
     * be cancelled, so its button must be used.
     */
    void showCancelDialog(boolean alreadyPaid)
    {
        String message = alreadyPaid ? StringRes.EXIT_PAID_MESSAGE : StringRes.EXIT_MESSAGE;
        AlertDialog dialog = DialogHelper.showMessage(this, StringRes.EXIT_TITLE, message, new ConfirmExitListener(this, alreadyPaid));
        dialog.setCancelable(false);
        Logger.debug(TAG, "Zakończ");
    }
}
