package com.ixlaren.drop.integrations.chaster

/** What to do after Chaster rejected the access token: adopt a new one, drop the link, or wait. */
enum class Rejected { Adopt, Gone, Hold }
