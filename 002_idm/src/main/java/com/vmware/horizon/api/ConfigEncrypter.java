package com.vmware.horizon.api;

/**
 * Encrypts configuration values, such as passwords, to text and back. Null in gives null out.
 */
public interface ConfigEncrypter {

    String encrypt(String value);

    String decrypt(String encrypted);
}
