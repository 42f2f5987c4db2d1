package com.telnedex.lib.engine;

/**
 * Holder for nested engine types; declares nothing itself.
 */
public final class EngineTypes {
}
