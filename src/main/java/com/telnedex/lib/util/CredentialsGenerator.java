/*
 * Credentials generator that reports itself unsupported and inherits the base class's
 * null-returning getters.
 */
package com.telnedex.lib.util;

public class CredentialsGenerator extends CredentialsGeneratorBase
{
    public static boolean isSupported()
    {
        return false;
    }
}
