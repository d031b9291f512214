/*
 * Stand-in for Firebase Authentication's PlayGamesAuthProvider: a credential from a Play Games server auth code.
 */
package com.google.firebase.auth;

public class PlayGamesAuthProvider {
    public static AuthCredential getCredential(String serverAuthCode) {
        return new AuthCredential("playgames.google.com", serverAuthCode);
    }
}
