/*
 * Holds the single, shared app catalogue: it parses a JSON descriptor into apps and
 * advertisements, sorts the apps and builds the featured list shown to the user. init() loads the
 * descriptor bundled in the assets, loadAppList() requests it through a Volley queue, and
 * onErrorResponse() falls back to the cache file that onResponse() writes. A Handler-posted
 * timeout cancels the request, and retry() re-sends it with a longer wait. Every loading path ends
 * in extractInfoFromContainer(), which replaces the shared app and advertisement lists, and then
 * notifies the CabInitListener.
 */
package com.velnenor.centralappsbrasil.model;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.velnenor.centralappsbrasil.ApplicationData;
import com.velnenor.centralappsbrasil.utils.Logger;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

import org.json.JSONObject;

/**
 * The instance is both the success and the error listener for its own descriptor requests, so the
 * responses arrive in onResponse() and onErrorResponse().
 */
public class CabManager implements Response.Listener<JSONObject>, Response.ErrorListener {

    /**
     * Read from the preferences only once, when the class is first loaded.
     */
    public static final boolean PRODUCT_APK = ApplicationData.getPreferences().testProductionServerResources();

    public static final String S3_ROOT_URL_PRODUCTION = "file:///android_asset/";
    public static final String S3_ROOT_URL_STAGGING = "file:///android_asset/";
    public static final String S3_ROOT_URL = "file:///android_asset/";

    private static final String LIST_OF_APPS_URL = S3_ROOT_URL+"list_of_apps.txt";

    public static final String JSON_FILENAME = "list_of_apps.txt";

    public static final int DEFAULT_UPDATE_RATE = 10;

    /**
     * The base wait before the timeout fires, and the number of extra attempts retry() allows.
     */
    public static final int REQUEST_TIMEOUT_TIME_MS = 10000;
    public static final int REQUEST_MAX_RETRIES = 3;

    /* Singleton instance */
    private static CabManager mCabManager = new CabManager();

    /* Queue to send/cancel network requests */
    private RequestQueue mRequestQueue;

    /* Listener to notify user interface CabManager has finished downloading apps */
    private CabInitListener mListener;
    /* Listener to notify user interface when connection timeout is reached */
    private TimeoutReachedListener mTimeoutListener;

    /* List of apps that will populate applications list */
    private List<App> mApps = new ArrayList<>();

    /* List of advertisements read from the apps descriptor */
    private List<Advertisement> mAdvertisements = new ArrayList<>();

    /* Cache to avoid repeating unnecessary apps descriptors download */
    private File mJsonCacheFile;

    /* Flag used to avoid multiple initializations of apps pool */
    private boolean initialized = false;

    /* Number of featured apps shown between two advertisements */
    private int mFeaturedOffset = 3;

    /* Interface to notify when update is complete on applications list */
    public interface CabInitListener {

        void onInitDone();
    }

    /*
     * Interface to notify user when connection takes more time than expected to complete.
     */
    public interface TimeoutReachedListener {
        void onTimeoutReached();
    }

    /**
     * Posted by loadAppList() and removed again by both response callbacks, so it runs only when
     * no answer arrives in time. Swallowing the NullPointerException covers the case where no
     * timeout listener is set.
     */
    private Runnable mTimeoutRunnable = new Runnable() {
        @Override
        public void run() {
            cancelPendingRequests();
            try {
                mTimeoutListener.onTimeoutReached();
            } catch (NullPointerException e) {
            }
        }
    };

    /* Handler used to trigger timeout when downloading applications list is taking too long */
    private Handler mHandler;

    /* Timeout in milliseconds to start the timeout listener callback */
    private int mTimeoutMs = REQUEST_TIMEOUT_TIME_MS;
    /* Max request retries left to be executed */
    private int mRetriesLeft = REQUEST_MAX_RETRIES;

    /**
     * The no-argument Handler binds to the Looper of the thread that first loads this class, so
     * the timeout runs on that thread.
     */
    private CabManager() {
        mHandler = new Handler();
    }

    public static final CabManager getInstance() {
        return mCabManager;
    }

    /**
     * Only the first call creates the queue and the cache file reference and loads the asset
     * descriptor. Later calls change nothing, not even the listener.
     */
    public void init(Context ctx, CabInitListener listener) {
        if (!initialized) {
            mListener = listener;
            mRequestQueue = Volley.newRequestQueue(ctx);
            mJsonCacheFile = new File(ctx.getCacheDir(), JSON_FILENAME);
            loadJsonFile(listener, ctx);
        }
        initialized = true;
    }

    public void setTimeoutListener(TimeoutReachedListener listener) {
        mTimeoutListener = listener;
    }

    public List<App> getApps() {
        return mApps;
    }

    public void shutdown() {
        mHandler.removeCallbacks(mTimeoutRunnable);
        mTimeoutListener = null;
        cancelPendingRequests();
        mListener = null;
        mTimeoutMs = REQUEST_TIMEOUT_TIME_MS;
        mRetriesLeft = REQUEST_MAX_RETRIES;
    }

    /**
     * The filter accepts every request, so everything queued on this shared queue is cancelled,
     * not only the descriptor request.
     */
    private void cancelPendingRequests() {
        mRequestQueue.cancelAll(new RequestQueue.RequestFilter() {

            @Override
            public boolean apply(Request<?> request) {
                return true;
            }
        });
    }

    /**
     * An advertisement with a null or empty target list applies to every device. Otherwise one
     * target must match Build.MODEL exactly.
     */
    private boolean isAdvertisementTarget(Advertisement advertisement) {
        List<Device> targets = advertisement.getTargets();
        if (targets == null || targets.isEmpty()) {
            return true;
        }

        for (Device device : targets) {
            if (device.getDevice().equals(Build.MODEL)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Each round takes up to mFeaturedOffset featured apps, skipping apps that are not featured,
     * and then appends one advertisement. With offset 3, apps A(f) B C(f) D(f) E(f) and ads X Y,
     * the result is A C D X E Y. Because the ad is added after every round, the list always ends
     * with an advertisement. The caller must make sure mAdvertisements is not empty.
     */
    private List<Item> interleaveAppsAndAdvertisements() {
        List<Item> interleavedList = new ArrayList<>();
        ListIterator<App> appIt = mApps.listIterator();
        ListIterator<Advertisement> advtIt = mAdvertisements.listIterator();

        while(appIt.hasNext()) {
            int i = 0;
            while(i < mFeaturedOffset && appIt.hasNext()) {
                App app = appIt.next();
                if(app.isFeatured()) {
                    interleavedList.add(app);
                    i++;
                }
            }

            if(advtIt.hasNext()) {
                Advertisement advt = advtIt.next();
                interleavedList.add(advt);
            } else {
                // When the ads run out, a fresh iterator starts from the first ad again, so ads
                // repeat in cycles.
                advtIt = mAdvertisements.listIterator(0);
                Advertisement advt = advtIt.next();
                interleavedList.add(advt);
            }
        }

        return interleavedList;
    }

    /**
     * Ads are interleaved only when there is at least one. With a null or empty ad list, the
     * result holds only the featured apps, in list order.
     */
    public List<Item> getFeaturedItens() {
        List<Item> featuredItens = new ArrayList<Item>();
        if (mAdvertisements != null && !mAdvertisements.isEmpty()) {
            featuredItens = interleaveAppsAndAdvertisements();
        } else if(mApps != null){
            for (App app : mApps) {
                if (app.isFeatured()) {
                    featuredItens.add(app);
                }
            }
        }
        return featuredItens;
    }

    /**
     * A linear search that returns the first app whose package name matches, or null when no app
     * matches.
     */
    public App getApp(String packageName) {
        App app = null;

        for (Iterator<App> i = mApps.iterator(); i.hasNext();) {
            app = i.next();
            if (app.getPackageName().equals(packageName)) {
                return app;
            }
        }
        return null;
    }

    /**
     * Replaces the listener that will get onInitDone() and sends a GET request for the descriptor.
     */
    public void loadAppList(CabInitListener listener) {
        mListener = listener;
        Request<JSONObject> appListRequest = new JsonObjectRequest(Request.Method.GET,
                LIST_OF_APPS_URL, null, this, this);
        mRequestQueue.add(appListRequest);
        // Removing the pending timeout first keeps only one timeout scheduled when this is called
        // again, for example from retry().
        mHandler.removeCallbacks(mTimeoutRunnable);
        mHandler.postDelayed(mTimeoutRunnable, mTimeoutMs);
    }

    private void sortAppListByDate() {
        Collections.sort(mApps, new Comparator<App>() {
            @Override
            public int compare(App app1, App app2) {
                // The arguments are swapped, so the sort is descending and the newest apps come
                // first.
                return app2.getDateAdded().compareTo(app1.getDateAdded());
            }
        });
    }

    public void checkAppsInstalled(Context context) {
        PackageManager packageManager = context.getPackageManager();

        for (App app : mApps) {
            try {
                // Installed status comes from whether PackageManager knows the package name. A
                // NameNotFoundException means the app is not installed.
                packageManager.getPackageInfo(app.getPackageName(), PackageManager.GET_ACTIVITIES);
                app.setInstalled(true);
            } catch (PackageManager.NameNotFoundException e) {
                app.setInstalled(false);
            }
        }
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        Logger.LOGW(getClass().getSimpleName(), "Error downloading apps descriptor "
                + error.toString());
        mHandler.removeCallbacks(mTimeoutRunnable);
        // A failed download falls back to the last descriptor that was saved by a successful
        // response.
        loadFromCache(mListener);
    }

    @Override
    public void onResponse(JSONObject response) {
        mHandler.removeCallbacks(mTimeoutRunnable);
        GsonBuilder gsonBuilder = new GsonBuilder();
        // Dates in the descriptor are parsed as day/month/year, and loadFromCache() and
        // loadJsonFile() use the same format.
        gsonBuilder.setDateFormat("dd/MM/yyyy");
        Gson gson = gsonBuilder.create();

        JsonContainer appsContainer = gson.fromJson(response.toString(), JsonContainer.class);
        extractInfoFromContainer(appsContainer);

        // The listener is cleared after the call, so one request notifies it at most once.
        if (mListener != null) {
            mListener.onInitDone();
            mListener = null;
        }

        // The cache is written after the UI has been notified, so the file write does not delay
        // onInitDone().
        saveJsonToCache(response.toString());
    }

    /**
     * Writes on a new plain thread, and any existing cache content is overwritten. A write failure
     * is only logged.
     */
    private void saveJsonToCache(final String jsonString) {
        new Thread(new Runnable() {

            @Override
            public void run() {
                BufferedWriter buf = null;
                try {
                    buf = new BufferedWriter(
                            new OutputStreamWriter(new FileOutputStream(mJsonCacheFile), "UTF-8"));
                    buf.write(jsonString);
                } catch (IOException e) {
                    Logger.LOGW(CabManager.class.getSimpleName(),
                            "Error saving JSON to cache file " + e.toString());
                } finally {
                    if (buf != null) {
                        try {
                            buf.close();
                        } catch (IOException e) {
                        }
                    }
                }
            }
        }).start();
    }

    public boolean isInitialized() {
        return initialized;
    }

    /**
     * With no cache file, the listener is notified at once and the current lists stay as they are.
     * Otherwise the file is read in doInBackground and parsed in onPostExecute, which runs on the
     * UI thread, so the shared lists are replaced on that thread.
     */
    public void loadFromCache(final CabInitListener listener) {
        Logger.LOGI(getClass().getSimpleName(), "Recovering for app list from cache file.");
        if (!mJsonCacheFile.exists()) {
            Logger.LOGI(getClass().getSimpleName(), "No cache found!");
            listener.onInitDone();
        } else {
            AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {

                StringBuilder jsonStr = new StringBuilder();

                @Override
                protected Void doInBackground(Void... args) {
                    BufferedReader buf = null;
                    try {
                        buf = new BufferedReader(new InputStreamReader(new FileInputStream(
                                mJsonCacheFile), "UTF8"));
                        String str;
                        while ((str = buf.readLine()) != null) {
                            // Lines are joined without their line breaks, which does not change
                            // the meaning of the JSON.
                            jsonStr.append(str);
                        }
                    } catch (IOException e) {
                        Logger.LOGW(getClass().getSimpleName(),
                                "Error reading cache file. + " + e.toString());
                    } finally {
                        if (buf != null) {
                            try {
                                buf.close();
                            } catch (IOException e) {
                            }
                        }
                    }
                    return null;
                }

                @Override
                protected void onPostExecute(Void result) {
                    GsonBuilder gsonBuilder = new GsonBuilder();
                    gsonBuilder.setDateFormat("dd/MM/yyyy");
                    Gson gson = gsonBuilder.create();

                    JsonContainer appsContainer = gson.fromJson(jsonStr.toString(),
                            JsonContainer.class);
                    extractInfoFromContainer(appsContainer);

                    listener.onInitDone();
                }
            };
            task.execute();
        }
    }

    /**
     * Reads the descriptor bundled in the APK assets synchronously on the calling thread, then
     * parses it with the same date format.
     */
    private void loadJsonFile(CabInitListener listener, Context ctx) {
        AssetManager am = ctx.getAssets();
        InputStream is = null;
        BufferedReader bReader = null;
        InputStreamReader iReader = null;
        try {
            is = am.open(JSON_FILENAME);
            StringBuilder response = new StringBuilder();
            String line;
            iReader = new InputStreamReader(is, "UTF8");
            bReader = new BufferedReader(iReader);
            while ((line = bReader.readLine()) != null) {
                response.append(line);
            }

            GsonBuilder gsonBuilder = new GsonBuilder();
            gsonBuilder.setDateFormat("dd/MM/yyyy");
            Gson gson = gsonBuilder.create();

            JsonContainer appsContainer = gson.fromJson(response.toString(), JsonContainer.class);
            extractInfoFromContainer(appsContainer);
            // The listener is notified only when the read succeeds. An IOException skips both the
            // parse and the notification.
            listener.onInitDone();
        } catch (IOException e) {
            // Read failures leave the app list as it was
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e1) {
                }
            }
            if (bReader != null) {
                try {
                    bReader.close();
                } catch (IOException e1) {
                }
            }
            if (iReader != null) {
                try {
                    iReader.close();
                } catch (IOException e1) {
                }
            }
        }

    }

    /**
     * The app list is always replaced. The advertisements and the offset change only when the
     * descriptor has a publicity section, so without one the previous ads stay.
     */
    private void extractInfoFromContainer(JsonContainer container) {
        mApps = container.getApps();
        if(container.getPublicity() != null) {
            mAdvertisements = container.getPublicity().getAdvertisements();
            // The offset comes from the descriptor. If the descriptor omits it, Gson leaves the
            // field at its default of 3.
            mFeaturedOffset = container.getPublicity().getAdvertisementsOffset();
            // Advertisements that do not target this device, or that have expired, are dropped
            // before the list is stored.
            mAdvertisements = removeNonAplicableAdvertisements();
        }
        sortAppListByDate();
    }

    public boolean hasRetriesLeft() {
        return mRetriesLeft > 0;
    }

    /**
     * Each retry adds the base timeout to the wait. Starting from 10000 ms, the three allowed
     * retries wait 20000, 30000 and 40000 ms. shutdown() resets both counters.
     */
    public void retry() {
        if (hasRetriesLeft()) {
            mRetriesLeft--;
            mTimeoutMs += REQUEST_TIMEOUT_TIME_MS;
            loadAppList(mListener);
        }
    }

    private boolean isAdvertisementExpired(Advertisement advt) {
        Calendar currentDate = Calendar.getInstance();
        Calendar advtExpiration = Calendar.getInstance();
        Date advtExpirationDate = advt.getExpirationDate();
        // An advertisement with no expiration date never expires.
        if(advtExpirationDate == null) return false;
        advtExpiration.setTime(advtExpirationDate);

        // Calendar.compareTo returns 1 only when the current time is strictly after the expiration
        // time.
        if(currentDate.compareTo(advtExpiration) == 1) return true;
        return false;
    }

    /**
     * Returns null when there is no advertisement list, and getFeaturedItens() treats that the
     * same as having no ads.
     */
    private List<Advertisement> removeNonAplicableAdvertisements() {
        List<Advertisement> filteredList = null;
        if(mAdvertisements != null) {
            filteredList = new ArrayList<>();
            for(Advertisement advt : mAdvertisements) {
                if(isAdvertisementTarget(advt) && !isAdvertisementExpired(advt)) {
                    filteredList.add(advt);
                }
            }
        }
        return filteredList;
    }

    public List<Advertisement> getmAdvertisements() {
        return mAdvertisements;
    }

}
