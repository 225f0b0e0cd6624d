/*
 * Holds the table names, the CREATE TABLE statements that MatDB runs in onCreate, and one enum per
 * table whose constant names are its column names. Column names in the statements come from each
 * constant's toString, which for an enum is its declared name. Renaming a constant therefore
 * renames the column only in newly created databases; existing ones keep the old column until a
 * version bump rebuilds them, and reads by the new name then fail.
 */
package go.dev.newui.db;

public class MatDBTables {

    public static final String TAG_TABLE_COUNTRY = "countries";
    public static final String TAG_TABLE_COUNTRY_NETWORK = "countries_of_network";
    public static final String TAG_TABLE_USER = "user";
    public static final String TAG_TABLE_INTERESTS = "interests";
    public static final String TAG_TABLE_GIFTS = "gifts";
    public static final String TAG_TABLE_CANCELLATION_REASON = "cancellation_reason";
    public static final String TAG_TABLE_PACKAGE_CACHE = "package_cache";
    public static final String TAG_TABLE_PURCHASE_LOGS = "purchase_logs";

    /**
     * Every column entry ends with a comma except the last, which closes the parenthesis; an added
     * column must keep that pattern or the statement is invalid SQL.
     */
    public static final String CREATE_TABLE_COUNTRY = "CREATE TABLE " + TAG_TABLE_COUNTRY + " (" +
            FieldCountry.id.toString() + " TINYINT PRIMARY KEY, " +
            FieldCountry.code.toString() + " STRING, " +
            FieldCountry.name.toString() + " STRING )";

    /**
     * Same columns as the countries table, so the same Country mapping in MatDB reads both.
     */
    public static final String CREATE_TABLE_COUNTRY_NETWORK = "CREATE TABLE " + TAG_TABLE_COUNTRY_NETWORK + " (" +
            FieldCountry.id.toString() + " TINYINT PRIMARY KEY, " +
            FieldCountry.code.toString() + " STRING, " +
            FieldCountry.name.toString() + " STRING )";

    public static final String CREATE_TABLE_USER = "CREATE TABLE " + TAG_TABLE_USER + " ("
            + FieldUser.id.toString() + " TINYINT PRIMARY KEY, "
            + FieldUser.user_id.toString() + " STRING, "
            + FieldUser.guest_id.toString() + " STRING, "
            + FieldUser.nick_name.toString() + " STRING, "
            + FieldUser.gender.toString() + " TINYINT, "
            + FieldUser.token.toString() + " STRING )";

    public static final String CREATE_TABLE_INTERESTS = "CREATE TABLE " + TAG_TABLE_INTERESTS + " ("
            + FieldInterest.id.toString() + " TINYINT PRIMARY KEY, "
            + FieldInterest.name.toString() + " STRING )";

    public static final String CREATE_TABLE_GIFTS = "CREATE TABLE " + TAG_TABLE_GIFTS + " ("
            + FieldGifts.id.toString() + " TINYINT PRIMARY KEY, "
            + FieldGifts.name.toString() + " STRING, "
            + FieldGifts.price.toString() + " STRING )";

    public static final String CREATE_TABLE_CANCELLATION_REASON = "CREATE TABLE " + TAG_TABLE_CANCELLATION_REASON + " ("
            + FieldCancellationReason.id.toString() + " TINYINT PRIMARY KEY, "
            + FieldCancellationReason.name.toString() + " STRING )";

    public static final String CREATE_TABLE_PACKAGE_CACHE = "CREATE TABLE " + TAG_TABLE_PACKAGE_CACHE + " ("
            + FieldPackageCache.id.toString() + " TINYINT PRIMARY KEY, "
            + FieldPackageCache.url.toString() + " STRING, "
            + FieldPackageCache.path.toString() + " STRING )";

    /**
     * INTEGER PRIMARY KEY makes id an alias of SQLite's rowid. A new log therefore gets an id
     * automatically when none is given, equal to the value insert returns. The other tables
     * declare TINYINT, which does not get this.
     */
    public static final String CREATE_TABLE_PURCHASE_LOGS = "CREATE TABLE " + TAG_TABLE_PURCHASE_LOGS + " ("
            + FieldPurchaseLogs.id.toString() + " INTEGER PRIMARY KEY, "
            + FieldPurchaseLogs.purchase.toString() + " STRING, "
            + FieldPurchaseLogs.signature.toString() + " STRING, "
            + FieldPurchaseLogs.status.toString() + " TINYINT )";

    public enum FieldCountry{
        id,code,name
    }

    public enum FieldGifts{
        id,name, price
    }

    public enum FieldInterest{
        id,name
    }

    /**
     * Order here differs from the column order in CREATE_TABLE_USER; only the names matter,
     * because MatDB looks columns up by name.
     */
    public enum FieldUser{
        id,guest_id, user_id,nick_name,gender,token
    }

    public enum FieldCancellationReason{
        id,name
    }

    public enum FieldPackageCache{
        id, url, path
    }

    /**
     * status is matched as an int by getPurchaseLogs and rewritten by updatePurchaseLog.
     */
    public enum FieldPurchaseLogs{
        id, purchase, signature, status
    }
}
