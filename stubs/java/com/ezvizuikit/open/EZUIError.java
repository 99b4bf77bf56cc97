// Stand-in for the camera platform's player kit: a play error with its code.
package com.ezvizuikit.open;

public class EZUIError {
    private final String errorString;

    public EZUIError(String errorString) {
        this.errorString = errorString;
    }

    public String getErrorString() {
        return errorString;
    }
}
