/*
 * Fetches the zlib-compressed JSON map description from the server and turns it into version flags
 * and an app grid on a MapLoader. The request is sent and parseResponse runs first, which stores
 * the decompressed text in mResponseString. After that the caller runs
 * setMainEmbeddingArrayFromJsonJACKSON, then clearResponseString. The parse step sets the loader's
 * version flags. Unless the composite version already matches, it then rebuilds the grid of
 * AppItem cells from the items array and hands it to the loader together with the hostname and
 * category dictionaries.
 */
package com.galnoto.net;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.InflaterInputStream;

public class LoadMapTask extends NetworkTask {
	private static final String TAG = "LoadMapTask";
	
	// server uses these to define variables
	private static final String TAG_MAP_VERSION_MATCHED_INDICATOR = "v";
	private static final String TAG_MAP_MAIN_VERSION_MATCHED = "s";
	/**
	 * Value under the indicator key meaning the main version and the sub version both match, so
	 * nothing has to be rebuilt.
	 */
	private static final String TAG_MAP_COMPOSITE_VERSION_MATCHED = "k";
	/**
	 * Composite version as one integer, later split by MapLoader.setMapVersion into version and
	 * sub version.
	 */
	private static final String TAG_SERVER_MAP_VERSION = "lv";
	private static final String TAG_EMBED_ARRAY_NUM_ROWS = "n_r";
	private static final String TAG_EMBED_ARRAY_NUM_COLS = "n_c";
	/**
	 * Array of item objects, each placed in the grid by the row and column keys below.
	 */
	private static final String TAG_ITEMS_ARRAY = "i_a";
	
	private static final String TAG_HOSTNAME_DICT = "h_d";
	private static final String TAG_CATEGORY_DICT = "c_d";
	
	// app item json
	private static final String TAG_ARRAY_APP_ROW = "r";
	/**
	 * Row and column must be integers inside the grid declared by the row and column counts, or
	 * the item is skipped.
	 */
	private static final String TAG_ARRAY_APP_COL = "c";
	private static final String TAG_ARRAY_APP_ID = "i";
	private static final String TAG_ARRAY_APP_ICONURL = "u";
	private static final String TAG_ARRAY_APP_NAME = "n";
	private static final String TAG_ARRAY_APP_RATING = "a";
	private static final String TAG_ARRAY_CREATOR = "e";
	private static final String TAG_ARRAY_DOWNLOAD_COUNT = "d";
	private static final String TAG_ARRAY_RATING_COUNT = "o";
	private static final String TAG_ARRAY_CATEGORY = "g";
	private static final String TAG_ARRAY_PRICE = "p";

	
	/**
	 * Holds the whole JSON text between parseResponse and the parse step, then is emptied by
	 * clearResponseString.
	 */
	private String mResponseString;    // decompressed from the response stream
	
	
	protected LoadMapTask(RequestInfo request) {
		mRequestInfo = request;
		return;
	}
	
	@Override
	protected String getRequestUrl() {
		String base_url = NetworkVariables.getServerUrl();
		
		// The URL is fixed; what is requested travels in the body.
		return base_url + NetworkVariables.DEFAULT_PATH;
	}
	
    @Override
    protected String getRequestBody() {
        // The params carry the app type and the loader's local composite version, so the server
        // can report whether they match.
        return mRequestInfo.params;
    }

	@Override
	protected void parseResponse(InputStream responseStream) throws IOException {
		// Only MAP_INIT is handled; any other type leaves mResponseString unset.
		switch (mRequestInfo.type) {
		case MAP_INIT: 
			getResponseStringFromCompressedInput(responseStream);
			break;
		default:
			// should not reach here
			break;
		}
		
		return;
	}
	
	private void getResponseStringFromCompressedInput(InputStream in_compressed) throws IOException {
		// InflaterInputStream expects zlib-wrapped deflate data, and closing it also closes the
		// wrapped HTTP stream.
		try (InflaterInputStream in = new InflaterInputStream(in_compressed)) { // the HTTP stream
	        
			ByteArrayOutputStream out_decompressed_json = new ByteArrayOutputStream();
			final byte[] buffer = new byte[10240];  
			int len;  
			while( (len=in.read(buffer)) > 0)  
				out_decompressed_json.write(buffer, 0, len);  
				  
			out_decompressed_json.close();

			// Decoding happens only once every byte is read, so a multibyte UTF-8 character split
			// across two buffer reads still decodes correctly.
			mResponseString = out_decompressed_json.toString("UTF-8");
		} catch (Exception e) {
			// A reply that does not decompress fails the task, as a network error does.
			throw new IOException(e);
		}
	}
	
	// after parsing in setMainEmbeddingArrayFromJsonJACKSON(), this function should be called
	public void clearResponseString() {
		// Dropping the reference lets the possibly large JSON text be collected; System.gc is only
		// a hint to the runtime.
		mResponseString = "";
		System.gc();
		
		return;
	}


	private boolean isLocalAndServerCompositeVersionMatched(Map<String, Object> toplevel_json) {
		// check whether local version and server version match (two levels)
		if (!toplevel_json.containsKey(TAG_MAP_VERSION_MATCHED_INDICATOR)) return false;
		
		// The value must be a JSON string, otherwise the cast throws and the caller's catch-all
		// ends the parse.
		String is_version_match = (String) toplevel_json.get(TAG_MAP_VERSION_MATCHED_INDICATOR);
		if (is_version_match.equals(TAG_MAP_COMPOSITE_VERSION_MATCHED)) return true; 
		return false;
	}

	private boolean isLocalAndServerMainVersionMatched(Map<String, Object> toplevel_json) {
		// check whether local version and server version match (two levels)
		if (!toplevel_json.containsKey(TAG_MAP_VERSION_MATCHED_INDICATOR)) return false;

		return false;
	}

	
	private HashMap<String, String> getHostnameDict(Map<String, Object> toplevel_json) {
		if (!toplevel_json.containsKey(TAG_HOSTNAME_DICT)) return null;
		// Jackson maps untyped JSON objects to LinkedHashMap, a HashMap subclass, so this cast
		// holds; the value types are not checked.
		HashMap<String, String> hostname_dict = (HashMap<String, String>) toplevel_json.get(TAG_HOSTNAME_DICT);
		return hostname_dict;
	}
	private HashMap<String, String> getCategoryDict(Map<String, Object> toplevel_json) {
		if (!toplevel_json.containsKey(TAG_CATEGORY_DICT)) return null;
		HashMap<String, String> category_dict = (HashMap<String, String>) toplevel_json.get(TAG_CATEGORY_DICT);
		return category_dict;
	}	
	
	
	
	
	/**
	 * Order matters: the version flags are set first, and a composite match returns before the
	 * loader's map and array are cleared. On that path the grid held locally stays in use. Every
	 * exception is swallowed, so a failure shows only in the loader's state.
	 */
	public void setMainEmbeddingArrayFromJsonJACKSON(MapLoader map_loader) {
		try {
			ObjectMapper mapper = new ObjectMapper();
			// Untyped Jackson parsing gives Integer for small whole numbers, Double for fractions,
			// ArrayList for arrays and maps for objects, which the casts below rely on.
			Map<String,Object> toplevel_json = mapper.readValue(mResponseString, Map.class);
					
			// check whether local version and server version match (two levels)
			if (isLocalAndServerCompositeVersionMatched(toplevel_json)) {
				map_loader.setLocalMapAndArrayCompositeVersionOkay(true);
				return;
			} else {
				// if only the main version matches, the local map can be kept
				if (isLocalAndServerMainVersionMatched(toplevel_json)) {
					map_loader.setLocalMapAndArrayMainVersionOkay(true);
				} else {	
					// Both flags are reset so that MapLoader also fetches a new map image.
					map_loader.setLocalMapAndArrayCompositeVersionOkay(false);
					map_loader.setLocalMapAndArrayMainVersionOkay(false);
				}
			}
			// check inputs
			if (!toplevel_json.containsKey(TAG_SERVER_MAP_VERSION) || !toplevel_json.containsKey(TAG_ITEMS_ARRAY)
					|| !toplevel_json.containsKey(TAG_EMBED_ARRAY_NUM_COLS) || !toplevel_json.containsKey(TAG_EMBED_ARRAY_NUM_ROWS)) return;
						
			// The old bitmap and array are released before the new grid is allocated, which lowers
			// peak memory use.
			map_loader.clearMapAndArray();
			map_loader.setMapVersion((Integer)toplevel_json.get(TAG_SERVER_MAP_VERSION));
			HashMap<String, String> hostname_dict = getHostnameDict(toplevel_json);
			HashMap<String, String> category_dict = getCategoryDict(toplevel_json);
			
			int num_cols = (Integer) toplevel_json.get(TAG_EMBED_ARRAY_NUM_COLS);
			int num_rows = (Integer) toplevel_json.get(TAG_EMBED_ARRAY_NUM_ROWS);
			// Cells with no item stay null. For example, n_r = 2 and n_c = 3 give six cells, and
			// an item with r = 1, c = 2 fills the last one.
			NetworkVariables.AppItem[][] app_array = new NetworkVariables.AppItem[num_rows][num_cols];
			
			ArrayList<Map<String, Object>> items_array = (ArrayList<Map<String, Object>>) toplevel_json.get(TAG_ITEMS_ARRAY);
			for (Map<String, Object> app_item_json : items_array) {
				int row = (Integer) app_item_json.get(TAG_ARRAY_APP_ROW);
				int col = (Integer) app_item_json.get(TAG_ARRAY_APP_COL);
				// An item with r = 2 when n_r = 2 falls outside the grid and is dropped, not
				// clamped.
				if (row < 0 || row >= num_rows || col < 0 || col >= num_cols) continue;
				
				app_array[row][col] = new NetworkVariables.AppItem();
				app_array[row][col].app_id = (String) app_item_json.get(TAG_ARRAY_APP_ID);
				app_array[row][col].icon_url = (String) app_item_json.get(TAG_ARRAY_APP_ICONURL);
				if (app_array[row][col].icon_url.startsWith("https")) {
					app_array[row][col].icon_url = app_array[row][col].icon_url.replaceFirst("https", "http");
				}
				app_array[row][col].app_name = (String) app_item_json.get(TAG_ARRAY_APP_NAME);
				// The rating arrives as a Double and is narrowed to float.
				app_array[row][col].rating = ((Double) app_item_json.get(TAG_ARRAY_APP_RATING)).floatValue();
				app_array[row][col].install_count = (Integer) app_item_json.get(TAG_ARRAY_DOWNLOAD_COUNT);
				app_array[row][col].creator = (String) app_item_json.get(TAG_ARRAY_CREATOR);
				app_array[row][col].rating_count = (Integer) app_item_json.get(TAG_ARRAY_RATING_COUNT);
				app_array[row][col].category = (String) app_item_json.get(TAG_ARRAY_CATEGORY);
				app_array[row][col].price = (String) app_item_json.get(TAG_ARRAY_PRICE);
			}

			// The dictionaries may be null when their keys are absent from the reply.
			map_loader.setEntireAppArray(num_rows, num_cols, app_array, hostname_dict, category_dict);
			map_loader.setAppArrayIsLoadedFromServer(true);
		} catch (JsonParseException e) {
			return;
		} catch (JsonMappingException e) {
			return;
		} catch (IOException e) {
			return;
		} catch (Exception e) {
		}
		return;
		
		
	}



	
	private void setIsPost() {
		mIsPost = true;
		
		return;
		
	}
	
	
	
}
