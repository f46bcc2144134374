package com.ixlaren.drop.online.control

/**
 * Partial control settings; every field is optional and defaults to null.
 */
data class ControlSettingsPatch(
    val friendsLevel: String? = null,
    val friendsImages: Boolean? = null,
    val friendsShots: Boolean? = null,
    val friendsBackground: Boolean? = null,
    val linkLevel: String? = null,
    val linkImages: Boolean? = null,
    val linkShots: Boolean? = null,
    val linkBackground: Boolean? = null,
    val puppyclickerLevel: String? = null,
    val linkAskName: Boolean? = null,
    val linkTurnstile: Boolean? = null,
    val widget: Boolean? = null,
    val friendsToys: Boolean? = null,
    val friendsPain: Boolean? = null,
    val linkToys: Boolean? = null,
    val linkPain: Boolean? = null,
    val puppyclickerToys: Boolean? = null,
    val puppyclickerPain: Boolean? = null,
)
