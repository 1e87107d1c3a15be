// Stand-in for SmsConfirmationView (com.github.fraggjkee:sms-confirmation-view), not served to this build.
package com.fraggjkee.smsconfirmationview;

import android.content.Context;
import android.text.InputType;
import android.util.AttributeSet;
import android.widget.EditText;

/** A plain numeric field in place of the per-digit code boxes. */
public class SmsConfirmationView extends EditText {

    public SmsConfirmationView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setInputType(InputType.TYPE_CLASS_NUMBER);
    }

    public String getEnteredCode() {
        return getText().toString();
    }
}
