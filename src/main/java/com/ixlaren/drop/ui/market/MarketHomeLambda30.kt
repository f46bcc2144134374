/*
 * Each instance takes a string and toggles it on the view model, as a tag for id 0 or as an effect
 * for any other id, then always runs the second callback.
 */
package com.ixlaren.drop.ui.market

internal class MarketHomeLambda30(private val `$onClearFilters`: MarketViewModel, private val `$onFilters`: () -> Unit, private val classId: Int) : (String) -> Unit {
    override operator fun invoke(it: String) {
        when (classId) {
            0 -> { `$onClearFilters`.toggleTag(it); `$onFilters`() }
            else -> { `$onClearFilters`.toggleFx(it); `$onFilters`() }
        }
    }
}
