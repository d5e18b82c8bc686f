package shared.utils.db;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

/**
 * A SQLite database file opened read-only.
 */
public class Database {
    private SQLiteDatabase db;

    /**
     * Returns false when the file is missing or not a database.
     */
    public boolean open(String path) {
        try {
            db = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READONLY);
            return true;
        } catch (SQLiteException e) {
            return false;
        }
    }

    /**
     * Runs a SELECT; null if it fails.
     */
    public DatabaseCursor query(String sql) {
        try {
            return new DatabaseCursor(db.rawQuery(sql, null));
        } catch (SQLiteException e) {
            return null;
        }
    }

    public void close() {
        if (db != null) {
            db.close();
            db = null;
        }
    }
}
