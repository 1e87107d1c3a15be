/*
 * Parses a deductibles API result into an in-network and an out-of-network UserDeductible, then
 * fills a supplied deductibles view from one of them. The caller runs init first so the row
 * builder can reach the activity and root view, then loadData with the JSON result, then
 * getContent once for each network shown. loadData stores link status, plan type, fetch date and
 * carrier name in fields that getContent reads back. The coinsurance touch and click listeners
 * share helpTextPosition, so help appears where the user tapped.
 */
package com.obberex.mhc;

import android.content.Context;
import android.graphics.Point;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.obberex.mhc.data.UserDeductible;
import com.obberex.mhc.helpers.MhcThemeManager;
import com.obberex.mhc.helpers.MhcUIHelper;
import com.obberex.mhc.helpers.MhcUtils;
import com.obberex.mhcsdk.utils.Theme;
import com.obberex.mhcsdk.widgets.Icon;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DeductiblesDisplayModule {

    private static final String TAG = "DeductiblesDisplayModule";

    /**
     * Filled by loadData from fetchedDate and name; both start empty so getContent can put them
     * into text even when the result lacks those keys.
     */
    String lastUpdated = "";
    String carrierName = "";
    /**
     * These two decide whether getContent shows the alert icon; getContent calls equals and
     * isEmpty on them, so they must never be null.
     */
    String linkStatus = "";
    String linkErrorMessage = "";
    /**
     * Screen position of the latest touch on the coinsurance help target, written by its touch
     * listener and read by its click listener.
     */
    Point helpTextPosition = new Point();

    /**
     * Set by init; createDeductibleRowView uses activity for the link color and both fields for
     * help popups on Unavailable cells, so init must run before getContent builds any row.
     */
    FragmentActivity activity;
    View rootView;

    /**
     * Both stay null until loadData sees a networks array; getContent then returns the view
     * untouched.
     */
    UserDeductible inDeductible;
    UserDeductible outDeductible;

    /**
     * Stays INDIVIDUAL unless planType is familyAggregate or familyEmbedded; any other value keeps
     * whatever plan was set before.
     */
    private HSAandDeductiblesMenuFragment.PlanType plan = HSAandDeductiblesMenuFragment.PlanType.INDIVIDUAL;

    public DeductiblesDisplayModule() {

    }

    /**
     * Must be called before getContent, because createDeductibleRowView dereferences activity.
     */
    public void init(FragmentActivity context, View view) {
        this.activity = context;
        this.rootView = view;
    }

    public HSAandDeductiblesMenuFragment.PlanType getPlan()
    {
        return this.plan;
    }

    /**
     * Every key is optional, so an absent key leaves its field at the previous value. Only link
     * status and error message are read outside the networks branch, so a result without networks
     * leaves the deductibles, plan, date and carrier name as they were. A network entry without
     * networkType throws JSONException to the caller.
     */
    public void loadData( JSONObject result ) throws JSONException {

        if( result.has("linkStatus")) {
             this.linkStatus = result.getString("linkStatus");
        }

        if( result.has("linkErrorMessage")) {
            this.linkErrorMessage = result.getString("linkErrorMessage");
        }

        if( result.has("networks")) {
            // New objects on every call, so member rows do not pile up when the same module is
            // reloaded.
            inDeductible = new UserDeductible("inNetwork");
            outDeductible = new UserDeductible("outNetwork");
            JSONArray networks = result.getJSONArray("networks");
            for( int i = 0; i < networks.length(); i++ ) {
                JSONObject network = networks.getJSONObject(i);
                // Any networkType other than exactly inNetwork goes to the out-of-network
                // deductible. If several entries share a type, later ones overwrite the scalar
                // values and append their members to the same lists.
                UserDeductible deductible = inDeductible;
                if( !network.getString("networkType").equals("inNetwork")) {
                    deductible = outDeductible;
                }

                if( network.has("vChartURL")) {
                    deductible.setvChartURL(network.getString("vChartURL"));
                }
                if( network.has("hChartURL")) {
                    deductible.sethChartURL(network.getString("hChartURL"));
                }
                // The per-member maximum feeds the Member part of the max text, and the per-plan
                // maximum feeds the Family part or the only figure shown.
                if( network.has("deductibleMaxPerMember")) {
                    deductible.setMaxMember(MhcUtils.formatAmountAsString(network.getString("deductibleMaxPerMember")));
                }
                if( network.has("deductibleMaxPerPlan")) {
                    deductible.setMaxFamily(MhcUtils.formatAmountAsString(network.getString("deductibleMaxPerPlan")));
                }

                if( network.has("coinsurance")) {
                    deductible.setCoinsurance(network.getString("coinsurance"));
                }

                if( network.has("coinsuranceInfoText")) {
                    deductible.setCoinsuranceInfo(network.getString("coinsuranceInfoText"));
                }

                if( network.has("outOfPocketMaxPerMember")) {
                    deductible.setOopMaxMember(MhcUtils.formatAmountAsString(network.getString("outOfPocketMaxPerMember")));
                }
                if( network.has("outOfPocketMaxPerPlan")) {
                    deductible.setOopMaxFamily(MhcUtils.formatAmountAsString(network.getString("outOfPocketMaxPerPlan")));
                }

                if( network.has("members")) {
                    JSONArray members = network.getJSONArray("members");
                    for( int j = 0; j < members.length(); j++ ) {
                        JSONObject member = members.getJSONObject(j);

                        // Each member yields two three-item rows, name then spent then remaining:
                        // one for the deductible and one for out-of-pocket. getContent reads
                        // indexes 0 to 2, so all three items must always be added.
                        ArrayList<String> m = new ArrayList<>();

                        if( member.has("name")) {
                            m.add(member.getString("name"));
                        }
                        else {
                            // Placeholders fill missing values. createDeductibleRowView matches
                            // the exact text Unavailable to turn a cell into a tappable link, so
                            // these strings must stay in sync.
                            m.add("Unknown");
                        }
                        if( member.has("deductibleSpent")) {
                            m.add(MhcUtils.formatAmountAsStringWithCents(member.getString("deductibleSpent")));
                        }
                        else {
                            m.add("Unavailable");
                        }
                        if( member.has("deductibleRemaining")) {
                            m.add(MhcUtils.formatAmountAsStringWithCents(member.getString("deductibleRemaining")));
                        }
                        else {
                            m.add("Unavailable");
                        }

                        deductible.getMembers().add(m);

                        ArrayList<String> o = new ArrayList<>();

                        if( member.has("name")) {
                            o.add(member.getString("name"));
                        }
                        else {
                            o.add("Unknown");
                        }
                        if( member.has("outOfPocketSpent")) {
                            o.add(MhcUtils.formatAmountAsStringWithCents(member.getString("outOfPocketSpent")));
                        }
                        else {
                            o.add("Unavailable");
                        }
                        if( member.has("outOfPocketRemaining")) {
                            o.add(MhcUtils.formatAmountAsStringWithCents(member.getString("outOfPocketRemaining")));
                        }
                        else {
                            o.add("Unavailable");
                        }

                        deductible.getOopMembers().add(o);
                    }
                }

            }

            // The same names are set on both deductibles; getContent lists them and uses their
            // count in the blank-row rule for aggregate plans.
            if( result.has("memberNames")) {
                JSONArray memberNames = result.getJSONArray("memberNames");
                ArrayList<String> names = new ArrayList<>();
                for( int i = 0; i < memberNames.length(); i++ ) {
                    names.add(memberNames.getString(i));
                }
                inDeductible.setMemberNames(names);
                outDeductible.setMemberNames(names);
            }

            if( result.has("planType")) {
                String planType = result.getString("planType");
                if( planType.equals("familyAggregate")) {
                    this.plan = HSAandDeductiblesMenuFragment.PlanType.FAMILY_AGG;
                }
                else if( planType.equals("familyEmbedded")) {
                    this.plan = HSAandDeductiblesMenuFragment.PlanType.FAMILY;
                }
                // The plan is set on the new deductibles only when planType is present; the plan
                // field itself may still hold a value from an earlier call.
                inDeductible.setPlan(plan);
                outDeductible.setPlan(plan);
            }

            if( result.has("fetchedDate")) {
                lastUpdated = result.getString("fetchedDate");
            }

            if( result.has("name")) {
                carrierName = result.getString("name");
            }

        }

    }

    /**
     * Picks the deductible by its display label: exactly Out of Network selects out-of-network
     * with theme 73, and anything else selects in-network with theme 72. The theme loads before
     * any styling call, so every make and style call below uses it. Styles the fixed labels, then
     * fills the chart, alert, max texts, member rows, coinsurance help, names and update line, and
     * returns the same view it was given.
     */
    public View getContent(String networkType, View view, FragmentActivity context ) {

        UserDeductible deductible = inDeductible;
        String themeID = "72";
        if( networkType.equals("Out of Network")) {
            deductible = outDeductible;
            themeID = "73";
            MhcThemeManager.loadTheme("73");
        }
        else {
            MhcThemeManager.loadTheme("72");
        }

        if(deductible == null ){
            // something went wrong, it should be handled in the calling code
            return view;
        }

        // Used only to inflate member rows in createDeductibleRowView.
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        MhcThemeManager.makeContentBlock(view.findViewById(R.id.contentBlockView));

        TextView v = (TextView)view.findViewById(R.id.deductiblesLabelView);
        MhcThemeManager.makeFiguresLabel(v);

        MhcThemeManager.makeBody((TextView)view.findViewById(R.id.ded_max));

        v = (TextView)view.findViewById(R.id.spentLabelView);
        MhcThemeManager.makeHeading2(v);

        v = (TextView)view.findViewById(R.id.remainingLabelView);
        MhcThemeManager.makeHeading2(v);

        v = (TextView)view.findViewById(R.id.coinsuranceLabelView);
        MhcThemeManager.makeFiguresLabel(v);

        MhcThemeManager.makeBody((TextView) view.findViewById(R.id.coinsuranceView));

        v = (TextView)view.findViewById(R.id.oopLabelView);
        MhcThemeManager.makeFiguresLabel(v);

        MhcThemeManager.makeBody((TextView)view.findViewById(R.id.oop_max));

        v = (TextView)view.findViewById(R.id.oopSpentLabelView);
        MhcThemeManager.makeHeading2(v);

        v = (TextView)view.findViewById(R.id.oopRemainingLabelView);
        MhcThemeManager.makeHeading2(v);

        MhcThemeManager.makeBody((TextView)view.findViewById(R.id.lastUpdatedLabelView));

        MhcThemeManager.makeBody((TextView)view.findViewById(R.id.last_updated));

        v = (TextView)view.findViewById(R.id.membersLabelView);
        MhcThemeManager.makeFiguresLabel(v);

        View r;

        r = view.findViewById(R.id.dividerView1);
        MhcThemeManager.styleDivider(r, Theme.CONTENT_DIVIDER, Theme.COLOR);

        r = view.findViewById(R.id.dividerView2);
        MhcThemeManager.styleDivider(r, Theme.CONTENT_DIVIDER, Theme.COLOR);

        r = view.findViewById(R.id.dividerView3);
        MhcThemeManager.styleDivider(r, Theme.CONTENT_DIVIDER, Theme.COLOR);

        Icon helpIcon = (Icon)view.findViewById(R.id.coinsuranceHelp);
        MhcThemeManager.setIcon(helpIcon, Theme.HELP_ICON);

        // Pixels per dp, used to convert the chart size back to dp for the chart URL.
        float density = context.getResources().getDisplayMetrics().density;

        WebView chart = (WebView)view.findViewById(R.id.carrier_hChartView);
        if (chart != null && deductible.gethChartURL() != null) {
            String url = deductible.gethChartURL();
            // The chart is 60% of device width at a 6:1 ratio. Example: a 1000 px device gives 600
            // by 100; in landscape the 600 shrinks to 420, and height becomes 70.
            int width = (int)(MhcUIHelper.getDeviceWidth(context) * 0.6);
            int height = width / 6;

            // the chart is narrower in landscape mode
            if( MhcUIHelper.isInLandscapeMode(context)) {
                width = (int)(width * 0.7);
                height = width / 6;
            }

            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    width, // Width in pixels
                    height // Height in pixels
            );

            params.gravity = Gravity.CENTER;
            chart.setLayoutParams(params);

            // JavaScript is turned on before loadUrl, so the loaded chart page can run its
            // scripts.
            chart.getSettings().setJavaScriptEnabled(true);

            // the chart URL takes the size in dp, the theme and the orientation
            url += ((int) (width / density)) + "/" + ((int) (height / density)) + "/" + themeID + "/L/";
            // The stored chart URL is used as a prefix. With density 2, the 420 by 70 px landscape
            // example appends 210/35/72/L/ for the in-network tab.
            chart.loadUrl(url);
        }

        // if we have an error, load the alert image and tooltip
        if( this.linkStatus.equals("error") && !this.linkErrorMessage.isEmpty()) {
            Icon alert = (Icon)view.findViewById(R.id.ded_alertImageView);
            if( alert != null ) {
                MhcThemeManager.setIcon(alert, Theme.ALERT_ICON);
                alert.setVisibility(View.VISIBLE);
                // The message travels in the view tag, and the click handler reads it back from
                // the clicked view.
                alert.setTag(this.linkErrorMessage);
                final FragmentActivity fActivity = context;
                alert.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        MhcUIHelper.showMessageDialog(fActivity, v.getTag().toString());
                    }
                });

            }
        }

        TextView text = (TextView)view.findViewById(R.id.ded_max);
        // Only an embedded family plan shows both member and family maxima. Individual and
        // aggregate plans show just the per-plan figure, as (Max: X).
        String maxText = deductible.getPlan().equals(HSAandDeductiblesMenuFragment.PlanType.FAMILY)? "(Max: " + deductible.getMaxMember() + " Member/" + deductible.getMaxFamily() + " Family)" : "(Max: " + deductible.getMaxFamily() + ")";
        text.setText(maxText);

        LinearLayout vl = (LinearLayout)view.findViewById(R.id.deductibleMembersLayout);
        // Rows are cleared first, so calling getContent again on the same view does not duplicate
        // them.
        vl.removeAllViews();
        for (List<String> m : deductible.getMembers()) {

            View row = this.createDeductibleRowView( inflater, m.get(0), m.get(1), m.get(2) );
            vl.addView(row);
        }
        TextView t = (TextView)view.findViewById(R.id.coinsuranceView);
        t.setText(" you pay " + deductible.getCoinsurance());
        View help = view.findViewById(R.id.coinsuranceHelp);
        // Taps go to the help icon when the layout has one, and otherwise to the coinsurance text
        // itself.
        View clickit = help==null? t : help;
        final String helpText = deductible.getCoinsuranceInfo();
        clickit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                MhcUIHelper.displayContextHelp(context, view, helpTextPosition, helpText);
            }
        });

        // keep track of the touch location so the help text can be shown there
        clickit.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(final View v, final MotionEvent event) {
                helpTextPosition.set((int)event.getRawX(), (int)event.getRawY());
                // Returning false lets the event go on, so the click listener still fires. Because
                // touch runs first, helpTextPosition already holds this tap's location when
                // onClick shows the help.
                return false;
            }
        });

        text = (TextView)view.findViewById(R.id.oop_max);
        maxText = deductible.getPlan().equals(HSAandDeductiblesMenuFragment.PlanType.FAMILY)? "(Max: " + deductible.getOopMaxMember() + " Member/" + deductible.getOopMaxFamily() + " Family)" : "(Max: " + deductible.getOopMaxFamily() + ")";
        text.setText(maxText);

        vl = (LinearLayout)view.findViewById(R.id.oopDeductibleMembersLayout);
        vl.removeAllViews();
        for (List<String> m : deductible.getOopMembers()) {

            View row = this.createDeductibleRowView( inflater, m.get(0), m.get(1), m.get(2) );
            vl.addView(row);
        }

        vl = (LinearLayout)view.findViewById(R.id.memberNamesList);
        // This list is optional in the layout; without it the names are skipped.
        if( vl != null ) {
            vl.removeAllViews();
            for( String s : deductible.getMemberNames() ) {
                TextView tname = new TextView(context);

                MhcThemeManager.makeBody(tname);

                tname.setGravity(Gravity.CENTER);
                tname.setText(s);
                vl.addView(tname);
            }
        }

        TextView lastUpdated = (TextView) view.findViewById(R.id.last_updated);
        // The local TextView shadows the field, so this.lastUpdated is the fetched date. The
        // trailing from: is followed by the carrier name set just below.
        lastUpdated.setText(" " + this.lastUpdated + " from:");

        TextView carrierText = (TextView) view.findViewById(R.id.carrier);
        MhcThemeManager.makeBody(carrierText);
        carrierText.setText(carrierName);

        // if it's an individual plan, a family plan with 1 member,
        // or a family aggregate plan with at most 2 member names
        if( deductible.getPlan().equals(HSAandDeductiblesMenuFragment.PlanType.INDIVIDUAL) ||
            deductible.getPlan().equals(HSAandDeductiblesMenuFragment.PlanType.FAMILY) && deductible.getMembers().size() == 1  ||
            deductible.getPlan().equals(HSAandDeductiblesMenuFragment.PlanType.FAMILY_AGG) && deductible.getMemberNames().size() <= 2 ) {

            // then add a blank row so it doesn't look weird
            View row = this.createDeductibleRowView( inflater, "", "", "" );
            // Because && binds tighter than ||, the condition covers three cases: an individual
            // plan, an embedded family plan with exactly one member row, or an aggregate plan with
            // at most two names. Each layout gets its own freshly inflated blank row, since one
            // view cannot have two parents.
            vl = (LinearLayout) view.findViewById(R.id.deductibleMembersLayout);
            vl.addView(row);
            vl = (LinearLayout) view.findViewById(R.id.oopDeductibleMembersLayout);
            row = this.createDeductibleRowView( inflater, "", "", "" );
            vl.addView(row);
        }

        return view;

    }

    /**
     * Inflates one member row with no parent, so the row takes layout params from the LinearLayout
     * it is added to. Names equal to User or Family get bold amounts. An amount equal to
     * Unavailable is shown in the link color and, when tapped, shows a help message anchored at
     * that cell within rootView.
     */
    private View createDeductibleRowView( LayoutInflater inflater, String nameStr, String spentStr, String remainingStr ) {

        View row = inflater.inflate(R.layout.deductibles_row_layout, null, false);

        TextView name = (TextView) row.findViewById(R.id.ded_name);
        MhcThemeManager.makeBodyBold(name);
        name.setText(nameStr);

        TextView spent = (TextView) row.findViewById(R.id.ded_spent);
        MhcThemeManager.makeBody(spent);

        TextView remaining = (TextView) row.findViewById(R.id.ded_remaining);
        MhcThemeManager.makeBody(remaining);

        if (nameStr.equals("User") || nameStr.equals("Family")) {
            MhcThemeManager.makeBodyBold(spent);
            MhcThemeManager.makeBodyBold(remaining);
        }

        if( spentStr.equals("Unavailable")) {
            final TextView fSpent = spent;
            spent.setTextColor(activity.getResources().getColor(R.color.linkColor));
            spent.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    MhcUIHelper.displayContextHelp(activity,rootView,fSpent,"This information is not currently available from your carrier.");
                }
            });
        }
        spent.setText(spentStr);

        if( remainingStr.equals("Unavailable")) {
            final TextView fRemaining = remaining;
            remaining.setTextColor(activity.getResources().getColor(R.color.linkColor));
            remaining.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    MhcUIHelper.displayContextHelp(activity,rootView,fRemaining,"This information is not currently available from your carrier.");
                }
            });
        }
        remaining.setText(remainingStr);

        return row;
    }

}
