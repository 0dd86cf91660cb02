package com.normelor.paletto.util;

/**
 * Represents the result of an in-app billing operation. A result is composed
 * of a response code (an integer) and possibly a message (String).
 */
public class IabResult {
    /**
     * Response code and a readable message; success means the billing OK code.
     */
    int mResponse;
    String mMessage;

    public IabResult(int response, String message) {
        mResponse = response;
        if (message == null || message.trim().length() == 0) {
            mMessage = IabHelper.getResponseDesc(response);
        } else {
            // A caller message keeps the code description appended after it in brackets.
            mMessage = message + " (response: " + IabHelper.getResponseDesc(response) + ")";
        }
    }

    public String getMessage() {
        return mMessage;
    }

    public boolean isSuccess() {
        return mResponse == IabHelper.BILLING_RESPONSE_RESULT_OK;
    }

    @Override
    public String toString() {
        return "IabResult: " + getMessage();
    }
};
