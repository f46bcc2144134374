/*
 * Stateless value: any two PurchaseState objects are equal, all share one constant hash, and each
 * prints the same fixed text.
 */
package com.ixlaren.drop.billing;

public final class PurchaseState {
    @Override
    public final boolean equals(Object o) {
        return this == o || o instanceof PurchaseState;
    }

    @Override
    public final int hashCode() {
        return (Boolean.hashCode(false) * 31 + Boolean.hashCode(false)) * 31;
    }

    @Override
    public final String toString() {
        return "PurchaseState(price=null, busy=false, pending=false, message=null)";
    }
}
