/*
 * Base fragment for the app's screens. onCreate turns on the options menu and reads two-pane mode.
 * onResume opens a pending quiz and tracks the screen. The options menu is styled, and the info
 * item shows infoURL. loadTheme applies the theme and then the action bar and background. Earned
 * points are shown as a toast. A user-chosen document target is filled from downloadFileURL in a
 * background task.
 */
package com.obberex.mhc;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.obberex.mhc.data.MhcAppUser;
import com.obberex.mhc.helpers.MhcThemeManager;
import com.obberex.mhc.helpers.MhcUIHelper;
import com.obberex.mhc.helpers.MhcUtils;
import com.obberex.mhcsdk.MhcBaseFragment;
import com.obberex.mhcsdk.tasks.MHCAsyncTask;
import com.obberex.mhcsdk.utils.MhcWebService;

import org.json.JSONObject;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * Base of the app's screens: the SDK base fragment with the app's theme, dialogs and the shared
 * action-bar menu.
 */
public class MhcFragment extends MhcBaseFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // Each subclass needs an arguments bundle, since getArguments() returning null would throw
        // here. Without "two_pane", the mode follows whether the device is a tablet.
        mTwoPane = getArguments().getBoolean("two_pane", MhcUIHelper.isTablet(getActivity()));
    }

    @Override
    public void onResume() {
        super.onResume();
        // a quiz the member chose to take when a video ended (VideoPlayer) opens on the screen it returned to
        String quizID = MhcAppUser.getInstance().getQuizIdToStart();
        // The stored id is cleared before navigating, so a later resume does not open the same
        // quiz again.
        if (!quizID.isEmpty()) {
            MhcAppUser.getInstance().setQuizIdToStart("");
            // A quiz id of "12" gives the link "Quiz/quiz-12".
            MhcUIHelper.navigateLink(getActivity(), "Quiz/quiz-" + quizID, mTwoPane);
        }
        if (screenName != null && !screenName.isEmpty()) {
            MhcUIHelper.trackPage(getActivity(), screenName);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // The info icon is shown only when the screen has a non-empty infoURL.
        menu.findItem(R.id.action_infoContent).setVisible(infoURL != null && !infoURL.isEmpty());
        MhcThemeManager.styleInfoIcon(menu.findItem(R.id.action_infoContent));
        MhcThemeManager.styleMenuItem(menu.findItem(R.id.action_edit), getString(R.string.action_bar_edit));
        MhcThemeManager.styleMenuItem(menu.findItem(R.id.action_cancel), getString(R.string.action_bar_cancel));
        MhcThemeManager.styleMenuItem(menu.findItem(R.id.action_delete), getString(R.string.action_bar_delete));
        MhcThemeManager.styleMenuItem(menu.findItem(R.id.action_submit), getString(R.string.action_bar_submit));
        MhcThemeManager.styleMenuItem(menu.findItem(R.id.action_search), getString(R.string.action_bar_search));
        MhcThemeManager.styleMenuItem(menu.findItem(R.id.action_costs), getString(R.string.action_bar_costs));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_infoContent) {
            MhcUIHelper.showInfoContentDialog(getActivity(), infoURL);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void loadTheme(String pageId) {
        MhcThemeManager.loadTheme(pageId);
        // The theme is loaded even without an activity; only the action bar and background styling
        // need one.
        if (getActivity() == null) {
            return;
        }
        MhcThemeManager.styleActionBar(getActivity().getActionBar(), title);
        // The background is applied to the fragment's parent container, and only once the view is
        // attached.
        if (getView() != null && getView().getParent() != null) {
            MhcThemeManager.styleAppBackground(getActivity(), delegate, (View) getView().getParent());
        }
    }

    @Override
    public void setTitle(String title) {
        super.setTitle(title);
        // With no framework action bar, the title goes through the app's helper instead.
        if (getActivity() != null && getActivity().getActionBar() == null) {
            MhcUIHelper.setActionBarTitle(getActivity(), title);
        }
    }

    @Override
    public void showError() {
        MhcUIHelper.showError(context, errorCode, errorMessage);
    }

    @Override
    public void setUnReportedPoints(JSONObject extraData) {
        super.setUnReportedPoints(extraData);
        MhcUtils.setUnReportedPoints(extraData);
    }

    /** Shows "+N" for points earned since the last report, then the response's extra data. */
    @Override
    public void displayEarnedPoints() {
        // The value is points earned since the last report; 15 is shown as "+15".
        int pointsEarned = MhcAppUser.getInstance().getUnreportedPointChange();
        // No toast when nothing was earned or there is no context. The counter is then left
        // unchanged, but processExtraData still runs.
        if (pointsEarned != 0 && context != null) {
            TextView pointsView = new TextView(context);
            MhcThemeManager.styleAnimatedPointsItem(pointsView);
            pointsView.setText("+" + pointsEarned);
            Toast toast = new Toast(context);
            toast.setView(pointsView);
            toast.show();
            // Reset after showing, so the same points are not shown twice.
            MhcAppUser.getInstance().setUnreportedPointChange(0);
        }
        processExtraData();
    }

    /** Saves the document chosen in createAndSaveDocument into the place the user picked. */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        // Only a confirmed CREATE_FILE result that carries data starts the copy.
        if (requestCode != CREATE_FILE || resultCode != Activity.RESULT_OK || resultData == null) {
            return;
        }
        final Uri target = resultData.getData();
        task = new MHCAsyncTask(context) {
            @Override
            protected Boolean doInBackground(Void... params) {
                // try-with-resources closes both streams even when the copy fails.
                try (InputStream in = MhcWebService.openInputStreamForImageDownload(downloadFileURL);
                     OutputStream out = context.getContentResolver().openOutputStream(target)) {
                    byte[] buffer = new byte[8192];
                    int n;
                    // read returns -1 at the end of the stream. A 20000-byte file is copied as
                    // 8192, 8192 and 3616 bytes.
                    while ((n = in.read(buffer)) > 0) {
                        out.write(buffer, 0, n);
                    }
                    return true;
                } catch (Exception e) {
                    // Any failure, in opening either stream or in copying, flags a download error,
                    // and onPostExecute then shows it.
                    setFileDownloadException();
                    return false;
                }
            }

            @Override
            protected void onPostExecute(Boolean success) {
                super.onPostExecute(success);
                if (!success) {
                    showError();
                }
            }
        };
        task.execute((Void) null);
    }
}
