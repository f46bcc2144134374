/*
 * Holds a phrase, its candidate phrases, the typed text, two counts and an optional mistake.
 */
package com.ixlaren.drop.effects

data class AnswerView(val phrase: String, val phrases: List<String>, val typed: String,
                      val done: Int, val times: Int, val mistake: String?)
