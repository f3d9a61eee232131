/*
 * Holds an operation's outcome as either Success carrying data or Error carrying a message string,
 * told apart with instanceof as LoginRepository does; the private constructor stops classes
 * outside Result from adding subtypes.
 */
package com.talvelor.newhnt.data;

import android.util.Log;

/**
 * A generic class that holds a result success w/ data or an error exception.
 */
public class Result<T> {
    private String TAG = "АВ - Result";
    // hide the private constructor to limit subclass types (Success, Error)
    private Result() {
    }

    @Override
    public String toString() {
        // Calls toString on the data, so a Success holding null throws NullPointerException here.
        if (this instanceof Result.Success) {
            Result.Success success = (Result.Success) this;
            Log.d(TAG, "Result.Success - " + success.getData());
            return "Success[data=" + success.getData().toString() + "]";
        } else if (this instanceof Result.Error) {
            Result.Error error = (Result.Error) this;
            Log.d(TAG, "Result.Error - " + error.getError());
            return "Error[exception=" + error.getError() + "]";
        }
        return "";
    }

    // Success sub-class
    public final static class Success<T> extends Result {
        private String TAG = "АВ - Result";

        private T data;

        public Success(T data) {
            this.data = data;
        }

        public T getData() {
            return this.data;
        }
    }

    // Error sub-class
    public final static class Error extends Result {
        private String TAG = "АВ - Result";

        private String error;

        /**
         * Creating an Error and each call to getError both write the message to the debug log.
         */
        public Error(String error) {Log.d(TAG, "Error(String error) - " + error);
            this.error = error;
        }

        public String getError() {
            Log.d(TAG, "String getError() - " + error);
            return this.error;
        }
    }
}
