// Stand-in for the InMobi unified-id user data model (the user's email id).
package com.inmobi.unifiedId;

public class InMobiUserDataModel {
    final InMobiUserDataTypes emailId;

    private InMobiUserDataModel(InMobiUserDataTypes emailId) {
        this.emailId = emailId;
    }

    public static class Builder {
        private InMobiUserDataTypes emailId;

        public Builder emailId(InMobiUserDataTypes emailId) {
            this.emailId = emailId;
            return this;
        }

        public InMobiUserDataModel build() {
            return new InMobiUserDataModel(emailId);
        }
    }
}
