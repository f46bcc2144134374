/*
 * Maps each ToyPermissions.Step ordinal to a switch case: Unlock gets 1, every other step stays 0,
 * and a missing Unlock leaves 0.
 */
package com.ixlaren.drop.toys;

public abstract class ToyPermissions$WhenMappings {
    public static final int[] $EnumSwitchMapping$0;

    static {
        int[] mapping = new int[ToyPermissions.Step.values().length];
        try {
            mapping[ToyPermissions.Step.Unlock.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        $EnumSwitchMapping$0 = mapping;
    }
}
