/*
 * Declares one callback through which an implementer receives a NetworkStorage instance.
 */
package com.eltenix.core.network;

import com.eltenix.core.logic.NetworkStorage;

public interface NetworkManager {

    void onStorageReady(NetworkStorage storage);

}
