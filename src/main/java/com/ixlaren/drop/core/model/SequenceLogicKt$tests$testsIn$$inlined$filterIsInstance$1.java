/*
 * Shared predicate that reports, as a boxed Boolean, whether an element is a DoStep$If; a null
 * element yields false.
 */
package com.ixlaren.drop.core.model;

import kotlin.jvm.functions.Function1;

public final class SequenceLogicKt$tests$testsIn$$inlined$filterIsInstance$1 implements Function1 {
    public static final SequenceLogicKt$tests$testsIn$$inlined$filterIsInstance$1 INSTANCE = new SequenceLogicKt$tests$testsIn$$inlined$filterIsInstance$1();

    @Override // kotlin.jvm.functions.Function1
    public final Object invoke(Object obj) {
        return Boolean.valueOf(obj instanceof DoStep$If);
    }
}
