/*
 * Lists the benefit ID cards of each insured person and starts a document download for a card. A
 * background task fetches the member list, turns each person's medical, dental and vision entries
 * into UserIDCard objects, and downloads their logos. It also stores the whole set as one flat
 * list on the app user singleton. On the UI thread it then draws one titled section per person and
 * one tappable row per card. A tap opens the card's details, and the download link saves the
 * card's document. On Android M and later, the storage permission result is handled here, and the
 * URL and filename saved beforehand are used to download.
 */
package com.obberex.mhc;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obberex.mhc.data.MhcAppUser;
import com.obberex.mhc.data.UserIDCard;
import com.obberex.mhc.helpers.MhcThemeManager;
import com.obberex.mhc.helpers.MhcUIHelper;
import com.obberex.mhc.helpers.MhcUtils;
import com.obberex.mhcsdk.tasks.MHCAsyncTask;
import com.obberex.mhcsdk.utils.Theme;
import com.obberex.mhcsdk.widgets.Icon;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BenefitsIDCardsMenuFragment extends MhcFragment {

    private static final String TAG = "BenefitsIDCardsMenuFrag";

    View rootView;
    /**
     * One inner list per insured person, holding that person's cards; a person with no cards gets
     * no entry.
     */
    ArrayList<ArrayList<UserIDCard>> allCards;
    /**
     * Sent with the storage permission request and checked again in onRequestPermissionsResult to
     * pick the download handling.
     */
    private static final int PDF_DOWNLOAD_PERMISSION_REQUEST_CODE = 113;
    private final String
            READ_STORAGE_PERMISSION = "android.permission.READ_EXTERNAL_STORAGE",
            WRITE_STORAGE_PERMISSION = "android.permission.WRITE_EXTERNAL_STORAGE";

    /**
     * Saved by requestPermissionAndDownload, because the permission result callback does not pass
     * them back.
     */
    String
        downloadFilename = "",
        downloadURL = "";

    int notificationId = -1;

    public BenefitsIDCardsMenuFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        setTitle(getResources().getString(R.string.id_cards));
        rootView = inflater.inflate(R.layout.benefits_items_layout, container, false);

        // Keeps the fragment instance, and so allCards, when the activity is recreated, for
        // example on rotation.
        setRetainInstance(true);

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        task = new BenefitsIDCardsTask(context);
        task.execute((Void)null);
    }

    @Override
    public void onResume() {

        super.onResume();

        // Phones are held in portrait while this list is showing.
        if (MhcUIHelper.isPhone(getActivity())) {
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    private class BenefitsIDCardsTask extends MHCAsyncTask {

        public BenefitsIDCardsTask(Context context) {
            super(context);
        }

        @Override
        protected Boolean doInBackground(Void... params) {

            try {
                final String PAGEID_BENEFIT_IDCARDS = "75";

                // The same page id is requested with the API call and used for the theme in
                // onPostExecute.
                pageIds = new String[]{PAGEID_BENEFIT_IDCARDS};

                JSONObject
                    jResponse = MhcUtils.makePageAPIAndThemeCalls("getMemberList", null, PAGEID_BENEFIT_IDCARDS);

                String status = jResponse.getString("status");
                if( !status.equals("success")) {
                    setError(jResponse);
                    return false;
                }

                if (jResponse.has("extraData")) {
                    JSONObject extraData = jResponse.getJSONObject("extraData");
                    setUnReportedPoints(extraData);
                }

                // get json object for the data element
                JSONObject jData = jResponse.getJSONObject("data");
                // Saved in the inherited infoURL field; a missing key fails the whole task.
                infoURL = jData.getString("infoURL");

                if (jData.has("userCards")) {
                    allCards = new ArrayList<>();
                    JSONArray jUserCards = jData.getJSONArray("userCards");

                    for (int i = 0; i < jUserCards.length(); i++) {
                        JSONObject jCardSet = jUserCards.getJSONObject(i);
                        String username = jCardSet.getString("insuredName");
                        ArrayList<UserIDCard> cards = new ArrayList<>();

                        // Cards are added in a fixed order, medical then dental then vision, so a
                        // person's rows always appear in that order.
                        if( jCardSet.has("medicalCard")) {
                            UserIDCard card = _populateBenefitCard(username, jCardSet.getJSONObject("medicalCard"));
                            card.setType(UserIDCard.CardType.MEDICAL);
                            cards.add(card);
                        }

                        if( jCardSet.has("dentalCard")) {
                            UserIDCard card = _populateBenefitCard(username, jCardSet.getJSONObject("dentalCard"));
                            card.setType(UserIDCard.CardType.DENTAL);
                            cards.add(card);
                        }

                        if( jCardSet.has("visionCard")) {
                            UserIDCard card = _populateBenefitCard(username, jCardSet.getJSONObject("visionCard"));
                            card.setType(UserIDCard.CardType.VISION);
                            cards.add(card);
                        }

                        // A person with no card objects would otherwise show a title with no rows.
                        if( ! cards.isEmpty() ) {
                            allCards.add(cards);
                        }
                    }
                }

                // store ID cards in app user object
                MhcAppUser appUser = MhcAppUser.getInstance();
                ArrayList<UserIDCard> cardList = new ArrayList<>();
                // Flatten the per-person lists in order. For example, two people with two and one
                // cards give a flat list of three on the app user.
                for (ArrayList<UserIDCard> cardSet : allCards) {
                    cardList.addAll(cardSet);
                }

                appUser.setCards(cardList);

            } catch (Exception e) {
                Log.e(TAG, "Exception", e);
                return false;
            }
            return true;
        }

        /**
         * Builds one card. Keys read with getString, getJSONArray or getBoolean are required, and
         * a missing one throws, which fails the whole task. Keys checked with has are optional and
         * stay unset when absent. Logos are downloaded here because this runs on the background
         * thread.
         */
        private UserIDCard _populateBenefitCard(String username, JSONObject jCardObj) throws JSONException {

            UserIDCard card = new UserIDCard();

            card.setInsuredName(username);
            card.setCarrierName(jCardObj.getString("carrierName"));
            card.setPlanName(jCardObj.getString("planName"));

            if( jCardObj.has("logoURL") ) {
                card.setLogoURL(jCardObj.getString("logoURL"));
            }

            if( jCardObj.has("smallLogoURL") ) {
                card.setSmallLogoURL(jCardObj.getString("smallLogoURL"));
            }

            card.setMemberID(jCardObj.getString("memberID"));
            card.setGroupNumberLabel(jCardObj.getString("groupNumberLabel"));
            card.setGroupNumber(jCardObj.getString("groupNumber"));
            card.setLeftColumnFields(jCardObj.getJSONArray("leftColumnFields"));
            card.setRightColumnFields(jCardObj.getJSONArray("rightColumnFields"));

            if( jCardObj.has("upperRightColumnFields") ) {
                card.setUpperRightColumnFields(jCardObj.getJSONArray("upperRightColumnFields"));
            }

            card.setAddress(jCardObj.getJSONArray("address"));
            card.setPhoneNumbers(jCardObj.getJSONArray("phoneNumbers"));
            card.setDescriptiveText(jCardObj.getString("descriptiveText"));
            card.setCanScrapeMemberID(jCardObj.getBoolean("canScrapeMemberID"));

            if( jCardObj.has("userId") ) {
                card.setUserId(jCardObj.getString("userId"));
            }

            if( jCardObj.has("planId") ) {
                card.setPlanId(jCardObj.getString("planId"));
            }

            if( jCardObj.has("cardBottomLogoURL") ) {
                card.setCardBottomLogoURL(jCardObj.getString("cardBottomLogoURL"));
            }
            if( jCardObj.has("downloadURL") ) {
                card.setDownloadURL(jCardObj.getString("downloadURL"));
            }

            // get logos
            try {
                // load small logo
                if( card.getSmallLogoURL() != null && !card.getSmallLogoURL().isEmpty() ) {

                    // Network fetch of the small logo. If it throws, the large logo below is
                    // skipped too, because both share one try block.
                    InputStream is = (InputStream) new URL(card.getSmallLogoURL()).getContent();
                    Drawable smLogo = Drawable.createFromStream(is, null);
                    card.setSmallLogo(smLogo);
                }

                // get large logo
                if( card.getLogoURL() != null && !card.getLogoURL().isEmpty() ) {

                    // The large logo is kept on the card; only the small one is drawn in this
                    // list.
                    InputStream is = (InputStream) new URL(card.getLogoURL()).getContent();
                    Drawable logo = Drawable.createFromStream(is, null);
                    card.setLogo(logo);
                }


            } catch (Exception e) {
                // A logo failure is only logged, and the card is still returned without that
                // image.
                Log.e(TAG, "Exception", e);

            }

            return card;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            super.onPostExecute(success);

            if( !success ) {
                showError();
                return;
            }

            // Skip drawing if the fragment has left its activity while the task ran.
            if (getActivity() == null || getActivity().isFinishing()) {
                return;
            }

            loadTheme("75");
            displayEarnedPoints();

            LinearLayout linearLayout = (LinearLayout)rootView.findViewById(R.id.benefititems_linearLayoutView);
            // Clear earlier rows so that running the task again does not duplicate the list.
            linearLayout.removeAllViews();

            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            // With no people holding cards, a themed "no ID cards" message is shown instead of the
            // list.
            if (allCards.isEmpty()) {
                View item = inflater.inflate(R.layout.no_items_mesg_layout, null, false);
                MhcThemeManager.styleNoItemsBlock(item, context.getResources().getString(R.string.no_idcards));
                linearLayout.addView(item);

            } else {

                // create each block of cards
                for (int i = 0; i < allCards.size(); i++) {

                    ArrayList<UserIDCard> cards = allCards.get(i);

                    if( !cards.isEmpty() ) {
                        // lookup card username
                        String name = cards.get(0).getInsuredName();

                        TextView titleTV = new TextView(context);
                        MhcThemeManager.styleSectionTitleHd1(titleTV);
                        titleTV.setText(name);
                        linearLayout.addView(titleTV);

                        // create a new view from specified xml layout
                        for( UserIDCard card : cards) {
                            // The row is inflated with the list as parent, so its layout params
                            // apply, but it is not attached until addView below.
                            View view = inflater.inflate(R.layout.benefits_idcard_list_item, linearLayout, false);

                            // format icon
                            Icon icon = (Icon) view.findViewById(R.id.chevron_iconView);
                            MhcThemeManager.setIcon(icon, Theme.CHEVRON_ICON);

                            // set card logo
                            ImageView imageView = (ImageView) view.findViewById(R.id.idcarditem_cardLogoView);
                            imageView.setImageDrawable(card.getSmallLogo());

                            TextView nameLabel = (TextView) view.findViewById(R.id.idcarditem_nameView);
                            MhcThemeManager.makeBodyEmphasis(nameLabel);

                            String typeStr = card.getType().toString();
                            // Capitalise only the first letter. For example, a type string
                            // "DENTAL" becomes "D" + "ental" = "Dental", shown as "Dental - " plus
                            // the carrier name.
                            typeStr = typeStr.substring(0, 1) + typeStr.substring(1).toLowerCase();
                            nameLabel.setText( typeStr + " - " + card.getCarrierName());

                            TextView memberIDLblView = (TextView) view.findViewById(R.id.idcarditem_memberIDLblView);
                            MhcThemeManager.makeBodyBold(memberIDLblView);

                            TextView memberValue = (TextView) view.findViewById(R.id.idcarditem_memberIDView);
                            MhcThemeManager.makeBody(memberValue);

                            // There are three cases. A non-empty member ID is shown. An empty ID
                            // on a scrapable card becomes a link that opens the carrier-linking
                            // screen. Otherwise the label and value are both hidden.
                            if (! card.getMemberID().isEmpty()) {
                                memberValue.setText(card.getMemberID());
                            } else if( card.isCanScrapeMemberID()) {

                                memberValue.setText(context.getResources().getString(R.string.link_account));
                                memberValue.setTextColor(context.getResources().getColor(R.color.linkColor));
                                // make link
                                memberValue.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        MhcUIHelper.navigateLink(getActivity(), "HSACarrier", mTwoPane);
                                    }
                                });
                            } else {
                                memberValue.setVisibility(View.GONE);
                                memberIDLblView.setVisibility(View.GONE);
                            }

                            TextView groupLblView = (TextView)view.findViewById(R.id.idcarditem_groupLblView);
                            MhcThemeManager.makeBodyBold(groupLblView);

                            TextView groupValue = (TextView)view.findViewById(R.id.idcarditem_groupView);
                            MhcThemeManager.makeBody(groupValue);

                            // Records that the group row is hidden, so the second left-column
                            // field can take its place.
                            boolean b_missingGroupNo = false;

                            if (! card.getGroupNumberLabel().isEmpty()) {
                                groupLblView.setText(card.getGroupNumberLabel());
                                groupValue.setText(card.getGroupNumber());
                            } else {
                                b_missingGroupNo = true;
                                groupLblView.setVisibility(View.GONE);
                                groupValue.setVisibility(View.GONE);
                            }

                            LinearLayout row1Layout = (LinearLayout) view.findViewById(R.id.idcarditem_row1Layout);
                            LinearLayout row2Layout = (LinearLayout) view.findViewById(R.id.idcarditem_row2Layout);

                            TextView row1LblView = (TextView)view.findViewById(R.id.idcarditem_row1LblView);
                            MhcThemeManager.makeBodyBold(row1LblView);

                            TextView row1ValueView = (TextView)view.findViewById(R.id.idcarditem_row1ValueView);
                            MhcThemeManager.makeBody(row1ValueView);

                            TextView row2LblView = (TextView)view.findViewById(R.id.idcarditem_row2LblView);
                            MhcThemeManager.makeBodyBold(row2LblView);

                            TextView row2ValueView = (TextView)view.findViewById(R.id.idcarditem_row2ValueView);
                            MhcThemeManager.makeBody(row2ValueView);

                            // Left-column fields fill at most two rows. Field 0 always goes to row
                            // 1. Field 1 goes to row 2 only when the group number is missing, and
                            // later fields are ignored. For example, with fields [A, B] and no
                            // group label, row 1 shows A and row 2 shows B; with a group label, B
                            // is dropped and row 2 is hidden.
                            if (card.getLeftColumnFields() != null) {

                                try {
                                    JSONArray leftFields = card.getLeftColumnFields();
                                    for (int j = 0; j < leftFields.length(); j++) {
                                        JSONObject leftField = leftFields.getJSONObject(j);

                                        if (j == 0) {
                                            row1LblView.setText(leftField.getString("label"));
                                            row1ValueView.setText(leftField.getString("text"));
                                        } else if (j == 1) {
                                            if (b_missingGroupNo) {
                                                row2LblView.setText(leftField.getString("label"));
                                                row2ValueView.setText(leftField.getString("text"));
                                            }
                                        }
                                    }

                                    if (!b_missingGroupNo) {
                                        row2LblView.setVisibility(View.GONE);
                                        row2ValueView.setVisibility(View.GONE);
                                    }
                                } catch (JSONException je) {
                                    // A field lacking "label" or "text" hides both rows, even if
                                    // row 1 was already filled.
                                    row1Layout.setVisibility(View.GONE);
                                    row2Layout.setVisibility(View.GONE);
                                }
                            } else {
                                row1Layout.setVisibility(View.GONE);
                                row2Layout.setVisibility(View.GONE);
                            }


                            // add click listener
                            View idCardItem = view.findViewById(R.id.idcard_item);
                            MhcUIHelper.addTouchFeedback(idCardItem);
                            // The card's identity is packed into the tag as "userId:planId:TYPE".
                            // The click listener splits it on ":" into indexes 0, 1 and 2, so none
                            // of these values may contain a colon.
                            idCardItem.setTag( card.getUserId() + ":" + card.getPlanId() + ":" + card.getType() );

                            idCardItem.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    String idStrings = v.getTag().toString();

                                    Bundle bundle = new Bundle();
                                    bundle.putString("detail_type", "BenefitIDCardDetails");
                                    bundle.putString("user_id", idStrings.split(":")[0]);
                                    bundle.putString("plan_id", idStrings.split(":")[1]);
                                    // param1 carries the card type text, which the details screen
                                    // receives along with the user and plan ids.
                                    bundle.putString("param1", idStrings.split(":")[2]);

                                    MhcUIHelper.startNewActivity(getActivity(), bundle, mTwoPane);
                                }
                            });

                            // Final locals so the download listener below captures this card's
                            // values and not the values of the last card in the loop.
                            final String
                                docFilename = card.getDownloadFilename(),
                                docUrl = card.getDownloadURL();

                            TextView downloadLink = (TextView)view.findViewById(R.id.download_linkView);
                            MhcThemeManager.makeLink(downloadLink);
                            downloadLink.setTag(docFilename);

                            downloadLink.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    // Calls the download directly, without going through
                                    // requestPermissionAndDownload.
                                    createAndSaveDocument(docUrl, docFilename);
                                }
                            });

                            linearLayout.addView(view);

                            // A divider follows each row, including the last one in a section.
                            MhcThemeManager.addListDivider(context, linearLayout);
                        }
                    }
                }

            }

            // Styles the whole list container once, after every section has been added.
            MhcThemeManager.styleListBlock(rootView.findViewById(R.id.benefititems_linearLayoutView));

        }

    }

    /**
     * Starts a download that needs storage access. On M and later it saves the arguments and asks
     * for both storage permissions, and the download then runs from onRequestPermissionsResult.
     * Earlier versions grant these permissions at install time, so the download runs at once.
     */
    protected void requestPermissionAndDownload(String url, String filename, int NotificationId) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            requestPermissions(
                    new String[] { READ_STORAGE_PERMISSION, WRITE_STORAGE_PERMISSION },
                    PDF_DOWNLOAD_PERMISSION_REQUEST_CODE);

            // store download info for use later
            this.downloadURL = url;
            this.downloadFilename = filename;
            this.notificationId = NotificationId;
        } else {
            createAndSaveDocument(url, filename);
        }
    }

    /**
     * Checks each permission's result. A denial where the system will no longer show a rationale
     * is treated as "never ask again". A denial where a rationale can still be shown is a plain
     * deny. For example, read granted and write denied with "don't ask again" sets neverAsk and
     * shows the message dialog. When every permission is granted, the download runs with the saved
     * URL and filename.
     */
    @TargetApi(Build.VERSION_CODES.M)
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        boolean neverAsk = false, deny = false;

        for (int i=0; i<permissions.length; i++) {
            String per = permissions[i];
            int result = grantResults[i];

            if (!getActivity().shouldShowRequestPermissionRationale(per) && result != PackageManager.PERMISSION_GRANTED) {
                if ( requestCode == PDF_DOWNLOAD_PERMISSION_REQUEST_CODE) {
                    neverAsk = true;
                }
            } else {
                if (result != PackageManager.PERMISSION_GRANTED) {
                    if (requestCode == PDF_DOWNLOAD_PERMISSION_REQUEST_CODE) {
                        deny = true;
                    }
                }
            }
        }

        // neverAsk takes precedence, so the dialog shows even if another permission was plainly
        // denied.
        if (neverAsk) {
            MhcUIHelper.showMessageDialog(getActivity(), getResources().getString(R.string.insufficient_perm),
                getResources().getString(R.string.storage_perm_dna));
        } else if (deny) {
            // do nothing
        } else {
            // Uses the values saved by requestPermissionAndDownload before the permission request.
            createAndSaveDocument(downloadURL, downloadFilename);
        }
    }
}
