/*
 * Declares an empty public class with no fields, methods or constructors.
 */
package com.telnedex.lib.common;

public class CommonTypes {
}
