/*
 * Holds one account the user has linked, such as a health savings account, a carrier account or an
 * activity tracker, as plain fields with getters and setters. Apart from the account kind and the
 * device flag, every value is a string, so balances and dates arrive and leave unparsed and
 * unchecked.
 */
package com.obberex.mhc.data;

public class UserExternalAccount {

    public boolean isUserDevice() {
        return userDevice;
    }

    public void setUserDevice(boolean userDevice) {
        this.userDevice = userDevice;
    }

    /**
     * The five kinds of linked account. The type field holds one of them and is null until setType
     * runs.
     */
    public enum AccountType {HSA, IN_NETWORK_CARRIER, OUT_NETWORK_CARRIER, HSA_CONFIG, ACTIVITY_TRACKER}

    private String id;
    /**
     * Defaults to false; every other field starts as null.
     */
    private boolean userDevice = false;
    private AccountType type;
    /**
     * The balance is kept as text, so no rounding or currency handling happens here.
     */
    private String accountValue;
    private String accountName;
    private String balanceDate;
    /**
     * The link status and its error message are separate strings, and nothing here keeps them
     * consistent with each other.
     */
    private String linkStatus;
    private String linkErrorMessage;
    private String fetchedDate;
    private String infoURL;
    private String appCode;
    private String userAccountID;

    public AccountType getType() {
        return type;
    }

    public void setType(AccountType type) {
        this.type = type;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getAccountName() {
        return accountName;
    }

    public void setAccountName(String accountName) {
        this.accountName = accountName;
    }

    public String getAccountValue() {
        return accountValue;
    }

    public void setAccountValue(String accountValue) {
        this.accountValue = accountValue;
    }

    public String getBalanceDate() {
        return balanceDate;
    }

    public void setBalanceDate(String balanceDate) {
        this.balanceDate = balanceDate;
    }

    public String getLinkStatus() {
        return linkStatus;
    }

    public void setLinkStatus(String linkStatus) {
        this.linkStatus = linkStatus;
    }

    public String getLinkErrorMessage() {
        return linkErrorMessage;
    }

    public void setLinkErrorMessage(String linkErrorMessage) {
        this.linkErrorMessage = linkErrorMessage;
    }

    public String getFetchedDate() {
        return fetchedDate;
    }

    public void setFetchedDate(String fetchedDate) {
        this.fetchedDate = fetchedDate;
    }

    public String getInfoURL() {
        return infoURL;
    }

    public void setInfoURL(String infoURL) {
        this.infoURL = infoURL;
    }

    public String getAppCode() {
        return appCode;
    }

    public void setAppCode(String appCode) {
        this.appCode = appCode;
    }

    public String getUserAccountID() {
        return userAccountID;
    }

    public void setUserAccountID(String userAccountID) {
        this.userAccountID = userAccountID;
    }
}
