package com.ixlaren.drop.ui.market

/** The share form last left open, so coming back to the same entry finds it as it was. */
internal class ShareDrafts {
    var last: Pair<PublishEntry, ShareForm>? = null
}
