/*
 * Turns sound path stems into resource names and MIME types. resolvePath probes the jar for each
 * extension in array order and writes the result back into the path array, so later calls skip
 * probing. The array is the one passed in, not a copy. Index 0 is music and indices 1 to 7 are
 * effects.
 */
import java.io.InputStream;

final class SoundLoader {

    public SoundLoader(String trackPaths[]) {
        paths = trackPaths;
    }

    public final String resolvePath(int index) {

        int ext = -1;

        if (paths[index] == null) {
            return null;
        }
        if (paths[index].indexOf('.') != -1) {
            return paths[index];
        }

        // No matching file nulls the entry, so later calls return null without probing.
        if ((ext = findExtension(paths[index])) == -1) {
            paths[index] = null;
            return null;
        }
        paths[index] += extensions[ext];

        return paths[index];
    }


    public static int getMaxSounds() {
        return 8;
    }

    public static int getMusicCount() {
        return 1;
    }

    public final String getResolvedPath(int index) {
        return resolvePath(index);
    }

    private int findExtension(String resString) {
        if (resString == null) {
            return -1;
        }

        for (int i = 0; i < mimeTypes.length; ++i) {
            try {
                InputStream in = getClass().getResourceAsStream(resString + extensions[i]);
                if (in == null) {
                    continue;
                }
                in.close();
                return i;
            } catch (Exception e) {
            }
        }
        return -1;
    }

    public final String getMimeType(int index) {
        int ext = -1;

        // A resolved or explicit path is matched by suffix, and an unknown extension gives null.
        if (paths[index].indexOf('.') != -1) {
            for (int i = 0; i < mimeTypes.length; ++i) {
                if (paths[index].endsWith(extensions[i])) {
                    return mimeTypes[i];
                }
            }
            return null;
        }

        if ((ext = findExtension(paths[index])) == -1) {
            return null;
        }
        return mimeTypes[ext];
    }
    public static final String [] extensions = {
        ".mid", // MIDI
        ".wav", // WAV
        ".qcp", // QCELP
        ".mmf", // MMF
        ".amr", // AMR
    };
    public static final String [] mimeTypes = {
        "audio/midi",
        "audio/x-wav",
        "audio/vnd.qcelp",
        "audio/x-mmf",
        "audio/amr",
    };

    private static String[] paths;
}
