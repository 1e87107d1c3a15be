package com.obberex.mhc.data;

/**
 * An incentive row, filled in by callers through the setters. An id of "0" marks a placeholder.
 */
public class UserIncentive {
    /**
     * Unlike GenericItem, these fields start null. A placeholder row needs only its id set to "0".
     */
    String id;
    String name;
    String eligibleMember;
    /**
     * The amount is kept as the text received, not as a number.
     */
    String paymentAmount;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getEligibleMember() {
        return eligibleMember;
    }

    public void setEligibleMember(String eligibleMember) {
        this.eligibleMember = eligibleMember;
    }

    public String getPaymentAmount() {
        return paymentAmount;
    }

    public void setPaymentAmount(String paymentAmount) {
        this.paymentAmount = paymentAmount;
    }
}
