/*
 * Checks that openGooglePlayMarket starts an activity whose data is exactly the given store detail
 * URL.
 */
package com.brinedor.util;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GlobalDataTest {

    @Test
    public void storeDetailUrlOpensAsGiven() {
        Application app = RuntimeEnvironment.getApplication();
        String url = "https://play.google.com/store/apps/details?id=com.example.app";

        GlobalData.openGooglePlayMarket(app, url);

        // The shadow captures the started intent instead of launching anything.
        assertEquals(url, shadowOf(app).getNextStartedActivity().getDataString());
    }
}
