/*
 * Turns a navigation Bundle into the Fragment that should display it, chosen by the bundle's
 * detail_type string. Menu entries go through a second choice by menu module, taken from a
 * module_name extra or from a position in the current user's menu list. The same bundle, including
 * any keys added along the way, becomes the new fragment's arguments, so the fragment reads its
 * own extras from it. Any type or module that is not matched yields a PlaceholderFragment.
 */
package com.obberex.mhc;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.obberex.mhc.data.MhcAppUser;

public class FragmentFactory {

	// Detail item types
	public static final String MENU_ITEM_TYPE = "Menu";
	/**
	 * createFragment matches each constant exactly, including case, against the detail_type value.
	 */
	public static final String RESOURCE = "Resource";
	public static final String POINT_DETAIL_ITEM_TYPE = "PointDetail";
	public static final String INCENTIVE_DETAIL_ITEM_TYPE = "IncentiveDetail";
	public static final String EDIT_MESG_LIST_ITEM_TYPE = "EditMessageList";
	public static final String MESG_DETAIL_ITEM_TYPE = "MessageDetail";
	public static final String STEP_HISTORY_ITEM_TYPE = "StepHistory";
	public static final String EXT_ACCOUNT_DETAIL_ITEM_TYPE = "ExternalAccountDetail";
    public static final String DISPLAY_COSTS = "Costs";
	public static final String DISPLAY_HOSPITAL_DETAILS = "HospitalDetails";
	public static final String SEARCH_RESULTS = "SearchResults";
	public static final String HEALTH_RISK_DETAIL_ITEM_TYPE = "HealthRiskDetail";
	public static final String HEALTHRISK_HISTORY_ITEM_TYPE = "HealthRiskHistory";
	public static final String BIOMETRIC_VAL_DETAIL_ITEM_TYPE = "BiometricValueDetail";
	public static final String NO_LINKED_ACCOUNTS_ITEM_TYPE = "NoLinkedTrackerAccounts";
	public static final String LINK_TRACKER_ACCOUNTS_ITEM_TYPE = "LinkTrackerAccounts";
	public static final String QUIZ_ITEM_TYPE = "Quiz";
	public static final String VIDEO_PLAYER_ITEM_TYPE = "VideoPlayer";
	public static final String UPDATE_HSA_ACCOUNTS_ITEM_TYPE = "UpdateHSAandCarrierAccounts";
	public static final String LINK_HSA_ACCOUNTS_ITEM_TYPE = "LinkHSAandCarrierAccounts";
	public static final String PROVIDE_INFO_HSA_ACCOUNTS_ITEM_TYPE = "ProvideInfoHSAandCarrierAccounts";
	public static final String BENEFIT_SUMMARY_ITEM_TYPE = "BenefitSummaryDocument";
	public static final String BENEFIT_ID_CARD_ITEM_TYPE = "BenefitIDCardDetails";
	public static final String ASSESSMENT_DETAIL = "Assessment";
	public static final String ASSESSMENT_SUBMISSION = "AssessmentSubmission";
	public static final String SURVEY_ITEM_TYPE = "Survey";
	public static final String CAREGAP_ITEM_TYPE = "CareGap";
	public static final String CAREGOAL_ITEM_TYPE = "CareGoal";
	public static final String FULFILLMENT_DETAIL_ITEM_TYPE = "FulfillmentDetail";
	public static final String STOREITEM_DETAIL_ITEM_TYPE = "StoreItemDetail";
	public static final String STOREORDER_DETAIL_ITEM_TYPE = "StoreOrderDetail";
	public static final String RAFFLE_DETAIL_ITEM_TYPE = "RaffleDetail";
	public static final String PAGE_LAYOUT_ITEM_TYPE = "PageLayout";
	public static final String PAGE_GROUP_ITEM_TYPE = "PageLayoutGroup";

	/**
	 * The bundle is changed in place and then handed to the returned fragment as its arguments, so
	 * later changes to it are seen by that fragment.
	 */
	public static Fragment createFragment(Bundle bundle) {
		// This starting value is kept for STEP_HISTORY and for any detail_type not matched below.
		Fragment fragment = new PlaceholderFragment();
		
		// detail_type must be present, because a missing value makes the equals calls below throw
		// NullPointerException. getBoolean defaults to false, so a missing two_pane means single
		// pane.
		String detailType = bundle.getString("detail_type");
		boolean showDualPane = bundle.getBoolean("two_pane");
		
		if (detailType.equals(MENU_ITEM_TYPE)) {
			// In two-pane mode a menu screen gets back_disabled, which reaches it through the
			// arguments.
			if (showDualPane)
				bundle.putBoolean("back_disabled", true);
			
			MhcAppUser.Menu uiModuleName = null;
			// detail_id is read even when module_name is present, so it must always be an integer
			// string. parseInt throws NumberFormatException otherwise, including when the key is
			// missing.
			int index = Integer.parseInt(bundle.getString("detail_id"));
			MhcAppUser appUser = MhcAppUser.getInstance();
			
			// module_name takes precedence over the index. valueOf needs the exact constant name
			// and throws IllegalArgumentException for any other string.
			if (bundle.containsKey("module_name"))
				uiModuleName = MhcAppUser.Menu.valueOf(bundle.getString("module_name"));
			
			// With no module_name, a negative detail_id such as -1 leaves the name null and gives
			// a placeholder. A non-negative value must be a valid position in the user's menu
			// list, and that entry's own menu name is used.
			if (uiModuleName == null && index >= 0)
				uiModuleName = appUser.getMenuItemList().get(index).getUiMenuName();
			
			if (uiModuleName == null)
				fragment = new PlaceholderFragment();
			else {
				// Each menu module maps to one fragment class. The == comparisons are exact
				// because the values are enum constants.
				if (uiModuleName == MhcAppUser.Menu.INCENTIVES) {
					fragment = new IncentivesTabbedFragment();
				}
				else if (uiModuleName == MhcAppUser.Menu.POINTS) {
					fragment = new PointsTabbedFragment();
				} 
				else if (uiModuleName == MhcAppUser.Menu.REIMBURSEMENTS) {
					fragment = new ReimbursementsTabbedFragment();
				} 
				else if (uiModuleName == MhcAppUser.Menu.EARNED_REWARDS) {
					fragment = new EarnedRewardsMenuFragment();
				}
				else if (uiModuleName == MhcAppUser.Menu.STORE) {
					fragment = new StoreTabbedFragment();
				}
				else if (uiModuleName == MhcAppUser.Menu.RAFFLES) {
					fragment = new RafflesTabbedFragment();
				}
				else if (uiModuleName == MhcAppUser.Menu.CHALLENGES) {
					fragment = new ChallengesTabbedFragment();
				}
				else if (uiModuleName == MhcAppUser.Menu.HOME) {
					fragment = new HomeMenuFragment();
				}
				else if (uiModuleName == MhcAppUser.Menu.MESSAGE_CENTER) {
					fragment = new MessageCenterMenuFragment();
				}
				else if (uiModuleName == MhcAppUser.Menu.HSA_DEDUCTIBLES) {
					// HSA_DEDUCTIBLES is the only menu module with a separate fragment for
					// two-pane mode.
					if (showDualPane)
						fragment = new HSAandDeductiblesTabletMenuFragment();
					else
						fragment = new HSAandDeductiblesMenuFragment();
				}
				else if (uiModuleName == MhcAppUser.Menu.HEALTH_COACH) {
					fragment = new HealthCoachTabbedFragment();
				}
				else if (uiModuleName == MhcAppUser.Menu.ACTIVITY_TRACKER) {
					fragment = new ActivityTrackerTabbedFragment();
				}
				else if (uiModuleName == MhcAppUser.Menu.ASSESSMENT) {
					fragment = new AssessmentsTabbedFragment();
				}
				else if (uiModuleName == MhcAppUser.Menu.SETTINGS_TRACKER_APPS) {
					fragment = new SettingsActivityTrackerMenuFragment();
				}
				else if (uiModuleName == MhcAppUser.Menu.SETTINGS_DEPENDENTS) {
					fragment = new SettingsDependentsMenuFragment();
				}
				else if (uiModuleName == MhcAppUser.Menu.SETTINGS_PROFILE) {
					fragment = new SettingsProfileMenuFragment();
				}
				else if (uiModuleName == MhcAppUser.Menu.SETTINGS_HSA_CARRIERS) {
					fragment = new SettingsHSAandCarrierMenuFragment();
				}
				else if (uiModuleName == MhcAppUser.Menu.HELP_CENTER) {
					fragment = new HelpCenterMenuFragment();
				}
				else if (uiModuleName == MhcAppUser.Menu.SUMMARY) {
					fragment = new BenefitsSummaryMenuFragment();
				}
				else if (uiModuleName == MhcAppUser.Menu.ID_CARDS) {
					fragment = new BenefitsIDCardsMenuFragment();
				}
				else if (uiModuleName == MhcAppUser.Menu.DOCTORS) {
					fragment = new SearchDoctorsMenu();
				}
				else if (uiModuleName == MhcAppUser.Menu.HOSPITALS) {
					fragment = new SearchHospitalsMenuFragment();
				}
				else if (uiModuleName == MhcAppUser.Menu.URGENT_CARE) {
					// bundle values will be in SearchMapResults
					bundle.putString("action", "UrgentCare");
					// Urgent care reuses the map results screen, with action set to UrgentCare in
					// the shared bundle. A SEARCH_RESULTS detail uses the same class without that
					// key being set here.
					fragment = new SearchMapResults();
				}
				else {
					// Any menu constant without a case above shows the placeholder.
					fragment = new PlaceholderFragment();
				}
			}
		}
		else if (detailType.equals(INCENTIVE_DETAIL_ITEM_TYPE)) {
			// Incentive and point details share RewardDetailFragment; only the detail_type in the
			// arguments differs between the two.
			fragment = new RewardDetailFragment();
		}
		else if (detailType.equals(POINT_DETAIL_ITEM_TYPE)) {
			fragment = new RewardDetailFragment();
		}
		else if (detailType.equals(MESG_DETAIL_ITEM_TYPE)) {
			fragment = new MessageCenterDetailFragment();
		}
		else if (detailType.equals(EDIT_MESG_LIST_ITEM_TYPE)) {
			fragment = new MessageCenterEditFragment();
		}
		else if (detailType.equals(EXT_ACCOUNT_DETAIL_ITEM_TYPE)) {
			fragment = new DeductiblesDetailsFragment();
		}
		else if (detailType.equals(BIOMETRIC_VAL_DETAIL_ITEM_TYPE) || detailType.equals(HEALTH_RISK_DETAIL_ITEM_TYPE)) {
			// Biometric value and health-risk details share one fragment and, likewise, differ
			// only in their arguments.
			fragment = new HealthCoachDetailFragment();
		} 
		else if (detailType.equals(HEALTHRISK_HISTORY_ITEM_TYPE)) {
			fragment = new HealthCoachDetailHistoryFragment();
		} 
		else if (detailType.equals(NO_LINKED_ACCOUNTS_ITEM_TYPE)) {
			fragment = new ActivityTrackerNoLinkedAccountsFragment();
		}
		else if (detailType.equals(LINK_TRACKER_ACCOUNTS_ITEM_TYPE)) {
			fragment = new ActivityTrackerLinkAccountFragment();
		}
		else if (detailType.equals(VIDEO_PLAYER_ITEM_TYPE)) {
			fragment = new VideoPlayer();
		}
		else if (detailType.equals(QUIZ_ITEM_TYPE)) {
			fragment = new Quiz();
		}
		else if (detailType.equals(STEP_HISTORY_ITEM_TYPE)) {
			// Step history has no detail fragment; the placeholder is used
		}
		else if (detailType.equals(UPDATE_HSA_ACCOUNTS_ITEM_TYPE)) {
			fragment = new SettingsHSAandCarrierUpdateAccount();
		}
		else if (detailType.equals(LINK_HSA_ACCOUNTS_ITEM_TYPE)) {
			fragment = new SettingsHSAandCarrierLinkAccount();
		}
		else if (detailType.equals(PROVIDE_INFO_HSA_ACCOUNTS_ITEM_TYPE)) {
			fragment = new SettingsHSAandCarrierLinkMoreInfo();
		}
		else if (detailType.equals(BENEFIT_SUMMARY_ITEM_TYPE)) {
			fragment = new BenefitsSummaryDocumentFragment();
		}
		else if (detailType.equals(BENEFIT_ID_CARD_ITEM_TYPE)) {
			fragment = new BenefitsIDCardDetailFragment();
		}
        else if (detailType.equals(SEARCH_RESULTS)) {
            // The URGENT_CARE menu entry above uses this same class.
            fragment = new SearchMapResults();
        }
        else if (detailType.equals(DISPLAY_HOSPITAL_DETAILS)) {
            fragment = new SearchHospitalDetailsFragment();
        }
        else if (detailType.equals(DISPLAY_COSTS)) {
            fragment = new SearchCostsResultsFragment();
        }
		else if (detailType.equals(ASSESSMENT_DETAIL)) {
			// The Assessment detail type opens a menu fragment rather than a detail fragment.
			fragment = new AssessmentMenuFragment();
		}
		else if (detailType.equals(ASSESSMENT_SUBMISSION)) {
			fragment = new AssessmentSubmissionDetailFragment();
		}
		else if (detailType.equals(RESOURCE)) {
			fragment = new ClientResourcesMenuFragment();
		}
		else if (detailType.equals(SURVEY_ITEM_TYPE)) {
			fragment = new Survey();
		}
		else if (detailType.equals(CAREGAP_ITEM_TYPE)) {
			fragment = new CareGapDetailFragment();
		}
		else if (detailType.equals(CAREGOAL_ITEM_TYPE)) {
			fragment = new CareGoalDetailFragment();
		}
		else if (detailType.equals(FULFILLMENT_DETAIL_ITEM_TYPE)) {
			fragment = new FulfillmentDetailFragment();
		}
		else if (detailType.equals(STOREITEM_DETAIL_ITEM_TYPE)) {
			fragment = new StoreItemDetailFragment();
		}
		else if (detailType.equals(STOREORDER_DETAIL_ITEM_TYPE)) {
			fragment = new StoreOrderDetailFragment();
		}
		else if (detailType.equals(RAFFLE_DETAIL_ITEM_TYPE)) {
			fragment = new RaffleItemDetailFragment();
		}
		else if (detailType.equals(PAGE_LAYOUT_ITEM_TYPE)) {
			fragment = new PageLayoutFragment();
		}
		else if (detailType.equals(PAGE_GROUP_ITEM_TYPE)) {
			fragment = new PageLayoutGroupFragment();
		}

		// Every path, including the placeholder, receives the bundle as its arguments.
		fragment.setArguments(bundle);
		
		return fragment;
	}
}
