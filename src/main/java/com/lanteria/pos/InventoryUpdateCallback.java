package com.lanteria.pos;

/**
 * Use with InventoryUpdater
 */
public interface InventoryUpdateCallback {
    /**
     * Outcome of a batch inventory update run through InventoryUpdater.
     */
    public void onSuccess();
    public void onError();
}
