/*
 * Stand-in for the Oblatec SDK's ad listener: the PlayOn bridge's listener under the SDK's name.
 */
package io.oblatec.sdk;

import com.playon.bridge.PlayOnManager;

public interface AdListener extends PlayOnManager.AdListener {
}
