/*
 * Implements the failure callback by writing each failure's code and message to the debug log
 * under KeystoreManager's tag, and does nothing else.
 */
package com.calnerex.keystoremanager;

import android.util.Log;

public class EncryptionFailedCallbackImpl implements EncryptionFailedCallback {
    @Override
    public void OnEncryptionFail(int exceptionType, String stacktrace)
    {
        // The stacktrace argument holds only the exception message, or a fallback text when the
        // message is null.
        Log.d(KeystoreManager.LOG_TAG, "OnEncryptionFail : exceptionValue: " + exceptionType + " stacktrace: " + stacktrace);
    }

    @Override
    public void OnDecryptionFail(int exceptionType, String stacktrace)
    {
        Log.d(KeystoreManager.LOG_TAG, "OnDecryptionFail : exceptionValue: " + exceptionType + " stacktrace: " + stacktrace);
    }
}
