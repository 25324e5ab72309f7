/*
 * Holds the application object plus the process-wide services and helpers that the rest of the app
 * reaches through static members. At process start, onCreate records the instance and its
 * Settings, registers lifecycle callbacks and configures the osmdroid map cache. It then calls
 * initApp, which builds the order session, configuration, server client and location tracker,
 * loads the saved configuration and connects to the server using a certificate from assets. The
 * lifecycle callbacks keep a weak reference to the latest activity and a count of resumed
 * activities; dialogs, permission requests, dialing and the foreground check all depend on these.
 * shutdown stops the services and clears the flag so that initApp can run again.
 */
package app.core;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import app.base.App;
import app.geo.GeoPoint;
import app.location.LocationTracker;
import app.messaging.Messenger;
import app.server.TaxiServerClient;
import app.taxi.ui.Navigator;
import app.taxi.ui.Notifications;
import app.taxi.ui.PeriodicAlert;
import app.ui.adapters.MenuAdapter;
import app.util.Logger;

import org.osmdroid.config.Configuration;
import org.osmdroid.config.IConfigurationProvider;

import java.io.File;
import java.lang.ref.WeakReference;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class AppConfig extends App {

    // Настраиваемые параметры приложения.
    public class Settings {
        /**
         * Settings is a non-static inner class, so it is created from the running application
         * instance in onCreate and read through getSettings. Until onCreate has run, getSettings
         * has no instance to read from.
         */
        public boolean useGps = true;
        public boolean showMap = true;
        public boolean testMode = false;
        public GeoPoint defaultCenter = new GeoPoint(84.98, 56.50); // Стартовая позиция центра карты.
        public int zoomLevel = 12; // Масштаб карты.
        public boolean offlineMode = false;
        public boolean nightMode = false;
        public boolean useDefaultRegisterType = true;
        public int maxRadius = 7;
        public String phoneHint = "";

        public boolean autoRefresh = true;
        public boolean logEnabled = false;
        public boolean demoMode = false;
        public boolean notifyEnabled = true;
        public boolean cashOnly = false;
        public boolean needPromptRegistration = true;
        public boolean sendLocation = true;
        public boolean trafficEnabled = false;
        public boolean sharingEnabled = false;
        public boolean tipsEnabled = false;
        public boolean darkTheme = false;
        public boolean vibrateEnabled = false;
        public boolean betaEnabled = false;

        public boolean ratingEnabled = true;

        public List<MenuAdapter.MenuItem2> menuItems = new ArrayList<MenuAdapter.MenuItem2>(); // Дополнительные пункты меню.

        public String currencySymbol = "\u20BD";
        public String[] mainUnitForms = new String[]{"рубль", "рубля", "рублей"};
        public String[] minorUnitForms = new String[]{"копейка", "копейки", "копеек"};

        /**
         * connectServer reads these values each time it runs. For builds that are not release
         * builds, onCreate replaces serverHost before initApp makes the first connection.
         */
        public String serverHost = "server.example";
        public String serverPort = "16112";

        public String siteUrl = "https://server.example/help"; // Страница справки; пустая — пункт меню скрыт.
        public boolean backToOrderAllowed = false;
        public boolean useSavedFromAddress = true;
        public boolean saveAddress = true;
        public boolean fromAddressOnMap = false;
        public boolean toAddressFirst = true;
        public boolean requireAllAddresses = true;
        public boolean autoFillAddress = false;
        public boolean skipAddressPrompt = false;
        public boolean allowEditing = false;
        public boolean rememberCity = true;
        public boolean showLocationButton = true;
        public boolean addTaxiServiceFromOrder = true;
        public boolean skipRegistrationCheck = false;
        public boolean showFullNames = false;
        public boolean showDescriptions = false;
        public boolean showCategory = true;
        public boolean showPaymentText = true;
        public boolean showBonusCheckbox = true;
        public boolean hideStatusWarning = false;
        public boolean retryOnError = false;
        public boolean cancelEnabled = true;
        public boolean retryEnabled = true;
        public boolean trackEnabled = true;
        public boolean showSourceKey = true;
        public int dayCount = 7; // Дней для выбора времени подачи.
    }

    /**
     * Суммы в сотых долях для моделей заказа, в формате OrderSessionManager. formatInWords даёт
     * сумму словами (для озвучивания).
     */
    public static class Formatter {
        public static String currentCityId; // Город подачи; адреса в нём пишутся без города.

        /**
         * Each Formatter method reads the static profile at call time. After initApp swaps in a
         * new OrderSessionManager, the formatter uses the new one without being rebuilt.
         */
        public static boolean isBonusProgram() {
            return profile.isCashbackNamedBonuses();
        }

        public static String formatAmount(long amount) {
            return profile.formatPrice(amount);
        }

        /**
         * Rounds to the nearest whole unit before formatting, with halves rounded up by
         * Math.round. For example, 12345 becomes 123.45, rounds to 123 and is formatted as 12300,
         * while 12350 becomes 123.5, rounds to 124 and is formatted as 12400.
         */
        public static String formatRoundedAmount(long amount) {
            return profile.formatPrice(Math.round(amount / 100.0) * 100);
        }

        /**
         * Instance forms of the static helpers, reached through the shared formatter object.
         */
        public String format(long amount) {
            return formatAmount(amount);
        }

        public String formatInWords(long amount) {
            return profile.formatAmountInWords(amount);
        }
    }

    public static Formatter formatter = new Formatter();

    protected Settings settings;

    /**
     * initApp replaces profile, registration, orders and location with new objects. A reference
     * taken before initApp runs therefore points to an object that these fields no longer hold.
     */
    public static OrderSessionManager profile = new OrderSessionManager();

    public static TaxiConfig registration = new TaxiConfig();

    // Сервис соединения с сервером.
    public static TaxiServerClient orders = new TaxiServerClient();

    // Сервис определения местоположения пользователя.
    public static LocationTracker location = new LocationTracker();

    public static GeoPoint map =  new GeoPoint();

    public static PeriodicAlert notifications =  new PeriodicAlert();

    /**
     * Started in initApp and stopped in shutdown.
     */
    private static SessionTimeoutChecker monitor = new SessionTimeoutChecker();

    /**
     * Set in initApp; dpToPx reads it, so initApp must have run first.
     */
    private static DisplayMetrics displayMetrics;

    private static AppConfig instance; // Приложение (singleton).
    /**
     * The reference is weak, so holding the latest activity does not stop it from being garbage
     * collected. Once it is collected, getCurrentActivity returns null.
     */
    private static WeakReference<Activity> activityRef;
    private static int activityCount; // Количество активных (resumed) Activity; больше нуля — приложение на переднем плане.

    private static boolean initialized;   // Приложение инициализировано.
    private static boolean running;
    private static MediaPlayer player; // Проигрыватель звуковых сигналов.
    private static boolean registrationEnabled; // Разрешён показ диалога регистрации.
    /**
     * Set once a permission request has been shown; after that, requestPermissions returns
     * immediately. Nothing in this class clears it, so it stays set for the life of the process.
     */
    private static boolean permissionsAsked;

    /**
     * Tracks the most recent activity that was created, started or resumed, and counts resumed
     * activities. Each resume adds one and each pause subtracts one, so the count stays above zero
     * while any activity is in the foreground.
     */
    private static Application.ActivityLifecycleCallbacks lifecycleCallbacks = new Application.ActivityLifecycleCallbacks() {

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            // Skips rebuilding the reference when the same activity is already current, which
            // happens as one activity moves through create, start and resume.
            if (getCurrentActivity() == activity) return;
            activityRef = new WeakReference(activity);
        }

        @Override
        public void onActivityStarted(Activity activity) {
            if (getCurrentActivity() == activity) return;
            activityRef = new WeakReference(activity);
        }

        @Override
        public void onActivityResumed(Activity activity) {
            // The count is incremented before the early return, so a re-resumed current activity
            // is still counted and matches the decrement in onActivityPaused.
            activityCount++;
            if (getCurrentActivity() == activity) return;
            activityRef = new WeakReference(activity);
        }

        @Override
        public void onActivityPaused(Activity activity) {
            activityCount--;
        }

        @Override
        public void onActivityStopped(Activity activity) {

        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
        }
    };

    public static Settings getSettings() {
        return getInstance().settings;
    }

    /**
     * Returns null before any activity callback has fired, or once the referenced activity has
     * been collected.
     */
    public static Activity getCurrentActivity() {
        if (activityRef == null) return (null);
        return (activityRef.get());
    }

    // Фиксирует текущую ориентацию экрана.
    @SuppressLint("NewApi")
    public static void applyScreenOrientation(Activity activity) {
        WindowManager windowManager = activity.getWindowManager();
        Display display = windowManager.getDefaultDisplay();
        int rotation = display.getRotation();

        Point screenSizePoint = new Point();
        display.getSize(screenSizePoint);
        int screenHeight = screenSizePoint.y;
        int screenWidth = screenSizePoint.x;

        // Combines the rotation with whether the screen is wider or taller to pick a fixed
        // orientation, so the screen stops following the sensor. For example, ROTATION_90 on a
        // display measured 1920 by 1080 requests LANDSCAPE, while the same rotation with height
        // greater than width requests REVERSE_PORTRAIT. ROTATION_0 falls through to the default
        // branch.
        switch (rotation) {
            case Surface.ROTATION_90:
                if (screenWidth > screenHeight)
                    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                else
                    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
                break;
            case Surface.ROTATION_180:
                if (screenHeight > screenWidth)
                    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
                else
                    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
                break;
            case Surface.ROTATION_270:
                if (screenWidth > screenHeight)
                    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
                else
                    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                break;
            default :
                if (screenHeight > screenWidth)
                    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                else
                    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                break;
        }
    }

    // Конвертирование логических пикселей в физические для целей управления размерами графических элементов.
    public static int dpToPx(float dp) {
        // At density 2.625, 10 dp is 26.25 and rounds to 26 px.
        return Math.round(dp * displayMetrics.density);
    }

    public static boolean isLargeScreen() {
        try {
            final DisplayMetrics metrics = App.getAppContext().getResources().getDisplayMetrics();
            // Compares the shorter side in dp with 480. For example, 1080 px at density 2.625 is
            // about 411 dp and gives false, while 1600 px at density 2 is 800 dp and gives true.
            // Any exception is logged and treated as a small screen.
            return (Math.min(metrics.heightPixels, metrics.widthPixels) / metrics.density >= 480);
        } catch (Exception e) {
            Logger.logException(e);
            return false;
        }
    }

    public static void showRegistrationDialog() {
        // Does nothing until enableRegistrationPrompt has been called and an activity is
        // available.
        if (!registrationEnabled) return;

        final Activity activity = getCurrentActivity();
        if (activity == null) return;

        // The prompt appears only on first start, when no phone is stored and payment is ready.
        // The first-start flag is cleared before the dialog is shown, so a later call does not
        // show it again while that flag stays cleared, even if the user chose Later.
        if (registration.isFirstStart() && !profile.hasPhone() && profile.isPaymentReady()) {
            registration.setFirstStart(false);
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle("Регистрация")
                    .setMessage(App.loadString(Strings.registrationPrompt))
                    .setIcon(android.R.drawable.ic_dialog_info);
            builder.setPositiveButton(
                    "Зарегистрировать",
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            onRegisterChosen();
                        }
                    });
            builder.setNegativeButton(
                    "Позже",
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
            builder.show();
        }
    }

    public static void requestPermissions() {
        if (permissionsAsked) return;

        final Activity activity = getCurrentActivity();
        if (activity == null) return;

        // Location counts as granted only when both the fine and coarse permissions are held.
        boolean locationGranted = (ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)
                && (ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED);

        boolean notificationsGranted = (ContextCompat.checkSelfPermission(activity, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED);

        // When everything is granted, no request is made: the registration prompt is enabled and
        // shown if the settings ask for it. permissionsAsked stays false on this path, so it can
        // run on every call.
        if (locationGranted && notificationsGranted) {
            enableRegistrationPrompt();
            if (getSettings().needPromptRegistration)
                showRegistrationDialog();
            return;
        }

        permissionsAsked = true;

        final String[] permissions;
        String requestText = "";
        // Only the missing permissions are requested, with matching explanatory text for three
        // cases: notifications missing, location missing, or both missing. On these paths
        // enableRegistrationPrompt is not called.
        if (locationGranted && !notificationsGranted) {
            requestText = "Для уведомления о прибытии автомобиля требуется разрешение на отправку уведомлений.";
            permissions = new String[] { Manifest.permission.POST_NOTIFICATIONS };
        } else {
            if (!locationGranted && notificationsGranted) {
                requestText = "Для определения текущего адреса, отображения на карте, подбора ближайших объектов и улиц требуется доступ к геоданным.";
                permissions = new String[] { Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION };
            } else {
                requestText = "Для определения текущего адреса, отображения на карте, подбора ближайших объектов и улиц требуется доступ к геоданным.<br/><br/>Для уведомления о прибытии автомобиля требуется разрешение на отправку уведомлений.";
                permissions = new String[] { Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.POST_NOTIFICATIONS };
            }
        }

        // The system permission request is made only after the user confirms the dialog, and the
        // result callback receives request code 1.
        Logger.showDialog(activity, "Разрешение", requestText, new Runnable() {
                    @Override
                    public void run() {
                        // Логика при нажатии ОК.
                        ActivityCompat.requestPermissions(activity, permissions, 1);
                    }
                }
        );
    }

    public static void callSupport() {
        dialPhone(profile.getDispatcherPhone());
    }

    public static void dialPhone(String phone) {
        // ACTION_DIAL only opens the dialer with the number filled in, so no call permission is
        // needed.
        Uri uri = Uri.parse("tel:" + phone);
        Intent intent = new Intent(Intent.ACTION_DIAL, uri);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Requires a current activity, because getCurrentActivity returns null when none is
        // tracked.
        getCurrentActivity().startActivity(intent);
    }

    public static boolean isInForeground() {
        return (activityCount > 0);
    }

    public static void initLocation(Context context) {
        location.start(context);
    }

    // Однократное проигрывание звукового сигнала.
    public static void playSound(int id) {
        try {
            // Releases any previous player first, so only one sound plays at a time and the old
            // player's resources are freed.
            releasePlayer();
            // MediaPlayer.create returns null when the resource cannot be prepared. The resulting
            // exception is caught and logged, so a failed sound simply stays silent.
            player = MediaPlayer.create(App.getAppContext(), id);
            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                // Освобождение аудио-ресурса после окончания его проигрывания.
                @Override
                public void onCompletion(MediaPlayer mediaPlayer) {
                    mediaPlayer.release();
                }
            });
            player.start();
        } catch (Exception e) {
            Logger.logError(e.toString());
        }
    }

    private static void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    public static void onRegisterChosen() {
        // useDefaultRegisterType picks the route: the registration screen in display mode 1, or a server
        // request for device registration parameters.
        if (AppConfig.getSettings().useDefaultRegisterType) {
            profile.setDisplayMode(1);
            Navigator.openRegister(false);
        } else {
            orders.getRegisterDeviceParams();
        }
    }

    public static void enableRegistrationPrompt() {
        registrationEnabled = true;
    }

    public static void showMessage(String message) {
        showToast(message);
    }

    public static void initApp() {
        // Guarded by initialized, so repeated calls do nothing until shutdown clears the flag.
        if (initialized) return;
        initialized = true;

        // Replaces the objects built by the static field initializers, so a restart after shutdown
        // begins with fresh services.
        profile = new OrderSessionManager();
        registration = new TaxiConfig();
        orders = new TaxiServerClient();
        location = new LocationTracker();

        displayMetrics = App.getAppContext().getResources().getDisplayMetrics();

        // Загрузка настроек приложения.
        registration.load();
        // Reads registration only after load() has run on it.
        if (getSettings().offlineMode) {
            profile.regionCode = registration.getLastFromCity();
        }
        // The listener is registered before connectServer, so the profile receives events from the
        // first connection onward.
        orders.addListener(profile);

        connectServer();
        monitor.start();
        Notifications.cancelAll();

        try {
            // Messenger is given a Russian locale and disabled before init. A failure here is
            // logged and does not undo the steps that have already run.
            Locale locale = new Locale("ru");
            Messenger.locale = locale;
            Messenger.getInstance().setEnabled(false);
            Messenger.getInstance().init(App.getAppContext());
        } catch (Exception e) {
            Logger.logException(e);
        }
    }

    // Подключение к серверу с проверкой по сертификату сервера из assets.
    public static void connectServer() {
        // If the certificate cannot be read or parsed, the error is logged and no connection is
        // attempted.
        Certificate cert;
        try {
            CertificateFactory certFactory = CertificateFactory.getInstance("X.509");
            cert = certFactory.generateCertificate(App.getAppContext().getAssets().open("server.cer"));
        } catch (Exception e) {
            Logger.logError(e.getMessage());
            return;
        }

        // Host and port are read from Settings at call time, so the non-release override set in
        // onCreate applies.
        orders.connect(getSettings().serverHost, getSettings().serverPort, "", "", 1, cert);
    }

    // Остановка работы приложения: соединение, местоположение, контроль сессии и звук.
    public static void shutdown() {
        try {
            // All steps run in order inside one try, so if one throws, the remaining steps are
            // skipped and the exception is logged. Clearing initialized lets initApp run again.
            initialized = false;
            running = false;
            orders.disconnect();
            stopLocation();
            monitor.stop();
            releasePlayer();
        } catch (Exception exc) {
            Logger.logException(exc);
        }
    }

    public static void stopLocation() {
        location.stop();
    }

    // Всплывающее сообщение с собственной разметкой.
    public static void showToast(String message) {
        Context context = App.getAppContext();
        Toast toast = new Toast(context);
        // The inflated layout must contain a TextView with the id toastText, because the following
        // lines style and fill that view.
        View view = LayoutInflater.from(context).inflate(LayoutIds.toastLayout, null);
        TextView textView = view.findViewById(ViewIds.toastText);
        textView.setBackgroundResource(DrawableIds.toastBackground);
        textView.setTextColor(App.getAppContext().getResources().getColor(ColorRes.toastTextColor));
        textView.setText(message);
        toast.setView(view);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.setDuration(Toast.LENGTH_LONG);
        toast.show();
    }

    public static AppConfig getInstance() {
        return (instance);
    }

    @Override
    public void onCreate() {
        // instance and settings are set before super.onCreate, so getSettings works for anything
        // the base class runs during its own onCreate.
        instance = this;
        settings = new Settings();
        super.onCreate();

        // Registered once per process here, so every activity created afterwards is tracked.
        registerActivityLifecycleCallbacks(lifecycleCallbacks);

        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);

        try {
            // Map tiles are cached under the app cache directory in osmdroid/tile, and requests
            // use the package name as the user agent. A failure is logged and startup continues.
            IConfigurationProvider config = Configuration.getInstance();
            config.setUserAgentValue(getPackageName());
            config.setOsmdroidBasePath(new File(getCacheDir().getAbsolutePath(), "osmdroid"));
            config.setOsmdroidTileCache(new File(config.getOsmdroidBasePath().getAbsolutePath(), "tile"));
        } catch (Exception e) {
            Logger.logException(e);
        }

        // initDebuggable must run before isReleaseBuild is checked. For non-release builds, the
        // host is replaced before initApp connects.
        TaxiConfig.initDebuggable(App.getAppContext());
        if (!TaxiConfig.isReleaseBuild()) {
            settings.serverHost = "192.168.0.108";
        }

        initApp();
    }
}
