package com.ixlaren.drop.online

/** How the creator's shares are ordered on the Creator Sync tab; the tab's segments in this order. */
enum class CreationsSort { Recent, Listeners, Triggers }
