/*
 * Stand-in for Firebase Authentication's AuthCredential: a provider and the code it gave.
 */
package com.google.firebase.auth;

public class AuthCredential {
    final String provider;
    final String code;

    AuthCredential(String provider, String code) {
        this.provider = provider;
        this.code = code;
    }
}
