/*
 * An empty interface with no methods, constants or nested types.
 */
package com.ixlaren.drop.core.data;

public interface EffectLibrary {
}
