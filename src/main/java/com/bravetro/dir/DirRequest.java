/*
 * Describes one directory query: its id and parameter, plus the extras, timestamp and coordinates
 * that travel with it. Equality and hashing use only queryId and queryParam, so requests that
 * differ only in extras, time or location count as equal.
 */
package com.bravetro.dir;

import android.os.Bundle;

import com.bravetro.xiialive.util.CsvUtil;

public final class DirRequest {

	public final Bundle extras;

	public int queryId;

	public String queryParam;

	public long timestamp;

	public double latitude;

	public double longitude;
	
	public DirRequest() {
		super();
		this.extras = new Bundle();
	}

	public DirRequest(final DirRequest copyFrom) {
		super();
		this.queryId = copyFrom.queryId;
		this.queryParam = copyFrom.queryParam;
		this.extras = new Bundle();
		// Copies the entries into a new Bundle, so a later put on either request's extras does not
		// show in the other.
		this.extras.putAll(copyFrom.extras);
		this.timestamp = copyFrom.timestamp;
		this.latitude = copyFrom.latitude;
		this.longitude = copyFrom.longitude;
	}

	@Override
	public final boolean equals(final Object o) {
		if (o instanceof DirRequest) {
			final DirRequest q = (DirRequest) o;
			return q.queryId == queryId && CsvUtil.equalsNullSafe(q.queryParam, queryParam);
		}
		return false;
	}

	@Override
	public final int hashCode() {
		// For example, queryId 2 with a null queryParam hashes to 31 * 2 + 0 = 62.
		return 31 * queryId + (queryParam == null ? 0 : queryParam.hashCode());
	}

}
