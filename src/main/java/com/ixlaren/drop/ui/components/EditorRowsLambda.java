package com.ixlaren.drop.ui.components;

import androidx.compose.runtime.AnchoredGroupPath;
import androidx.compose.runtime.ComposerImpl;
import androidx.compose.runtime.internal.ComposableLambdaImpl;
import androidx.compose.ui.Modifier;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

/**
 * Repeats either FieldFlow or RuleGrammar with the same modifier and content. The classId given to
 * the constructor picks which one.
 */
public final class EditorRowsLambda implements Function2 {
    public final ComposableLambdaImpl content;
    public final Modifier modifier;
    public final int switching_field;

    /**
     * The changed argument is dropped.
     */
    public EditorRowsLambda(Modifier modifier, ComposableLambdaImpl content, int changed, int classId) {
        this.switching_field = classId;
        this.modifier = modifier;
        this.content = content;
    }

    @Override // kotlin.jvm.functions.Function2
    public final Object invoke(Object composerArg, Object changedArg) {
        ComposerImpl composer = (ComposerImpl) composerArg;
        ((Integer) changedArg).getClass();
        // 0 means FieldFlow. Any other value means RuleGrammar.
        switch (this.switching_field) {
            case 0:
                // Both branches use the same constant flag value 49.
                FormatKt.FieldFlow(this.modifier, this.content, composer, AnchoredGroupPath.updateChangedFlags(49));
                return Unit.INSTANCE;
            default:
                FormatKt.RuleGrammar(this.modifier, this.content, composer, AnchoredGroupPath.updateChangedFlags(49));
                return Unit.INSTANCE;
        }
    }
}
