/*
 * Tests the content download and update through the running browser against a local HTTP server on
 * port 8765. The cases are a first download from the bundled page, an update offered from version
 * 1 to 2, no network, too little space, and archives that cannot be unpacked. ContentServer serves
 * src/test/resources/content, while the last test serves bytes of its own. stopServer frees the
 * port after each test so that the next test can bind to it.
 */
package dk.teltatix.kalklandet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import contentserver.ContentServer;

@RunWith(RobolectricTestRunner.class)
public class UpdateTest extends AppTestBase {
	private HttpServer server;

	@After
	public void stopServer() {
		if (server != null)
			server.stop(0);
	}

	private void serveContent() throws IOException {
		server = ContentServer.start(8765, new File("src/test/resources/content"), "1");
	}

	@Test
	public void downloadLinkOnBundledPageFetchesContent() throws IOException {
		serveContent();
		registerFreeSpace();
		browser = startBrowser();

		tap(Const.DOWNLOAD_DUMMY_URL);
		// The wait ends once the WebView loads a URL.
		waitFor(() -> shown() != null);

		assertEquals("file:///" + basePath() + Const.HOME_URL, shown());
		// Version 2 comes from the served content.
		assertEquals(2, UpdateHandler.readVersion(browser));
		// The downloaded zip must be gone once it has been unpacked.
		assertFalse(new File(basePath() + PrefHandler.getCurrentZipName(browser)).exists());
	}

	@Test
	public void newerServerVersionIsOfferedAndInstalled() throws IOException {
		File page = new File(basePath() + Const.HOME_URL);
		page.getParentFile().mkdirs();
		// Version 1 content already on disk makes the served version 2 an update, which the app
		// offers at startup.
		Files.write(page.toPath(), "<html><title>Gammel</title></html>".getBytes());
		Files.write(new File(basePath() + "version.txt").toPath(), "1".getBytes());
		serveContent();
		registerFreeSpace();

		browser = startBrowser();
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(browser.getString(R.string.update_query), shadowOf(dialog).getMessage().toString());

		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Install sets both the new version and the CONTENT_CHANGE flag, so the test waits for
		// both.
		waitFor(() -> UpdateHandler.readVersion(browser) == 2 && PrefHandler.getBoolean(browser, Const.CONTENT_CHANGE));
		assertTrue(new String(Files.readAllBytes(page.toPath())).contains("Vælg sprog"));
	}

	@Test
	public void offlineDownloadGivesToast() {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network the app toasts browser_offline.
		shadowOf(cm).setActiveNetworkInfo(null);
		browser = startBrowser();

		tap(Const.DOWNLOAD_DUMMY_URL);
		waitFor(() -> ShadowToast.getLatestToast() != null);
		assertEquals(browser.getString(R.string.browser_offline), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void tooLittleSpaceGivesToastAndSwitchesStorage() throws IOException {
		// registerFreeSpace is not called here, so no free space is registered for the download.
		serveContent();
		browser = startBrowser();

		tap(Const.DOWNLOAD_DUMMY_URL);
		waitFor(() -> ShadowToast.getLatestToast() != null);
		assertEquals(browser.getString(R.string.unavailable_space), ShadowToast.getTextOfLatestToast());
		assertFalse(PrefHandler.isStorageExternal(browser));
	}

	/** A zip whose first entry's data is damaged (a block of the reserved type); the rest is sound. */
	private static byte[] zipWithDamagedEntry() throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
			zip.putNextEntry(new ZipEntry(Const.HOME_URL));
			zip.write("<html><title>Vælg sprog</title></html>".getBytes());
			zip.putNextEntry(new ZipEntry("version.txt"));
			zip.write("2".getBytes());
		}
		byte[] body = bytes.toByteArray();
		// the entry's data follows its 30-byte local header, its name and its extra field
		body[30 + Const.HOME_URL.length() + (body[28] & 0xff | (body[29] & 0xff) << 8)] = 0x07;
		return body;
	}

	@Test
	public void brokenZipOrDamagedEntryGivesUnzipError() throws IOException {
		byte[][] zips = { "no zip here".getBytes(), zipWithDamagedEntry() };
		// A one-element array, so the handler lambda can read the index that the loop advances.
		int[] served = { 0 };
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 8765), 0);
		server.createContext("/content.zip", exchange -> {
			byte[] body = zips[served[0]];
			// Status 200 with the exact length, so the app sees a complete response.
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		registerFreeSpace();
		browser = startBrowser();

		for (; served[0] < zips.length; served[0]++) {
			// Reset so that the wait sees this round's toast and not the previous one.
			ShadowToast.reset();
			tap(Const.DOWNLOAD_DUMMY_URL);
			waitFor(() -> ShadowToast.getLatestToast() != null);
			// Both a body that is not a zip and a zip with a damaged entry must give unzip_error.
			assertEquals(browser.getString(R.string.unzip_error), ShadowToast.getTextOfLatestToast());
		}
	}
}
