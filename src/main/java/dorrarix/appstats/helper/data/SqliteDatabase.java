/*
 * Opens one process-wide SQLite database and brings its schema to the current version using
 * per-version query lists from YamlParser. getInstance builds the single instance lazily. Its
 * constructor opens the writable handle at once, so SQLiteOpenHelper runs onCreate, onUpgrade or
 * onDowngrade before the handle is wrapped in a DatabaseHelper with a preferences-backed update
 * listener. Each callback hands its list of version groups to doDatabaseChanges, which runs them
 * in one transaction. applyVersionChanges executes each group's items as raw SQL or as named Java
 * migrations. The remaining methods run schema and data changes on the same shared handle.
 */
package dorrarix.appstats.helper.data;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import dorrarix.appstats.constants.Constants;
import dorrarix.appstats.helper.DatabaseHelper;
import dorrarix.appstats.helper.listener.PreferencesDatabaseUpdateListener;
import dorrarix.appstats.helper.parser.YamlParser;
import dorrarix.appstats.helper.util.AppStatsUtil;
import dorrarix.util.L;

import java.util.List;
import java.util.Map;

public class SqliteDatabase extends SQLiteOpenHelper{

	private static final String mTag = "SqliteDatabase";
	private static SqliteDatabase INSTANCE = null ;
	private DatabaseHelper mDatabaseHelper = null;
	private int mVersion;
	private SQLiteDatabase mSQLiteDatabase;
	private Context mContext;

	/**
	 * Goes through getInstance, so the first call from anywhere creates and opens the database
	 * with this context.
	 */
	public static DatabaseHelper getDatabaseHelper(Context context){
		SqliteDatabase sqliteDatabase = SqliteDatabase.getInstance(context);
		return sqliteDatabase.mDatabaseHelper;
	}

	/**
	 * Synchronized so that two threads racing on the first call cannot build two helpers. Only the
	 * first caller's context is kept; later contexts are ignored.
	 */
	public static synchronized SqliteDatabase getInstance(Context context) {
        if (INSTANCE == null) {
            INSTANCE = new SqliteDatabase(context, AppStatsUtil.getSanitizePath("/.dorrarix/appstats/appstats.sqlite"), null, Constants.DATABASE_VERSION);
        }
        return INSTANCE;
    }
	
	private SqliteDatabase(Context context, String name, SQLiteDatabase.CursorFactory factory,
			int version) {
		
		super(context, name, factory, version);
                // mContext and mVersion must be set before getWritableDatabase, because that call
                // can run onCreate or onUpgrade, which read both fields.
                mContext = context;
		mVersion = version;
		mSQLiteDatabase = this.getWritableDatabase();
		DatabaseHelper.DatabaseUpdateListener databaseUpdateListener = null;
		// With a null context, DatabaseHelper receives a null listener.
		if(context != null)
		    databaseUpdateListener = new PreferencesDatabaseUpdateListener(context);
		mDatabaseHelper = new DatabaseHelper(mSQLiteDatabase,databaseUpdateListener);
	}
	
	public DatabaseHelper getDatabaseHelper(){
		return mDatabaseHelper;
	}
	
        private Context getContext() {
            return mContext;
        }
        
	@Override
	public void onCreate(SQLiteDatabase db) {
		L.d(mTag, "onCreate called.");
		List <Object> listQueries = null;
		try {
			// A parser failure is rethrown so the open fails and the version is not stamped.
			listQueries = YamlParser.getApplyQueries(mContext, mVersion);
		} catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		}
		
		// doDatabaseChanges accepts a null list and then only opens and commits an empty
		// transaction.
		doDatabaseChanges(db, listQueries);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		L.d(mTag, "onUpgrade - OlderVersion : "+oldVersion+" NewVersion : "+newVersion);
		
		List<Object> listQueries = null;
		try {
			// Asks for the apply queries covering the range from oldVersion to newVersion. A null
			// result leaves the schema untouched.
			listQueries = YamlParser.getApplyQueries(mContext, oldVersion,newVersion);
		} catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		}
		
		if(listQueries != null){
			doDatabaseChanges(db , listQueries);
		}
	}
	
	@Override
	public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {

		L.d(mTag, "onDowngrade - OlderVersion : "+oldVersion+" NewVersion : "+newVersion);
		List<Object> listQueries = null;
		
		try {
			// Downgrades use revert queries instead of apply queries. A null or empty list returns
			// before any transaction is opened.
			listQueries = YamlParser.getRevertQueries(mContext, oldVersion,newVersion);
		} catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		}
		
		if(listQueries == null || listQueries.size() == 0)
			return;
		
		doDatabaseChanges(db, listQueries);
	}
	
	@SuppressWarnings("unchecked")
	public void doDatabaseChanges(SQLiteDatabase db , List<Object> listQueries) {
		// One transaction spans every version group, so a failure in a later group also rolls back
		// earlier ones. For example, with groups [A, null, B], the null is skipped, A succeeds and
		// B fails; the loop breaks and endTransaction runs without setTransactionSuccessful,
		// discarding A's changes as well.
		db.beginTransaction();
		boolean success = true ;
	
		if( listQueries != null ){
			for(Object obj : listQueries){
				if(obj != null){
					// Each non-null element must itself be a list of query items. success is
					// overwritten per group, and the break below stops at the first false.
					success = applyVersionChanges(db, (List<Object>) obj);
				}else {
					continue;
				}
				if(!success){
					L.d(mTag, "Error updating database changes!");
					break;
				}
			}
		}

		if (success) {
			L.d(mTag, "Database updated successfully!");
			db.setTransactionSuccessful();
		}
		db.endTransaction();
	}
	
	// Stops at the first failing query or migration and reports failure.
	@SuppressWarnings("unchecked")
	public boolean applyVersionChanges(SQLiteDatabase db , List<Object> listQueries){
		
		for(Object query : listQueries){
			
			// String items are executed verbatim as SQL. Any other item is read as a map whose
			// "java" value names a migration in AppStatsMigrations, matched case-insensitively.
			if(query instanceof String){
				L.d(mTag, "query : "+query);
				try{
					db.execSQL(String.valueOf(query));
				}catch (Exception e) {
					L.e(mTag, "Exception Occured -1- applyVersionChanges");
					e.printStackTrace();
					return false;
				}
			}else{
				
				String java = ((Map<String, String>) query).get("java");
				
				L.d(mTag, "java : "+java);
				
				// A name that matches none of these branches runs nothing and still counts as
				// success.
				if(java.equalsIgnoreCase("changeRefreshInterval")){
					try {
						AppStatsMigrations.changeRefreshInterval(mContext);
					} catch (Exception e) {
						L.e(mTag, "Exception Occured -2- applyVersionChanges");
						e.printStackTrace();
						return false;
					}
				}else if(java.equalsIgnoreCase("migrateToRankings")){
					try {
						AppStatsMigrations.migrateToRankings(mContext , db);
					} catch (Exception e) {
						L.e(mTag, "Exception Occured -3- applyVersionChanges");
						e.printStackTrace();
						return false;
					}
				}else if(java.equalsIgnoreCase("clearCache")){
					try {
						AppStatsMigrations.clearCache(mContext);
					} catch (Exception e) {
						L.e(mTag, "Exception Occured -4- applyVersionChanges");
						e.printStackTrace();
						return false;
					}
				}else if(java.equalsIgnoreCase("storeRankMilestone")){
					try {
						AppStatsMigrations.storeRankMilestone(mContext , db);
					} catch (Exception e) {
						L.e(mTag, "Exception Occured -5- applyVersionChanges");
						e.printStackTrace();
						return false;
					}
				}else if( java.equalsIgnoreCase( "rankingsMigration" ) ){
					try {
						AppStatsMigrations.rankingsMigration( mContext , db );
					}catch (Exception e) {
						L.e( mTag , "Exception Occured -6- applyVersionChanges");
						e.printStackTrace();
						return false;
					}
				}else if( java.equalsIgnoreCase( "migrateToPrices" ) ){
					try {
						AppStatsMigrations.migrateToPrices( mContext , db );
					}catch (Exception e) {
						L.e( mTag , "Exception Occured -7- applyVersionChanges");
						e.printStackTrace();
						return false;
					}
				}else if( java.equalsIgnoreCase( "migrateToVersions" ) ){
					try {
						AppStatsMigrations.migrateToVersions( mContext , db );
					}catch (Exception e) {
						L.e( mTag , "Exception Occured -8- applyVersionChanges");
						e.printStackTrace();
						return false;
					}
				}
				
			}
		}
		return true;
	}

	/**
	 * SQLiteDatabase.setVersion writes SQLite's user_version. SQLiteOpenHelper compares that value
	 * with Constants.DATABASE_VERSION on the next open to choose create, upgrade or downgrade.
	 */
	public synchronized void setCurrentVersion(int versionNo) {
		mSQLiteDatabase.setVersion(versionNo);
	}
	
	
	public synchronized int getCurrentVersion(){ 
		return mSQLiteDatabase.getVersion();
	}
	
	/**
	 * Reads the version from the given handle rather than the shared one, for use while a
	 * callback's database is open.
	 */
	public synchronized int getCurrentVersion(SQLiteDatabase sqLiteDatabase){
		return sqLiteDatabase.getVersion();
	}
	
	public void alterTableAddColumn(String tableName , String columnName , String dataType , boolean isNull , String defaultValue) throws SQLException{
		// Arguments are pasted in unquoted, so a text default must carry its own quotes. For
		// example, ("apps","rank","INTEGER",false,"0") yields "ALTER TABLE apps ADD COLUMN rank
		// INTEGER not null DEFAULT 0;".
		String alterQuery = String.format("ALTER TABLE %s ADD COLUMN %s %s %s DEFAULT %s;", tableName , columnName , dataType , isNull ? "" : "not null" , defaultValue);
		mSQLiteDatabase.execSQL(alterQuery);
	}
	
	 
	public void alterTableAddColumn(String tableName , String columnName , String dataType , boolean isNull ) throws SQLException{
		// SQLite refuses ADD COLUMN with NOT NULL and no default value, so isNull must be true for
		// this overload to succeed.
		String alterQuery = String.format("ALTER TABLE %s ADD COLUMN %s %s %s;", tableName , columnName , dataType , isNull ? "" : "not null");
		mSQLiteDatabase.execSQL(alterQuery);
	}
	
	public void createTable(final String tableName , final String [] columnsNames  , final String []  dataTypes , final String pkColName , final String autoIncremColName) throws SQLException , ArrayIndexOutOfBoundsException , NullPointerException{
		
		//Checks if the number of columns names and it's respective data types match
		if(columnsNames.length != dataTypes.length){
			throw new ArrayIndexOutOfBoundsException("Column name and datatype mismatch exception");
		}
		
		String createQuery = "CREATE TABLE "+tableName+"(" ;
		
		int noOfCols  = columnsNames.length;
		
	
		for(int i=0 ; i<noOfCols ;i++ ){
			String colDefination = columnsNames[i]+" "+dataTypes[i]; //Columns name, Data Type as ID CHAR(20) or NAME TEXT 
			// Matching uses equals, so a null pkColName or autoIncremColName marks no column.
			// SQLite accepts AUTOINCREMENT only on an INTEGER PRIMARY KEY column.
			if( columnsNames[i].equals(pkColName) ){
				colDefination = colDefination + " PRIMARY KEY";
			}
			
			if( columnsNames[i].equals(autoIncremColName) ){
				colDefination = colDefination + " AUTOINCREMENT";
			}
			
			// Commas separate the columns, and the last one closes the list. For example,
			// {"id","name"} with {"INTEGER","TEXT"}, where id is both the key and the
			// autoincrement column, gives "CREATE TABLE t(id INTEGER PRIMARY KEY
			// AUTOINCREMENT,name TEXT)".
			createQuery = createQuery + colDefination + ( ( i+1 < noOfCols ) ? "," : ")" );
		}
		L.d(mTag, "createTable : "+createQuery);
		mSQLiteDatabase.execSQL(createQuery);
		
	}

	public synchronized void deleteAllEvents() {
		// A null where clause deletes every row of the events table.
		mSQLiteDatabase.delete("events", null, null);
	}

    @Override
    public void close() {
        // Closes only the shared handle, and only when it exists and is still open.
        if (mSQLiteDatabase != null && mSQLiteDatabase.isOpen()) {
            mSQLiteDatabase.close();
        }
    }

}
