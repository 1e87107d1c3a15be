package com.obberex.mhcsdk;

/**
 * A page shown in a dialog, as navigation sees it.
 */
public interface DialogIf {
    void setUserStateAffected(boolean userStateAffected);

    void updateTitleBar(String title);

    void closeDialog();
}
