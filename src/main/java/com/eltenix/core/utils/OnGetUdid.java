/*
 * Callback interface that hands a UDID string to its implementer through onGet.
 */
package com.eltenix.core.utils;

public interface OnGetUdid {
	void onGet(String returnedUdid);
}
