/*
 * Unchecked exception whose detail string is also passed as its message.
 */
package com.ixlaren.drop.core.model

class BundleShapeException(val detail: String) : RuntimeException(detail)
