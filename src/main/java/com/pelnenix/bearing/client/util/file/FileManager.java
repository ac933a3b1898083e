package com.pelnenix.bearing.client.util.file;

import java.io.File;

/** File-system chores of the app. */
public final class FileManager {

    private static final FileManager INSTANCE = new FileManager();

    private FileManager() {
    }

    public static FileManager getInstance() {
        return INSTANCE;
    }

    /** Creates the parent folders of the file; true if they exist afterwards. */
    public boolean ensureDirectoryExistsForFile(String filePath) {
        if (filePath == null) {
            return false;
        }
        File parent = new File(filePath).getAbsoluteFile().getParentFile();
        return parent == null || parent.isDirectory() || parent.mkdirs();
    }
}
