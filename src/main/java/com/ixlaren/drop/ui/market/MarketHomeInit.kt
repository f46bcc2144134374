/*
 * Runs one of six start-up or refresh routines against a MarketViewModel as a coroutine body,
 * picked by classId. create makes a fresh instance bound to the same view model and routine, and
 * invoke runs it once with a successful Unit result. No routine suspends, so each finishes in one
 * step and returns Unit, and some start further work by launching MarketViewModelLoader instances
 * on viewModelScope.
 */
package com.ixlaren.drop.ui.market

import androidx.lifecycle.viewModelScope
import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.SuspendLambda
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class MarketHomeInit(
    private val vm: MarketViewModel,
    completion: Continuation<Any?>?,
    private val classId: Int,
) : SuspendLambda(2, completion), Function2<CoroutineScope, Continuation<Any?>, Any?> {

    override fun create(value: Any?, completion: Continuation<*>): Continuation<Unit> {
        @Suppress("UNCHECKED_CAST")
        val continuation = completion as Continuation<Any?>
        // Ids 0 to 4 are copied as they are; any other id becomes 5, which invokeSuspend handles
        // in its else branch.
        return when (classId) {
            0 -> MarketHomeInit(vm, continuation, 0)
            1 -> MarketHomeInit(vm, continuation, 1)
            2 -> MarketHomeInit(vm, continuation, 2)
            3 -> MarketHomeInit(vm, continuation, 3)
            4 -> MarketHomeInit(vm, continuation, 4)
            else -> MarketHomeInit(vm, continuation, 5)
        }
    }

    override fun invoke(p1: CoroutineScope, p2: Continuation<Any?>): Any? {
        (create(p1, p2) as MarketHomeInit).invokeSuspend(Result.success(Unit))
        return Unit
    }

    @Suppress("UNCHECKED_CAST")
    override fun invokeSuspend(result: Result<Any?>): Any? {
        when (classId) {
            0 -> {
                // In every branch, getOrThrow rethrows a failed resume result before any
                // view-model call is made.
                result.getOrThrow()
                vm.loadHome(false)
                // The flag is set before the launch, so later runs of this branch skip the loader
                // with id 4 for as long as vocabAsked stays true.
                if (!vm.vocabAsked) {
                    vm.vocabAsked = true
                    vm.viewModelScope.launch(
                        block = MarketViewModelLoader(vm, null, 4) as suspend CoroutineScope.() -> Unit,
                    )
                }
                vm.refreshInstalled()
                vm.viewModelScope.launch(
                    block = MarketViewModelLoader(vm, null, 7) as suspend CoroutineScope.() -> Unit,
                )
            }
            1 -> {
                result.getOrThrow()
                val browse = vm._browse
                // A browse load starts only when the browse state is neither loaded nor loading,
                // so a repeated call does not start a duplicate load.
                if (!browse.value.loaded && !browse.value.loading) {
                    vm.relaunchBrowse()
                }
            }
            2 -> {
                result.getOrThrow()
                vm.loadEffectStats()
            }
            3 -> {
                result.getOrThrow()
                vm.loadEffectStats()
            }
            4 -> {
                result.getOrThrow()
                vm.loadMine(false)
                vm.viewModelScope.launch(
                    block = MarketViewModelLoader(vm, null, 6) as suspend CoroutineScope.() -> Unit,
                )
            }
            else -> {
                result.getOrThrow()
                vm.loadMine(true)
            }
        }
        return Unit
    }
}
