/*
 * Carries a user's step counts, level progress and reward totals, plus the settings for manual
 * activity entry, as plain fields with getters and setters and no logic. Step counts are ints and
 * rewards are floats, while daysRemaining and numberOfPastDaysAllowed are kept as strings and
 * nothing here parses them.
 */
package com.obberex.mhc.data;

public class UserActivity {
    /**
     * String fields without an initializer start as null, and the numeric fields start at 0, until
     * a setter runs.
     */
    String currentLevelName;
    String currentLevel;
    int stepsToday;
    /**
     * Float, so reward sums set from outside carry float rounding.
     */
    float earnedReward;
    boolean maxedOut = false;
    int stepsThisBenefitYear;
    String daysRemaining;
    float totalReward;
    int stepsToNextLevel;
    int stepsInCurrentLevel;
    String summaryChartURL;
    String completedLevelName;
    /**
     * Manual entry is off unless it is explicitly enabled.
     */
    boolean allowsManualActivityEntry = false;
    /**
     * Starts empty rather than null, like activityEntryText, so callers can read both without a
     * null check.
     */
    String numberOfPastDaysAllowed = "";
    String activityEntryText = "";
    /**
     * Unlike the other flags this one defaults to true, so an object that was never filled in
     * reports that a plan exists.
     */
    boolean hasActivityPlan = true;

    public String getCurrentLevelName() {
        return currentLevelName;
    }

    public void setCurrentLevelName(String currentLevelName) {
        this.currentLevelName = currentLevelName;
    }

    public String getCurrentLevel() {
        return currentLevel;
    }

    public void setCurrentLevel(String currentLevel) {
        this.currentLevel = currentLevel;
    }

    public int getStepsToday() {
        return stepsToday;
    }

    public void setStepsToday(int stepsToday) {
        this.stepsToday = stepsToday;
    }

    public float getEarnedReward() {
        return earnedReward;
    }

    public void setEarnedReward(float earnedReward) {
        this.earnedReward = earnedReward;
    }

    public boolean isMaxedOut() {
        return maxedOut;
    }

    public void setMaxedOut(boolean maxedOut) {
        this.maxedOut = maxedOut;
    }

    public int getStepsThisBenefitYear() {
        return stepsThisBenefitYear;
    }

    public void setStepsThisBenefitYear(int stepsThisBenefitYear) {
        this.stepsThisBenefitYear = stepsThisBenefitYear;
    }

    public String getDaysRemaining() {
        return daysRemaining;
    }

    public void setDaysRemaining(String daysRemaining) {
        this.daysRemaining = daysRemaining;
    }

    public float getTotalReward() {
        return totalReward;
    }

    public void setTotalReward(float totalReward) {
        this.totalReward = totalReward;
    }

    public int getStepsToNextLevel() {
        return stepsToNextLevel;
    }

    public void setStepsToNextLevel(int stepsToNextLevel) {
        this.stepsToNextLevel = stepsToNextLevel;
    }

    public int getStepsInCurrentLevel() {
        return stepsInCurrentLevel;
    }

    public void setStepsInCurrentLevel(int stepsInCurrentLevel) {
        this.stepsInCurrentLevel = stepsInCurrentLevel;
    }

    public String getSummaryChartURL() {
        return summaryChartURL;
    }

    public void setSummaryChartURL(String summaryChartURL) {
        this.summaryChartURL = summaryChartURL;
    }

    public String getCompletedLevelName() {
        return completedLevelName;
    }

    public void setCompletedLevelName(String completedLevelName) {
        this.completedLevelName = completedLevelName;
    }

    public boolean isAllowsManualActivityEntry() {
        return allowsManualActivityEntry;
    }

    public void setAllowsManualActivityEntry(boolean allowsManualActivityEntry) {
        this.allowsManualActivityEntry = allowsManualActivityEntry;
    }

    public String getActivityEntryText() {
        return activityEntryText;
    }

    public void setActivityEntryText(String activityEntryText) {
        this.activityEntryText = activityEntryText;
    }

    public String getNumberOfPastDaysAllowed() {
        return numberOfPastDaysAllowed;
    }

    public void setNumberOfPastDaysAllowed(String numberOfPastDaysAllowed) {
        this.numberOfPastDaysAllowed = numberOfPastDaysAllowed;
    }

    /**
     * Named hasActivityPlan rather than isHasActivityPlan, so tools that find boolean properties
     * by the "is" prefix will not pick it up as a property.
     */
    public boolean hasActivityPlan() {
        return hasActivityPlan;
    }

    public void setHasActivityPlan(boolean hasActivityPlan) {
        this.hasActivityPlan = hasActivityPlan;
    }
}
