// Stand-in for the unserved LitePal library: the storage behind LitePal and LitePalSupport. One SQLite table
// per model class (named after the class), with an auto "id" column and one column per non-static,
// non-transient field of a simple type (String, int, long, double, float, boolean and their boxed forms).
// A field of another model type becomes a "<model>_id" foreign key column; a List of models puts
// "<this model>_id" into the other table; a List of simple values goes into a "<model>_<field>" table.
// Other field types are not stored; nor are static and transient fields (except a transient model reference,
// which still gives its foreign key). Conditions reach SQLite as a selection with selectionArgs.
package org.litepal.crud;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public final class DataHandler {
    private static final String TAG = "LitePal";
    /** The app's database (its Constants.DB_NAME). */
    private static final String DB_NAME = "everyonewitnessed.db";

    private static Context appContext;
    private static SQLiteOpenHelper helper;
    private static final Map<Class<?>, Model> models = new HashMap<>();
    private static final Set<Class<?>> ensured = new HashSet<>();

    private DataHandler() {
    }

    /** How one model class maps onto its table. */
    private static final class Model {
        String table;
        Field idField;
        final List<Field> columns = new ArrayList<>();
        /** Fields holding another model: foreign key column in this table. */
        final List<Field> owners = new ArrayList<>();
        /** Lists of other models: foreign key column in their table. */
        final List<Field> children = new ArrayList<>();
        /** Lists of simple values: rows in a table of their own. */
        final List<Field> generics = new ArrayList<>();
    }

    public static synchronized void initialize(Context context) {
        if (helper != null) {
            helper.close();
            helper = null;
        }
        ensured.clear();
        Context app = context.getApplicationContext();
        appContext = app != null ? app : context;
    }

    private static SQLiteDatabase db() {
        if (helper == null) {
            if (appContext == null) {
                throw new IllegalStateException("LitePal.initialize(Context) has not been called");
            }
            helper = new SQLiteOpenHelper(appContext, DB_NAME, null, 1) {
                @Override
                public void onCreate(SQLiteDatabase db) {
                    // tables are made (or given their missing columns) when their model is first used
                }

                @Override
                public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                }
            };
        }
        return helper.getWritableDatabase();
    }

    // ---------------------------------------------------------------- mapping

    private static boolean isSimple(Class<?> type) {
        return type == String.class
                || type == int.class || type == Integer.class
                || type == long.class || type == Long.class
                || type == double.class || type == Double.class
                || type == float.class || type == Float.class
                || type == boolean.class || type == Boolean.class;
    }

    private static boolean isIntegral(Class<?> type) {
        return type == int.class || type == Integer.class || type == long.class || type == Long.class;
    }

    private static String sqlType(Class<?> type) {
        if (type == String.class) {
            return "TEXT";
        }
        if (type == double.class || type == Double.class || type == float.class || type == Float.class) {
            return "REAL";
        }
        return "INTEGER";
    }

    private static String foreignKey(Class<?> modelClass) {
        return modelClass.getSimpleName().toLowerCase(Locale.US) + "_id";
    }

    private static String genericTable(Class<?> modelClass, Field field) {
        return modelClass.getSimpleName().toLowerCase(Locale.US) + "_" + field.getName().toLowerCase(Locale.US);
    }

    private static Class<?> elementType(Field field) {
        Type type = field.getGenericType();
        if (type instanceof ParameterizedType) {
            Type[] args = ((ParameterizedType) type).getActualTypeArguments();
            if (args.length == 1 && args[0] instanceof Class) {
                return (Class<?>) args[0];
            }
        }
        return null;
    }

    private static Model model(Class<?> modelClass) {
        Model m = models.get(modelClass);
        if (m != null) {
            return m;
        }
        m = new Model();
        m.table = modelClass.getSimpleName();
        Set<String> names = new HashSet<>();
        for (Class<?> c = modelClass; c != null && c != LitePalSupport.class && c != Object.class; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                int mod = f.getModifiers();
                Class<?> type = f.getType();
                // a transient field that points at another model still gives the foreign key: transient
                // there only keeps a back reference out of Gson and Java serialization
                if (Modifier.isStatic(mod) || f.isSynthetic()
                        || (Modifier.isTransient(mod) && !LitePalSupport.class.isAssignableFrom(type))
                        || !names.add(f.getName().toLowerCase(Locale.US))) {
                    continue;
                }
                String name = f.getName();
                if ("id".equalsIgnoreCase(name) || "_id".equalsIgnoreCase(name)) {
                    if (isIntegral(type) && m.idField == null) {
                        f.setAccessible(true);
                        m.idField = f;
                    }
                } else if (isSimple(type)) {
                    f.setAccessible(true);
                    m.columns.add(f);
                } else if (LitePalSupport.class.isAssignableFrom(type)) {
                    f.setAccessible(true);
                    m.owners.add(f);
                } else if (Collection.class.isAssignableFrom(type) && type.isAssignableFrom(ArrayList.class)) {
                    Class<?> element = elementType(f);
                    if (element != null && LitePalSupport.class.isAssignableFrom(element)) {
                        f.setAccessible(true);
                        m.children.add(f);
                    } else if (element != null && isSimple(element)) {
                        f.setAccessible(true);
                        m.generics.add(f);
                    }
                }
            }
        }
        models.put(modelClass, m);
        return m;
    }

    private static Set<String> existingColumns(SQLiteDatabase db, String table) {
        Set<String> columns = new HashSet<>();
        Cursor cursor = db.rawQuery("PRAGMA table_info(\"" + table + "\")", null);
        try {
            int nameIndex = cursor.getColumnIndex("name");
            while (cursor.moveToNext()) {
                columns.add(cursor.getString(nameIndex).toLowerCase(Locale.US));
            }
        } finally {
            cursor.close();
        }
        return columns;
    }

    private static void addColumnIfMissing(SQLiteDatabase db, String table, String column, String type) {
        if (!existingColumns(db, table).contains(column.toLowerCase(Locale.US))) {
            db.execSQL("ALTER TABLE \"" + table + "\" ADD COLUMN \"" + column + "\" " + type);
        }
    }

    /** Creates the model's table (and those of its associations) or adds the columns it lacks. */
    private static Model ensureTable(SQLiteDatabase db, Class<?> modelClass) {
        Model m = model(modelClass);
        if (ensured.contains(modelClass)) {
            return m;
        }
        Map<String, String> wanted = new LinkedHashMap<>();
        for (Field f : m.columns) {
            wanted.put(f.getName(), sqlType(f.getType()));
        }
        for (Field f : m.owners) {
            wanted.put(foreignKey(f.getType()), "INTEGER");
        }
        StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS \"").append(m.table)
                .append("\" (id INTEGER PRIMARY KEY AUTOINCREMENT");
        for (Map.Entry<String, String> column : wanted.entrySet()) {
            sql.append(", \"").append(column.getKey()).append("\" ").append(column.getValue());
        }
        db.execSQL(sql.append(")").toString());
        Set<String> existing = existingColumns(db, m.table);
        for (Map.Entry<String, String> column : wanted.entrySet()) {
            if (!existing.contains(column.getKey().toLowerCase(Locale.US))) {
                db.execSQL("ALTER TABLE \"" + m.table + "\" ADD COLUMN \"" + column.getKey() + "\" " + column.getValue());
            }
        }
        ensured.add(modelClass);
        for (Field f : m.children) {
            Model child = ensureTable(db, elementType(f));
            addColumnIfMissing(db, child.table, foreignKey(modelClass), "INTEGER");
        }
        for (Field f : m.generics) {
            db.execSQL("CREATE TABLE IF NOT EXISTS \"" + genericTable(modelClass, f)
                    + "\" (id INTEGER PRIMARY KEY AUTOINCREMENT, \"" + foreignKey(modelClass) + "\" INTEGER, \""
                    + f.getName().toLowerCase(Locale.US) + "\" " + sqlType(elementType(f)) + ")");
        }
        return m;
    }

    // ---------------------------------------------------------------- values

    private static void put(ContentValues values, String key, Object value) {
        if (value == null) {
            values.putNull(key);
        } else if (value instanceof String) {
            values.put(key, (String) value);
        } else if (value instanceof Boolean) {
            values.put(key, ((Boolean) value) ? 1 : 0);
        } else if (value instanceof Integer || value instanceof Long) {
            values.put(key, ((Number) value).longValue());
        } else {
            values.put(key, ((Number) value).doubleValue());
        }
    }

    private static Object read(Cursor cursor, int index, Class<?> type) {
        if (type == String.class) {
            return cursor.getString(index);
        } else if (type == int.class || type == Integer.class) {
            return cursor.getInt(index);
        } else if (type == long.class || type == Long.class) {
            return cursor.getLong(index);
        } else if (type == double.class || type == Double.class) {
            return cursor.getDouble(index);
        } else if (type == float.class || type == Float.class) {
            return cursor.getFloat(index);
        }
        return cursor.getInt(index) != 0;
    }

    private static void setId(Model m, Object obj, long id) throws IllegalAccessException {
        if (m.idField != null) {
            Class<?> type = m.idField.getType();
            m.idField.set(obj, type == int.class || type == Integer.class ? (Object) (int) id : (Object) id);
        }
    }

    private static String[] args(String[] conditions) {
        if (conditions == null || conditions.length < 2) {
            return null;
        }
        return Arrays.copyOfRange(conditions, 1, conditions.length);
    }

    private static String selection(String[] conditions) {
        return conditions == null || conditions.length == 0 ? null : conditions[0];
    }

    /** A new model through its constructor with the fewest parameters, given default values. */
    private static <T> T newInstance(Class<T> modelClass) throws Exception {
        Constructor<?>[] constructors = modelClass.getDeclaredConstructors();
        Arrays.sort(constructors, new Comparator<Constructor<?>>() {
            @Override
            public int compare(Constructor<?> a, Constructor<?> b) {
                return a.getParameterTypes().length - b.getParameterTypes().length;
            }
        });
        Exception failure = null;
        for (Constructor<?> constructor : constructors) {
            Class<?>[] types = constructor.getParameterTypes();
            Object[] params = new Object[types.length];
            for (int i = 0; i < types.length; i++) {
                Class<?> t = types[i];
                if (t == boolean.class) {
                    params[i] = false;
                } else if (t == char.class) {
                    params[i] = '\0';
                } else if (t == byte.class) {
                    params[i] = (byte) 0;
                } else if (t == short.class) {
                    params[i] = (short) 0;
                } else if (t == int.class) {
                    params[i] = 0;
                } else if (t == long.class) {
                    params[i] = 0L;
                } else if (t == float.class) {
                    params[i] = 0f;
                } else if (t == double.class) {
                    params[i] = 0d;
                } else if (t == String.class) {
                    params[i] = "";
                }
            }
            try {
                constructor.setAccessible(true);
                return modelClass.cast(constructor.newInstance(params));
            } catch (Exception e) {
                failure = e;
            }
        }
        throw failure != null ? failure : new InstantiationException(modelClass.getName());
    }

    private static <T> T readModel(SQLiteDatabase db, Model m, Class<T> modelClass, Cursor cursor) throws Exception {
        T obj = newInstance(modelClass);
        for (Field f : m.columns) {
            int index = cursor.getColumnIndex(f.getName());
            if (index < 0) {
                continue;
            }
            if (cursor.isNull(index)) {
                if (!f.getType().isPrimitive()) {
                    f.set(obj, null);
                }
            } else {
                f.set(obj, read(cursor, index, f.getType()));
            }
        }
        long id = cursor.getLong(cursor.getColumnIndex("id"));
        ((LitePalSupport) obj).baseObjId = id;
        setId(m, obj, id);
        for (Field f : m.generics) {
            List<Object> list = new ArrayList<>();
            String column = f.getName().toLowerCase(Locale.US);
            Cursor values = db.query(genericTable(modelClass, f), new String[]{column},
                    foreignKey(modelClass) + " = ?", new String[]{String.valueOf(id)}, null, null, "id");
            try {
                while (values.moveToNext()) {
                    list.add(values.isNull(0) ? null : read(values, 0, elementType(f)));
                }
            } finally {
                values.close();
            }
            f.set(obj, list);
        }
        return obj;
    }

    private static void deleteGenerics(SQLiteDatabase db, Model m, Class<?> modelClass, long id) {
        for (Field f : m.generics) {
            db.delete(genericTable(modelClass, f), foreignKey(modelClass) + " = ?", new String[]{String.valueOf(id)});
        }
    }

    // ---------------------------------------------------------------- operations

    static synchronized boolean save(LitePalSupport obj) {
        try {
            SQLiteDatabase db = db();
            Class<?> modelClass = obj.getClass();
            Model m = ensureTable(db, modelClass);
            long id = obj.baseObjId;
            db.beginTransaction();
            try {
                ContentValues values = new ContentValues();
                for (Field f : m.columns) {
                    put(values, f.getName(), f.get(obj));
                }
                for (Field f : m.owners) {
                    LitePalSupport owner = (LitePalSupport) f.get(obj);
                    if (owner != null && owner.isSaved()) {
                        values.put(foreignKey(f.getType()), owner.baseObjId);
                    }
                }
                boolean updated = false;
                if (id > 0) {
                    updated = values.size() == 0 || db.update(m.table, values, "id = ?", new String[]{String.valueOf(id)}) > 0;
                }
                if (!updated) {
                    if (id > 0) {
                        values.put("id", id);
                    }
                    id = db.insertOrThrow(m.table, values.size() == 0 ? "id" : null, values);
                }
                deleteGenerics(db, m, modelClass, id);
                for (Field f : m.generics) {
                    Collection<?> list = (Collection<?>) f.get(obj);
                    if (list == null) {
                        continue;
                    }
                    for (Object item : list) {
                        ContentValues row = new ContentValues();
                        row.put(foreignKey(modelClass), id);
                        put(row, f.getName().toLowerCase(Locale.US), item);
                        db.insertOrThrow(genericTable(modelClass, f), null, row);
                    }
                }
                for (Field f : m.children) {
                    Collection<?> list = (Collection<?>) f.get(obj);
                    if (list == null) {
                        continue;
                    }
                    Model child = ensureTable(db, elementType(f));
                    for (Object item : list) {
                        if (item != null && ((LitePalSupport) item).isSaved()) {
                            ContentValues row = new ContentValues();
                            row.put(foreignKey(modelClass), id);
                            db.update(child.table, row, "id = ?", new String[]{String.valueOf(((LitePalSupport) item).baseObjId)});
                        }
                    }
                }
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
            obj.baseObjId = id;
            setId(m, obj, id);
            return true;
        } catch (Exception e) {
            Log.e(TAG, "save failed: " + obj.getClass().getName(), e);
            return false;
        }
    }

    static synchronized int delete(LitePalSupport obj) {
        if (!obj.isSaved()) {
            return 0;
        }
        SQLiteDatabase db = db();
        Class<?> modelClass = obj.getClass();
        Model m = ensureTable(db, modelClass);
        deleteGenerics(db, m, modelClass, obj.baseObjId);
        int rows = db.delete(m.table, "id = ?", new String[]{String.valueOf(obj.baseObjId)});
        obj.baseObjId = 0;
        return rows;
    }

    public static synchronized <T> List<T> find(Class<T> modelClass, String[] conditions, String limit) {
        SQLiteDatabase db = db();
        Model m = ensureTable(db, modelClass);
        List<T> list = new ArrayList<>();
        Cursor cursor = db.query(m.table, null, selection(conditions), args(conditions), null, null, null, limit);
        try {
            while (cursor.moveToNext()) {
                list.add(readModel(db, m, modelClass, cursor));
            }
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new RuntimeException("cannot read " + modelClass.getName(), e);
        } finally {
            cursor.close();
        }
        return list;
    }

    public static synchronized <T> List<T> findAll(Class<T> modelClass, long... ids) {
        if (ids == null || ids.length == 0) {
            return find(modelClass, null, null);
        }
        StringBuilder where = new StringBuilder("id in (");
        String[] conditions = new String[ids.length + 1];
        for (int i = 0; i < ids.length; i++) {
            where.append(i == 0 ? "?" : ", ?");
            conditions[i + 1] = String.valueOf(ids[i]);
        }
        conditions[0] = where.append(")").toString();
        return find(modelClass, conditions, null);
    }

    public static synchronized int deleteAll(Class<?> modelClass, String... conditions) {
        SQLiteDatabase db = db();
        Model m = ensureTable(db, modelClass);
        if (!m.generics.isEmpty()) {
            Set<Long> ids = new LinkedHashSet<>();
            Cursor cursor = db.query(m.table, new String[]{"id"}, selection(conditions), args(conditions), null, null, null);
            try {
                while (cursor.moveToNext()) {
                    ids.add(cursor.getLong(0));
                }
            } finally {
                cursor.close();
            }
            for (Long id : ids) {
                deleteGenerics(db, m, modelClass, id);
            }
        }
        return db.delete(m.table, selection(conditions), args(conditions));
    }

    public static synchronized int update(Class<?> modelClass, ContentValues values, long id) {
        SQLiteDatabase db = db();
        Model m = ensureTable(db, modelClass);
        return db.update(m.table, values, "id = ?", new String[]{String.valueOf(id)});
    }
}
