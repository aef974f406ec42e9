/*
 * Maps the Rating model onto a Realm table named class_Rating with ten non-nullable columns keyed
 * by the integer mID. Static methods build the schema and table, check an existing file against
 * that layout, and turn JSON, plain Rating objects or iterators of them into rows. A proxy
 * instance reads and writes one row through column indexes held in RatingColumnInfo. A proxy must
 * be built while the thread's BaseRealm object context holds its realm, row and column info;
 * copyOrUpdate and createOrUpdateUsingJsonObject set that context and clear it in a finally block.
 */
package io.realm;

import android.annotation.TargetApi;
import android.util.JsonReader;
import android.util.JsonToken;

import dorrarix.appstats.model.Rating;

import io.realm.exceptions.RealmException;
import io.realm.exceptions.RealmMigrationNeededException;
import io.realm.internal.ColumnInfo;
import io.realm.internal.RealmObjectProxy;
import io.realm.internal.Row;
import io.realm.internal.SharedRealm;
import io.realm.internal.Table;
import io.realm.log.RealmLog;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Subclasses Rating so a managed object can stand in wherever a Rating is expected, while every
 * accessor goes to the bound row instead of Java fields. Two proxies are equal when they point at
 * the same row of the same file, whatever their field values.
 */
public class RatingRealmProxy extends Rating
    implements RealmObjectProxy, RatingRealmProxyInterface {

    /**
     * Resolves each column position in the Rating table once, by name, so the accessors can
     * address cells by a plain long index without a name lookup on each read or write.
     */
    static final class RatingColumnInfo extends ColumnInfo
        implements Cloneable {

        /**
         * One index per persisted field, in the same order as FIELD_NAMES; they stay public and
         * non-final because copyColumnInfoFrom overwrites them in place.
         */
        public long mIDIndex;
        public long mAppIDIndex;
        public long mAverageRatingIndex;
        public long mAverageVotesIndex;
        public long mOnestarVotesIndex;
        public long mTwostarVotesIndex;
        public long mThreestarVotesIndex;
        public long mFourstarVotesIndex;
        public long mFivestarVotesIndex;
        public long mTimestampIndex;

        /**
         * Each index is looked up through getValidColumnIndex with the realm path and the class
         * name "Rating", then also recorded in a name-to-index map sized for exactly the ten
         * fields.
         */
        RatingColumnInfo(String path, Table table) {
            final Map<String, Long> indicesMap = new HashMap<String, Long>(10);
            this.mIDIndex = getValidColumnIndex(path, table, "Rating", "mID");
            indicesMap.put("mID", this.mIDIndex);

            this.mAppIDIndex = getValidColumnIndex(path, table, "Rating", "mAppID");
            indicesMap.put("mAppID", this.mAppIDIndex);

            this.mAverageRatingIndex = getValidColumnIndex(path, table, "Rating", "mAverageRating");
            indicesMap.put("mAverageRating", this.mAverageRatingIndex);

            this.mAverageVotesIndex = getValidColumnIndex(path, table, "Rating", "mAverageVotes");
            indicesMap.put("mAverageVotes", this.mAverageVotesIndex);

            this.mOnestarVotesIndex = getValidColumnIndex(path, table, "Rating", "mOnestarVotes");
            indicesMap.put("mOnestarVotes", this.mOnestarVotesIndex);

            this.mTwostarVotesIndex = getValidColumnIndex(path, table, "Rating", "mTwostarVotes");
            indicesMap.put("mTwostarVotes", this.mTwostarVotesIndex);

            this.mThreestarVotesIndex = getValidColumnIndex(path, table, "Rating", "mThreestarVotes");
            indicesMap.put("mThreestarVotes", this.mThreestarVotesIndex);

            this.mFourstarVotesIndex = getValidColumnIndex(path, table, "Rating", "mFourstarVotes");
            indicesMap.put("mFourstarVotes", this.mFourstarVotesIndex);

            this.mFivestarVotesIndex = getValidColumnIndex(path, table, "Rating", "mFivestarVotes");
            indicesMap.put("mFivestarVotes", this.mFivestarVotesIndex);

            this.mTimestampIndex = getValidColumnIndex(path, table, "Rating", "mTimestamp");
            indicesMap.put("mTimestamp", this.mTimestampIndex);

            // The map is handed to the ColumnInfo base so that code working by field name sees the
            // same indexes as the typed fields above.
            setIndicesMap(indicesMap);
        }

        /**
         * Overwrites this instance's ten indexes and its map with another instance's values. The
         * cast means the argument must be a RatingColumnInfo; any other ColumnInfo subclass fails
         * with ClassCastException before anything is changed.
         */
        @Override
        public final void copyColumnInfoFrom(ColumnInfo other) {
            final RatingColumnInfo otherInfo = (RatingColumnInfo) other;
            this.mIDIndex = otherInfo.mIDIndex;
            this.mAppIDIndex = otherInfo.mAppIDIndex;
            this.mAverageRatingIndex = otherInfo.mAverageRatingIndex;
            this.mAverageVotesIndex = otherInfo.mAverageVotesIndex;
            this.mOnestarVotesIndex = otherInfo.mOnestarVotesIndex;
            this.mTwostarVotesIndex = otherInfo.mTwostarVotesIndex;
            this.mThreestarVotesIndex = otherInfo.mThreestarVotesIndex;
            this.mFourstarVotesIndex = otherInfo.mFourstarVotesIndex;
            this.mFivestarVotesIndex = otherInfo.mFivestarVotesIndex;
            this.mTimestampIndex = otherInfo.mTimestampIndex;

            setIndicesMap(otherInfo.getIndicesMap());
        }

        /**
         * Narrows the return type of the base clone so callers get a RatingColumnInfo without a
         * cast of their own.
         */
        @Override
        public final RatingColumnInfo clone() {
            return (RatingColumnInfo) super.clone();
        }

    }
    /**
     * Column positions for the bound row. They are taken from the object context in
     * injectObjectContext and must be set before any accessor reads columnInfo.
     */
    private RatingColumnInfo columnInfo;
    /**
     * Holds the realm, row and construction flag for this proxy. It stays null until
     * injectObjectContext runs, which is why every accessor checks it first.
     */
    private ProxyState proxyState;
    /**
     * Field names in the same order as the columns created by initTable and the properties added
     * by createRealmObjectSchema; the list is wrapped so callers cannot change it.
     */
    private static final List<String> FIELD_NAMES;
    static {
        List<String> fieldNames = new ArrayList<String>();
        fieldNames.add("mID");
        fieldNames.add("mAppID");
        fieldNames.add("mAverageRating");
        fieldNames.add("mAverageVotes");
        fieldNames.add("mOnestarVotes");
        fieldNames.add("mTwostarVotes");
        fieldNames.add("mThreestarVotes");
        fieldNames.add("mFourstarVotes");
        fieldNames.add("mFivestarVotes");
        fieldNames.add("mTimestamp");
        FIELD_NAMES = Collections.unmodifiableList(fieldNames);
    }

    /**
     * If a superclass constructor has already called an overridden accessor, that call injected
     * the context, so the null check keeps the proxy from binding twice.
     */
    RatingRealmProxy() {
        if (proxyState == null) {
            injectObjectContext();
        }
        // Ends the construction phase. From here on, setters write straight to the row and
        // realmSet$mID refuses any change.
        proxyState.setConstructionFinished();
    }

    // Binds this proxy lazily to the realm, row and column info of the current object context.
    @SuppressWarnings("cast")
    private void injectObjectContext() {
        // Reads the per-thread context, so the caller must have filled it with objectContext.set
        // before constructing the proxy; values left there by an earlier caller would bind the
        // proxy to the wrong row.
        final BaseRealm.RealmObjectContext context = BaseRealm.objectContext.get();
        this.columnInfo = (RatingColumnInfo) context.getColumnInfo();
        this.proxyState = new ProxyState<Rating>(Rating.class, this);
        proxyState.setRealm$realm(context.getRealm());
        proxyState.setRow$realm(context.getRow());
        proxyState.setAcceptDefaultValue$realm(context.getAcceptDefaultValue());
        proxyState.setExcludeFields$realm(context.getExcludeFields());
    }

    /**
     * Reads the primary key from the bound row after checking that the realm instance is still
     * usable.
     */
    @Override
    public int realmGet$mID() {
        if (proxyState == null) {
            injectObjectContext();
        }
        proxyState.getRealm$realm().checkIfValid();
        // The column holds a long; the cast keeps only the low 32 bits, so a stored 4294967297
        // would come back as 1.
        return (int) proxyState.getRow$realm().getLong(columnInfo.mIDIndex);
    }

    /**
     * The primary key is fixed when the row is created (createObjectInternal and
     * addEmptyRowWithPrimaryKey take it as an argument), so this setter writes nothing.
     */
    @Override
    public void realmSet$mID(int value) {
        if (proxyState == null) {
            injectObjectContext();
        }
        // During construction the call is ignored without error, which lets construction-time
        // writes pass; after construction it checks the realm and then always throws
        // RealmException.
        if (!proxyState.isUnderConstruction()) {
            proxyState.getRealm$realm().checkIfValid();
            throw new RealmException("Primary key field 'mID' cannot be changed after object was created.");
        }
    }

    /**
     * Same pattern as every int getter here: inject if needed, check the realm, then read the long
     * cell and narrow it to int.
     */
    @Override
    public int realmGet$mAppID() {
        if (proxyState == null) {
            injectObjectContext();
        }
        proxyState.getRealm$realm().checkIfValid();
        return (int) proxyState.getRow$realm().getLong(columnInfo.mAppIDIndex);
    }

    /**
     * Two write paths. During construction the value goes through the Table with the row's index,
     * and only if the context accepted default values; after construction it goes through the Row
     * once the realm is checked.
     */
    @Override
    public void realmSet$mAppID(int value) {
        if (proxyState == null) {
            injectObjectContext();
        }
        // While under construction and with default values not accepted, the value is dropped and
        // the cell keeps whatever the row was created with.
        if (proxyState.isUnderConstruction()) {
            if (proxyState.getAcceptDefaultValue$realm()) {
                final Row row = proxyState.getRow$realm();
                // Writes by table, column and row index, passing true as the final flag, unlike
                // the Row write used after construction.
                row.getTable().setLong(columnInfo.mAppIDIndex, row.getIndex(), value, true);
            }
            return;
        }
        // The validity check throws before the write if the realm instance is closed or otherwise
        // unusable, so no write reaches a stale row.
        proxyState.getRealm$realm().checkIfValid();
        proxyState.getRow$realm().setLong(columnInfo.mAppIDIndex, value);
    }

    /**
     * The only double column in the model; it is read without any narrowing.
     */
    @Override
    public double realmGet$mAverageRating() {
        if (proxyState == null) {
            injectObjectContext();
        }
        proxyState.getRealm$realm().checkIfValid();
        return proxyState.getRow$realm().getDouble(columnInfo.mAverageRatingIndex);
    }

    /**
     * Same two-phase write as the int setters, but through setDouble on the table or the row.
     */
    @Override
    public void realmSet$mAverageRating(double value) {
        if (proxyState == null) {
            injectObjectContext();
        }
        if (proxyState.isUnderConstruction()) {
            if (proxyState.getAcceptDefaultValue$realm()) {
                final Row row = proxyState.getRow$realm();
                row.getTable().setDouble(columnInfo.mAverageRatingIndex, row.getIndex(), value, true);
            }
            return;
        }
        proxyState.getRealm$realm().checkIfValid();
        proxyState.getRow$realm().setDouble(columnInfo.mAverageRatingIndex, value);
    }

    /**
     * Read from its own column and narrowed from long to int like the other counts.
     */
    @Override
    public int realmGet$mAverageVotes() {
        if (proxyState == null) {
            injectObjectContext();
        }
        proxyState.getRealm$realm().checkIfValid();
        return (int) proxyState.getRow$realm().getLong(columnInfo.mAverageVotesIndex);
    }

    /**
     * Like every setter after the primary key, a construction-time write is kept only when default
     * values are accepted.
     */
    @Override
    public void realmSet$mAverageVotes(int value) {
        if (proxyState == null) {
            injectObjectContext();
        }
        if (proxyState.isUnderConstruction()) {
            if (proxyState.getAcceptDefaultValue$realm()) {
                final Row row = proxyState.getRow$realm();
                row.getTable().setLong(columnInfo.mAverageVotesIndex, row.getIndex(), value, true);
            }
            return;
        }
        proxyState.getRealm$realm().checkIfValid();
        proxyState.getRow$realm().setLong(columnInfo.mAverageVotesIndex, value);
    }

    /**
     * Getters and setters for the five star-count columns differ only in the column index they use
     * from RatingColumnInfo.
     */
    @Override
    public int realmGet$mOnestarVotes() {
        if (proxyState == null) {
            injectObjectContext();
        }
        proxyState.getRealm$realm().checkIfValid();
        return (int) proxyState.getRow$realm().getLong(columnInfo.mOnestarVotesIndex);
    }

    /**
     * A value outside the int range cannot arrive here, since the parameter is an int widened to
     * long for setLong.
     */
    @Override
    public void realmSet$mOnestarVotes(int value) {
        if (proxyState == null) {
            injectObjectContext();
        }
        if (proxyState.isUnderConstruction()) {
            if (proxyState.getAcceptDefaultValue$realm()) {
                final Row row = proxyState.getRow$realm();
                row.getTable().setLong(columnInfo.mOnestarVotesIndex, row.getIndex(), value, true);
            }
            return;
        }
        proxyState.getRealm$realm().checkIfValid();
        proxyState.getRow$realm().setLong(columnInfo.mOnestarVotesIndex, value);
    }

    /**
     * Narrowing from the stored long, as with the other count getters.
     */
    @Override
    public int realmGet$mTwostarVotes() {
        if (proxyState == null) {
            injectObjectContext();
        }
        proxyState.getRealm$realm().checkIfValid();
        return (int) proxyState.getRow$realm().getLong(columnInfo.mTwostarVotesIndex);
    }

    /**
     * Same construction-time and row-time paths as realmSet$mAppID, for its own column.
     */
    @Override
    public void realmSet$mTwostarVotes(int value) {
        if (proxyState == null) {
            injectObjectContext();
        }
        if (proxyState.isUnderConstruction()) {
            if (proxyState.getAcceptDefaultValue$realm()) {
                final Row row = proxyState.getRow$realm();
                row.getTable().setLong(columnInfo.mTwostarVotesIndex, row.getIndex(), value, true);
            }
            return;
        }
        proxyState.getRealm$realm().checkIfValid();
        proxyState.getRow$realm().setLong(columnInfo.mTwostarVotesIndex, value);
    }

    /**
     * Reads the mThreestarVotes column and narrows it to int.
     */
    @Override
    public int realmGet$mThreestarVotes() {
        if (proxyState == null) {
            injectObjectContext();
        }
        proxyState.getRealm$realm().checkIfValid();
        return (int) proxyState.getRow$realm().getLong(columnInfo.mThreestarVotesIndex);
    }

    /**
     * Same two-phase write as the other count setters, for the mThreestarVotes column.
     */
    @Override
    public void realmSet$mThreestarVotes(int value) {
        if (proxyState == null) {
            injectObjectContext();
        }
        if (proxyState.isUnderConstruction()) {
            if (proxyState.getAcceptDefaultValue$realm()) {
                final Row row = proxyState.getRow$realm();
                row.getTable().setLong(columnInfo.mThreestarVotesIndex, row.getIndex(), value, true);
            }
            return;
        }
        proxyState.getRealm$realm().checkIfValid();
        proxyState.getRow$realm().setLong(columnInfo.mThreestarVotesIndex, value);
    }

    /**
     * Reads the mFourstarVotes column and narrows it to int.
     */
    @Override
    public int realmGet$mFourstarVotes() {
        if (proxyState == null) {
            injectObjectContext();
        }
        proxyState.getRealm$realm().checkIfValid();
        return (int) proxyState.getRow$realm().getLong(columnInfo.mFourstarVotesIndex);
    }

    /**
     * Same two-phase write as the other count setters, for the mFourstarVotes column.
     */
    @Override
    public void realmSet$mFourstarVotes(int value) {
        if (proxyState == null) {
            injectObjectContext();
        }
        if (proxyState.isUnderConstruction()) {
            if (proxyState.getAcceptDefaultValue$realm()) {
                final Row row = proxyState.getRow$realm();
                row.getTable().setLong(columnInfo.mFourstarVotesIndex, row.getIndex(), value, true);
            }
            return;
        }
        proxyState.getRealm$realm().checkIfValid();
        proxyState.getRow$realm().setLong(columnInfo.mFourstarVotesIndex, value);
    }

    /**
     * Reads the mFivestarVotes column and narrows it to int.
     */
    @Override
    public int realmGet$mFivestarVotes() {
        if (proxyState == null) {
            injectObjectContext();
        }
        proxyState.getRealm$realm().checkIfValid();
        return (int) proxyState.getRow$realm().getLong(columnInfo.mFivestarVotesIndex);
    }

    /**
     * Same two-phase write as the other count setters, for the mFivestarVotes column.
     */
    @Override
    public void realmSet$mFivestarVotes(int value) {
        if (proxyState == null) {
            injectObjectContext();
        }
        if (proxyState.isUnderConstruction()) {
            if (proxyState.getAcceptDefaultValue$realm()) {
                final Row row = proxyState.getRow$realm();
                row.getTable().setLong(columnInfo.mFivestarVotesIndex, row.getIndex(), value, true);
            }
            return;
        }
        proxyState.getRealm$realm().checkIfValid();
        proxyState.getRow$realm().setLong(columnInfo.mFivestarVotesIndex, value);
    }

    /**
     * The timestamp is returned as the full stored long, with no narrowing cast unlike the int
     * fields.
     */
    @Override
    public long realmGet$mTimestamp() {
        if (proxyState == null) {
            injectObjectContext();
        }
        proxyState.getRealm$realm().checkIfValid();
        return proxyState.getRow$realm().getLong(columnInfo.mTimestampIndex);
    }

    /**
     * Writes the full long value; the two-phase rule is the same as the other setters.
     */
    @Override
    public void realmSet$mTimestamp(long value) {
        if (proxyState == null) {
            injectObjectContext();
        }
        if (proxyState.isUnderConstruction()) {
            if (proxyState.getAcceptDefaultValue$realm()) {
                final Row row = proxyState.getRow$realm();
                row.getTable().setLong(columnInfo.mTimestampIndex, row.getIndex(), value, true);
            }
            return;
        }
        proxyState.getRealm$realm().checkIfValid();
        proxyState.getRow$realm().setLong(columnInfo.mTimestampIndex, value);
    }

    /**
     * Declares the ten Rating properties in a RealmSchema. If the class is already there, the
     * existing schema is returned untouched and its properties are not compared with this list.
     */
    public static RealmObjectSchema createRealmObjectSchema(RealmSchema realmSchema) {
        if (!realmSchema.contains("Rating")) {
            RealmObjectSchema realmObjectSchema = realmSchema.create("Rating");
            // mID is the only property marked as primary key and indexed; every property,
            // including the double rating, is marked required.
            realmObjectSchema.add(new Property("mID", RealmFieldType.INTEGER, Property.PRIMARY_KEY, Property.INDEXED, Property.REQUIRED));
            realmObjectSchema.add(new Property("mAppID", RealmFieldType.INTEGER, !Property.PRIMARY_KEY, !Property.INDEXED, Property.REQUIRED));
            realmObjectSchema.add(new Property("mAverageRating", RealmFieldType.DOUBLE, !Property.PRIMARY_KEY, !Property.INDEXED, Property.REQUIRED));
            realmObjectSchema.add(new Property("mAverageVotes", RealmFieldType.INTEGER, !Property.PRIMARY_KEY, !Property.INDEXED, Property.REQUIRED));
            realmObjectSchema.add(new Property("mOnestarVotes", RealmFieldType.INTEGER, !Property.PRIMARY_KEY, !Property.INDEXED, Property.REQUIRED));
            realmObjectSchema.add(new Property("mTwostarVotes", RealmFieldType.INTEGER, !Property.PRIMARY_KEY, !Property.INDEXED, Property.REQUIRED));
            realmObjectSchema.add(new Property("mThreestarVotes", RealmFieldType.INTEGER, !Property.PRIMARY_KEY, !Property.INDEXED, Property.REQUIRED));
            realmObjectSchema.add(new Property("mFourstarVotes", RealmFieldType.INTEGER, !Property.PRIMARY_KEY, !Property.INDEXED, Property.REQUIRED));
            realmObjectSchema.add(new Property("mFivestarVotes", RealmFieldType.INTEGER, !Property.PRIMARY_KEY, !Property.INDEXED, Property.REQUIRED));
            realmObjectSchema.add(new Property("mTimestamp", RealmFieldType.INTEGER, !Property.PRIMARY_KEY, !Property.INDEXED, Property.REQUIRED));
            return realmObjectSchema;
        }
        return realmSchema.get("Rating");
    }

    /**
     * Creates the class_Rating table with ten non-nullable columns in FIELD_NAMES order, then adds
     * a search index and the primary key on mID; an existing table is returned as it is.
     */
    public static Table initTable(SharedRealm sharedRealm) {
        if (!sharedRealm.hasTable("class_Rating")) {
            Table table = sharedRealm.getTable("class_Rating");
            table.addColumn(RealmFieldType.INTEGER, "mID", Table.NOT_NULLABLE);
            table.addColumn(RealmFieldType.INTEGER, "mAppID", Table.NOT_NULLABLE);
            table.addColumn(RealmFieldType.DOUBLE, "mAverageRating", Table.NOT_NULLABLE);
            table.addColumn(RealmFieldType.INTEGER, "mAverageVotes", Table.NOT_NULLABLE);
            table.addColumn(RealmFieldType.INTEGER, "mOnestarVotes", Table.NOT_NULLABLE);
            table.addColumn(RealmFieldType.INTEGER, "mTwostarVotes", Table.NOT_NULLABLE);
            table.addColumn(RealmFieldType.INTEGER, "mThreestarVotes", Table.NOT_NULLABLE);
            table.addColumn(RealmFieldType.INTEGER, "mFourstarVotes", Table.NOT_NULLABLE);
            table.addColumn(RealmFieldType.INTEGER, "mFivestarVotes", Table.NOT_NULLABLE);
            table.addColumn(RealmFieldType.INTEGER, "mTimestamp", Table.NOT_NULLABLE);
            // The search index is added to mID before it is made the primary key, matching what
            // validateTable later demands: the key column must also carry a search index.
            table.addSearchIndex(table.getColumnIndex("mID"));
            table.setPrimaryKey("mID");
            return table;
        }
        return sharedRealm.getTable("class_Rating");
    }

    /**
     * Checks an existing class_Rating table against the model and returns the resolved column
     * indexes, or throws RealmMigrationNeededException naming the first mismatch. Checks run field
     * by field: presence, type, then nullability.
     */
    public static RatingColumnInfo validateTable(SharedRealm sharedRealm, boolean allowExtraColumns) {
        if (sharedRealm.hasTable("class_Rating")) {
            Table table = sharedRealm.getTable("class_Rating");
            final long columnCount = table.getColumnCount();
            // Fewer than ten columns always fails. With more than ten, allowExtraColumns decides:
            // for example 11 columns and true only logs a debug line and continues, while 11 and
            // false throws.
            if (columnCount != 10) {
                if (columnCount < 10) {
                    throw new RealmMigrationNeededException(sharedRealm.getPath(), "Field count is less than expected - expected 10 but was " + columnCount);
                }
                if (allowExtraColumns) {
                    RealmLog.debug("Field count is more than expected - expected 10 but was %1$d", columnCount);
                } else {
                    throw new RealmMigrationNeededException(sharedRealm.getPath(), "Field count is more than expected - expected 10 but was " + columnCount);
                }
            }
            Map<String, RealmFieldType> columnTypes = new HashMap<String, RealmFieldType>();
            // Every column is collected by name, so a required field is found wherever it is
            // stored in a wider table.
            for (long i = 0; i < columnCount; i++) {
                columnTypes.put(table.getColumnName(i), table.getColumnType(i));
            }

            // Indexes are resolved by name before the per-field checks, so the nullability checks
            // below can use columnInfo positions rather than positions in the map.
            final RatingColumnInfo columnInfo = new RatingColumnInfo(sharedRealm.getPath(), table);

            if (!columnTypes.containsKey("mID")) {
                throw new RealmMigrationNeededException(sharedRealm.getPath(), "Missing field 'mID' in existing Realm file. Either remove field or migrate using io.realm.internal.Table.addColumn().");
            }
            if (columnTypes.get("mID") != RealmFieldType.INTEGER) {
                throw new RealmMigrationNeededException(sharedRealm.getPath(), "Invalid type 'int' for field 'mID' in existing Realm file.");
            }
            // A nullable mID column passes this check when it holds no null rows; if any row has a
            // null key, the error is an IllegalStateException instead of a migration exception.
            if (table.isColumnNullable(columnInfo.mIDIndex) && table.findFirstNull(columnInfo.mIDIndex) != Table.NO_MATCH) {
                throw new IllegalStateException("Cannot migrate an object with null value in field 'mID'. Either maintain the same type for primary key field 'mID', or remove the object with null value before migration.");
            }
            // The stored primary key must be the mID column itself, compared by column index.
            if (table.getPrimaryKey() != table.getColumnIndex("mID")) {
                throw new RealmMigrationNeededException(sharedRealm.getPath(), "Primary key not defined for field 'mID' in existing Realm file. Add @PrimaryKey.");
            }
            // Besides being the primary key, mID must carry a search index, mirroring initTable.
            if (!table.hasSearchIndex(table.getColumnIndex("mID"))) {
                throw new RealmMigrationNeededException(sharedRealm.getPath(), "Index not defined for field 'mID' in existing Realm file. Either set @Index or migrate using io.realm.internal.Table.removeSearchIndex().");
            }
            if (!columnTypes.containsKey("mAppID")) {
                throw new RealmMigrationNeededException(sharedRealm.getPath(), "Missing field 'mAppID' in existing Realm file. Either remove field or migrate using io.realm.internal.Table.addColumn().");
            }
            if (columnTypes.get("mAppID") != RealmFieldType.INTEGER) {
                throw new RealmMigrationNeededException(sharedRealm.getPath(), "Invalid type 'int' for field 'mAppID' in existing Realm file.");
            }
            // Each non-key field must be non-nullable, since the model uses primitive types for
            // it.
            if (table.isColumnNullable(columnInfo.mAppIDIndex)) {
                throw new RealmMigrationNeededException(sharedRealm.getPath(), "Field 'mAppID' does support null values in the existing Realm file. Use corresponding boxed type for field 'mAppID' or migrate using RealmObjectSchema.setNullable().");
            }
            if (!columnTypes.containsKey("mAverageRating")) {
                throw new RealmMigrationNeededException(sharedRealm.getPath(), "Missing field 'mAverageRating' in existing Realm file. Either remove field or migrate using io.realm.internal.Table.addColumn().");
            }
            if (columnTypes.get("mAverageRating") != RealmFieldType.DOUBLE) {
                throw new RealmMigrationNeededException(sharedRealm.getPath(), "Invalid type 'double' for field 'mAverageRating' in existing Realm file.");
            }
            if (table.isColumnNullable(columnInfo.mAverageRatingIndex)) {
                throw new RealmMigrationNeededException(sharedRealm.getPath(), "Field 'mAverageRating' does support null values in the existing Realm file. Use corresponding boxed type for field 'mAverageRating' or migrate using RealmObjectSchema.setNullable().");
            }
            if (!columnTypes.containsKey("mAverageVotes")) {
                throw new RealmMigrationNeededException(sharedRealm.getPath(), "Missing field 'mAverageVotes' in existing Realm file. Either remove field or migrate using io.realm.internal.Table.addColumn().");
            }
            if (columnTypes.get("mAverageVotes") != RealmFieldType.INTEGER) {
                throw new RealmMigrationNeededException(sharedRealm.getPath(), "Invalid type 'int' for field 'mAverageVotes' in existing Realm file.");
            }
            if (table.isColumnNullable(columnInfo.mAverageVotesIndex)) {
                throw new RealmMigrationNeededException(sharedRealm.getPath(), "Field 'mAverageVotes' does support null values in the existing Realm file. Use corresponding boxed type for field 'mAverageVotes' or migrate using RealmObjectSchema.setNullable().");
            }
            if (!columnTypes.containsKey("mOnestarVotes")) {
                throw new RealmMigrationNeededException(sharedRealm.getPath(), "Missing field 'mOnestarVotes' in existing Realm file. Either remove field or migrate using io.realm.internal.Table.addColumn().");
            }
            if (columnTypes.get("mOnestarVotes") != RealmFieldType.INTEGER) {
                throw new RealmMigrationNeededException(sharedRealm.getPath(), "Invalid type 'int' for field 'mOnestarVotes' in existing Realm file.");
            }
            if (table.isColumnNullable(columnInfo.mOnestarVotesIndex)) {
                throw new RealmMigrationNeededException(sharedRealm.getPath(), "Field 'mOnestarVotes' does support null values in the existing Realm file. Use corresponding boxed type for field 'mOnestarVotes' or migrate using RealmObjectSchema.setNullable().");
            }
            if (!columnTypes.containsKey("mTwostarVotes")) {
                throw new RealmMigrationNeededException(sharedRealm.getPath(), "Missing field 'mTwostarVotes' in existing Realm file. Either remove field or migrate using io.realm.internal.Table.addColumn().");
            }
            if (columnTypes.get("mTwostarVotes") != RealmFieldType.INTEGER) {
                throw new RealmMigrationNeededException(sharedRealm.getPath(), "Invalid type 'int' for field 'mTwostarVotes' in existing Realm file.");
            }
            if (table.isColumnNullable(columnInfo.mTwostarVotesIndex)) {
                throw new RealmMigrationNeededException(sharedRealm.getPath(), "Field 'mTwostarVotes' does support null values in the existing Realm file. Use corresponding boxed type for field 'mTwostarVotes' or migrate using RealmObjectSchema.setNullable().");
            }
            if (!columnTypes.containsKey("mThreestarVotes")) {
                throw new RealmMigrationNeededException(sharedRealm.getPath(), "Missing field 'mThreestarVotes' in existing Realm file. Either remove field or migrate using io.realm.internal.Table.addColumn().");
            }
            if (columnTypes.get("mThreestarVotes") != RealmFieldType.INTEGER) {
                throw new RealmMigrationNeededException(sharedRealm.getPath(), "Invalid type 'int' for field 'mThreestarVotes' in existing Realm file.");
            }
            if (table.isColumnNullable(columnInfo.mThreestarVotesIndex)) {
                throw new RealmMigrationNeededException(sharedRealm.getPath(), "Field 'mThreestarVotes' does support null values in the existing Realm file. Use corresponding boxed type for field 'mThreestarVotes' or migrate using RealmObjectSchema.setNullable().");
            }
            if (!columnTypes.containsKey("mFourstarVotes")) {
                throw new RealmMigrationNeededException(sharedRealm.getPath(), "Missing field 'mFourstarVotes' in existing Realm file. Either remove field or migrate using io.realm.internal.Table.addColumn().");
            }
            if (columnTypes.get("mFourstarVotes") != RealmFieldType.INTEGER) {
                throw new RealmMigrationNeededException(sharedRealm.getPath(), "Invalid type 'int' for field 'mFourstarVotes' in existing Realm file.");
            }
            if (table.isColumnNullable(columnInfo.mFourstarVotesIndex)) {
                throw new RealmMigrationNeededException(sharedRealm.getPath(), "Field 'mFourstarVotes' does support null values in the existing Realm file. Use corresponding boxed type for field 'mFourstarVotes' or migrate using RealmObjectSchema.setNullable().");
            }
            if (!columnTypes.containsKey("mFivestarVotes")) {
                throw new RealmMigrationNeededException(sharedRealm.getPath(), "Missing field 'mFivestarVotes' in existing Realm file. Either remove field or migrate using io.realm.internal.Table.addColumn().");
            }
            if (columnTypes.get("mFivestarVotes") != RealmFieldType.INTEGER) {
                throw new RealmMigrationNeededException(sharedRealm.getPath(), "Invalid type 'int' for field 'mFivestarVotes' in existing Realm file.");
            }
            if (table.isColumnNullable(columnInfo.mFivestarVotesIndex)) {
                throw new RealmMigrationNeededException(sharedRealm.getPath(), "Field 'mFivestarVotes' does support null values in the existing Realm file. Use corresponding boxed type for field 'mFivestarVotes' or migrate using RealmObjectSchema.setNullable().");
            }
            if (!columnTypes.containsKey("mTimestamp")) {
                throw new RealmMigrationNeededException(sharedRealm.getPath(), "Missing field 'mTimestamp' in existing Realm file. Either remove field or migrate using io.realm.internal.Table.addColumn().");
            }
            // mTimestamp is a long in the model but is stored as an INTEGER column, like the int
            // fields.
            if (columnTypes.get("mTimestamp") != RealmFieldType.INTEGER) {
                throw new RealmMigrationNeededException(sharedRealm.getPath(), "Invalid type 'long' for field 'mTimestamp' in existing Realm file.");
            }
            if (table.isColumnNullable(columnInfo.mTimestampIndex)) {
                throw new RealmMigrationNeededException(sharedRealm.getPath(), "Field 'mTimestamp' does support null values in the existing Realm file. Use corresponding boxed type for field 'mTimestamp' or migrate using RealmObjectSchema.setNullable().");
            }
            // All ten fields passed, so the indexes computed above are handed to the caller.
            return columnInfo;
        }
        else {
            // A realm without the class_Rating table at all is reported as needing migration.
            throw new RealmMigrationNeededException(sharedRealm.getPath(), "The 'Rating' class is missing from the schema for this Realm.");
        }
    }

    /**
     * Internal table name: the model name with a class_ prefix, the same string used in initTable
     * and validateTable.
     */
    public static String getTableName() {
        return "class_Rating";
    }

    /**
     * The shared unmodifiable list is returned; callers that try to change it get
     * UnsupportedOperationException.
     */
    public static List<String> getFieldNames() {
        return FIELD_NAMES;
    }

    /**
     * Builds or updates a managed Rating from a JSONObject. With update true and an existing row
     * matching mID, the proxy is bound to that row; otherwise a new row is created with the JSON
     * key. Only keys present in the JSON are written.
     */
    @SuppressWarnings("cast")
    public static Rating createOrUpdateUsingJsonObject(Realm realm, JSONObject json, boolean update)
        throws JSONException {
        final List<String> excludeFields = Collections.<String> emptyList();
        Rating obj = null;
        // Lookup by primary key happens only in update mode; in plain create mode a row with the
        // same key is left for createObjectInternal to handle.
        if (update) {
            Table table = realm.getTable(Rating.class);
            long pkColumnIndex = table.getPrimaryKey();
            long rowIndex = Table.NO_MATCH;
            // A missing or null mID skips the search, so rowIndex stays NO_MATCH and the code
            // falls through to creation.
            if (!json.isNull("mID")) {
                rowIndex = table.findFirstLong(pkColumnIndex, json.getLong("mID"));
            }
            if (rowIndex != Table.NO_MATCH) {
                final BaseRealm.RealmObjectContext objectContext = BaseRealm.objectContext.get();
                try {
                    // The row is bound with default values not accepted, and the context is
                    // cleared in finally so a failed construction does not leave this row in the
                    // thread's context for the next proxy.
                    objectContext.set(realm, table.getUncheckedRow(rowIndex), realm.schema.getColumnInfo(Rating.class), false, Collections.<String> emptyList());
                    obj = new RatingRealmProxy();
                } finally {
                    objectContext.clear();
                }
            }
        }
        if (obj == null) {
            // Creation needs the key to be present in the JSON, even though a null value is
            // allowed through to the next branch.
            if (!json.has("mID")) {
                throw new IllegalArgumentException("JSON object doesn't have the primary key field 'mID'.");
            }
            if (json.isNull("mID")) {
                // Default values are accepted for the new row, so construction-time setter calls
                // inside createObjectInternal can store their values.
                obj = (io.realm.RatingRealmProxy) realm.createObjectInternal(Rating.class, null, true, excludeFields);
            } else {
                obj = (io.realm.RatingRealmProxy) realm.createObjectInternal(Rating.class, json.getInt("mID"), true, excludeFields);
            }
        }
        // Each remaining field is set only if its key exists. For example, {"mID": 7, "mAppID": 3}
        // on an existing row 7 overwrites mAppID and keeps the other eight columns as they were.
        if (json.has("mAppID")) {
            if (json.isNull("mAppID")) {
                // An explicit JSON null for a non-nullable field throws, which can leave a row
                // already created above.
                throw new IllegalArgumentException("Trying to set non-nullable field 'mAppID' to null.");
            } else {
                ((RatingRealmProxyInterface) obj).realmSet$mAppID(json.getInt("mAppID"));
            }
        }
        if (json.has("mAverageRating")) {
            if (json.isNull("mAverageRating")) {
                throw new IllegalArgumentException("Trying to set non-nullable field 'mAverageRating' to null.");
            } else {
                ((RatingRealmProxyInterface) obj).realmSet$mAverageRating(json.getDouble("mAverageRating"));
            }
        }
        if (json.has("mAverageVotes")) {
            if (json.isNull("mAverageVotes")) {
                throw new IllegalArgumentException("Trying to set non-nullable field 'mAverageVotes' to null.");
            } else {
                ((RatingRealmProxyInterface) obj).realmSet$mAverageVotes(json.getInt("mAverageVotes"));
            }
        }
        if (json.has("mOnestarVotes")) {
            if (json.isNull("mOnestarVotes")) {
                throw new IllegalArgumentException("Trying to set non-nullable field 'mOnestarVotes' to null.");
            } else {
                ((RatingRealmProxyInterface) obj).realmSet$mOnestarVotes(json.getInt("mOnestarVotes"));
            }
        }
        if (json.has("mTwostarVotes")) {
            if (json.isNull("mTwostarVotes")) {
                throw new IllegalArgumentException("Trying to set non-nullable field 'mTwostarVotes' to null.");
            } else {
                ((RatingRealmProxyInterface) obj).realmSet$mTwostarVotes(json.getInt("mTwostarVotes"));
            }
        }
        if (json.has("mThreestarVotes")) {
            if (json.isNull("mThreestarVotes")) {
                throw new IllegalArgumentException("Trying to set non-nullable field 'mThreestarVotes' to null.");
            } else {
                ((RatingRealmProxyInterface) obj).realmSet$mThreestarVotes(json.getInt("mThreestarVotes"));
            }
        }
        if (json.has("mFourstarVotes")) {
            if (json.isNull("mFourstarVotes")) {
                throw new IllegalArgumentException("Trying to set non-nullable field 'mFourstarVotes' to null.");
            } else {
                ((RatingRealmProxyInterface) obj).realmSet$mFourstarVotes(json.getInt("mFourstarVotes"));
            }
        }
        if (json.has("mFivestarVotes")) {
            if (json.isNull("mFivestarVotes")) {
                throw new IllegalArgumentException("Trying to set non-nullable field 'mFivestarVotes' to null.");
            } else {
                ((RatingRealmProxyInterface) obj).realmSet$mFivestarVotes(json.getInt("mFivestarVotes"));
            }
        }
        if (json.has("mTimestamp")) {
            if (json.isNull("mTimestamp")) {
                throw new IllegalArgumentException("Trying to set non-nullable field 'mTimestamp' to null.");
            } else {
                ((RatingRealmProxyInterface) obj).realmSet$mTimestamp(json.getLong("mTimestamp"));
            }
        }
        return obj;
    }

    /**
     * Reads one JSON object from a stream into an unmanaged Rating, then copies it into the realm.
     * JsonReader exists from API level 11, hence the annotation.
     */
    @TargetApi(11)
    @SuppressWarnings("cast")
    public static Rating createUsingJsonStream(Realm realm, JsonReader reader)
        throws IOException {
        boolean jsonHasPrimaryKey = false;
        // A plain Rating collects the values first; nothing touches the realm until copyToRealm at
        // the end.
        Rating obj = new Rating();
        reader.beginObject();
        while (reader.hasNext()) {
            String name = reader.nextName();
            if (name.equals("mID")) {
                if (reader.peek() == JsonToken.NULL) {
                    // The null token is consumed before throwing, so the reader sits after the
                    // value rather than on it.
                    reader.skipValue();
                    throw new IllegalArgumentException("Trying to set non-nullable field 'mID' to null.");
                } else {
                    ((RatingRealmProxyInterface) obj).realmSet$mID(reader.nextInt());
                }
                // Remembered so the check after the loop can tell whether the key appeared
                // anywhere in the object, whatever its position.
                jsonHasPrimaryKey = true;
            } else if (name.equals("mAppID")) {
                if (reader.peek() == JsonToken.NULL) {
                    reader.skipValue();
                    throw new IllegalArgumentException("Trying to set non-nullable field 'mAppID' to null.");
                } else {
                    ((RatingRealmProxyInterface) obj).realmSet$mAppID(reader.nextInt());
                }
            } else if (name.equals("mAverageRating")) {
                if (reader.peek() == JsonToken.NULL) {
                    reader.skipValue();
                    throw new IllegalArgumentException("Trying to set non-nullable field 'mAverageRating' to null.");
                } else {
                    ((RatingRealmProxyInterface) obj).realmSet$mAverageRating(reader.nextDouble());
                }
            } else if (name.equals("mAverageVotes")) {
                if (reader.peek() == JsonToken.NULL) {
                    reader.skipValue();
                    throw new IllegalArgumentException("Trying to set non-nullable field 'mAverageVotes' to null.");
                } else {
                    ((RatingRealmProxyInterface) obj).realmSet$mAverageVotes(reader.nextInt());
                }
            } else if (name.equals("mOnestarVotes")) {
                if (reader.peek() == JsonToken.NULL) {
                    reader.skipValue();
                    throw new IllegalArgumentException("Trying to set non-nullable field 'mOnestarVotes' to null.");
                } else {
                    ((RatingRealmProxyInterface) obj).realmSet$mOnestarVotes(reader.nextInt());
                }
            } else if (name.equals("mTwostarVotes")) {
                if (reader.peek() == JsonToken.NULL) {
                    reader.skipValue();
                    throw new IllegalArgumentException("Trying to set non-nullable field 'mTwostarVotes' to null.");
                } else {
                    ((RatingRealmProxyInterface) obj).realmSet$mTwostarVotes(reader.nextInt());
                }
            } else if (name.equals("mThreestarVotes")) {
                if (reader.peek() == JsonToken.NULL) {
                    reader.skipValue();
                    throw new IllegalArgumentException("Trying to set non-nullable field 'mThreestarVotes' to null.");
                } else {
                    ((RatingRealmProxyInterface) obj).realmSet$mThreestarVotes(reader.nextInt());
                }
            } else if (name.equals("mFourstarVotes")) {
                if (reader.peek() == JsonToken.NULL) {
                    reader.skipValue();
                    throw new IllegalArgumentException("Trying to set non-nullable field 'mFourstarVotes' to null.");
                } else {
                    ((RatingRealmProxyInterface) obj).realmSet$mFourstarVotes(reader.nextInt());
                }
            } else if (name.equals("mFivestarVotes")) {
                if (reader.peek() == JsonToken.NULL) {
                    reader.skipValue();
                    throw new IllegalArgumentException("Trying to set non-nullable field 'mFivestarVotes' to null.");
                } else {
                    ((RatingRealmProxyInterface) obj).realmSet$mFivestarVotes(reader.nextInt());
                }
            } else if (name.equals("mTimestamp")) {
                if (reader.peek() == JsonToken.NULL) {
                    reader.skipValue();
                    throw new IllegalArgumentException("Trying to set non-nullable field 'mTimestamp' to null.");
                } else {
                    ((RatingRealmProxyInterface) obj).realmSet$mTimestamp(reader.nextLong());
                }
            } else {
                // Names that match no field have their values skipped, including nested objects or
                // arrays, so unknown keys are ignored.
                reader.skipValue();
            }
        }
        reader.endObject();
        // Checked only after the whole object is read, since mID may come after other fields in
        // the stream.
        if (!jsonHasPrimaryKey) {
            throw new IllegalArgumentException("JSON object doesn't have the primary key field 'mID'.");
        }
        // copyToRealm creates the managed row from the collected values; its handling of an
        // existing key is decided there.
        return realm.copyToRealm(obj);
    }

    /**
     * Returns a managed Rating for object: the object itself if it already lives in this realm
     * file, a cached result from the same operation, the existing row updated in place, or a new
     * copy.
     */
    public static dorrarix.appstats.model.Rating copyOrUpdate(Realm realm, Rating object, boolean update, Map<RealmModel, RealmObjectProxy> cache) {
        // A managed object from another thread's realm instance is rejected before anything else,
        // judged by comparing thread ids.
        if (object instanceof RealmObjectProxy && ((RealmObjectProxy) object).realmGet$proxyState().getRealm$realm() != null && ((RealmObjectProxy) object).realmGet$proxyState().getRealm$realm().threadId != realm.threadId) {
            throw new IllegalArgumentException("Objects which belong to Realm instances in other threads cannot be copied into this Realm instance.");
        }
        // This runs after the thread check, so an object returned here as is belongs to this
        // thread and to the same file path.
        if (object instanceof RealmObjectProxy && ((RealmObjectProxy) object).realmGet$proxyState().getRealm$realm() != null && ((RealmObjectProxy) object).realmGet$proxyState().getRealm$realm().getPath().equals(realm.getPath())) {
            return object;
        }
        final BaseRealm.RealmObjectContext objectContext = BaseRealm.objectContext.get();
        // The cache is keyed by the source object, so copying the same instance twice within one
        // operation yields one managed object.
        RealmObjectProxy cachedRealmObject = cache.get(object);
        if (cachedRealmObject != null) {
            return (Rating) cachedRealmObject;
        }
        Rating realmObject = null;
        // canUpdate starts as the caller's flag and drops to false when no row has this mID,
        // sending the object to copy instead.
        boolean canUpdate = update;
        if (canUpdate) {
            Table table = realm.getTable(Rating.class);
            long pkColumnIndex = table.getPrimaryKey();
            long rowIndex = table.findFirstLong(pkColumnIndex, ((RatingRealmProxyInterface) object).realmGet$mID());
            if (rowIndex != Table.NO_MATCH) {
                try {
                    objectContext.set(realm, table.getUncheckedRow(rowIndex), realm.schema.getColumnInfo(Rating.class), false, Collections.<String> emptyList());
                    realmObject = new RatingRealmProxy();
                    // The cache entry is made before the fields are updated, so later lookups in
                    // the same operation find this managed object.
                    cache.put(object, (RealmObjectProxy) realmObject);
                } finally {
                    // Cleared whether or not the proxy constructor throws, so no later
                    // construction on this thread picks up this row.
                    objectContext.clear();
                }
            } else {
                canUpdate = false;
            }
        }
        if (canUpdate) {
            return update(realm, realmObject, object, cache);
        } else {
            return copy(realm, object, update, cache);
        }
    }

    /**
     * Creates a new row with newObject's mID and copies the other nine fields into it through the
     * managed setters. A source already in the cache returns its earlier copy.
     */
    public static Rating copy(Realm realm, Rating newObject, boolean update, Map<RealmModel, RealmObjectProxy> cache) {
        RealmObjectProxy cachedRealmObject = cache.get(newObject);
        if (cachedRealmObject != null) {
            return (Rating) cachedRealmObject;
        } else {
            // The key is passed here rather than through realmSet$mID, since that setter refuses
            // changes once construction is finished.
            Rating realmObject = realm.createObjectInternal(Rating.class, ((RatingRealmProxyInterface) newObject).realmGet$mID(), false, Collections.<String>emptyList());
            // Cached right after creation and before the field copies, so the map already points
            // at the new row if anything later asks for this source.
            cache.put(newObject, (RealmObjectProxy) realmObject);
            ((RatingRealmProxyInterface) realmObject).realmSet$mAppID(((RatingRealmProxyInterface) newObject).realmGet$mAppID());
            ((RatingRealmProxyInterface) realmObject).realmSet$mAverageRating(((RatingRealmProxyInterface) newObject).realmGet$mAverageRating());
            ((RatingRealmProxyInterface) realmObject).realmSet$mAverageVotes(((RatingRealmProxyInterface) newObject).realmGet$mAverageVotes());
            ((RatingRealmProxyInterface) realmObject).realmSet$mOnestarVotes(((RatingRealmProxyInterface) newObject).realmGet$mOnestarVotes());
            ((RatingRealmProxyInterface) realmObject).realmSet$mTwostarVotes(((RatingRealmProxyInterface) newObject).realmGet$mTwostarVotes());
            ((RatingRealmProxyInterface) realmObject).realmSet$mThreestarVotes(((RatingRealmProxyInterface) newObject).realmGet$mThreestarVotes());
            ((RatingRealmProxyInterface) realmObject).realmSet$mFourstarVotes(((RatingRealmProxyInterface) newObject).realmGet$mFourstarVotes());
            ((RatingRealmProxyInterface) realmObject).realmSet$mFivestarVotes(((RatingRealmProxyInterface) newObject).realmGet$mFivestarVotes());
            ((RatingRealmProxyInterface) realmObject).realmSet$mTimestamp(((RatingRealmProxyInterface) newObject).realmGet$mTimestamp());
            return realmObject;
        }
    }

    /**
     * Writes one Rating straight into the table and returns its row index without building a
     * proxy. An existing row with the same mID is treated as a duplicate, not overwritten.
     */
    public static long insert(Realm realm, Rating object, Map<RealmModel, Long> cache) {
        // An object already managed by this file path needs no write; its current row index is
        // returned.
        if (object instanceof RealmObjectProxy && ((RealmObjectProxy) object).realmGet$proxyState().getRealm$realm() != null && ((RealmObjectProxy) object).realmGet$proxyState().getRealm$realm().getPath().equals(realm.getPath())) {
            return ((RealmObjectProxy) object).realmGet$proxyState().getRow$realm().getIndex();
        }
        Table table = realm.getTable(Rating.class);
        long tableNativePtr = table.getNativeTablePointer();
        RatingColumnInfo columnInfo = (RatingColumnInfo) realm.schema.getColumnInfo(Rating.class);
        long pkColumnIndex = table.getPrimaryKey();
        long rowIndex = Table.NO_MATCH;
        // Boxed copy of the key, used both for the lookup and for the duplicate-key report.
        Integer primaryKeyValue = ((RatingRealmProxyInterface) object).realmGet$mID();
        if (primaryKeyValue != null) {
            rowIndex = Table.nativeFindFirstInt(tableNativePtr, pkColumnIndex, ((RatingRealmProxyInterface) object).realmGet$mID());
        }
        if (rowIndex == Table.NO_MATCH) {
            // The new row is created with its key in one step, so the key column never holds a
            // placeholder value.
            rowIndex = table.addEmptyRowWithPrimaryKey(((RatingRealmProxyInterface) object).realmGet$mID(), false);
        } else {
            // Here is the difference from insertOrUpdate: a found row is reported as a duplicate
            // through the table helper instead of receiving the new values.
            Table.throwDuplicatePrimaryKeyException(primaryKeyValue);
        }
        // Records the source object against its row index so callers resolving references in the
        // same batch can reuse it.
        cache.put(object, Long.valueOf(rowIndex));
        // The nine non-key fields are written by native table pointer and column index, skipping
        // the Row and proxy layers.
        Table.nativeSetLong(tableNativePtr, columnInfo.mAppIDIndex, rowIndex, ((RatingRealmProxyInterface) object).realmGet$mAppID(), false);
        Table.nativeSetDouble(tableNativePtr, columnInfo.mAverageRatingIndex, rowIndex, ((RatingRealmProxyInterface) object).realmGet$mAverageRating(), false);
        Table.nativeSetLong(tableNativePtr, columnInfo.mAverageVotesIndex, rowIndex, ((RatingRealmProxyInterface) object).realmGet$mAverageVotes(), false);
        Table.nativeSetLong(tableNativePtr, columnInfo.mOnestarVotesIndex, rowIndex, ((RatingRealmProxyInterface) object).realmGet$mOnestarVotes(), false);
        Table.nativeSetLong(tableNativePtr, columnInfo.mTwostarVotesIndex, rowIndex, ((RatingRealmProxyInterface) object).realmGet$mTwostarVotes(), false);
        Table.nativeSetLong(tableNativePtr, columnInfo.mThreestarVotesIndex, rowIndex, ((RatingRealmProxyInterface) object).realmGet$mThreestarVotes(), false);
        Table.nativeSetLong(tableNativePtr, columnInfo.mFourstarVotesIndex, rowIndex, ((RatingRealmProxyInterface) object).realmGet$mFourstarVotes(), false);
        Table.nativeSetLong(tableNativePtr, columnInfo.mFivestarVotesIndex, rowIndex, ((RatingRealmProxyInterface) object).realmGet$mFivestarVotes(), false);
        Table.nativeSetLong(tableNativePtr, columnInfo.mTimestampIndex, rowIndex, ((RatingRealmProxyInterface) object).realmGet$mTimestamp(), false);
        return rowIndex;
    }

    /**
     * Batch form of insert. Table, native pointer, column info and key column are fetched once,
     * before the loop, and reused for every object.
     */
    public static void insert(Realm realm, Iterator<? extends RealmModel> objects, Map<RealmModel, Long> cache) {
        Table table = realm.getTable(Rating.class);
        long tableNativePtr = table.getNativeTablePointer();
        RatingColumnInfo columnInfo = (RatingColumnInfo) realm.schema.getColumnInfo(Rating.class);
        long pkColumnIndex = table.getPrimaryKey();
        while (objects.hasNext()) {
            Rating object = (Rating) objects.next();
            // Objects already in the cache, such as a repeated instance in the iterator, are
            // skipped so each is written once.
            if(!cache.containsKey(object)) {
                if (object instanceof RealmObjectProxy && ((RealmObjectProxy) object).realmGet$proxyState().getRealm$realm() != null && ((RealmObjectProxy) object).realmGet$proxyState().getRealm$realm().getPath().equals(realm.getPath())) {
                    // Same-file managed objects are not rewritten; their existing index goes into
                    // the cache and the loop moves on.
                    cache.put(object, ((RealmObjectProxy) object).realmGet$proxyState().getRow$realm().getIndex());
                    continue;
                }
                long rowIndex = Table.NO_MATCH;
                Integer primaryKeyValue = ((RatingRealmProxyInterface) object).realmGet$mID();
                if (primaryKeyValue != null) {
                    rowIndex = Table.nativeFindFirstInt(tableNativePtr, pkColumnIndex, ((RatingRealmProxyInterface) object).realmGet$mID());
                }
                if (rowIndex == Table.NO_MATCH) {
                    rowIndex = table.addEmptyRowWithPrimaryKey(((RatingRealmProxyInterface) object).realmGet$mID(), false);
                } else {
                    Table.throwDuplicatePrimaryKeyException(primaryKeyValue);
                }
                cache.put(object, Long.valueOf(rowIndex));
                Table.nativeSetLong(tableNativePtr, columnInfo.mAppIDIndex, rowIndex, ((RatingRealmProxyInterface) object).realmGet$mAppID(), false);
                Table.nativeSetDouble(tableNativePtr, columnInfo.mAverageRatingIndex, rowIndex, ((RatingRealmProxyInterface) object).realmGet$mAverageRating(), false);
                Table.nativeSetLong(tableNativePtr, columnInfo.mAverageVotesIndex, rowIndex, ((RatingRealmProxyInterface) object).realmGet$mAverageVotes(), false);
                Table.nativeSetLong(tableNativePtr, columnInfo.mOnestarVotesIndex, rowIndex, ((RatingRealmProxyInterface) object).realmGet$mOnestarVotes(), false);
                Table.nativeSetLong(tableNativePtr, columnInfo.mTwostarVotesIndex, rowIndex, ((RatingRealmProxyInterface) object).realmGet$mTwostarVotes(), false);
                Table.nativeSetLong(tableNativePtr, columnInfo.mThreestarVotesIndex, rowIndex, ((RatingRealmProxyInterface) object).realmGet$mThreestarVotes(), false);
                Table.nativeSetLong(tableNativePtr, columnInfo.mFourstarVotesIndex, rowIndex, ((RatingRealmProxyInterface) object).realmGet$mFourstarVotes(), false);
                Table.nativeSetLong(tableNativePtr, columnInfo.mFivestarVotesIndex, rowIndex, ((RatingRealmProxyInterface) object).realmGet$mFivestarVotes(), false);
                Table.nativeSetLong(tableNativePtr, columnInfo.mTimestampIndex, rowIndex, ((RatingRealmProxyInterface) object).realmGet$mTimestamp(), false);
            }
        }
    }

    /**
     * Like insert, but a row with the same mID receives the new values instead of being reported
     * as a duplicate; a missing one is created.
     */
    public static long insertOrUpdate(Realm realm, Rating object, Map<RealmModel, Long> cache) {
        if (object instanceof RealmObjectProxy && ((RealmObjectProxy) object).realmGet$proxyState().getRealm$realm() != null && ((RealmObjectProxy) object).realmGet$proxyState().getRealm$realm().getPath().equals(realm.getPath())) {
            return ((RealmObjectProxy) object).realmGet$proxyState().getRow$realm().getIndex();
        }
        Table table = realm.getTable(Rating.class);
        long tableNativePtr = table.getNativeTablePointer();
        RatingColumnInfo columnInfo = (RatingColumnInfo) realm.schema.getColumnInfo(Rating.class);
        long pkColumnIndex = table.getPrimaryKey();
        long rowIndex = Table.NO_MATCH;
        Integer primaryKeyValue = ((RatingRealmProxyInterface) object).realmGet$mID();
        if (primaryKeyValue != null) {
            rowIndex = Table.nativeFindFirstInt(tableNativePtr, pkColumnIndex, ((RatingRealmProxyInterface) object).realmGet$mID());
        }
        // Only an unmatched key creates a row; a matched row index is kept and all nine non-key
        // columns are overwritten below.
        if (rowIndex == Table.NO_MATCH) {
            rowIndex = table.addEmptyRowWithPrimaryKey(((RatingRealmProxyInterface) object).realmGet$mID(), false);
        }
        cache.put(object, Long.valueOf(rowIndex));
        Table.nativeSetLong(tableNativePtr, columnInfo.mAppIDIndex, rowIndex, ((RatingRealmProxyInterface) object).realmGet$mAppID(), false);
        Table.nativeSetDouble(tableNativePtr, columnInfo.mAverageRatingIndex, rowIndex, ((RatingRealmProxyInterface) object).realmGet$mAverageRating(), false);
        Table.nativeSetLong(tableNativePtr, columnInfo.mAverageVotesIndex, rowIndex, ((RatingRealmProxyInterface) object).realmGet$mAverageVotes(), false);
        Table.nativeSetLong(tableNativePtr, columnInfo.mOnestarVotesIndex, rowIndex, ((RatingRealmProxyInterface) object).realmGet$mOnestarVotes(), false);
        Table.nativeSetLong(tableNativePtr, columnInfo.mTwostarVotesIndex, rowIndex, ((RatingRealmProxyInterface) object).realmGet$mTwostarVotes(), false);
        Table.nativeSetLong(tableNativePtr, columnInfo.mThreestarVotesIndex, rowIndex, ((RatingRealmProxyInterface) object).realmGet$mThreestarVotes(), false);
        Table.nativeSetLong(tableNativePtr, columnInfo.mFourstarVotesIndex, rowIndex, ((RatingRealmProxyInterface) object).realmGet$mFourstarVotes(), false);
        Table.nativeSetLong(tableNativePtr, columnInfo.mFivestarVotesIndex, rowIndex, ((RatingRealmProxyInterface) object).realmGet$mFivestarVotes(), false);
        Table.nativeSetLong(tableNativePtr, columnInfo.mTimestampIndex, rowIndex, ((RatingRealmProxyInterface) object).realmGet$mTimestamp(), false);
        return rowIndex;
    }

    /**
     * Batch form of insertOrUpdate, with the same per-object skipping through the cache as the
     * batch insert.
     */
    public static void insertOrUpdate(Realm realm, Iterator<? extends RealmModel> objects, Map<RealmModel, Long> cache) {
        Table table = realm.getTable(Rating.class);
        long tableNativePtr = table.getNativeTablePointer();
        RatingColumnInfo columnInfo = (RatingColumnInfo) realm.schema.getColumnInfo(Rating.class);
        long pkColumnIndex = table.getPrimaryKey();
        while (objects.hasNext()) {
            Rating object = (Rating) objects.next();
            if(!cache.containsKey(object)) {
                if (object instanceof RealmObjectProxy && ((RealmObjectProxy) object).realmGet$proxyState().getRealm$realm() != null && ((RealmObjectProxy) object).realmGet$proxyState().getRealm$realm().getPath().equals(realm.getPath())) {
                    cache.put(object, ((RealmObjectProxy) object).realmGet$proxyState().getRow$realm().getIndex());
                    continue;
                }
                long rowIndex = Table.NO_MATCH;
                Integer primaryKeyValue = ((RatingRealmProxyInterface) object).realmGet$mID();
                if (primaryKeyValue != null) {
                    rowIndex = Table.nativeFindFirstInt(tableNativePtr, pkColumnIndex, ((RatingRealmProxyInterface) object).realmGet$mID());
                }
                // A matched key reuses its row, so two different objects with the same mID in one
                // batch end with the later object's values.
                if (rowIndex == Table.NO_MATCH) {
                    rowIndex = table.addEmptyRowWithPrimaryKey(((RatingRealmProxyInterface) object).realmGet$mID(), false);
                }
                cache.put(object, Long.valueOf(rowIndex));
                Table.nativeSetLong(tableNativePtr, columnInfo.mAppIDIndex, rowIndex, ((RatingRealmProxyInterface) object).realmGet$mAppID(), false);
                Table.nativeSetDouble(tableNativePtr, columnInfo.mAverageRatingIndex, rowIndex, ((RatingRealmProxyInterface) object).realmGet$mAverageRating(), false);
                Table.nativeSetLong(tableNativePtr, columnInfo.mAverageVotesIndex, rowIndex, ((RatingRealmProxyInterface) object).realmGet$mAverageVotes(), false);
                Table.nativeSetLong(tableNativePtr, columnInfo.mOnestarVotesIndex, rowIndex, ((RatingRealmProxyInterface) object).realmGet$mOnestarVotes(), false);
                Table.nativeSetLong(tableNativePtr, columnInfo.mTwostarVotesIndex, rowIndex, ((RatingRealmProxyInterface) object).realmGet$mTwostarVotes(), false);
                Table.nativeSetLong(tableNativePtr, columnInfo.mThreestarVotesIndex, rowIndex, ((RatingRealmProxyInterface) object).realmGet$mThreestarVotes(), false);
                Table.nativeSetLong(tableNativePtr, columnInfo.mFourstarVotesIndex, rowIndex, ((RatingRealmProxyInterface) object).realmGet$mFourstarVotes(), false);
                Table.nativeSetLong(tableNativePtr, columnInfo.mFivestarVotesIndex, rowIndex, ((RatingRealmProxyInterface) object).realmGet$mFivestarVotes(), false);
                Table.nativeSetLong(tableNativePtr, columnInfo.mTimestampIndex, rowIndex, ((RatingRealmProxyInterface) object).realmGet$mTimestamp(), false);
            }
        }
    }

    /**
     * Makes an unmanaged Rating holding the current values of a managed one, reusing copies
     * through the cache. Returns null for a null input or when currentDepth is past maxDepth; all
     * ten fields are plain values, so depth matters only for the starting object.
     */
    public static Rating createDetachedCopy(Rating realmObject, int currentDepth, int maxDepth, Map<RealmModel, RealmObjectProxy.CacheData<RealmModel>> cache) {
        if (currentDepth > maxDepth || realmObject == null) {
            return null;
        }
        Rating unmanagedObject;
        RealmObjectProxy.CacheData<RealmModel> cachedObject = cache.get(realmObject);
        if (cachedObject != null) {
            // A cached copy reached at the same or a greater depth is returned as is; for example
            // cached at depth 1 and reached at depth 2 returns it without copying again.
            if (currentDepth >= cachedObject.minDepth) {
                return (Rating) cachedObject.object;
            }
            // Reuse the cached object, now reached at a lower depth.
            unmanagedObject = (Rating) cachedObject.object;
            // Reached at a smaller depth than before, for example 1 after 3, the cached copy is
            // refilled below and its recorded depth lowered to 1.
            cachedObject.minDepth = currentDepth;
        } else {
            // A new copy is cached before its fields are filled, so a later request for the same
            // object in this pass returns it.
            unmanagedObject = new Rating();
            cache.put(realmObject, new RealmObjectProxy.CacheData<RealmModel>(currentDepth, unmanagedObject));
        }
        ((RatingRealmProxyInterface) unmanagedObject).realmSet$mID(((RatingRealmProxyInterface) realmObject).realmGet$mID());
        ((RatingRealmProxyInterface) unmanagedObject).realmSet$mAppID(((RatingRealmProxyInterface) realmObject).realmGet$mAppID());
        ((RatingRealmProxyInterface) unmanagedObject).realmSet$mAverageRating(((RatingRealmProxyInterface) realmObject).realmGet$mAverageRating());
        ((RatingRealmProxyInterface) unmanagedObject).realmSet$mAverageVotes(((RatingRealmProxyInterface) realmObject).realmGet$mAverageVotes());
        ((RatingRealmProxyInterface) unmanagedObject).realmSet$mOnestarVotes(((RatingRealmProxyInterface) realmObject).realmGet$mOnestarVotes());
        ((RatingRealmProxyInterface) unmanagedObject).realmSet$mTwostarVotes(((RatingRealmProxyInterface) realmObject).realmGet$mTwostarVotes());
        ((RatingRealmProxyInterface) unmanagedObject).realmSet$mThreestarVotes(((RatingRealmProxyInterface) realmObject).realmGet$mThreestarVotes());
        ((RatingRealmProxyInterface) unmanagedObject).realmSet$mFourstarVotes(((RatingRealmProxyInterface) realmObject).realmGet$mFourstarVotes());
        ((RatingRealmProxyInterface) unmanagedObject).realmSet$mFivestarVotes(((RatingRealmProxyInterface) realmObject).realmGet$mFivestarVotes());
        ((RatingRealmProxyInterface) unmanagedObject).realmSet$mTimestamp(((RatingRealmProxyInterface) realmObject).realmGet$mTimestamp());
        return unmanagedObject;
    }

    /**
     * Copies the nine non-key fields of newObject onto the managed realmObject; mID is not touched
     * because it is the key that located realmObject.
     */
    static dorrarix.appstats.model.Rating update(Realm realm, Rating realmObject, Rating newObject, Map<RealmModel, RealmObjectProxy> cache) {
        ((RatingRealmProxyInterface) realmObject).realmSet$mAppID(((RatingRealmProxyInterface) newObject).realmGet$mAppID());
        ((RatingRealmProxyInterface) realmObject).realmSet$mAverageRating(((RatingRealmProxyInterface) newObject).realmGet$mAverageRating());
        ((RatingRealmProxyInterface) realmObject).realmSet$mAverageVotes(((RatingRealmProxyInterface) newObject).realmGet$mAverageVotes());
        ((RatingRealmProxyInterface) realmObject).realmSet$mOnestarVotes(((RatingRealmProxyInterface) newObject).realmGet$mOnestarVotes());
        ((RatingRealmProxyInterface) realmObject).realmSet$mTwostarVotes(((RatingRealmProxyInterface) newObject).realmGet$mTwostarVotes());
        ((RatingRealmProxyInterface) realmObject).realmSet$mThreestarVotes(((RatingRealmProxyInterface) newObject).realmGet$mThreestarVotes());
        ((RatingRealmProxyInterface) realmObject).realmSet$mFourstarVotes(((RatingRealmProxyInterface) newObject).realmGet$mFourstarVotes());
        ((RatingRealmProxyInterface) realmObject).realmSet$mFivestarVotes(((RatingRealmProxyInterface) newObject).realmGet$mFivestarVotes());
        ((RatingRealmProxyInterface) realmObject).realmSet$mTimestamp(((RatingRealmProxyInterface) newObject).realmGet$mTimestamp());
        return realmObject;
    }

    /**
     * Returns the field as it stands, without injecting a context first.
     */
    @Override
    public ProxyState realmGet$proxyState() {
        return proxyState;
    }

    /**
     * Built from the same three parts as equals, realm path, table name and row index, so equal
     * proxies always hash alike.
     */
    @Override
    public int hashCode() {
        String realmName = proxyState.getRealm$realm().getPath();
        String tableName = proxyState.getRow$realm().getTable().getName();
        long rowIndex = proxyState.getRow$realm().getIndex();

        int result = 17;
        result = 31 * result + ((realmName != null) ? realmName.hashCode() : 0);
        result = 31 * result + ((tableName != null) ? tableName.hashCode() : 0);
        // Folds the long index into an int by xoring its halves: index 5 gives 5, and 4294967298
        // gives 2 ^ 1 = 3.
        result = 31 * result + (int) (rowIndex ^ (rowIndex >>> 32));
        return result;
    }

    /**
     * Identity is the row, not the data: two proxies for the same row index of the same table in
     * the same file are equal even if read at different times.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // The exact-class test means a plain Rating never equals a proxy, even with identical
        // field values.
        if (o == null || getClass() != o.getClass()) return false;

        RatingRealmProxy aRating = (RatingRealmProxy)o;

        String path = proxyState.getRealm$realm().getPath();
        String otherPath = aRating.proxyState.getRealm$realm().getPath();
        if (path != null ? !path.equals(otherPath) : otherPath != null) return false;

        String tableName = proxyState.getRow$realm().getTable().getName();
        String otherTableName = aRating.proxyState.getRow$realm().getTable().getName();
        if (tableName != null ? !tableName.equals(otherTableName) : otherTableName != null) return false;

        // Row indexes are compared last, after path and table name, since equal indexes only mean
        // the same row within one table.
        if (proxyState.getRow$realm().getIndex() != aRating.proxyState.getRow$realm().getIndex()) return false;

        return true;
    }

}
