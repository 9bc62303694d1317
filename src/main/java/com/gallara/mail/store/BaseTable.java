/*
 * Keeps a table of entities in memory, keyed by id, and stores it as one encrypted JSON file per
 * table name. Every read and write goes through loadRows, which fills the map from the file on
 * first use. put and remove change only memory until commit writes the whole table back.
 * Subclasses supply toJson and fromJson for their entity type, and the public methods are
 * synchronized on the table.
 */
package com.gallara.mail.store;

import android.content.Context;

import com.gallara.mail.a.identity.Entity;
import com.gallara.mail.files.AtomicWriteFile;
import com.gallara.mail.files.CipherFileStreams;
import com.gallara.mail.files.EncryptedAtomicFile;
import com.gallara.mail.util.Logger;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class BaseTable implements Table {

    private final AtomicWriteFile store;

    private int version = 1;

    /**
     * TreeMap from Long id to entity, so iteration and lastEntry follow ascending id; null means
     * not loaded yet.
     */
    private NavigableMap rows;

    public BaseTable(CipherFileStreams streams, String name, Context context) {
        File dir = context.getDir("db", Context.MODE_PRIVATE);
        store = new EncryptedAtomicFile(new File(dir, "data." + name), streams);
    }

    protected abstract JSONObject toJson(Entity entity) throws JSONException;

    protected abstract Entity fromJson(JSONObject src) throws JSONException;

    @Override
    public final synchronized Entity get(long id) {
        return (Entity) loadRows().get(Long.valueOf(id));
    }

    @Override
    public final synchronized void clear() {
        // Dropping the cache and deleting the file makes the next load start from an empty table.
        if (rows != null) {
            rows.clear();
            rows = null;
        }
        store.delete();
    }

    @Override
    public final synchronized void put(Entity entity) {
        if (entity == null) {
            return; // nothing to do
        }
        Map table = loadRows();

        // Id -1 marks a new entity, which gets the highest id plus one: keys 3 and 7 give 8, and
        // an empty table gives 0.
        if (entity.getId() == -1) {
            Map.Entry entry = loadRows().lastEntry();
            long nextId = (entry == null) ? 0 : ((Long) entry.getKey()).longValue() + 1;
            entity.setId(nextId);
        }
        table.put(Long.valueOf(entity.getId()), entity);
    }

    @Override
    public final synchronized List getAll() {
        Map table = loadRows();
        // Returns a new list, so callers can change it without touching the rows; the entities in
        // it are shared with the table.
        return new ArrayList(table.values());
    }

    @Override
    public final synchronized void remove(long id) {
        loadRows().remove(Long.valueOf(id));
    }

    @Override
    public final synchronized int count() {
        return loadRows().size();
    }

    @Override
    public final synchronized void commit() {
        try {
            /* build the JSON array */
            JSONArray elements = new JSONArray();
            // Rows are written in ascending id order, under the version read from the file, or 1
            // for a table never loaded from a file.
            Iterator iter = loadRows().entrySet().iterator();

            while (iter.hasNext()) {
                Map.Entry entry = (Map.Entry) iter.next();
                elements.put(toJson((Entity) entry.getValue()));
            }

            /* build the JSON object */
            JSONObject result = new JSONObject();
            result.put("version", version);
            result.put("table", elements);

            store.writeJsonObject(result);
            Logger.logVerbose("Table " + store + " commited");

        } catch (Exception e) {
            // Any failure, including one from toJson, reaches the caller as the unchecked
            // StorageException.
            throw new StorageException("Error committing table " + store, e);
        }
    }

    protected final synchronized NavigableMap loadRows() {
        if (rows == null) {
            try {
                rows = new TreeMap();

                if (store.exists()) {
                    /* read and compare version */
                    JSONObject jsonData = store.readJsonObject();
                    int tableVersion = jsonData.getInt("version");

                    if (tableVersion != version) {
                        Logger.logVerbose("Table " + store + " needs an upgrade");
                    }
                    // The stored version is kept and written back by commit; no conversion is done
                    // here.
                    version = tableVersion;

                    /* add rows to the table */
                    JSONArray jsonTable = jsonData.getJSONArray("table");

                    for (int i = 0; i < jsonTable.length(); i++) {
                        // Entries that are not JSON objects are skipped; each row is keyed by its
                        // own id field.
                        JSONObject jsonRow = jsonTable.optJSONObject(i);
                        if (jsonRow != null) {
                            rows.put(Long.valueOf(jsonRow.getLong("id")), fromJson(jsonRow));
                        }
                    }
                    Logger.logVerbose("Table " + store + " loaded ("
                            + rows.size() + " rows)");
                }
            } catch (Exception e) {
                // Clearing the half-filled map makes the next call try the whole load again.
                rows = null;
                throw new StorageException("Error getting table " + store, e);
            }
        }
        return rows;
    }

}
