/*
 * Empty class with no members or behavior.
 */
package com.bravetro.dir.uberstations.stub;

public class Placeholder {
}
