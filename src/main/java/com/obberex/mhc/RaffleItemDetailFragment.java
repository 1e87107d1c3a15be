/*
 * Shows the detail page for one of the user's raffle entries. onCreateView inflates the layout and
 * reads the entry id from the "user_item_id" argument. onActivityCreated then starts
 * RaffleItemDetailTask, which fetches "getUserRaffleDetail" off the UI thread and stores the
 * response in the data, entry and prize fields. Its onPostExecute renders the name, description
 * and image, then shows one of two views: an active view with entry counts and a deadline
 * countdown, or a result view with a won or lost banner and an optional reward link. The countdown
 * timer is held in a field so that onDestroyView can cancel it.
 */
package com.obberex.mhc;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.obberex.mhc.helpers.MhcThemeManager;
import com.obberex.mhc.helpers.MhcUIHelper;
import com.obberex.mhc.helpers.MhcUtils;
import com.obberex.mhcsdk.NameValuePair;
import com.obberex.mhcsdk.tasks.FetchServerSideImage;
import com.obberex.mhcsdk.tasks.MHCAsyncTask;
import com.obberex.mhcsdk.utils.Theme;
import com.obberex.mhcsdk.widgets.AspectRatioImageView;
import com.obberex.mhcsdk.widgets.Icon;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONObject;

public class RaffleItemDetailFragment extends MhcFragment {
    private final static String TAG = "RaffleItemDetailFragment";
    /**
     * Filled by the background task's doInBackground and read on the UI thread in onPostExecute
     * and displayActiveRaffleView.
     */
    JSONObject data; //Data from server
    String itemID;
    /**
     * After a successful load, entry is never null because it falls back to an empty object. prize
     * stays null when the response has none, and that null is what marks a lost raffle.
     */
    JSONObject entry, prize;
    String itemName;

    private View rootView;
    int quantity = 1;
    float amount = (float) 1.00, price = (float) 1.00, totalCost = 0;
    String inputPrompt;
    float balance = 0;
    float remainingBalance = 0;
    String userInput;
    String currencyPrefix = "";
    /**
     * Holds the deadline countdown so that it can be cancelled when the view is destroyed; it
     * stays null when no countdown is running.
     */
    CountDownTimer timer;
    boolean userCanEnterAmount = false;

    public RaffleItemDetailFragment(){

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        String title = getResources().getString(R.string.raffle_details);
        setTitle(title);
        // The page id is later passed both to the detail API call and to loadTheme, so it must be
        // set before the task runs.
        setPageId("105"); //Raffle detail
        rootView = inflater.inflate(R.layout.raffle_detail_layout, parent, false);

        // The fragment must be given arguments. If the key is absent, itemID stays null and is
        // still sent as the request's "id".
        if (getArguments().containsKey("user_item_id")) {
            itemID = getArguments().getString("user_item_id");
        }
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The task is started here rather than in onCreateView so that rootView already exists
        // when onPostExecute looks up views in it.
        task = new RaffleItemDetailTask(context);
        task.execute((Void) null);
    }

    @Override
    public void onDestroyView() {
        // Cancelling stops onFinish from calling _displayDeadlineEndedView on a view hierarchy
        // that is being torn down.
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        super.onDestroyView();
    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater){
        super.onCreateOptionsMenu(menu, inflater);
        // Hides the info action that the superclass menu provides; this assumes that menu contains
        // action_infoContent.
        MenuItem infoMenu = menu.findItem(R.id.action_infoContent);
        infoMenu.setVisible(false);
    }

    /**
     * Called only when the raffle status is not "final". A "scheduled" status, checked
     * case-insensitively, shows only the start-date banner. Any other status, including the
     * "active" default, shows the user's entries, optionally the total, and the deadline
     * countdown.
     */
    private void displayActiveRaffleView(){

        String yourEntriesText = getResources().getString(R.string.your_entries);
        String totalEntriesText = getResources().getString(R.string.total_entries);
        String deadlineText = getResources().getString(R.string.entry_deadline);

        String itemStatus = MhcUtils.parseJSON(data, "status", "active");
        boolean upcoming = itemStatus.toLowerCase().equals("scheduled");
        View dividerView = rootView.findViewById(R.id.dividerView);


        if (upcoming){
            String startDate = MhcUtils.parseJSON(data, "startDate", "");
            // Converts the start date from year-month-day to month/day/year before it goes into
            // the banner.
            startDate = MhcUtils.formatDateString(startDate, "yyyy-MM-dd", "MM/dd/yyyy");
            _displayStartDateView(startDate);
        }
        else {

            //Show entries
            TextView entriesView = (TextView) rootView.findViewById(R.id.yourEntriesView);
            MhcThemeManager.makeFiguresLabel(entriesView);

            // This falls back to "0" when entry has no count, including the empty entry set when
            // the response carried none.
            String numTickets = MhcUtils.parseJSON(entry, "numTickets", "0");
            entriesView.setText(yourEntriesText + numTickets);

            boolean showTotalEntries = MhcUtils.parseJSONBoolean(data, "showTotalEntries", false);
            if (showTotalEntries) {
                //Show total number of entries
                TextView totalEntriesView = (TextView) rootView.findViewById(R.id.totalEntriesView);
                MhcThemeManager.makeBody(totalEntriesView);

                String totalEntries = MhcUtils.parseJSON(data, "totalEntries", "0");
                totalEntriesView.setText(totalEntriesText + totalEntries);
                totalEntriesView.setVisibility(View.VISIBLE);
            }

            //Show count down timer
            String deadlineStr = MhcUtils.parseJSON(data, "entryDeadline", "");

            // When there is no entryDeadline, neither the countdown nor the ended banner is shown.
            if (!deadlineStr.isEmpty()) {
                Calendar deadlineDate = MhcUtils.formatStringToDate(deadlineStr);
                // The countdown runs to 24 hours after the parsed deadline instant, not to the
                // instant itself.
                deadlineDate.add(Calendar.HOUR, 24);

                Calendar current = Calendar.getInstance();
                // The remaining time in milliseconds. A zero or negative value means the deadline
                // has passed.
                final long totalTime = deadlineDate.getTime().getTime() - current.getTime().getTime();
                if (totalTime > 0) {

                    long millis, seconds, minutes, hours, days, remaining;
                    // Splits the milliseconds into days, hours, minutes and seconds. For example,
                    // 90061000 ms gives 90061 s, which is 1 s and 1501 min; 1501 min is 1 min and
                    // 25 h; 25 h is 1 h and 1 day.
                    millis = totalTime % 1000;
                    remaining = totalTime / 1000; //total seconds
                    seconds = remaining % 60;
                    remaining = remaining / 60;
                    minutes = remaining % 60;
                    remaining = remaining / 60;
                    hours = remaining % 24;
                    days = remaining / 24;

                    // Each part is padded to two digits, so 5 becomes "05". A day count of 100 or
                    // more is shown with all its digits.
                    String secondsTxt = seconds < 10 ? "0" + seconds : "" + seconds;
                    String minutesTxt = minutes < 10 ? "0" + minutes : "" + minutes;
                    String hoursTxt = hours < 10 ? "0" + hours : "" + hours;
                    String daysTxt = days < 10 ? "0" + days : "" + days;


                    View deadlineCountView = rootView.findViewById(R.id.countdownBarView);
                    MhcThemeManager.styleBannerBlock(deadlineCountView);
                    deadlineCountView.setVisibility(View.VISIBLE);

                    TextView countName = (TextView) rootView.findViewById(R.id.countdownNameView);
                    MhcThemeManager.makeTitle(countName);
                    countName.setText(deadlineText);

                    final TextView secondsView = (TextView) rootView.findViewById(R.id.seconds_View);
                    MhcThemeManager.makeNumberEmphasis(secondsView);
                    secondsView.setText(secondsTxt);
                    TextView secondsLblView = (TextView) rootView.findViewById(R.id.secondsLbl_View);
                    MhcThemeManager.makeCaption(secondsLblView);

                    final TextView minutesView = (TextView) rootView.findViewById(R.id.min_View);
                    MhcThemeManager.makeNumberEmphasis(minutesView);
                    minutesView.setText(minutesTxt);
                    TextView minutesLblView = (TextView) rootView.findViewById(R.id.minLbl_View);
                    MhcThemeManager.makeCaption(minutesLblView);

                    final TextView hoursView = (TextView) rootView.findViewById(R.id.hours_View);
                    MhcThemeManager.makeNumberEmphasis(hoursView);
                    hoursView.setText(hoursTxt);
                    TextView hoursLblView = (TextView) rootView.findViewById(R.id.hoursLbl_View);
                    MhcThemeManager.makeCaption(hoursLblView);

                    final TextView daysView = (TextView) rootView.findViewById(R.id.days_View);
                    MhcThemeManager.makeNumberEmphasis(daysView);
                    daysView.setText(daysTxt);
                    TextView daysLblView = (TextView) rootView.findViewById(R.id.daysLbl_View);
                    MhcThemeManager.makeCaption(daysLblView);


                    View divider1 = rootView.findViewById(R.id.divider1);
                    MhcThemeManager.styleDivider(divider1, Theme.BANNER_BLOCK, Theme.DIVIDER_COLOR);
                    View divider2 = rootView.findViewById(R.id.divider2);
                    MhcThemeManager.styleDivider(divider2, Theme.BANNER_BLOCK, Theme.DIVIDER_COLOR);
                    View divider3 = rootView.findViewById(R.id.divider3);
                    MhcThemeManager.styleDivider(divider3, Theme.BANNER_BLOCK, Theme.DIVIDER_COLOR);

                    // Ticks once per second for totalTime. onTick ignores millisUntilFinished and
                    // updates the four digit views only through MhcUIHelper.countDown; if that
                    // call throws, the exception is printed and that tick's update is skipped.
                    timer = new CountDownTimer(totalTime, 1000) {
                        @Override
                        public void onTick(long millisUntilFinished) {

                            try {
                                MhcUIHelper.countDown(secondsView, minutesView, hoursView, daysView);

                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onFinish() {
                            // When the countdown runs out, the ended banner is shown while the
                            // digit bar stays visible.
                            _displayDeadlineEndedView();
                        }
                    };
                    timer.start();
                }
                else{
                    // The deadline has already passed, so the ended banner is shown at once and no
                    // timer is created.
                    _displayDeadlineEndedView();
                }
            }
        }
    }

    /**
     * Uses the same banner container and line views as _displayStartDateView. Whichever of the two
     * runs last decides the text shown.
     */
    private void _displayDeadlineEndedView() {

        String line1Text = getResources().getString(R.string.pastdeadline_line1);
        String line2Text = getResources().getString(R.string.pastdeadline_line2);
        View bannerView = rootView.findViewById(R.id.pastDeadlineView);
        MhcThemeManager.styleBannerBlock(bannerView);
        bannerView.setVisibility(View.VISIBLE);
        TextView line1View = (TextView) rootView.findViewById(R.id.line1View);
        MhcThemeManager.makeTitle(line1View);
        line1View.setText(line1Text);
        TextView line2View = (TextView) rootView.findViewById(R.id.line2View);
        MhcThemeManager.makeTitle(line2View);
        line2View.setText(line2Text);

    }

    /**
     * Reuses the past-deadline banner to show the start label and the formatted start date for a
     * raffle that has not started yet.
     */
    private void _displayStartDateView(String startDate) {

        String startDateTxt = getResources().getString(R.string.start_date);
        View bannerView = rootView.findViewById(R.id.pastDeadlineView);
        MhcThemeManager.styleBannerBlock(bannerView);
        bannerView.setVisibility(View.VISIBLE);
        TextView line1View = (TextView) rootView.findViewById(R.id.line1View);
        MhcThemeManager.makeTitle(line1View);
        line1View.setText(startDateTxt);
        TextView line2View = (TextView) rootView.findViewById(R.id.line2View);
        MhcThemeManager.makeTitle(line2View);
        line2View.setText(startDate);

    }



    /**
     * Loads the raffle detail in doInBackground and renders it in onPostExecute. Both methods
     * share the fragment's fields.
     */
    private class RaffleItemDetailTask extends MHCAsyncTask {
        public RaffleItemDetailTask(Context context) {
            super(context);
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                //Load from server
                List<NameValuePair> requestParams = new ArrayList<NameValuePair>();
                requestParams.add(new NameValuePair("id", itemID));

                // The pageId is sent along so that the same call also returns the page's theme.
                JSONObject rtnJSON = MhcUtils.makePageAPIAndThemeCalls("getUserRaffleDetail", requestParams, pageId);
                String status = rtnJSON.getString("status");

                // Only the exact, case-sensitive string "success" counts as success. Any other
                // status is stored through setError and later reported by showError.
                if (status.equals("success")){
                    data = rtnJSON.getJSONObject("data");
                    // entry is reset on every load so that a response without an entry never
                    // leaves the previous one in place. prize is not reset.
                    entry = new JSONObject();
                    if (data.has("entry")) entry = data.getJSONObject("entry");
                    if (data.has("prize")) prize = data.getJSONObject("prize");

                    if (rtnJSON.has("extraData")) {
                        JSONObject extraData = rtnJSON.getJSONObject("extraData");
                        // These points are stored here and shown later by displayEarnedPoints in
                        // onPostExecute.
                        setUnReportedPoints(extraData);
                    }
                }
                else{
                    setError(rtnJSON);
                    return false;
                }

            } catch (Exception e) {
                // Any failure, such as a missing "status" or "data" key, returns false, and the
                // error screen is then shown on the UI thread.
                Log.e(TAG,"Exception", e);
                return false;
            }
            return true;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            super.onPostExecute(success);
            // The error is shown before the activity check, so it runs even when the activity is
            // closing.
            if (success == false){
                showError();
                return;
            }

            // Rendering is skipped if the fragment has lost its activity or the activity is
            // finishing.
            if (getActivity() == null || getActivity().isFinishing()) return;

            Boolean raffleWon = false;
            Boolean showWinners = false;

            loadTheme(pageId);
            displayEarnedPoints();

            //Content block
            View contentBlockView = rootView.findViewById(R.id.contentBlockView);
            MhcThemeManager.makeContentBlock(contentBlockView);

            //Name
            itemName = MhcUtils.parseJSON(data, "name", "");
            TextView nameView = (TextView) rootView.findViewById(R.id.nameView);
            MhcThemeManager.makeFiguresLabel(nameView);
            nameView.setText(itemName);

            //Description
            WebView descView = (WebView) rootView.findViewById(R.id.descView);
            String descHTML = MhcUtils.parseJSON(data,"description", "");
            MhcUIHelper.loadWebView(getActivity(), descView, descHTML);

            //Image
            String imageURL =  MhcUtils.parseJSON(data, "imageURL", "");
            if (!imageURL.isEmpty()) {
                // The image height is a quarter of the device height; for example, a height of
                // 1920 px gives 480 px.
                int maxHeight = (int) (MhcUIHelper.getDeviceHeight(getActivity()) * 0.25); //25% of device height
                AspectRatioImageView imgView = (AspectRatioImageView) rootView.findViewById(R.id.raffleImageView);
                imgView.getLayoutParams().height = maxHeight;
                imgView.requestLayout();
                // A locally stored copy is used when there is one. Otherwise a
                // FetchServerSideImage task downloads the image into the view, and that task
                // replaces the reference held in task.
                Bitmap imgBitmap = MhcUtils.loadImageFromStorage(context, imageURL);
                if (imgBitmap != null){
                    imgView.setImageBitmap(imgBitmap);
                }
                else {
                    task = new FetchServerSideImage(context, imageURL, imgView, 0, maxHeight, null);
                    task.execute((Void) null);
                }

            }

            String itemStatus = MhcUtils.parseJSON(data, "status", "ACTIVE");
            // Only a status of "final", checked case-insensitively, shows the result view. Every
            // other value, including the "ACTIVE" default and "scheduled", goes to
            // displayActiveRaffleView.
            boolean active = itemStatus.toLowerCase().equals("final") == false;


            if (active) { //If drawing is still pending
                displayActiveRaffleView();
            }
            else
            { //This raffle is over, show result
                showWinners = MhcUtils.parseJSONBoolean(data, "showWinners", false);
                String messageTxt = getResources().getString(R.string.you_won_txt);
                String messageDetail = getResources().getString(R.string.congrats_exclamation);
                // The won texts are the defaults, and they are swapped for the lost texts when no
                // prize object was returned.
                if (prize == null){ //No prize means the raffle was lost
                    messageTxt = getResources().getString(R.string.you_didnot_txt);
                    messageDetail = getResources().getString(R.string.better_luck);
                }
                else raffleWon = true;


                TextView wonView = (TextView)rootView.findViewById(R.id.wonView);
                wonView.setVisibility(View.VISIBLE);
                MhcThemeManager.makeFiguresValue(wonView);
                wonView.setText(messageTxt);

                TextView congratsView = (TextView)rootView.findViewById(R.id.congratsView);
                MhcThemeManager.makeHeading1(congratsView);
                congratsView.setText(messageDetail);

                View bannerView = rootView.findViewById(R.id.bannerView);
                MhcThemeManager.styleBannerBlock(bannerView);
                bannerView.setVisibility(View.VISIBLE);


                //Add reward link bar
                if (raffleWon) {
                    final String userRewardFulfillmentID = MhcUtils.parseJSON(prize, "userRewardFulfillmentID", "");
                    // The reward footer appears only when the prize carries a non-empty
                    // fulfillment id; a win without one shows only the banner.
                    if (!userRewardFulfillmentID.isEmpty()) {

                        View footerView = rootView.findViewById(R.id.rewardStatusFooterView);
                        MhcThemeManager.styleFooterBar(footerView);
                        footerView.setVisibility(View.VISIBLE);
                        TextView linkView = (TextView) rootView.findViewById(R.id.rewardStatusLinkView);
                        MhcThemeManager.makeLink(linkView);
                        MhcThemeManager.makeBodyEmphasis(linkView);

                        Icon chevronIcon = (Icon) rootView.findViewById(R.id.chevron_iconView);
                        MhcThemeManager.setIcon(chevronIcon, Theme.CHEVRON_ICON);
                        footerView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View arg0) {
                                // Opens the fulfillment detail and passes the fulfillment id under
                                // the same "user_item_id" key that this fragment reads.
                                Bundle arguments = new Bundle();
                                arguments.putString("detail_type", "FulfillmentDetail");
                                arguments.putString("user_item_id", userRewardFulfillmentID);
                                MhcUIHelper.startNewActivity(getActivity(), arguments, mTwoPane);
                            }
                        });

                        MhcUIHelper.addTouchFeedback(footerView);
                    }
                }
            }



        }
    }

}
