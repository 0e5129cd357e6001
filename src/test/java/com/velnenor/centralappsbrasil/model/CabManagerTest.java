/*
 * Tests CabManager on its own, with a fresh singleton for each test. A listener counts
 * notifications; init resets the count, and cache loads write a descriptor file and then wait for
 * the count to rise. The featured list these tests read interleaves featured apps with the
 * advertisements that apply to this device.
 */
package com.velnenor.centralappsbrasil.model;

import static com.velnenor.centralappsbrasil.TestSupport.*;
import static org.junit.Assert.*;

import android.app.Application;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CabManagerTest {

    private static final String ONE_APP = "{\"apps\":[{\"packageName\":\"br.com.exemplo.cache\","
            + "\"title\":\"Da Cache\",\"featured\":true,\"dateAdded\":\"01/01/2016\"}]}";

    private Application app;
    private int notified;
    private final CabManager.CabInitListener listener = () -> notified++;

    @Before
    public void setUp() {
        resetCabManager();
        app = RuntimeEnvironment.getApplication();
    }

    private CabManager init() {
        CabManager cab = CabManager.getInstance();
        cab.init(app, listener);
        // Discards any notification made during init, so each test counts only the calls it
        // triggers.
        notified = 0;
        return cab;
    }

    private static List<String> featured(CabManager cab) {
        List<String> names = new ArrayList<>();
        for (Item item : cab.getFeaturedItens()) {
            // Assumes the featured items are only apps and advertisements.
            names.add(item instanceof App ? item.getTitle() : ((Advertisement) item).getName());
        }
        return names;
    }

    /**
     * Builds one app entry whose package name is the fixed prefix plus the title.
     */
    private static String app(String title, boolean featured, String date) {
        return "{\"packageName\":\"br.com.exemplo." + title + "\",\"title\":\"" + title
                + "\",\"featured\":" + featured + ",\"dateAdded\":\"" + date + "\"}";
    }

    private void loadFromCache(CabManager cab, String descriptor) throws Exception {
        writeCache(descriptor);
        // Reading an existing cache finishes later, so the wait compares against the count taken
        // before the call.
        int before = notified;
        cab.loadFromCache(listener);
        waitFor(() -> notified > before);
    }

    @Test
    public void advertisementForThisDeviceModelIsShown() {
        // With this model set, the last slot holds the advertisement that targets it instead of
        // the one the default model sees.
        ShadowBuild.setModel("GT-I9300");

        assertEquals(List.of("Onibus Agora", "Receitas da Vovo", "Promocao de Verao",
                "Jornal Diario", "Radio Ondas", "Oferta Galaxy"), featured(init()));
    }

    @Test
    public void advertisementsRestartWhenUsedUpAndAreLeftOutWhenNoneApplies() throws Exception {
        CabManager cab = init();
        String apps = "\"apps\":[" + app("f1", true, "05/01/2016") + "," + app("n", false, "04/01/2016")
                + "," + app("f2", true, "03/01/2016") + "," + app("f3", true, "02/01/2016") + ","
                + app("f4", true, "01/01/2016") + "," + app("f5", true, "01/01/2015") + "]";

        loadFromCache(cab, "{" + apps + ",\"publicity\":{\"advertisementsOffset\":2,"
                + "\"advertisements\":[{\"name\":\"A\"},{\"name\":\"B\"}]}}");
        // Only the five featured apps take part. With offset 2 an ad follows every second app and
        // the two ads take turns: f1 f2 A f3 f4 B f5 A, so the list ends on an ad after the last
        // app.
        assertEquals(List.of("f1", "f2", "A", "f3", "f4", "B", "f5", "A"), featured(cab));

        loadFromCache(cab, "{" + apps + ",\"publicity\":{\"advertisementsOffset\":2,"
                + "\"advertisements\":[{\"name\":\"A\",\"expirationDate\":\"01/01/2016\"}]}}");
        // The only ad has expired, so none applies and the featured apps stand alone.
        assertEquals(List.of("f1", "f2", "f3", "f4", "f5"), featured(cab));
    }

    @Test
    public void publicityWithoutOffsetPutsThreeFeaturedAppsBeforeEachAdvertisement() throws Exception {
        CabManager cab = init();

        loadFromCache(cab, "{\"apps\":[" + app("f1", true, "03/01/2016") + "," + app("f2", true, "02/01/2016")
                + "," + app("f3", true, "01/01/2016") + "," + app("f4", true, "01/01/2015")
                + "],\"publicity\":{\"advertisements\":[{\"name\":\"A\"}]}}");

        // No offset means three apps per ad: f1 f2 f3 A, then f4 and a trailing A.
        assertEquals(List.of("f1", "f2", "f3", "A", "f4", "A"), featured(cab));
    }

    @Test
    public void missingCacheTellsListenerAtOnceAndKeepsList() {
        CabManager cab = init();

        // With no cache file the listener is told synchronously, without any wait, and the six
        // bundled apps stay.
        cab.loadFromCache(listener);

        assertEquals(1, notified);
        assertEquals(6, cab.getApps().size());
    }

    @Test
    public void responseIsCachedForALaterFailedRequest() throws Exception {
        CabManager cab = init();
        // A response notifies once and writes the cache in the background, hence the wait on the
        // file.
        cab.onResponse(new JSONObject(ONE_APP));
        assertEquals(1, notified);
        File cache = new File(app.getCacheDir(), CabManager.JSON_FILENAME);
        waitFor(() -> cache.exists() && cache.length() > 0);

        // The next start loads the bundled list; its request fails and the cache is read.
        resetCabManager();
        cab = init();
        cab.loadAppList(listener);
        waitFor(() -> notified == 1);

        assertEquals("Da Cache", cab.getApps().get(0).getTitle());
        // The cached descriptor replaced the bundled list, leaving its single app.
        assertEquals(1, cab.getApps().size());
    }
}
