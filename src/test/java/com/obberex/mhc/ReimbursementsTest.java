/*
 * Drives the Reimbursements screen end to end against the server: plan-year selection, period rows
 * under Available, the upload and edit form dialog, receipts from the camera, the gallery and
 * reuse, deletion, and History. open logs in and opens the screen from the menu. fillForm and
 * upload walk the form dialog, which form recognises by its amount field. grantPermissions and
 * started answer the activities the app starts for a result. row, popups and receiptImage read the
 * period list and the popup windows. The Before and After pair turns on real spinner selection for
 * each test and clears the system property again afterwards.
 */
package com.obberex.mhc;

import static com.obberex.mhc.AppDriver.ALEX;
import static com.obberex.mhc.AppDriver.ALEX_PASSWORD;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.obberex.mhc.widgets.TabBar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ReimbursementsTest {
    private static final String SPINNERS = "robolectric.useRealSpinnerSelection";

    /** The plan-year and program spinners tell their listeners about a selection with the selected view, as Android does. */
    @Before
    public void realSpinners() {
        // Set before each test builds its activity, so the selections made through setSelection
        // reach the listeners along with the selected view.
        System.setProperty(SPINNERS, "true");
    }

    @After
    public void legacySpinners() {
        // Clearing the property keeps the setting from leaking into other test classes run in the
        // same JVM.
        System.clearProperty(SPINNERS);
    }

    /**
     * The tabs show the stand-in's plan years; a period submitted in the plan year picked leaves Available and shows
     * in that year's History, with the receipt's period and image; the upload help shows in its popup.
     */
    @Test
    public void aPeriodSubmittedForAPlanYearShowsInTheTabs() throws Exception {
        FragmentActivity home = open();
        // The screen text has one view per line, so the current plan year's dates are followed on
        // the next line by its dollar amount.
        assertTrue(AppDriver.screen(home).contains("Plan Year\n01/01/2026 - 12/31/2026\n$"));
        home.findViewById(R.id.helpIconView).performClick();
        // The help opens in a popup window, so its text is read from the popup roots and not from
        // the activity's views.
        assertTrue(popups().contains("Upload a receipt for this period."));

        ((Spinner) home.findViewById(R.id.spinner)).setSelection(1);
        AppDriver.waitForText(home, "$170\n$130 Remaining");
        AppDriver.tap(home, "Available");
        AppDriver.waitForText(home, "07/01/25-12/31/25\n$50 of $150");
        // Scoping the tap to the row that holds yoga_fall.jpg hits that row's Edit button and not
        // another row's.
        AppDriver.tap(row(home, "yoga_fall.jpg"), "Edit");
        AppDriver.waitUntil("the edit form", () -> form() != null);
        ((EditText) form().findViewById(R.id.amount_inputView)).setText("60");
        upload(home);
        AppDriver.waitForText(home, "07/01/25-12/31/25\n$60 of $150");   // the reload keeps the plan year
        AppDriver.tap(row(home, "07/01/25-12/31/25"), "Submit");

        // The submitted period leaves Available while the header still shows the 2025 plan year.
        AppDriver.waitUntil("the period submitted", () -> AppDriver.screen(home).contains("01/01/2025 - 12/31/2025")
                && row(home, "07/01/25-12/31/25") == null);
        assertEquals("Available", ((TabBar) home.findViewById(R.id.tabBarView)).getSelectedTab().getText().toString());
        AppDriver.tap(home, "History");
        AppDriver.waitForText(home, "yoga_fall.jpg");
        assertTrue(AppDriver.texts(row(home, "yoga_fall.jpg")).contains("Fitness Classes\n$60\nSubmitted for review"));
        // The height comes from the image the server returns for this receipt.
        assertEquals(16, receiptImage(home, "yoga_fall.jpg").getHeight());

        AppDriver.tap(row(home, "gym_spring.jpg"), "View");
        AppDriver.waitForText(home, "Period: 01/01/2025 to 06/30/2025");
    }

    /** A receipt photographed with the camera and one picked from the gallery reach the stand-in and show in History. */
    @Test
    public void receiptsByCameraAndFromTheGalleryReachTheStandIn() throws Exception {
        FragmentActivity home = open();
        // Declaring the camera feature and a back-facing camera at index 0 lets the app offer and
        // open the camera.
        shadowOf(home.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, back);
        AppDriver.tap(home, "Available");
        AppDriver.waitForText(home, "10/01/26-12/31/26\n$0 of $100");

        // Program index 1, an amount of 40 and a receipt date of 5 October 2026.
        fillForm(home, "10/01/26-12/31/26", 1, "40", 10, 5);
        AppDriver.tap(home, "Take Picture");
        grantPermissions(home);
        AppDriver.waitUntil("the camera", () -> camera(home) != null);
        CameraPhotoHandler handler = camera(home);
        // Tapping inside the camera dialog's decor view presses its own Take Picture button, not
        // the form's button with the same label.
        AppDriver.tap(handler.getDialog().getWindow().getDecorView(), "Take Picture");
        // The handler keeps its camera in a private field, read here by reflection so its shadow
        // can confirm that autofocus was requested.
        Camera camera = ReflectionHelpers.getField(handler, "cameraObject");
        assertTrue(shadowOf(camera).hasRequestedAutoFocus());
        // Calling onPictureTaken directly hands the handler a 64 by 48 JPEG.
        handler.onPictureTaken(photo(64, 48, Bitmap.CompressFormat.JPEG), camera);   // the camera hands over its JPEG
        AppDriver.waitUntil("the photo's name", () -> text(form(), R.id.filename_view).startsWith("Picture_"));
        // The generated name is kept so the photo can be found again in History.
        String photoName = text(form(), R.id.filename_view);
        upload(home);
        // 0 plus 40 gives $40 of $100.
        AppDriver.waitForText(home, "10/01/26-12/31/26\n$40 of $100");

        fillForm(home, "10/01/26-12/31/26", 2, "25", 11, 2);
        // The PNG is written to the cache directory so that a file URI can be returned as the
        // gallery's result.
        File picked = new File(home.getCacheDir(), "class_pass.png");
        try (OutputStream out = new FileOutputStream(picked)) {
            out.write(photo(30, 20, Bitmap.CompressFormat.PNG));
        }
        AppDriver.tap(home, "Choose from Gallery");
        grantPermissions(home);
        IntentForResult pick = started(home);
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, pick.intent.getData());
        // Answering the gallery intent with RESULT_OK and the file URI completes the pick.
        shadowOf(home).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        AppDriver.waitUntil("the picked file's name", () -> text(form(), R.id.filename_view).equals("class_pass.png"));
        upload(home);
        // 40 plus 25 gives $65 of $100.
        AppDriver.waitForText(home, "10/01/26-12/31/26\n$65 of $100");

        AppDriver.tap(row(home, "10/01/26-12/31/26"), "Submit");
        // After the submit, the 10/01/26 row is gone and the earlier 07/01/26 period is still
        // listed.
        AppDriver.waitUntil("the period submitted", () -> row(home, "07/01/26-09/30/26") != null && row(home, "10/01/26-12/31/26") == null);
        AppDriver.tap(home, "History");
        AppDriver.waitForText(home, "class_pass.png");
        // The widths match the images written earlier: 64 for the camera photo and 30 for the
        // picked PNG.
        assertEquals(64, receiptImage(home, photoName).getWidth());
        assertEquals(30, receiptImage(home, "class_pass.png").getWidth());
    }

    /** A receipt that reuses an earlier receipt's image joins the period; deleting it takes it out again. */
    @Test
    public void aReusedReceiptAndADeletedOneChangeTheList() throws Exception {
        FragmentActivity home = open();
        AppDriver.tap(home, "Available");
        AppDriver.waitForText(home, "07/01/26-09/30/26\n$30 of $100");

        // Program index 2, an amount of 20 and a date of 12 August 2026; the period goes from 30
        // to 50.
        fillForm(home, "07/01/26-09/30/26", 2, "20", 8, 12);
        AppDriver.tap(home, "Reuse Receipt");
        AppDriver.waitForText(home, "gym_q1.jpg");
        AppDriver.tap(home, "gym_q1.jpg");
        AppDriver.tap(home, "Done");
        AppDriver.waitUntil("the reused file's name", () -> text(form(), R.id.filename_view).equals("gym_q1.jpg"));
        upload(home);
        AppDriver.waitForText(home, "07/01/26-09/30/26\n$50 of $100");
        assertTrue(AppDriver.texts(row(home, "gym_q1.jpg")).contains("Fitness Classes\n$20\nUploaded"));
        // The reused image keeps the width of the server's gym_q1.jpg, here 12.
        assertEquals(12, receiptImage(home, "gym_q1.jpg").getWidth());

        AppDriver.tap(row(home, "gym_q1.jpg"), "Delete");
        // Accept confirms the deletion, and the total falls back from 50 to 30.
        AppDriver.tap(home, "Accept");
        AppDriver.waitForText(home, "07/01/26-09/30/26\n$30 of $100");
        assertNull(row(home, "gym_q1.jpg"));
        assertTrue(AppDriver.screen(home).contains("spin_class.jpg"));
    }

    /** The upload form refuses an amount above what the stand-in says the period has left, one that is no number, and a missing program. */
    @Test
    public void theUploadFormShowsItsOwnMistakes() throws Exception {
        FragmentActivity home = open();
        AppDriver.tap(home, "Available");
        AppDriver.waitForText(home, "07/01/26-09/30/26\n$30 of $100");
        AppDriver.tap(row(home, "07/01/26-09/30/26"), "Upload Receipt");
        AppDriver.waitUntil("the upload form", () -> form() != null);
        EditText amount = form().findViewById(R.id.amount_inputView);
        // The limit of 70 is the period's 100 minus the 30 already used, shown as a decimal.
        assertEquals("Amount (Max $70.0)", amount.getHint().toString());
        amount.setText("80");
        AppDriver.tap(home, "Done");
        assertEquals("Maximum of $70.0 is allowed.", String.valueOf(amount.getError()));
        // A lone dot is not a number, and it gets the same message as an amount of zero or less.
        amount.setText(".");
        AppDriver.tap(home, "Done");
        assertEquals("The amount must be greater than zero.", String.valueOf(amount.getError()));
        // No program was picked in this test, and the form shows its program selector.
        assertEquals(View.VISIBLE, form().findViewById(R.id.selectProgram_view).getVisibility());
    }

    private static FragmentActivity open() throws Exception {
        FragmentActivity home = (FragmentActivity) AppDriver.loginToHome(ALEX, ALEX_PASSWORD);
        AppDriver.tapMenu(home, "Reimbursements");
        AppDriver.waitForText(home, "Remaining");
        return home;
    }

    /** Opens the upload form of the period and fills in the program, the amount and the receipt's date (this year). */
    private static void fillForm(FragmentActivity home, String period, int program, String amount, int month, int day) throws Exception {
        AppDriver.tap(row(home, period), "Upload Receipt");
        AppDriver.waitUntil("the upload form", () -> form() != null);
        ((Spinner) form().findViewById(R.id.spinner)).setSelection(program);
        ((EditText) form().findViewById(R.id.amount_inputView)).setText(amount);
        // The date field opens a DatePickerDialog, which latestDialog picks up right after the
        // click.
        form().findViewById(R.id.fromDate_view).performClick();
        DatePickerDialog picker = (DatePickerDialog) AppDriver.latestDialog();
        // updateDate takes a zero-based month, so month 10 is passed as 9, October.
        picker.updateDate(2026, month - 1, day);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /** Sends the form and closes the stand-in's confirmation. */
    private static void upload(FragmentActivity home) throws Exception {
        AppDriver.tap(home, "Done");
        AppDriver.waitForText(home, "Your receipt was uploaded.");
        // The upper-case DONE is the confirmation's button, distinct from the form's own "Done".
        AppDriver.tap(home, "DONE");
        AppDriver.waitUntil("the form closed", () -> form() == null);
    }

    /** The member allows what the app asks for. */
    private static void grantPermissions(Activity activity) throws Exception {
        IntentForResult request = started(activity);
        // The request intent lists the permissions the app asked for under
        // EXTRA_REQUEST_PERMISSIONS_NAMES.
        String[] asked = request.intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        shadowOf(activity.getApplication()).grantPermissions(asked);
        // A new int array is all zeros, which is PERMISSION_GRANTED, so every name asked for is
        // answered as granted.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, asked)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[asked.length]));
    }

    /** The next activity the app starts for a result (the permission request, the gallery). */
    private static IntentForResult started(Activity activity) throws InterruptedException {
        // A one-element array lets the lambda hand out the intent it found;
        // getNextStartedActivityForResult consumes it, so it is kept from that single call.
        IntentForResult[] next = new IntentForResult[1];
        AppDriver.waitUntil("an activity started for a result", () -> {
            next[0] = shadowOf(activity).getNextStartedActivityForResult();
            return next[0] != null;
        });
        return next[0];
    }

    private static byte[] photo(int width, int height, Bitmap.CompressFormat format) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // A blank bitmap compressed at quality 90: only its dimensions matter to the later width
        // and height checks.
        Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(format, 90, out);
        return out.toByteArray();
    }

    /** The period or receipt row of the shown tab that holds this text, or null. */
    private static View row(Activity activity, String text) {
        ViewGroup list = activity.findViewById(R.id.reimbursements_LayoutView);
        // A missing list gives null; only direct children are searched, so the row returned is the
        // child that contains the text.
        for (int i = 0; list != null && i < list.getChildCount(); i++) {
            if (AppDriver.find(list.getChildAt(i), text) != null) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    /** The upload or edit form, when it shows. */
    private static Dialog form() {
        // Dialogs already dismissed are skipped, and the amount field tells the upload or edit
        // form apart from other dialogs.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing() && dialog.findViewById(R.id.amount_inputView) != null) {
                return dialog;
            }
        }
        return null;
    }

    private static CameraPhotoHandler camera(Activity activity) {
        // The camera handler is a framework android.app.Fragment, so it is looked up through
        // getFragmentManager; a non-null dialog means its camera view is up.
        for (Fragment f : activity.getFragmentManager().getFragments()) {
            if (f instanceof CameraPhotoHandler && ((CameraPhotoHandler) f).getDialog() != null) {
                return (CameraPhotoHandler) f;
            }
        }
        return null;
    }

    private static String text(Dialog dialog, int id) {
        // A null dialog gives "", so waits using startsWith or equals can run safely before the
        // form shows.
        return dialog == null ? "" : String.valueOf(((TextView) dialog.findViewById(id)).getText());
    }

    /** Taps the receipt's file name and waits for its image from the stand-in in the popup. */
    private static Bitmap receiptImage(Activity activity, String fileName) throws InterruptedException {
        // Counting the popups first lets the wait detect a new one; the last popup is taken as the
        // newest.
        int before = popupImages().length;
        AppDriver.tap(row(activity, fileName), fileName);
        AppDriver.waitUntil("the receipt's image", () -> popupImages().length > before
                && popupImages()[popupImages().length - 1].getDrawable() instanceof BitmapDrawable);
        return ((BitmapDrawable) popupImages()[popupImages().length - 1].getDrawable()).getBitmap();
    }

    private static ImageView[] popupImages() {
        List<ImageView> images = new ArrayList<>();
        for (View root : popupRoots()) {
            // A popup counts as an image popup when its first child is an ImageView.
            if (root instanceof ViewGroup && ((ViewGroup) root).getChildAt(0) instanceof ImageView) {
                images.add((ImageView) ((ViewGroup) root).getChildAt(0));
            }
        }
        return images.toArray(new ImageView[0]);
    }

    /** The texts of the popup windows that show. */
    private static String popups() {
        StringBuilder out = new StringBuilder();
        for (View root : popupRoots()) {
            out.append(AppDriver.texts(root));
        }
        return out.toString();
    }

    private static List<View> popupRoots() {
        List<View> roots = new ArrayList<>();
        WindowManagerGlobal windows = WindowManagerGlobal.getInstance();
        for (String name : windows.getViewRootNames()) {
            View root = windows.getRootView(name);
            // Popup windows are found by their root view's class name containing PopupDecorView.
            if (root.getClass().getName().contains("PopupDecorView")) {
                roots.add(root);
            }
        }
        return roots;
    }
}
