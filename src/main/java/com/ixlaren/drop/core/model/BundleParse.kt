/*
 * Result of parsing a bundle: either the bundle or a BundleError.
 */
package com.ixlaren.drop.core.model

sealed interface BundleParse {
    data class Ok(val bundle: ProfileBundle) : BundleParse
    data class Fail(val error: BundleError) : BundleParse
}
