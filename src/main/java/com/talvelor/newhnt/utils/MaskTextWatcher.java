package com.talvelor.newhnt.utils;

import android.text.Editable;
import android.text.TextWatcher;

/**
 * Formats typed digits by a mask in which '#' and '!' stand for a digit and every other
 * character is copied as is. "(!##) ###-##-##" turns 9991234567 into "(999) 123-45-67".
 * A literal is written only when a digit follows it, so deleting works naturally.
 */
public class MaskTextWatcher implements TextWatcher {
    private final String mask;
    private boolean isUpdating = false;

    public MaskTextWatcher(String mask) {
        this.mask = mask;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        if (isUpdating) return;

        String digits = s.toString().replaceAll("\\D", "");
        StringBuilder formatted = new StringBuilder();
        int d = 0;
        for (int i = 0; i < mask.length() && d < digits.length(); i++) {
            char m = mask.charAt(i);
            if (m == '#' || m == '!') {
                formatted.append(digits.charAt(d++));
            } else {
                formatted.append(m);
            }
        }

        if (!formatted.toString().equals(s.toString())) {
            isUpdating = true;
            s.replace(0, s.length(), formatted);
            isUpdating = false;
        }
    }
}
