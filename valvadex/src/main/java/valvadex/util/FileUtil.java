package valvadex.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;

public class FileUtil {
	/** Closes quietly and returns null, so callers can clear their field in the same line. */
	public static Object close(Object o) {
		try {
			// Anything that is not AutoCloseable, null included, is ignored.
			if (o instanceof AutoCloseable) {
				((AutoCloseable) o).close();
			}
		} catch (Throwable e) {
		}
		return null;
	}

	/** null when the file cannot be read. */
	public static byte[] readAll(File file) {
		try {
			return Files.readAllBytes(file.toPath());
		} catch (IOException e) {
			return null;
		}
	}

	public static byte[] readAll(InputStream in) throws IOException {
		// Unlike readAll(File), errors reach the caller here. The stream is left open.
		return in.readAllBytes();
	}

	/** Write errors are ignored; the callers only dump debug copies. */
	public static void save(File file, byte[] b) {
		try {
			// Creates the file or replaces its contents.
			Files.write(file.toPath(), b);
		} catch (IOException e) {
		}
	}

	public static void save(String file, byte[] b) {
		save(new File(file), b);
	}
}
