/*
 * Stand-in for the Oblatec SDK's initialization listener.
 */
package io.oblatec.sdk.common;

public interface SdkInitializationListener {
    void onInitializationSucceed();

    void onInitializationFailed(int code, String error);
}
