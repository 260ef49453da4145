/*
 * Declares an empty type with no fields or methods.
 */
package com.midato.cpumeter.utilities.features;

public class GPUInfo {
}
