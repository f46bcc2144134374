package com.ixlaren.drop.ui.market

/** The share form's fields an update's prefill leaves alone once the user has set them. */
enum class ListingField { Title, Description, Setup, Tags }
