package com.ixlaren.drop.ui.rules.setups

// Word lists built once at class load; list order follows array order.
// Each Pair holds a short word and a key string; keys mix case styles, so keep every key
// exactly as written.
val RS_NUDE = listOf("breasts" to "FEMALE_BREAST_EXPOSED", "vulva" to "FEMALE_GENITALIA_EXPOSED", "penis" to "MALE_GENITALIA_EXPOSED", "buttocks" to "BUTTOCKS_EXPOSED", "anus" to "ANUS_EXPOSED", "sex" to "make_love")
val RS_LEWD = listOf("covered breasts" to "FEMALE_BREAST_COVERED", "covered crotch" to "FEMALE_GENITALIA_COVERED", "covered buttocks" to "BUTTOCKS_COVERED", "bare chest" to "MALE_BREAST_EXPOSED", "belly" to "BELLY_EXPOSED", "armpits" to "ARMPITS_EXPOSED", "feet" to "FEET_EXPOSED")
val RS_FACE = listOf("female face" to "FACE_FEMALE", "male face" to "FACE_MALE")
