/*
 * Callback that receives a Data snapshot through tick.
 */
package com.midato.cpumeter.interfaces;

import com.midato.cpumeter.utilities.Data;

public interface ITick {
    void tick(Data data);
}
