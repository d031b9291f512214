/*
 * Stand-in for Google Sign-In's GoogleSignInOptions: what a sign-in asks for. The stand-in gives the email only when
 * asked and a server auth code only when asked; it issues no id token (nothing reads one).
 */
package com.google.android.gms.auth.api.signin;

public class GoogleSignInOptions {
    public static final GoogleSignInOptions DEFAULT_SIGN_IN = new GoogleSignInOptions(false, false);
    public static final GoogleSignInOptions DEFAULT_GAMES_SIGN_IN = new GoogleSignInOptions(false, false);

    final boolean email;
    final boolean serverAuthCode;

    private GoogleSignInOptions(boolean email, boolean serverAuthCode) {
        this.email = email;
        this.serverAuthCode = serverAuthCode;
    }

    public static final class Builder {
        private boolean email;
        private boolean serverAuthCode;

        public Builder(GoogleSignInOptions options) {
            email = options.email;
            serverAuthCode = options.serverAuthCode;
        }

        public Builder requestIdToken(String serverClientId) {
            return this;
        }

        public Builder requestEmail() {
            email = true;
            return this;
        }

        public Builder requestServerAuthCode(String serverClientId) {
            serverAuthCode = true;
            return this;
        }

        public GoogleSignInOptions build() {
            return new GoogleSignInOptions(email, serverAuthCode);
        }
    }
}
