/*
 * Runs the app's main screen: a swipeable pager with one flight-board page per entry in
 * MyApplication.airports, preceded by an intro page until MyApplication.introShown is set.
 * onCreate sets up consent-gated ads, a Play Billing client for a single remove-ads product, a
 * notification channel and the messaging token, and then builds the pager. Purchase results flow
 * through handlePurchase into the "removeadspurchased" preference. refreshAdState then re-reads
 * that flag and the consent state to tear down or show the banner, rebuild the menu and redraw
 * every page. Each SectionFragment loads departures or arrivals for its airport through the shared
 * Volley queue, reloads every three minutes while it is the current page, appends further batches
 * when scrolled to the end, and runs a clock in the airport's time zone. It reaches activity state
 * through static fields set in onCreate.
 */
package com.dordafen.airportinfo;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TabHost;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import com.dordafen.airportthai.R;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.common.collect.ImmutableList;
import com.viewpagerindicator.UnderlinePageIndicator;

import java.io.IOException;
import java.io.InputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The static fields below are written in onCreate and read by SectionFragment, which, as a static
 * nested class, has no reference to the activity instance.
 */
public class MainActivity extends BaseActivity {

    /**
     * One Volley queue, created in onCreate and shared by every SectionFragment page. Each request
     * is tagged with its fragment, so loadFlights can cancel only its own requests.
     */
    private static RequestQueue queue;
    /**
     * Locale used by the fragments' clocks to format the long date.
     */
    static Locale locale;
    /**
     * Language code sent to the server as the ln parameter. onCreate turns "en_GB" into "en".
     */
    static String lang;
    private SectionsAdapter sectionsAdapter;
    /**
     * Static so that fragments can read the current page and switch pages from their arrow
     * buttons.
     */
    private static ViewPager mViewPager;
    private FirebaseAnalytics analytics;
    /**
     * True once billing setup has finished with OK and the queries have been started. This does
     * not guarantee that removeAdsDetails has arrived, which is why launchPurchaseFlow checks
     * both.
     */
    private boolean productReady;
    /**
     * Used both as the product id in the details query and as the substring that handlePurchase
     * looks for in a purchase's raw JSON.
     */
    static String removeAdsProductId = "airports_remove_ads";
    private ProductDetails removeAdsDetails;
    private BillingClient billingClient;
    private AcknowledgePurchaseResponseListener acknowledgeListener;
    private PurchasesResponseListener purchasesListener;
    private PurchasesUpdatedListener purchasesUpdatedListener;
    /**
     * Set when a billing flow is launched, and cleared in onPurchasesUpdated and on every finished
     * billing setup. While it is set, launchPurchaseFlow does nothing.
     */
    boolean purchaseInProgress;


    private FrameLayout adContainer;
    private AdView adView;
    /**
     * Ensures that MobileAds.initialize is started at most once per activity instance, even though
     * two code paths in onCreate can call initAds.
     */
    private final AtomicBoolean adsInitStarted = new AtomicBoolean(false);

    /**
     * Builds an anchored adaptive banner size for the current orientation from the full display
     * width.
     */
    private AdSize getAdSize() {
        // Determine the screen width (less decorations) to use for the ad width.
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        float widthPixels = outMetrics.widthPixels;
        float density = outMetrics.density;

        // The adaptive banner API takes density-independent pixels. For example, 1080 px at
        // density 2.75 gives 392.7, which is truncated to 392.
        int adWidth = (int) (widthPixels / density);

        // Get adaptive ad size and return for setting on the ad view.
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth);
    }

    /**
     * getAndSet returns the previous value, so only the first call starts MobileAds.initialize and
     * reaches onAdsReady from its completion callback. Any later call, such as the consent
     * callback after onCreate has already started initialization, runs onAdsReady at once without
     * waiting for that completion.
     */
    private void initAds() {
        if (adsInitStarted.getAndSet(true)) {
            onAdsReady();
            return;
        }
        MobileAds.initialize(this, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {
                onAdsReady();
            }
        });
    }

    /**
     * Runs when the consent flow ends. A form error is only logged, and initialization is
     * attempted either way; canRequestAds decides later whether the banner is shown.
     */
    private void onConsentResult(com.google.android.ump.FormError error) {
        if (error != null) {
            Log.w("GC", String.format("%s: %s", error.getErrorCode(), error.getMessage()));
        }
        initAds();
    }

    /**
     * updateBannerVisibility may create an AdView and load it itself. The loadBannerAd call
     * afterwards then only adjusts visibility, because bannerLoaded is already set.
     */
    private void onAdsReady() {
        updateBannerVisibility();
        app.prepareAds();
        MyApplication.adController.onAdsInitialized();
        loadBannerAd();
    }

    /**
     * Hides the container when there is no AdView, no consent or a recorded purchase. bannerLoaded
     * is cleared for each new AdView. Once it is set, calls here only adjust visibility.
     */
    private void loadBannerAd() {
        if (adContainer == null) return;

        // Any of the three conditions hides the container. The AdView itself is kept here; only
        // refreshAdState destroys it.
        if (adView == null || !MyApplication.consentManager.canRequestAds() || MyApplication.prefs.getBoolean("removeadspurchased", false)) {
            if (adContainer != null) adContainer.setVisibility(View.GONE);
            return;
        }

        if (adContainer != null) adContainer.setVisibility(View.VISIBLE);
        // bannerLoaded is static, so its value outlives this activity instance. It is reset only
        // where a new AdView is created.
        if (bannerLoaded) return;

        AdRequest adRequest = new AdRequest.Builder().build();
        AdSize adSize = getAdSize();
        adView.setAdSize(adSize);
        adView.loadAd(adRequest);
        bannerLoaded = true;
    }

    /**
     * Creates the banner lazily, and only when consent allows ads, no purchase is recorded and the
     * "airport_banner_clicked" preference is true. When that preference is false, the container's
     * visibility is left as it is.
     */
    private void updateBannerVisibility() {
        if (adContainer == null) return;

        if (!MyApplication.consentManager.canRequestAds() || MyApplication.prefs.getBoolean("removeadspurchased", false)) {
            adContainer.setVisibility(View.GONE);
            return;
        }

        if (MyApplication.prefs.getBoolean("airport_banner_clicked", false)) {
            if (adView == null) {
                // A fresh AdView gets bannerLoaded cleared so that loadBannerAd really requests an
                // ad for it. The ad unit id is set before the view is added and loaded.
                adView = new AdView(this);
                bannerLoaded = false;
                adView.setAdUnitId(getString(R.string.BANNER_AD_UNIT_ID));
                adContainer.addView(adView);
                loadBannerAd();
            }
            if (adContainer != null) adContainer.setVisibility(View.VISIBLE);
        }
    }



    /**
     * Handles only purchases whose getPurchaseState() is 1 and whose getOriginalJson() contains removeAdsProductId; everything
     * else is ignored. An unacknowledged purchase is acknowledged first, and the flag is then set
     * in acknowledgeListener. An already acknowledged one sets the flag directly. Preference
     * writes and refreshAdState are posted to the main looper because refreshAdState touches
     * views.
     */
    void handlePurchase(Purchase purchase) {


        // State 1 is PURCHASED in the Play Billing library. Pending purchases, which
        // enablePendingPurchases allows, fall through here and are ignored until they are reported
        // again as purchased.
        if (purchase.getPurchaseState() == 1) {
            // Grant entitlement to the user.

            Log.d("billing ---> ", purchase.getOriginalJson());

            // This is a plain substring test on the raw JSON, so any purchase whose JSON text
            // mentions the product id passes.
            if (!purchase.getOriginalJson().contains(removeAdsProductId)) {
                return;
            }


            if (!purchase.isAcknowledged()) {
                AcknowledgePurchaseParams acknowledgePurchaseParams =
                        AcknowledgePurchaseParams.newBuilder()
                                .setPurchaseToken(purchase.getPurchaseToken())
                                .build();
                billingClient.acknowledgePurchase(acknowledgePurchaseParams, acknowledgeListener);
            } else {
                new android.os.Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        MyApplication.prefsEditor.putBoolean("removeadspurchased", true);
                        MyApplication.prefsEditor.commit();
                        refreshAdState();
                    }
                });
            }
        }
    }

    /**
     * Called from the remove-ads menu item and from a "premium" result of the settings screen.
     * When billing is not ready, it only restarts the connection and returns. Nothing is queued,
     * so the user has to ask again once the details have arrived.
     */
    void launchPurchaseFlow() {
        if (
                !productReady || removeAdsDetails == null
        ) {
            startBillingConnection();
            return;
        }

        // Blocks a second flow while one is open. purchasesUpdatedListener clears the flag on
        // every outcome, and a newly finished billing setup clears it too.
        if (purchaseInProgress) return;
        purchaseInProgress = true;

        BillingFlowParams.ProductDetailsParams fst = BillingFlowParams.ProductDetailsParams.newBuilder()
                .setProductDetails(removeAdsDetails)
                .build();


        BillingFlowParams purchaseParams =
                BillingFlowParams.newBuilder()
                        .setProductDetailsParamsList(ImmutableList.of(fst))
                        .build();

        // The outcome of the flow arrives later in purchasesUpdatedListener; the BillingResult
        // returned here is only logged.
        BillingResult bResult = billingClient.launchBillingFlow(this, purchaseParams);
        Log.d("billing", bResult.toString());
    }

    /**
     * Asks for owned one-time products. The answer reaches purchasesListener, which can both grant
     * and clear the remove-ads flag.
     */
    void queryInAppPurchases() {
        billingClient.queryPurchasesAsync(QueryPurchasesParams.newBuilder()
                .setProductType("inapp").build(), purchasesListener);
    }

    /**
     * Connects, and on success queries the remove-ads product details and the current purchases.
     * productReady is cleared first so that launchPurchaseFlow does not use the client while it is
     * reconnecting.
     */
    void startBillingConnection() {


        productReady = false;

        billingClient.startConnection(new BillingClientStateListener() {


            @Override
            public void onBillingServiceDisconnected() {
                productReady = false;

                Log.d("billing", "onBillingServiceDisconnected");

                // After a disconnect, the connection is retried 6 seconds later. The no-argument
                // Handler posts to the looper of the thread that runs this callback.
                new android.os.Handler().postDelayed(
                        new Runnable() {
                            public void run() {
                                startBillingConnection();
                            }
                        },
                        6000);
            }

            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {

                // Any finished setup, successful or not, releases the purchase guard.
                purchaseInProgress = false;

                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    // The billing client is ready. You can query purchases here.
                    QueryProductDetailsParams pr =
                            QueryProductDetailsParams.newBuilder()
                                    .setProductList(ImmutableList.of(QueryProductDetailsParams.Product.newBuilder()
                                            .setProductId(removeAdsProductId)
                                            .setProductType("inapp")
                                            .build()))
                                    .build();


                    // The details arrive asynchronously. Only the first returned product is kept,
                    // and an empty list leaves removeAdsDetails as it was.
                    billingClient.queryProductDetailsAsync(pr, new ProductDetailsResponseListener() {
                        @Override
                        public void onProductDetailsResponse(BillingResult billingResult, List productDetailsList) {
                            Log.d("billing", billingResult.toString());
                            Log.d("billing", productDetailsList.toString());

                            if (productDetailsList.size() > 0) {
                                removeAdsDetails = (ProductDetails) productDetailsList.get(0);
                            }
                        }
                    });


                    queryInAppPurchases();
                    // This is set before the details callback has run, which is why
                    // launchPurchaseFlow also tests removeAdsDetails for null.
                    productReady = true;
                }
            }
        });
    }

    /**
     * Brings the ads, the menu and the pages in line with the stored purchase flag and the consent
     * state. Every caller in this class posts it to the main looper first.
     */
    void refreshAdState() {
        if (!MyApplication.consentManager.canRequestAds() || MyApplication.prefs.getBoolean("removeadspurchased", false)) {
            // The AdView is torn down rather than only hidden. The catch still nulls it, so a
            // later updateBannerVisibility builds a fresh one.
            if (adView != null) {
                try {
                    if (adContainer != null) adContainer.removeAllViews();
                    adView.destroy();
                    adView = null;
                } catch (Exception e) {
                    e.printStackTrace();
                    adView = null;
                }
            }
            if (adContainer != null) adContainer.setVisibility(View.GONE);
        }
        // Rebuilds the menu so that onCreateOptionsMenu can hide the remove-ads item once the flag
        // is set.
        this.invalidateOptionsMenu();
        // When ads are allowed and the banner preference is set, this can recreate and load a
        // banner after an earlier teardown.
        updateBannerVisibility();

        // Covers every page counted by SectionsAdapter.getCount(). The catch also absorbs the intro page,
        // whose flightAdapter is never assigned.
        for (int i = 0; i < mViewPager.getAdapter().getCount(); i++) {
            try {
                // FragmentPagerAdapter.instantiateItem returns the fragment already held by the
                // FragmentManager for that position, so this reaches the live pages to redraw
                // their rows.
                SectionFragment fragment = (SectionFragment) mViewPager.getAdapter().instantiateItem(mViewPager, i);
                fragment.flightAdapter.notifyDataSetChanged();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        super.onActivityResult(requestCode, resultCode, resultData);

        // 777 is the request code used by onSettingsClick. A "premium" result from that screen
        // starts the purchase flow.
        if (requestCode == 777) {
            if (resultData != null) {
                String result = resultData.getStringExtra("result");
                if (result != null) {
                    if (result.equals("premium")) {
                        launchPurchaseFlow();
                    }
                }
            }
        }
    }

    /**
     * Shared by all activity instances. It is cleared only when updateBannerVisibility creates a
     * new AdView, and set once that view has been asked to load.
     */
    static boolean bannerLoaded;

    /**
     * Static copy of the inherited app object, set in onCreate, used by SectionFragment for
     * localized names, update timing and the main looper.
     */
    static MyApplication application;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.analytics = FirebaseAnalytics.getInstance(this);
        // The lambda runs when consent gathering ends. The direct initAds call below covers the
        // case where consent already permits ads, and adsInitStarted keeps the two paths from
        // initializing twice.
        MyApplication.consentManager.gatherConsent(this, error -> onConsentResult(error));
        if (MyApplication.consentManager.canRequestAds()) {
            initAds();
        }


        // Runs after an acknowledgement. It logs the completion event and then records the
        // purchase on the main thread.
        acknowledgeListener = new AcknowledgePurchaseResponseListener() {
            @Override
            public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            analytics.logEvent("purchase_completed", null);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // The preference is committed synchronously so that refreshAdState, which
                        // runs right after, reads the new value.
                        MyApplication.prefsEditor.putBoolean("removeadspurchased", true);
                        MyApplication.prefsEditor.commit();
                        refreshAdState();
                    }
                });
            }
        };

        // An OK answer with an empty list clears the flag, which brings the ads back. A non-empty
        // list only ever grants through handlePurchase, so a list that lacks the remove-ads
        // product leaves the flag unchanged.
        purchasesListener = new PurchasesResponseListener() {
            @Override
            public void onQueryPurchasesResponse(BillingResult billingResult, List purchases) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK
                        && purchases != null
                ) {
                    if (purchases.size() == 0) {
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                MyApplication.prefsEditor.putBoolean("removeadspurchased", false);
                                MyApplication.prefsEditor.commit();
                                refreshAdState();
                            }
                        });
                    }

                    // The callback hands over a raw List, and each element is cast to Purchase.
                    for (Purchase purchase : (List<Purchase>) purchases) {
                        handlePurchase(purchase);
                    }
                }
            }
        };

        // Receives the result of launchBillingFlow and later purchase updates. OK is handled like
        // purchasesListener; a cancellation and every other code are only logged as analytics
        // events.
        purchasesUpdatedListener = new PurchasesUpdatedListener() {
            @Override
            public void onPurchasesUpdated(BillingResult billingResult, List purchases) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK
                        && purchases != null) {
                    if (purchases.size() == 0) {
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                MyApplication.prefsEditor.putBoolean("removeadspurchased", false);
                                MyApplication.prefsEditor.commit();
                                refreshAdState();
                            }
                        });
                    }

                    for (Purchase purchase : (List<Purchase>) purchases) {
                        handlePurchase(purchase);
                    }
                } else if (billingResult.getResponseCode() ==
                        BillingClient.BillingResponseCode.USER_CANCELED) {
                    // Handle an error caused by a user cancelling the purchase flow.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                analytics.logEvent("purchase_canceled", null);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                } else {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                analytics.logEvent("purchase_denied", null);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                    // Handle any other error codes.
                }
                // Reached on every response code, so a closed flow always allows the next launch.
                purchaseInProgress = false;
            }
        };


        // The client is built once per activity, with purchasesUpdatedListener receiving every
        // purchase flow result. Pending purchases are accepted and later ignored by handlePurchase
        // until their state turns purchased.
        billingClient = BillingClient
                .newBuilder(this)
                .setListener(purchasesUpdatedListener)
                .enablePendingPurchases()
                .build();


        // The first connection attempt. On success it also queries owned purchases, so the stored
        // flag is re-synced on every launch.
        startBillingConnection();


        // Create channel to show notifications.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            // Notification channels exist only from API 26 on, so older versions skip this block.
            NotificationManager notificationManager =
                    (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);

            android.net.Uri soundUri = Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://" + getPackageName() + "/" + R.raw.whoeeep);

            String channelId = getString(R.string.default_notification_channel_id);
            String channelName = getString(R.string.default_notification_channel_name);
            NotificationChannel notificationChannel = new NotificationChannel(channelId,
                    channelName, NotificationManager.IMPORTANCE_DEFAULT);
            notificationChannel.enableLights(true);
            notificationChannel.setDescription(channelName);
            notificationChannel.setSound(soundUri, new AudioAttributes.Builder()
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                    .build());
            if (notificationManager != null) {
                notificationManager.createNotificationChannel(notificationChannel);
            }
        }

        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(new OnCompleteListener<String>() {
            @Override
            public void onComplete(Task<String> task) {
                if (!task.isSuccessful()) {

                    return;
                }


                // Get new FCM registration token
                String token = task.getResult();

                // Committed at once: Flight's tracking reads it from the preferences. A failed task
                // stores nothing.
                MyApplication.prefsEditor.putString("token", token);
                MyApplication.prefsEditor.commit();
                Log.d("token", token);

            }
        });

        setContentView(R.layout.activity_main);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);

        }
        // Ad callbacks check this for null, because they can arrive before the layout exists.
        adContainer = findViewById(R.id.adContainerView);
        // Copies the inherited locale, app and language code into statics for the fragments.
        // "en_GB" is sent to the server as plain "en".
        locale = appLocale;
        application = app;
        lang = languageCode;
        if (lang.equals("en_GB")) lang = "en";



        setTitle(null);
        // Create the adapter that will return a fragment for each section
        // of the activity.
        sectionsAdapter = new SectionsAdapter(getSupportFragmentManager());

        // Set up the ViewPager with the sections adapter.
        mViewPager = (ViewPager) findViewById(R.id.container);
        mViewPager.setAdapter(sectionsAdapter);
        // Keeps up to four pages on each side of the current one alive, so their views and flight
        // lists survive swiping. Their timers still stop when they are hidden.
        mViewPager.setOffscreenPageLimit(4);
        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
            }

            @Override
            public void onPageScrolled(int position, float position_offset, int arg3) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                // Once the user has scrolled past the intro page, drop it and show the airports.
                int currentItem = mViewPager.getCurrentItem();
                // The intro ends as soon as the pager settles on any page after the first one.
                if (state == ViewPager.SCROLL_STATE_IDLE && currentItem > 0 && !MyApplication.introShown) {
                    MyApplication.introShown = true;
                    // refreshAll marks the intro shown and calls notifyDataSetChanged.
                    // getItemPosition then returns POSITION_NONE for the intro, and each airport
                    // page returns its sectionNumber, already reduced by one in onCreateView, as
                    // its new position. With 5 airports the count drops from 6 to 5, and the page
                    // that sat at position 1 moves to position 0.
                    sectionsAdapter.refreshAll(0);
                    mViewPager.setCurrentItem(0);
                    getSupportActionBar().show();
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        Window window = getWindow();
                        window.setNavigationBarColor(ContextCompat.getColor(getBaseContext(), R.color.colorPrimaryDark));
                        window.setStatusBarColor(ContextCompat.getColor(getBaseContext(), R.color.colorPrimaryDark2));
                    }
                    // The page indicator is attached only once the intro has gone, so it never
                    // counts the intro page.
                    UnderlinePageIndicator titleIndicator = (UnderlinePageIndicator)findViewById(R.id.mainindicators);
                    titleIndicator.setViewPager(mViewPager);
                }
            }
        });

        // Created after the pager is set up, but before any fragment's onResume can call
        // loadFlights.
        queue = Volley.newRequestQueue(MainActivity.this);

        // During the intro, the action bar is hidden and the indicator is left unattached. The
        // page listener above does both when the intro ends.
        if (!MyApplication.introShown) {
            getSupportActionBar().hide();
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                Window window = getWindow();
                window.setNavigationBarColor(ContextCompat.getColor(this, R.color.colorPrimaryDark));
                window.setStatusBarColor(ContextCompat.getColor(this, R.color.colorPrimaryDark2));
            }
            UnderlinePageIndicator titleIndicator = (UnderlinePageIndicator)findViewById(R.id.mainindicators);
            titleIndicator.setViewPager(mViewPager);

        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        // Hidden once a purchase is stored. refreshAdState calls invalidateOptionsMenu, so this
        // runs again whenever the flag changes.
        MenuItem removeAds = menu.findItem(R.id.action_remove_ads);

        if (MyApplication.prefs.getBoolean("removeadspurchased", false)) {
            removeAds.setVisible(false);
        }


        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();


        if (id == R.id.action_airport) {
            try {
                Intent myIntent = new Intent(this, Airport.class);
                // The current page index is used directly as the airport index. This lines up once
                // the intro page has been removed and the action bar is shown.
                myIntent.putExtra("airport", MyApplication.airports.getJSONObject(mViewPager.getCurrentItem()).getString("id"));
                myIntent.putExtra("title", app.getLocalized(MyApplication.airports.getJSONObject(mViewPager.getCurrentItem()), "name"));
                myIntent.putExtra("ap", MyApplication.airports.getJSONObject(mViewPager.getCurrentItem()).toString());
                startActivity(myIntent);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return true;
        }

        if (id == R.id.action_remove_ads) {
            // Opens the billing sheet, or restarts the billing connection if the product details
            // are not ready yet.
            launchPurchaseFlow();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-checks owned purchases on each return to the screen, but only after setup has
        // succeeded; before that, onBillingSetupFinished queries them itself.
        if (productReady) {
            queryInAppPurchases();
        }
        // Also forwards the resume to the application object on every return to this screen.
        app.onAppResumed();
    }



    /**
     * Opens settings for a result. onActivityResult matches the same 777 code.
     */
    public void onSettingsClick(View view) {
        Intent myIntent = new Intent(getBaseContext(), SettingsActivity.class);
        startActivityForResult(myIntent, 777);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Runs before onResume on every start, so banner visibility reflects preference changes
        // made on other screens.
        updateBannerVisibility();
    }

    /**
     * FragmentPagerAdapter keeps the fragments it creates in the FragmentManager, so getItem runs
     * only for positions that have no fragment yet.
     */
    public class SectionsAdapter extends FragmentPagerAdapter {

        public SectionsAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            // One page per airport, plus the intro at position 0 while it has not been shown. For
            // example, 5 airports give 6 pages, and then 5.
            int c = MyApplication.airports.length();
            if (!MyApplication.introShown) c++;
            return c;
        }

        @Override
        public int getItemPosition(Object object) {
            // Airport pages report their sectionNumber, which is already the airport index, as
            // their position. The intro reports POSITION_NONE once it has been shown, so the pager
            // drops it.
            int sectionNumber = ((SectionFragment) object).sectionNumber;
            boolean isIntro = ((SectionFragment) object).isIntro;
            if (MyApplication.introShown && isIntro) return POSITION_NONE;
            return sectionNumber;
        }

        @Override
        public Fragment getItem(int position) {

            // Passes the page count at creation time; onCreateView uses it for the wrap-around of
            // the arrow buttons.
            return SectionFragment.newInstance(position, getCount());
        }

        /**
         * Sets the flag and notifies the pager, which makes it call getCount and getItemPosition
         * again.
         */
        public void refreshAll(int position) {
            MyApplication.introShown = true;
            notifyDataSetChanged();
        }
    }

    /**
     * Fragment showing the flight board of one airport, or the intro page.
     */
    public static class SectionFragment extends Fragment {
        /**
         * The pager position at creation. onCreateView reduces it by one when an intro page
         * precedes it, which makes it the index into MyApplication.airports.
         */
        public int sectionNumber;

        /**
         * The page count passed at creation, including the intro page if one existed then.
         */
        public int sectionCount;

        /**
         * The rows currently shown. A normal load replaces them, and a next12 load appends to
         * them.
         */
        public JSONArray flights;

        private SwipeRefreshLayout swiperefresh;

        /**
         * The airport id read from the airports JSON. It is used in the request URL and as the key
         * in MyApplication.airportInfo.
         */
        private String airport;

        private LinearLayoutManager layoutManager;
        private RecyclerView recyclerView;
        private FlightAdapter flightAdapter;

        TextView dateView;

        /**
         * A main-looper handler that runs the 3-minute reload on airport pages and the tile
         * animation on the intro page. onPause and hiding the page clear its pending posts.
         */
        private Handler updateHandler;
        public boolean isIntro = false;
        /**
         * True while the arrivals tab is selected and false for departures.
         */
        private boolean arr = false;
        /**
         * True from the moment a request is queued until its success or error callback runs.
         */
        private boolean updating = false;
        /**
         * The tab of the most recent request. A change clears the list and cancels this fragment's
         * requests.
         */
        private boolean lastArr = false;
        /**
         * Sent as the p parameter. Each swipe-to-refresh adds one, and a tab switch resets it to
         * 0.
         */
        private int pa = 0;
        /**
         * True while an appended batch is requested or shown. The request then carries "&n" and
         * its rows are concatenated. A manual refresh, a tab switch, a timed reload or the page
         * coming into view clears it.
         */
        private boolean next12 = false;

        private ProgressBar next12progress;

        private ImageButton refresh;

        /**
         * Copies the elements of each array, in order, into a new array; for example, [a, b] and
         * [c] give [a, b, c].
         */
        private JSONArray concatArrays(JSONArray... arrs)
                throws JSONException {
            JSONArray result = new JSONArray();
            for (JSONArray arr : arrs) {
                for (int i = 0; i < arr.length(); i++) {
                    result.put(arr.get(i));
                }
            }
            return result;
        }

        /**
         * Returns a new instance of this fragment for the given section
         * number.
         */
        public static SectionFragment newInstance(int sectionNumber, int sectionCount) {
            // The values go into arguments rather than constructor parameters, because the
            // FragmentManager recreates fragments through the empty constructor and restores their
            // arguments.
            SectionFragment fragment = new SectionFragment();
            Bundle args = new Bundle();
            args.putInt(ARG_SECTION_NUMBER, sectionNumber);
            args.putInt("section_count", sectionCount);
            fragment.setArguments(args);
            return fragment;
        }

        /**
         * The framework needs this public no-argument constructor to recreate the fragment.
         */
        public SectionFragment() {
        }

        /**
         * Created on the first startClock call and reused afterwards. It runs the half-second
         * clock ticks.
         */
        Handler clockHandler;


        @Override
        public void onResume() {
            super.onResume();

            if (isIntro) {
                startIntroAnimation();
            } else {
                if (sectionNumber == mViewPager.getCurrentItem()) {
                    Log.d("UPD", "First starting timers in section " + sectionNumber);
                    // Reloads unless an appended batch is showing and the last request was under 3
                    // minutes (180000 ms) ago. This way, coming back to the screen shortly after
                    // scrolling keeps the extra rows.
                    if (!next12 || application.hasElapsed("updLast", 60 * 3 * 1000)) {
                        next12 = false;
                        loadFlights();
                    }
                    startClock();
                }
                if (sectionNumber == mViewPager.getCurrentItem()) {
                    if (flightAdapter != null) {
                        flightAdapter.notifyDataSetChanged();
                    }
                }
            }

        }

        @Override
        public void onPause() {
            // Stops both timers. On the intro page, once the intro has been shown, introView is
            // dropped so that a later startIntroAnimation returns at once.
            super.onPause();
            Log.d("UPD", "Stopping timers in section " + sectionNumber);
            if (updateHandler != null) {
                updateHandler.removeCallbacksAndMessages(null);
                if (isIntro) {
                    if (MyApplication.introShown) introView = null;
                }
            }
            if (clockHandler != null) clockHandler.removeCallbacksAndMessages(null);
        }


        @Override
        public void setUserVisibleHint(boolean isVisibleToUser) {
            super.setUserVisibleHint(isVisibleToUser);

            if (isIntro) return;
            if (isVisibleToUser) {
                Log.d("show", this.toString());
                Log.d("UPD", "Starting timers in section " + sectionNumber);
                // A page coming into view always does a fresh, non-appended load.
                next12 = false;
                if (updateHandler != null) loadFlights();
                if (clockHandler != null) startClock();
            } else {
                Log.d("hide", this.toString());
                Log.d("UPD", "Stopping timers in section " + sectionNumber);
                if (updateHandler != null) {
                    updateHandler.removeCallbacksAndMessages(null);
                    if (isIntro) {
                        if (MyApplication.introShown) introView = null;
                    }
                }
                if (clockHandler != null) clockHandler.removeCallbacksAndMessages(null);
            }
        }

        /**
         * The order in which the 15 intro tiles turn. It is shuffled when the intro is created and
         * again after every full cycle.
         */
        int[] introImgs = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14};
        /**
         * The intro layout. The animation runs only while this is set.
         */
        View introView;

        /**
         * Keeps at most one pending reload: earlier posts are cleared, and a fresh load is posted
         * 3 minutes (180000 ms) out. It is called after every response, success or error, so the
         * current page keeps refreshing itself.
         */
        private void scheduleUpdate() {
            // Schedule update
            Log.d("UPD", "Scheduling update section " + sectionNumber + " " + (arr ? "arrivals" : "departures"));
            if (updateHandler != null) updateHandler.removeCallbacksAndMessages(null);
            updateHandler.postDelayed(new Runnable() {
                public void run() {
                    next12 = false;
                    loadFlights();
                }
            }, 60 * 3 * 1000);
        }





        @Override
        public View onCreateView(LayoutInflater inflater, final ViewGroup container,
                                 Bundle savedInstanceState) {
            // The arguments come from newInstance and are read again on every view creation.
            sectionNumber = getArguments().getInt(ARG_SECTION_NUMBER);
            sectionCount = getArguments().getInt("section_count");


            // Position 0 is the intro only while the intro has not been shown. Every later
            // position is shifted down by one to become an airport index.
            if (!MyApplication.introShown) {
                if (sectionNumber == 0) {
                    isIntro = true;
                    View introRootView = inflater.inflate(R.layout.fragment_intro, container, false);
                    try {
                        // Tiles img0 to img14 are found by resource name and filled from assets
                        // img/0.png to img/14.png. An IOException stops the loop and skips the
                        // animation setup, but the inflated view is still returned.
                        for (int i = 0; i < 15; i++) {
                            ImageView bm = (ImageView) introRootView.findViewById(getResources().getIdentifier("img" + i, "id", introRootView.getContext().getPackageName()));
                            InputStream ims = introRootView.getContext().getAssets().open("img/" + i + ".png");
                            Bitmap b = BitmapFactory.decodeStream(ims);
                            ims.close();
                            bm.setImageBitmap(b);
                        }
                        // The handler must exist before startIntroAnimation, which returns early
                        // without it.
                        updateHandler = new Handler(introRootView.getContext().getApplicationContext().getMainLooper());
                        introView = introRootView;
                        shuffle(introImgs);
                        startIntroAnimation();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    return introRootView;
                } else {
                    // Turns the pager position into the airport index used for every JSON lookup
                    // below.
                    sectionNumber--;
                }
            }


            View rootView = inflater.inflate(R.layout.fragment_main, container, false);


            ImageButton left = (ImageButton) rootView.findViewById(R.id.LeftButton);
            ImageButton right = (ImageButton) rootView.findViewById(R.id.RightButton);

            // The arrows wrap around. With 5 airports, airport 0 gets left 4 and right 1, and
            // airport 4 gets right 0.
            int airportCount = sectionCount;

            if (!MyApplication.introShown) {
                airportCount--;
            }
            int newval_left = sectionNumber - 1;
            int newval_right = sectionNumber + 1;
            if (newval_right >= airportCount) newval_right = 0;
            if (newval_left < 0) newval_left = airportCount - 1;


            final int rightR = newval_right;
            final int leftR = newval_left;

            left.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    mViewPager.setCurrentItem(leftR);
                }
            });
            right.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    mViewPager.setCurrentItem(rightR);
                }
            });


            // Created here, so setUserVisibleHint and onResume can only load once the view exists.
            updateHandler = new Handler(MyApplication.getInstance().getMainLooper());
            Log.d("UPD", "Created handler: " + updateHandler.toString());

            TabHost tabHost = (TabHost) rootView.findViewById(R.id.tabHost);
            // setup() must run before tabs are added, because this TabHost is not hosted by a
            // TabActivity.
            tabHost.setup();
            TabHost.TabSpec tSpe = tabHost.newTabSpec("tag1");
            tSpe.setContent(R.id.tab1);
            tSpe.setIndicator(container.getContext().getString(R.string.departures));
            tabHost.addTab(tSpe);
            TabHost.TabSpec t2Spe = tabHost.newTabSpec("tag2");
            t2Spe.setContent(R.id.tab2);
            t2Spe.setIndicator(container.getContext().getString(R.string.arrivals));
            tabHost.addTab(t2Spe);
            next12progress = rootView.findViewById(R.id.next12progress);

            // Departures is the initial tab, which matches arr starting as false.
            tabHost.setCurrentTab(0);

            // Either tab resets the page counter and appended mode, sets the direction, and
            // reloads. loadFlights clears the list because the direction changed.
            tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
                @Override
                public void onTabChanged(String tabId) {
                    if (tabId.equals("tag1")) {
                        pa = 0;
                        next12 = false;
                        arr = false;
                        loadFlights();
                    }
                    if (tabId.equals("tag2")) {
                        pa = 0;
                        next12 = false;
                        arr = true;
                        loadFlights();
                    }
                }
            });

            // Refresh button

            refresh = (ImageButton) rootView.findViewById(R.id.refresh);
            // A manual refresh always does a non-appended load. pa is left as it is.
            refresh.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    next12 = false;
                    loadFlights();
                }

            });

            // Fallbacks used if the airport entry cannot be read: the UTC zone and an empty id.
            String atz = "UTC";
            airport = "";
            try {
                TextView AirportName = (TextView) rootView.findViewById(R.id.AirportName);
                AirportName.setText(application.getLocalized(MyApplication.airports.getJSONObject(sectionNumber), "name"));
                AirportName.setOnClickListener(new View.OnClickListener() {
                    /**
                     * Called when a view has been clicked.
                     *
                     * @param v The view that was clicked.
                     */
                    @Override
                    public void onClick(View v) {
                        try {
                            Intent myIntent = new Intent(getContext(), Airport.class);
                            myIntent.putExtra("airport", MyApplication.airports.getJSONObject(mViewPager.getCurrentItem()).getString("id"));
                            myIntent.putExtra("title", application.getLocalized(MyApplication.airports.getJSONObject(mViewPager.getCurrentItem()), "name"));
                            myIntent.putExtra("ap", MyApplication.airports.getJSONObject(mViewPager.getCurrentItem()).toString());
                            getContext().startActivity(myIntent);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });


                TextView AirportCode = (TextView) rootView.findViewById(R.id.AirportCode);
                // Shows the IATA code, city and country, each localized, joined with commas.
                AirportCode.setText(application.getLocalized(MyApplication.airports.getJSONObject(sectionNumber), "iata") + ", " + application.getLocalized(MyApplication.airports.getJSONObject(sectionNumber), "city") + ", " + application.getLocalized(MyApplication.airports.getJSONObject(sectionNumber), "country"));
                atz = MyApplication.airports.getJSONObject(sectionNumber).getString("tz");
                airport = MyApplication.airports.getJSONObject(sectionNumber).getString("id");
            } catch (JSONException e) {
                e.printStackTrace();
            }


            SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
            sdf.setTimeZone(TimeZone.getTimeZone(atz));

            dateView = (TextView) rootView.findViewById(R.id.Date);
            // Starts this page's clock as soon as dateView is available.
            startClock();
            final EditText sv = (EditText) rootView.findViewById(R.id.Search);

            sv.setOnTouchListener(new View.OnTouchListener() {
                // Index 2 in getCompoundDrawables is the right-hand drawable; the order is left,
                // top, right, bottom.
                final int DRAWABLE_RIGHT = 2;

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        if (sv.getCompoundDrawables()[DRAWABLE_RIGHT] == null) {
                            return false;
                        }
                        // A tap on the right-hand clear icon empties the search field.
                        if (event.getRawX() >= (sv.getRight() - sv.getCompoundDrawables()[DRAWABLE_RIGHT].getBounds().width())) {
                            // The touch is consumed, and the text, focus and keyboard are cleared
                            // 200 ms later, which leaves only the search icon.
                            new android.os.Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                                public void run() {
                                    sv.setText("");
                                    sv.clearFocus();
                                    InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(Activity.INPUT_METHOD_SERVICE);
                                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                                    sv.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_search, 0, 0, 0);
                                }
                            }, 200L);
                            return true;
                        }
                    }
                    return false;
                }
            });

            sv.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                public void onFocusChange(View v, boolean hasFocus) {
                    if (hasFocus) {
                        // Clear icon on the right side of the text
                        sv.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_search, 0, R.drawable.ic_highlight_off, 0);
                    }
                }
            });
            sv.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    // The keyboard's search key only closes the keyboard and resets the icon.
                    // Filtering has already happened as the text changed.
                    if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                        sv.clearFocus();
                        InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(Activity.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                        sv.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_search, 0, 0, 0);
                        return true;
                    }
                    return false;
                }
            });
            sv.addTextChangedListener(new TextWatcher() {

                @Override
                public void afterTextChanged(Editable s) {
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start,
                                              int count,
                                              int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start,
                                          int before,
                                          int count) {
                    // Filters on the lowercased text. A shorter list can leave its end on screen,
                    // so checkNext12load may then request more rows.
                    flightAdapter.filter(s.toString().toLowerCase());
                    checkNext12load();
                }
            });

            swiperefresh = rootView.findViewById(R.id.swipeRefreshLayout);
            // Each pull bumps the page parameter and starts a non-appended load.
            swiperefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                public void onRefresh() {
                    pa++;
                    next12 = false;
                    loadFlights();
                }
            });

            // Set up the RecyclerView
            recyclerView = rootView.findViewById(R.id.list);
            recyclerView.setHasFixedSize(true);


            layoutManager = new LinearLayoutManager(rootView.getContext());
            // When the last item comes into view, the next batch is requested. For example, 8 as
            // the first visible position with 7 children and 15 items gives 15 >= 15, which
            // triggers a load.
            recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    if (!updating && !next12) {
                        int v = layoutManager.getChildCount();
                        int t = layoutManager.getItemCount();
                        int firstFlight = layoutManager.findFirstVisibleItemPosition();

                        if (firstFlight + v >= t) {

                            next12 = true;
                            next12progress.setVisibility(View.VISIBLE);

                            loadFlights();
                        }
                    }

                }
            });
            recyclerView.setLayoutManager(layoutManager);

            // The adapter starts without flights and is filled by the first response.
            flightAdapter = new FlightAdapter(getContext(), null, arr);
            recyclerView.setAdapter(flightAdapter);


            return rootView;
        }

        @Override
        public void onDestroy() {
            super.onDestroy();
        }

        @Override
        public void onDestroyView() {
            super.onDestroyView();
        }

        /**
         * Restarts this page's clock. Pending ticks are removed first, so repeated calls never run
         * two loops.
         */
        public void startClock() {
            String atz;
            try {
                atz = MyApplication.airports.getJSONObject(sectionNumber).getString("tz");

            } catch (JSONException e) {
                e.printStackTrace();
                atz = "";
            }
            final String az = atz;
            final SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
            sdf.setTimeZone(TimeZone.getTimeZone(az));
            if (clockHandler == null) clockHandler = new android.os.Handler(application.getMainLooper());
            clockHandler.removeCallbacksAndMessages(null);
            clockHandler.postDelayed(new Runnable() {
                // Each 500 ms tick flips this, and every other tick replaces the colon with a
                // space, so "14:05" and "14 05" alternate once per second.
                boolean blink = false;

                @Override
                public void run() {
                    //  local date  + current time
                    blink = !blink;

                    Date currentLocalTime = new Date();
                    // Long date style in the app's locale, set to the airport's zone so that the
                    // date matches the local time shown next to it.
                    DateFormat date = DateFormat.getDateInstance(DateFormat.LONG, locale);
                    date.setTimeZone(TimeZone.getTimeZone(az));

                    String ft = date.format(currentLocalTime);
                    String lt = sdf.format(currentLocalTime);
                    if (blink) {
                        lt = lt.replace(':', ' ');
                    }
                    dateView.setText(ft + " " + lt);

                    clockHandler.postDelayed(this, 500);
                }
            }, 10L);
        }

        /**
         * The same end-of-list test as the scroll listener, for cases that produce no scroll
         * events: after a response and after filtering.
         */
        void checkNext12load() {
            if (!updating && !next12) {
                int v = layoutManager.getChildCount();
                int t = layoutManager.getItemCount();
                if (layoutManager.findFirstVisibleItemPosition() + v >= t) {
                    next12 = true;
                    next12progress.setVisibility(View.VISIBLE);
                    loadFlights();
                }
            }

        }

        /**
         * The fragment argument representing the section number for a
         * fragment.
         */
        private static final String ARG_SECTION_NUMBER = "section_number";

        /**
         * Fisher–Yates shuffle in place. Walking from the end, each index i is swapped with a
         * random index from 0 to i.
         */
        static void shuffle(int[] image_resources) {
            Random rgen = new Random();  // Random number generator

            for (int i = image_resources.length - 1; i > 0; i--) {
                int randomPosition = rgen.nextInt(i + 1);

                int temp = image_resources[randomPosition];
                image_resources[randomPosition] = image_resources[i];
                image_resources[i] = temp;
            }
        }

        private void startIntroAnimation() {
            // Nothing runs without a handler and a view, which is how onPause stops the animation
            // for good once the intro has been shown.
            if (updateHandler == null || introView == null) return;
            updateHandler.removeCallbacksAndMessages(null);
            updateHandler.postDelayed(new Runnable() {
                int i = 0;

                public void run() {
                    Log.d("intro", "intro");
                    float angleStart = 0f;
                    float angleEnd = -90f;
                    // The first 15 steps turn the tiles away, the next 15 turn them back.
                    int index = i;
                    if (i >= 15) {
                        index = i - 15;
                        angleStart = 90f;
                        angleEnd = 0f;
                    }
                    int j = introImgs[index];
                    int id = getResources().getIdentifier("limg" + j, "id", introView.getContext().getPackageName());

                    LinearLayout iv =  ((LinearLayout) introView.findViewById(id));
                    iv.bringToFront();

                    ObjectAnimator animator = ObjectAnimator.ofFloat(
                            iv,
                            "rotationY",
                            angleStart,
                            angleEnd
                    );

                    // Each turn lasts 700 ms inside a 1500 ms step, so one full cycle of 30 steps
                    // takes 45 seconds.
                    animator.setDuration(700);
                    animator.setInterpolator(new AccelerateDecelerateInterpolator());
                    animator.start();

                    i++;
                    // After the tiles turn back, the cycle restarts with a new random order.
                    if (i >= 30) {
                        i = 0;
                        shuffle(introImgs);
                    }
                    updateHandler.postDelayed(this, 1500);
                }
            }, 1500);

        }

        /**
         * Requests the flights of this section's airport from the server,
         * with a success handler and an error handler.
         */
        public void loadFlights() {

            // When a request for the same tab is already running, nothing new is sent and only the
            // periodic reload is rescheduled. A tab switch instead cancels every request tagged
            // with this fragment and proceeds.
            if (updating) {
                if (lastArr == arr) {
                    scheduleUpdate();
                    Log.d("UPD", "Update in progress...");
                    return;
                } else {
                    queue.cancelAll(this);
                    Log.d("UPD", "Cancel prev update");
                }
            }
            // Read by the 3-minute check in onResume.
            application.markTime("updLast");

            // Switching tabs empties the list at once, so rows for the other direction are not
            // shown while loading.
            if (lastArr != arr) {
                flightAdapter.setFlights(null, arr);
                flightAdapter.notifyDataSetChanged();
                Log.d("UPD", "Clear data");
            }
            lastArr = arr;


            // Set before the request is queued, so scroll and filter checks cannot start a second
            // load meanwhile.
            updating = true;
            Log.d("UPD", "Updating section " + sectionNumber + " " + (arr ? "arrivals" : "departures"));

            // Make a new request to the webservice.

            String url = "https://flights.example/fs/xx/" + airport + "/" + (arr ? "1" : "0") + "?p=" + pa + (next12 ? "&n" : "") + "&ln=" + lang;
            Log.d("UPD", url);

            Request<JSONObject> request = new FlightsRequest(Request.Method.GET,
                    url,
                    new Response.Listener<JSONObject>() {

                        // Volley delivers both callbacks on the main thread, so they update views
                        // directly.
                        @Override
                        public void onResponse(JSONObject response) {
                            onFlightsLoaded(response);
                        }

                        public void onFlightsLoaded(JSONObject jsonResponse) {

                            Log.d("a", "Download done");
                            updating = false;
                            next12progress.setVisibility(View.GONE);
                            Log.d("a", "Next 12: "+ next12);

                            try {


                                // Optional parts of the response: "a" is stored per airport id and
                                // refreshes the menu, while "m" and "mt" replace the
                                // application-wide messages and their meta data.
                                if (jsonResponse.has("a")) {
                                    MyApplication.airportInfo.put(airport, jsonResponse.getJSONObject("a"));
                                    getActivity().invalidateOptionsMenu();
                                }

                                if (jsonResponse.has("m")) {
                                    MyApplication.messages = jsonResponse.getJSONArray("m");
                                }
                                if (jsonResponse.has("mt")) {
                                    MyApplication.messageMeta = jsonResponse.getJSONObject("mt");
                                }


                                // In appended mode the new rows are added after the current ones;
                                // otherwise they replace them.
                                flights = next12 ? concatArrays(flights, jsonResponse.getJSONArray("x")) : jsonResponse.getJSONArray("x");


                                flightAdapter.setFlights(flights, arr);

                            } catch (Exception e) {
                            }

                            refresh.clearAnimation();
                            scheduleUpdate();
                            swiperefresh.setRefreshing(false);
                            // After a plain load next12 is false, so a list shorter than the
                            // screen immediately fetches the next batch. After an appended load
                            // next12 stays true, and this does nothing.
                            checkNext12load();


                        }
                    },
                    new Response.ErrorListener() {
                        /**
                         * Callback method that an error has been occurred with the
                         * provided error code and optional user-readable message.
                         *
                         * @param error
                         */
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            // Clears the busy state and retries through the regular 3-minute
                            // reload. The list keeps its rows.
                            updating = false;
                            next12progress.setVisibility(View.GONE);
                            refresh.clearAnimation();
                            scheduleUpdate();
                            swiperefresh.setRefreshing(false);
                        }
                    });

            // Add the request to the RequestQueue.
            request.setTag(this);
            queue.add(request);

            try {
                // The refresh button spins until a response or an error clears its animation.
                Animation rotation = AnimationUtils.loadAnimation(getContext(), R.anim.rotate);
                refresh.startAnimation(rotation);
            } catch (Exception e) {
            }


        }
    }


}
