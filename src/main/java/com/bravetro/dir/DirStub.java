/*
 * Declares an empty concrete class with no fields or methods.
 */
package com.bravetro.dir;

public class DirStub {
}
