/*
 * Keeps the app's local SQLite database, mat.db, behind one process-wide helper. The tables
 * defined in MatDBTables are created on first open and are all dropped and rebuilt when the schema
 * version changes. The methods insert, clear, count and read rows, turning each row into a DBModel
 * object. Each reader runs a SELECT, walks the cursor from the first row to the last and closes it
 * before returning. Callers get plain lists, single objects, empty lists, null, or an empty string
 * for the two text lookups when nothing matches.
 */
package go.dev.newui.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

public class MatDB extends SQLiteOpenHelper {
    public static final String DATABASE_NAME = "mat.db";
    /**
     * Last database handle opened by a method; shared by all methods and overwritten by each call
     * that uses it.
     */
    SQLiteDatabase dbMat = null;
    private static MatDB sInstance;

    /**
     * synchronized so two threads arriving first at once cannot build two helpers; the application
     * context is kept so no Activity is held for the life of the process.
     */
    public static synchronized MatDB getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new MatDB(context.getApplicationContext());
        }
        return sInstance;
    }

    private MatDB(Context context) {
        // Schema version 5; raising it makes SQLiteOpenHelper call onUpgrade on the next open,
        // which wipes every table.
        super(context, DATABASE_NAME, null, 5);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Runs only when mat.db does not exist yet, so a changed CREATE statement reaches existing
        // installs only after a version bump.
        db.execSQL(MatDBTables.CREATE_TABLE_COUNTRY);
        db.execSQL(MatDBTables.CREATE_TABLE_COUNTRY_NETWORK);
        db.execSQL(MatDBTables.CREATE_TABLE_USER);
        db.execSQL(MatDBTables.CREATE_TABLE_INTERESTS);
        db.execSQL(MatDBTables.CREATE_TABLE_GIFTS);
        db.execSQL(MatDBTables.CREATE_TABLE_CANCELLATION_REASON);
        db.execSQL(MatDBTables.CREATE_TABLE_PACKAGE_CACHE);
        db.execSQL(MatDBTables.CREATE_TABLE_PURCHASE_LOGS);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // An upgrade discards every stored row, including the user and the purchase logs, before
        // recreating the empty schema. Any table added to onCreate needs a matching DROP here, or
        // the recreate fails because the table already exists.
        db.execSQL("DROP TABLE IF EXISTS " + MatDBTables.TAG_TABLE_COUNTRY);
        db.execSQL("DROP TABLE IF EXISTS " + MatDBTables.TAG_TABLE_COUNTRY_NETWORK);
        db.execSQL("DROP TABLE IF EXISTS " + MatDBTables.TAG_TABLE_USER);
        db.execSQL("DROP TABLE IF EXISTS " + MatDBTables.TAG_TABLE_INTERESTS);
        db.execSQL("DROP TABLE IF EXISTS " + MatDBTables.TAG_TABLE_GIFTS);
        db.execSQL("DROP TABLE IF EXISTS " + MatDBTables.TAG_TABLE_CANCELLATION_REASON);
        db.execSQL("DROP TABLE IF EXISTS " + MatDBTables.TAG_TABLE_PACKAGE_CACHE);
        db.execSQL("DROP TABLE IF EXISTS " + MatDBTables.TAG_TABLE_PURCHASE_LOGS);
        onCreate(db);
    }

    /**
     * Generic insert into any table; returns the new row id, or -1 when SQLite rejects the row,
     * for example on a duplicate primary key.
     */
    public long insertTable(String tableName, ContentValues contentValues) {
        dbMat = this.getWritableDatabase();
        return dbMat.insert(tableName, null, contentValues);
    }

    /**
     * Deletes every row but keeps the table definition; the handle is closed afterwards.
     */
    public void resetTable(String tableName) {
        SQLiteDatabase db = this.getWritableDatabase();
        db.delete(tableName, null, null);
        db.close();
    }

    /**
     * Clears gifts, interests, countries and cancellation reasons, and the user only when delUser
     * is true; the network country list, the package cache and the purchase logs keep their rows.
     */
    public void resetAllDBTable(boolean delUser) {
        if (delUser) resetTable(MatDBTables.TAG_TABLE_USER);
        resetTable(MatDBTables.TAG_TABLE_GIFTS);
        resetTable(MatDBTables.TAG_TABLE_INTERESTS);
        resetTable(MatDBTables.TAG_TABLE_COUNTRY);
        resetTable(MatDBTables.TAG_TABLE_CANCELLATION_REASON);
    }

    public int getCountTable(String tablename) {
        // Counts by loading every row into a cursor and reading its count. tablename is joined
        // straight into the SQL text, so it must be an existing table name or rawQuery fails.
        String selectQuery = "SELECT  * FROM " + tablename;
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, null);
        int cnt = cursor.getCount();
        cursor.close();
        return cnt;
    }

    /**
     * Reads every row of countries in SQLite's stored order; the same onlyName flag is set on
     * every Country in the list.
     */
    public List<DBModel.Country> getCountries(boolean onlyName) {
        dbMat = this.getReadableDatabase();
        List<DBModel.Country> countryList = new ArrayList<DBModel.Country>();
        // Select All Query
        String selectQuery = "SELECT * FROM " + MatDBTables.TAG_TABLE_COUNTRY;
        Cursor c = dbMat.rawQuery(selectQuery, null);

        // looping through all rows and adding to list
        if (c != null && c.getCount() > 0) {
            // With at least one row, the cursor moves to the first row and the do-while reads rows
            // until moveToNext returns false; an empty table gives an empty list.
            c.moveToFirst();
            do {
                // Columns are found by the enum constant names, which are exactly the column names
                // used in CREATE_TABLE_COUNTRY.
                DBModel.Country country = new DBModel.Country(c.getInt(c.getColumnIndex(MatDBTables.FieldCountry.id.toString())),
                        c.getString(c.getColumnIndex(MatDBTables.FieldCountry.code.toString())),
                        c.getString(c.getColumnIndex(MatDBTables.FieldCountry.name.toString())));
                country.setOnlyName(onlyName);
                countryList.add(country);
            } while (c.moveToNext());
        }
        c.close();
        return countryList;
    }


    /**
     * Same mapping as getCountries, reading countries_of_network, which is built with the same
     * three columns.
     */
    public List<DBModel.Country> getCountriesOfNetwork(boolean onlyName) {
        dbMat = this.getReadableDatabase();
        List<DBModel.Country> countryList = new ArrayList<DBModel.Country>();
        String selectQuery = "SELECT * FROM " + MatDBTables.TAG_TABLE_COUNTRY_NETWORK;
        Cursor c = dbMat.rawQuery(selectQuery, null);

        if (c != null && c.getCount() > 0) {
            c.moveToFirst();
            do {
                DBModel.Country country = new DBModel.Country(c.getInt(c.getColumnIndex(MatDBTables.FieldCountry.id.toString())),
                        c.getString(c.getColumnIndex(MatDBTables.FieldCountry.code.toString())),
                        c.getString(c.getColumnIndex(MatDBTables.FieldCountry.name.toString())));
                country.setOnlyName(onlyName);
                countryList.add(country);
            } while (c.moveToNext());
        }
        c.close();
        return countryList;
    }

    /**
     * getString returns a stored integer id as text, e.g. 7 comes back as "7".
     */
    public List<DBModel.Interest> getInterest() {
        dbMat = this.getReadableDatabase();
        List<DBModel.Interest> interestList = new ArrayList<DBModel.Interest>();
        // Select All Query
        String selectQuery = "SELECT * FROM " + MatDBTables.TAG_TABLE_INTERESTS;
        Cursor c = dbMat.rawQuery(selectQuery, null);

        // looping through all rows and adding to list
        if (c != null && c.getCount() > 0) {
            c.moveToFirst();
            do {
                DBModel.Interest interest = new DBModel.Interest(c.getString(c.getColumnIndex(MatDBTables.FieldInterest.id.toString())),
                        c.getString(c.getColumnIndex(MatDBTables.FieldInterest.name.toString())));
                interestList.add(interest);
            } while (c.moveToNext());
        }
        c.close();
        return interestList;
    }

    /**
     * Returns every gift, with id, name and price all read as strings.
     */
    public List<DBModel.Gift> getGifts() {
        dbMat = this.getReadableDatabase();
        List<DBModel.Gift> giftList = new ArrayList<DBModel.Gift>();
        // Select All Query
        String selectQuery = "SELECT * FROM " + MatDBTables.TAG_TABLE_GIFTS;
        Cursor c = dbMat.rawQuery(selectQuery, null);

        // looping through all rows and adding to list
        if (c != null && c.getCount() > 0) {
            c.moveToFirst();
            do {
                DBModel.Gift gift = new DBModel.Gift(c.getString(c.getColumnIndex(MatDBTables.FieldGifts.id.toString())),
                        c.getString(c.getColumnIndex(MatDBTables.FieldGifts.name.toString())),
                        c.getString(c.getColumnIndex(MatDBTables.FieldGifts.price.toString())));
                giftList.add(gift);
            } while (c.moveToNext());
        }
        c.close();
        return giftList;
    }

    /**
     * The id is bound as a query argument, so no quoting is needed. id is the primary key, so at
     * most one row matches, and null is returned when none does.
     */
    public DBModel.Gift getGiftByID(String id) {
        DBModel.Gift gift = null;
        dbMat = this.getReadableDatabase();
        String selectQuery = "SELECT * FROM " + MatDBTables.TAG_TABLE_GIFTS + " WHERE " +
                MatDBTables.FieldGifts.id + " = ?";
        // String.valueOf leaves a non-null id unchanged, while a null id becomes the text "null"
        // and matches nothing.
        Cursor c = dbMat.rawQuery(selectQuery, new String[]{String.valueOf(id)});

        // looping through all rows and adding to list
        if (c != null && c.getCount() > 0) {
            c.moveToFirst();
            do {
                gift = new DBModel.Gift(c.getString(c.getColumnIndex(MatDBTables.FieldGifts.id.toString())),
                        c.getString(c.getColumnIndex(MatDBTables.FieldGifts.name.toString())),
                        c.getString(c.getColumnIndex(MatDBTables.FieldGifts.price.toString())));
            } while (c.moveToNext());
        }
        c.close();
        return gift;
    }

    public List<DBModel.CancellationReason> getCancellationReason() {
        dbMat = this.getReadableDatabase();
        List<DBModel.CancellationReason> cancellationReasonsList = new ArrayList<DBModel.CancellationReason>();
        // Select All Query
        String selectQuery = "SELECT * FROM " + MatDBTables.TAG_TABLE_CANCELLATION_REASON +
                " ORDER BY " + MatDBTables.FieldCancellationReason.id.toString();
        // Ordered by id, so the reasons come back in ascending id order rather than insertion
        // order.
        Cursor c = dbMat.rawQuery(selectQuery, null);

        // looping through all rows and adding to list
        if (c != null && c.getCount() > 0) {
            c.moveToFirst();
            do {
                DBModel.CancellationReason cancellationReason =
                        new DBModel.CancellationReason(c.getString(c.getColumnIndex(MatDBTables.FieldCancellationReason.id.toString())),
                                c.getString(c.getColumnIndex(MatDBTables.FieldCancellationReason.name.toString())));
                cancellationReasonsList.add(cancellationReason);
            } while (c.moveToNext());
        }
        c.close();
        return cancellationReasonsList;
    }

    public List<DBModel.PurchaseLog> getPurchaseLogs(int status) {
        dbMat = this.getReadableDatabase();
        List<DBModel.PurchaseLog> purchaseLogs = new ArrayList<DBModel.PurchaseLog>();
        // status is an int joined into the WHERE clause, so only logs with exactly that status
        // come back, in ascending id order.
        String selectQuery = "SELECT * FROM " + MatDBTables.TAG_TABLE_PURCHASE_LOGS
                + " WHERE " + MatDBTables.FieldPurchaseLogs.status.toString() + "= " + status
                + " ORDER BY " + MatDBTables.FieldPurchaseLogs.id.toString();
        Cursor c = dbMat.rawQuery(selectQuery, null);

        // looping through all rows and adding to list
        if (c != null && c.getCount() > 0) {
            c.moveToFirst();
            do {
                DBModel.PurchaseLog purchaseLog =
                        new DBModel.PurchaseLog(c.getInt(c.getColumnIndex(MatDBTables.FieldPurchaseLogs.id.toString())),
                                c.getString(c.getColumnIndex(MatDBTables.FieldPurchaseLogs.purchase.toString())),
                                c.getString(c.getColumnIndex(MatDBTables.FieldPurchaseLogs.signature.toString())),
                                c.getInt(c.getColumnIndex(MatDBTables.FieldPurchaseLogs.status.toString())));
                purchaseLogs.add(purchaseLog);
            } while (c.moveToNext());
        }
        c.close();
        return purchaseLogs;
    }

    /**
     * Sets the status of the log whose id equals rowId and returns the number of changed rows: 1
     * on a match, 0 when no log has that id. id is the SQLite rowid here, so the value insertTable
     * returns for a purchase log can be passed as rowId.
     */
    public int updatePurchaseLog(long rowId, int _status) {
        dbMat = this.getReadableDatabase();
        ContentValues cv = new ContentValues();
        cv.put(MatDBTables.FieldPurchaseLogs.status.toString(), _status);
        return dbMat.update(MatDBTables.TAG_TABLE_PURCHASE_LOGS, cv,
                MatDBTables.FieldPurchaseLogs.id.toString() + "=" + rowId
                , null);
    }


    public DBModel.User getUser() {
        DBModel.User user = null;
        dbMat = this.getReadableDatabase();
        // LIMIT 1 reads only the first stored user; id and guest_id are not read into the model.
        String selectQuery = "SELECT * FROM " + MatDBTables.TAG_TABLE_USER + " LIMIT 1";
        Cursor c = dbMat.rawQuery(selectQuery, null);

        // moveToFirst is also checked, so an empty table leaves user null instead of reading from
        // no row.
        if (c != null && c.getCount() > 0 && c.moveToFirst()) {
            user = new DBModel.User(c.getString(c.getColumnIndex(MatDBTables.FieldUser.user_id.toString())),
                    c.getString(c.getColumnIndex(MatDBTables.FieldUser.nick_name.toString())),
                    c.getInt(c.getColumnIndex(MatDBTables.FieldUser.gender.toString())),
                    c.getString(c.getColumnIndex(MatDBTables.FieldUser.token.toString()))
            );
        }
        c.close();
        return user;
    }

    /**
     * Stores code and name only; id is left to SQLite, and the result is the row id or -1 as with
     * insertTable.
     */
    public long insertCountry(String Code, String name) {
        dbMat = this.getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put(MatDBTables.FieldCountry.code.toString(), Code);
        cv.put(MatDBTables.FieldCountry.name.toString(), name);
        return dbMat.insert(MatDBTables.TAG_TABLE_COUNTRY, null, cv);
    }

    /**
     * Adds nothing to the default connection configuration.
     */
    @Override
    public void onConfigure(SQLiteDatabase db) {
        super.onConfigure(db);
    }


    /**
     * Looks up phone_code by exact name in the table named country, with the name bound as an
     * argument; returns an empty string when no row matches.
     */
    public String getPhoneCode(String Countryname) {
        String phonecode = "";
        dbMat = this.getReadableDatabase();

        Cursor cursor = dbMat.rawQuery("SELECT phone_code FROM country WHERE name=?",
                new String[]{Countryname});
        if (cursor != null && cursor.getCount() > 0) {
            if (cursor.moveToFirst()) {
                phonecode = cursor.getString(cursor.getColumnIndex("phone_code"));
            }
        }
        if (cursor != null)
            cursor.close();
        return phonecode;
    }

    /**
     * Returns the name from the first row of country whose sort equals the given value, or an
     * empty string when none does.
     */
    public String getName(String sort) {
        String Name = "";
        dbMat = this.getReadableDatabase();

        Cursor cursor = dbMat.rawQuery("SELECT name FROM country WHERE sort=?",
                new String[]{sort});
        if (cursor != null && cursor.getCount() > 0) {
            if (cursor.moveToFirst()) {
                Name = cursor.getString(cursor.getColumnIndex("name"));
            }
        }
        if (cursor != null)
            cursor.close();
        return Name;
    }

}
