/*
 * Adds the typed word through `withWord`, then clears the input; when `withWord` returns null,
 * neither callback runs.
 */
package com.ixlaren.drop.ui.rules.setups

import kotlin.jvm.internal.FunctionReferenceImpl
import kotlin.jvm.internal.Intrinsics

class SetupFieldsWordsAddAction(
	private val max: Int,
	private val typed: String,
	val words: List<String>,
	val `$onWords`: (List<String>) -> Unit,
	private val `$onTyped`: (String) -> Unit,
) : FunctionReferenceImpl(
		0,
		Intrinsics.Kotlin::class.java,
		"add",
		"WordsField\$add(Ljava/util/List;Ljava/lang/String;ILkotlin/jvm/functions/Function1;Lkotlin/jvm/functions/Function1;)V",
		0,
	), () -> Any? {
	override fun invoke(): Any? {
			val list = withWord(words, typed, max)
			if (list != null) {
				`$onWords`(list)
				// The input is cleared only after a successful add, so rejected text stays in the
				// field.
				`$onTyped`("")
			}
			return Unit
		}
	}
