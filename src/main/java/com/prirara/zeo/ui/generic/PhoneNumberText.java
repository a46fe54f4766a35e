/*
 * An EditText subclass with no behavior of its own; the (Context, AttributeSet) constructor is
 * what lets a layout inflate it.
 */
package com.prirara.zeo.ui.generic;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * The dialer's number field.
 */
public class PhoneNumberText extends EditText {

    public PhoneNumberText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
