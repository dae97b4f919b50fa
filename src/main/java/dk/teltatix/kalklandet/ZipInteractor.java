/*
 * Static helpers behind the content download. getHttpResult fetches a text body over HTTP,
 * unzipEntry writes one archive entry to disk, and deleteDirectoryRecursively clears old content
 * while keeping the files it is told to spare. unzipEntry and getHttpResult share the private copy
 * loop, which moves data in 4096-byte chunks.
 */
package dk.teltatix.kalklandet;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * File and network helpers for the content download: unpacking, clearing and fetching.
 */
public class ZipInteractor {

	/**
	 * Writes one entry under outputDir, making the folders it needs.
	 */
	public static void unzipEntry(ZipFile zipfile, ZipEntry entry, String outputDir) throws IOException {
		// The entry name is resolved against outputDir, so an entry named a/b.html lands in
		// outputDir/a/b.html.
		File target = new File(outputDir, entry.getName());
		if (entry.isDirectory()) {
			target.mkdirs();
			return;
		}
		// A zip need not hold separate directory entries, so the parent folders are made before
		// the file is opened. The mkdirs result is not checked, so a failure shows up as an
		// IOException from FileOutputStream.
		target.getParentFile().mkdirs();

		try (InputStream in = zipfile.getInputStream(entry); OutputStream out = new FileOutputStream(target)) {
			copy(in, out);
		}
	}

	/**
	 * Deletes everything under dir but the files that spare accepts (null spares none). keepRoot
	 * leaves dir itself in place, so new content can be written into it.
	 */
	public static void deleteDirectoryRecursively(File dir, FileFilter spare, boolean keepRoot) {
		// listFiles gives null when dir is not a readable directory; then only the root removal
		// below runs.
		File[] children = dir.listFiles();
		if (children != null) {
			for (File child : children) {
				// A spared entry is skipped whole, so a spared directory keeps everything in it.
				if (spare != null && spare.accept(child))
					continue;
				if (child.isDirectory())
					deleteDirectoryRecursively(child, spare, false);
				else
					child.delete();
			}
		}
		// File.delete removes only empty directories, so a dir that still holds a spared file
		// stays even when keepRoot is false.
		if (!keepRoot)
			dir.delete();
	}

	/**
	 * Returns the body of a GET request, or null when it fails.
	 */
	public static String getHttpResult(String url) {
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			// The timeouts are in milliseconds, 12 s to connect and 10 s per read; a timeout
			// surfaces as an IOException and so gives null.
			conn.setConnectTimeout(12000);
			conn.setReadTimeout(10000);
			// Any status other than 200 gives null without reading the body.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK)
				return null;
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			try (InputStream in = conn.getInputStream()) {
				copy(in, body);
			}
			// The whole body is buffered in memory before it is decoded as UTF-8.
			return body.toString("UTF-8");
		} catch (IOException e) {
			System.out.println("IOException: " + e);
			return null;
		}
	}

	private static void copy(InputStream in, OutputStream out) throws IOException {
		byte[] buffer = new byte[4096];
		int read;
		while ((read = in.read(buffer)) != -1)
			out.write(buffer, 0, read);
	}
}
