package shared.util.io;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Stream and file helpers
 */
public class IoUtils {
    private IoUtils() {
    }

    /**
     * Copies everything from in to out; with close both streams are closed afterwards, also on failure.
     */
    public static void copy(InputStream in, OutputStream out, boolean close) throws IOException {
        try {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            out.flush();
        } finally {
            if (close) {
                try { in.close(); } catch (IOException e) {}
                out.close();
            }
        }
    }

    /**
     * Reads the stream to its end as UTF-8 text and closes it.
     */
    public static String readString(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        copy(in, out, true);
        return out.toString("UTF-8");
    }

    public static String readAsset(Context context, String path) throws IOException {
        return readString(context.getAssets().open(path));
    }

    /**
     * Deletes a file, or a directory with all it holds.
     */
    public static boolean delete(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        return file.delete();
    }
}
