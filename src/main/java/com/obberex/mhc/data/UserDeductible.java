/*
 * Holds the deductible and out-of-pocket figures shown for one user's health plan, all as
 * display-ready strings rather than numbers. The constructor records the network type, and one of
 * the initialize methods then fills the fields with fixed values for a plan type and network;
 * getters hand the data to callers. The initializers append to the member lists without clearing
 * them, so running two of them on one instance leaves both sets of rows. Every member row is a
 * three-string list pairing a name with two amount columns.
 */
package com.obberex.mhc.data;

import com.obberex.mhc.HSAandDeductiblesMenuFragment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class UserDeductible {
    /**
     * Starts as FAMILY; each initializer overwrites it with its own plan type, so it keeps this
     * default only if no initializer runs.
     */
    HSAandDeductiblesMenuFragment.PlanType plan = HSAandDeductiblesMenuFragment.PlanType.FAMILY;
    /**
     * The constructor always overwrites this default. The out-of-network initializers set it to
     * outOfNetwork, while the in-network ones leave the constructor's value untouched.
     */
    String networkType = "inNetwork";
    /**
     * No initializer sets either chart URL; both stay null until their setters run.
     */
    String vChartURL;
    String hChartURL;
    /**
     * Coinsurance is a percent string such as 30%, and the amounts below are dollar strings whose
     * formats differ: the out-of-network family out-of-pocket max is $10,000 with a thousands
     * comma, while the others have none. Code that turns them into numbers has to strip both the
     * dollar sign and commas.
     */
    String coinsurance;
    String coinsuranceInfo;
    String maxMember;
    String maxFamily;
    String oopMaxMember;
    String oopMaxFamily;
    /**
     * Deductible rows. Each row is a fixed-size list from Arrays.asList holding a name and then
     * two amount strings. Adding to or removing from a row throws UnsupportedOperationException,
     * though set works. Some rows hold the text Unavailable in both amount columns instead of
     * amounts.
     */
    ArrayList<List<String>> members = new ArrayList<>();
    /**
     * Out-of-pocket rows, in the same three-string shape as members.
     */
    ArrayList<List<String>> oopMembers = new ArrayList<>();
    /**
     * Filled only by the two family-aggregate initializers; it stays empty otherwise.
     */
    ArrayList<String> memberNames = new ArrayList<>();

    /**
     * The field initializers have already run by the time this body executes, so the only value
     * changed here is the network type.
     */
    public UserDeductible(String networkType){
        super();
        this.networkType = networkType;
    }

    public void initializeInNetworkFamily(){
        plan = HSAandDeductiblesMenuFragment.PlanType.FAMILY;
        maxMember = "$3000";
        maxFamily = "$5000";
        // Family plans list one row per person and end with a combined Family row, six rows in
        // all.
        members.add(Arrays.asList("John", "$3000.00", "$0.00"));
        members.add(Arrays.asList("Jane", "$3000.00", "$0.00"));
        members.add(Arrays.asList("Long named daughter", "$3000.00", "$0.00"));
        // This row has Unavailable in both amount columns, while the matching out-of-pocket row
        // below holds amounts.
        members.add(Arrays.asList("Tiny Son", "Unavailable", "Unavailable"));
        members.add(Arrays.asList("Family Pet", "$3000.00", "$0.00"));
        members.add(Arrays.asList("Family", "$3000.00", "$0.00"));
        coinsurance = "30%";
        coinsuranceInfo = "After members meet their deductible max, they pay the coinsurance rate until the Out of Pocket max is met.";
        oopMaxMember = "$5000";
        oopMaxFamily = "$8000";
        oopMembers.add(Arrays.asList("John", "$5000.00", "$0.00"));
        oopMembers.add(Arrays.asList("Jane", "$5000.00", "$0.00"));
        oopMembers.add(Arrays.asList("Long named daughter", "$5000.00", "$0.00"));
        oopMembers.add(Arrays.asList("Tiny Son", "$5000.00", "$0.00"));
        oopMembers.add(Arrays.asList("Family Pet", "$5000.00", "$0.00"));
        oopMembers.add(Arrays.asList("Family", "$5000.00", "$0.00"));
    }

    public void initializeOutNetworkFamily(){
        plan = HSAandDeductiblesMenuFragment.PlanType.FAMILY;
        // Forces outOfNetwork whatever value the constructor received.
        networkType = "outOfNetwork";
        maxMember = "$5000";
        maxFamily = "$8000";
        members.add(Arrays.asList("John", "$5000.00", "$0.00"));
        members.add(Arrays.asList("Jane", "$5000.00", "$0.00"));
        members.add(Arrays.asList("Long named daughter", "$5000.00", "$0.00"));
        members.add(Arrays.asList("Tiny Son", "Unavailable", "Unavailable"));
        members.add(Arrays.asList("Family Pet", "$5000.00", "$0.00"));
        members.add(Arrays.asList("Family", "$5000.00", "$0.00"));
        coinsurance = "50%";
        coinsuranceInfo = "After the family meets their deductible max, they pay the coinsurance rate until the Out of Pocket max is met.";
        oopMaxMember = "$8000";
        oopMaxFamily = "$10,000";
        oopMembers.add(Arrays.asList("John", "$8000.00", "$0.00"));
        oopMembers.add(Arrays.asList("Jane", "$8000.00", "$0.00"));
        oopMembers.add(Arrays.asList("Long named daughter", "$5000.00", "$0.00"));
        oopMembers.add(Arrays.asList("Tiny Son", "Unavailable", "Unavailable"));
        oopMembers.add(Arrays.asList("Family Pet", "$5000.00", "$0.00"));
        oopMembers.add(Arrays.asList("Family", "$5000.00", "$0.00"));
    }

    public void initializeInNetworkIndividual(){
        plan = HSAandDeductiblesMenuFragment.PlanType.INDIVIDUAL;
        maxMember = "$3000";
        maxFamily = "$5000";
        members.add(Arrays.asList("User", "$3000.00", "$0.00"));
        // A row of three empty strings follows the single user row, so individual plans always get
        // two deductible rows and two out-of-pocket rows.
        members.add(Arrays.asList("", "", ""));
        coinsurance = "30%";
        coinsuranceInfo = "After members meet their deductible max, they pay the coinsurance rate until the Out of Pocket max is met.";
        oopMaxMember = "$5000";
        oopMaxFamily = "$8000";
        oopMembers.add(Arrays.asList("User", "$5000.00", "$0.00"));
        oopMembers.add(Arrays.asList("", "", ""));
    }

    public void initializeOutNetworkIndividual(){
        plan = HSAandDeductiblesMenuFragment.PlanType.INDIVIDUAL;
        networkType = "outOfNetwork";
        maxMember = "$5000";
        maxFamily = "$8000";
        members.add(Arrays.asList("User", "$5000.00", "$0.00"));
        members.add(Arrays.asList("", "", ""));
        coinsurance = "50%";
        coinsuranceInfo = "After the family meets their deductible max, they pay the coinsurance rate until the Out of Pocket max is met.";
        oopMaxMember = "$8000";
        oopMaxFamily = "$10,000";
        oopMembers.add(Arrays.asList("User", "$5000.00", "$0.00"));
        oopMembers.add(Arrays.asList("", "", ""));
    }

    public void initializeInNetworkFamilyAgg(){
        plan = HSAandDeductiblesMenuFragment.PlanType.FAMILY_AGG;
        maxMember = "$3000";
        maxFamily = "$5000";
        // Aggregate plans keep a single combined Family row; the individual names go into
        // memberNames instead.
        members.add(Arrays.asList("Family", "$3000.00", "$0.00"));
        coinsurance = "30%";
        coinsuranceInfo = "After members meet their deductible max, they pay the coinsurance rate until the Out of Pocket max is met.";
        oopMaxMember = "$5000";
        oopMaxFamily = "$8000";
        oopMembers.add(Arrays.asList("Family", "$5000.00", "$0.00"));
        // addAll appends, so calling an aggregate initializer twice stores the five names twice.
        memberNames.addAll(new ArrayList<>(Arrays.asList("John Doe", "Jane Doe", "Jim Doe", "Family Dog", "Richard Do")));
    }

    public void initializeOutNetworkFamilyAgg(){
        plan = HSAandDeductiblesMenuFragment.PlanType.FAMILY_AGG;
        networkType = "outOfNetwork";
        maxMember = "$5000";
        maxFamily = "$8000";
        members.add(Arrays.asList("Family", "$5000.00", "$0.00"));
        coinsurance = "50%";
        coinsuranceInfo = "After the family meets their deductible max, they pay the coinsurance rate until the Out of Pocket max is met.";
        oopMaxMember = "$8000";
        oopMaxFamily = "$10,000";
        oopMembers.add(Arrays.asList("Family", "$5000.00", "$0.00"));
        memberNames.addAll(new ArrayList<>(Arrays.asList("John Doe", "Jane Doe", "Jim Doe", "Family Dog", "Richard Do")));
    }

    public String getNetworkType() {
        return networkType;
    }

    public void setNetworkType(String networkType) {
        this.networkType = networkType;
    }

    public String getvChartURL() {
        return vChartURL;
    }

    public void setvChartURL(String vChartURL) {
        this.vChartURL = vChartURL;
    }

    public String gethChartURL() {
        return hChartURL;
    }

    public void sethChartURL(String hChartURL) {
        this.hChartURL = hChartURL;
    }

    public String getCoinsurance() {
        return coinsurance;
    }

    public void setCoinsurance(String coinsurance) {
        this.coinsurance = coinsurance;
    }

    public String getCoinsuranceInfo() {
        return coinsuranceInfo;
    }

    public void setCoinsuranceInfo(String coinsuranceInfo) {
        this.coinsuranceInfo = coinsuranceInfo;
    }

    public String getMaxMember() {
        return maxMember;
    }

    public void setMaxMember(String maxMember) {
        this.maxMember = maxMember;
    }

    public String getMaxFamily() {
        return maxFamily;
    }

    public void setMaxFamily(String maxFamily) {
        this.maxFamily = maxFamily;
    }

    public String getOopMaxMember() {
        return oopMaxMember;
    }

    public void setOopMaxMember(String oopMaxMember) {
        this.oopMaxMember = oopMaxMember;
    }

    public String getOopMaxFamily() {
        return oopMaxFamily;
    }

    public void setOopMaxFamily(String oopMaxFamily) {
        this.oopMaxFamily = oopMaxFamily;
    }

    /**
     * Returns the live list rather than a copy, so changes a caller makes show up in this object.
     */
    public ArrayList<List<String>> getMembers() {
        return members;
    }

    /**
     * Replaces the list reference; any later initializer call appends to the list passed in here.
     */
    public void setMembers(ArrayList<List<String>> members) {
        this.members = members;
    }

    public ArrayList<List<String>> getOopMembers() {
        return oopMembers;
    }

    public void setOopMembers(ArrayList<List<String>> oopMembers) {
        this.oopMembers = oopMembers;
    }

    public ArrayList<String> getMemberNames() {
        return memberNames;
    }

    public void setMemberNames(ArrayList<String> memberNames) {
        this.memberNames = memberNames;
    }

    public HSAandDeductiblesMenuFragment.PlanType getPlan() {
        return plan;
    }

    public void setPlan(HSAandDeductiblesMenuFragment.PlanType plan) {
        this.plan = plan;
    }
}
