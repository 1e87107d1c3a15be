/*
 * Adds a network chart URL and three cost groups (deductible, out-of-pocket, coinsurance) to
 * UserExternalAccount. Each group has four values: you pay, spent, max and remaining. All of them
 * are strings with plain getters and setters, and remaining is stored as given rather than
 * computed from max and spent.
 */
package com.obberex.mhc.data;

public class UserCarrier extends UserExternalAccount {

    /**
     * Every field here starts as null until its setter runs.
     */
    private String networkChartURL;
    /**
     * The four deductible values are independent strings; nothing checks that spent plus remaining
     * equals max.
     */
    private String deductibleYouPay;
    private String deductibleSpent;
    private String deductibleMax;
    private String deductibleRemaining;
    /**
     * The out-of-pocket group follows the same you pay, spent, max and remaining pattern as the
     * deductible group.
     */
    private String outOfPocketYouPay;
    private String outOfPocketSpent;
    private String outOfPocketMax;
    private String outOfPocketRemaining;
    /**
     * The coinsurance group has the same four-value shape, and none of its values are parsed or
     * formatted here.
     */
    private String coinsuranceYouPay;
    private String coinsuranceSpent;
    private String coinsuranceMax;
    private String coinsuranceRemaining;

    public String getNetworkChartURL() {
        return networkChartURL;
    }

    public void setNetworkChartURL(String networkChartURL) {
        this.networkChartURL = networkChartURL;
    }

    public String getDeductibleYouPay() {
        return deductibleYouPay;
    }

    public void setDeductibleYouPay(String deductibleYouPay) {
        this.deductibleYouPay = deductibleYouPay;
    }

    public String getDeductibleSpent() {
        return deductibleSpent;
    }

    public void setDeductibleSpent(String deductibleSpent) {
        this.deductibleSpent = deductibleSpent;
    }

    public String getDeductibleMax() {
        return deductibleMax;
    }

    public void setDeductibleMax(String deductibleMax) {
        this.deductibleMax = deductibleMax;
    }

    public String getDeductibleRemaining() {
        return deductibleRemaining;
    }

    public void setDeductibleRemaining(String deductibleRemaining) {
        this.deductibleRemaining = deductibleRemaining;
    }

    public String getOutOfPocketYouPay() {
        return outOfPocketYouPay;
    }

    public void setOutOfPocketYouPay(String outOfPocketYouPay) {
        this.outOfPocketYouPay = outOfPocketYouPay;
    }

    public String getOutOfPocketSpent() {
        return outOfPocketSpent;
    }

    public void setOutOfPocketSpent(String outOfPocketSpent) {
        this.outOfPocketSpent = outOfPocketSpent;
    }

    public String getOutOfPocketMax() {
        return outOfPocketMax;
    }

    public void setOutOfPocketMax(String outOfPocketMax) {
        this.outOfPocketMax = outOfPocketMax;
    }

    public String getOutOfPocketRemaining() {
        return outOfPocketRemaining;
    }

    public void setOutOfPocketRemaining(String outOfPocketRemaining) {
        this.outOfPocketRemaining = outOfPocketRemaining;
    }

    public String getCoinsuranceYouPay() {
        return coinsuranceYouPay;
    }

    public void setCoinsuranceYouPay(String coinsuranceYouPay) {
        this.coinsuranceYouPay = coinsuranceYouPay;
    }

    public String getCoinsuranceSpent() {
        return coinsuranceSpent;
    }

    public void setCoinsuranceSpent(String coinsuranceSpent) {
        this.coinsuranceSpent = coinsuranceSpent;
    }

    public String getCoinsuranceMax() {
        return coinsuranceMax;
    }

    public void setCoinsuranceMax(String coinsuranceMax) {
        this.coinsuranceMax = coinsuranceMax;
    }

    public String getCoinsuranceRemaining() {
        return coinsuranceRemaining;
    }

    public void setCoinsuranceRemaining(String coinsuranceRemaining) {
        this.coinsuranceRemaining = coinsuranceRemaining;
    }
}
