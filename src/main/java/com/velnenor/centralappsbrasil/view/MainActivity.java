/*
 * Shows a grid of apps and a featured-apps gallery, both filled from the CabManager singleton.
 * Tapping an app launches it if installed or opens its store listing; tapping an advertisement
 * opens its URL. onCreate wires the views, adapters and listeners, then either starts CabManager
 * initialization with this activity as callback or calls onInitDone at once. onInitDone fills the
 * adapters, or sends an empty list to the failure path, which also handles CabManager's timeout.
 * Installed state is refreshed on each resume and on a "new app detected" broadcast, and resume
 * also runs the storage-permission request. onDestroy unregisters the receiver, frees image
 * resources and shuts CabManager down.
 */
package com.velnenor.centralappsbrasil.view;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.GridView;

import com.velnenor.centralappsbrasil.R;
import com.velnenor.centralappsbrasil.adapter.AppsAdapter;
import com.velnenor.centralappsbrasil.adapter.AppsAdapter.ViewHolderBase;
import com.velnenor.centralappsbrasil.adapter.FeaturedAppAdapter;
import com.velnenor.centralappsbrasil.model.Advertisement;
import com.velnenor.centralappsbrasil.model.App;
import com.velnenor.centralappsbrasil.model.CabManager;
import com.velnenor.centralappsbrasil.model.CabManager.TimeoutReachedListener;
import com.velnenor.centralappsbrasil.service.NotificationService;
import com.velnenor.centralappsbrasil.utils.GoogleAnalyticsUtils;
import com.velnenor.centralappsbrasil.utils.Logger;
import com.velnenor.centralappsbrasil.utils.PermissionUtils;
import com.velnenor.centralappsbrasil.view.dialog.PermissionDialog;
import com.velnenor.centralappsbrasil.view.dialog.SimpleMessageDialog;

import java.util.HashSet;
import java.util.Set;

/**
 * Implements CabInitListener so CabManager can report the end of initialization through
 * onInitDone.
 */
public class MainActivity extends FragmentActivity implements CabManager.CabInitListener {



    private GridView mGridView;

    /**
     * Auto-scroll for this gallery is started in onResume and updateInstallApp, and cancelled in
     * onPause.
     */
    private EndlessGallery mFeaturedAppsGallery;

    private FeaturedAppAdapter mFeaturedAppAdapter;

    private AppsAdapter mAppsAdapter;

    /**
     * Starts true so the first onResume runs the permission check. It is cleared once a permission
     * result arrives with at least one grant result. It is set back to true after the user is sent
     * to the app settings screen, so the check runs again on the next resume.
     */
    private boolean mCheckingPermission = true;

    /* True from onResume to onPause, the only time auto-scroll may run */
    private boolean mResumed = false;

    /**
     * One listener serves both the grid and the gallery. The package name comes from the holder
     * stored in the clicked view's tag, so the tag type picks the source. A view whose tag is
     * neither holder type is ignored.
     */
    private OnItemClickListener mOnItemClickListener = new OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
            String appPackageName = null;

            Object viewTag = view.getTag();
            if (viewTag instanceof AppsAdapter.ViewHolderBase) {
                appPackageName = ((AppsAdapter.ViewHolderBase) viewTag).packageName;
            } else if (viewTag instanceof FeaturedAppAdapter.ViewHolder) {
                appPackageName = ((FeaturedAppAdapter.ViewHolder) viewTag).packageName;
            } else {
                return;
            }


            // The adapter item decides the branch: an App is launched or shown in the store, and
            // any other item is cast to Advertisement, so an item of another type would throw
            // ClassCastException.
            Object o = adapterView.getItemAtPosition(position);
            if (o instanceof App) {

                // Installed state is read from CabManager's record, which checkAppsInstalled
                // refreshes in onResume, updateInstallApp and onInitDone.
                App selectedApp = CabManager.getInstance().getApp(appPackageName);
                boolean installed = selectedApp.isInstalled();

                if (installed) {
                    try {
                        // getLaunchIntentForPackage returns null for a package with no launchable
                        // activity, so both that case and ActivityNotFoundException end in the
                        // same "not available" message.
                        Intent launchIntent = getPackageManager().getLaunchIntentForPackage(appPackageName);
                        if (launchIntent != null) {
                            startActivity(launchIntent);
                        } else {
                            Logger.LOGW(getClass().getSimpleName(), "Could not launch app for package " + appPackageName);
                            showAppNotAvailableMessage();
                        }
                    } catch (ActivityNotFoundException e) {
                        Logger.LOGW(getClass().getSimpleName(), "Could not launch app for package " + appPackageName + e);
                        showAppNotAvailableMessage();
                    }
                } else {
                    try {
                        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName));
                        startActivity(i);
                    } catch (ActivityNotFoundException e) {
                        showPlayNotAvailableMessage();
                    }
                }
                // The analytics event is sent even when launching or opening the store failed,
                // labelled with the app's title.
                GoogleAnalyticsUtils.sendGoogleAnalyticsEventData("Application",
                        "Click", selectedApp.getTitle());

            } else {
                Advertisement advertisement = (Advertisement) o;
                String url = advertisement.getUrl();

                // An advertisement with a null URL is ignored entirely, and no analytics event is
                // sent for it.
                if (url != null) {

                    try {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        showAppNotAvailableMessage();
                    }
                    GoogleAnalyticsUtils.sendGoogleAnalyticsEventData("Advertisement",
                            "Click", advertisement.getName());
                }
            }

        }
    };

    /**
     * A CabManager timeout is handled the same way as an empty app list: both go through
     * handleAppsListDownloadFail.
     */
    private TimeoutReachedListener mTimeoutListener = new TimeoutReachedListener() {

        @Override
        public void onTimeoutReached() {

            handleAppsListDownloadFail();
        }
    };

    /**
     * Fetched lazily on the first call to hasActiveConnection and reused after that.
     */
    private ConnectivityManager mConnMgr;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);
        setOrientationParameters();
        mGridView = (GridView) findViewById(R.id.content_list_view);
        mGridView.setOnItemClickListener(mOnItemClickListener);

        // The gallery shares the grid's click listener, so featured and grid items launch in the
        // same way.
        mFeaturedAppsGallery = (EndlessGallery) findViewById(R.id.feature_view_pager);
        mFeaturedAppsGallery.setOnItemClickListener(mOnItemClickListener);
        mFeaturedAppAdapter = new FeaturedAppAdapter(this);
        mFeaturedAppsGallery.setAdapter(mFeaturedAppAdapter);


        mAppsAdapter = new AppsAdapter(this);
        mGridView.setAdapter(mAppsAdapter);

        mGridView.setDrawingCacheEnabled(true);

        // If CabManager already reports itself initialized, onInitDone runs synchronously, so the
        // adapters created above are filled without waiting for a callback. That call happens
        // before the timeout listener is set.
        CabManager cabMgr = CabManager.getInstance();
        if (!cabMgr.isInitialized()) {
            cabMgr.init(getApplicationContext(), this);
        } else {
            onInitDone();
        }

        cabMgr.setTimeoutListener(mTimeoutListener);

        // The receiver is registered here and unregistered in onDestroy, so it stays active while
        // the activity is paused. A broadcast during a pause still refreshes installed state, but
        // updateInstallApp restarts auto-scroll only while resumed.
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.velnenor.centralappsbrasil.newappdetected");
        registerReceiver(mReceiver, filter);

        // The service is started only while the flag in private preferences is unset. Once the
        // flag is written true, later launches skip the start.
        SharedPreferences sharedPrefs = getSharedPreferences("SHARED_PREFS", Context.MODE_PRIVATE);
        if (!sharedPrefs.getBoolean("SERVICE_IS_BOOT_STARTED", false)) {
            Intent serviceIntent = new Intent(getApplicationContext(), NotificationService.class);
            getApplicationContext().startService(serviceIntent);
            SharedPreferences.Editor edit = sharedPrefs.edit();
            edit.putBoolean("SERVICE_IS_BOOT_STARTED", true);
            edit.apply();
            Logger.LOGD("notification service started!");
        }
    }


    @TargetApi(Build.VERSION_CODES.M)
    private void checkPermissions() {
        // Runs only on API 23 or higher and only when READ_EXTERNAL_STORAGE is not yet granted.
        // Even then it asks for both read and write together.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            String[] needPermissions = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
            requestNeededPermissionsWithDialog(needPermissions);
        }
    }


    @TargetApi(Build.VERSION_CODES.M)
    private void requestNeededPermissionsWithDialog(final String[] needPermissions) {

        if ((needPermissions != null) && (needPermissions.length > 0)) {
            final int requestCode;
            // Request code 10 means one permission and 20 means several. checkPermissions always
            // passes two, so it gets 20. onRequestPermissionsResult handles both codes the same
            // way.
            if (needPermissions.length == 1) {
                requestCode = 10;
            } else {
                requestCode = 20;
            }

            // When PermissionUtils returns rationale text, the system request is held back until
            // the user presses OK in the rationale dialog. Otherwise the request is issued at
            // once.
            String message = PermissionUtils.getRationaleTextMessage(MainActivity.this, needPermissions);
            if (!TextUtils.isEmpty(message)) {

                showSOMCRationaleDialog(message, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        requestPermissions(needPermissions, requestCode);
                    }
                });
            } else {
                requestPermissions(needPermissions, requestCode);
            }
        }
    }

    @TargetApi(Build.VERSION_CODES.M)
    @Override
    public void onRequestPermissionsResult(final int requestCode,
                                           final String[] permissions, final int[] grantResults) {
        // An empty grantResults array, as returned when the request is interrupted, leaves
        // mCheckingPermission true, so the next onResume asks again.
        if (grantResults.length > 0) {
            mCheckingPermission = false;
        }


        switch (requestCode) {
            case 10:
            case 20:
                Set<String> grantPermissionGrps = null;
                Set<String> deniedPermissionGrps = null;
                // Results are grouped by permission group name in sets, so two denied permissions
                // from the same group produce a single entry in the rationale message. Any denied
                // group leads to the informative dialog.
                for (int i = 0; i < permissions.length; i++) {
                    if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {

                        if (grantPermissionGrps == null) {
                            grantPermissionGrps = new HashSet<String>();
                        }
                        grantPermissionGrps.add(PermissionUtils.getPermissionGroupName(this, permissions[i]));

                    } else if (grantResults[i] == PackageManager.PERMISSION_DENIED) {

                        if (deniedPermissionGrps == null) {
                            deniedPermissionGrps = new HashSet<String>();

                        }
                        deniedPermissionGrps.add(PermissionUtils.getPermissionGroupName(this, permissions[i]));
                    }
                }

                if ((deniedPermissionGrps != null) && (deniedPermissionGrps.size() > 0)) {

                    String rationaleMessage = PermissionUtils.createRationalemessage(this, deniedPermissionGrps);
                    showSOMCInformativeDialog(rationaleMessage);
                }
                break;

            // Request codes other than 10 and 20 are passed on to the superclass.
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The check is skipped while either permission dialog is attached, so a resume never
        // stacks a second permission dialog over one that is already showing.
        if (mCheckingPermission && ((mSOMCRationaleDialog == null) || !mSOMCRationaleDialog.isAdded())
                && (mSOMCInformativeDialog == null || !mSOMCInformativeDialog.isAdded())) {
            checkPermissions();

        }
        // Installed state is refreshed on every resume, because a click may have left this
        // activity for the store or another app.
        CabManager.getInstance().checkAppsInstalled(this);
        mAppsAdapter.notifyDataSetChanged();
        // mResumed is set before auto-scroll starts and is cleared in onPause, so updateInstallApp
        // knows whether a restart is allowed.
        mResumed = true;
        mFeaturedAppsGallery.startAutoScroll();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {

    }

    @Override
    protected void onPause() {
        super.onPause();
        mResumed = false;
        mFeaturedAppsGallery.cancelAutoScroll();
    }

    /**
     * Called from the broadcast receiver. It refreshes installed state and the grid, and restarts
     * the gallery's auto-scroll only between onResume and onPause.
     */
    public void updateInstallApp() {
        CabManager.getInstance().checkAppsInstalled(this);
        mAppsAdapter.notifyDataSetChanged();
        if (mResumed) {
            mFeaturedAppsGallery.startAutoScroll();
        }
    }

    private boolean hasActiveConnection() {

        if (mConnMgr == null) {
            mConnMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        }
        NetworkInfo activeInfo = mConnMgr.getActiveNetworkInfo();

        // Reports a connection only when there is an active network and it reports itself
        // connected. No active network counts as offline.
        return activeInfo != null && activeInfo.isConnected();
    }

    /**
     * Frees image resources of the child views currently attached, then detaches both adapters. It
     * relies on every gallery child holding a CachedImageView with id featured_app_graphic and
     * every grid child's tag being a ViewHolderBase; any other child would throw.
     */
    private void cleanup() {

        for (int i = 0; i < mFeaturedAppsGallery.getChildCount(); ++i) {
            CachedImageView imageView = (CachedImageView) (mFeaturedAppsGallery
                    .getChildAt(i)).findViewById(R.id.featured_app_graphic);
            imageView.freeResources();
        }
        mFeaturedAppsGallery.removeAllViewsInLayout();
        mFeaturedAppsGallery.cleanup();
        mFeaturedAppsGallery.setAdapter(null);

        for (int i = 0; i < mGridView.getChildCount(); ++i) {

            ViewHolderBase holder = (ViewHolderBase) (mGridView.getChildAt(i))
                    .getTag();
            holder.icon.freeResources();
        }
        mGridView.removeAllViewsInLayout();
        mGridView.setAdapter(null);

    }

    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // The action matches the single action added to the filter in onCreate.
            if ("com.velnenor.centralappsbrasil.newappdetected".equals(action)) {
                updateInstallApp();
            }
        }
    };

    @Override
    protected void onDestroy() {
        // The receiver is unregistered before cleanup, so no broadcast can reach updateInstallApp
        // after the gallery and grid have been torn down. CabManager is shut down last.
        unregisterReceiver(mReceiver);
        cleanup();
        CabManager.getInstance().shutdown();
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.activity_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        // Only the legal item is handled here; any other item goes to the superclass, whose result
        // is returned.
        switch (item.getItemId()) {
            case R.id.menu_legal:
                showLegalMessage();
                handled = true;
                break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }

        return handled;
    }

    private void showNoNetworkMessage() {
        // This and the other plain message dialogs pass 0 as the third argument. Only
        // showRetryMessage passes 1, and only it sets button text and click listeners.
        SimpleMessageDialog dialog = new SimpleMessageDialog(
                getString(R.string.AB_NO_NETWORK_TITLE),
                getString(R.string.AB_NO_NETWORK_TEXT),
                0);
        dialog.setDismissListener(new DialogInterface.OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface dialogInterface) {

            }
        });

        dialog.show(getFragmentManager(), null);
    }

    private void showLegalMessage() {

        SimpleMessageDialog dialog = new SimpleMessageDialog(getString(R.string.AB_MENU_LEGAL), getString(R.string.AB_LEGAL_TEXT),
                0);

        dialog.show(getFragmentManager(), null);
    }

    private void showAppNotAvailableMessage() {

        SimpleMessageDialog dialog = new SimpleMessageDialog(
                getString(R.string.AB_APP_NOT_AVAILABLE_TITLE),
                getString(R.string.AB_APP_NOT_AVAILABLE_MSG),
                0);

        dialog.show(getFragmentManager(), null);
    }

    private void showRetryMessage() {

        SimpleMessageDialog dialog = new SimpleMessageDialog(
                getString(R.string.AB_DIALOG_TITLE_TIMEOUT),
                getString(R.string.AB_NO_NETWORK_TEXT),
                1);


        dialog.setPositiveButtonText(getString(R.string.AB_BUTTON_TEXT_RETRY));
        // Retry hands control back to CabManager.retry; the negative button finishes the activity.
        dialog.setPositiveClickListener(new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dlgInterface, int which) {
                CabManager.getInstance().retry();

            }
        });
        dialog.setNegativeClickListener(new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dlgInterface, int which) {
                MainActivity.this.finish();
            }
        });

        dialog.show(getFragmentManager(), null);

    }

    private void showPlayNotAvailableMessage() {
        SimpleMessageDialog dialog = new SimpleMessageDialog(
                getString(R.string.AB_APP_NOT_AVAILABLE_TITLE),
                getString(R.string.AB_PLAY_NOT_AVAILABLE_MSG),
                0);

        dialog.show(getFragmentManager(), null);
    }

    @Override
    public void onInitDone() {

        // The progress container is hidden whatever the outcome, before the result is checked.
        findViewById(R.id.progress_container).setVisibility(View.GONE);

        CabManager cabMgr = CabManager.getInstance();
        // An empty app list is treated as a failed download.
        if (cabMgr.getApps().isEmpty()) {
            handleAppsListDownloadFail();
        } else {
            cabMgr.checkAppsInstalled(getApplicationContext());

            // When onInitDone runs from onCreate, both adapters have already been created there,
            // so both lists are updated.
            if (mFeaturedAppAdapter != null && mAppsAdapter != null) {
                mFeaturedAppAdapter.updateAppsList();
                mAppsAdapter.updateAppsList();
            }
        }

    }

    private void handleAppsListDownloadFail() {
        CabManager cabMgr = CabManager.getInstance();
        // Traced cases: connected with retries left shows the retry dialog; offline shows the
        // no-network message whatever retries remain.
        if (hasActiveConnection() && cabMgr.hasRetriesLeft()) {

            if (cabMgr.hasRetriesLeft()) {
                showRetryMessage();
            } else {
                showNoNetworkMessage();
            }

        } else {
            showNoNetworkMessage();
        }

    }

    public void setOrientationParameters() {
        // The lock comes from a boolean resource, so resource qualifiers decide it per device
        // configuration. When it is false, the requested orientation is left unchanged.
        boolean isPortraitLock = getResources().getBoolean(R.bool.portrait_only);
        if (isPortraitLock) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }


    /**
     * Both dialogs are kept in fields so onResume can check isAdded before starting another
     * permission check.
     */
    private PermissionDialog mSOMCRationaleDialog;
    private PermissionDialog mSOMCInformativeDialog;


    private void showSOMCRationaleDialog(String message, OnClickListener okListener) {
        if (!TextUtils.isEmpty(message)) {
            // PermissionDialog reads these arguments by key, so the key strings must stay exactly
            // as written. Type 1 marks the rationale dialog and type 2 the informative one; a
            // negative button resource of 0 gives this dialog only the OK button.
            Bundle bundle = new Bundle();
            bundle.putString("message", message);
            bundle.putString("message_title",
                    getString(R.string.rationale_title_txt, getString(R.string.AB_APP_NAME)));
            bundle.putString("massage_sub_title",
                    getString(R.string.rationale_sub_title_txt, getString(R.string.AB_APP_NAME)));
            bundle.putInt("pos_btn_str_res", android.R.string.ok);
            bundle.putInt("neg_btn_str_res", 0);
            bundle.putInt("type", 1);


            mSOMCRationaleDialog = new PermissionDialog();
            mSOMCRationaleDialog.setArguments(bundle);
            mSOMCRationaleDialog.setPositiveListener(okListener);
            // The dialog cannot be cancelled, so the only way out is OK, which issues the
            // permission request.
            mSOMCRationaleDialog.setCancelable(false);
            mSOMCRationaleDialog.show(getFragmentManager(), null);
        }
    }

    private void showSOMCInformativeDialog(String message) {
        if (!TextUtils.isEmpty(message)) {
            Bundle bundle = new Bundle();
            bundle.putString("message", message);
            bundle.putString("message_title",
                    getString(R.string.informative_title_txt, getString(R.string.AB_APP_NAME)));
            bundle.putString("massage_sub_title",
                    getString(R.string.informative_sub_title_txt, getString(R.string.AB_APP_NAME)));
            bundle.putInt("pos_btn_str_res", R.string.continue_btn_txt);
            bundle.putInt("neg_btn_str_res", android.R.string.cancel);
            bundle.putInt("type", 2);


            mSOMCInformativeDialog = new PermissionDialog();
            mSOMCInformativeDialog.setArguments(bundle);
            mSOMCInformativeDialog.setCancelable(false);
            // The positive button opens this app's settings screen, dismisses the dialog and sets
            // mCheckingPermission. Returning from settings resumes the activity, so the
            // permissions are checked again.
            mSOMCInformativeDialog.setPositiveListener(new OnClickListener() {

                @Override
                public void onClick(DialogInterface dialogInterface, int which) {
                    Intent settingIntent = PermissionUtils.createSettingAppInfoViewIntent(getPackageName());
                    startActivity(settingIntent);
                    dialogInterface.dismiss();
                    mCheckingPermission = true;
                }
            });
            mSOMCInformativeDialog.show(getFragmentManager(), null);
        }
    }
}
