package com.ixlaren.drop

import androidx.test.core.app.ApplicationProvider

/**
 * AppGraph lives as long as the process, while Robolectric gives each test a new application
 * (and new folders): tests that drive the app rebuild the graph on their own application.
 */
fun freshGraph() {
    AppGraph.engineBridgeFactory = null
    bootstrapAppGraph(ApplicationProvider.getApplicationContext())
}
