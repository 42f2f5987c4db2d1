/*
 * Creates the app's SQLite database and migrates it forward, holding search, alarm, station and
 * song tables, on top of Android's SQLiteOpenHelper. A fresh install gets the version 9 layout
 * from onCreate. For an existing file, onUpgrade walks forward one version at a time and calls the
 * matching upgradeTo step for each. Four static create methods hold the table layout used at each
 * version, so every step can build the layout it targets. Most steps copy rows into a temporary
 * table, drop and recreate the real one, then copy the rows back with renamed or defaulted
 * columns, and an optional listener is told before and after a migration.
 */
package com.bravetro.xiialive.db;

import android.content.ContentValues;
import android.content.Context;
import android.content.ContextWrapper;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.bravetro.xiialive.AppConfig;

import java.util.Calendar;

public final class UserDatabaseHelper extends SQLiteOpenHelper
{
  /**
   * Callback pair that brackets a migration: onUpgrade calls beforeUpgrade once before the first
   * step and afterUpgrade once after the last. Neither is called for a fresh create or when newVer
   * does not exceed oldVer.
   */
  public interface UpgradeListener
  {
    public void beforeUpgrade();
    public void afterUpgrade();
  }

  /**
   * File name of this database; the separate SHOUTcast.db file is a different database, which
   * upgradeToVer5 deletes.
   */
  public final static String DATABASE_NAME = "DroidLive.db";
  /**
   * Schema version handed to SQLiteOpenHelper. Raising it needs a matching case in the onUpgrade
   * switch and new default layouts in the create methods, because onCreate passes the number 9
   * directly rather than this constant.
   */
  public final static int DATABASE_VER = 9;

  private final static String LOGTAG = "UserDatabaseHelper";
  
  /**
   * Read inside onUpgrade, which SQLiteOpenHelper runs when the database is first opened for
   * reading or writing. It must therefore be assigned before that first open to receive callbacks;
   * null means no callbacks.
   */
  public UpgradeListener listener;
  
  public UserDatabaseHelper( Context context )
  {
    // The null cursor factory makes queries return the platform's default cursors.
    super( context, DATABASE_NAME, null, DATABASE_VER );
  }

  @Override
  public final void onCreate( SQLiteDatabase db )
  {
    // Passing 9 selects each create method's default branch, the current layout; for the search
    // table any value other than 1 to 3 gives the same table. No table declares a constraint on
    // another, so the order of these four calls does not matter.
    UserDatabaseHelper.createSearchTable( db, 9 );
    UserDatabaseHelper.createAlarmsTable( db, 9 );
    UserDatabaseHelper.createStationsTable( db, 9 );
    UserDatabaseHelper.createSongsTable( db, 9 );
  }

  @Override
  public final void onUpgrade( SQLiteDatabase db, int oldVer, int newVer )
  {
    Log.w( LOGTAG,
      "onUpgrade() -> Upgrading database from version " + oldVer + " to " + 
      newVer );

    // Only a newer target runs the stepwise migration. Otherwise onCreate runs, and since every
    // CREATE in it uses IF NOT EXISTS, existing tables keep their rows and only absent tables are
    // added.
    if( newVer > oldVer )
    {
      if( this.listener != null )
      {
        this.listener.beforeUpgrade();
      }

      // Each pass applies exactly one step, the one numbered i+1, so steps run in ascending order
      // and each sees the layout the previous one left. Example: oldVer 6 and newVer 9 give i = 6,
      // 7, 8, running upgradeToVersion7, upgradeToVer8 and upgradeToVer9. SQLiteOpenHelper wraps
      // this in its own transaction, so a step that throws leaves before afterUpgrade and the
      // stored version is not advanced.
      for( int i=oldVer; i<newVer; i++ )
      {
        switch( i+1 )
        {
        // Version 1 is the first layout, so there is nothing to migrate into it.
        case 1:
          break;

        case 2:
          this.upgradeToVer2( db );
          break;

        case 3:
          this.upgradeToVer3( db );
          break;

        case 4:
          this.upgradeToVer4( db );
          break;

        case 5:
          this.upgradeToVer5( db );
          break;

        case 6:
          this.upgradeToVer6( db );
          break;

        case 7:
          this.upgradeToVersion7( db );
          break;
        
        case 8:
          this.upgradeToVer8( db );
          break;
        
        case 9:
          this.upgradeToVer9( db );
          break;
        }
      }

      if( this.listener != null )
      {
        this.listener.afterUpgrade();
      }
    }
    else
    {
      onCreate( db );
    }
  }

  /**
   * Builds alarmsTable in the layout of the given version. Versions 0 to 4 had no alarms table, so
   * nothing is created. Versions 5 and 6 store the alarm moment in one time column, while the
   * default, used for 7 and later, names it triggerTime and adds alarmHrOfDay and alarmMin.
   */
  private static void createAlarmsTable( SQLiteDatabase db, int ver )
  {
    switch( ver )
    {
    case 0:
    case 1:
    case 2:
    case 3:
    case 4:
      break;

    // Versions 5 and 6 share this layout because the version 6 step only rebuilds the stations
    // table.
    case 5:
    case 6:
      db.execSQL(
        "CREATE TABLE IF NOT EXISTS alarmsTable " +
        "(_id INTEGER PRIMARY KEY AUTOINCREMENT," +
        "title TEXT NOT NULL DEFAULT ''," +
        "stationId INTEGER DEFAULT 0," +
        "enabled INTEGER DEFAULT 0," +
        "volume FLOAT DEFAULT 0.75," +
        "time LONG DEFAULT 0," +
        "repeat INTEGER DEFAULT 0," +
        "fadeIn INTEGER DEFAULT 0," +
        "dateModified LONG DEFAULT 0," +
        "dateCreated LONG DEFAULT 0);"
      );
      break;

    default:
      db.execSQL(
        "CREATE TABLE IF NOT EXISTS alarmsTable " +
        "(_id INTEGER PRIMARY KEY AUTOINCREMENT," +
        "title TEXT NOT NULL DEFAULT ''," +
        "stationId INTEGER DEFAULT 0," +
        "enabled INTEGER DEFAULT 0," +
        "volume FLOAT DEFAULT 0.75," +
        "triggerTime LONG DEFAULT 0," +
        "alarmHrOfDay INTEGER DEFAULT 0," +
        "alarmMin INTEGER DEFAULT 0," +
        "repeat INTEGER DEFAULT 0," +
        "fadeIn INTEGER DEFAULT 0," +
        "dateModified LONG DEFAULT 0," +
        "dateCreated LONG DEFAULT 0);"
      );
      break;
    }
  }
  
  /**
   * Builds the stations table for a given version: it is called favTable up to version 4 and
   * stationsTable from 5. Column order in each branch matters because the upgrade steps refill
   * with positional SELECT lists that must line up with it. Any value not listed, such as 0, gets
   * the default layout. That default, used for 9, renames category to genre and lastPlayedDate to
   * dateLastPlayed, and swaps the owner, transaction and hash columns for serverId,
   * serverPlayCount, serverLocalState and serverLocalChanges.
   */
  private static void createStationsTable( SQLiteDatabase db, int ver )
  {
    switch( ver )
    {
    case 1:

      db.execSQL(
        "CREATE TABLE IF NOT EXISTS favTable " +
        "(_id INTEGER PRIMARY KEY AUTOINCREMENT,streamName TEXT,url TEXT,bitRate TEXT,playCount INTEGER,modifiedDate FLOAT);"
      );
      break;

    // Version 2 inserts mimeType between playCount and the date, and renames modifiedDate to
    // timeStamp.
    case 2:

      db.execSQL(
        "CREATE TABLE IF NOT EXISTS favTable " +
        "(_id INTEGER PRIMARY KEY AUTOINCREMENT,streamName TEXT,url TEXT,bitRate TEXT,playCount INTEGER,mimeType TEXT,timeStamp FLOAT);"
      );
      break;

    // Version 3 replaces streamName and url with title, playlistUrl and playlistUrls, adds
    // category, and spells the rate column bitrate.
    case 3:
      
      db.execSQL(
        "CREATE TABLE IF NOT EXISTS favTable (_id INTEGER PRIMARY KEY AUTOINCREMENT," +
        "title TEXT," +
        "playlistUrl TEXT," +
        "playlistUrls TEXT," +
        "mimeType TEXT," +
        "bitrate TEXT," +
        "category TEXT," +
        "playCount INTEGER," +
        "timeStamp FLOAT);"
      );
      break;

    // Version 4 keeps the favTable name but moves to source columns and declares its text columns
    // NOT NULL. This is why upgradeToVer4 wraps its reads in ifnull.
    case 4:

      db.execSQL(
        "CREATE TABLE IF NOT EXISTS favTable " +
        "(_id INTEGER PRIMARY KEY AUTOINCREMENT," +
        "title TEXT NOT NULL DEFAULT ''," +
        "category TEXT NOT NULL DEFAULT ''," +
        "encoding TEXT NOT NULL DEFAULT ''," +
        "sourceUrl TEXT NOT NULL DEFAULT ''," +
        "sourceMime TEXT NOT NULL DEFAULT ''," +
        "sourceContent TEXT NOT NULL DEFAULT ''," +
        "sourceContentMime TEXT NOT NULL DEFAULT ''," +
        "sourceContentBr TEXT NOT NULL DEFAULT ''," +
        "playCount INTEGER DEFAULT 0," +
        "dateAccessed FLOAT DEFAULT 0," +
        "dateModified FLOAT DEFAULT 0," +
        "dateCreated FLOAT DEFAULT 0);"
      );
      break;

    // From version 5 the table is named stationsTable and gains typeFavorite, typeHistory and
    // typeAlarm flags plus owner, server, transaction and hash columns.
    case 5:
      
      db.execSQL(
        "CREATE TABLE IF NOT EXISTS stationsTable " +
        "(_id INTEGER PRIMARY KEY AUTOINCREMENT," +
        "title TEXT NOT NULL DEFAULT ''," +
        "category TEXT NOT NULL DEFAULT ''," +
        "encoding TEXT NOT NULL DEFAULT ''," +
        "sourceUrl TEXT NOT NULL DEFAULT ''," +
        "sourceMime TEXT NOT NULL DEFAULT ''," +
        "sourceContent TEXT NOT NULL DEFAULT ''," +
        "sourceContentMime TEXT NOT NULL DEFAULT ''," +
        "sourceContentBr INTEGER DEFAULT 0," +
        "playCount INTEGER DEFAULT 0," +
        "typeFavorite INTEGER DEFAULT 0," +
        "typeHistory INTEGER DEFAULT 0," +
        "typeAlarm INTEGER DEFAULT 0," +
        "dateAccessed LONG DEFAULT 0," +
        "dateModified LONG DEFAULT 0," +
        "dateCreated LONG DEFAULT 0," +
        "ownerID TEXT NOT NULL DEFAULT ''," +
        "serverID INTEGER NOT NULL DEFAULT 0," +
        "transactionType TEXT NOT NULL DEFAULT 'ADD'," +
        "playCountToServer INTEGER NOT NULL DEFAULT 0," +
        "serverDate LONG NOT NULL DEFAULT 0," +
        "md5Hash TEXT NOT NULL DEFAULT ''," +
        "oldMd5Hash TEXT NOT NULL DEFAULT '')"
      );
      break;

    case 6:
    // Version 7 changed only alarmsTable, so it reuses the version 6 layout here.
    case 7:
      db.execSQL(
        "CREATE TABLE IF NOT EXISTS stationsTable " +
        "(_id INTEGER PRIMARY KEY AUTOINCREMENT," +
        "title TEXT NOT NULL DEFAULT ''," +
        "category TEXT NOT NULL DEFAULT ''," +
        "encoding TEXT NOT NULL DEFAULT ''," +
        "authInfo TEXT NOT NULL DEFAULT ''," +
        "sourceUrl TEXT NOT NULL DEFAULT ''," +
        "sourceMime TEXT NOT NULL DEFAULT ''," +
        "sourceContent TEXT NOT NULL DEFAULT ''," +
        "sourceContentMime TEXT NOT NULL DEFAULT ''," +
        "sourceContentBr INTEGER DEFAULT 0," +
        "lpUrl TEXT NOT NULL DEFAULT ''," +
        "lpSong TEXT NOT NULL DEFAULT ''," +
        "lpSongDate LONG DEFAULT 0," +
        "playCount INTEGER DEFAULT 0," +
        "typeFavorite INTEGER DEFAULT 0," +
        "typeHistory INTEGER DEFAULT 0," +
        "typeAlarm INTEGER DEFAULT 0," +
        "lastPlayedDate LONG DEFAULT 0," +
        "dateModified LONG DEFAULT 0," +
        "dateCreated LONG DEFAULT 0," +
        "ownerID TEXT NOT NULL DEFAULT ''," +
        "serverID INTEGER NOT NULL DEFAULT 0," +
        "transactionType TEXT NOT NULL DEFAULT 'ADD'," +
        "playCountToServer INTEGER NOT NULL DEFAULT 0," +
        "serverDate LONG NOT NULL DEFAULT 0," +
        "md5Hash TEXT NOT NULL DEFAULT ''," +
        "oldMd5Hash TEXT NOT NULL DEFAULT '')"
      );
      break;

    // Version 8 appends cacheSourceContent last, the same position that the ALTER TABLE in
    // upgradeToVer8 gives it.
    case 8:
      db.execSQL(
        "CREATE TABLE IF NOT EXISTS stationsTable " +
        "(_id INTEGER PRIMARY KEY AUTOINCREMENT," +
        "title TEXT NOT NULL DEFAULT ''," +
        "category TEXT NOT NULL DEFAULT ''," +
        "encoding TEXT NOT NULL DEFAULT ''," +
        "authInfo TEXT NOT NULL DEFAULT ''," +
        "sourceUrl TEXT NOT NULL DEFAULT ''," +
        "sourceMime TEXT NOT NULL DEFAULT ''," +
        "sourceContent TEXT NOT NULL DEFAULT ''," +
        "sourceContentMime TEXT NOT NULL DEFAULT ''," +
        "sourceContentBr INTEGER DEFAULT 0," +
        "lpUrl TEXT NOT NULL DEFAULT ''," +
        "lpSong TEXT NOT NULL DEFAULT ''," +
        "lpSongDate LONG DEFAULT 0," +
        "playCount INTEGER DEFAULT 0," +
        "typeFavorite INTEGER DEFAULT 0," +
        "typeHistory INTEGER DEFAULT 0," +
        "typeAlarm INTEGER DEFAULT 0," +
        "lastPlayedDate LONG DEFAULT 0," +
        "dateModified LONG DEFAULT 0," +
        "dateCreated LONG DEFAULT 0," +
        "ownerID TEXT NOT NULL DEFAULT ''," +
        "serverID INTEGER NOT NULL DEFAULT 0," +
        "transactionType TEXT NOT NULL DEFAULT 'ADD'," +
        "playCountToServer INTEGER NOT NULL DEFAULT 0," +
        "serverDate LONG NOT NULL DEFAULT 0," +
        "md5Hash TEXT NOT NULL DEFAULT ''," +
        "oldMd5Hash TEXT NOT NULL DEFAULT ''," +
        "cacheSourceContent INTEGER DEFAULT 1)"
      );
      break;

    default:
      db.execSQL(
        "CREATE TABLE IF NOT EXISTS stationsTable " +
        "(_id INTEGER PRIMARY KEY AUTOINCREMENT," +
        "title TEXT NOT NULL DEFAULT ''," +
        "genre TEXT NOT NULL DEFAULT ''," +
        "encoding TEXT NOT NULL DEFAULT ''," +
        "authInfo TEXT NOT NULL DEFAULT ''," +
        "sourceUrl TEXT NOT NULL DEFAULT ''," +
        "sourceMime TEXT NOT NULL DEFAULT ''," +
        "sourceContent TEXT NOT NULL DEFAULT ''," +
        "sourceContentMime TEXT NOT NULL DEFAULT ''," +
        "sourceContentBr INTEGER DEFAULT 0," +
        "lpUrl TEXT NOT NULL DEFAULT ''," +
        "lpSong TEXT NOT NULL DEFAULT ''," +
        "lpSongDate LONG DEFAULT 0," +
        "playCount INTEGER DEFAULT 0," +
        "typeFavorite INTEGER DEFAULT 0," +
        "typeHistory INTEGER DEFAULT 0," +
        "typeAlarm INTEGER DEFAULT 0," +
        "dateLastPlayed LONG DEFAULT 0," +
        "dateModified LONG DEFAULT 0," +
        "dateCreated LONG DEFAULT 0," +
        "cacheSourceContent INTEGER DEFAULT 1," +
        "serverId LONG DEFAULT 0," +
        "serverPlayCount INTEGER NOT NULL DEFAULT 0," +
        "serverLocalState INTEGER DEFAULT 0," +
        "serverLocalChanges TEXT NOT NULL DEFAULT '')"
      );
      break;
    }
  }
  
  /**
   * Builds the songs table for a given version: taggedTable for 1 to 3, tagsTable for 4,
   * songsTable from 5. Versions 5 to 8 share a layout because the steps for 6, 7 and 8 leave songs
   * untouched. The default, used for 9, renames typeTag to typeFavorite and dateAccessed to
   * dateLastPlayed and replaces the owner and hash columns with server ones.
   */
  private static void createSongsTable( SQLiteDatabase db, int ver )
  {
    switch( ver )
    {
    case 1:

      db.execSQL(
        "CREATE TABLE IF NOT EXISTS taggedTable " +
        "(_id INTEGER PRIMARY KEY AUTOINCREMENT," +
        "artist TEXT," +
        "title TEXT," +
        "playCount TEXT," +
        "taggedDate FLOAT);"
      );

      break;

    case 2:

      db.execSQL(
        "CREATE TABLE IF NOT EXISTS taggedTable " +
        "(_id INTEGER PRIMARY KEY AUTOINCREMENT," +
        "artist TEXT," +
        "title TEXT," +
        "fromRadio TEXT," +
        "fromRadioUrl TEXT," +
        "timeStamp FLOAT);"
      );
      break;

    case 3:

      db.execSQL(
        "CREATE TABLE IF NOT EXISTS taggedTable " +
        "(_id INTEGER PRIMARY KEY AUTOINCREMENT," +
        "artist TEXT," +
        "title TEXT," +
        "fromRadio TEXT," +
        "fromRadioUrl TEXT," +
        "timeStamp FLOAT," +
        "albumArt BLOB," +
        "buyLink TEXT," +
        "previewLink TEXT," +
        "tagUpdated INTEGER DEFAULT 0 );"
      );

      break;

    // Version 4 renames the table tagsTable and keeps only artist, title, a tagged flag and three
    // dates.
    case 4:

      db.execSQL(
        "CREATE TABLE IF NOT EXISTS tagsTable " +
        "(_id INTEGER PRIMARY KEY AUTOINCREMENT," +
        "artist TEXT," +
        "title TEXT," +
        "tagged INTEGER DEFAULT 0," +
        "dateAccessed FLOAT," +
        "dateModified FLOAT," +
        "dateCreated FLOAT);"
      );

      break;

    case 5:
    case 6:
    case 7:
    case 8:
      db.execSQL(
        "CREATE TABLE IF NOT EXISTS songsTable " +
        "(_id INTEGER PRIMARY KEY AUTOINCREMENT," +
        "artist TEXT NOT NULL DEFAULT ''," +
        "title TEXT NOT NULL DEFAULT ''," +
        "stationName TEXT NOT NULL DEFAULT ''," +
        "typeTag INTEGER DEFAULT 0," +
        "typeHistory INTEGER DEFAULT 0," +
        "dateAccessed LONG DEFAULT 0," +
        "dateModified LONG DEFAULT 0," +
        "dateCreated LONG DEFAULT 0," +
        "ownerID TEXT NOT NULL DEFAULT ''," +
        "serverID INTEGER NOT NULL DEFAULT 0," +
        "transactionType TEXT NOT NULL DEFAULT 'ADD'," +
        "serverDate LONG NOT NULL DEFAULT 0," +
        "md5Hash TEXT NOT NULL DEFAULT ''," +
        "oldMd5Hash TEXT NOT NULL DEFAULT '')"
      );
      break;

    default:
      db.execSQL(
        "CREATE TABLE IF NOT EXISTS songsTable " +
        "(_id INTEGER PRIMARY KEY AUTOINCREMENT," +
        "artist TEXT NOT NULL DEFAULT ''," +
        "title TEXT NOT NULL DEFAULT ''," +
        "stationName TEXT NOT NULL DEFAULT ''," +
        "typeFavorite INTEGER DEFAULT 0," +
        "typeHistory INTEGER DEFAULT 0," +
        "dateLastPlayed LONG DEFAULT 0," +
        "dateModified LONG DEFAULT 0," +
        "dateCreated LONG DEFAULT 0," +
        "serverId LONG DEFAULT 0," +
        "serverLocalState INTEGER DEFAULT 0," +
        "serverLocalChanges TEXT NOT NULL DEFAULT '')"
      );
      break;
    }
  }

  /**
   * Builds searchTable, which first exists at version 4. Versions 1 to 3 create nothing, and any
   * other value, including 4 and 9, gives the one layout this table has had.
   */
  private static void createSearchTable( SQLiteDatabase db, int ver )
  {
    switch( ver )
    {
    
    case 1:
    case 2:
    case 3:
      break;
    default:
      db.execSQL(
        "CREATE TABLE IF NOT EXISTS searchTable " +
        "(_id INTEGER PRIMARY KEY " +
        "AUTOINCREMENT,searchKey TEXT NOT NULL DEFAULT '',timeStamp LONG DEFAULT 0);"
      );
      break;
    }
  }

  /**
   * Renders the cursor's current row as a debug string of name: value pairs separated by blank
   * lines. Example: columns _id and title holding 3 and Jazz give "_id: 3\n\ntitle: Jazz\n\n". The
   * cursor must already sit on a row, and a cursor with no columns yields an empty string.
   */
  public final static String dumpCursor( Cursor cursor )
  {
    StringBuilder b = new StringBuilder();
    for( int i=0; i<cursor.getColumnCount(); i++ )
    {
      b.append( cursor.getColumnName( i ) + ": " + cursor.getString( i ) + "\n\n" );
    }

    return b.toString();
  }

  /**
   * Moves favTable and taggedTable from the version 1 to the version 2 layout. Each table is
   * copied to a temp table, dropped, recreated by the create method for version 2 and refilled.
   * The refill SELECTs name no target columns, so values land by position and must follow the new
   * CREATE order.
   */
  private void upgradeToVer2( SQLiteDatabase db )
  {
    Log.w( LOGTAG,
        "Upgrading database from version 1 to 2!" );

      // StationsTable
      db.execSQL( "CREATE TEMP TABLE r2 " +
          "(_id INTEGER PRIMARY KEY AUTOINCREMENT," +
          "streamName TEXT," +
          "url TEXT," +
          "bitRate TEXT," +
          "playCount INTEGER," +
          "modifiedDate FLOAT);"
      );
      db.execSQL(
          "INSERT INTO r2 SELECT _id, streamName, url, bitRate, playCount, modifiedDate " +
          "FROM favTable"
      );
      db.execSQL( "DROP TABLE IF EXISTS favTable" );
      createStationsTable( db, 2 );
      // NULL fills the new mimeType slot, which sits before the date, and the old modifiedDate
      // lands in timeStamp.
      db.execSQL(
          "INSERT INTO favTable SELECT _id, streamName, url, bitRate, playCount, NULL, modifiedDate " +
          "FROM r2"
      );
      // upgradeToVer3 creates a temp table with the same name r2 on the same connection. A run
      // from version 1 to 3 would fail on that CREATE if r2 still existed here.
      db.execSQL( "DROP TABLE IF EXISTS r2" );

      // SongsTable
      db.execSQL( "CREATE TEMP TABLE r3 " +
          "(_id INTEGER PRIMARY KEY AUTOINCREMENT," +
          "artist TEXT," +
          "title TEXT," +
          "playCount TEXT," +
          "taggedDate FLOAT);"
      );
      db.execSQL(
          "INSERT INTO r3 SELECT _id, artist, title, playCount, taggedDate " +
          "FROM taggedTable"
      );
      db.execSQL( "DROP TABLE IF EXISTS taggedTable" );
      createSongsTable( db, 2 );
      // The two NULLs fill fromRadio and fromRadioUrl, taggedDate becomes timeStamp, and the old
      // playCount column is not carried over.
      db.execSQL(
          "INSERT INTO taggedTable SELECT _id, artist, title, NULL, NULL, taggedDate " +
          "FROM r3"
      );
  }

  /**
   * Moves favTable and taggedTable to the version 3 layout. Each station's single url is written
   * to both playlistUrl and playlistUrls, then one of the two is cleared according to mimeType.
   * Every migrated station gets the category 'unknown', and songs gain empty album art, link and
   * tagUpdated columns.
   */
  private void upgradeToVer3( SQLiteDatabase db )
  {
    Log.w( LOGTAG,
        "Upgrading database from version 2 to 3!" );

      // StationsTable
      db.execSQL( "CREATE TEMP TABLE r2 " +
          "(_id INTEGER PRIMARY KEY AUTOINCREMENT," +
          "streamName TEXT," +
          "url TEXT," +
          "bitRate TEXT," +
          "playCount INTEGER," +
          "mimeType TEXT," +
          "timeStamp FLOAT);"
      );
      // Copying by name from the version 2 favTable keeps the old values while the real table is
      // dropped and rebuilt with a different column set.
      db.execSQL(
          "INSERT INTO r2 SELECT _id, streamName, url, bitRate, playCount, mimeType, timeStamp " +
          "FROM favTable"
      );
      db.execSQL( "DROP TABLE IF EXISTS favTable" );
      createStationsTable( db, 3 );
      db.execSQL(
          "INSERT INTO favTable " +
          " SELECT " +
          "_id, " + // _id
          "streamName, " + // title
          "url, " + // playlistUrl
          "url, " + // playlistUrls
          "mimeType, " + // mimeType
          "bitRate, " + // bitrate
          "'unknown', " + // category
          "playCount, " + // playCount
          "timeStamp " + // timeStamp
          "FROM r2"
      );

      // clear playlistUrls for playlist mime types, then playlistUrl where playlistUrls remains
      db.execSQL(
          "UPDATE favTable SET " +
          "playlistUrls=NULL " +
          "WHERE mimeType IN(" +
          "'x-winamp-playlist'," +
          "'audio/x-scpls'," +
          "'audio/playlist'," +
          "'audio/mpegurl'," +
          "'audio/x-mpegurl'," +
          "'audio/m3u')"
      );
      // This must follow the previous UPDATE; run first, it would null playlistUrl on every row
      // that had a url. In this order, mimeType audio/x-scpls with url U ends with playlistUrl U
      // and playlistUrls NULL, while audio/mpeg ends with playlistUrl NULL and playlistUrls U. A
      // NULL mimeType from upgradeToVer2 never matches IN, so such rows end like audio/mpeg.
      db.execSQL(
          "UPDATE favTable SET playlistUrl=NULL WHERE playlistUrls IS NOT NULL"
      );

      // SongsTable
      db.execSQL( "CREATE TEMP TABLE tagTemp " +
          "(_id INTEGER PRIMARY KEY AUTOINCREMENT," +
          "artist TEXT," +
          "title TEXT," +
          "fromRadio TEXT," +
          "fromRadioUrl TEXT," +
          "timeStamp FLOAT);"
      );
      db.execSQL(
          "INSERT INTO tagTemp SELECT _id, artist, title, fromRadio, fromRadioUrl, timeStamp " +
          "FROM taggedTable"
      );
      db.execSQL( "DROP TABLE IF EXISTS taggedTable" );
      createSongsTable( db, 3 );
      // NULL fills albumArt, buyLink and previewLink, and 0 sets tagUpdated.
      db.execSQL(
          "INSERT INTO taggedTable SELECT _id, artist, title, fromRadio, fromRadioUrl, timeStamp, " +
          "NULL, NULL, NULL, 0 FROM tagTemp"
      );
  }

  /*!
   * Upgrade to include proper values in each table row's new columns.
   */
  private void upgradeToVer4( SQLiteDatabase db )
  {
    Log.w( LOGTAG,
        "Upgrading database from version 3 to 4!" );

    // save current data
    db.execSQL( 
        "CREATE TEMP TABLE tempFavTable " +
        "(_id INTEGER PRIMARY KEY AUTOINCREMENT," +
        "title TEXT," +
        "playlistUrl TEXT," +
        "playlistUrls TEXT," +
        "mimeType TEXT," +
        "bitrate TEXT," +
        "category TEXT," +
        "playCount INTEGER," +
        "timeStamp FLOAT);"
    );
    // ifnull turns NULLs into empty strings because the version 4 favTable declares its text
    // columns NOT NULL. Without it, the playlistUrl or playlistUrls values cleared by
    // upgradeToVer3 would make the restoring insert fail.
    db.execSQL( 
        "INSERT INTO tempFavTable " + 
        "SELECT " +
        "_id, " +
        "ifnull(title,''), " +
        "ifnull(playlistUrl,''), " +
        "ifnull(playlistUrls,''), " +
        "ifnull(mimeType,''), " +
        "ifnull(bitrate,''), " +
        "ifnull(category,''), " +
        "ifnull(playCount,''), " +
        "timeStamp " +
        "FROM favTable"
    );

    // drop current fav table
    db.execSQL( "DROP TABLE IF EXISTS favTable" );

    // create the new table
    createStationsTable( db, 4 );

    // restore to new table mapping the values
    db.execSQL( 
        "INSERT INTO favTable SELECT " + 
        "_id, " +
        "title, " + // title = title | category = category
        "category, " +
        "'', " + // encoding
        "playlistUrl, " +// sourceUrl = playlistUrl | sourceMime = mimeType
        "mimeType, " +
        "playlistUrls, " +// sourceContent = playlistUrls | sourceContentMime = mimeType | sourceContentBr = bitrate
        "mimeType, " +
        "bitrate, " +
        "playCount, " + // playCount
        "timeStamp, " + // dateAccessed = timeStamp
        "timeStamp, " + // dateModified = timeStamp
        "timeStamp " + // dateCreated = timeStamp
        "FROM tempFavTable"
    );

    // save tags table
    db.execSQL( 
        "CREATE TEMP TABLE tempTagsTable " +
        "(_id INTEGER PRIMARY KEY AUTOINCREMENT," +
        "artist TEXT," +
        "title TEXT," +
        "timeStamp FLOAT);"
    );
    // Copies only _id, artist, title and timeStamp, with NULL artist and title replaced by ''. The
    // fromRadio, link, album art and tagUpdated columns are left behind, and every restored row is
    // marked tagged = 1.
    db.execSQL( 
        "INSERT INTO tempTagsTable " + 
    		"SELECT " +
    		"_id, " +
        "ifnull(artist,''), " +
        "ifnull(title,''), " +
        "timeStamp " +
    		"FROM taggedTable"
    );

    // drop current tags table
    db.execSQL( "DROP TABLE IF EXISTS taggedTable" );

    // create new table
    createSongsTable( db, 4 );

    // restore to new table mapping the values
    db.execSQL( 
        "INSERT INTO tagsTable SELECT " +
        "_id, " + // _id
        "artist, " + // artist
        "title, " + // title
        "1, " + // tagged
        "timeStamp, " + // dateAccessed
        "timeStamp, " + // dateModified
        "timeStamp " + // dateCreated
        "FROM tempTagsTable"
    );

    // create the search table
    createSearchTable( db, 4 );
  }

  /**
   * Used only by upgradeToVersion7 for its query and update. The other statements spell
   * alarmsTable out, so renaming the table means changing both forms.
   */
  final static String ALARMS_TABLE_NAME = "alarmsTable";

  /**
   * Moves to version 5 by building songsTable from tagsTable and stationsTable from favTable, then
   * adding an empty alarmsTable. The new tables carry new names, so rows are copied straight
   * across without temp tables, and each old table is dropped only after its copy has run. Every
   * migrated song gets typeTag 1 and every station typeFavorite 1, with owner, server and hash
   * columns set to empty, zero or 'ADD'.
   */
  private void upgradeToVer5( SQLiteDatabase db )
  {
    Log.w( LOGTAG,
      "Upgrading database from version 4 to 5!" );

    // create the new structure
    createSongsTable( db, 5 );
    
    // restore values
    db.execSQL( 
      "INSERT INTO songsTable SELECT " +
      "_id, "  +                 // _id
      "artist, " +               // artist
      "title, " +                // title
      "'', " +                   // stationName
      "1, " +                    // typeTag
      "0, " +                    // typeHistory
      "dateAccessed, " +         // dateAccessed
      "dateModified, " +         // dateModified
      "dateCreated, " +          // dateCreated
      "'', " +                   // ownerId
      "0, " +                    // serverId
      "'ADD', " +                // transactionType
      "0, " +                    // serverDate
      "'', " +                   // md5Hash
      "'' " +                    // oldMd5Hash
      "FROM tagsTable"
    );
    db.execSQL( "DROP TABLE IF EXISTS tagsTable" );
    
    // create the new structure
    createStationsTable( db, 5 );
    
    // restore values
    db.execSQL( 
      "INSERT INTO stationsTable SELECT " +
      "_id, "  +                 // _id
      "title, " +                // title
      "ifnull(category,''), " +  // category
      "encoding, " +             // encoding
      "sourceUrl, " +            // sourceUrl
      "sourceMime, " +           // sourceMime
      "sourceContent, " +        // sourceContent
      "sourceContentMime, " +    // sourceContentMime
      "sourceContentBr, " +      // sourceContentBr
      "playCount, " +            // playCount
      "1, " +                    // typeFavorite
      "0, " +                    // typeHistory
      "0, " +                    // typeAlarm
      "dateAccessed, " +         // dateAccessed
      "dateModified, " +         // dateModified
      "dateCreated, " +          // dateCreated
      "'', " +                   // ownerId
      "0, " +                    // serverId
      "'ADD', " +                // transactionType
      "0, " +                    // playCountToServer
      "0, " +                    // serverDate      
      "'', " +                   // md5Hash
      "'' " +                    // oldMd5Hash
      "FROM favTable"
    );
    db.execSQL( "DROP TABLE IF EXISTS favTable" );

    // create the new structure
    createAlarmsTable( db, 5 );
    
    // Deletes a separate database file named SHOUTcast.db through the Context returned by
    // AppConfig. deleteDatabase returns false when nothing was removed, and the step then carries
    // on without logging.
    if( new ContextWrapper( AppConfig.getContext() ).deleteDatabase( "SHOUTcast.db" ) )
    {
      Log.w( LOGTAG,
        "upgradeToVer5() -> Successfully removed old SHOUTcast.db!" );
    } 
  }
  
  /**
   * Rebuilds stationsTable in the version 6 layout. authInfo, lpUrl, lpSong and lpSongDate start
   * empty or zero, and dateAccessed moves into lastPlayedDate. The temp table is filled with
   * SELECT *, so its declared columns must match the version 5 layout exactly in count and order.
   */
  private void upgradeToVer6( SQLiteDatabase db )
  {
    Log.w( LOGTAG, "Upgrading database from version 5 to 6!" );
    
    // create temp table
    db.execSQL(
      "CREATE TEMP TABLE tempStationsTable " +
      "(_id INTEGER PRIMARY KEY AUTOINCREMENT," +
      "title TEXT NOT NULL DEFAULT ''," +
      "category TEXT NOT NULL DEFAULT ''," +
      "encoding TEXT NOT NULL DEFAULT ''," +
      "sourceUrl TEXT NOT NULL DEFAULT ''," +
      "sourceMime TEXT NOT NULL DEFAULT ''," +
      "sourceContent TEXT NOT NULL DEFAULT ''," +
      "sourceContentMime TEXT NOT NULL DEFAULT ''," +
      "sourceContentBr INTEGER DEFAULT 0," +
      "playCount INTEGER DEFAULT 0," +
      "typeFavorite INTEGER DEFAULT 0," +
      "typeHistory INTEGER DEFAULT 0," +
      "typeAlarm INTEGER DEFAULT 0," +
      "dateAccessed LONG DEFAULT 0," +
      "dateModified LONG DEFAULT 0," +
      "dateCreated LONG DEFAULT 0," +
      "ownerID TEXT NOT NULL DEFAULT ''," +
      "serverID INTEGER NOT NULL DEFAULT 0," +
      "transactionType TEXT NOT NULL DEFAULT 'ADD'," +
      "playCountToServer INTEGER NOT NULL DEFAULT 0," +
      "serverDate LONG NOT NULL DEFAULT 0," +
      "md5Hash TEXT NOT NULL DEFAULT ''," +
      "oldMd5Hash TEXT NOT NULL DEFAULT '')"
    );
    
    // save values
    db.execSQL( "INSERT INTO tempStationsTable SELECT * FROM stationsTable" );
    
    db.execSQL( "DROP TABLE IF EXISTS stationsTable" );

    // create the new structure
    createStationsTable( db, 6 );
    
    // restore values
    db.execSQL(
      "INSERT INTO stationsTable SELECT " +
      "_id, " +                   // _id
      "title, " +                 // title
      "category, " +              // category
      "encoding, " +              // encoding
      "'', " +                    // authInfo
      "sourceUrl, " +             // sourceUrl
      "sourceMime, " +            // sourceMime
      "sourceContent, " +         // sourceContent
      "sourceContentMime, " +     // sourceContentMime
      "sourceContentBr, " +       // sourceContentBr
      "'', " +                    // lpUrl
      "'', " +                    // lpSong
      "0, " +                     // lpSongDate
      "playCount, " +             // playCount
      "typeFavorite, " +          // typeFavorite
      "typeHistory, " +           // typeHistory
      "typeAlarm, " +             // typeAlarm
      "dateAccessed, " +          // lastPlayedDate
      "dateModified, " +          // dateModified
      "dateCreated, " +           // dateCreated
      "ownerID, " +               // ownerID
      "serverID, " +              // serverID
      "transactionType, " +       // transactionType
      "playCountToServer, " +     // playCountToServer
      "serverDate, " +            // serverDate
      "md5Hash, " +               // md5Hash
      "oldMd5Hash " +             // oldMd5Hash
      "FROM tempStationsTable"
    );
    // upgradeToVer9 creates a temp table with this same name, so any migration that passes through
    // both steps needs it gone first.
    db.execSQL( "DROP TABLE IF EXISTS tempStationsTable" );
  }
  
  /**
   * Moves alarmsTable to the version 7 layout. The old time value goes into triggerTime, and
   * alarmHrOfDay and alarmMin are inserted as 0 and then filled per row from that value.
   */
  private void upgradeToVersion7( SQLiteDatabase db )
  {
    Log.w( LOGTAG, "Upgrading database from version 6 to 7!" );
    
    // create temp table
    db.execSQL(
      "CREATE TEMP TABLE tempAlarmsTable " +
      "(_id INTEGER PRIMARY KEY AUTOINCREMENT," +
      "title TEXT NOT NULL DEFAULT ''," +
      "stationId INTEGER DEFAULT 0," +
      "enabled INTEGER DEFAULT 0," +
      "volume FLOAT DEFAULT 0.75," +
      "time LONG DEFAULT 0," +
      "repeat INTEGER DEFAULT 0," +
      "fadeIn INTEGER DEFAULT 0," +
      "dateModified LONG DEFAULT 0," +
      "dateCreated LONG DEFAULT 0);"
    );
    
    // save values
    db.execSQL( "INSERT INTO tempAlarmsTable SELECT * FROM alarmsTable" );
    
    db.execSQL( "DROP TABLE IF EXISTS alarmsTable" );
    
    // create new structure
    createAlarmsTable( db, 7 );
    
    // restore values
    db.execSQL(
      "INSERT INTO alarmsTable SELECT " +
      "_id, " +               // _id
      "title, " +             // title
      "stationId, " +         // stationId
      "enabled, " +           // enabled
      "volume, " +            // volume
      "time, " +              // time
      "0, " +                 // alarmHrOfDay
      "0, " +                 // alarmMin
      "repeat, " +            // repeat
      "fadeIn, " +            // fadeIn
      "dateModified, " +      // dateModified
      "dateCreated " +        // dateCreated
      "FROM tempAlarmsTable"
    );
    
    // update to get alarmHrOfDay and alarmMin
    db.beginTransaction();
    // SELECT * on the rebuilt table puts _id at index 0 and triggerTime at index 5, the two
    // indexes the loop reads. Reordering the default alarms layout would shift them.
    Cursor c = db.rawQuery(
      "SELECT * FROM " + ALARMS_TABLE_NAME, null
    );
    
    try
    {
    while( c.moveToNext() )
    {
      // Hour and minute come from the stored milliseconds in the device's default time zone. For a
      // trigger time at 07:30 local time, alarmHrOfDay becomes 7 and alarmMin 30.
      Calendar cal = Calendar.getInstance();
      cal.setTimeInMillis( c.getLong( 5 ) );
      
      ContentValues values = new ContentValues();
      values.put( "alarmHrOfDay", cal.get( Calendar.HOUR_OF_DAY ) );
      values.put( "alarmMin", cal.get( Calendar.MINUTE ) );
      
      int rows = db.update(
        ALARMS_TABLE_NAME, 
        values,
        "_id=" + c.getLong( 0 ), 
        null
      );
      
      // A row that matched nothing is only logged, and the loop goes on with the remaining alarms.
      if( rows <= 0 )
      {
        Log.e( LOGTAG, "upgradeToVer7() -> failed to update alarm... :/" );
      }
    }      
    }
    finally
    {
      c.close();
    }
    // Marks the per-row updates successful so endTransaction keeps them. They become permanent
    // only when the enclosing SQLiteOpenHelper transaction commits.
    db.setTransactionSuccessful();
    db.endTransaction();
  }
  
  /**
   * ALTER TABLE appends the column after every existing one, so existing rows read 1 and the
   * column order equals the version 8 layout in createStationsTable.
   */
  private void upgradeToVer8( SQLiteDatabase db )
  {
    Log.w( LOGTAG, "Upgrading database from version 7 to 8!" );
    
    // add new column to store cache value
    db.execSQL( 
      "ALTER TABLE stationsTable ADD COLUMN cacheSourceContent INTEGER DEFAULT 1"
    );
  }
  
  /**
   * Rebuilds stationsTable and songsTable in the version 9 layout. Old rows are read by column
   * name into a temp table that already has the final layout, so renames happen on the way in:
   * category becomes genre, lastPlayedDate becomes dateLastPlayed, and the new server columns
   * start at zero or ''. The refill then uses SELECT *, which needs each temp declaration to match
   * the default branch of its create method column for column.
   */
  private void upgradeToVer9( SQLiteDatabase db )
  {
    Log.w( LOGTAG, "Upgrading database from version 8 to 9!" );
    
    // STATIONS
    {
      // create temp table
      db.execSQL(
        "CREATE TEMP TABLE tempStationsTable " +
        "(_id INTEGER PRIMARY KEY AUTOINCREMENT," +
        "title TEXT NOT NULL DEFAULT ''," +
        "genre TEXT NOT NULL DEFAULT ''," +
        "encoding TEXT NOT NULL DEFAULT ''," +
        "authInfo TEXT NOT NULL DEFAULT ''," +
        "sourceUrl TEXT NOT NULL DEFAULT ''," +
        "sourceMime TEXT NOT NULL DEFAULT ''," +
        "sourceContent TEXT NOT NULL DEFAULT ''," +
        "sourceContentMime TEXT NOT NULL DEFAULT ''," +
        "sourceContentBr INTEGER DEFAULT 0," +
        "lpUrl TEXT NOT NULL DEFAULT ''," +
        "lpSong TEXT NOT NULL DEFAULT ''," +
        "lpSongDate LONG DEFAULT 0," +
        "playCount INTEGER DEFAULT 0," +
        "typeFavorite INTEGER DEFAULT 0," +
        "typeHistory INTEGER DEFAULT 0," +
        "typeAlarm INTEGER DEFAULT 0," +
        "dateLastPlayed LONG DEFAULT 0," +
        "dateModified LONG DEFAULT 0," +
        "dateCreated LONG DEFAULT 0," +
        "cacheSourceContent INTEGER DEFAULT 1," +
        "serverId LONG DEFAULT 0," +
        "serverPlayCount INTEGER NOT NULL DEFAULT 0," +
        "serverLocalState INTEGER DEFAULT 0," +
        "serverLocalChanges TEXT NOT NULL DEFAULT '')"
      );
      
      // save values
      db.execSQL(
        "INSERT INTO tempStationsTable SELECT " +
        "_id, " +                     // _id
        "title, " +                   // title
        "category, " +                // genre
        "encoding, " +                // encoding
        "authInfo, " +                // authInfo
        "sourceUrl, " +               // sourceUrl
        "sourceMime, " +              // sourceMime
        "sourceContent, " +           // sourceContent
        "sourceContentMime, " +       // sourceContentMime
        "sourceContentBr, " +         // sourceContentBr
        "lpUrl, " +                   // lpUrl
        "lpSong, " +                  // lpSong
        "lpSongDate, " +              // lpSongDate
        "playCount, " +               // playCount
        "typeFavorite, " +            // typeFavorite
        "typeHistory, " +             // typeHistory
        "typeAlarm, " +               // typeAlarm
        "lastPlayedDate, " +          // dateLastPlayed
        "dateModified, " +            // dateModified
        "dateCreated, " +             // dateCreated
        "cacheSourceContent, " +      // cacheSourceContent
        "0, " +                       // serverId
        "0, " +                       // serverPlayCount
        "0, " +                       // serverLocalState
        "'' " +                       // serverLocalChanges
        "FROM stationsTable"
      );
      
      // The old ownerID, serverID, transactionType, playCountToServer, serverDate and hash values
      // were not copied to the temp table, so they are discarded with this drop.
      db.execSQL( "DROP TABLE IF EXISTS stationsTable" );
  
      // create the new structure
      createStationsTable( db, 9 );
      
      // restore values
      db.execSQL( "INSERT INTO stationsTable SELECT * FROM tempStationsTable" );
    }
    
    // SONGS
    {
      // create temp table
      db.execSQL(
        "CREATE TEMP TABLE tempSongsTable " +
        "(_id INTEGER PRIMARY KEY AUTOINCREMENT," +
        "artist TEXT NOT NULL DEFAULT ''," +
        "title TEXT NOT NULL DEFAULT ''," +
        "stationName TEXT NOT NULL DEFAULT ''," +
        "typeFavorite INTEGER DEFAULT 0," +
        "typeHistory INTEGER DEFAULT 0," +
        "dateLastPlayed LONG DEFAULT 0," +
        "dateModified LONG DEFAULT 0," +
        "dateCreated LONG DEFAULT 0," +
        "serverId LONG DEFAULT 0," +
        "serverLocalState INTEGER DEFAULT 0," +
        "serverLocalChanges TEXT NOT NULL DEFAULT '')"
      );
      
      // save values
      db.execSQL(
        "INSERT INTO tempSongsTable SELECT " +
        "_id, " +                     // _id
        "artist, " +                  // artist
        "title, " +                   // title
        "stationName, " +             // stationName
        "typeTag, " +                 // typeFavorite
        "typeHistory, " +             // typeHistory
        "dateAccessed, " +            // dateLastPlayed
        "dateModified, " +            // dateModified
        "dateCreated, " +             // dateCreated
        "0, " +                       // serverId
        "0, " +                       // serverLocalState
        "'' " +                       // serverLocalChanges
        "FROM songsTable"
       );
      
      // For songs, typeTag becomes typeFavorite and dateAccessed becomes dateLastPlayed. The old
      // ownerID, serverID, transactionType, serverDate and hash values are not copied, so this
      // drop discards them.
      db.execSQL( "DROP TABLE IF EXISTS songsTable" );
  
      // create the new structure
      createSongsTable( db, 9 );
      
      // restore values
      db.execSQL( "INSERT INTO songsTable SELECT * FROM tempSongsTable" );
    }
  }
}
