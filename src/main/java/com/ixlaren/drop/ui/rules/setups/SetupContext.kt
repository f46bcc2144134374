package com.ixlaren.drop.ui.rules.setups

import java.util.ArrayList

/** Vocabulary and cover image pool used when building setups. */
class SetupContext(
    val vocab: NsfwVocab,
    val coverPool: ArrayList<String>,
)
