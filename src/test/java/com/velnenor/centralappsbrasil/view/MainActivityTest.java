/*
 * Drives MainActivity through Robolectric against the bundled catalogue. It covers grid and
 * gallery contents, taps on apps and ads, the gallery's auto-scroll, drag and wrap-around, the
 * legal menu and the storage permission flow. It also covers installed-state refreshes, failed
 * loads with retry and timeout, and cleanup on destroy. Each test starts from a fresh CabManager;
 * helpers open the screen, click grid cells, read the last analytics event and the showing dialog,
 * and fake installed packages. The gallery tests rely on items 250 px apart, one auto-scroll step
 * per 3600 ms advance, and a centre tap opening the centred item.
 */
package com.velnenor.centralappsbrasil.view;

import static com.velnenor.centralappsbrasil.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.velnenor.centralappsbrasil.R;
import com.velnenor.centralappsbrasil.adapter.AppsAdapter;
import com.velnenor.centralappsbrasil.model.Advertisement;
import com.velnenor.centralappsbrasil.model.App;
import com.velnenor.centralappsbrasil.model.CabManager;
import com.velnenor.centralappsbrasil.model.Item;
import com.velnenor.centralappsbrasil.service.NotificationService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * The two permissions the activity requests together; request code 20 belongs to this request.
     */
    private static final String STORAGE[] = {Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE};

    private Application app;
    /**
     * Kept so that later steps can pause, resume or destroy the same activity.
     */
    private ActivityController<MainActivity> controller;

    @Before
    public void setUp() {
        resetCabManager();
        app = RuntimeEnvironment.getApplication();
    }

    private MainActivity start() {
        // setup runs create, start and resume and makes the window visible; idling then runs what
        // those steps posted.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return controller.get();
    }

    private static GridView grid(MainActivity activity) {
        return (GridView) activity.findViewById(R.id.content_list_view);
    }

    private static EndlessGallery gallery(MainActivity activity) {
        return (EndlessGallery) activity.findViewById(R.id.feature_view_pager);
    }

    private static void clickApp(MainActivity activity, int position) {
        GridView grid = grid(activity);
        // Passes the position as the id too, matching AppsAdapter.getItemId; the cell must already
        // be laid out.
        grid.performItemClick(grid.getChildAt(position), position, position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String lastAnalyticsEvent() {
        List<ShadowLog.LogItem> events = ShadowLog.getLogsForTag("GoogleAnalytics");
        // Events are logged as category/action/label under the analytics tag, so the newest entry
        // is the last event.
        return events.isEmpty() ? null : events.get(events.size() - 1).msg;
    }

    private String dialogTitle() {
        AlertDialog dialog = latestDialog();
        // Null when no dialog was shown or the latest one was dismissed.
        return dialog != null && dialog.isShowing() ? shadowOf(dialog).getTitle().toString() : null;
    }

    private void install(String packageName, boolean launchable) {
        PackageManager pm = app.getPackageManager();
        // A launchable package gets a MAIN/LAUNCHER activity, so the package manager can resolve a
        // launch intent for it; otherwise the package exists with nothing to launch.
        if (launchable) {
            ComponentName main = new ComponentName(packageName, packageName + ".Main");
            shadowOf(pm).addActivityIfNotPresent(main);
            IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
            filter.addCategory(Intent.CATEGORY_LAUNCHER);
            shadowOf(pm).addIntentFilterForActivity(main, filter);
        } else {
            PackageInfo info = new PackageInfo();
            info.packageName = packageName;
            shadowOf(pm).installPackage(info);
        }
    }

    /* Waits for a dialog other than the given one to show */
    private void awaitNewDialog(AlertDialog before) throws Exception {
        // Compares by identity with the dialog that was latest before the action.
        waitFor(() -> latestDialog() != before && dialogTitle() != null);
    }

    /* Makes the catalogue empty, as a failed request whose cached descriptor has no apps does */
    private void emptyCatalogue(MainActivity activity) throws Exception {
        AlertDialog before = latestDialog();
        // The activity is passed as the load listener, so it reacts to the empty list with a
        // dialog.
        writeCache("{\"apps\":[]}");
        CabManager.getInstance().loadFromCache(activity);
        awaitNewDialog(before);
    }

    @Test
    public void startShowsCatalogueNewestFirstAndGalleryWithApplicableAds() {
        MainActivity activity = start();

        // Loading is over, so the progress view is gone.
        assertEquals(View.GONE, activity.findViewById(R.id.progress_container).getVisibility());
        GridView grid = grid(activity);
        List<String> cells = new ArrayList<>();
        for (int i = 0; i < grid.getChildCount(); i++) {
            View cell = grid.getChildAt(i);
            cells.add(((TextView) cell.findViewById(R.id.app_title)).getText() + "/"
                    + ((TextView) cell.findViewById(R.id.app_company)).getText());
        }
        // Grid order is newest first, with title/company per cell.
        assertEquals(List.of("Clima Brasil/Tempo Certo", "Onibus Agora/Mobilidade Urbana",
                "Receitas da Vovo/Cozinha Digital", "Jornal Diario/Velnenor Midia",
                "Placar Futebol/Esporte Mobile", "Radio Ondas/Ondas Sonoras"), cells);

        List<String> featured = new ArrayList<>();
        for (int i = 0; i < gallery(activity).getAdapter().getCount(); i++) {
            Item item = (Item) gallery(activity).getAdapter().getItem(i);
            featured.add(item instanceof App ? item.getTitle() : ((Advertisement) item).getName());
        }
        // Offset 2; the expired ad and the one for another device are left out.
        assertEquals(List.of("Onibus Agora", "Receitas da Vovo", "Promocao de Verao",
                "Jornal Diario", "Radio Ondas", "Copa de Apps"), featured);
    }

    @Test
    public void tappingAppNotInstalledOpensItsStorePage() {
        MainActivity activity = start();

        clickApp(activity, 0);

        // The first app is not installed, so its store page is opened with a view intent.
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("market://details?id=br.com.exemplo.clima", opened.getDataString());
        // The click is reported under the Application category, with the app's title as the label.
        assertEquals("Application/Click/Clima Brasil", lastAnalyticsEvent());
    }

    @Test
    public void tappingInstalledAppLaunchesItOrSaysItIsNotAvailable() {
        install("br.com.exemplo.clima", true);
        install("br.com.exemplo.onibus", false);
        shadowOf(app).grantPermissions(STORAGE);
        MainActivity activity = start();

        clickApp(activity, 0);
        // The first app has a launcher activity, so it is started in its own package.
        Intent launched = shadowOf(activity).getNextStartedActivity();
        assertEquals("br.com.exemplo.clima", launched.getPackage());
        assertTrue(launched.hasCategory(Intent.CATEGORY_LAUNCHER));

        clickApp(activity, 1);
        // The second app is installed but has nothing to launch: no activity starts and a
        // not-available dialog shows, yet the click is still reported.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(activity.getString(R.string.AB_APP_NOT_AVAILABLE_TITLE), dialogTitle());
        assertEquals("Application/Click/Onibus Agora", lastAnalyticsEvent());
    }

    // Through an item left of the first one: position -1 wraps to the last item.
    @Test
    public void tappingAdvertisementInGalleryOpensItsUrl() {
        MainActivity activity = start();
        // One auto-scroll step moves the centre to the second item.
        advance(3600);

        // Two items to the right of position 1 lands on -1, which wraps to the sixth and last
        // item, an advertisement.
        drag(gallery(activity), 2 * 250);
        // Lets the snap finish before the tap.
        advance(300);
        drag(gallery(activity), 0);

        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("http://www.example.com/copa", opened.getDataString());
        // Ads are reported under their own category, with their name as the label.
        assertEquals("Advertisement/Click/Copa de Apps", lastAnalyticsEvent());
    }

    private static String tapGalleryCentre(MainActivity activity) {
        drag(gallery(activity), 0);
        // Throws if the tap started nothing, so each call also checks that the centred item
        // responded.
        return shadowOf(activity).getNextStartedActivity().getDataString();
    }

    @Test
    public void galleryAutoScrollsAndSnapsToNearestAfterDrag() {
        MainActivity activity = start();
        // Before any scrolling, the first featured item is centred.
        assertEquals("market://details?id=br.com.exemplo.onibus", tapGalleryCentre(activity));

        advance(3600);
        assertEquals("market://details?id=br.com.exemplo.receitas", tapGalleryCentre(activity));

        advance(300);
        // 150 of the 250 px between two items: the next one is nearer.
        drag(gallery(activity), -150);
        advance(300);
        // The leftward drag past halfway moved the centre from the second item to the third, an
        // advertisement, whose link is opened.
        assertEquals("http://www.example.com/verao", tapGalleryCentre(activity));
    }

    @Test
    public void galleryWrapsToFirstItemAfterLast() {
        MainActivity activity = start();

        // Six periods step through all six gallery items and back to the first; the extra 600 ms
        // leaves time for the last step to settle.
        advance(6 * EndlessGallery.AUTO_SCROLL_PERIOD + 600);

        assertEquals("market://details?id=br.com.exemplo.onibus", tapGalleryCentre(activity));
    }

    @Test
    public void cancelledDragSnapsBackAndAutoScrollResumes() {
        MainActivity activity = start();

        // A cancelled 50 px drag snaps back to the first item, and auto-scroll still moves on one
        // item afterwards.
        drag(gallery(activity), -50, MotionEvent.ACTION_CANCEL);
        advance(3600);

        assertEquals("market://details?id=br.com.exemplo.receitas", tapGalleryCentre(activity));
    }

    @Test
    public void tapAfterSetSelectionOpensTheSelectedItem() {
        MainActivity activity = start();

        gallery(activity).setSelection(0);
        advance(100);

        assertEquals("market://details?id=br.com.exemplo.onibus", tapGalleryCentre(activity));
    }

    @Test
    public void legalMenuShowsLegalText() {
        MainActivity activity = start();

        shadowOf(activity).clickMenuItem(R.id.menu_legal);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(activity.getString(R.string.AB_MENU_LEGAL), dialogTitle());
        assertEquals(activity.getString(R.string.AB_LEGAL_TEXT),
                shadowOf(latestDialog()).getMessage().toString());
    }

    @Test
    public void storagePermissionAskedAfterRationaleAndDenialLeadsToSettings() {
        // A rationale due for the first permission makes the activity explain before asking.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE[0], true);
        MainActivity activity = start();

        // No request yet: the rationale dialog comes first, and its positive button sends the
        // request for both permissions.
        assertNull(shadowOf(activity).getLastRequestedPermission());
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertArrayEquals(STORAGE, shadowOf(activity).getLastRequestedPermission().requestedPermissions);

        // Denying both under code 20 shows a second dialog whose positive button opens this app's
        // details screen in system settings.
        activity.onRequestPermissionsResult(20, STORAGE, new int[] {
                PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        shadowOf(Looper.getMainLooper()).idle();
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:com.velnenor.centralappsbrasil", settings.getDataString());
    }

    @Test
    public void permissionResultShowsSecondDialogOnlyForDenialWithKnownRequestCode() {
        MainActivity activity = start();
        // No rationale is due: the request goes out at once, with no dialog.
        assertEquals(20, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertNull(latestDialog());

        int[] granted = {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED};
        activity.onRequestPermissionsResult(20, STORAGE, granted);
        int[] denied = {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED};
        // A grant under code 20 and a denial under the unknown code 30 both show nothing.
        activity.onRequestPermissionsResult(30, STORAGE, denied);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(latestDialog());

        // A denial under code 10 is a known case and brings the second dialog.
        activity.onRequestPermissionsResult(10, new String[] {STORAGE[0]},
                new int[] {PackageManager.PERMISSION_DENIED});
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(dialogTitle());
    }

    @Test
    public void installedPackageReportedByServiceMarksAppInstalled() {
        start();
        // The activity starts NotificationService; the test builds the service from that intent so
        // its receiver is registered.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(NotificationService.class.getName(), started.getComponent().getClassName());
        Robolectric.buildService(NotificationService.class, started).create().startCommand(0, 1);

        install("br.com.exemplo.radio", true);
        // The service turns this into the in-app new-app broadcast, and the activity marks the app
        // as installed.
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED,
                Uri.parse("package:br.com.exemplo.radio")));
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(CabManager.getInstance().getApp("br.com.exemplo.radio").isInstalled());
    }

    @Test
    public void installedStateRefreshedOnResume() {
        MainActivity activity = start();
        install("br.com.exemplo.clima", true);

        // The package was added without any broadcast, so only the refresh on resume can find it;
        // the first cell then launches the app instead of opening the store.
        controller.pause().resume();
        clickApp(activity, 0);

        assertTrue(shadowOf(activity).getNextStartedActivity().hasCategory(Intent.CATEGORY_LAUNCHER));
    }

    @Test
    public void emptyCatalogueOffersRetryThatFallsBackToCachedDescriptor() throws Exception {
        MainActivity activity = start();
        emptyCatalogue(activity);
        // An empty catalogue while online brings the timeout dialog.
        assertEquals(activity.getString(R.string.AB_DIALOG_TITLE_TIMEOUT), dialogTitle());

        writeCache("{\"apps\":[{\"packageName\":\"br.com.exemplo.cache\",\"title\":\"Da Cache\","
                + "\"company\":\"Cache Ltda\",\"icon\":\"icon_clima.png\",\"dateAdded\":\"01/01/2016\"}]}");
        // The retry's request fails under the test runner, so the load falls back to the
        // descriptor just cached.
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        waitFor(() -> grid(activity).getAdapter().getCount() == 1);
        assertEquals("Da Cache", ((App) grid(activity).getAdapter().getItem(0)).getTitle());
    }

    @Test
    public void failedLoadShowsNoNetworkDialogWhenOfflineOrOutOfRetries() throws Exception {
        MainActivity activity = start();
        String noNetwork = activity.getString(R.string.AB_NO_NETWORK_TITLE);
        ConnectivityManager connectivity =
                (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = connectivity.getActiveNetworkInfo();
        // With no active network, the empty catalogue brings the no-network dialog instead.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        emptyCatalogue(activity);
        assertEquals(noNetwork, dialogTitle());
        latestDialog().dismiss();

        shadowOf(connectivity).setActiveNetworkInfo(online);
        emptyCatalogue(activity);
        // Online, each positive click retries and shows the timeout dialog again until
        // REQUEST_MAX_RETRIES retries are used; then the no-network dialog appears.
        for (int retry = 0; retry < CabManager.REQUEST_MAX_RETRIES; retry++) {
            assertEquals(activity.getString(R.string.AB_DIALOG_TITLE_TIMEOUT), dialogTitle());
            AlertDialog before = latestDialog();
            before.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            awaitNewDialog(before);
        }
        assertEquals(noNetwork, dialogTitle());
    }

    // The request is held in Volley's cache dispatcher while this holds its cache.
    @Test
    public void timeoutCancelsRequestAndOffersRetry() throws Exception {
        MainActivity activity = start();
        CabManager cab = CabManager.getInstance();
        Object volleyCache = ((com.android.volley.RequestQueue) ReflectionHelpers.getField(cab,
                "mRequestQueue")).getCache();

        // Holding this lock stalls the request, so it can neither succeed nor fail while time is
        // advanced.
        synchronized (volleyCache) {
            cab.retry();
            advance(CabManager.REQUEST_TIMEOUT_TIME_MS + 100);
            // One base timeout plus 100 ms is not yet enough; the dialog shows within another base
            // timeout.
            assertNull(dialogTitle());
            advance(CabManager.REQUEST_TIMEOUT_TIME_MS);
            assertEquals(activity.getString(R.string.AB_DIALOG_TITLE_TIMEOUT), dialogTitle());
        }
        // After the lock is released, the stalled request gets time to finish; an empty log under
        // the CabManager tag shows the cancelled request logged nothing.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowLog.getLogsForTag("CabManager").isEmpty());
    }

    @Test
    public void screenLockedToPortrait() {
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, start().getRequestedOrientation());
    }

    @Test
    public void closingScreenFreesImagesUnregistersAndResetsCabManager() {
        MainActivity activity = start();
        List<CachedImageView> images = new ArrayList<>();
        for (int i = 0; i < grid(activity).getChildCount(); i++) {
            // Grid icons come from the holders AppsAdapter keeps in each cell's tag.
            images.add(((AppsAdapter.ViewHolderBase) grid(activity).getChildAt(i).getTag()).icon);
        }
        for (int i = 0; i < gallery(activity).getChildCount(); i++) {
            images.add((CachedImageView) gallery(activity).getChildAt(i)
                    .findViewById(R.id.featured_app_graphic));
        }
        CabManager cab = CabManager.getInstance();
        // Uses up the retries and stretches the timeout, so the reset on destroy can be seen.
        ReflectionHelpers.setField(cab, "mRetriesLeft", 0);
        ReflectionHelpers.setField(cab, "mTimeoutMs", 4 * CabManager.REQUEST_TIMEOUT_TIME_MS);

        controller.pause().stop().destroy();

        // The new-app receiver must be unregistered once the activity is gone.
        assertFalse(shadowOf(app).hasReceiverForIntent(
                new Intent("com.velnenor.centralappsbrasil.newappdetected")));
        for (CachedImageView image : images) {
            assertNull(image.getDrawable());
        }
        assertTrue(cab.hasRetriesLeft());
        assertEquals(CabManager.REQUEST_TIMEOUT_TIME_MS, (int) ReflectionHelpers.getField(cab, "mTimeoutMs"));
        // A fresh start loads the six bundled apps again, so the singleton was reset.
        assertEquals(6, grid(start()).getAdapter().getCount());
    }
}
