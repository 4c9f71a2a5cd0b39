package com.midavel.app;

/**
 * Declares no members and holds no state.
 */
public final class RuntimeWebSocketPlugin$$ExternalSyntheticBackport0 { }
