/*
 * Immutable snapshot of login form validation: either field error string resource ids with the
 * valid flag forced false, or no errors and a given validity flag.
 */
package com.talvelor.newhnt.ui.login;

import androidx.annotation.Nullable;

/**
 * Data validation state of the login form.
 */
class LoginFormState {
    /**
     * Each error holds a string resource id, or null when that field has none.
     */
    private Integer phonenumberError;
    private Integer usernameError;
    private Integer passwordError;
    private boolean isDataValid;

    LoginFormState(@Nullable Integer phonenumberError, @Nullable Integer usernameError, @Nullable Integer passwordError) {
        this.phonenumberError = phonenumberError;
        this.usernameError = usernameError;
        this.passwordError = passwordError;
        // Any state built with errors is invalid, even if all three ids passed are null.
        this.isDataValid = false;
    }

    LoginFormState(boolean isDataValid) {
        this.phonenumberError = null;
        this.usernameError = null;
        this.passwordError = null;
        this.isDataValid = isDataValid;
    }

    @Nullable
    Integer getPhonenumberError() { return phonenumberError; }

    @Nullable
    Integer getUsernameError() { return usernameError; }

    @Nullable
    Integer getPasswordError() {
        return passwordError;
    }

    boolean isDataValid() {
        return isDataValid;
    }
}
