package io.split.android.rum.crash;

import android.util.Log;

/**
 * A crash or error, as the message and stack trace of its Throwable.
 */
public class CrashEvent {
    private final String mMessage;
    private final String mStackTraceString;

    public CrashEvent(Throwable throwable) {
        mMessage = throwable.getMessage();
        mStackTraceString = Log.getStackTraceString(throwable);
    }

    public String getMessage() {
        return mMessage;
    }

    public String getStackTraceString() {
        return mStackTraceString;
    }
}
