/*
 * Receives the integer failure code and the message when encryption or decryption fails.
 */
package com.calnerex.keystoremanager;

public interface EncryptionFailedCallback
{
    void OnEncryptionFail(int exceptionType, String stacktrace);
    void OnDecryptionFail(int exceptionType, String stacktrace);
}
