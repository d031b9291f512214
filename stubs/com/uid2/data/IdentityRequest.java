// Stand-in for the UID2 SDK's identity request (by email).
package com.uid2.data;

public abstract class IdentityRequest {
    public static final class Email extends IdentityRequest {
        private final String data;

        public Email(String data) {
            this.data = data;
        }

        public String getData() {
            return data;
        }
    }
}
