package com.ixlaren.drop.ui.rules.editor

/** The lifetime choices the rule editor offers (see [LIFE_LABELS]); Keep leaves the rule's lifetime as it is. */
enum class LifeMode { Keep, While, For, Off, Mantra }
