/*
 * Shared constants for the app: activity result codes, keys for intent extras and stored
 * preferences, relative content paths, game settings and timeouts, and the audio file names and
 * folders of three games. Nothing here holds state. Among the shown code, InfographicHelper reads
 * the result codes, URL and HOME_URL, and PrefHandler reads CURRENT_ZIP_NAME and ZIP_NAME, so
 * changing a value here changes what those helpers write and read.
 */
package dk.teltatix.kalklandet;

public class Const {
    
    public static final int INFOGRAPHIC_REQUEST = 0;
    /**
     * Every finishInfographic variant that returns a page sends this code together with a URL
     * extra. Callers that switch on the result code rely on it being different from the two back
     * codes below.
     */
    public static final int INFOGRAPHIC_URL_RESULT = 1;
    public static final int INFOGRAPHIC_POP_BACK_RESULT = 10;
    /**
     * infographicBackButton sends this code with an empty Intent, so a caller receiving it must
     * not expect a URL extra.
     */
    public static final int INFOGRAPHIC_REGULAR_BACK_RESULT = 11;
    public static final int INFOGRAPHIC_MAP_URL_RESULT = 12;
    
    /**
     * Extra key under which the target page path travels back from an infographic screen.
     */
    public static final String URL = "URL";
    public static final String VIDEO_SRC = "VIDEO_SRC";
    public static final String SLIDE_IMAGE_NAME = "SLIDE_IMAGE_NAME";
    public static final String SLIDE_INT_ARRAY = "SLIDE_INT_ARRAY";
    public static final String SLIDE_TEXTS_ARRAY = "SLIDE_TEXTS_ARRAY";
    public static final String GALLERY_TEXTS_ARRAY = "GALLERY_TEXTS_ARRAY";
    public static final String GALLERY_IMAGES = "GALLERY_IMAGES";
    public static final String GALLERY_LINKS_ARRAY = "GALLERY_LINKS_ARRAY";
    public static final String GALLERY_TITLES_ARRAY = "GALLERY_TITLES_ARRAY";
    public static final String ZONE_X_ARRAY = "ZONE_X_ARRAY";
    public static final String ZONE_Y_ARRAY = "ZONE_Y_ARRAY";
    public static final String ZONE_TEXTS_ARRAY = "ZONE_TEXTS_ARRAY";
    public static final String ZONE_IMAGE = "ZONE_IMAGE";
    public static final String ZONE_ICON = "ZONE_ICON";
    public static final String MAP_URL = "MAP_URL";
    public static final String MAP_TITLE = "MAP_TITLE";
    public static final String KLINT_LOCATION = "KLINT_LOCATION";
    public static final String BACK_TITLE = "BACK_TITLE";
    public static final String ZOOM_LEVEL = "ZOOM_LEVEL";
    public static final String MAP_JSON_DATA = "MAP_JSON_DATA";
    public static final String QUESTION_ID = "QUESTION_ID";
    /**
     * The key string is "SLIDE_ORIENTATION", not the constant's own name, so code on both sides of
     * an intent must use this constant rather than typing the name.
     */
    public static final String SLIDE_ORIENTATION_LANDSCAPE = "SLIDE_ORIENTATION";
    
    /**
     * This string equals the literal key that PrefHandler.setStorageMode and isStorageExternal
     * use, so both refer to the same stored flag.
     */
    public static final String STORAGE_EXTERNAL = "STORAGE_EXTERNAL";
    public static final String IN_DEBUG = "IN_DEBUG";
    public static final String CLEAR_HISTORY = "CLEAR_HISTORY";
    
    public static final String HAS_LAUNCHED_BEFORE = "HAS_LAUNCHED_BEFORE";
    /**
     * Preference key read by PrefHandler.getCurrentZipName; when nothing is stored there, ZIP_NAME
     * is returned instead.
     */
    public static final String CURRENT_ZIP_NAME = "CURRENT_ZIP_NAME";
    public static final String VERSION = "VERSION";
    
    public static final String CONTENT_CHANGE = "CONTENT_CHANGE";
    /**
     * PrefHandler.getLong returns -1 for a missing key, not this value, so a version that was
     * never stored reads as -1 and not as 0.
     */
    public static final long VERSION_ORIGINAL = 0l;
    
    public static final String INV_1 = "INV_1";
    public static final String INV_2 = "INV_2";
    public static final String INV_3 = "INV_3";
    
    // URLS
    public static final String HOME_URL = "content/mobil/side/sprogvalg/index.html";
    /**
     * Both paths are relative, with no leading slash. HOME_URL is the path that
     * InfographicHelper.finishInfographicToHome sends back.
     */
    public static final String FRONTPAGE_URL = "content/mobil/kalklandet/index.html";
    
    // =========== GAME SETTINGS ===========
    public static final int MAX_MOVE_DIST = 5;
    public static final long LOCATION_FIX_THRESHOLD = 5000l;
    
    /**
     * The leading 1000l forces long arithmetic: 1000 × 60 × 2 = 120000, four times
     * GAME_SABOTAGE_POI_TIMEOUT.
     */
    public static final long GAME_FISH_POI_TIMEOUT = 1000l * 60 * 2; 
    
    public static final float GAME_MIN_DIST = 0.005f;
    
    /** Game Types  */
    public static final int GAME_START_TYPE = 0;
    /**
     * The four type codes are the distinct values 0 to 3, so code comparing types must use these
     * constants and not new numbers.
     */
    public static final int GAME_END_TYPE = 1;
    public static final int GAME_POI_TYPE = 2;
    public static final int GAME_LEVEL_TYPE = 3;
    
    // =========== AudioFiles ===========
    public static final String GAME_FISH_SOUND_URL = "plus/game/fiskeler/";
    
    /**
     * The folder constant above ends with "/", so a file name from this group can be appended to
     * it directly. Each name differs only in its suffix after the "JPF_" prefix.
     */
    public static final String GAME_FISH_OPEN = "JPF_open.m4a";
    public static final String GAME_FISH_INTRO_MAP = "JPF_introKort.m4a";
    public static final String GAME_FISH_ON_MAP = "JPF_fiskelerOnMap.m4a";
    public static final String GAME_FISH_FISKELER_OPEN = "JPF_fiskelerOpen.m4a";
    public static final String GAME_FISH_NO_FOSSIL = "JPF_intetFossil.m4a";
    public static final String GAME_FISH_FOSSIL = "JPF_fossil.m4a";
    public static final String GAME_FISH_DROPPED_FOSSIL = "JPF_tabtFossil.m4a";
    
    public static final String GAME_FISH_INVESTIGATE1 = "JPF_investigateRock1.m4a";
    public static final String GAME_FISH_INVESTIGATE2 = "JPF_investigateRock2.m4a";
    public static final String GAME_FISH_CLICK = "JPF_clickButton.m4a";
    
    public static final String GAME_FISH_START_POINT = "JPF_startpunkt.m4a";
    
    public static final String GAME_FISH_END = "JPF_slut.m4a";
    
    // Dino
    public static final String GAME_DINO_SOUND_URL = "plus/game/dino/";
    
    /**
     * Dino sounds share the "DD_" prefix and the GAME_DINO_SOUND_URL folder. GAME_DINO_FINISH_URL
     * is a content path, not a sound.
     */
    public static final String GAME_DINO_BUTTON = "DD_clickButton.m4a";
    public static final String GAME_DINO_FAIL = "DD_fail.m4a";
    public static final String GAME_DINO_FINISH_URL = "content/index.html";
    public static final String GAME_DINO_INTRO_MAP = "DD_introKort.m4a";
    public static final String GAME_DINO_MUSIC = "DD_musik.m4a";
    public static final String GAME_DINO_QUESTION = "DD_question.m4a";
    public static final String GAME_DINO_SLIDE = "DD_slide_1.m4a";
    public static final String GAME_DINO_START = "DD_startpunkt.m4a";
    public static final String GAME_DINO_TIME_BEGINS = "DD_tidenBegynder.m4a";
    public static final String GAME_DINO_WIN  = "DD_win.m4a";

    // Sabotage
    public static final String GAME_SABOTAGE_SOUND_URL = "plus/game/sabotage/";
    
    /**
     * Sabotage sounds share the "S_" prefix and the GAME_SABOTAGE_SOUND_URL folder.
     */
    public static final String GAME_SABOTAGE_CLICK = "S_clickButton.m4a";
    public static final String GAME_SABOTAGE_CORRECT_SABOTAGE = "S_korrektSabotage.m4a";
    public static final String GAME_SABOTAGE_FAILED_SABOTAGES = "S_forMangeForkerteSaboteringer.m4a";
    public static final String GAME_SABOTAGE_INTERNATIONAL = "S_internationale.m4a";
    public static final String GAME_SABOTAGE_INTRO_MAP = "S_introKort.m4a";
    public static final String GAME_SABOTAGE_INVESTIGATE_BTN = "S_investigateKnap.m4a";
    public static final String GAME_SABOTAGE_NOTHING_TO_SABOTAGE = "S_intetAtSabotere.m4a";
    public static final String GAME_SABOTAGE_POLISH_BRIEF = "S_polskBriefing.m4a";
    public static final String GAME_SABOTAGE_SABOTAGE_YES = "S_saboterJA.m4a";
    public static final String GAME_SABOTAGE_TIME_STARTS = "S_tidenBegynder.m4a";
    public static final String GAME_SABOTAGE_TIME_RUNS_OUT = "S_tidenRunsOut.m4a";
    public static final String GAME_SABOTAGE_WRONG_SABOTAGE1 = "S_forkertSabotage1.m4a";
    public static final String GAME_SABOTAGE_WRONG_SABOTAGE2 = "S_forkertSabotage2.m4a";
    public static final String GAME_SABOTAGE_WRONG_SABOTAGE3 = "S_forkertSabotage3.m4a";
    public static final String GAME_SABOTAGE_WON_GAME = "S_vundetSpil.m4a";

    /**
     * Evaluates to 30000 in long arithmetic.
     */
    public static final long GAME_SABOTAGE_POI_TIMEOUT = 1000l * 30; 
    
    /**
     * Fallback archive name that PrefHandler.getCurrentZipName returns when no CURRENT_ZIP_NAME is
     * stored.
     */
    public static final String ZIP_NAME = "nytnavn.zip";
    public static final String DOWNLOAD_DUMMY_URL = "http://test/";
}
