// Stand-in for the InMobi unified-id user data (a hashed identifier).
package com.inmobi.unifiedId;

public class InMobiUserDataTypes {
    final String sha256;

    private InMobiUserDataTypes(String sha256) {
        this.sha256 = sha256;
    }

    public static class Builder {
        private String sha256;

        public Builder sha256(String sha256) {
            this.sha256 = sha256;
            return this;
        }

        public InMobiUserDataTypes build() {
            return new InMobiUserDataTypes(sha256);
        }
    }
}
