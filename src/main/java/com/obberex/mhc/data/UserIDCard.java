/*
 * Holds the data used to show and download one insurance ID card: carrier and plan names, member
 * and group numbers, logo URLs together with their loaded images, and card layout data kept as raw
 * JSON arrays. Images and URLs are separate fields, so a caller that loads a logo has to store it
 * through its setter, because nothing here fetches one. getDownloadFilename is the only method
 * that computes anything. It builds a PDF file name from the card type and the insured name.
 */
package com.obberex.mhc.data;

import android.graphics.drawable.Drawable;

import org.json.JSONArray;

public class UserIDCard {
    //Card Information variables
    String carrierName;
    String planName;
    String logoURL;
    String smallLogoURL;
    String memberID;
    String groupNumberLabel;
    String groupNumber;
    /**
     * The card's field groups stay as the org.json arrays they were stored as, so readers have to
     * index and parse their entries themselves.
     */
    JSONArray leftColumnFields;
    JSONArray rightColumnFields;
    JSONArray address;
    JSONArray phoneNumbers;
    String descriptiveText;
    boolean canScrapeMemberID;
    String insuredName;
    /**
     * Images for the logo URLs above. Each stays null until a caller sets it.
     */
    Drawable smallLogo;
    Drawable logo;
    /**
     * Null until setType runs, and getDownloadFilename needs it to be set.
     */
    CardType type;
    JSONArray upperRightColumnFields;
    String cardBottomLogoURL;
    Drawable cardBottomLogo;
    String downloadURL;
    String userId;
    String planId;

    String idCardFrontFaceURL;
    String idCardBackFaceURL;
    /**
     * False unless setAPIRetrieved(true) is called.
     */
    boolean isAPIRetrieved = false;

    /**
     * Turns the enum constant name into a capitalized word and appends the insured name with its
     * spaces removed. For DENTAL and an insured name of A B C this yields Dental_IDCard_ABC.pdf.
     * Both type and insuredName must be set, or the call throws NullPointerException. Only spaces
     * are removed, so any other characters in the name pass into the file name unchanged.
     */
    public String getDownloadFilename(){
        // This local variable shadows the field, which is why the field is reached through
        // this.type.
        String type = this.type.toString();
        // substring(0,1) keeps the first letter as it is and the rest is lowercased, so MEDICAL
        // becomes Medical.
        String filename = type.substring(0,1) + type.substring(1).toLowerCase() + "_IDCard_" + this.insuredName.replace(" ","") + ".pdf";
        return (filename);
    }

    public String getCarrierName() {
        return carrierName;
    }

    public void setCarrierName(String carrierName) {
        this.carrierName = carrierName;
    }

    public String getPlanName() {
        return planName;
    }

    public void setPlanName(String planName) {
        this.planName = planName;
    }

    public String getLogoURL() {
        return logoURL;
    }

    public void setLogoURL(String logoURL) {
        this.logoURL = logoURL;
    }

    public String getSmallLogoURL() {
        return smallLogoURL;
    }

    public void setSmallLogoURL(String smallLogoURL) {
        this.smallLogoURL = smallLogoURL;
    }

    public String getMemberID() {
        return memberID;
    }

    public void setMemberID(String memberID) {
        this.memberID = memberID;
    }

    public String getGroupNumberLabel() {
        return groupNumberLabel;
    }

    public void setGroupNumberLabel(String groupNumberLabel) {
        this.groupNumberLabel = groupNumberLabel;
    }

    public String getGroupNumber() {
        return groupNumber;
    }

    public void setGroupNumber(String groupNumber) {
        this.groupNumber = groupNumber;
    }

    public JSONArray getLeftColumnFields() {
        return leftColumnFields;
    }

    public void setLeftColumnFields(JSONArray leftColumnFields) {
        this.leftColumnFields = leftColumnFields;
    }

    public JSONArray getRightColumnFields() {
        return rightColumnFields;
    }

    public void setRightColumnFields(JSONArray rightColumnFields) {
        this.rightColumnFields = rightColumnFields;
    }

    public JSONArray getAddress() {
        return address;
    }

    public void setAddress(JSONArray address) {
        this.address = address;
    }

    public JSONArray getPhoneNumbers() {
        return phoneNumbers;
    }

    public void setPhoneNumbers(JSONArray phoneNumbers) {
        this.phoneNumbers = phoneNumbers;
    }

    public String getDescriptiveText() {
        return descriptiveText;
    }

    public void setDescriptiveText(String descriptiveText) {
        this.descriptiveText = descriptiveText;
    }

    public boolean isCanScrapeMemberID() {
        return canScrapeMemberID;
    }

    public void setCanScrapeMemberID(boolean canScrapeMemberID) {
        this.canScrapeMemberID = canScrapeMemberID;
    }

    public String getInsuredName() {
        return insuredName;
    }

    public void setInsuredName(String insuredName) {
        this.insuredName = insuredName;
    }

    public Drawable getSmallLogo() {
        return smallLogo;
    }

    public void setSmallLogo(Drawable smallLogo) {
        this.smallLogo = smallLogo;
    }

    public Drawable getLogo() {
        return logo;
    }

    public void setLogo(Drawable logo) {
        this.logo = logo;
    }

    public CardType getType() {
        return type;
    }

    public void setType(CardType type) {
        this.type = type;
    }

    public JSONArray getUpperRightColumnFields() {
        return upperRightColumnFields;
    }

    public void setUpperRightColumnFields(JSONArray upperRightColumnFields) {
        this.upperRightColumnFields = upperRightColumnFields;
    }

    public String getCardBottomLogoURL() {
        return cardBottomLogoURL;
    }

    public void setCardBottomLogoURL(String cardBottomLogoURL) {
        this.cardBottomLogoURL = cardBottomLogoURL;
    }

    public Drawable getCardBottomLogo() {
        return cardBottomLogo;
    }

    public void setCardBottomLogo(Drawable cardBottomLogo) {
        this.cardBottomLogo = cardBottomLogo;
    }

    public String getDownloadURL() {
        return downloadURL;
    }

    public void setDownloadURL(String downloadURL) {
        this.downloadURL = downloadURL;
    }

    public String getUserId() {
        return userId;
    }
    public boolean isAPIRetrieved() {
        return isAPIRetrieved;
    }

    public void setAPIRetrieved(boolean APIRetrieved) {
        isAPIRetrieved = APIRetrieved;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getPlanId() {
        return planId;
    }

    public void setPlanId(String planId) {
        this.planId = planId;
    }

    public String getIdCardFrontFaceURL() {
        return idCardFrontFaceURL;
    }

    public void setIdCardFrontFaceURL(String idCardFrontFaceURL) {
        this.idCardFrontFaceURL = idCardFrontFaceURL;
    }

    public String getIdCardBackFaceURL() {
        return idCardBackFaceURL;
    }

    public void setIdCardBackFaceURL(String idCardBackFaceURL) {
        this.idCardBackFaceURL = idCardBackFaceURL;
    }

    /**
     * The constant names feed getDownloadFilename, so renaming one changes the file names that
     * downloads produce.
     */
    public enum CardType {MEDICAL, DENTAL, VISION};
}
