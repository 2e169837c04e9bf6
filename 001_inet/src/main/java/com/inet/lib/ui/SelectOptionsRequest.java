package com.inet.lib.ui;

import com.inet.annotations.JsonData;

/**
 * This is for requesting the options of an {@link UISelectProperty} on the client side.
 */
@JsonData
public class SelectOptionsRequest {

    private String key;

    private String searchTerm;

    private int chunkSize;

    /**
     * Together with chunkSize this pages the options. For example, currentSize 50 with chunkSize
     * 25 asks for items 51 to 75.
     */
    private int currentSize;

    /**
     * @return the key of the SelectOptions
     */
    public String getKey() {
        return key;
    }

    /**
     * @return a character sequence to filter the options
     */
    public String getSearchTerm() {
        return searchTerm;
    }

    /**
     * @return the maximum number of items that should be returned
     */
    public int getChunkSize() {
        return chunkSize;
    }

    /**
     * @return how many items are already on the client (can be used as offset)
     */
    public int getCurrentSize() {
        return currentSize;
    }
}
