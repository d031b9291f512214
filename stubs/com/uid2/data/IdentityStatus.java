// Stand-in for the UID2 SDK's identity status.
package com.uid2.data;

public enum IdentityStatus {
    ESTABLISHED, REFRESHED, NO_IDENTITY, EXPIRED, INVALID, REFRESH_EXPIRED, OPT_OUT
}
