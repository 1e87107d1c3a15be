/*
 * Checks how server pages appear in the app. The Wellness Hub menu entry shows a
 * PageLayoutFragment titled from its page, and links in its HTML that use the app's scheme open
 * other pages in the app. The Programs group shows its pages in a ViewPager with one dot per page,
 * and the action bar title follows the current page. Resource rows that point to a PDF or a web
 * address start a VIEW intent for another app. Each test starts from AppDriver.openWellnessHub.
 */
package com.obberex.mhc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Server pages in the app: from the menu, in a group, and the links they hold. */
@RunWith(RobolectricTestRunner.class)
public class PagesTest {

    @Test
    public void aMenuEntryOpensAServerPageWhoseHtmlLinksStayInTheApp() throws Exception {
        FragmentActivity home = AppDriver.openWellnessHub();
        assertTrue(home.getSupportFragmentManager().findFragmentById(R.id.frame_container) instanceof PageLayoutFragment);
        assertEquals("Wellness Hub", ((AppCompatActivity) home).getSupportActionBar().getTitle());
        WebView html = home.findViewById(R.id.frame_container).findViewById(R.id.element_webView);
        // A link in the app's own scheme opens page-13 in the app, and that page shows "Quick
        // tips:".
        AppDriver.tapLink(html, "com.obberex://PageLayout/page-13");
        AppDriver.waitForText(home, "Quick tips:");
    }

    @Test
    public void aGroupShowsItsPagesInAPagerWithDots() throws Exception {
        FragmentActivity home = AppDriver.openWellnessHub();
        AppDriver.tap(home, "Programs");
        AppDriver.waitForText(home, "Walk 7,500 steps a day");
        assertTrue(home.getSupportFragmentManager().findFragmentById(R.id.frame_container) instanceof PageLayoutGroupFragment);
        ViewPager pager = home.findViewById(R.id.pager);
        assertEquals(2, pager.getAdapter().getCount());
        // One dot per page: two pages give two dots.
        assertEquals(2, ((ViewGroup) home.findViewById(R.id.dots)).getChildCount());
        AppDriver.waitUntil("the first page's title", () -> "Walking Program".equals(((AppCompatActivity) home).getSupportActionBar().getTitle()));
        // Moving the pager to index 1, the second page, changes the action bar title to that
        // page's name.
        pager.setCurrentItem(1);
        AppDriver.waitUntil("the second page's title", () -> "Nutrition Program".equals(((AppCompatActivity) home).getSupportActionBar().getTitle()));
    }

    @Test
    public void webAndPdfLinksOpenOutsideTheApp() throws Exception {
        FragmentActivity home = AppDriver.openWellnessHub();
        AppDriver.tap(home, "Resources");
        AppDriver.waitForText(home, "Sleep better");
        AppDriver.tap(home, "Sleep better");
        // The PDF resource leaves the app as an ACTION_VIEW intent typed application/pdf, whose
        // URL ends in the file's path.
        Intent pdf = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, pdf.getAction());
        assertEquals("application/pdf", pdf.getType());
        assertTrue(pdf.getDataString().endsWith("/content/sleep-guide.pdf"));
        AppDriver.tap(home, "More Results");
        AppDriver.waitForText(home, "Quit tobacco");
        AppDriver.tap(home, "Quit tobacco");
        // The web resource's intent carries the exact address as its data.
        assertEquals(Uri.parse("https://quit.example.org/start"), shadowOf(home).getNextStartedActivity().getData());
    }
}
