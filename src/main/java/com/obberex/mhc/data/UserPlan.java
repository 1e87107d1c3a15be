package com.obberex.mhc.data;

import com.obberex.mhcsdk.NameValuePair;

import java.util.List;

/**
 * A benefit plan with its documents, filled in by callers through the setters.
 */
public class UserPlan {
    /**
     * All fields stay null until set.
     */
    String type;
    String descriptiveText;
    String fullName;
    String logoURL;
    String name;
    /**
     * Document title to document URL. Stays null when the plan has no documents.
     */
    List<NameValuePair> documents;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getDescriptiveText() {
        return descriptiveText;
    }

    public void setDescriptiveText(String descriptiveText) {
        this.descriptiveText = descriptiveText;
    }

    public String getFullName() {
        return fullName;
    }

    public void setFullName(String fullName) {
        this.fullName = fullName;
    }

    public String getLogoURL() {
        return logoURL;
    }

    public void setLogoURL(String logoURL) {
        this.logoURL = logoURL;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * This may return null when the plan has no documents, so callers check before iterating.
     */
    public List<NameValuePair> getDocuments() {
        return documents;
    }

    /**
     * The list is stored as passed, not copied, so later changes by the caller show through.
     */
    public void setDocuments(List<NameValuePair> documents) {
        this.documents = documents;
    }
}
