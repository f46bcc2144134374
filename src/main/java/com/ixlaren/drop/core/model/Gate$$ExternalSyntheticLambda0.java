/*
 * Supplies one kotlinx.serialization serializer per call, chosen by the integer id fixed at
 * construction: Gate's own enum serializer, the companion serializer of another model type, or a
 * list serializer. Each instance reads the same id on every invoke, so it always yields the same
 * kind of serializer, and ids with no case fall back to a list of strings.
 */
package com.ixlaren.drop.core.model;

import java.lang.annotation.Annotation;

import kotlin.jvm.functions.Function0;

import kotlinx.serialization.internal.ArrayListSerializer;
import kotlinx.serialization.internal.EnumsKt;
import kotlinx.serialization.internal.StringSerializer;

public final class Gate$$ExternalSyntheticLambda0 implements Function0 {
    /**
     * Selects the branch in invoke; it is set once in the constructor and never changed.
     */
    public final /* synthetic */ int $r8$classId;

    public Gate$$ExternalSyntheticLambda0(int i) {
        this.$r8$classId = i;
    }

    @Override // kotlin.jvm.functions.Function0
    public final Object invoke() {
        switch (this.$r8$classId) {
            case 0:
                // Serial names are matched to Gate.values() by position, so "all", "any" and "one"
                // must stay in the same order as the enum constants; the three null entries give
                // no constant any annotations.
                return EnumsKt.createAnnotatedEnumSerializer("com.ixlaren.drop.core.model.Gate", Gate.values(), new String[]{"all", "any", "one"}, new Annotation[][]{null, null, null}, null);
            case 1:
                return ButtplugEndAction.Companion.serializer();
            // Ids 2 to 8, 11 to 13, 15 to 17, 19 to 22 and 24 to 27 all return StartMode's
            // serializer.
            case 2:
                return StartMode.Companion.serializer();
            case 3:
                return StartMode.Companion.serializer();
            case 4:
                return StartMode.Companion.serializer();
            case 5:
                return StartMode.Companion.serializer();
            case 6:
                return StartMode.Companion.serializer();
            case 7:
                return StartMode.Companion.serializer();
            case 8:
                return StartMode.Companion.serializer();
            case 9:
                return Gate.Companion.serializer();
            case 10:
                // Builds a new list serializer around Test's serializer on every call.
                return new ArrayListSerializer(Test.Companion.serializer());
            case 11:
                return StartMode.Companion.serializer();
            case 12:
                return StartMode.Companion.serializer();
            case 13:
                return StartMode.Companion.serializer();
            case 14:
                return ShockKind.Companion.serializer();
            case 15:
                return StartMode.Companion.serializer();
            case 16:
                return StartMode.Companion.serializer();
            case 17:
                return StartMode.Companion.serializer();
            case 18:
                return new ArrayListSerializer(StringSerializer.INSTANCE);
            case 19:
                return StartMode.Companion.serializer();
            case 20:
                return StartMode.Companion.serializer();
            case 21:
                return StartMode.Companion.serializer();
            case 22:
                return StartMode.Companion.serializer();
            case 23:
                return TimeoutScopeKind.Companion.serializer();
            case 24:
                return StartMode.Companion.serializer();
            case 25:
                return StartMode.Companion.serializer();
            case 26:
                return StartMode.Companion.serializer();
            case 27:
                return StartMode.Companion.serializer();
            case 28:
                return CensorStyle.Companion.serializer();
            default:
                // Any id below 0 or above 28 gets the same list-of-strings serializer as id 18.
                return new ArrayListSerializer(StringSerializer.INSTANCE);
        }
    }
}
