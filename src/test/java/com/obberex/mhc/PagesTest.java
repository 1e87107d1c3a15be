package com.obberex.mhc;

import static org.junit.Assert.assertTrue;

import androidx.fragment.app.FragmentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PagesTest {

    @Test
    public void aMenuEntryOpensAServerPage() throws Exception {
        FragmentActivity home = AppDriver.openWellnessHub();
        assertTrue(home.getSupportFragmentManager().findFragmentById(R.id.frame_container) instanceof PageLayoutFragment);
        System.out.println(AppDriver.screen(home));
    }
}
