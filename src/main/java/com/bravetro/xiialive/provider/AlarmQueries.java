/*
 * Tells whether alarmsTable has any row for a station; LIMIT 1 keeps the cursor count at 0 or 1,
 * and the cursor is closed before returning.
 */
package com.bravetro.xiialive.provider;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public final class AlarmQueries {
    public static boolean hasAlarm(final SQLiteDatabase database, long stationId) {
        boolean hasAlarm = false;

        Cursor cursor =
                database.rawQuery("SELECT _id FROM alarmsTable WHERE stationId="
                + stationId + " LIMIT 1", null);
        if(0 < cursor.getCount()) {
            hasAlarm = true;
        }
        cursor.close();

        return hasAlarm;
    }
}
