package com.talvelor.newhnt.data.model;

/**
 * Data class that captures user information for logged in users
 */
public class LoggedInUser {

    private final String TAG = "АВ - LoggedInUser";
    private final String displayName;
    /**
     * Stores the name as passed, null included; it cannot be changed afterwards.
     */
    public LoggedInUser(String displayName) {
        this.displayName = displayName;
    }

    public String getDisplayName() {
        return displayName;
    }
}
