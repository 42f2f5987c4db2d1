package com.bravetro.dir.uberstations.database.base;

/**
 * Base of the table helpers; it holds nothing of its own.
 */
public abstract class BaseTable {
}
