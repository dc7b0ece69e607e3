package com.belratix.base.util;

import com.belratix.base.JsonParserJackson;
import com.belratix.base.RootAppBase;
import com.belratix.base.StormHashMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** Keeps the system data of the last login that brought it (items, category slots, quests) on disk. */
public class GameContextOfflineCacheManager {
    private static final String[] CACHED_FIELDS = {"systemDataVersion", "items", "categorySlots", "quests"};
    private static GameContextOfflineCacheManager instance;

    /**
     * Synchronized so that callers on different threads get one shared manager.
     */
    public static synchronized GameContextOfflineCacheManager instance() {
        if (instance == null) {
            instance = new GameContextOfflineCacheManager();
        }
        return instance;
    }

    private File cacheFile() {
        return new File(RootAppBase.instance().getFilesDir(), "gameContextCache.json");
    }

    /** Writes the cached fields of the reply's "gameData"; false when nothing could be written. */
    public boolean writeJsonToDisk(String replyJson) {
        if (replyJson == null) {
            return false;
        }
        File file = cacheFile();
        // The data goes to a temporary file and is then renamed, so a failed write leaves the
        // previous cache in place.
        File temp = new File(file.getPath() + ".tmp");
        try (FileOutputStream out = new FileOutputStream(temp)) {
            JsonParserJackson.instance().writeGameDataFields(replyJson, out, "gameData", CACHED_FIELDS);
        } catch (IOException e) {
            return false;
        }
        // An empty result is not kept. A failed rename also returns false.
        return temp.length() > 0 && temp.renameTo(file);
    }

    /** The cached fields as a map with the "gameData" keys, or null when there is no cache. */
    public StormHashMap readJsonFromDisk() {
        File file = cacheFile();
        // A missing file reads as null, the same as an unreadable one.
        if (!file.exists()) {
            return null;
        }
        try {
            // The file is read as UTF-8.
            return JsonParserJackson.instance().parse(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        } catch (IOException e) {
            return null;
        }
    }
}
