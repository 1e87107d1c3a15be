/*
 * Robolectric tests of the community feed cover posts, likes and comments, a comment thread longer
 * than one page, and a new post whose photo comes from camera and crop activities, followed by its
 * deletion. Each test reaches the feed through openCommunity, finds rows by their visible text
 * with row(), and waits with AppDriver.waitUntil for server replies to redraw the RecyclerView.
 * row() sees only children the RecyclerView has laid out, which is why the h800dp qualifier gives
 * a tall screen. Real spinner selection is switched on before each test and cleared after it, so
 * the setting does not carry into other tests in the same JVM.
 */
package com.obberex.mhc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.obberex.mhcsdk.FeedPostFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h800dp")   // a phone of today's height, so the feed shows a few posts at once
public class FeedTest {
    /**
     * Post texts must match the server's posts exactly, because rows are found by text.
     */
    private static final String WALK = "Walked 5 km before work today. Anyone up for a lunchtime walk?";
    private static final String OATS = "Tried the overnight oats recipe from the nutrition program. Recommended.";
    /**
     * A system property Robolectric reads to decide how spinners report selection.
     */
    private static final String SPINNERS = "robolectric.useRealSpinnerSelection";

    /** The sort spinner tells its listener about a selection with the selected view, as Android does. */
    @Before
    public void realSpinners() {
        System.setProperty(SPINNERS, "true");
    }

    @After
    public void legacySpinners() {
        System.clearProperty(SPINNERS);
    }

    /** The stand-in's posts show; a like and a comment reach it, and the page shows them again after it reloads. */
    @Test
    public void postsLikesAndComments() throws Exception {
        FragmentActivity home = openCommunity();
        assertTrue(AppDriver.screen(home).contains(OATS));
        // The walk post starts with 2 likes; one tap should make it 3.
        assertEquals("2", text(row(home, WALK), R.id.likedTxt));
        AppDriver.find(row(home, WALK), "Like").performClick();
        // The count changes only after the server answers the like, so the test polls instead of
        // asserting at once.
        AppDriver.waitUntil("the like", () -> "3".equals(text(row(home, WALK), R.id.likedTxt)));

        AppDriver.find(row(home, WALK), "Comment").performClick();
        // Waiting on both the fragment type and an existing comment ensures the post's comments
        // have loaded, not only the screen.
        AppDriver.waitUntil("the post's comments", () -> current(home) instanceof FeedPostFragment
                && AppDriver.screen(home).contains("Count me in!"));
        EditText comment = home.findViewById(R.id.newComment);
        comment.setText("See you at noon");
        // IME_ACTION_GO sends the comment, as the keyboard's action key would.
        comment.onEditorAction(EditorInfo.IME_ACTION_GO);
        AppDriver.waitUntil("the stand-in's comment", () -> row(home, "See you at noon") != null);
        // The new comment is credited to the logged-in member's name.
        assertEquals("Alex Morgan", text(row(home, "See you at noon"), R.id.commentatorName));

        // Going back reloads the feed, so 3 likes and 2 comments (the existing one plus the new
        // one) show that both changes reached the server.
        home.onBackPressed();
        AppDriver.waitUntil("the reloaded feed", () -> row(home, WALK) != null);
        assertEquals("3", text(row(home, WALK), R.id.likedTxt));
        assertEquals("2 Comments", text(row(home, WALK), R.id.numberComments));

        // a conversation longer than the stand-in's page of 10: scrolling loads the 11th after the ones shown
        AppDriver.find(row(home, OATS), "Comment").performClick();
        AppDriver.waitUntil("the oats post's comments", () -> current(home) instanceof FeedPostFragment);
        // Eleven notes, one more than a page of 10; each is waited for before the next one is
        // sent, so they arrive in order.
        for (int n = 1; n <= 11; n++) {
            String note = "Oats note " + n;
            EditText field = home.findViewById(R.id.newComment);
            field.setText(note);
            field.onEditorAction(EditorInfo.IME_ACTION_GO);
            AppDriver.waitUntil(note, () -> row(home, note) != null);
        }
        home.onBackPressed();
        AppDriver.waitUntil("the reloaded feed", () -> row(home, OATS) != null);
        AppDriver.find(row(home, OATS), "Comment").performClick();
        // Every poll scrolls to the last item, which makes the list bind its end and ask for the
        // next page; note 11 appears only once that page has loaded.
        AppDriver.waitUntil("the later comment loaded", () -> {
            RecyclerView list = home.findViewById(R.id.feedItemsRecyclerView);
            list.scrollToPosition(list.getAdapter().getItemCount() - 1);
            return current(home) instanceof FeedPostFragment && row(home, "Oats note 11") != null;
        });
        RecyclerView list = home.findViewById(R.id.feedItemsRecyclerView);
        // Notes 10 and 11 as the last two laid-out children show that the later page is appended
        // after the earlier one, in order.
        assertNotNull(AppDriver.find(list.getChildAt(list.getChildCount() - 2), "Oats note 10"));
        assertNotNull(AppDriver.find(list.getChildAt(list.getChildCount() - 1), "Oats note 11"));
    }

    /** A post with a photo taken through the bottom sheet shows with the stand-in's photo; deleting it removes it. */
    @Test
    public void aNewPostWithAPhotoAndItsDeletion() throws Exception {
        FragmentActivity home = openCommunity();
        // Granting these permissions up front keeps the app from stopping to ask for them.
        shadowOf(home.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Registers an activity that accepts ACTION_IMAGE_CAPTURE with the default category, so
        // the app's capture intent resolves on the shadow package manager.
        ComponentName camera = new ComponentName("com.example.camera", "com.example.camera.Capture");
        shadowOf(home.getPackageManager()).addActivityIfNotPresent(camera);
        IntentFilter capturing = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
        capturing.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(home.getPackageManager()).addIntentFilterForActivity(camera, capturing);

        AppDriver.tap(home, "Share something with the community");
        AppDriver.waitUntil("the new post sheet", () -> sheet() != null);
        ((EditText) sheet().findViewById(R.id.postContent)).setText("Our team after the 10k run");
        sheet().findViewById(R.id.btnAddImage).performClick();

        // started() waits until the app launches the capture activity for a result.
        IntentForResult capture = started(home);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.getAction());
        Uri taken = capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);   // the app's file provider maps it into its pictures
        // Writes a 64x48 PNG at the capture's output name inside the app's pictures folder, where
        // the camera's photo would be.
        try (OutputStream out = new FileOutputStream(new File(home.getExternalFilesDir(Environment.DIRECTORY_PICTURES), taken.getLastPathSegment()))) {
            Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // A camera given EXTRA_OUTPUT returns RESULT_OK with an empty intent, because the photo is
        // in the file.
        shadowOf(home).receiveResult(capture.intent, Activity.RESULT_OK, new Intent());
        // After the capture, the app launches a crop activity; its result carries a 40x30 bitmap
        // under "data".
        IntentForResult crop = started(home);
        shadowOf(home).receiveResult(crop.intent, Activity.RESULT_OK,
                new Intent().putExtra("data", Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888)));
        AppDriver.waitUntil("the photo's preview", () -> sheet().findViewById(R.id.previewImage).getVisibility() == View.VISIBLE);
        AppDriver.tap(home, "Post");

        AppDriver.waitUntil("the new post", () -> row(home, "Our team after the 10k run") != null);
        ImageView photo = row(home, "Our team after the 10k run").findViewById(R.id.postImage);
        AppDriver.waitUntil("the photo from the stand-in", () -> photo.getDrawable() instanceof BitmapDrawable);
        // A width of 40 (not the capture's 64) shows that the posted photo is the cropped bitmap,
        // as it came back from the server.
        assertEquals(40, ((BitmapDrawable) photo.getDrawable()).getBitmap().getWidth());

        row(home, "Our team after the 10k run").findViewById(R.id.deletePost).performClick();
        AppDriver.tap(home, "Delete");
        // The deleted post is replaced in place by this notice.
        AppDriver.waitForText(home, "This post was deleted.");
        assertFalse(AppDriver.screen(home).contains("Our team after the 10k run"));
        ((Spinner) home.findViewById(R.id.spinner)).setSelection(1);
        AppDriver.waitUntil("the feed by trend", () -> row(home, WALK) != null && !AppDriver.screen(home).contains("This post was deleted."));
        // After the reload the post is gone, not merely hidden.
        assertNull(row(home, "Our team after the 10k run"));
    }

    /**
     * Logs in to the wellness hub, opens Community, and returns once the walk post is on screen.
     */
    private static FragmentActivity openCommunity() throws Exception {
        FragmentActivity home = AppDriver.openWellnessHub();
        AppDriver.tap(home, "Community");
        AppDriver.waitUntil("the community feed", () -> row(home, WALK) != null);
        return home;
    }

    /** The feed row that shows this text, or null. */
    private static View row(Activity activity, String text) {
        RecyclerView list = activity.findViewById(R.id.feedItemsRecyclerView);
        // A null list (the feed is not shown) or a text that is only in rows not laid out both
        // give null.
        for (int i = 0; list != null && i < list.getChildCount(); i++) {
            if (AppDriver.find(list.getChildAt(i), text) != null) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    private static String text(View row, int id) {
        // The row must contain a TextView with this id; otherwise the cast or the call fails.
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static Object current(FragmentActivity activity) {
        // The fragment in frame_container, used to tell the feed from a post's comment screen.
        return activity.getSupportFragmentManager().findFragmentById(R.id.frame_container);
    }

    private static Dialog sheet() {
        Dialog dialog = AppDriver.latestDialog();
        // The latest dialog counts as the new post sheet only if it holds postContent; any other
        // dialog gives null.
        return dialog != null && dialog.findViewById(R.id.postContent) != null ? dialog : null;
    }

    /** The next activity the app starts for a result (the camera, the crop). */
    private static IntentForResult started(Activity activity) throws InterruptedException {
        // A one-element array lets the lambda hand its result back out.
        IntentForResult[] next = new IntentForResult[1];
        AppDriver.waitUntil("an activity started for a result", () -> {
            IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
            // getNextStartedActivityForResult also returns plain starts, recorded with a negative
            // request code; those are dropped and polling continues until a real for-result start
            // appears.
            next[0] = started != null && started.requestCode < 0 ? null : started;
            return next[0] != null;
        });
        return next[0];
    }
}
