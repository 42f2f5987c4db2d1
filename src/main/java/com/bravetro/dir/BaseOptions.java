package com.bravetro.dir;

/**
 * Base of the list menu options; it holds nothing of its own.
 */
public abstract class BaseOptions {
}
