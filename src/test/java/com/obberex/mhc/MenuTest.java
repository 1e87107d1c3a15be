package com.obberex.mhc;

import static com.obberex.mhc.AppDriver.ALEX;
import static com.obberex.mhc.AppDriver.ALEX_PASSWORD;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MenuTest {

    @Test
    public void tappingAMenuEntryOpensItsScreen() throws Exception {
        Activity home = AppDriver.loginToHome(ALEX, ALEX_PASSWORD);
        AppDriver.waitUntil("the home screen", () -> ((PhoneNavigationActivity) home).getSupportFragmentManager().findFragmentById(R.id.frame_container) instanceof HomeMenuFragment);
        ListView menu = home.findViewById(R.id.list_slidermenu);
        menu.performItemClick(null, 2, 2);
        AppDriver.waitUntil("the message list", () -> AppDriver.texts(home.findViewById(R.id.frame_container))
                .contains("Welcome to your health program"));
        assertTrue(((PhoneNavigationActivity) home).getSupportFragmentManager()
                .findFragmentById(R.id.frame_container) instanceof MessageCenterMenuFragment);
    }
}
