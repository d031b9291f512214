/*
 * Stand-in for Firebase Authentication's AuthResult: what a successful sign-in gives (the signed-in user is
 * FirebaseAuth's current user).
 */
package com.google.firebase.auth;

public class AuthResult {
    AuthResult() {
    }
}
