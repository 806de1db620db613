/*
 * Maps each failure kind reported by KeystoreManager to a fixed integer code, which GetValue
 * returns and which failure callbacks receive as exceptionType.
 */
package com.calnerex.keystoremanager;

public enum EncryptionExceptions {
    /**
     * KeystoreManager reports Unknown when the public key is null and for its general encryption
     * failure.
     */
    Unknown(-1),
    Test(0),
    KeyStoreException(1),
    CertificateException(2),
    NoSuchAlgorithmException(3),
    IOException(4),
    NoSuchPaddingException(5),
    InvalidAlgorithmParameterException(6),
    NoSuchProviderException(7),
    UnrecoverableKeyException(8),
    InvalidKeyException(9),
    BadPaddingException(10),
    IllegalBlockSizeException(11),
    GenerelSecurityException(12);
    
    private final int value;

    EncryptionExceptions(int value) {
        this.value = value;
    }

    public int GetValue() {
        return this.value;
    }
}
