package com.ixlaren.drop.core.model;

public interface TextMaskFilter extends FilterSpec {
    /**
     * Filter amount; this interface itself places no range on it.
     */
    float getAmount();
}
