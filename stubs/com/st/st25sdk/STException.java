/*
 * Stand-in for the tag SDK's exception (the maker's SDK is not available here).
 * Only the members that this app calls.
 */
package com.st.st25sdk;

public class STException extends Exception {

    public enum STExceptionCode {
        CMD_FAILED,
        BAD_PARAMETER,
        NOT_IMPLEMENTED,
        TAG_NOT_IN_THE_FIELD
    }

    private final STExceptionCode mError;

    public STException(STExceptionCode error) {
        super(error.toString());
        mError = error;
    }

    public STExceptionCode getError() {
        return mError;
    }
}
