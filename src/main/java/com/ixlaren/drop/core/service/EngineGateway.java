/*
 * Holds one shared EngineRuntime, null until assigned; volatile makes each new assignment visible
 * across threads.
 */
package com.ixlaren.drop.core.service;

import com.ixlaren.drop.core.engine.EngineRuntime;

public abstract class EngineGateway {
    public static volatile EngineRuntime runtime;
}
