/*
 * Holds one nullable zone name; equality and hashing compare that name alone.
 */
package com.ixlaren.drop.ui.rules.editor

data class ZoneRequest(val name: String?)
