// Stand-in for CountryCodePicker (com.rilixtech:ccp), not served to this build.
package com.rilixtech.widget.countrycodepicker;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/** Fixed to the US/Canada code +1; a number is valid with exactly 10 digits. */
public class CountryCodePicker extends TextView {
    private TextView phoneNumberView;

    public CountryCodePicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        setText("+1");
    }

    public void registerPhoneNumberTextView(TextView textView) {
        phoneNumberView = textView;
    }

    private String digits() {
        return phoneNumberView.getText().toString().replaceAll("[^0-9]", "");
    }

    public String getNumber() {
        return "+1" + digits();
    }

    /**
     * Counts digits only, unlike the library, which validates via libphonenumber.
     */
    public boolean isValid() {
        return digits().length() == 10;
    }
}
