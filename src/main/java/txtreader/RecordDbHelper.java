/*
 * Keeps one NovelRecord row per file hash in a SQLite table, through a single helper shared by the
 * process via getInstance. Reads go through queryCursor, which binds the value but builds the
 * column name into the SQL. findRecord maps the first matching row onto a new NovelRecord, and
 * saveRecord inserts or replaces the row by hash. In the query, read and write helpers, database
 * errors are caught and turn into null, false or no effect rather than being thrown.
 */
package txtreader;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

public class RecordDbHelper extends SQLiteOpenHelper {
    /**
     * Volatile so that the double-checked lock in getInstance publishes a fully built helper; the
     * first caller's context is the one kept.
     */
    private static volatile RecordDbHelper instance;

    private final String tableName = "novel_record";
    private final String hashColumn = "fileHashName";
    private final String novelIdColumn = "novelId";
    private final String novelUriColumn = "novelUri";
    private final String novelNameColumn = "novelName";
    private final String paragraphIndexColumn = "paragraphIndex";
    private final String chapterIndexColumn = "chapterIndex";
    private final String subTitleIndexColumn = "subTitleIndex";
    private final String charIndexColumn = "charIndex";
    private final String typeColumn = "type";
    private final String updateTimeColumn = "updateTime";
    private final String readingIndexColumn = "readingIndex";
    private final String patternMd5Column = "patternMd5";
    private final String chapterTitleColumn = "chapterTitle";

    private RecordDbHelper(Context context) {
        this(context, "novel_reader");
    }

    private RecordDbHelper(Context context, String name) {
        // Schema version 2; opening a version 1 database runs onUpgrade.
        super(context, name, null, 2);
    }

    public static RecordDbHelper getInstance(Context context) {
        if(instance == null) {
            synchronized(RecordDbHelper.class) {
                if(instance == null) {
                    instance = new RecordDbHelper(context);
                }
            }
        }

        return instance;
    }

    @android.annotation.SuppressLint("Range")
    public final NovelRecord findRecord(String hashString) {
        if(!TextUtils.isEmpty(hashString) && hasData(this.hashColumn, hashString)) {
            try {
                Cursor cursor = this.queryCursor(this.hashColumn, hashString);
                if(cursor != null) {
                    if(cursor.getCount() > 0) {
                        cursor.moveToFirst();

                        NovelRecord record = new NovelRecord();
                        record.fileHashName = cursor.getString(cursor.getColumnIndex(this.hashColumn));
                        record.novelUri = cursor.getString(cursor.getColumnIndex(this.novelUriColumn));
                        record.novelName = cursor.getString(cursor.getColumnIndex(this.novelNameColumn));
                        record.paragraphIndex = cursor.getInt(cursor.getColumnIndex(this.paragraphIndexColumn));
                        record.readingIndex = cursor.getInt(cursor.getColumnIndex(this.readingIndexColumn));
                        record.chapterIndex = cursor.getString(cursor.getColumnIndex(this.chapterIndexColumn));
                        record.subTitleIndex = cursor.getInt(cursor.getColumnIndex(this.subTitleIndexColumn));
                        record.charIndex = cursor.getInt(cursor.getColumnIndex(this.charIndexColumn));
                        record.patternMd5 = cursor.getString(cursor.getColumnIndex(this.patternMd5Column));
                        record.chapterTitle = cursor.getString(cursor.getColumnIndex(this.chapterTitleColumn));
                        record.type = cursor.getInt(cursor.getColumnIndex(this.typeColumn));
                        cursor.close();
                        return record;
                    }

                    cursor.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Only the value is bound as a parameter; the column name is joined into the SQL text, so
     * callers must pass one of the column names above. Returns null when the database can't be
     * opened or the query fails, and the caller must close the cursor.
     */
    private Cursor queryCursor(String columnName, String columnValue) {
        String sql = "select * from " + this.tableName +
                " where " + columnName + " = ?";
        try {
            return this.getWritableDatabase().rawQuery(sql, new String[]{columnValue});
        } catch (Exception e) {
            NovelLog.error("novel_db", "getCursorByKeyValue:" + e);
            return null;
        }
    }

    /**
     * True only when at least one row matches; any error counts as no data.
     */
    final Boolean hasData(String columnName, String columnValue) {
        try {
            Cursor cursor = this.queryCursor(columnName, columnValue);
            if (cursor != null) {
                if (cursor.getCount() > 0) {
                    cursor.close();
                    return true;
                }
                cursor.close();
            }
        } catch (Exception e) {
            NovelLog.error("novel_db", "isHasData:" + e);
        }
        return false;
    }

    /**
     * Runs the statement as given, with no bound arguments.
     */
    public final void execSql(String sql) {
        try {
            SQLiteDatabase database = this.getWritableDatabase();
            database.execSQL(sql);
        } catch (Exception e) {
            NovelLog.error("novel_db", "doExecSQL:" + e);
        }
    }

    /**
     * Deletes every row whose column equals the value; as in queryCursor, only the value is bound.
     */
    final void deleteByKeyValue(String keyName, String keyValue) {
        String sql = "delete from " + this.tableName + " where " + keyName + " = ?";
        try {
            this.getWritableDatabase().execSQL(sql, new Object[]{keyValue});
        } catch (Exception e) {
            NovelLog.error("novel_db", "doExecSQL:" + e);
        }
    }

    /**
     * Inserts the record, or replaces the row of the same fileHashName. Errors are logged and
     * swallowed, as in execSql.
     */
    public final void saveRecord(NovelRecord record) {
        // novelId is not in the column list, and insert or replace deletes the old row, so a
        // replaced row ends up with NULL in novelId. updateTime is set to the current time in
        // milliseconds.
        String sql = "insert or replace into " + this.tableName + " (" + this.hashColumn + ", "
                + this.novelUriColumn + ", " + this.novelNameColumn + ", " + this.paragraphIndexColumn + ", "
                + this.chapterIndexColumn + ", " + this.subTitleIndexColumn + ", " + this.charIndexColumn + ", "
                + this.typeColumn + ", " + this.updateTimeColumn + ", " + this.readingIndexColumn + ", "
                + this.patternMd5Column + ", " + this.chapterTitleColumn + ") values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
        try {
            this.getWritableDatabase().execSQL(sql, new Object[]{record.fileHashName, record.novelUri,
                    record.novelName, record.paragraphIndex, record.chapterIndex, record.subTitleIndex,
                    record.charIndex, record.type, System.currentTimeMillis(), record.readingIndex,
                    record.patternMd5, record.chapterTitle});
        } catch (Exception e) {
            NovelLog.error("novel_db", "saveRecord:" + e);
        }
    }

    @Override
    public void onCreate(SQLiteDatabase database) {
        NovelLog.info("novel_db", "onCreate ");
        // fileHashName is the primary key, which is what lets saveRecord replace the row with the
        // same hash.
        database.execSQL("CREATE TABLE IF NOT EXISTS " + this.tableName + " ("
                + this.hashColumn + " VARCHAR(64) PRIMARY KEY, "
                + this.novelIdColumn + " VARCHAR(255), "
                + this.novelUriColumn + " TEXT, "
                + this.novelNameColumn + " VARCHAR(255), "
                + this.paragraphIndexColumn + " INTEGER, "
                + this.chapterIndexColumn + " VARCHAR(32), "
                + this.subTitleIndexColumn + " INTEGER, "
                + this.charIndexColumn + " INTEGER, "
                + this.typeColumn + " INTEGER, "
                + this.updateTimeColumn + " INTEGER, "
                + this.readingIndexColumn + " INTEGER, "
                + this.patternMd5Column + " VARCHAR(64), "
                + this.chapterTitleColumn + " VARCHAR(255))");
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        NovelLog.info("novel_db", "onUpgrade oldVersion:" + oldVersion + " newVersion:" + newVersion);
        // A version 1 table lacks chapterTitle, so the column is added before the create step.
        if(oldVersion == 1) {
            database.execSQL("ALTER TABLE novel_record ADD COLUMN chapterTitle VARCHAR(255)");
        }

        try {
            // CREATE TABLE IF NOT EXISTS leaves an existing table as it is, so this step only
            // builds the table when it is missing. Its errors are logged here, but a failure of
            // the ALTER above is not caught.
            this.onCreate(database);
        } catch (Exception e) {
            NovelLog.error("novel_db", "onUpgrade:" + e);
        }
    }
}
