/*
 * Reads road camera records and the lists of states and roads from a local database file under
 * ThemeUtils.dbDirectory. Each public method opens its own Database and runs one query. It copies
 * the rows into a new list and closes the cursor, and once the database has opened it is closed in
 * a finally block, so no connection is kept between calls. Filter values are quote-doubled by
 * escapeSql and placed straight into the SQL text. If the file cannot be opened, a method returns
 * an empty list rather than null.
 */
package com.bridemex.radarbot.cameras;

import shared.utils.db.Database;
import shared.utils.db.DatabaseCursor;

import com.bridemex.radarbot.ThemeUtils;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class CameraDatabase {

    /**
     * Passing null for both filters leaves the WHERE clause out, so every row in Cameras is
     * returned.
     */
    public static List<Camera> getAllCameras()
    {
        return getCameras(null, null);
    }

    public static List<Camera> getCameras( String province, String road )
    {
        ArrayList<Camera> cameras = new ArrayList<>();

        Database db = new Database();
        if ( db.open(getDatabasePath()) )
        {
            try
            {
                StringBuilder builder = new StringBuilder();
                builder.append("SELECT State, Road, Name, URL, Lat, Lon FROM Cameras");
                // The WHERE clause is built only when at least one filter is given; with province
                // A and road B the text becomes WHERE State=='A' AND Road=='B', and with only a
                // road the AND is skipped.
                if ( province != null || road != null )
                {
                    builder.append(" WHERE ");

                    if ( province != null )
                        builder.append(String.format("State=='%s'", escapeSql(province)));

                    if ( road != null ) {
                        if ( province != null )
                            builder.append(" AND ");

                        builder.append(String.format("Road=='%s'", escapeSql(road)));
                    }
                }

                DatabaseCursor cursor = db.query(builder.toString());
                if (null != cursor)
                {
                    while (cursor.moveToNext())
                    {
                        // The column indexes below follow the order of the SELECT list, so
                        // changing that list means changing these reads too.
                        Camera camera = new Camera();

                        cursor.getString(0);
                        camera.road = cursor.getString(1);
                        camera.name = cursor.getString(2);
                        camera.url = cursor.getString(3);
                        camera.lat = cursor.getDouble(4);
                        camera.lon = cursor.getDouble(5);
                        cameras.add(camera);
                    }
                    cursor.close();
                }
            }
            finally
            {
                db.close();
            }
        }
        return cameras;
    }

    /**
     * GROUP BY makes each state appear once. The list is then sorted with a locale-aware Collator,
     * so accented names fall in natural order rather than by character code. The sort also runs on
     * the empty list when the database fails to open.
     */
    public static ArrayList<String> getStates()
    {
        ArrayList<String> provinces = new ArrayList<>();

        Database db = new Database();
        if ( db.open(getDatabasePath()) )
        {
            try {
                String sql = "SELECT State FROM Cameras GROUP BY State";
                DatabaseCursor cursor = db.query(sql);
                if (null != cursor) {
                    while (cursor.moveToNext()) {
                        provinces.add(cursor.getString(0));
                    }
                    cursor.close();
                }
            }
            finally {
                db.close();
            }
        }

        final Collator collator = Collator.getInstance();
        Collections.sort(provinces, new Comparator<String>() {
            @Override
            public int compare(String left, String right) {
                return collator.compare(left, right);
            }
        });
        return provinces;
    }

    public static ArrayList<String> getRoads(String province)
    {
        ArrayList<String> roads = new ArrayList<>();

        Database db = new Database();
        if ( db.open(getDatabasePath()) )
        {
            try {
                // Unlike getStates, roads keep the order the database returns for the GROUP BY,
                // with no extra sort.
                String sql = String.format("SELECT Road FROM Cameras WHERE State=='%s' GROUP BY Road", escapeSql(province));
                DatabaseCursor cursor = db.query(sql);
                if (null != cursor) {
                    while (cursor.moveToNext()) {
                        roads.add(cursor.getString(0));
                    }
                    cursor.close();
                }
            }
            finally {
                db.close();
            }
        }
        return roads;
    }

    /** Doubles single quotes so a value can be placed inside a quoted SQL literal */
    private static String escapeSql(String value)
    {
        // Doubling quotes keeps a value inside its SQL literal, e.g. O'Brien becomes O''Brien;
        // null passes through unchanged.
        return value == null ? null : value.replace("'", "''");
    }

    private static String getDatabasePath()
    {
        // Plain concatenation, so dbDirectory must already end with a path separator. The file name
        // carries its own version.
        return (ThemeUtils.dbDirectory + "road_cameras_v1.db");
    }
}
