/*
 * Stand-in for Google Play services' Api (com.google.android.gms.common.api.Api), which no registry
 * here serves: the token of one service that a GoogleApiClient is built with.
 */
package com.google.android.gms.common.api;

public final class Api<O> {
}
