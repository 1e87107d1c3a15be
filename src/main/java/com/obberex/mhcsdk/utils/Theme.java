/*
 * Keeps a theme configuration as a map from top-level key to JSON block, and turns those blocks
 * into attribute maps that views read. loadTheme fills the shared elements map, so it must run
 * before any lookup; lookups made earlier find no blocks. The getElement variants and
 * getElementAttrs find a block by key, by key plus sub-key, or by a nested path. They then pass it
 * to _loadAttributes, which parses colors, scales pixel sizes by the device density from MhcUser,
 * and encodes scalars, alignment and font settings as ints. Icon blocks go through
 * _loadIconAttributes instead and yield strings, and the lookup methods turn parse failures into
 * null.
 */
package com.obberex.mhcsdk.utils;

import android.graphics.Color;

import com.obberex.mhcsdk.FontManager;
import com.obberex.mhcsdk.MhcUser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The static String fields are JSON property names and the static int fields are the codes written
 * into attribute maps. None of them is final, so reassigning one changes how every instance parses
 * and encodes. Instance state is the elements map and the raw theme object.
 */
public class Theme {

    private static final String TAG = Theme.class.getSimpleName();

    /**
     * Codes stored under FONT_WEIGHT and FONT_STYLE: normal 1, bold 2, italic 3, medium 4, light
     * 5, semi-bold 6. Weight and style share this one numbering.
     */
    public static int BOLD_VAL = 2;
    public static int ITALIC_VAL = 3;
    public static int NORMAL_VAL = 1;
    /**
     * Alignment codes written under the alignment keys. They overlap the font codes numerically (1
     * is both CENTER_ALIGNMENT and NORMAL_VAL), so a value only has meaning together with the key
     * it was stored under.
     */
    public static int LEFT_ALIGNMENT = 3;
    public static int RIGHT_ALIGNMENT = 2;
    public static int CENTER_ALIGNMENT = 1;
    public static int LIGHT_VAL = 5;
    public static int MEDIUM_VAL = 4;
    public static int SEMIBOLD_VAL = 6;

    /**
     * Some of these strings name top-level blocks, which are keys of elements, such as
     * CONTENT_BLOCK or QUIZ_ANS_BG. Others name properties inside a block, such as COLOR or
     * TOP_PADDING. Each must match the JSON property name exactly.
     */
    public static String FIGURES_LABEL = "figuresLabel";
    public static String FIGURES_VALUE = "figuresValue";
    public static String HINT_COLOR = "hintColor";
    public static String FIGURES_VALUE_SM = "figuresValueSmall";
    public static String HEADING1 = "heading1";
    public static String HEADING2 = "heading2";
    public static String BODY = "body";
    public static String LINE1_TEXT = "line1Text";
    public static String SELECTED_MESSAGE = "selectedMessage";
    public static String MENU_ICON = "menuIcon";
    public static String PRIMARY_BUTTON = "primaryButton";
    public static String MARGINS_WIDTH_BUTTON = "marginsWidthButton";
    public static String FOOTER_BAR = "footerBar";
    public static String NAVIGATION_MENU = "navigationMenu";
    public static String NAVMENU_USERNAME = "username";
    public static String NAVMENU_CATEGORY = "navigationCategory";
    public static String NAVMENU_SELECTED = "selected";
    public static String NAVMENU_DESELECTED = "deselected";
    public static String ANSWER_SELECTOR = "answerSelector";
    public static String SELECTION_LIST_BLOCK = "selectionListBlock";
    public static String QUESTIONNAIRE_HEADING1 = "questionnaireHeading1";
    public static String QUESTIONNAIRE_BODYBOLD = "questionnaireBodyBold";
    public static String QUESTIONNAIRE_BODY = "questionnaireBody";
    public static String QUESTIONNAIRE_HEADING2 = "questionnaireHeading2";
    public static String QUESTIONNAIRE_ANSWER = "questionnaireAnswer";
    public static String IMAGE = "image";
    public static String MILESTONE_BLOCK = "milestoneBlock";
    public static String INCENTIVES_BLOCK = "incentivesBlock";
    public static String POINTS_BLOCK = "pointsBlock";
    public static String SELECTED_ITEM_BG = "selectedItemBackground";
    public static String SELECTED_ITEM = "selectedItem";
    public static String SELECTED_ITEM_TEXT = "selectedItemText";
    public static String REC_CONTENT_BLOCK = "recommendedContentBlock";
    public static String LEADERS_BLOCK = "leadersBlock";
    public static String COLLECTION_BLOCK = "collectionBlock";
    public static String ALERT_ICON = "alertIcon";
    public static String SEARCH_ALERT_ICON = "searchAlertIcon";
    public static String MILESTONE_HDR = "milestoneHeader";
    public static String LEADER_HEADER = "leaderHeader";
    public static String LEADER_HEADER_BLOCK = "leaderHeaderBlock";
    public static String TITLE_TEXT = "titleText";
    public static String SECTION_HEADER = "sectionHeader";
    public static String ARTICLE_DIVIDER = "articleDivider";
    public static String RACE_BANNER = "raceBanner";
    public static String DOTS_BLOCK = "dotsBlock";
    public static String ANIMATED_POINTS = "animatedPointsBlock";
    public static String DEDUCTIBLE_CHART = "deductibleChart";
    public static String CIRCLE_CHART = "circleChart";
    public static String STATUS_CHART = "statusChart";
    public static String RISK_CHART = "riskChart";
    public static String ACTIVITY_TRACKER_CHART = "activityTrackerChart";
    public static String BIOMETRIC_CHART = "biometricChart";
    public static String CHALLENGE_MAP = "challengeMap";
    public static String INCENTIVE_CIRCLE_CHART = "incentiveCircleChart";
    public static String CHALLENGES_CIRCLE_CHART = "challengesCircleChart";
    public static String REIMBURSEMENT_CIRCLE_CHART = "reimbursementCircleChart";
    public static String POINTS_CIRCLE_CHART = "pointsCircleChart";
    public static String MAP_BLOCK_COMPLETE = "mapBlockComplete";
    public static String MAP_BLOCK_INCOMPLETE = "mapBlockIncomplete";
    public static String CHART_TEXT = "chartText";
    public static String CHART_SIZE = "chartSize";
    public static String ARC_THICKNESS = "arcThickness";

    // Colors for Alerts
    public static String ALERT_BORDER_COLOR = "alertBorderColor";
    public static String ALERT_TEXT = "alertText";

    public static String LINK_DIVIDER = "linkDivider";
    public static String LIST_DATE_BLOCK = "listDateBlock";
    public static String MAP_COMPLETE = "complete";
    public static String MAP_INCOMPLETE = "incomplete";
    public static String MAP_TEXT_COMPLETE = "mapTextComplete";
    public static String MAP_TEXT_INCOMPLETE = "mapTextIncomplete";

    public static String UNREAD_ICON = "unreadIcon";
    public static String BODY_EMPHASIS = "bodyEmphasis";
    public static String BODY_BOLD = "bodyBold";
    public static String BODY_TEXT = "bodyText";
    public static String GOOD_COLOR = "goodColor";
    public static String DANGER_COLOR = "dangerColor";
    public static String WARNING_COLOR = "warningColor";
    public static String BLOCK_COLOR = "blockColor";
    /**
     * POPUP_HEADER and HEADER hold the same string, so either constant reaches the same property.
     */
    public static String POPUP_HEADER = "header";
    public static String POPUP_DIVIDER = "popupDivider";
    public static String HEADER = "header";
    public static String DIVIDER_COLOR = "dividerColor";
    public static String TITLE = "title";
    public static String ICON_TEXT = "icon";
    public static String TITLE_TEXT_ALIGNMENT = "titleTextAlignment";
    public static String BODY_TEXT_ALIGNMENT = "bodyTextAlignment";
    public static String LINK = "link";
    public static String LINK_INACTIVE = "linkInactive";
    public static String INFO_PAGE = "infoPage";
    public static String INTERIOR_BORDER_COLOR = "interiorBorderColor";
    public static String EXTERIOR_BORDER_COLOR = "exteriorBorderColor";
    public static String COMPLETE_COLOR = "completeColor";
    public static String INCOMPLETE_COLOR = "incompleteColor";
    public static String CHEVRON_ICON = "chevronIcon";
    public static String STORE_TILE_BLOCK = "storeTileBlock";
    public static String STORE_TILE = "storeTile";
    public static String BG_IMAGE = "backgroundImage";
    public static String BACKGROUND = "background";
    public static String SOURCE = "sourceText";
    public static String OPACITY = "opacity";
    public static String CENTER_X_OFFSET = "centerXOffset";
    public static String CENTER_Y_OFFSET = "centerYOffset";
    public static String TOPTEXT_X_OFFSET = "topTextXOffset";
    public static String TOPTEXT_Y_OFFSET = "topTextYOffset";
    public static String BOTTOMTEXT_X_OFFSET = "bottomTextXOffset";
    public static String BOTTOMTEXT_Y_OFFSET = "bottomTextYOffset";
    public static String ALIGNMENT = "alignment";
    public static String SEARCH_INPUT_BLOCK = "searchInputBlock";
    public static String INPUT_BLOCK = "inputBlock";
    public static String NOTIFICATION_BLOCK = "notificationBlock";
    public static String FILTERED_LIST_BLOCK = "filteredListBlock";
    public static String BANNER_BLOCK = "bannerBlock";
    public static String TILE_BLOCK = "tileBlock";
    public static String CONTENT_BLOCK = "contentBlock";
    public static String EMPHASIS_BLOCK = "emphasisBlock";
    public static String SCROLLAREA_BLOCK = "scrollAreaBlock";
    public static String MULTILABEL_ITEM_BOCK = "multiLabelItemBlock";
    public static String LIST_BLOCK = "listBlock";
    public static String TILE = "tile";
    public static String TILE_CENTERTEXT = "centerText";
    public static String TILE_BOTTOMTEXT = "bottomText";
    public static String SUBJECT_BLOCK = "subjectBlock";
    public static String SUBJECTBLOCK_DATE = "date";
    public static String SUBJECTBLOCK_SUBJECT = "subject";
    public static String SEGMENTED_CONTROL = "segmentedControl";
    public static String FILTER_CHIP_BLOCK = "filterChip";
    public static String FILTER_SEG_BLOCK = "filterSegment";
    public static String CHIP_IMG_LABEL_PADDING = "chipImageToLabelPadding";
    public static String CHIP_WIDTH = "chipWidth";
    public static String MIN_CHIP_WIDTH = "minimumChipWidth";
    public static String SEG_HEIGHT = "segmentHeight";
    public static String INTER_CHIP_HORIZONTAL_PADDING = "interChipHorizontalPadding";
    public static String INTER_CHIP_VERTICAL_PADDING = "interChipVerticalPadding";
    public static String INTER_ITEM_HOR_PADDING = "interItemHorizontalPadding";
    public static String INTER_ITEM_VERT_PADDING = "interItemVerticalPadding";
    /**
     * Holds the same string as INTER_ITEM_VERT_PADDING. In _loadAttributes the raw-int loop runs
     * after the pixel loop, so the value finally stored for this key is the unconverted int.
     */
    public static String INTER_ITEM_VERTICAL_PADDING = "interItemVerticalPadding";
    public static String ITEM_LINE1 = "itemLine1";
    public static String ITEM_LINE2 = "itemLine2";
    public static String ITEM_LINE3 = "itemLine3";
    public static String ITEM_LINE4 = "itemLine4";
    public static String ITEM_LINE5 = "itemLine5";
    public static String SELECTION_ITEM_BLOCK = "selectionItemBlock";
    public static String CHECKBOX_CHECKED = "checkboxCheckedIcon";
    public static String CHECKBOX_UNCHECKED = "checkboxUncheckedIcon";
    public static String SELECTED_DOT_COLOR = "selectedDotColor";
    public static String SELECTED_DOT_OPACITY = "selectedDotOpacity";
    public static String DESELECTED_DOT_COLOR = "deselectedDotColor";
    public static String DESELECTED_DOT_OPACITY = "deselectedDotOpacity";
    public static String CHECKMARK_ICON = "checkmarkIcon";
    public static String CHECKMARK_COMPLETE_ICON = "checkmarkCompleteIcon";
    public static String CHECKMARK_INCOMPLETE_ICON = "checkmarkIncompleteIcon";
    public static String SEARCH_ICON = "searchIcon";
    public static String RADIO_COMPLETE_ICON = "radioCompleteIcon";
    public static String RADIO_INCOMPLETE_ICON = "radioIncompleteIcon";
    public static String INPUT_FIELD_HINT = "inputFieldHint";
    public static String INPUT_FIELD_LABEL = "inputFieldLabel";
    public static String INPUT_BOOLEAN_LABEL = "inputBooleanLabel";
    public static String INPUT_FIELD_ALERT = "inputFieldAlert";
    public static String INPUT_FIELD_TEXT = "inputFieldText";
    public static String CORRECT_ICON = "correctIcon";
    public static String INCORRECT_ICON = "incorrectIcon";
    public static String FILTERS_TO_LIST_PADDING = "filtersToListVerticalPadding";
    public static String SELECTED_SEGMENT = "selectedSegment";
    public static String DESELECTED_SEGMENT = "deselectedSegment";
    /**
     * Same string as NAVMENU_SELECTED.
     */
    public static String SELECTED = "selected";
    public static String DESELECTED_ITEM_BG = "deselectedItemBackground";
    public static String PLACEHOLDER_FONT_COLOR = "placeholderFontColor";
    public static String SEARCH_FIELD = "searchField";
    public static String SEARCH_FIELD_HINT = "searchFieldHint";
    public static String SEARCH_FIELD_LABEL = "searchFieldLabel";
    public static String SEARCH_FIELD_ALERT = "searchFieldAlert";
    public static String DISABLED_BUTTON = "disabled";
    public static String TOUCHED_BUTTON = "touchDown";
    public static String FIGURES_LABEL_GOOD = "figuresLabelGood";
    public static String FIGURES_LABEL_UNKNOWN = "figuresLabelUnknown";
    public static String FIGURES_LABEL_BORDERLINE = "figuresLabelBorderline";
    public static String FIGURES_LABEL_HIGN = "figuresLabelHigh";
    public static String QUESTIONNAIRE_FIG_LABEL = "questionnaireFiguresLabel";
    public static String EXPLANATION = "explanationText";
    public static String ANS_DESELECTED = "answerDeselected";
    public static String ANS_SELECTED = "answerSelected";
    public static String QUIZ_ANS_BG = "quizAnswerBackground";
    public static String HIGHLIGHTED = "highlighted";
    public static String HIGHLIGHT_NUMBER = "highlightNumber";
    public static String CONTENT_DIVIDER = "contentDivider";
    public static String LEFT_PADDING = "leftPadding";
    public static String RIGHT_PADDING = "rightPadding";
    public static String BOTTOM_PADDING = "bottomPadding";
    public static String TOP_PADDING = "topPadding";
    public static String LEFT_MARGIN = "leftMargin";
    public static String RIGHT_MARGIN = "rightMargin";
    public static String BOTTOM_MARGIN = "bottomMargin";
    public static String TOP_MARGIN = "topMargin";
    public static String CORNER_RADIUS = "cornerRadius";
    public static String SHADOW_COLOR = "shadowColor";
    public static String SHADOW_TYPE = "shadowType";
    public static String DIGIT_COUNT = "digitCount";
    public static String BGCOLOR = "backgroundColor";
    public static String BORDER_COLOR = "borderColor";
    /**
     * Never read from JSON here; _loadAttributes writes it, derived from SHADOW_TYPE.
     */
    public static String SHADOW_ELEVATION = "shadowElevation";
    public static String COLOR = "color";
    public static String FONT_FAMILY = "fontFamily";
    public static String FONT_WEIGHT = "fontWeight";
    public static String FONT_COLOR = "fontColor";
    public static String FONT_SIZE = "fontSize";
    public static String FONT_STYLE = "fontStyle";
    /**
     * In an icon block this holds a hexadecimal code point, which _loadIconAttributes turns into
     * the character itself.
     */
    public static String ICON_CHAR = "iconChar";
    public static String HELP_ICON = "infoIcon";
    public static String NUMBER_EMPHASIS = "numberEmphasis";
    public static String HEADER_TITLE = "headerTitle";
    public static String INFO_ICON = "headerInfoIcon";
    public static String HEADER_LINK = "headerLink";
    public static String BUTTON_GROUP = "buttonGroup";
    public static String SECONDARY_BUTTON = "secondaryButton";
    public static String DIVIDER = "divider";
    public static String HEADING3 = "heading3";
    public static String HEADING2_EMPHASIS = "heading2Emphasis";
    public static String TOP_NAV_BAR = "topNavigationBar";
    public static String PROGRESS_BAR = "progressBar";
    public static String PLE_SEGMENTED_CONTROL = "pageLayoutSegmentedControl";
    public static String POP_UP = "popUp";
    public static String CAPTION = "caption";
    public static String LINE1_TEXT_ALIGNMENT = "line1TextAlignment";
    public static String FIELD = "field";

    // Bottom navigation, social feed, chat, search-filter and tabs elements
    public static String BOTTOM_NAVIGATION = "bottomNavigation";
    public static String DESELECTED_ITEM = "deselectedItem";
    public static String SELECTED_BADGE = "selectedBadge";
    public static String DESELECTED_BADGE = "deselectedBadge";
    public static String MODAL_TOP_NAV_BAR = "modalTopNavigationBar";
    public static String SOCIAL_FEED = "socialFeed";
    public static String FEED_NAME = "feedName";
    public static String MEMBER_COUNT = "memberCount";
    public static String NEW_POST_PROMPT = "newPostPrompt";
    public static String NEW_POST_IMAGE_ICON = "newPostImageIcon";
    public static String READ_ONLY_FEED_MESG = "readOnlyFeedMessage";
    public static String FEED_SORT_DROPDOWN = "feedSortDropdown";
    public static String USER_NAME = "userName";
    public static String CREATE_POST = "createPost";
    public static String POSTER_NAME = "posterName";
    public static String POST_TIME = "postTime";
    public static String POST_TEXT = "postText";
    public static String SENTIMENT_COUNT = "sentimentCount";
    public static String COMMENT_COUNT = "commentCount";
    public static String POST_LIKE_TEXT = "postLikeText";
    public static String POST_COMMENT_TEXT = "postCommentText";
    public static String POST_LIKE_IMG = "postLikeImage";
    public static String POST_LIKE_IMG_SELECTED = "postLikeImageSelected";
    public static String POST_COMMENT_IMG = "postCommentImage";
    public static String SENTIMENT_H_DIV = "sentimentHorizontalDivider";
    public static String SEE_MORE = "seeMore";
    public static String DELETED_POST = "deletedPost";
    public static String DELETE_POST_ICON = "deletePostIcon";
    public static String COMMENT_CARD = "commentCard";
    public static String COMMENTER_NAME = "commenterName";
    public static String COMMENT_TEXT = "commentText";
    public static String COMMENT_TIME = "commentTime";
    public static String COMMENT_LIKE_LINK = "commentLikeLink";
    public static String COMMENT_LIKE_SELECTED = "commentLikeSelected";
    public static String COMMENT_REPLY_LINK = "commentReplyLink";
    public static String COMMENT_DELETE_LINK = "commentDeleteLink";
    public static String COMMENT_BG = "commentBackground";
    public static String COMMENT_REPLIESTO_NAME = "commentRepliesToName";
    public static String CHAT_ELEMENT = "chatElement";
    public static String USER_CHAT_BUBBLE = "userChatBubble";
    public static String OTHERS_CHAT_BUBBLE = "othersChatBubble";
    public static String NAME_AND_TIME = "nameAndTime";
    public static String MESSAGE_LIKE_IMG = "messageLikeImage";
    public static String MESSAGE_LIKE_IMG_SELECTED = "messageLikeImageSelected";
    public static String MESSAGE_DISLIKE_IMG = "messageDislikeImage";
    public static String MESSAGE_DISLIKE_IMG_SELECTED = "messageDislikeImageSelected";
    public static String DISCLOSURE = "disclosure";
    public static String DISCLOSURE_BUTTON = "disclosureButton";
    public static String SEARCH_FILTER_LIST = "searchFilterList";
    public static String SEARCH_RESULT_ITEM = "searchResultItem";
    public static String FILTER_LIST = "filterList";
    public static String FILTER_GROUP_HEADING = "filterGroupHeading";
    public static String FILTER_ITEM = "filterItem";
    public static String HORIZONTAL_DIVIDER = "horizontalDivider";
    public static String LINE1 = "line1";
    public static String LINE2 = "line2";
    public static String LINE3 = "line3";
    public static String TOP_LINE1_TEXT = "topLine1Text";
    public static String TOP_LINE2_TEXT = "topLine2Text";
    public static String LINE_TABS = "lineTabs";
    public static String SEG_TABS = "segmentTabs";
    public static String BUTTON_TABS = "buttonTabs";
    public static String TAB_CONTROL_GROUP_OUTER = "tabControlGroupOuter";
    public static String TAB_CONTROL_GROUP = "tabControlGroup";
    public static String TAB_CONTROL = "tabControl";
    public static String LABEL = "label";
    public static String TAB_WIDTH = "tabWidth";
    public static String INTER_TAB_PADDING = "interTabPadding";
    public static String INTER_TAB_LINE_COLOR = "interTabLineColor";
    public static String INTER_TAB_LINE_WIDTH = "interTabLineWidth";
    public static String INTER_TAB_LINE_TOP_PADDING = "interTabLineTopPadding";
    public static String INTER_TAB_LINE_BOTTOM_PADDING = "interTabLineBottomPadding";
    public static String INTER_TAB_LINE_LEFT_PADDING = "interTabLineLeftPadding";
    public static String INTER_TAB_LINE_RIGHT_PADDING = "interTabLineRightPadding";
    /**
     * These four colors and BORDER_WIDTH and CALC_ROUNDED_END are the keys _loadAttributes adds
     * only when the block has them. Every other listed key is always filled.
     */
    public static String IMAGE_COLOR = "imageColor";
    public static String FOREGROUND_COLOR = "foregroundColor";
    public static String CARD_COLOR = "cardColor";
    public static String TOP_BORDER_COLOR = "topBorderColor";
    public static String BORDER_WIDTH = "borderWidth";
    public static String CALC_ROUNDED_END = "calcRoundedEnd";
    /**
     * The image paddings are in the pixel list, so loaded maps always contain them, with 0 when
     * absent.
     */
    public static String IMAGE_TOP_PADDING = "imageTopPadding";
    public static String IMAGE_BOTTOM_PADDING = "imageBottomPadding";
    public static String IMAGE_LEFT_PADDING = "imageLeftPadding";
    public static String IMAGE_RIGHT_PADDING = "imageRightPadding";


    /************************ Theme is used for all mapping with list of theme attributes and its values ***************************/
    JSONObject themeJSONObject;
    public int appColor;
    float scale = 1.0f;
    public static int FIELD_RADIUS = 5;
    String fontColorDefault = "#4E4E4E";
    /**
     * setElements replaces this map instance, and loadTheme clears whichever map is current,
     * including one passed in through setElements.
     */
    private HashMap<String, JSONObject> elements = new HashMap<String, JSONObject>();   // JSONObject value for every element like figuresLabel, headingsHeading1

    public int getAppColor() {
        return appColor;
    }

    public void setAppColor(String color) {
    }


    public int getPxValue(int dpValue) {
        // The density is read on every call, so a change in MhcUser's density affects later
        // conversions but not maps already built.
        float dnstyDpi = MhcUser.getInstance().getDeviceDensity();
        // Adding 0.5 before the int cast rounds halves up for positive input: 3dp at density 1.5
        // gives 4.5 + 0.5 = 5.0, so 5. The cast truncates toward zero, so negatives behave
        // differently: -3dp at density 2 gives -5.5, so -5.
        int pxval = (int) ((dpValue * dnstyDpi) + 0.5f);
        return pxval;
    }

    //used for getting Drawable
    public JSONObject getRawElement(String key) {
        // Returns the stored block without parsing it, so no color or number conversion happens;
        // an unknown key gives null.
        return elements.get(key);
    }

    /**
     * Raw block at a path such as [SEG_TABS, TAB_CONTROL, SELECTED]; null when a step is missing.
     */
    public JSONObject getRawElement(ArrayList<String> path) {
        // path.get(0) throws IndexOutOfBoundsException on an empty list, so the path must have at
        // least one step.
        JSONObject thisElm = elements.get(path.get(0));
        // The loop stops as soon as a step yields null. optJSONObject also gives null when the
        // value exists but is not an object, for example a step that lands on a color string.
        for (int ix = 1; ix < path.size() && thisElm != null; ix++) {
            thisElm = thisElm.optJSONObject(path.get(ix));
        }
        return thisElm;
    }

    /**
     * The backgroundImage URL of the block at the path, or null.
     */
    public String getBackgroundImageURL(ArrayList<String> path) {
        return Utils.parseJSON(getRawElement(path), BG_IMAGE, null);
    }

    /**
     * Same as getElementAttrs for a path list, but a missing path gives an empty map (its callers read it directly).
     */
    public HashMap<String, Integer> getElement(ArrayList<String> path) {
        // An empty path becomes an empty array, which getElementAttrs answers with null, so it
        // also ends as an empty map here. A block that fails to parse is likewise hidden as an
        // empty map.
        HashMap<String, Integer> attrs = getElementAttrs(path.toArray(new String[0]));
        return attrs != null ? attrs : new HashMap<String, Integer>();
    }

    //used for getting list of tuples

    /**
     * Get the element by specified key and convert into color for bkgcolor, border color, shadow color, font color, placeholder font color
     * and integer value for radius
     */
    public HashMap<String, Integer> getElement(String key) {
        // An unknown key yields null here, and _loadAttributes returns null for a null block.
        JSONObject thisElm = elements.get(key);
        // Any exception discards the whole block and gives null rather than a partial map, for
        // example Color.parseColor rejecting a color string or Float.valueOf rejecting a scalar.
        try {
            HashMap<String, Integer> attrs = _loadAttributes(thisElm);
            return attrs;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Unlike getElement(key), an existing block without the sub-key gives an empty map, not null.
     * Only a missing top-level block or a failed parse gives null. For example, a segmentTabs
     * block with no selected property returns an empty map for (SEG_TABS, SELECTED).
     */
    public HashMap<String, Integer> getElement(String key, String specifiedKey) {
        JSONObject thisElm = elements.get(key);
        HashMap<String, Integer> attrs = null;
        if (thisElm == null) {
            return null;
        }
        attrs = new HashMap<String, Integer>();
        if (thisElm.has(specifiedKey)) {
            try {
                // getJSONObject throws when the sub-key holds a non-object such as a string, and
                // the catch turns that into null.
                thisElm = thisElm.getJSONObject(specifiedKey);
                attrs = _loadAttributes(thisElm);
            } catch (Exception e) {
                return null;
            }
        }
        return attrs;
    }

    /**
     * Walks from a top-level block down through nested objects; for example {SEG_TABS,
     * TAB_CONTROL} parses the tabControl object inside segmentTabs. A null or empty array, an
     * unknown first key or any missing step gives null. A step whose value is not an object makes
     * getJSONObject throw, which also gives null.
     */
    public HashMap<String, Integer> getElementAttrs(String[] keys) {

        HashMap<String, Integer> attrs = null;
        JSONObject thisElm;

        if (keys == null || keys.length == 0) {
            return null;
        }

        String key = keys[0];
        if (!elements.containsKey(key)) {
            return null;
        }
        attrs = new HashMap<String, Integer>();
        try {
            thisElm = elements.get(key);
            // With a single key the loop is skipped and the top-level block itself is parsed.
            if (keys.length > 1) {
                for (int ix = 1; ix < keys.length; ix++) {
                    if (!thisElm.has(keys[ix])) {
                        return null;
                    }
                    thisElm = thisElm.getJSONObject(keys[ix]);
                }
            }
            attrs = _loadAttributes(thisElm);
        } catch (Exception e) {
            return null;
        }

        return attrs;
    }

    /**
     * Same contract as getElement(key, specifiedKey), but starts from a block the caller already
     * holds, such as one from getRawElement. A null parent gives null, a missing key an empty map,
     * and a non-object or unparsable child null.
     */
    public HashMap<String, Integer> getElementFromJSONBlock(JSONObject thisParentElm, String key) {
        HashMap<String, Integer> attrs = null;

        if (thisParentElm == null) {
            return null;
        }
        attrs = new HashMap<String, Integer>();
        if (thisParentElm.has(key)) {
            try {
                JSONObject thisElm = thisParentElm.getJSONObject(key);
                attrs = _loadAttributes(thisElm);
            } catch (Exception e) {
                return null;
            }
        }
        return attrs;
    }

    //used for getting list of icon strings
    public HashMap<String, String> getIconElement(String key) {
        HashMap<String, String> attrs;
        // An unknown key passes null to _loadIconAttributes, whose first has() call then throws
        // NullPointerException. The catch turns that, and any parse error, into null.
        JSONObject thisElm = elements.get(key);
        try {
            attrs = _loadIconAttributes(thisElm);
            return attrs;
        } catch (Exception e) {
            return null;
        }
    }

    @SuppressWarnings("unused")
    public void loadTheme(JSONObject themeJSONObject) throws JSONException {
        this.themeJSONObject = themeJSONObject;
        // Clearing first means blocks from a previous theme do not survive a reload.
        elements.clear();
        Iterator<String> keys = themeJSONObject.keys();
        String key;
        while (keys.hasNext()) {
            key = keys.next();
            try {
                // Top-level values that are not JSON objects make getJSONObject throw and are
                // skipped, so elements only ever holds objects.
                elements.put(key, themeJSONObject.getJSONObject(key));
            } catch (JSONException e) {
                continue;
            }
        }
    }

    /**
     * A missing key, or a value getInt cannot convert, yields defaultVal. A fractional number is
     * truncated by getInt, so 12.7 becomes 12. thisElm must be non-null; _loadAttributes checks
     * this before calling.
     */
    private int _getIntFromJSON(JSONObject thisElm, String key, int defaultVal) {
        int value;
        try {
            value = thisElm.getInt(key);
        } catch (JSONException e) {
            value = defaultVal;
        }
        return value;
    }

    /**
     * A value whose text is "null", which is how getString renders a JSON null, also falls back to
     * defaultVal, so callers never receive that literal.
     */
    private String _getStringFromJSON(JSONObject thisElm, String key, String defaultVal) {
        String value;
        try {
            value = thisElm.getString(key);
        } catch (JSONException e) {
            value = defaultVal;
        }

        if (value.equals("null")) {
            value = defaultVal;
        }
        return value;
    }

    private String _getColorFromJSON(JSONObject thisElm, String key) {
        // Passes a null default, which the three-argument form replaces with its fixed fallback
        // string, so this form never returns an empty string.
        return _getColorFromJSON(thisElm, key, null);
    }

    private String _getColorFromJSON(JSONObject thisElm, String key, String defaultValue) {
        // An empty defaultValue is kept as is, so a caller can pass "" to learn that the key was
        // absent or empty.
        String value = defaultValue == null ? "#0106000d" : defaultValue;
        try {
            String gotColor = thisElm.getString(key);
            // An empty string in the JSON is ignored and the default stays. Any other text is
            // returned unchecked and only validated later by Color.parseColor.
            if (!gotColor.isEmpty()) value = gotColor;

        } catch (Exception e) {

        }
        return value;
    }

    /**
     * Builds one int map from a block. Keys in the color, font color, pixel, scalar, alignment and
     * raw-int lists are always present, filled with defaults when absent. The remaining keys
     * appear only when the block has them. A null block gives null, and exceptions from
     * Color.parseColor, Float.valueOf or getString reach the caller.
     */
    public HashMap<String, Integer> _loadAttributes(JSONObject thisElm) throws JSONException {

        if (thisElm == null) {
            return null;
        }
        HashMap<String, Integer> attrs = new HashMap<>();

        //Color attributes
        String value;
        // Every key in this list ends up in the map: a missing or empty color falls back to the
        // fixed string from _getColorFromJSON, so callers may read these keys without containsKey.
        String[] colorVal = new String[]{COLOR, SHADOW_COLOR, BLOCK_COLOR, BGCOLOR, BORDER_COLOR,
                DIVIDER_COLOR, COMPLETE_COLOR, INCOMPLETE_COLOR, INTERIOR_BORDER_COLOR, EXTERIOR_BORDER_COLOR,
                GOOD_COLOR, DANGER_COLOR, WARNING_COLOR, ALERT_BORDER_COLOR, SELECTED_DOT_COLOR, DESELECTED_DOT_COLOR};
        // Font colors default to opaque black, #000000, instead of the shared fallback.
        String[] fontColorVal = new String[]{PLACEHOLDER_FONT_COLOR, FONT_COLOR};
        for (String s : colorVal) {
            value = _getColorFromJSON(thisElm, s);
            // Color.parseColor yields an ARGB int; "#FF8800" becomes 0xFFFF8800 with full alpha.
            // An unrecognized string throws IllegalArgumentException and aborts the whole map.
            if (!value.isEmpty()) attrs.put(s, Color.parseColor(value));
        }
        for (String s : fontColorVal) {
            value = _getColorFromJSON(thisElm, s, "#000000");
            if (!value.isEmpty()) attrs.put(s, Color.parseColor(value));
        }

        //Int Pixel Values
        String[] pxVal = new String[]{TOP_PADDING, BOTTOM_PADDING,
                RIGHT_PADDING, LEFT_PADDING, TOP_MARGIN, BOTTOM_MARGIN, RIGHT_MARGIN, LEFT_MARGIN,
                CORNER_RADIUS, INTER_ITEM_HOR_PADDING, INTER_ITEM_VERT_PADDING,
                IMAGE_TOP_PADDING, IMAGE_BOTTOM_PADDING, IMAGE_LEFT_PADDING, IMAGE_RIGHT_PADDING};
        // Each dp value goes through getPxValue, with absent ones as 0, so 8 at density 2.0 is
        // stored as 16.
        for (String s : pxVal) {
            attrs.put(s, getPxValue(_getIntFromJSON(thisElm, s, 0)));
        }

        //Float Scalar Values
        String[] scalarVal = new String[]{OPACITY, CENTER_X_OFFSET, CENTER_Y_OFFSET, TOPTEXT_X_OFFSET, TOPTEXT_Y_OFFSET,
                BOTTOMTEXT_X_OFFSET, BOTTOMTEXT_Y_OFFSET, CHART_SIZE, ARC_THICKNESS, SELECTED_DOT_OPACITY, DESELECTED_DOT_OPACITY};
        // A non-numeric string makes Float.valueOf throw NumberFormatException. The int cast
        // truncates, so "0.857" gives 85.7 and is stored as 85.
        for (String s : scalarVal) {
            value = _getStringFromJSON(thisElm, s, s.equals(OPACITY) || s.equals(SELECTED_DOT_OPACITY)
                    || s.equals(DESELECTED_DOT_OPACITY) ? "1" : "100");
            // Scalars are stored as hundredths so they fit the int map. For example, opacity
            // "0.85" is stored as 85. When the key is absent, an opacity defaults to "1" (stored as
            // 100) and other scalars default to "100" (stored as 10000).
            attrs.put(s, (int) (Float.valueOf(value) * 100));
        }

        //Alignment Values
        String[] alignments = new String[]{ALIGNMENT, TITLE_TEXT_ALIGNMENT, BODY_TEXT_ALIGNMENT, LINE1_TEXT_ALIGNMENT};
        // Only the exact lowercase strings "left" and "right" change the code. Anything else,
        // including absence, "Left" or a JSON null, gives CENTER_ALIGNMENT.
        for (String s : alignments) {
            value = _getStringFromJSON(thisElm, s, "center");
            int alignment = CENTER_ALIGNMENT;
            switch (value) {
                case "left":
                    alignment = LEFT_ALIGNMENT;
                    break;
                case "right":
                    alignment = RIGHT_ALIGNMENT;
                    break;
                case "center":
                default:
                    alignment = CENTER_ALIGNMENT;
                    break;
            }
            attrs.put(s, alignment);
        }

        //Int Pixel Differ Values
        String[] dpxVal = new String[]{CHIP_IMG_LABEL_PADDING, INTER_CHIP_VERTICAL_PADDING,
                INTER_CHIP_HORIZONTAL_PADDING, MIN_CHIP_WIDTH, CHIP_WIDTH, SEG_HEIGHT, INTER_ITEM_VERTICAL_PADDING,
                FILTERS_TO_LIST_PADDING};
        // These are stored as given, without density scaling, so 12 stays 12.
        // INTER_ITEM_VERTICAL_PADDING here overwrites the pixel value stored earlier under the
        // same string.
        for (String s : dpxVal) {
            attrs.put(s, _getIntFromJSON(thisElm, s, 0));
        }

        //other
        // Callers test these with containsKey, so they are added only when the block has them.
        for (String s : new String[]{IMAGE_COLOR, FOREGROUND_COLOR, CARD_COLOR, TOP_BORDER_COLOR}) {
            value = _getColorFromJSON(thisElm, s, "");
            if (!value.isEmpty()) attrs.put(s, Color.parseColor(value));
        }
        // Border width and rounded end are density-scaled like the paddings but, unlike them, are
        // left out when absent.
        for (String s : new String[]{BORDER_WIDTH, CALC_ROUNDED_END}) {
            if (thisElm.has(s))
                attrs.put(s, getPxValue(_getIntFromJSON(thisElm, s, 0)));
        }
        // Only elevation1 to elevation3 map to 1 to 3. Any other shadowType still adds
        // SHADOW_ELEVATION, as 0.
        if (thisElm.has(SHADOW_TYPE)) {
            String shadowType = thisElm.getString(SHADOW_TYPE);
            int shadowElevation = 0;
            if (shadowType.equals("elevation1"))
                shadowElevation = 1;
            if (shadowType.equals("elevation2"))
                shadowElevation = 2;
            if (shadowType.equals("elevation3"))
                shadowElevation = 3;
            attrs.put(SHADOW_ELEVATION, shadowElevation);
        }
        if (thisElm.has(DIGIT_COUNT)) {
            // The default 3 applies only when the key exists but is not an int.
            attrs.put(DIGIT_COUNT, _getIntFromJSON(thisElm, DIGIT_COUNT, 3));
        }
        if (thisElm.has(FONT_FAMILY)) {
            int fontId = FontManager.getFontId(thisElm.getString(FONT_FAMILY));
            attrs.put(FONT_FAMILY, fontId);
        }
        if (thisElm.has(FONT_WEIGHT)) {
            // Matching is exact and case-sensitive; unrecognized weights such as "heavy", and a
            // JSON null, stay NORMAL_VAL.
            int fontWeight = NORMAL_VAL;
            value = _getStringFromJSON(thisElm, FONT_WEIGHT, "normal");
            if (value.equals("bold"))
                fontWeight = BOLD_VAL;
            if (value.equals("light"))
                fontWeight = LIGHT_VAL;
            if (value.equals("medium"))
                fontWeight = MEDIUM_VAL;
            if (value.equals("semi-bold"))
                fontWeight = SEMIBOLD_VAL;
            attrs.put(FONT_WEIGHT, fontWeight);
        }
        if (thisElm.has(FONT_STYLE)) {
            int fontStyle = NORMAL_VAL;
            // Only "italic" gives ITALIC_VAL; any other style text gives NORMAL_VAL.
            if (_getStringFromJSON(thisElm, FONT_STYLE, "normal").equals("italic"))
                fontStyle = ITALIC_VAL;
            attrs.put(FONT_STYLE, fontStyle);
        }
        if (thisElm.has(FONT_SIZE)) {
            // The 18 default applies only when fontSize exists but is not a number. The size is
            // stored unscaled.
            int fontSize = _getIntFromJSON(thisElm, FONT_SIZE, 18);
            attrs.put(FONT_SIZE, fontSize);
        }
        return attrs;
    }

    /**
     * Builds a string map for icon glyph blocks, storing numeric codes as decimal strings.
     * FONT_COLOR, FONT_SIZE and ICON_CHAR are always present; the others appear only when the
     * block has them. A null block throws NullPointerException at the first has() call.
     */
    public HashMap<String, String> _loadIconAttributes(JSONObject thisElm) throws JSONException {
        HashMap<String, String> attrs = new HashMap<String, String>();

        if (thisElm.has(FONT_FAMILY)) {
            int font = FontManager.getFontId(thisElm.getString(FONT_FAMILY));
            font = FontManager.FONT_AWESOME;
            attrs.put(FONT_FAMILY, font + "");
        }
        if (thisElm.has(FONT_WEIGHT)) {
            int fontWeight = NORMAL_VAL;
            // The weight names map to the same codes as in _loadAttributes; an unrecognized name
            // stays NORMAL_VAL.
            if (thisElm.getString(FONT_WEIGHT).equals("normal")) {
                fontWeight = NORMAL_VAL;
            } else if (thisElm.getString(FONT_WEIGHT).equals("bold")) {
                fontWeight = BOLD_VAL;
            } else if (thisElm.getString(FONT_WEIGHT).equals("light")) {
                fontWeight = LIGHT_VAL;
            } else if (thisElm.getString(FONT_WEIGHT).equals("medium")) {
                fontWeight = MEDIUM_VAL;
            } else if (thisElm.getString(FONT_WEIGHT).equals("semi-bold")) {
                fontWeight = SEMIBOLD_VAL;
            }
            attrs.put(FONT_WEIGHT, fontWeight + "");
        }
        // Color.BLACK is used when the key is absent. The color is stored as the signed decimal of
        // its ARGB int, so "#FF0000" becomes "-65536".
        int fontColor = Color.BLACK;
        if (thisElm.has(FONT_COLOR)) {
            fontColor = Color.parseColor(thisElm.getString(FONT_COLOR));
        }
        attrs.put(FONT_COLOR, fontColor + "");
        // fontSize is copied as text without parsing and defaults to "30", so a value of 24.5
        // arrives as "24.5".
        String fontSize = "30";
        if (thisElm.has(FONT_SIZE)) {
            fontSize = thisElm.getString(FONT_SIZE);
        }
        attrs.put(FONT_SIZE, fontSize + "");

        // Here "bold" is also accepted as a style and maps to BOLD_VAL, which _loadAttributes does
        // not do.
        if (thisElm.has(FONT_STYLE)) {
            int fontStyle = NORMAL_VAL;
            if (thisElm.getString(FONT_STYLE).equals("normal")) {
                fontStyle = NORMAL_VAL;
            } else if (thisElm.getString(FONT_STYLE).equals("bold")) {
                fontStyle = BOLD_VAL;
            } else if (thisElm.getString(FONT_STYLE).equals("italic")) {
                fontStyle = ITALIC_VAL;
            }
            attrs.put(FONT_STYLE, fontStyle + "");
        }
        // Without ICON_CHAR the entry is an empty string.
        String iconChar = "";
        if (thisElm.has(ICON_CHAR)) {
            // The text is parsed as hexadecimal: "f007" gives 61447, and Character.toChars builds
            // the matching string, two chars for code points above 0xFFFF. Non-hex text throws
            // NumberFormatException, which getIconElement catches.
            int i = Integer.parseInt(thisElm.getString(ICON_CHAR), 16);
            iconChar = new String(Character.toChars(i));
        }
        attrs.put(ICON_CHAR, iconChar);
        return attrs;
    }

    /**
     * Sums the content block's horizontal padding and margin in pixels. These four keys are always
     * present in a loaded map, so the unboxing never meets null. Example: 8dp paddings and 4dp
     * margins at density 2 give 16 + 16 + 8 + 8 = 48.
     */
    public int getCbBoundaryWidth() {
        HashMap<String, Integer> attrs = getElement(CONTENT_BLOCK);
        if (attrs == null) {
            return 0;
        }
        return attrs.get(LEFT_PADDING) + attrs.get(RIGHT_PADDING) + attrs.get(LEFT_MARGIN) + attrs.get(RIGHT_MARGIN);
    }

    /**
     * Same sum for any block, with containsKey guards. A missing block or failed parse gives 0.
     */
    public int getBlockBoundaryWidth(String key) {
        HashMap<String, Integer> attrs = getElement(key);
        if (attrs == null) {
            return 0;
        }
        return (attrs.containsKey(LEFT_PADDING) ? attrs.get(LEFT_PADDING) : 0)
                + (attrs.containsKey(RIGHT_PADDING) ? attrs.get(RIGHT_PADDING) : 0)
                + (attrs.containsKey(LEFT_MARGIN) ? attrs.get(LEFT_MARGIN) : 0)
                + (attrs.containsKey(RIGHT_MARGIN) ? attrs.get(RIGHT_MARGIN) : 0);
    }

    /**
     * Returns CORNER_RADIUS already converted to pixels, or 0 when the content block is missing or
     * unparsable.
     */
    public int getCbCornerRadius() {
        HashMap<String, Integer> attrs = getElement(CONTENT_BLOCK);
        if (attrs == null) {
            return 0;
        }
        return attrs.get(CORNER_RADIUS);
    }

    /**
     * Masks off alpha and formats six uppercase hex digits, so 0x80FF8800 gives "#FF8800"; the
     * alpha is reported separately by getQuizAnswerOpacity. A missing block uses Color.WHITE,
     * "#FFFFFF", and a block without backgroundColor gets the fixed fallback color.
     */
    public String getQuizAnswerBackground() {
        HashMap<String, Integer> attrs = getElement(QUIZ_ANS_BG);
        int color = (attrs != null) ? attrs.get(BGCOLOR) : Color.WHITE;
        return String.format("#%06X", 0xFFFFFF & color);
    }

    /**
     * Converts the stored hundredths into a 0-255 alpha with integer math: opacity 0.85 is stored
     * as 85 and gives 255 * 85 / 100 = 216. A block without opacity stores 100, giving 255, and a
     * missing block also gives 255.
     */
    public int getQuizAnswerOpacity() {
        HashMap<String, Integer> attrs = getElement(QUIZ_ANS_BG);
        return (attrs == null) ? 255 : (255 * attrs.get(OPACITY) / 100);
    }

    @SuppressWarnings("unused")
    public HashMap<String, JSONObject> getElements() {
        return elements;
    }

    @SuppressWarnings("unused")
    public void setElements(HashMap<String, JSONObject> elements) {
        this.elements = elements;
    }

    /**
     * Falls back to defValue when the block is missing or fails to parse, or when intKey is not in
     * the parsed map. Keys from the fixed lists are always present with their own defaults, so
     * defValue only takes effect for conditional keys such as FONT_SIZE or BORDER_WIDTH, or for
     * keys _loadAttributes never writes.
     */
    public int getSpecificIntValue(String key, String intKey, int defValue) {
        HashMap<String, Integer> attrs = getElement(key);
        if (attrs == null) {
            return defValue;
        }
        if (attrs.containsKey(intKey)) {
            return attrs.get(intKey);
        }
        return defValue;

    }

    public JSONObject getThemeJSONObject() {
        return themeJSONObject;
    }

    /**
     * Replaces only the stored object; elements is not rebuilt, so lookups keep using the blocks
     * from the last loadTheme.
     */
    public void setThemeJSONObject(JSONObject themeJSONObject) {
        this.themeJSONObject = themeJSONObject;
    }

    /**
     * Same rounding as getPxValue(int), but with a density given by the caller instead of
     * MhcUser's; 10 at density 1.5 gives 15.5, truncated to 15.
     */
    public int getPxValue(float density, int intValue) {
        int pxval = (int) ((intValue * density) + 0.5f);
        return pxval;
    }
}
