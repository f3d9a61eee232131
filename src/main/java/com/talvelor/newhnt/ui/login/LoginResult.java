/*
 * Carries one login attempt's outcome, either a user view on success or an error string resource
 * id on failure, optionally with the contract number used. The outcome that was not set stays
 * null, so readers test for null to tell success from failure.
 */
package com.talvelor.newhnt.ui.login;

import androidx.annotation.Nullable;

/**
 * Authentication result : success (user details) or error message.
 */
class LoginResult {
    private LoggedInUserView success;
    /**
     * Set by both the success and failure constructors, so the attempted contract travels with
     * either outcome.
     */
    private String contractNumber;
    private Integer error;

    LoginResult(@Nullable Integer error) {
        this.error = error;
    }

    LoginResult(@Nullable LoggedInUserView success) {
        this.success = success;
    }

    LoginResult(@Nullable LoggedInUserView success, @Nullable String contractNumber) {
        this.success = success;
        this.contractNumber = contractNumber;
    }

    LoginResult(@Nullable Integer error, @Nullable String contractNumber) {
        this.error = error;
        this.contractNumber = contractNumber;
    }

    @Nullable
    LoggedInUserView getSuccess() {
        return success;
    }

    @Nullable
    Integer getError() {
        return error;
    }
    @Nullable
    String getContractNumber() { return contractNumber; }
}
