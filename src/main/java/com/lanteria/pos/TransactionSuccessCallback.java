package com.lanteria.pos;

/**
 * Se invoca cuando una transacción termina.
 * @param <T>
 */
public interface TransactionSuccessCallback<T>{
    /**
     * The finished model is passed together with the caller's online flag.
     */
    public void onTransactionComplete(T model,boolean online);
    
}
