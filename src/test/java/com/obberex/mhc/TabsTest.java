/*
 * Opens the wellness hub, goes to the plan overview and checks that its tabs show the plan figures
 * the server sends, switching from Medical to Vision and then to Dental. Content arrives after
 * each tap, so each step waits for a text only that tab has before it reads the screen. The Vision
 * check also requires that Medical's plan name is gone, which shows that the tab's figures
 * replaced the earlier ones.
 */
package com.obberex.mhc;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import androidx.fragment.app.FragmentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TabsTest {

    @Test
    public void tabsShowThePlanFiguresTheServerSends() throws Exception {
        FragmentActivity home = AppDriver.openWellnessHub();
        AppDriver.tap(home, "Plan overview");
        // Medical comes in the page, Dental and Vision through getTabContent/
        AppDriver.waitForText(home, "Gold PPO");
        String medical = AppDriver.screen(home);
        assertTrue(medical, medical.contains("Dental") && medical.contains("Vision")
                && medical.contains("$850 of $1,500 used") && medical.contains("$650 left"));

        AppDriver.tap(home, "Vision");
        AppDriver.waitForText(home, "Clear Vision");
        String vision = AppDriver.screen(home);
        assertTrue(vision, vision.contains("Frame allowance") && vision.contains("$55 left"));
        assertFalse(vision, vision.contains("Gold PPO"));

        AppDriver.tap(home, "Dental");
        AppDriver.waitForText(home, "$1,660 left");
    }
}
