/*
 * SQLite helper for the guide database. On first open it runs the bundled SQL script to create and
 * fill the tables; afterwards it reads items, categories and media and stores the favourite flag.
 * getInstance keeps one helper per application context. Each query opens the database through
 * getReadableDatabase or getWritableDatabase, which run onCreate first when the database file does
 * not exist yet. Rows become objects through the text, number and date helpers, which look columns
 * up by name.
 */
package com.fenlara.lib.data;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.darteq.U5149418223304704A6444718686732288.R;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Scanner;

/** The app's database of categories, items and their media, created from res/raw/guide.sql. */
public class DataAdapter extends SQLiteOpenHelper {
    /**
     * Shared helper, replaced in getInstance when a different application context asks.
     */
    private static DataAdapter instance;
    private final Context context;

    private DataAdapter(Context context) {
        super(context, "guide.db", null, 1);
        this.context = context;
    }

    /**
     * Always works on the application context, so an activity passed in is not kept alive by the
     * singleton; synchronized so two threads cannot build two helpers at once.
     */
    public static synchronized DataAdapter getInstance(Context context) {
        Context app = context.getApplicationContext();
        // A new application context, such as a fresh Application in each test run, gets a new
        // helper bound to it rather than one holding the old context.
        if (instance == null || instance.context != app) {
            instance = new DataAdapter(app);
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Statements end at a semicolon followed by optional whitespace and then a line break or
        // the end of the script. For "CREATE TABLE a (x);\nINSERT INTO a VALUES (1);" this yields
        // two statements, while a semicolon inside a line, as in 'x;y', stays in its statement.
        Scanner script = new Scanner(context.getResources().openRawResource(R.raw.guide), "UTF-8")
                .useDelimiter(";\\s*(\\n|$)");
        while (script.hasNext()) {
            String sql = script.next().trim();
            // Pieces that trim to nothing, such as whitespace after the final delimiter, are not
            // passed to execSQL.
            if (sql.length() > 0) {
                db.execSQL(sql);
            }
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /** The item with that key, or the first item when the key is null; null when there is none. */
    public Item getItem(String key) {
        // With a null key the WHERE clause and its argument are both left out, so the first row by
        // rowid comes back. The LEFT JOIN keeps items whose parent matches no category, with a
        // null category_title.
        Cursor c = getReadableDatabase().rawQuery("SELECT i.*, c.title AS category_title FROM items i"
                + " LEFT JOIN categories c ON c.key = i.parent" + (key == null ? "" : " WHERE i.key = ?")
                + " ORDER BY i.rowid LIMIT 1", key == null ? null : new String[] { key });
        try {
            if (!c.moveToFirst()) {
                return null;
            }
            Item item = new Item();
            item.key = text(c, "key");
            item.parent = text(c, "parent");
            item.categoryTitle = text(c, "category_title");
            item.type = text(c, "type");
            item.title = text(c, "title");
            item.description = text(c, "description");
            item.iconFull = text(c, "icon_full");
            // Counts are read as doubles and cast, so a stored 2.9 would become 2.
            item.nimages = (int) number(c, "nimages");
            item.nvideos = (int) number(c, "nvideos");
            item.naudios = (int) number(c, "naudios");
            // Dates are stored as milliseconds since the epoch; date returns null for a SQL NULL.
            item.startDate = date(c, "start_date");
            item.endDate = date(c, "end_date");
            item.latitude = number(c, "latitude");
            item.longitude = number(c, "longitude");
            item.address = text(c, "address");
            item.hours = text(c, "hours");
            item.price = text(c, "price");
            item.more = text(c, "more");
            item.telephone = text(c, "telephone");
            item.email = text(c, "email");
            item.url = text(c, "url");
            item.bookingLink = text(c, "booking_link");
            // Any non-zero value counts as a favourite; setFave writes only 1 or 0.
            item.isfave = number(c, "isfave") != 0;
            return item;
        } finally {
            c.close();
        }
    }

    /**
     * Null when no category has that key.
     */
    public Category getCategory(String key) {
        Cursor c = getReadableDatabase().rawQuery("SELECT title FROM categories WHERE key = ?",
                new String[] { key });
        try {
            if (!c.moveToFirst()) {
                return null;
            }
            Category category = new Category();
            category.title = c.getString(0);
            return category;
        } finally {
            c.close();
        }
    }

    /** The item's media of that type ("image", "video" or "audio") in their stored order. */
    public List<Media> getMedia(String itemKey, String type) {
        // Never null: an item with no media of that type gives an empty list, on which get(0)
        // throws.
        List<Media> list = new ArrayList<Media>();
        // Ordered by the position column, so the first element has the lowest position.
        Cursor c = getReadableDatabase().rawQuery("SELECT url, caption FROM media WHERE item_key = ? AND type = ?"
                + " ORDER BY position", new String[] { itemKey, type });
        try {
            while (c.moveToNext()) {
                Media media = new Media();
                media.url = c.getString(0);
                media.caption = c.getString(1);
                list.add(media);
            }
        } finally {
            c.close();
        }
        return list;
    }

    public void setFave(String key, boolean fave) {
        // Booleans are stored as 1 or 0; an unknown key updates no row and raises no error.
        getWritableDatabase().execSQL("UPDATE items SET isfave = ? WHERE key = ?", new Object[] { fave ? 1 : 0, key });
    }

    private static String text(Cursor c, String column) {
        // getColumnIndexOrThrow throws IllegalArgumentException when the column is not in the
        // result, so a missing or misspelt column shows up at once instead of as index -1.
        return c.getString(c.getColumnIndexOrThrow(column));
    }

    private static double number(Cursor c, String column) {
        return c.getDouble(c.getColumnIndexOrThrow(column));
    }

    private static Date date(Cursor c, String column) {
        int index = c.getColumnIndexOrThrow(column);
        // Checking isNull first keeps a missing date as null instead of whatever getLong yields
        // for a NULL column.
        return c.isNull(index) ? null : new Date(c.getLong(index));
    }
}
