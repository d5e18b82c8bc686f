/*
 * Wraps the Android Cursor that Database.query returns and passes each call straight to it. The
 * constructor is package-private, so only this package creates one, and the caller must close it.
 */
package shared.utils.db;

import android.database.Cursor;

/**
 * The rows a query gave, read one after another.
 */
public class DatabaseCursor {
    private final Cursor cursor;

    DatabaseCursor(Cursor cursor) {
        this.cursor = cursor;
    }

    public boolean moveToNext() {
        return cursor.moveToNext();
    }

    public String getString(int column) {
        return cursor.getString(column);
    }

    public double getDouble(int column) {
        return cursor.getDouble(column);
    }

    public void close() {
        cursor.close();
    }
}
