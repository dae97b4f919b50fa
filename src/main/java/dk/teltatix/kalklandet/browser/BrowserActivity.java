/*
 * Hosts a WebView that shows locally stored HTML content and sends each link followed inside it
 * through handleUrl. From there a link either opens a native screen described by a JSON file next
 * to the page, starts a content update, goes to another app for web or video addresses, or loads a
 * local file. A static stack of HistoryItem entries, shared by every instance in the process,
 * holds the pages to return to; back(), the back button label and onActivityResult all read or pop
 * it. On creation the home page is chosen from downloaded content, with a bundled asset page as
 * fallback. Then a two-second splash runs, followed by an update check if content was found.
 */
package dk.teltatix.kalklandet.browser;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebBackForwardList;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import com.google.android.apps.analytics.easytracking.EasyTracker;
import com.google.android.apps.analytics.easytracking.TrackedActivity;
import com.google.zxing.client.android.CaptureActivity;

import dk.teltatix.kalklandet.Const;
import dk.teltatix.kalklandet.InfographicHelper;
import dk.teltatix.kalklandet.PrefHandler;
import dk.teltatix.kalklandet.R;
import dk.teltatix.kalklandet.ToastHandler;
import dk.teltatix.kalklandet.UpdateHandler;
import dk.teltatix.kalklandet.area.HotAreaVerticalActivity;
import dk.teltatix.kalklandet.area.KlintActivity;
import dk.teltatix.kalklandet.area.ZoneInfographic;
import dk.teltatix.kalklandet.gallery.GalleryActivity;
import dk.teltatix.kalklandet.gallery.TimelineGalleryActivity;
import dk.teltatix.kalklandet.game.DinoGameActivity;
import dk.teltatix.kalklandet.game.FishGameActivity;
import dk.teltatix.kalklandet.game.SabotageGameActivity;
import dk.teltatix.kalklandet.map.MyCustomMapActivity;
import dk.teltatix.kalklandet.video.VideoActivity;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventListener;
import java.util.List;
import java.util.Stack;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public class BrowserActivity extends TrackedActivity {
	/**
	 * Eight characters long; it is stripped from URLs to get file paths and prepended to paths to
	 * get URLs, so both directions must use this exact form.
	 */
	private static final String filePrefix = "file:///";
	/**
	 * Static, so the stack outlives a single activity instance and is shared by all of them; the
	 * top entry is what the back button shows and what back() returns to.
	 */
	private static Stack<HistoryItem> history = new Stack<HistoryItem>();
	/**
	 * Held in a field because SharedPreferences keeps registered listeners only weakly, so a
	 * listener with no other reference could be collected and stop firing.
	 */
	private SharedPreferences.OnSharedPreferenceChangeListener listener;
	/**
	 * Holds at most the last four button letters pressed, used to detect the debug key
	 * combination.
	 */
	private String debugSequence = "";
	/**
	 * False when only the bundled asset page could be shown; the update check after the splash is
	 * skipped in that case.
	 */
	private boolean hasContent;
	
	/**
	 * A back-stack entry pairing the title shown on the back button with the URL or path to return
	 * to.
	 */
	private class HistoryItem {
		private String title, url;
		public HistoryItem(String t, String u) {
			title = t;
			url = u;
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
	  // Only results from screens started with INFOGRAPHIC_REQUEST are handled; each native screen
	  // signals by its result code what the browser should show next.
	  switch(requestCode) {
	  	case Const.INFOGRAPHIC_REQUEST:
		  	switch (resultCode) {
		  		case Const.INFOGRAPHIC_URL_RESULT:
					if(data != null) {
						// The extra is relative to the content base path, so it is expanded into a
						// full file URL before being routed like a tapped link.
						String newUrl = data.getStringExtra("URL");
						// The newUrl address is a relative to the base path
						if(newUrl != null)
							this.handleUrl(filePrefix + PrefHandler.getBasePath(this, true) + newUrl);
					}
			  		break;
		  		case Const.INFOGRAPHIC_POP_BACK_RESULT:
		  			// Remove this from the history
		  			WebView wv = (WebView) findViewById(R.id.webview);
		  			// Pops the entry pushed when the native screen was opened and loads its URL
		  			// directly, skipping any infographic check.
		  			HistoryItem i = history.pop();
		  			wv.loadUrl(i.url);
		  			break;
		  		case Const.INFOGRAPHIC_REGULAR_BACK_RESULT:
		  			// Go back
		  			if(history.size() > 0) {
		  				// Only peeks first, so the entry stays on the stack when no JSON file
		  				// exists beside it and nothing is reloaded.
		  				String backUrl = filePrefix + history.peek().url;
		  				if(this.jsonExists(backUrl))
		  					this.loadInfographicFromFile(filePrefix + history.pop().url, true, false);
		  			}
		  			break;
		  		case Const.INFOGRAPHIC_MAP_URL_RESULT:
					if(data != null) {
						// zxing qrcode
						String newUrl = filePrefix + 
							PrefHandler.getBasePath(this, true) + data.getStringExtra("URL");
						
						String title = data.getStringExtra("MAP_TITLE");
						String url = data.getStringExtra("MAP_URL");
						if(newUrl != null && title != null && url != null) {
							history.push(new HistoryItem(title, url));
							WebView w = (WebView) findViewById(R.id.webview);
							// historyUrl=true makes the back title come from the entry just pushed
							// rather than from the WebView's own history.
							if(this.jsonExists(newUrl))
								this.loadInfographicFromFile(newUrl, false, true);
							else
								w.loadUrl(newUrl);
							
							// Tracked here because this load does not pass through the WebView
							// client's link handler, which tracks the other page views.
							trackPageView(newUrl);
						}
					}
		  			break;
			  	}
		  	break;
	  }
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		
		// Update the version number in the tracker
		EasyTracker.getTracker().setCustomVar(1,
				"db_version", PrefHandler.getInteger(this, "VERSION") + "");
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.browser_layout);
		
		// Hide the back button
		Button backButton = (Button) findViewById(R.id.top_back_button);
		// The back button starts invisible; updateBackButton shows it once a page finishes loading
		// with history present.
		backButton.setVisibility(View.INVISIBLE);
		
		// Create the output files folder
		if(PrefHandler.isStorageExternal(this)) {
			// The external base path is created only when it is missing; the directories are made
			// from the non-external form of the path.
			File f = new File(PrefHandler.getBasePath(this, true));
			if(!f.exists()) {
				System.out.println("directory doesn't exist - creating...");
				new File(PrefHandler.getBasePath(this, false)).mkdirs();
			}
		}
		
		final CustomBrowser webview = (CustomBrowser)findViewById(R.id.webview);
		final Context activity = this;
		
		// The custom client reroutes link clicks, handles load errors and refreshes the back
		// button after each page load.
		WebViewClient client = new MyWebViewClient(this);
		webview.setWebViewClient(client);
	    webview.setWebChromeClient(new WebChromeClient());
	    
	    // Must run after the clients are set so that the first load already goes through them.
	    hasContent = this.loadHomePage();
	    
	    // Listen to file changes
	    listener = new SharedPreferences.OnSharedPreferenceChangeListener() {
			@Override
			public void onSharedPreferenceChanged(SharedPreferences sharedPrefs, String key) {
				// Another part of the app writes CONTENT_CHANGE after new content arrives;
				// CLEAR_HISTORY is set so onPageFinished wipes the WebView history once the new
				// page has loaded, and the previous language page cannot be reached.
				if(key.equals("CONTENT_CHANGE")) {
					// When the content has changed, then load the new language
					// page. If this page doesn't exist, then load the static
					// asset page
					PrefHandler.storeBoolean(activity, "CLEAR_HISTORY", true);
					
					final CustomBrowser webview = (CustomBrowser)findViewById(R.id.webview);
					clearCache();
					
					
					String file = PrefHandler.getBasePath(activity, true) + 
							"content/mobil/side/sprogvalg/index.html";
					File f = new File(file);
					String url = filePrefix + file;
					// Same fallback as at start-up: the downloaded language choice page if it is a
					// regular file, otherwise the bundled asset page.
					if(f.exists() && !f.isDirectory()) {
						webview.loadUrl(url);
					} else {
						loadAssetPage(webview);
					}
				}
			}
	    };
	    
	    // Store the version number in the system preferences.
	    PrefHandler.storeInt(this, "VERSION", UpdateHandler.readVersion(this));
	    
	    PrefHandler.getPrefs(this).registerOnSharedPreferenceChangeListener(listener);
	    
		// Show the splash screen for 2 seconds
		final SplashHandler sh = new SplashHandler();
		sh.addEndedListener(new SplashEndedListener() {
			@Override
			public void splashEnded() {
				// Removing itself inside the callback works because fireSplashEnded iterates over
				// a copy of the listener list.
				sh.removeEndedListener(this);
				
				findViewById(R.id.splash).setVisibility(View.GONE);
				
				// hasContent was set by loadHomePage before the splash started, so the update
				// check only runs when downloaded content exists.
				if(hasContent) {
					// Check if a new Kalklandet content version is available
					final UpdateHandler.CheckAppVersionInfo cavi = new UpdateHandler.CheckAppVersionInfo(activity);
					cavi.addEndedListener(new UpdateHandler.CheckAppVersionInfo.AppCheckEndedListener() {
						@Override
						public void appCheckEnded(int newVersion) {
							// Unregisters first so a second completion cannot prompt the user
							// twice.
							cavi.removeEndedListener(this);
							UpdateHandler.askUserForDBUpgrade(activity, newVersion);
						}
					});
					
					cavi.execute();
				}
			}
		});
		sh.execute();
		
		/*
		 * Clear the Cache of the browser
		 */
	    webview.clearCache(true);
		// numDays 0 puts the cutoff at the current time, so every file and emptied directory in
		// the app cache folder is deleted.
		this.clearCache(0);
	}
	
	/**
	 * Reads the bundled index.html from assets and shows it; used whenever no downloaded page is
	 * usable, or after a repeated load error.
	 */
	private void loadAssetPage(WebView webview) {
		// Load the static index.html page
		clearCache();
		
		try (InputStream indexStream = getAssets().open("index.html");
				BufferedReader br = new BufferedReader(new InputStreamReader(indexStream))) {
			String index = "";
			String line;
		    while((line = br.readLine()) != null) {
		    	// Lines are joined without separators, so the page text is one line; HTML
		    	// tolerates this, but anything relying on line breaks inside the asset would be
		    	// lost.
		    	index += line;
		    }
		    
		    System.out.println("Please load: " + index);
		    
		    webview.reload();
		    webview.refreshDrawableState();
		    webview.invalidate();
			// Uses the asset folder as base URL so relative links and images in the bundled page
			// resolve to files under assets.
			webview.loadDataWithBaseURL("file:///android_asset/", index, "text/html", "UTF-8", null);
			webview.reload();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			// Either failure leaves the WebView as it was and only shows an error toast.
			ToastHandler.showToast(this.getApplicationContext(), R.string.browser_url_error);
		} catch (IOException e) {
			e.printStackTrace();
			ToastHandler.showToast(this.getApplicationContext(), R.string.browser_url_error);
		}
	}
	
	/*
	 * Clear the browser cache
	 */
	protected void clearCache() {
		// Clears the WebView's cache and back/forward list plus the app cache folder; used when
		// content or language changes and after load errors.
		final CustomBrowser webview = (CustomBrowser)findViewById(R.id.webview);
		webview.clearCache(true);
		this.clearCache(0);
		webview.clearHistory();
		webview.refreshDrawableState();
		webview.invalidate();
	}
	
	/**
	 * Walks the directory tree depth first, deleting entries last modified before now minus
	 * numDays days, and returns how many deletions succeeded. For numDays 2 the cutoff is now
	 * minus 172800000 ms. Any exception stops the walk at that point and returns the count so far.
	 */
	static int clearCacheFolder(final File dir, final int numDays) {
	    int deletedFiles = 0;
	    if (dir!= null && dir.isDirectory()) {
	        try {
	            for (File child:dir.listFiles()) {

	                //first delete subdirectories recursively
	                if (child.isDirectory()) {
	                    // Children are emptied before their own delete is attempted, because
	                    // File.delete fails on a directory that still has entries.
	                    deletedFiles += clearCacheFolder(child, numDays);
	                }

	                //then delete the files and subdirectories in this dir
	                //only empty directories can be deleted, so subdirs have been done first
	                if (child.lastModified() < new Date().getTime() - numDays * 86400000L) {
	                    if (child.delete()) {
	                        deletedFiles++;
	                    }
	                }
	            }
	        }
	        catch(Exception e) {
	            System.out.println(String.format("Failed to clean the cache, error %s", e.getMessage()));
	        }
	    }
	    return deletedFiles;
	}

	/*
	* Delete the files older than numDays days from the application cache
	* 0 means all files.
	*/
	private void clearCache(final int numDays) {
	    // Targets only the app-private cache directory; the content folders under the base path
	    // are left alone.
	    clearCacheFolder(getCacheDir(), numDays);
	}
	
	private void updateDebugSequence(String key) {
		debugSequence += key;
		if(debugSequence.length() > 4) {
			// Keeps the last four letters: after "kkmmb" the buffer is "kmmb".
			debugSequence = debugSequence.substring(debugSequence.length() - 4);
		}
		
		// Reached by pressing the top logo button twice and then the menu button twice; this flips
		// IN_DEBUG, toasts its new state, and offers to download content straight away.
		if(debugSequence.equals("kkmm")) {
			final Context activity = this;
		    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
		    
			boolean oldDebug = PrefHandler.getBoolean(this, "IN_DEBUG");
			PrefHandler.storeBoolean(this, "IN_DEBUG", !oldDebug);
			ToastHandler.showToastString(this, 
					oldDebug? "Debug tilstand: Slået fra!":"Debug tilstand: Slået til!");
			
		    alertDialogBuilder.setTitle("Opdater indhold?");
		    alertDialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
		    	  public void onClick(DialogInterface dialog, int id) {
	        		// Download the content
					new UpdateHandler.UpdateDB(activity).execute();
		    	  }
        	});
		    alertDialogBuilder.setNegativeButton("Annuller", null);
		    
		    AlertDialog dialog = alertDialogBuilder.create();
		    dialog.show();
		}
	}
	
	public void buttonClicked(View v) {
		// For GA tracking
		CustomBrowser webview = (CustomBrowser)findViewById(R.id.webview);
		// Reduces the current URL to a short content path for analytics, as trackPageView does; a
		// missing WebView or URL gives an empty label.
		String trackUrl = "";
		if(webview != null)
			trackUrl = webview.getUrl();
		if(trackUrl == null)
			trackUrl = "";
		// String.replace removes every occurrence, not only the leading one that the startsWith
		// check looked at.
		if(trackUrl.startsWith(filePrefix))
			trackUrl = trackUrl.replace(filePrefix, "");
		if(trackUrl.startsWith(PrefHandler.getBasePath(this, false)))
			trackUrl = trackUrl.replace(PrefHandler.getBasePath(this, false), "");
		if(trackUrl.startsWith("/content"))
			trackUrl = trackUrl.replace("/content", "");
		
		// Each top button sends an analytics event labelled with the stripped page path and adds
		// its letter to the debug sequence before acting; the logo and menu buttons both open the
		// menu page.
		switch(v.getId()) {
		case R.id.top_k_button:
			// For GA tracking
			EasyTracker.getTracker().trackEvent(
					"androidBrowser", 
					"Logo", 
					trackUrl, 
					0);
			
			this.updateDebugSequence("k");
			
			this.loadFrontPage();
			break;
		case R.id.top_menuButton:
			// For GA tracking
			EasyTracker.getTracker().trackEvent(
				"androidBrowser", 
				"Menu", 
				trackUrl, 
				0);
			
			this.updateDebugSequence("m");
			
			this.loadFrontPage();
			break;
		case R.id.top_back_button:
			// For GA tracking
			EasyTracker.getTracker().trackEvent(
				"androidBrowser", 
				"Back", 
				trackUrl, 
				0);
			
			this.updateDebugSequence("b");
			
			this.back();
			break;
		}
	}
	
	/**
	 * Opens the downloaded menu page unless it is already shown, and records the page being left
	 * so back() can return to it.
	 */
	private void loadFrontPage() {
		// Load the Kalklandet menu page

		String url = "content/mobil/kalklandet/index.html";
		String file = PrefHandler.getBasePath(this, true) + url;
		File f = new File(file);
		String fileUrl = filePrefix + PrefHandler.getBasePath(this, true) + url;
		
		CustomBrowser webview = (CustomBrowser)findViewById(R.id.webview);
		String currentUrl = webview.getUrl();
		
		// If we are not on kalkladet index page, then load it
		if(!currentUrl.equals(fileUrl)) {
			// When the menu page is not a regular file, loadHomePage picks the best page still
			// available.
			if(f.exists() && !f.isDirectory())
				webview.loadUrl(fileUrl);
			else
				this.loadHomePage();

			// Add the front page to the history
			String title = this.getTitle(currentUrl);
			history.push(new HistoryItem(title, currentUrl));
		}
	}
	
	/**
	 * Chooses the start page: the downloaded language choice page, else the downloaded menu page,
	 * else the bundled asset page. It returns false only in the last case, where no downloaded
	 * content exists.
	 */
	private boolean loadHomePage() {
		boolean loaded = true;
		
		// Load the index page and pick the language
		String url = "content/mobil/side/sprogvalg/index.html";
		String file = PrefHandler.getBasePath(this, true) + url;
		File f = new File(file);
		CustomBrowser webview = (CustomBrowser)findViewById(R.id.webview);
		
		/*
		 * If the sprogvalg page cannot be found, then load the dansk web page
		 */
		if(!f.exists() || f.isDirectory()) {
			f = new File(PrefHandler.getBasePath(this, true) + 
					"content/mobil/kalklandet/index.html");
			url = "content/mobil/kalklandet/index.html";
		}
		
		if(f.exists() && !f.isDirectory()) {
			// Load the local web page
			String path = filePrefix + PrefHandler.getBasePath(this, true) + url;
			// Goes through handleUrl so that a JSON file beside the chosen page opens the native
			// screen instead of the HTML.
			handleUrl(path);
		} else {
			// Load the static index.html page
			this.loadAssetPage(webview);
			
			loaded = false;
		}
		
		return loaded;
	}
	
	/**
	 * Pops one entry and either reopens its infographic or loads its URL; with an empty stack the
	 * activity closes, which is the normal exit from the top level.
	 */
	private void back() {
		WebView wv = (WebView) findViewById(R.id.webview);
				
		if(history.size() > 0) {
			HistoryItem i = history.pop();
			
			if(this.jsonExists(filePrefix + i.url)) {
				// back=true stops a map infographic from pushing a new entry while going back, so
				// the stack keeps shrinking.
				this.loadInfographicFromFile(filePrefix + i.url, true, false);
			} else
				wv.loadUrl(i.url);
		} else {
			// Finish this activity because we are back on the main level of
			// the books.
			finish();
		}
	}
	
	/**
	 * Returns the file's lines joined without line separators, or null if it cannot be opened or
	 * read; callers treat null as unreadable.
	 */
	private String readContent(File f) {
		String content = "";
		String result = null;
		
		try (BufferedReader br = new BufferedReader(new FileReader(f))) {
			String line;
			while((line = br.readLine()) != null) {
				content += line;
	    	}
			// Set only after the whole file was read, so a failure partway through still returns
			// null rather than partial text.
			result = content;
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		return result;
	}
	
	@Override
	public void onBackPressed() {
		// Call the button click back function
		this.back();
	}
	
	/**
	 * Opens the native screen described by the JSON file matching an HTML URL, for example
	 * .../kort/index.html uses .../kort/index.json. back and historyUrl control which history
	 * entry supplies the back title and whether the map case pushes one.
	 */
	private void loadInfographicFromFile(String file, boolean back, boolean historyUrl) {
		String original = file.substring(file.indexOf(filePrefix) + filePrefix.length());
		String url = original.replace(".html", ".json");
		System.out.println("Loading infographic ... " + url);
		File f = new File(url);
		if(!f.exists()) {
			System.out.println("File doesn't exist ...");

			ToastHandler.showToast(this, R.string.browser_page_not_found);
			
			// Load the front page if the file doesn't exist
			this.loadFrontPage();
		} else {
			String json = readContent(f);
			JSONObject obj = InfographicHelper.jsonExtractObjectFromString(json);
			if(obj == null) {
				System.out.println("Invalid json");
				ToastHandler.showToast(this, R.string.json_error);
			} else {
				String type = InfographicHelper.jsonExtractString("type", obj);
				
				if(type == null) {
					System.out.println("Invalid json type");
					ToastHandler.showToast(this, R.string.json_error);
				}  else {
					CustomBrowser webview = (CustomBrowser)findViewById(R.id.webview);
					String title = "";
					
					// When the caller has just pushed an entry, its title is used; otherwise the
					// title is the WebView's current back/forward item.
					if(historyUrl) {
						title = history.peek().title;
					} else {
						// Get the back button name
						WebBackForwardList bflist = webview.copyBackForwardList();
						title = bflist.getItemAtIndex(bflist.getCurrentIndex()).getTitle();
					}
					
					// Every launched screen uses INFOGRAPHIC_REQUEST, so its result comes back
					// through onActivityResult.
					if(type.equals("game")) {
						String instance = InfographicHelper.jsonExtractString("instance", obj);
						if(instance == null) {
							System.out.println("Unrecognized game");
							ToastHandler.showToast(this, R.string.json_error);
						} else if(instance.equals("dino")) {
							// Start the dino game
							Intent intent = new Intent(this, DinoGameActivity.class);
							startActivityForResult(intent, Const.INFOGRAPHIC_REQUEST);
						} else if(instance.equals("fiskeleret")) {
							// Start the fish game 
							Intent intent = new Intent(this, FishGameActivity.class);
							startActivityForResult(intent, Const.INFOGRAPHIC_REQUEST);
						} else if(instance.equals("sabotage")) {
							// Start the sabotage game
							Intent intent = new Intent(this, SabotageGameActivity.class);
							startActivityForResult(intent, Const.INFOGRAPHIC_REQUEST);
						} else {
							System.out.println("Unrecognized game");
						}
					} else if(type.equals("qr")) {
						Intent intent = new Intent(this, CaptureActivity.class);
						// Sets the scan action and QR-only mode on an explicit intent for the
						// bundled capture screen.
						intent.setAction("com.google.zxing.client.android.SCAN");
						intent.putExtra("SCAN_MODE", "QR_CODE");
						intent.putExtra("BACK_TITLE", title);
						
						startActivityForResult(intent, Const.INFOGRAPHIC_REQUEST);
					} else if(type.equals("map")) {
						Intent intent = new Intent(this, MyCustomMapActivity.class);
						// The map title comes from the <title> tag of the HTML file; the map
						// screen sends this title and URL back when it asks for a new page.
						String mapTitle = this.getTitle(original);
						intent.putExtra("MAP_TITLE", mapTitle);
						intent.putExtra("MAP_URL", original);
						intent.putExtra("MAP_JSON_DATA", obj.toString());
						// Going back reuses the title at the top of the stack; a fresh visit
						// instead pushes the current page so the map can return to it.
						if(back)
							intent.putExtra("BACK_TITLE", history.peek().title);
						else if(!back) {
							intent.putExtra("BACK_TITLE", title);
							history.push(new HistoryItem(title, webview.getUrl()));
						}
						
						startActivityForResult(intent, Const.INFOGRAPHIC_REQUEST);
					} else if(type.equals("vertical")) {
						String image = InfographicHelper.jsonExtractString("image", obj);
						JSONArray pointArray = InfographicHelper.jsonExtractArray("points", obj);
						JSONArray stringArray = InfographicHelper.jsonExtractArray("texts", obj);

						// The screen is opened only when both arrays are present; a missing image
						// name still starts it with a null extra.
						if(pointArray != null && stringArray != null) {
							Intent intent = new Intent(this, HotAreaVerticalActivity.class);
							intent.putExtra("SLIDE_IMAGE_NAME", image);
							intent.putStringArrayListExtra("SLIDE_TEXTS_ARRAY", InfographicHelper.convertJSONStringArray(stringArray));
							intent.putIntegerArrayListExtra("SLIDE_INT_ARRAY", InfographicHelper.convertJSONIntArray(pointArray));
							intent.putExtra("BACK_TITLE", title);
							
							startActivityForResult(intent, Const.INFOGRAPHIC_REQUEST);
						}
					} else if(type.equals("video")) {
						String src = InfographicHelper.jsonExtractString("src", obj);
						
						// An empty or missing source gives an error toast instead of starting the
						// video screen.
						if(src != null && src.length() > 0) {
							Intent intent = new Intent(this, VideoActivity.class);
							intent.putExtra("VIDEO_SRC", src);
							intent.putExtra("BACK_TITLE", title);
							
							startActivityForResult(intent, Const.INFOGRAPHIC_REQUEST);
						} else {
							ToastHandler.showToast(this, R.string.infographic_error);
						}
					} else if(type.equals("gallery")) {
						JSONArray images = InfographicHelper.jsonExtractArray("images", obj);
						JSONArray texts = InfographicHelper.jsonExtractArray("texts", obj);
						JSONArray linksArray = InfographicHelper.jsonExtractArray("links", obj);

						// Links are optional here: only images and texts are required, and
						// linksArray may be null when converted.
						if(images != null && texts != null) {
							Intent intent = new Intent(this, GalleryActivity.class);
							intent.putStringArrayListExtra("GALLERY_IMAGES", InfographicHelper.convertJSONStringArray(images));
							intent.putStringArrayListExtra("GALLERY_TEXTS_ARRAY", InfographicHelper.convertJSONStringArray(texts));
							intent.putStringArrayListExtra("GALLERY_LINKS_ARRAY", InfographicHelper.convertJSONStringArray(linksArray));
							intent.putExtra("BACK_TITLE", title);
							
							startActivityForResult(intent, Const.INFOGRAPHIC_REQUEST);
						}
					} else if(type.equals("timeline")) {
						JSONArray images = InfographicHelper.jsonExtractArray("images", obj);
						
						if(images != null) {
							Intent intent = new Intent(this, TimelineGalleryActivity.class);
							intent.putStringArrayListExtra("GALLERY_IMAGES", InfographicHelper.convertJSONStringArray(images));
							intent.putExtra("BACK_TITLE", title);
							
							startActivityForResult(intent, Const.INFOGRAPHIC_REQUEST);
						}
					} else if(type.equals("zone")) {
						String image = InfographicHelper.jsonExtractString("image", obj);
						JSONArray texts = InfographicHelper.jsonExtractArray("texts", obj);
						
						JSONArray xArray = InfographicHelper.jsonExtractArray("xpoints", obj);
						JSONArray yArray = InfographicHelper.jsonExtractArray("ypoints", obj);
						String icon = InfographicHelper.jsonExtractString("icon", obj);
						
						// All five fields are required; a missing one means nothing is opened and
						// no message is shown.
						if(image != null && texts != null && xArray != null && yArray != null && icon != null) {
							Intent intent = new Intent(this, ZoneInfographic.class);
							intent.putExtra("ZONE_IMAGE", image);
							intent.putStringArrayListExtra("ZONE_TEXTS_ARRAY", InfographicHelper.convertJSONStringArray(texts));
							intent.putIntegerArrayListExtra("ZONE_X_ARRAY", InfographicHelper.convertJSONIntArray(xArray));
							intent.putIntegerArrayListExtra("ZONE_Y_ARRAY", InfographicHelper.convertJSONIntArray(yArray));
							intent.putExtra("ZONE_ICON", icon);
							// Landscape is true only when the JSON "landscape" value equals 1.
							intent.putExtra("SLIDE_ORIENTATION", InfographicHelper.jsonExtractInteger("landscape", obj) == 1);
							intent.putExtra("BACK_TITLE", title);
							
							startActivityForResult(intent, Const.INFOGRAPHIC_REQUEST);
						}
					} else if(type.equals("fiskeler")) {
						Intent intent = new Intent(this, KlintActivity.class);
						intent.putExtra("BACK_TITLE", title);
						startActivityForResult(intent, Const.INFOGRAPHIC_REQUEST);
					} else {
						ToastHandler.showToast(this, R.string.json_error);
					}
				}
			}
		}
	}

	private class MyWebViewClient extends WebViewClient {

		private Context context;
		/**
		 * Limits error recovery to one home page reload; reset after any page finishes loading.
		 */
		private boolean hasFoundError = false;
		
		public MyWebViewClient(Context context) {
			super();
			
			this.context = context;
		}

	    @Override
	    public void onPageFinished(WebView view, String url) {
	    	super.onPageFinished(view, url);
	    	
	    	// Clear the history after a language change, so
	    	// you are not able to go to the previous language
	    	// page.
	    	if(PrefHandler.getBoolean(context, "CLEAR_HISTORY")){
	    		// The flag is reset before clearCache so the wipe happens once per content change,
	    		// after the new page has loaded.
	    		PrefHandler.storeBoolean(context, "CLEAR_HISTORY", false);
	    		
				clearCache();
	    	}
	    	
	    	// Update the back button
	    	updateBackButton();
	    	
	    	// After a successfull loading, then reset
	    	// the error message.
	    	hasFoundError = false;
	    }
		
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Returning true below means the WebView never loads a link itself; handleUrl decides
			// what happens to each one.
			System.out.println("Url: " + url);
			
			// For GA
			trackPageView(url);
			
			// If the url points to a json folder, then, handle the json
			// otherwise just load the url normally.
			handleUrl(url);
			
			return true;
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			System.out.println("Webview error: " + errorCode + ", " + description + " on: " + failingUrl);
			
			// Clear the cache, so you don't hit the same error over and over
			clearCache();
			
			// Load the index page again
			if(!hasFoundError) {
				loadHomePage();
				ToastHandler.showToast(context, R.string.browser_error);
				hasFoundError = true;
			} else {
				// If loading the local page didn't work, then load
				// the static screen
				loadAssetPage(view);
			}
		}
	}
	
	private void handleUrl(String url) {
		if(this.jsonExists(url)) {
			this.loadInfographicFromFile(url, false, false);
		}
		// Check if the url is a OTA update version check, then, 
		// start the checking process
		else if(url.equals("http://test/")) {
			if(!InfographicHelper.isOnline(this))
				ToastHandler.showToast(this, R.string.browser_offline);
			else
				(new UpdateHandler.UpdateDB(this)).execute();
		}
		// Load web pages with a web browser
		else if(url.contains("http://") || url.contains("https://")) {
			// Start an external web browser
			Intent viewIntent = new Intent( "android.intent.action.VIEW" );
			// Decode the url
			String decoded = URLDecoder.decode(url);
			// Cut away anything in front of the web address
			if(url.contains("https://"))
				viewIntent.setData(Uri.parse( decoded.substring( decoded.indexOf("https://") ) ));
			else
				viewIntent.setData(Uri.parse( decoded.substring( decoded.indexOf("http://") ) ));
			List<ResolveInfo> infos = getPackageManager().queryIntentActivities(viewIntent, 0);    
			// Checking for a handler first gives a toast instead of a crash when no app can open
			// the link; the catch covers the same case if it happens during launch.
			if(infos.size() == 0) {
				ToastHandler.showToast(this, R.string.browser_unknown_url);
			} else {
			    try {
					startActivity( viewIntent );
			    } catch (ActivityNotFoundException exception) {
					ToastHandler.showToast(this, R.string.browser_unknown_url);
			    }
			}
		// Youtube video
		} else if(url.contains("youtube:")) {
			Intent viewIntent = new Intent( "android.intent.action.VIEW" );
			viewIntent.setData(Uri.parse( "vnd.youtube://" + url.split(":")[1] ) );
			startActivity( viewIntent );
		} else if(!url.equals("about:blank")) {
			String file = url.substring(url.indexOf(filePrefix) + filePrefix.length());
			System.out.println(file);
			File f = new File(file);
			if(f.exists()) {
				WebView wv = (WebView) findViewById(R.id.webview);
				System.out.println(wv.getTitle() + ", url: " + wv.getUrl());
				String title = wv.getTitle();
				String urls = wv.getUrl();
				// The current page is pushed only when both its title and URL are known, so the
				// start page with nothing loaded adds no entry.
				if(title != null && urls != null)
					history.push(new HistoryItem(wv.getTitle(), wv.getUrl()));
				wv.loadUrl(url);
			} else {
				ToastHandler.showToast(this.getApplicationContext(), R.string.browser_url_error);
				// A missing local file shows an error toast and falls back to the home page.
				this.loadHomePage();
			}
		}
	}
	
	/**
	 * Returns the text of the last <title> tag in a local HTML file after collapsing whitespace.
	 * It returns "Tilbage" if the file cannot be read and an empty string if there is no title
	 * tag.
	 */
	private String getTitle(String url) {
		String realUrl = url;
		if(url.startsWith(filePrefix))
			realUrl = realUrl.substring(realUrl.indexOf(filePrefix) + filePrefix.length());
		System.out.println("Title of: " + realUrl);
		String content = this.readContent(new File(realUrl));
		String title = "";
		
		if(content == null) {
			title = "Tilbage";
		} else {
			// Collapsing whitespace lets titles that span lines match, since the pattern's dot
			// does not cross line breaks.
			content = content.replaceAll("\\s+", " ");	// Remove white spaces
			Pattern pattern = Pattern.compile("<title>(.*?)</title>");
			Matcher matcher = pattern.matcher(content);
			System.out.println("Title:");
			while (matcher.find()) {
			    System.out.println(matcher.group(1));
			    title = matcher.group(1);
			}
		}
		
		return title;
	}
	
	private boolean jsonExists(String url) {
		boolean found = false;
		
		if(url != null) {
			String file = url.substring(url.indexOf(filePrefix) + filePrefix.length()).replace(".html", ".json");
			File f = new File(file);
			if(f.exists())
				found = true;
		}
		
		return found;
	}
	
	private void updateBackButton() {
		String title = "";
		Button backButton = (Button) findViewById(R.id.top_back_button);
		// With no history the button is hidden and labelled "Tilbage".
		if(history.size() <= 0) {
			title = "Tilbage";
			backButton.setVisibility(View.INVISIBLE);
		} else {
			backButton.setVisibility(View.VISIBLE);
			title = history.peek().title;
			// Error pages and the welcome page are never offered as back targets, so the button
			// stays hidden while one of them is on top.
			if(title.equals("Web page not available") ||
					title.equals("Websiden er ikke tilgængelig") ||
					title.equals("Velkommen til Kalklandet app'en"))
				backButton.setVisibility(View.INVISIBLE);
		}
		
		backButton.setText(title);
		
		View menuBar = findViewById(R.id.menuBar);
		menuBar.invalidate();
		}
	
	/**
	 * Sends a page view with the file prefix, base path and "/content" removed, matching the
	 * labels used by buttonClicked.
	 */
	private void trackPageView(String url) {
		String trackUrl = url;
		if(trackUrl.startsWith(filePrefix))
			trackUrl = trackUrl.replace(filePrefix, "");
		if(trackUrl.startsWith(PrefHandler.getBasePath(this, false)))
			trackUrl = trackUrl.replace(PrefHandler.getBasePath(this, false), "");
		if(trackUrl.startsWith("/content"))
			trackUrl = trackUrl.replace("/content", "");
		
		EasyTracker.getTracker().trackPageView(trackUrl);
	}
	
	public interface SplashEndedListener extends EventListener {
		public void splashEnded();
	}
	
	/**
	 * Waits two seconds off the UI thread, then notifies listeners on the UI thread from
	 * onPostExecute, where views may be changed.
	 */
	private class SplashHandler extends AsyncTask<Boolean, Void, Void> {
		private List<SplashEndedListener> listeners = new ArrayList<SplashEndedListener>();
		
		public void addEndedListener(SplashEndedListener listener) {
			listeners.add(listener);
		}
		
		public void removeEndedListener(SplashEndedListener listener) {
			listeners.remove(listener);
		}
		
	    private void fireSplashEnded() {
	        // Iterates over a copy so listeners can remove themselves during the callback without
	        // breaking the loop.
	        for(SplashEndedListener listener : new ArrayList<SplashEndedListener>(listeners)) {
	        	listener.splashEnded();
	        }
	    }
	    
		@Override
		protected void onPostExecute(Void result) {
			this.fireSplashEnded();
		}
		
	    @Override
		protected Void doInBackground(Boolean... params) {
			try {
				// An interrupted sleep ends the wait early, and the listeners are still notified.
				Thread.sleep(2000);
			} catch (InterruptedException e) {}
			return null;
	    }
	}
}
