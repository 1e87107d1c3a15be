package com.obberex.mhc.data;

/**
 * A navigation-drawer row, filled in by the menu builder through the setters.
 */
public class UserMenuItem {
    /**
     * The empty header and footer rows that getUserModules adds leave every field null and both
     * flags false.
     */
    String name;
    String icon;
    /**
     * The raw link as received, e.g. "com.obberex://...". May be null.
     */
    String inAppLink;
    /**
     * getUserModules sets this to the sanitized resolved link, falling back to inAppLink, and
     * derives uiMenuName from it.
     */
    String resolvedInAppLink;
    /**
     * The module this row opens; null when the link maps to no module.
     */
    MhcAppUser.Menu uiMenuName;
    /**
     * A section row opens something only when clickableSectionName is also true, as
     * getOpenableMenuItem checks.
     */
    boolean isSectionName = false;
    boolean clickableSectionName = false;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public String getInAppLink() {
        return inAppLink;
    }

    public void setInAppLink(String inAppLink) {
        this.inAppLink = inAppLink;
    }

    public String getResolvedInAppLink() {
        return resolvedInAppLink;
    }

    public void setResolvedInAppLink(String resolvedInAppLink) {
        this.resolvedInAppLink = resolvedInAppLink;
    }

    public MhcAppUser.Menu getUiMenuName() {
        return uiMenuName;
    }

    public void setUiMenuName(MhcAppUser.Menu uiMenuName) {
        this.uiMenuName = uiMenuName;
    }

    public boolean getIsSectionName() {
        return isSectionName;
    }

    public void setIsSectionName(boolean isSectionName) {
        this.isSectionName = isSectionName;
    }

    public boolean isClickableSectionName() {
        return clickableSectionName;
    }

    public void setClickableSectionName(boolean clickableSectionName) {
        this.clickableSectionName = clickableSectionName;
    }
}
