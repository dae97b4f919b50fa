/*
 * Runs the content-database update in a fixed chain of steps. askUserForDBUpgrade compares a
 * server version with the number stored in version.txt and, after the user confirms while online,
 * starts UpdateDB. UpdateDB clears the local content directory and then starts DownloadDB.
 * DownloadDB checks free space, writes the zip and hands it to UnzipContent, which extracts it and
 * deletes it. Each failing or finishing step flips the CONTENT_CHANGE preference, and
 * ProgressDialogs created in onPreExecute show progress on the UI thread. CheckAppVersionInfo
 * separately fetches the server's version JSON and reports the database version to listeners.
 */
package dk.teltatix.kalklandet;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.StatFs;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.EventListener;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

import org.json.JSONObject;

public class UpdateHandler {

	/** 
	 * Reads in the version of the current DB if it exists. Else 0 is returned.
	 * @return The currently installed version of the content in the DB.
	 */
	public static int readVersion(Context context){
		// Any failure (missing file, read error, non-numeric text) leaves 0, so absent content
		// counts as version 0. All lines are joined before parsing, so "12" followed by a newline
		// parses as 12, while an empty file throws NumberFormatException and yields 0.
		int version = 0;

		File vInfo = new File(PrefHandler.getBasePath(context, true) + "version.txt");
		if (!vInfo.exists()) System.out.println("Version file doesn't exist ...");
		else {
			String strVersion = "";
			try (BufferedReader br = new BufferedReader(new FileReader(vInfo))) {
				String line;
				while ((line = br.readLine()) != null)   strVersion += line;
				version = Integer.parseInt(strVersion);
			} 
			catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch(NumberFormatException e){
				e.printStackTrace();
			}
		}
		return version;
	}

	public static void askUserForDBUpgrade(final Context context, long updateVersion){
		System.out.println("Newest version: " + updateVersion + " old version: " + UpdateHandler.readVersion(context));
		// Only a strictly larger server version opens the dialog; an equal or older version does
		// nothing.
		if (updateVersion > UpdateHandler.readVersion(context)){
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setMessage( context.getString(R.string.update_query) )
			.setTitle( context.getString(R.string.update_available) )
			.setPositiveButton("OK", new DialogInterface.OnClickListener() {			
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Offline, nothing is deleted and only a toast is shown; online, the chain
					// starts with UpdateDB, which clears content before downloading.
					if (InfographicHelper.isOnline(context)) new UpdateHandler.UpdateDB(context).execute();
					else ToastHandler.showToast(context, R.string.browser_offline);
				}
			}).setNegativeButton("Annuller", null).create().show();
		}
	}

	/**
	 * AsyncTask which downloads the newest available content database from the internet.
	 *
	 */
	public static class DownloadDB extends AsyncTask<Long, Integer, Boolean> {
		private Context context;
		ProgressDialog pd;
		private File zipFile;
		/**
		 * Cleared on the first progress update so the dialog title switches once from the
		 * size-calculation title to the download title.
		 */
		private boolean firstProgress = true;
		/**
		 * Set by doInBackground when the size check fails, so onPostExecute can show the space
		 * toast instead of the generic download error.
		 */
		private boolean spaceUnavailable = false;

		/**
		 * Runs instead of onPostExecute after cancellation, so it deletes the zip named by
		 * getCurrentZipName under getBasePath(context, true) and flips CONTENT_CHANGE as the
		 * failure branch would.
		 */
		@Override
		protected void onCancelled () {
			// remove the downloaded zip file
			String filePath = PrefHandler.getCurrentZipName(context);
			String totalPath = PrefHandler.getBasePath(context, true)+filePath;
			File f = new File(totalPath);
			f.delete();
			
			// Toggle the content change flag
			boolean oldVal = PrefHandler.getBoolean(context, "CONTENT_CHANGE");
			// The flag is inverted rather than set, so every aborted or finished update changes
			// its stored value, whatever it was before.
			PrefHandler.storeBoolean(context, "CONTENT_CHANGE", (oldVal) ? false : true);
		}

		public DownloadDB(Context context){
			this.context = context;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			pd.dismiss();
			// start unzip
			if (result){
				// On success the downloaded File goes straight to UnzipContent, which performs the
				// final flag flip itself.
				new UnzipContent(context).execute(zipFile);
			}				
			else {				
				// space was the issue
				if (spaceUnavailable) ToastHandler.showToast(context, R.string.unavailable_space);
				// some other issue
				else ToastHandler.showToast(context, R.string.download_error);
				// Toggle the content change flag
				boolean oldVal = PrefHandler.getBoolean(context, "CONTENT_CHANGE");
				PrefHandler.storeBoolean(context, "CONTENT_CHANGE", (oldVal) ? false : true);
			}
		}

		@Override
		protected void onPreExecute() {
			pd = new ProgressDialog(context);
			pd.setCancelable(false);
			pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			pd.setTitle( context.getString(R.string.browser_calculating_size));
			pd.show();
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			if (!this.isCancelled()){
				if (firstProgress){
					firstProgress = false;
					pd.setTitle( context.getString(R.string.browser_update_content) );
				}
				// values[0] is the kilo-units received (bytes / 1000) and values[1] the total in
				// the same units, so the bar counts kilo-units rather than percent.
				pd.setMax(values[1]);
				pd.setProgress(values[0]);
				if (!pd.isShowing()) pd.show();
			}
		}

		@Override
		protected Boolean doInBackground(Long... params) {
			boolean error = false;
			// The URL is the getDebugMode string followed by the url_zip resource, over plain
			// HTTP.
			String url = "http://"+PrefHandler.getDebugMode(context)+context.getString(R.string.url_zip);
			String filePath = PrefHandler.getCurrentZipName(context);
			// The zip is written under getBasePath(context, false), and this same File is later
			// passed to UnzipContent.
			zipFile = new File(PrefHandler.getBasePath(context, false), filePath);

			try {
				URL connectURL = new URL(url);
				HttpURLConnection conn = (HttpURLConnection) connectURL.openConnection();
				conn.setDoInput(true);
				conn.setConnectTimeout(12000 /*milliseconds*/);
				conn.setReadTimeout(10000 /* milliseconds */); 

				conn.connect();
				try (InputStream input = conn.getInputStream()) {
					// Content length is turned into kilo-units, and twice that divided by 1000 is
					// compared with the free megabytes. Example: 300,000,000 bytes gives size
					// 300000, so 600 is needed, and with 500 free the download is refused before
					// anything is written.
					int size = Math.round(conn.getContentLength() / 1000f);
					
					// See if the size exceeds 50% of the available storage
					if ( ( ( 2 * size ) / 1000f ) > UpdateHandler.getAvailableSpace(context, PrefHandler.isStorageExternal(context))){
						// switch to the other mode
						PrefHandler.setStorageMode(context, (!PrefHandler.isStorageExternal(context)));
						// The storage preference has already been flipped to the other location,
						// so a later attempt targets that storage.
						spaceUnavailable = true;
						System.out.println("Not enough space available!");
						return false;
					}
					
					// Reads 4096-byte chunks until end of stream or cancellation; a cancelled loop
					// exits early and the final return then reports false.
					try (FileOutputStream fOut = new FileOutputStream(zipFile)) {
						byte[] buffer = new byte[4096]; 
						float count = 0;
						int percent = 0;
						while(!this.isCancelled()){
							int bytesRead = input.read(buffer);
							if (bytesRead == -1) break;
							fOut.write(buffer, 0, bytesRead);
							count += bytesRead / 1000f;
							// Only publish progress is percent has changed
							int tempPercent = Math.round((count*100f) / size);
							// Progress is sent only when the rounded percentage rises. With size
							// 5000, the first chunk gives count 4.096 and percent round(0.08) = 0,
							// so nothing is published until about 50 kilo-units (1%).
							if (tempPercent <= percent) continue;
							percent = tempPercent;
							publishProgress(Math.round(count), size);
						}
						fOut.flush();
					}
				}
			} catch (IOException e) {
				System.out.println("IOException:" + e);
				error = true;
			}
			// True only if no IOException was thrown, the task was not cancelled and the file
			// exists.
			return (!error && !this.isCancelled() && zipFile != null && zipFile.exists()) ? true : false;
		}
	}

	/**
	 * Unzips the given file asynchronously.
	 *
	 */
	private static class UnzipContent extends AsyncTask<File, Integer, Boolean>{
		/**
		 * Created and shown in onPreExecute, then updated per entry and dismissed in
		 * onPostExecute.
		 */
		private ProgressDialog pd;
		private Context context;

		@Override
		protected void onProgressUpdate(Integer... values) {
			pd.setMax(values[1]);
			pd.setProgress(values[0]);
			if (!pd.isShowing()) pd.show();
		}

		public UnzipContent(Context context){
			this.context = context;
		}

		@Override
		protected Boolean doInBackground(File... params) {
			System.out.println("Unzipping content!");

			// See if the file exists
			File zipFile = params[0];
			// A missing file returns false, which onPostExecute turns into the unzip error toast.
			if (!zipFile.exists()){
				System.out.println("File does not exist!");
				return false;
			}

			// Find the local content path
			String outputDir = PrefHandler.getBasePath(context, false);
			long startTime = System.currentTimeMillis();

			try (ZipFile zipfile = new ZipFile(zipFile)) {
				// size is the entry count, so progress counts extracted entries, not bytes.
				int size = zipfile.size();
				int count = 0;
				for (Enumeration<? extends ZipEntry> e = zipfile.entries(); e.hasMoreElements();) {
					ZipEntry entry = e.nextElement();
					try {
						// The first failing entry aborts extraction with false, leaving earlier
						// entries on disk and keeping the zip.
						ZipInteractor.unzipEntry(zipfile, entry, outputDir);
					} catch (IOException e1) {
						System.out.println("Single file did not succeed: " + e1);
						e1.printStackTrace();
						return false;
					}
					count++;
					publishProgress(count, size);
				}

				// All done here ...
			} catch (ZipException e) {
				System.out.println("Error while extracting file " + zipFile);
				e.printStackTrace();
				return false;
			} catch (IOException e) {
				System.out.println("Error while extracting file " + zipFile);
				e.printStackTrace();
				return false;
			}
			// The zip is deleted only after every entry was extracted; all failure paths return
			// before this point.
			System.out.println("Successfully extracted: " + zipFile + " in: " + (System.currentTimeMillis()-startTime) + " ms.");

			// Remove the zip file
			zipFile.delete();

			return true;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// Runs after success or failure: the toast appears only on failure, but CONTENT_CHANGE
			// is flipped either way.
			if (!result) ToastHandler.showToast(context, R.string.unzip_error);
			// Toggle the content change flag
			boolean oldVal = PrefHandler.getBoolean(context, "CONTENT_CHANGE");
			PrefHandler.storeBoolean(context, "CONTENT_CHANGE", (oldVal) ? false : true);
			if (pd != null && pd.isShowing()) pd.dismiss();
		}

		@Override
		protected void onPreExecute() {
			pd = new ProgressDialog(context);
			pd.setCancelable(false);
			pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			pd.setTitle( context.getString(R.string.unzip_title));
			pd.setMessage( context.getString(R.string.unzip_message));

			pd.show();
		}	
	}

	/**
	 * Deletes the local content directory in the background and starts DownloadDB from
	 * onPostExecute, so the download begins only after the deletion finished.
	 */
	public static class UpdateDB extends AsyncTask<Long, Void, Void> {
		private Context context;
		private ProgressDialog pd;

		public UpdateDB(Context context){
			this.context = context;
		}

		@Override
		protected void onPostExecute(Void result) {
			// Dialog errors are swallowed here and in onPreExecute so the download still starts.
			try{
				pd.dismiss();
			}catch(Exception e){}			
			// start downloading the new stuff!
			new UpdateHandler.DownloadDB(context).execute();
		}

		@Override
		protected void onPreExecute() {
			try{
				pd = ProgressDialog.show(context, null, "Klargør databasen ...");
			}catch(Exception e){}
		}

		@Override
		protected Void doInBackground(Long... params) {
			// get rid of everything before new version
			ZipInteractor.deleteDirectoryRecursively(new File(PrefHandler.getBasePath(context, false)), null, true);
			return null;
		}

	}

	/**
	 * dbV stays 0 when the request returns null, either JSON field is absent or the number does
	 * not parse; listeners are then told version 0.
	 */
	public static class CheckAppVersionInfo extends AsyncTask<Void, Void, Void>{

		static public interface AppCheckEndedListener extends EventListener{
			void appCheckEnded(int version);
		}

		private List<AppCheckEndedListener> listeners = new ArrayList<AppCheckEndedListener>();
		private Context context;
		private long dbV;		

		public CheckAppVersionInfo(Context context){
			this.context = context;
		}

		public void addEndedListener(AppCheckEndedListener listener){
			listeners.add(listener);
		}

		public void removeEndedListener(AppCheckEndedListener listener){
			listeners.remove(listener);
		}

		private void fireCheckAppVersion(int v){
			// Iterates over a copy so a listener can remove itself inside its callback without a
			// ConcurrentModificationException.
			for (AppCheckEndedListener acel : new ArrayList<AppCheckEndedListener>(listeners)) acel.appCheckEnded(v);
		}

		@Override
		protected void onPostExecute(Void result) {
			// Runs on the UI thread after doInBackground; the long is narrowed to int for
			// listeners.
			fireCheckAppVersion((int)dbV);
		}

		@Override
		protected Void doInBackground(Void... params) {
			String url = "http://"+ PrefHandler.getDebugMode(context) 
					+ context.getString(R.string.url_db_version);

			String response = ZipInteractor.getHttpResult(url);

			// extract the version numbers from the json string
			if (response != null){

				// Version information from the server
				JSONObject jsonObj = InfographicHelper.jsonExtractObjectFromString(response);
				String appversion = InfographicHelper.jsonExtractString("version_app", jsonObj);
				String dbVersion = InfographicHelper.jsonExtractString("version_db", jsonObj);

				// Both fields must be present, although only the database version is kept.
				if (appversion == null) return null;
				if (dbVersion == null) return null;
				try{
					dbV = Long.parseLong(dbVersion);
				}catch(NumberFormatException e){
					System.out.println("Error parsing version number");
				}
			}
			return null;
		}	
	}

	/**
	 * Return the available space on device.
	 * @return the amount of storage in megabytes.
	 */
	public static long getAvailableSpace(Context context, boolean external) {
		StatFs stat;

		// check external or internal
		if (external) stat = new StatFs(Environment.getExternalStorageDirectory().getPath()); 
		else stat = new StatFs(context.getFilesDir().getPath());

		// Both factors are cast to long before multiplying so large volumes do not overflow int;
		// dividing by 1048576 gives whole mebibytes. Example: 4096-byte blocks × 250000 free =
		// 1,024,000,000 bytes, giving 976.
		long megAvailable = ( (long) stat.getBlockSize() *  (long)stat.getAvailableBlocks() ) / 1048576;
		return megAvailable;
	}

}
