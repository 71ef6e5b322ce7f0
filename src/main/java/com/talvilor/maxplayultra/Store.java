/*
 * Per-session local data: the catalog response cache, watch history with positions, and
 * favourites. History and favourites live in SQLite. Cache bodies reach tens of millions of
 * characters, past what a SQLite row can hand back through a cursor, so each one is a file under
 * the cache dir whose modified time is its age. Safe to call from any thread: SQLiteDatabase
 * serializes its own access, and a cache file is replaced by a rename, never rewritten in place.
 */
package com.talvilor.maxplayultra;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

final class Store extends SQLiteOpenHelper {
    private final File cacheRoot;

    Store(Context context) {
        super(context, "store.db", null, 1);
        cacheRoot = new File(context.getCacheDir(), "store");
    }

    @Override public void onCreate(SQLiteDatabase db) {
        // The item JSON is kept whole: history entries are replayed and matched on series_id.
        db.execSQL("CREATE TABLE history(session TEXT NOT NULL, kind TEXT NOT NULL, id TEXT NOT NULL, json TEXT NOT NULL, position INTEGER NOT NULL, duration INTEGER NOT NULL, updated INTEGER NOT NULL, PRIMARY KEY(session, kind, id))");
        db.execSQL("CREATE TABLE favorites(session TEXT NOT NULL, kind TEXT NOT NULL, id TEXT NOT NULL, PRIMARY KEY(session, kind, id))");
    }

    @Override public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) { }

    // Session and key are hashed into names, so any text is a safe path part.
    private File file(String session, String key) { return new File(new File(cacheRoot, Repository.hash(session)), Repository.hash(key)); }

    /**
     * ttl in ms: -1 never expires (auto refresh off), 0 is always stale. Null when missing or old.
     */
    String cached(String session, String key, long ttl) throws IOException {
        File file = file(session, key);
        if (!file.isFile() || (ttl >= 0 && System.currentTimeMillis() - file.lastModified() >= ttl)) return null;
        // A clearCache on another thread may remove it between the check and the read.
        try { return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8); }
        catch (NoSuchFileException gone) { return null; }
    }

    void cache(String session, String key, String value) throws IOException {
        File file = file(session, key), dir = file.getParentFile();
        if (!dir.mkdirs() && !dir.isDirectory()) throw new IOException("Não foi possível gravar o cache.");
        // Written beside the target and moved over it, so a reader sees the old or the new body.
        File part = File.createTempFile("part", null, dir);
        try {
            Files.write(part.toPath(), value.getBytes(StandardCharsets.UTF_8));
            Files.move(part.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } finally { part.delete(); }
    }

    // Only the session's cache files go; favourites and history are in the database.
    void clearCache(String session) {
        File[] files = new File(cacheRoot, Repository.hash(session)).listFiles();
        if (files != null) for (File file : files) file.delete();
    }

    /**
     * Called at start, every few seconds, at the end (position = duration) and on release, for
     * every kind. Live durations are negative (unknown) and are stored as given.
     */
    void progress(String session, Repository.Item item, long position, long duration) {
        ContentValues row = new ContentValues();
        row.put("session", session); row.put("kind", item.kind); row.put("id", item.id); row.put("json", item.json.toString());
        row.put("position", position); row.put("duration", duration); row.put("updated", System.currentTimeMillis());
        getWritableDatabase().insertWithOnConflict("history", null, row, SQLiteDatabase.CONFLICT_REPLACE);
    }

    long position(String session, Repository.Item item) {
        try (Cursor c = getReadableDatabase().rawQuery("SELECT position FROM history WHERE session=? AND kind=? AND id=?", new String[]{session, item.kind, item.id})) {
            return c.moveToFirst() ? c.getLong(0) : 0;
        }
    }

    /**
     * Newest first; kind null means every kind. Items are rebuilt from their saved JSON with
     * position and duration set. continueOnly keeps what was started and not finished, the same
     * test CatalogScreen applies to its "resume" list.
     */
    List<Repository.Item> history(String session, String kind, boolean continueOnly) {
        List<Repository.Item> items = new ArrayList<>();
        String sql = "SELECT kind, json, position, duration FROM history WHERE session=?" + (kind == null ? "" : " AND kind=?") + " ORDER BY updated DESC, rowid DESC";
        try (Cursor c = getReadableDatabase().rawQuery(sql, kind == null ? new String[]{session} : new String[]{session, kind})) {
            while (c.moveToNext()) {
                long position = c.getLong(2), duration = c.getLong(3);
                if (continueOnly && (position <= 0 || Rules.completed(position, duration))) continue;
                try { Repository.Item item = new Repository.Item(c.getString(0), new JSONObject(c.getString(1))); item.position = position; item.duration = duration; items.add(item); }
                catch (JSONException ignored) { }
            }
        }
        return items;
    }

    void removeHistory(String session, Repository.Item item) {
        getWritableDatabase().delete("history", "session=? AND kind=? AND id=?", new String[]{session, item.kind, item.id});
    }

    void clearHistory(String session, String kind) {
        if (kind == null) getWritableDatabase().delete("history", "session=?", new String[]{session});
        else getWritableDatabase().delete("history", "session=? AND kind=?", new String[]{session, kind});
    }

    boolean favorite(String session, Repository.Item item) {
        try (Cursor c = getReadableDatabase().rawQuery("SELECT 1 FROM favorites WHERE session=? AND kind=? AND id=?", new String[]{session, item.kind, item.id})) {
            return c.moveToFirst();
        }
    }

    // Synchronized so two quick toggles cannot both read "absent" and both insert.
    synchronized void toggleFavorite(String session, Repository.Item item) {
        String[] args = {session, item.kind, item.id};
        SQLiteDatabase db = getWritableDatabase();
        if (db.delete("favorites", "session=? AND kind=? AND id=?", args) == 0) db.execSQL("INSERT INTO favorites(session, kind, id) VALUES(?, ?, ?)", args);
    }

    Set<String> favoriteIds(String session, String kind) {
        Set<String> ids = new HashSet<>();
        try (Cursor c = getReadableDatabase().rawQuery("SELECT id FROM favorites WHERE session=? AND kind=?", new String[]{session, kind})) {
            while (c.moveToNext()) ids.add(c.getString(0));
        }
        return ids;
    }
}
