package com.ixlaren.drop.toys

/** Connector and known toy kinds the toy engine is configured with. */
data class ToyEngineConfig(val connector: ToyConnector, val known: List<KnownToy>)
