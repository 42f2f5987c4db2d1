package com.telnedex.lib.engine;

/**
 * Declares no members or methods.
 */
class BWCommonEngine$1
{
}
