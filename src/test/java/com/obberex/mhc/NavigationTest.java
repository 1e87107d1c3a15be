/*
 * Follows in-app links through MhcUIHelper.navigateLink from a second member's home screen. A
 * Points link with an item id opens a reward detail with its arguments. A MessageCenter link opens
 * that module. A bare "Store" link is refused in a dialog, and the shown fragment stays in place.
 * shown returns whichever fragment currently fills frame_container.
 */
package com.obberex.mhc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.obberex.mhc.helpers.MhcUIHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** In-app links as the server and the screens give them. */
@RunWith(RobolectricTestRunner.class)
public class NavigationTest {

    private static Fragment shown(FragmentActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.frame_container);
    }

    @Test
    public void linksOpenDetailScreensModulesAndRefuseModulesOutsideTheMenu() throws Exception {
        FragmentActivity home = (FragmentActivity) AppDriver.loginToHome("drew.secure", "Welcome7!");
        AppDriver.waitUntil("the home screen", () -> shown(home) instanceof HomeMenuFragment);

        // The path segment "point-12" becomes the arguments detail_type "PointDetail" and
        // user_item_id "12", as the assertions that follow require.
        MhcUIHelper.navigateLink(home, "com.obberex://Points/point-12", false);
        AppDriver.waitUntil("the point detail", () -> shown(home) instanceof RewardDetailFragment);
        assertEquals("PointDetail", shown(home).getArguments().getString("detail_type"));
        assertEquals("12", shown(home).getArguments().getString("user_item_id"));

        MhcUIHelper.navigateLink(home, "com.obberex://MessageCenter", false);
        AppDriver.waitUntil("the message center", () -> shown(home) instanceof MessageCenterMenuFragment);
        // Two back-stack entries are expected once the detail and the message center have each
        // been opened from home.
        assertEquals(2, home.getSupportFragmentManager().getBackStackEntryCount());

        MhcUIHelper.navigateLink(home, "Store", false);
        AppDriver.waitUntil("the refusal", () -> AppDriver.latestDialog() != null
                && AppDriver.texts(AppDriver.latestDialog().getWindow().getDecorView()).contains("not available"));
        // The refused link leaves the message center in place.
        assertTrue(shown(home) instanceof MessageCenterMenuFragment);
    }
}
