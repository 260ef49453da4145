/*
 * Callback that reports the id of a purchased item.
 */
package com.midato.cpumeter.interfaces;

public interface IPurchase {
    void onPurchase(String item_id);
}
