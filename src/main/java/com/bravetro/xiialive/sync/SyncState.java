/*
 * Holds the sync bookkeeping for one account: revision counters and last-updated date strings for
 * songs and for stations, the credentials used to sign in, and a token. Every field is public and
 * mutable, so any code that holds the instance reads and writes it directly. toString builds a
 * one-line dump for logging in which the password and token are masked.
 */
package com.bravetro.xiialive.sync;

public final class SyncState {

    public long songsRevision = 0;
    public long stationsRevision = 0;
    public String songsLastUpdatedDate = "";
    public String stationsLastUpdatedDate = "";

    public Credentials credentials = null;

    public String token = null;

    /**
     * toString reads fields of credentials without a null check, so credentials must be non-null
     * before that is called.
     */
    public SyncState(Credentials credentials) {
        super();
        this.credentials = credentials;
    }

    @Override
    public String toString() {
        final StringBuilder builder = new StringBuilder();
        builder.append("songsRevision=");
        builder.append(songsRevision);
        builder.append(" ");
        builder.append("stationsRevision=");
        builder.append(stationsRevision);
        builder.append(" ");
        builder.append("songsLastUpdatedDate=");
        builder.append(songsLastUpdatedDate);
        builder.append(" ");
        builder.append("stationsLastUpdatedDate=");
        builder.append(stationsLastUpdatedDate);
        builder.append(" ");
        builder.append("type=");
        builder.append(credentials.type);
        builder.append(" ");
        builder.append("email=");
        builder.append(credentials.email);
        builder.append(" ");
        builder.append("password=");
        // A set password prints as *** and an unset one prints as "null", because
        // StringBuilder.append of a null String writes that text; the token on the next lines is
        // handled the same way.
        builder.append(credentials.password == null ? null : "***");

        builder.append(" ");
        builder.append("token=");
        builder.append(token == null ? null : "***");

        return builder.toString();
    }

    /**
     * Plain holder for sign-in data; userName and accountId are not included in the outer toString
     * output.
     */
    public static final class Credentials {

        public int type = 0;
        public String userName;
        public String accountId;
        public String email = null;
        public String password = null;
    }
}
