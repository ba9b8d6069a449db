/*
 * Robolectric tests against a stub backend. They cover a downloaded language file overriding app
 * strings, and place lookups for a city, a "city, country" text and an unknown place. They also
 * cover order-tracker and share checks for known and unknown codes.
 */
package com.brivolio.qibilivraison.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;

import com.brivolio.qibilivraison.R;
import com.brivolio.qibilivraison.ResourceMng;
import com.brivolio.qibilivraison.data.models.ClientModel;
import com.brivolio.qibilivraison.data.models.LanguageModel;
import com.google.android.gms.maps.model.LatLng;

import io.reactivex.Flowable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.backend.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class ApiHandlersTest {

    private Application app;

    @Before
    public void setUp() {
        // Forced code 0 leaves the stub answering normally, whatever an earlier test forced.
        BackendServer.start().setForcedCode(0);
        app = RuntimeEnvironment.getApplication();
    }

    @Test
    public void languagePackFileFeedsResourceStrings() throws Exception {
        ResourceMng resMng = ResourceMng.getInstance(app);
        // Before any language is saved, the selected code reads "NO_L".
        assertEquals("NO_L", resMng.getSelectedLanguageCode());
        LanguageModel french = null;
        // The last entry with code fr is kept. If there is none, french stays null and the next
        // line throws.
        for (LanguageModel language : new LanguageApiHandler().getLanguagePack().blockingFirst()) {
            if (language.getLanguageCode().equals("fr")) {
                french = language;
            }
        }
        String file = new LanguageApiHandler().getSpecificLanguage(french.getLanguageUrl()).blockingFirst().string();
        resMng.saveSelectedLanguage(french.getLanguageCode(), french.getName(), french.getId(), french.getAppVersion(), french.getLanguageUrl());
        resMng.saveLanguage(french.getLanguageCode(), file);

        assertEquals("fr", resMng.getSelectedLanguageCode());
        // The French file supplies the retry text, so getString returns it instead of the app
        // resource.
        assertEquals("Reessayer", resMng.getString(R.string.dialog_retry, "dialog_retry"));
        // Not in the French file: the app's own string
        assertEquals("Exit", resMng.getString(R.string.dialog_exit, "dialog_exit"));
    }

    @Test
    public void locationInfoOfCityCountryAndUnknownAddress() {
        LocationApiHandler handler = new LocationApiHandler();
        LatLng lyon = handler.getLocationInfo("Lyon").blockingFirst();
        // The 1e-9 tolerance means the stub's latitude must match exactly.
        assertEquals(45.764, lyon.latitude, 1e-9);
        // "Lyon, France" first answers the country, then "Lyon" is asked
        assertEquals(lyon, handler.getLocationInfo("Lyon, France").blockingFirst());
        try {
            // An unknown place ends the stream with an IllegalStateException whose message is
            // "Empty", and blockingFirst rethrows it.
            handler.getLocationInfo("Atlantis").blockingFirst();
            fail();
        } catch (IllegalStateException e) {
            assertEquals("Empty", e.getMessage());
        }
    }

    @Test
    public void orderTrackerAndShareCheckKnownAndUnknown() throws Exception {
        ClientModel client = new OrderApiHandler().getOrderTracker("ot-1001").blockingFirst();
        assertEquals("Dupont", client.getLastName());
        assertEquals("69002", client.getAddress().getZipCode());
        // An unknown tracker code must fail with ResponseCode.UNKNOWN.
        assertUnknown(new OrderApiHandler().getOrderTracker("ot-9999"));

        assertTrue(new ShareApiHandler().checkShare("sh42abc").blockingFirst().string().contains("Brasserie du Nord"));
        assertUnknown(new ShareApiHandler().checkShare("nope"));
    }

    /**
     * blockingFirst wraps the ApiErrorThrowable in a RuntimeException, so the error code is read
     * from the cause. A success fails the test.
     */
    private static void assertUnknown(Flowable<?> call) {
        try {
            call.blockingFirst();
            fail();
        } catch (RuntimeException e) {
            assertEquals(ResponseCode.UNKNOWN, ((ApiErrorThrowable) e.getCause()).getError());
        }
    }
}
