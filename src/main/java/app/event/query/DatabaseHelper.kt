/*
 * Opens the SDK's SQLite database at schema version 5 and builds its tables in one routine that
 * can run again. onCreate first runs a fixed list of CREATE TABLE IF NOT EXISTS statements. It
 * then adds a missing timestamp column to deviceIdentifiers, runs the three abTest statements
 * again, and rebuilds the users table when SQLite reports an index on it. onUpgrade just calls
 * onCreate, so every version bump replays the same steps on the existing file. Each step checks
 * for what is already there or leaves it alone.
 */
package app.event.query

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

import com.eltenix.analytics.internal.logger.Logger

/**
 * Opened with a fixed file name and version 5; SQLiteOpenHelper calls onCreate for a new file and
 * onUpgrade when the stored version is lower.
 */
internal class DatabaseHelper(
        context: Context
) : SQLiteOpenHelper(context, "eltenix.db", null, 5) {

    /**
     * Exposes SqlContract, which implements BaseColumns, whose _ID constant is the "_id" name
     * every table here uses for its primary key.
     */
    val contract = SqlContract

    /**
     * Must work on a database that already has some or all tables, because onUpgrade calls it too;
     * each step either uses IF NOT EXISTS or inspects the schema before changing it.
     */
    override fun onCreate(db: SQLiteDatabase) {
        // Both messages are also logged when onUpgrade reruns this method on an existing database.
        Logger.debug("It's a clean launch of the SDK")
        Logger.debug("[Database Module] Successfully opened connection to database at ${db.path}", null)


        // Each statement is its own string because execSQL runs one statement per call; they run
        // in list order. IF NOT EXISTS leaves a table that is already there unchanged, columns
        // included, so a new column on an existing table needs a separate ALTER step like the one
        // below.
        listOf(
                "CREATE TABLE IF NOT EXISTS projects (_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,\n" +
                        "applicationKey TEXT NOT NULL UNIQUE,\n" +
                        "activeUserId INTEGER,\n" +
                        "trackingAvailable INTEGER,\n" +
                        "applicationBundle TEXT,\n" +
                        "applicationVersion TEXT,\n" +
                        "applicationBuildVersion TEXT,\n" +
                        "configuration TEXT DEFAULT '{}' NOT NULL,\n" +
                        "isReferralSent TEXT,\n" +
                        "savedTime INTEGER,\n" +
                        "categoriesVersion INTEGER,\n" +
                        "isMigrated INTEGER DEFAULT 0 NOT NULL\n" +
                        ");",

                createTable("users"),

                "CREATE TABLE IF NOT EXISTS events (_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,\n" +
                        "userId INTEGER CONSTRAINT events_users_id_fk REFERENCES users(_id),\n" +
                        "code TEXT,\n" +
                        "eventJson TEXT\n" +
                        ");",

                "CREATE TABLE IF NOT EXISTS reports (_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,\n" +
                        "userId INTEGER CONSTRAINT reports_users_id_fk REFERENCES users(_id),\n" +
                        "packagesJson TEXT,\n" +
                        "uuid TEXT DEFAULT '{}' NOT NULL\n" +
                        ");",

                "CREATE TABLE IF NOT EXISTS levelResource (_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,\n" +
                        "userId INTEGER CONSTRAINT levelResource_users_id_fk REFERENCES users(_id),\n" +
                        "type INTEGER NOT NULL,\n" +
                        "name TEXT,\n" +
                        "amount INTEGER NOT NULL\n" +
                        ");",

                "CREATE TABLE IF NOT EXISTS currencyAccrualResources (_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,\n" +
                        "userId INTEGER CONSTRAINT currencyAccrualResources_users_id_fk REFERENCES users(_id),\n" +
                        "type INTEGER NOT NULL,\n" +
                        "name TEXT,\n" +
                        "amount INTEGER NOT NULL,\n" +
                        "source TEXT,\n" +
                        "timestamp INTEGER NOT NULL\n" +
                        ");",

                "CREATE TABLE IF NOT EXISTS deviceIdentifiers (_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, \n" +
                        "projectId INTEGER NOT NULL CONSTRAINT identifiers_projects_id_fk REFERENCES projects (_id),\n" +
                        "deviceIdentifier TEXT,\n" +
                        "previousDeviceIdentifier TEXT,\n" +
                        "eltenixId INTEGER,\n" +
                        "crossPlatformEltenixId INTEGER,\n" +
                        "uuid TEXT\n" +
                        ");",

                "CREATE TABLE IF NOT EXISTS elteNixUuid (_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, \n" +
                        "uuid TEXT\n" +
                        ");",

                "CREATE TABLE IF NOT EXISTS paymentMarks (_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,\n" +
                        "projectId INTEGER CONSTRAINT realPaymentMarks_projects_id_fk REFERENCES projects(_id),\n" +
                        "orderId TEXT\n" +
                        ");",

                "CREATE TABLE IF NOT EXISTS tutorialMarkEntry (_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,\n" +
                        "userId INTEGER CONSTRAINT tutorialMarkEntry_users_id_fk REFERENCES users(_id),\n" +
                        "step INTEGER\n" +
                        ");",

                "CREATE TABLE IF NOT EXISTS peopleCards (_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,\n" +
                        "userId INTEGER CONSTRAINT peopleCardEntry_users_id_fk REFERENCES  users(_id),\n" +
                        "json TEXT DEFAULT '[]',\n" +
                        "updated INTEGER DEFAULT 0 NOT NULL,\n" +
                        "cleared INTEGER DEFAULT 0 NOT NULL,\n" +
                        "changedKeys TEXT\n" +
                        ");",

                "CREATE TABLE IF NOT EXISTS messagingCategory (\n" +
                        "_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, \n" +
                        "identifier TEXT,\n" +
                        "buttons TEXT);",

                "CREATE TABLE IF NOT EXISTS sdkTools (\n" +
                        "_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, \n" +
                        "metadata TEXT DEFAULT '[]');",

                "CREATE TABLE IF NOT EXISTS subscriptions (\n" +
                        "_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, \n" +
                        "projectId INTEGER NOT NULL CONSTRAINT identifiers_projects_id_fk REFERENCES projects (_id),\n" +
                        "alreadySendRestoreEvent INTEGER DEFAULT 0 NOT NULL \n" +
                        ");",

                "CREATE TABLE IF NOT EXISTS abTestProject (" +
                        "_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,\n" +
                        "projectId INTEGER NOT NULL CONSTRAINT dalroMex_id_fk REFERENCES projects (_id),\n" +
                        "version INTEGER NOT NULL,\n" +
                        "userProperties TEXT\n" +
                        ");",

                "CREATE TABLE IF NOT EXISTS abTestExperiments (\n" +
                        "_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, \n" +
                        "projectId INTEGER NOT NULL CONSTRAINT abtest_experiments_state_id_fk REFERENCES projects (_id),\n" +
                        "experimentId INTEGER,\n" +
                        "creationDate INTEGER, \n" +
                        "updateDate INTEGER, \n" +
                        "completionDate INTEGER, \n" +
                        "isTesting INTEGER DEFAULT 0 NOT NULL, \n" +
                        "parameters TEXT, \n" +
                        "conditions TEXT \n" +
                        ");",

                "CREATE TABLE IF NOT EXISTS abTestExperimentsState (\n" +
                        "_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, \n" +
                        "userId INTEGER CONSTRAINT experimentsStateEntry_users_id_fk REFERENCES users(_id) ,\n" +
                        "experimentId INTEGER CONSTRAINT experimentsStateEntry_exp_id_fk REFERENCES abTestExperiments(_id) ,\n" +
                        "runAbility TEXT, \n" +
                        "involvement TEXT \n" +
                        ");"
        ).forEach(db::execSQL)

        // Used only to read the column names of deviceIdentifiers; no row is fetched, and the
        // names are taken before the cursor is closed.
        val cursor = db.rawQuery("SELECT * FROM deviceIdentifiers", null)
        val columnNames = cursor.columnNames

        cursor.close()

        // Adds the eltenixIdTimestamp column when the table lacks it
        (if (!columnNames.asSequence().contains("eltenixIdTimestamp"))
            listOf("ALTER TABLE deviceIdentifiers ADD COLUMN eltenixIdTimestamp INTEGER")
        else
            emptyList()).forEach(db::execSQL)

        // Runs the three abTest statements again; because of IF NOT EXISTS they leave the tables
        // made by the first list untouched.
        listOf(
                "CREATE TABLE IF NOT EXISTS abTestProject (" +
                        "_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,\n" +
                        "projectId INTEGER NOT NULL CONSTRAINT dalroMex_id_fk REFERENCES projects (_id),\n" +
                        "version INTEGER NOT NULL,\n" +
                        "userProperties TEXT\n" +
                        ");",

                "CREATE TABLE IF NOT EXISTS abTestExperiments (\n" +
                        "_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, \n" +
                        "projectId INTEGER NOT NULL CONSTRAINT abtest_experiments_state_id_fk REFERENCES projects (_id),\n" +
                        "experimentId INTEGER,\n" +
                        "creationDate INTEGER, \n" +
                        "updateDate INTEGER, \n" +
                        "completionDate INTEGER, \n" +
                        "isTesting INTEGER DEFAULT 0 NOT NULL, \n" +
                        "parameters TEXT, \n" +
                        "conditions TEXT \n" +
                        ");",

                "CREATE TABLE IF NOT EXISTS abTestExperimentsState (\n" +
                        "_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, \n" +
                        "userId INTEGER CONSTRAINT experimentsStateEntry_users_id_fk REFERENCES users(_id) ,\n" +
                        "experimentId INTEGER CONSTRAINT experimentsStateEntry_exp_id_fk REFERENCES abTestExperiments(_id) ,\n" +
                        "runAbility TEXT, \n" +
                        "involvement TEXT \n" +
                        ");"
        ).forEach(db::execSQL)
        val indexList = db.rawQuery("PRAGMA INDEX_LIST('users')", null)
        // Stays empty when users has no index and otherwise holds an index name, which is the only
        // signal the rebuild below checks.
        var indexName = ""
        // moveToFirst is false on an empty result, so the loop is skipped; with several indexes
        // the loop ends holding the last name, and only emptiness is tested later.
        if (indexList.moveToFirst()) {
            do {
                indexName = indexList.getString(indexList.getColumnIndex( "name"))
            } while (indexList.moveToNext())
        }
        indexList.close()

        // Rebuilds the users table when it still carries an index
        if (indexName.isNotEmpty()) {
            // Copies rows through a temporary table from createTable, whose columns declare no
            // UNIQUE constraint; INSERT ... SELECT * matches columns by position, so it succeeds
            // only when users has as many columns as this layout, otherwise execSQL throws.
            db.execSQL(createTable("usersTemp"))
            db.execSQL("INSERT INTO usersTemp SELECT * FROM users")
            db.execSQL("DROP TABLE IF EXISTS users")
            db.execSQL("ALTER TABLE usersTemp RENAME TO users")
        }
    }

    /**
     * Replays onCreate for any jump, for example 4 to 5; no step depends on oldVersion or
     * newVersion, only on what the schema checks inside onCreate find.
     */
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) = this.onCreate(db)

    /**
     * Overrides SQLiteOpenHelper's default, which throws on a downgrade, so opening with a lower
     * version makes no schema change here.
     */
    override fun onDowngrade(database: SQLiteDatabase?, oldVersion: Int, newVersion: Int) {}

    /**
     * Builds the users layout under any table name, so users and usersTemp get the same columns in
     * the same order, which the INSERT ... SELECT * copy in onCreate depends on.
     */
    private fun createTable(tableName: String) =
            "CREATE TABLE IF NOT EXISTS $tableName (_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,\n" +
                    "projectId INTEGER NOT NULL CONSTRAINT users_projects_id_fk REFERENCES projects (_id),\n" +
                    "level INTEGER DEFAULT 1 NOT NULL,\n" +
                    "sessionId INTEGER,\n" +
                    "userId TEXT,\n" +
                    "previousUserId TEXT,\n" +
                    "lastForegroundTime INTEGER,\n" +
                    "lastBackgroundTime INTEGER,\n" +
                    "isDefaultUser INTEGER,\n" +
                    "isResourceAggregationEnable INTEGER \n" +
                    ");"
}
