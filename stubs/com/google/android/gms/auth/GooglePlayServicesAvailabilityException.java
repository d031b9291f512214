/*
 * Stand-in for Google Play services' exception for Play services that the user must update or
 * enable. The advertising id stand-in never throws it.
 */
package com.google.android.gms.auth;

public class GooglePlayServicesAvailabilityException extends Exception {
    public GooglePlayServicesAvailabilityException(String message) {
        super(message);
    }
}
