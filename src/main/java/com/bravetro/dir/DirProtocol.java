/*
 * Holds a directory protocol record that is read from, and written back to, a string of key=value
 * pairs separated by semicolons. The string constructor reads the keys dirv and s1 to s5 through
 * ParamMap, and serialize writes them back in the same order.
 */
package com.bravetro.dir;

import com.bravetro.dir.params.ParamMap;

public final class DirProtocol {

	public int version;

	public int[] listOne;

	public int[] listTwo;

	public boolean flag;

	public String[] stringList;

	public int[] listFour;

	public DirProtocol() {

	}

	public DirProtocol(final String csv) {
		final ParamMap params = new ParamMap(csv, "=;");

		this.version = params.getInt("dirv", 0);
		this.listOne = params.getIntArray("s1");
		this.listTwo = params.getIntArray("s2");
		// A missing s3 defaults to 0, so only an explicit 1 sets the flag.
		this.flag = 1 == params.getInt("s3", 0);
		this.listFour = params.getIntArray("s4");
		this.stringList = params.getStringArray("s5");
	}

	public final String serialize() {

		final StringBuilder sb = new StringBuilder();

		sb.append("dirv=" + this.version + ";");

		sb.append("s1=");
		// Each item gets a trailing comma: {4, 7} is written as s1=4,7,; and an empty array as
		// s1=;.
		for (final int stationId : this.listOne) {
			sb.append(stationId + ",");
		}
		sb.append(";");

		sb.append("s2=");
		for (final int stationNewsId : this.listTwo) {
			sb.append(stationNewsId + ",");
		}
		sb.append(";");

		sb.append("s3=" + (this.flag ? 1 : 0) + ";");

		// s4 and s5 are written only when set, so a null list leaves out its key entirely.
		if (this.listFour != null) {
			sb.append("s4=");
			for (final int stationNewsId : this.listFour) {
				sb.append(stationNewsId + ",");
			}
			sb.append(";");
		}

		if (this.stringList != null) {
			sb.append("s5=");
			for (final String stationName : this.stringList) {
				sb.append(stationName + ",");
			}
			sb.append(";");
		}

		return sb.toString();
	}

	@Override
	public final String toString() {
		// Only the version is shown; the lists are left out.
		final StringBuilder sb = new StringBuilder("dirProtocolVer=").append(this.version);

		return sb.toString();
	}

}
