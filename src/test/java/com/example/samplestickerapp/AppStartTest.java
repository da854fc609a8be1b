/*
 * Checks that the Robolectric-built StickerStoreApp starts, that a KlipyClient can be created, and
 * that the package's launch intent opens HomeActivity showing the home title.
 */
package com.example.samplestickerapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.TextView;


import com.ixdarex.android.search.klipy.KlipyClient;
import com.wastickerapps.stickerstore.R;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.StandIns;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @BeforeClass
    public static void startStandIns() {
        StandIns.server();
    }

    @Test
    public void appStartsAndLaunchesHome() {
        StickerStoreApp app = (StickerStoreApp) RuntimeEnvironment.getApplication();
        // getInstance must return the very Application Robolectric created, so code that reaches
        // the app through it sees the test's instance.
        assertSame(app, StickerStoreApp.getInstance());
        KlipyClient.getInstance();
        // Startup is expected to have stored 268 under first_app_version_code; 0 is the default
        // when nothing was written.
        assertEquals(268, PreferenceManager.getDefaultSharedPreferences(app).getInt("first_app_version_code", 0));

        // Resolved from the manifest's launcher entry; the component check below confirms it names
        // HomeActivity.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        HomeActivity home = (HomeActivity) Robolectric.buildActivity(HomeActivity.class, launch).setup().get();
        assertEquals(HomeActivity.class.getName(), launch.getComponent().getClassName());
        assertEquals(app.getString(R.string.title_home), ((TextView) home.findViewById(R.id.screen_title)).getText().toString());
    }
}
