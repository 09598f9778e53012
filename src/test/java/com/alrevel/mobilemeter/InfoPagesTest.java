/*
 * Opens the privacy page from the main screen's link and checks the address its WebView was asked
 * to load. It then goes back, opens the trunks screen and its drawer item 2, and checks that
 * TabOptsWebLinkActivity loads the address held in a string resource. Both pages keep their
 * WebView under the id privacy_policy_web_view.
 */
package com.alrevel.mobilemeter;

import android.webkit.WebView;

import com.alrevel.mobilemeter.trunks.LoadTrunksScreen;
import com.alrevel.mobilemeter.trunks.TabOptsWebLinkActivity;
import com.alrevel.standin.AppDriver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static com.alrevel.mobilemeter.UserHand.*;
import static com.alrevel.standin.AppDriver.view;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The privacy page (main menu link) and the TABOpts page (trunks drawer item 2): each WebView is given its page's address. */
@RunWith(RobolectricTestRunner.class)
public class InfoPagesTest {
    @Test
    public void privacyAndTabOptsPagesLoadTheirAddresses() throws Exception {
        MainActivity main = AppDriver.startApp();
        AppDriver.click(main, "trunks_menu_privacy_policy_link");
        AppDriver.run(1000, null);
        assertTrue(AppDriver.top() instanceof PrivacyPolicyActivity);
        // Robolectric's shadow records only the last address passed to the WebView, so this checks
        // what was requested, not what rendered.
        assertEquals("http://www.meter-vendor.example/AppDisclaimer", shadowOf((WebView) view(AppDriver.top(), "privacy_policy_web_view")).getLastLoadedUrl());
        // Returns to the main screen, whose trunks button the next step clicks.
        AppDriver.top().onBackPressed();
        AppDriver.run(1000, null);

        AppDriver.click(AppDriver.top(), "trunks_menu_trunks_button");
        AppDriver.run(2000, null);
        assertTrue(AppDriver.top() instanceof LoadTrunksScreen);
        pick(AppDriver.top(), "load_trunks_menu_drawer_list_view", 2);
        AppDriver.run(1000, null);
        assertTrue(AppDriver.top() instanceof TabOptsWebLinkActivity);
        // Compared with the string resource rather than a literal, so changing the resource keeps
        // the test in step.
        assertEquals(main.getString(com.alrevel.airflowhood.R.string.tab_opts_web_link_url),
                shadowOf((WebView) view(AppDriver.top(), "privacy_policy_web_view")).getLastLoadedUrl());
    }
}
