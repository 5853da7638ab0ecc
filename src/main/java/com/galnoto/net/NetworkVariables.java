/*
 * Provides server locations, request building and the in-memory app grid used by the network code.
 * Server and store base URLs come from Java system properties and fall back to the constants here.
 * getMapImageUrl, getMapSize and getRequestUrlFromAppType turn an app type, a version and a screen
 * size into map file paths, image sizes and query strings. AppArray keeps a two-dimensional grid
 * of AppItem entries behind one lock and resolves short icon hosts and category names through
 * optional maps. It also lets fetched page HTML update single cells and serializes itself in a
 * compact form that lists only occupied cells.
 */
package com.galnoto.net;

import android.graphics.Bitmap;

import com.galnoto.util.AppVariables;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

public class NetworkVariables {    
    public static final String DEV_SERVER_URL = "http://192.168.8.103:8080";
    public static final String PROD_SERVER_URL = "http://maps.example";
    public static final boolean USE_PROD_SERVER = true;
    
    public static final String DEFAULT_PATH = "/app";
    public static final String SHARING_PATH = "/msg";
    public static final String SOCIAL_NOTICE_PATH = "/scl";
    
    // Settings: Java system properties that point the app at another server or store.
    public static final String SERVER_URL_PROPERTY = "mappick.server.url";
    public static final String STORE_URL_PROPERTY = "mappick.store.url";
    
    public static String getServerUrl() {
        // A set property always wins. Otherwise the compile-time constant USE_PROD_SERVER picks
        // one of the two URLs, so that choice is fixed when the app is built.
        return System.getProperty(SERVER_URL_PROPERTY, (USE_PROD_SERVER)? PROD_SERVER_URL : DEV_SERVER_URL);
    }
    
    public static String getStoreUrl() {
        return System.getProperty(STORE_URL_PROPERTY, "https://play.google.com");
    }
    
    // Timeouts for some types of requests, in milliseconds.
    public static final long ICONLOADING_TIMEOUT_MILLISEC = 3 * 30000;
    public static final long MAPLOADING_TIMEOUT_MILLISEC = 30000;
    public static final long GET_PIN_SHARE_TIMEOUT_MILLISEC = 5000;
    public static final long GET_MESSAGE_TIMEOUT_MILLISEC = 5000;
    
    public static final int NO_VERSION = -1;
    
    
      public static final String GAME_MAPIMAGE_BASENAME = "dga_";   // keyword in filenames of bitmaps available for download
      public static final String HEALTH_LIFESTYLE_MAPIMAGE_BASENAME = "dhl_";
      
      // Available dimensions of map images on the server.
      public static final int[] AVAILABLE_MAP_SIZES = {500, 1000, 1500};
      
      /**
       * Each threshold pairs with the map size at the same index, so both arrays must keep the
       * same length. getMapSize picks the first size whose threshold both screen sides fit under.
       */
      public static final int[] AVAILABLE_MAP_SIZE_THRESHOLDS = {700, 1600, 2600};
    
    // Get url of map image
    public static String getMapImageUrl (AppVariables.AppType type, int version, int map_size) {
        // Example: GAME with version 3 and size 1000 gives the server URL followed by
        // "/statics/3/dga_1000.jpg".
        String url = getServerUrl() + "/statics/" + version + "/";
        
        switch (type) {            
            case GAME: {
                url += GAME_MAPIMAGE_BASENAME + map_size + ".jpg";
            } break;            
            case HEALTH_LIFESTYLE: {
                url += HEALTH_LIFESTYLE_MAPIMAGE_BASENAME + map_size + ".jpg";
            } break;
            default: {
                // Any other type yields an empty string rather than a partial path, so callers can
                // test the result for "".
                url = "";
            }
        }        
        return url;
    }
    
    // Pick the map image size fitting the given screen dimensions.
    public static int getMapSize(int screen_height, int screen_width, boolean is_small_heap) {
        int map_size;        
        // A small-heap device with both sides at most 800 gets the smallest image. For example,
        // 480x800 gives 500 here, but without the small-heap flag it fails the 700 threshold and
        // gets 1000.
        if (is_small_heap && screen_height<=800 && screen_width<=800) {
            map_size = AVAILABLE_MAP_SIZES[0];
        } else             
        if (Math.min(screen_height, screen_width)>1000 && Math.max(screen_height, screen_width)>1800) {
            map_size = AVAILABLE_MAP_SIZES[2];
        } else {
            // Otherwise the first threshold that both sides fit under wins. 720x1280 misses 700
            // but fits 1600, giving 1000, while 2000x2800 fits none and falls through to the last
            // size, 1500.
            int count = 0;
            while (count < AVAILABLE_MAP_SIZES.length) {
                if (screen_height <= AVAILABLE_MAP_SIZE_THRESHOLDS[count] && screen_width <= AVAILABLE_MAP_SIZE_THRESHOLDS[count]) {
                    return AVAILABLE_MAP_SIZES[count];
                }
                count++;
            }
            return AVAILABLE_MAP_SIZES[AVAILABLE_MAP_SIZES.length-1];
        }
        return map_size;
    }
    
    
    // ---------- App Map definitions
    
    // Status codes for map loading
    public enum LoadMapStatus {
        SUCCESS,
        INVALID_REQUEST,
        TIMEOUT,
        SERVER_ERROR,
        ICONLOAD_ERROR
    }
    
    public static class MapImage {
        public Bitmap mMap;
    }
    
    // Build the request parameters for an app type and local version; empty for unknown types.
    public static String getRequestUrlFromAppType (AppVariables.AppType app_type, int local_version) {
        String type_str = "";
        
        switch (app_type) {           
            case GAME: {                
                type_str = "plat=aph&type=DGA";
            } break;            
            case HEALTH_LIFESTYLE: {
                type_str = "plat=aph&type=DHL";
            } break;
        }
        // A type with no case leaves type_str empty and gets an empty string back. GAME with
        // version 5 gives "plat=aph&type=DGA&ver=5".
        if (type_str.equals(""))
            return "";
        else
            return type_str + "&ver=" + local_version;
    }
    
    
    
    // AppItem represents an app.
    public static class AppItem implements Serializable {
        
        public String app_id, app_name, icon_url;
        public float rating;
        public int rating_count, install_count;
        public String creator, price, category;
        
        @Override
        public String toString() {
            return "app_id=" + app_id + ", app_name="+ app_name + ", icon_url=" +icon_url + ", rating=" + rating + ", rating_count=" + rating_count + ", install_count=" + install_count + ", creator=" +creator + ", price=" + price + ", category=" + category;
        }
        
        /**
         * Fields are written in a fixed order that readObject must mirror exactly. Strings go
         * through writeObject, so null values survive the round trip.
         */
        private void writeObject(ObjectOutputStream out) throws IOException {
            out.writeObject(app_id);
            out.writeObject(app_name);
            out.writeObject(icon_url);            
            out.writeFloat(rating);
            out.writeInt(rating_count);
            out.writeInt(install_count);
            out.writeObject(creator);
            out.writeObject(price);
            out.writeObject(category);
        }
        
        /**
         * Reading must follow writeObject's order; changing either side alone shifts every later
         * field.
         */
        private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
            app_id = (String) in.readObject();
            app_name = (String) in.readObject();
            icon_url = (String) in.readObject();
            rating = in.readFloat();
            rating_count = in.readInt();
            install_count = in.readInt();
            creator = (String) in.readObject();
            price = (String) in.readObject();
            category = (String) in.readObject();
        }
    }
    
    // A AppLocation describes the location of an app within the app array
    public static class AppLocation {
        /**
         * Row and column index the AppArray grid, and -1 with an empty name marks a location not
         * yet filled in. getRowColOfInstalledApps sets only row, col and app_name, so the map
         * coordinates stay at -1.
         */
        public int row, col;        
        public int y_in_map, x_in_map;
        public String app_name;
        
        public AppLocation() {
          row = -1;
          col = -1;
          y_in_map = -1;
          x_in_map = -1;
          app_name = "";
        }
    }
    
    /**
     * The grid is guarded by mAppItemsLock, but mNumRows and mNumCols are public and separate from
     * it. setEntireAppArray does not change them, so callers must set them to the array's real
     * dimensions, since every index check and both serialization loops rely on them.
     */
    public static class AppArray implements Serializable {
        // mAppItems is box of AppItems
        private AppItem[][] mAppItems;
        public int mNumRows, mNumCols;
        
        /**
         * Object is not Serializable, so this lock is never written out; readObject creates a
         * fresh one.
         */
        private Object mAppItemsLock;
        
        // map from name in icon notation (i.e. using ids) to full hostname
        private HashMap<String, String> mHostnameMap;
        // map from short name to full name for categories
        private HashMap<String, String> mCategoryMap;
        
        /**
         * Becomes true once setAppItemFromGooglePlayHtml changes any occupied cell after this
         * object was built or read.
         */
        private boolean mAnyAppItemUpdatedOnTheFly;
        
        public AppArray() {
            mAppItemsLock = new Object();
            mHostnameMap = null;
            mCategoryMap = null;
            mAnyAppItemUpdatedOnTheFly = false;
        }
        
        public void clearMemory() {
            synchronized(mAppItemsLock) {
                // Nulling each cell and then the array drops every item reference. Afterwards
                // isEntireAppArrayEmpty reports true, and the getters return "" or null.
                if(mAppItems != null) {
                    for (int row = 0; row<mNumRows; row++)
                        for (int col=0; col<mNumCols; col++)
                            if(mAppItems[row][col] != null) {
                                mAppItems[row][col] = null;
                            }                
                    mAppItems = null;
                }
            }
        }
        
        public boolean isEntireAppArrayEmpty() {
            synchronized(mAppItemsLock) {
                return (mAppItems == null);
            }            
        }
        
        public boolean isAnyAppItemUpdatedOnTheFly() {
            synchronized(mAppItemsLock) {
                return mAnyAppItemUpdatedOnTheFly;
            }
        }
        
        public void setEntireAppArray(AppItem[][] new_array) {
            synchronized(mAppItemsLock) {
                mAppItems = new_array;
            }
        }
        
        public void setHostnameMap(HashMap<String, String> new_map) {
            mHostnameMap = new_map;
        }
        
        public void setCategoryMap(HashMap<String, String> new_map) {
            mCategoryMap = new_map;
        }
        
        public HashMap<String, String> getHostnameMap() {
            return mHostnameMap;
        }
        
        public HashMap<String, String> getCategoryMap() {
            return mCategoryMap;
        }
        
        // Return icon url of an item at a given row and col
        public String getAppItemIconUrl(int row, int col) {
            // The bounds test runs before the lock is taken and checks mNumRows and mNumCols, not
            // the length of the stored array.
            if (row<0 || row>=mNumRows || col<0 || col>=mNumCols)
                return "";
            else
                synchronized(mAppItemsLock) {
                    if (mAppItems == null || mAppItems[row][col] == null)
                        return "";
                    else {
                        if (mAppItems[row][col].icon_url==null || mAppItems[row][col].icon_url.equals("") || mHostnameMap==null)
                            return mAppItems[row][col].icon_url;
                        else {
                            // replace prefix of icon_url by the appropriate corresponding value in mHostnameMap, if possible.
                            int delim_index = mAppItems[row][col].icon_url.indexOf('/');
                            // The text before the first '/' is treated as a host key; a URL with
                            // no '/' has no key and is returned unchanged.
                            if (delim_index == -1)
                                return mAppItems[row][col].icon_url;
                            String full_hostname = mHostnameMap.get(mAppItems[row][col].icon_url.substring(0, delim_index));
                            if (full_hostname == null)
                                return mAppItems[row][col].icon_url;
                            else {
                                return "http://" + full_hostname + mAppItems[row][col].icon_url.substring(delim_index);
                            }
                        }                        
                    }                    
                }            
        }
        
        // Return full name for category, if it is available.
        public String getFullCategory(String short_category_name) {
            // Reads the map without the lock. An unknown name or a missing map returns the input
            // unchanged.
            if (mCategoryMap != null && mCategoryMap.containsKey(short_category_name)) {
                return mCategoryMap.get(short_category_name);                
            }
            return short_category_name;
        }
        
        // Return app id of an item at a given row and col
        public String getAppId (int row, int col) {
            if (row<0 || row>=mNumRows || col<0 || col>=mNumCols)                
                return "";
            else {
                synchronized(mAppItemsLock) {
                    if (mAppItems == null || mAppItems[row][col] == null)
                        return "";
                    else {
                        return new String(mAppItems[row][col].app_id);
                    }
                }                
            }            
        }
        
        public AppItem getAppItem (int row, int col) {
            if (row<0 || row>=mNumRows || col<0 || col>=mNumCols)                
                return null;
            else {
                synchronized(mAppItemsLock) {
                    if (mAppItems == null)
                        return null;
                    else {
                        // The stored AppItem itself is returned, not a copy, so a caller's changes
                        // show up in the grid outside the lock; an empty cell gives null.
                        return mAppItems[row][col];
                    }
                }                
            }            
        }
        
        // Fill the app item at a given row and col from the HTML of its Google Play page.
        public void setAppItemFromGooglePlayHtml(int row, int col, GooglePlayScraper scraper, String html_str) {
            if (row<0 || row>=mNumRows || col<0 || col>=mNumCols)                
                return;
            synchronized(mAppItemsLock) {
                // Empty cells are skipped and leave the flag unchanged. The scraper receives the
                // stored item itself while the lock is held, so the other locked methods wait
                // until it returns.
                if (mAppItems[row][col] != null) {                        
                    scraper.extractAppInfoItems(html_str, mAppItems[row][col]);                
                    mAnyAppItemUpdatedOnTheFly = true;
                }
            }            
        }
        
        // Return the locations of the installed apps in the array, in the order of installed_apps (null where not found).
        public ArrayList<AppLocation> getRowColOfInstalledApps(ArrayList<String> installed_apps) {
            // The result is prefilled with one null per installed id so that set(j, ...) can place
            // each match at its id's index. For ["a","b"] with "b" at row 2, col 3 and "a" absent,
            // the result is [null, location(2,3)]. If an id occurs in several cells, the last one
            // in row-major order wins.
            ArrayList<AppLocation> app_loc_in_map = new ArrayList<AppLocation>();
            for (int j=0; j<installed_apps.size(); j++) {
                app_loc_in_map.add(null);
            }
            for (int row=0; row<mNumRows; row++) {
                for (int col=0; col<mNumCols; col++) {
                    if (mAppItems[row][col] == null)
                        continue;
                    for (int j=0; j<(installed_apps.size()); j++)
                        if(mAppItems[row][col].app_id.equals(installed_apps.get(j))) {
                            AppLocation app_loc = new AppLocation();
                            app_loc.row = row;
                            app_loc.col = col;
                            app_loc.app_name = mAppItems[row][col].app_name;
                            app_loc_in_map.set(j, app_loc);
                        }
                }
            }
            return app_loc_in_map;
        }
        
        /**
         * Layout: rows, cols and the count of non-null cells come first. Then each such cell
         * follows in row-major order as row, col and item. Last come a 0/1 flag for the hostname
         * map, followed by the map when the flag is 1, and the same for the category map. Example:
         * a 2x2 grid with items at (0,1) and (1,0) writes 2, 2, 2, 0, 1, item, 1, 0, item, then
         * the two map flags.
         */
        private void writeObject(ObjectOutputStream out) throws IOException {
            synchronized(mAppItemsLock) {
                out.writeInt(mNumRows);
                out.writeInt(mNumCols);
                // 'size' of the array is actually based on the number of application items that are non-null.
                int size = 0;
                for (int row = 0; row<mNumRows; row++)
                    for (int col=0; col<mNumCols; col++)
                        if(mAppItems[row][col] != null) {
                            size++;                        
                        }
                // The count goes ahead of the cells so readObject knows how many row, col, item
                // triples to read.
                out.writeInt(size);
                
                for (int row = 0; row<mNumRows; row++)
                    for (int col=0; col<mNumCols; col++)
                        if(mAppItems[row][col] != null) {
                            out.writeInt(row);
                            out.writeInt(col);
                            out.writeObject(mAppItems[row][col]);
                        }
                        
                if (mHostnameMap == null) {
                    out.writeInt(0);
                } else {
                    out.writeInt(1);
                    out.writeObject(mHostnameMap);
                }
                
                if (mCategoryMap == null) {
                    out.writeInt(0);
                } else {
                    out.writeInt(1);
                    out.writeObject(mCategoryMap);
                }
            }            
        }
        
        private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
            // No constructor of this class runs during deserialization, so the lock and the flag
            // are set here. The maps stay null unless their flag below is 1.
            mAppItemsLock = new Object();
            mAnyAppItemUpdatedOnTheFly = false;
            mNumRows = in.readInt();
            mNumCols = in.readInt();
            // Every value read is checked before use. Non-positive dimensions, a negative count or
            // a cell index outside the grid each abort with IOException instead of building a bad
            // array.
            if (mNumRows <= 0 || mNumCols <= 0)
                throw new IOException("Invalid array dimensions read from file.");
            mAppItems = new AppItem[mNumRows][mNumCols];
            
            int size = in.readInt();
            if (size < 0)
                throw new IOException("Invalid array info read from file.");
            
            while (size != 0) {
                int row = in.readInt();
                int col = in.readInt();
                if (row<0 || row>=mNumRows || col<0 || col>=mNumCols)
                    throw new IOException("Invalid array index read from file.");
                // A later triple for the same cell overwrites an earlier one, and cells that are
                // never listed stay null.
                mAppItems[row][col] = (AppItem) in.readObject();
                size --;
            }
            
            int hostname_map_present = in.readInt();
            // Only a flag of exactly 1 reads a map. Any other value leaves the map null, which
            // matches the 0 that writeObject writes for a missing map.
            if (hostname_map_present == 1)
                mHostnameMap = (HashMap<String, String>) in.readObject();
            
            int category_map_present = in.readInt();
            if (category_map_present == 1)
                mCategoryMap = (HashMap<String, String>) in.readObject();
        }
    }
}
