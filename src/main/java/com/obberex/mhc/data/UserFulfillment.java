/*
 * Holds one reward fulfillment record: which reward it is, the amount earned, its status and
 * reason, the links and texts for where it was earned and how to redeem it, optional user input
 * with its prompt, and a date for each stage. Every field is package-private with a plain getter
 * and setter, so code in this package can also read and write the fields directly. Amounts,
 * quantities and dates are all strings and are never parsed or checked against one another here.
 */
package com.obberex.mhc.data;

public class UserFulfillment {
    String id;
    String clientRewardId;
    String rewardName;
    /**
     * amount and amountString are separate fields with nothing linking them; setting one leaves
     * the other as it was.
     */
    String amount;
    String userInput;
    String userInputPrompt;
    /**
     * A primitive boolean, so a new record reads false here until a caller sets it to true.
     */
    boolean canSubmitUserInput;
    /**
     * status is free text rather than an enum, so any value a caller sets is kept exactly as
     * given.
     */
    String status;
    String statusReason;
    /**
     * The stage dates are stored independently; nothing orders them or requires an earlier one to
     * be set before a later one.
     */
    String pendingDate;
    /**
     * Each link field pairs with the text field beside it, but the two are set separately and
     * either may be null while the other is set.
     */
    String earnedFromLink;
    String earnedFromText;
    String redemptionLink;
    String redemptionText;
    String amountString;
    String quantity;
    String earnedDate;
    String processedDate;
    String failedDate;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getClientRewardId() {
        return clientRewardId;
    }

    public void setClientRewardId(String clientRewardId) {
        this.clientRewardId = clientRewardId;
    }

    public String getRewardName() {
        return rewardName;
    }

    public void setRewardName(String rewardName) {
        this.rewardName = rewardName;
    }

    public String getAmount() {
        return amount;
    }

    public void setAmount(String amount) {
        this.amount = amount;
    }

    public String getUserInput() {
        return userInput;
    }

    public void setUserInput(String userInput) {
        this.userInput = userInput;
    }

    public String getUserInputPrompt() {
        return userInputPrompt;
    }

    public void setUserInputPrompt(String userInputPrompt) {
        this.userInputPrompt = userInputPrompt;
    }

    public boolean isCanSubmitUserInput() {
        return canSubmitUserInput;
    }

    public void setCanSubmitUserInput(boolean canSubmitUserInput) {
        this.canSubmitUserInput = canSubmitUserInput;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getStatusReason() {
        return statusReason;
    }

    public void setStatusReason(String statusReason) {
        this.statusReason = statusReason;
    }

    public String getPendingDate() {
        return pendingDate;
    }

    public void setPendingDate(String pendingDate) {
        this.pendingDate = pendingDate;
    }

    public String getEarnedFromText() {
        return earnedFromText;
    }

    public void setEarnedFromText(String earnedFromText) {
        this.earnedFromText = earnedFromText;
    }

    public String getEarnedFromLink() {
        return earnedFromLink;
    }

    public void setEarnedFromLink(String earnedFromLink) {
        this.earnedFromLink = earnedFromLink;
    }

    public String getRedemptionLink() {
        return redemptionLink;
    }

    public void setRedemptionLink(String redemptionLink) {
        this.redemptionLink = redemptionLink;
    }

    public String getRedemptionText() {
        return redemptionText;
    }

    public void setRedemptionText(String redemptionText) {
        this.redemptionText = redemptionText;
    }

    public String getAmountString() {
        return amountString;
    }

    public void setAmountString(String amountString) {
        this.amountString = amountString;
    }

    public String getQuantity() {
        return quantity;
    }

    public void setQuantity(String quantity) {
        this.quantity = quantity;
    }

    public String getEarnedDate() {
        return earnedDate;
    }

    public void setEarnedDate(String earnedDate) {
        this.earnedDate = earnedDate;
    }

    public String getProcessedDate() {
        return processedDate;
    }

    public void setProcessedDate(String processedDate) {
        this.processedDate = processedDate;
    }

    public String getFailedDate() {
        return failedDate;
    }

    public void setFailedDate(String failedDate) {
        this.failedDate = failedDate;
    }
}
