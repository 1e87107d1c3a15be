/*
 * Builds the fragment for a detail screen from the argument bundle a caller passes in.
 * createFragment reads the bundle's detail_type string and compares it in turn against three of
 * the type constants. It then creates the matching fragment, or a PlaceholderFragment when none
 * match, and hands the same bundle to the result as its arguments. No state is kept between calls,
 * so each call returns a new fragment instance.
 */
package com.obberex.mhcsdk;

import android.os.Bundle;
import android.util.Log;

import androidx.fragment.app.Fragment;

/**
 * Maps a "detail_type" value from the argument bundle to the fragment that shows it. Only the page
 * group, page layout and feed post types get their own fragment; every other constant here ends up
 * as a placeholder.
 */
public class FragmentFactory {

        /**
         * Each constant is matched with String.equals, so matching is exact and case-sensitive: a
         * detail_type of "pagelayout" does not match PAGE_LAYOUT_ITEM_TYPE and yields a
         * placeholder.
         */
        public static final String PAGE_GROUP_ITEM_TYPE = "PageLayoutGroup";
        public static final String PAGE_LAYOUT_ITEM_TYPE = "PageLayout";
        public static final String FEED_POST_ITEM_TYPE = "FeedPost";
        public static final String QUIZ_ITEM_TYPE = "Quiz";
        public static final String SURVEY_ITEM_TYPE = "Survey";
        public static final String MENU_ITEM_TYPE = "Menu";
        public static final String LINK_HSA_ACCOUNTS_ITEM_TYPE = "LinkHSAandCarrierAccounts";
        public static final String UPDATE_HSA_ACCOUNTS_ITEM_TYPE = "UpdateHSAandCarrierAccounts";
        public static final String PROVIDE_INFO_HSA_ACCOUNTS_ITEM_TYPE = "ProvideInfoHSAandCarrierAccounts";
        public static final String BENEFIT_SUMMARY_ITEM_TYPE = "BenefitSummaryDocument";
        public static final String BENEFIT_ID_CARD_ITEM_TYPE = "BenefitIDCardDetails";
        public static final String BIOMETRIC_VAL_DETAIL_ITEM_TYPE = "BiometricValueDetail";
        public static final String VIDEO_PLAYER_ITEM_TYPE = "VideoPlayer";
        public static final String FULFILLMENT_DETAIL_ITEM_TYPE = "FulfillmentDetail";
        public static final String POINT_DETAIL_ITEM_TYPE = "PointDetail";
        public static final String STEP_HISTORY_ITEM_TYPE = "StepHistory";
        public static final String EDIT_MESG_LIST_ITEM_TYPE = "EditMessageList";
        public static final String MESG_DETAIL_ITEM_TYPE = "MessageDetail";
        public static final String STOREORDER_DETAIL_ITEM_TYPE = "StoreOrderDetail";
        public static final String STOREITEM_DETAIL_ITEM_TYPE = "StoreItemDetail";
        public static final String EXT_ACCOUNT_DETAIL_ITEM_TYPE = "ExternalAccountDetail";
        public static final String HEALTH_RISK_DETAIL_ITEM_TYPE = "HealthRiskDetail";
        public static final String HEALTHRISK_HISTORY_ITEM_TYPE = "HealthRiskHistory";
        public static final String LINK_TRACKER_ACCOUNTS_ITEM_TYPE = "LinkTrackerAccounts";
        public static final String NO_LINKED_ACCOUNTS_ITEM_TYPE = "NoLinkedTrackerAccounts";
        public static final String INCENTIVE_DETAIL_ITEM_TYPE = "IncentiveDetail";
        public static final String ASSESSMENT_SUBMISSION = "AssessmentSubmission";
        public static final String RAFFLE_DETAIL_ITEM_TYPE = "RaffleDetail";
        public static final String CAREGAP_ITEM_TYPE = "CareGap";
        public static final String CAREGOAL_ITEM_TYPE = "CareGoal";
        public static final String DISPLAY_HOSPITAL_DETAILS = "HospitalDetails";
        public static final String DISPLAY_COSTS = "Costs";

        public static final String RESOURCE = "Resource";

        public static final String SEARCH_RESULTS = "SearchResults";

        public static final String ASSESSMENT_DETAIL = "Assessment";


    /**
     * Requires a non-null bundle holding a non-null detail_type string, since both are
     * dereferenced without checks. The checks run in order: group, then layout, then feed post.
     */
    public static Fragment createFragment(Bundle inputArgs) {

            // This initial placeholder is always replaced by one of the branches below, so it only
            // gives the variable a value before the comparison.
            Fragment fragment = new PlaceholderFragment();
            String groupToShow = inputArgs.getString("detail_type");
            boolean twoPane = inputArgs.getBoolean("two_pane");

            // Example: a detail_type of "Quiz" matches none of the three checks and reaches the
            // else branch, producing a PlaceholderFragment even though QUIZ_ITEM_TYPE is defined.
            if (groupToShow.equals(PAGE_GROUP_ITEM_TYPE)) {
                Log.e("FF","Going to create a GROUP fragment ..........");
                fragment = new LibPageLayoutGroupFragment();
            } else if (groupToShow.equals(PAGE_LAYOUT_ITEM_TYPE)) {
                fragment = new LibPageLayoutFragment();
            } else if (groupToShow.equals(FEED_POST_ITEM_TYPE)) {
                fragment = new FeedPostFragment();
            } else {
                // Any other detail type falls back to the placeholder
                fragment = new PlaceholderFragment();
            }

            // The whole input bundle, including detail_type and two_pane, becomes the new
            // fragment's arguments, so the created fragment can read the same keys. Android
            // expects arguments to be set before the fragment is added to a manager.
            fragment.setArguments(inputArgs);
            return fragment;
        }

}
