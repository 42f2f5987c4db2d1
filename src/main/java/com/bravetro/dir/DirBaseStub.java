/*
 * Declares an empty abstract class with no members or behavior.
 */
package com.bravetro.dir;

public abstract class DirBaseStub {
}
