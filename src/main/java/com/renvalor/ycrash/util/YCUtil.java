/*
 * Chooses a storage handler for an organisation. The org argument is never read: every caller gets
 * LocalDiskHandler's instance.
 */
package com.renvalor.ycrash.util;

import com.renvalor.entity.Org;
import com.renvalor.ycrash.storage.LocalDiskHandler;
import com.renvalor.ycrash.storage.StorageHandler;

public class YCUtil {

    /**
     * The storage that holds the organisation's incidents. The local disk is the only storage
     * this install has.
     */
    public static StorageHandler getStorageHandlerInstance(Org org) {
        return LocalDiskHandler.getInstance();
    }
}
