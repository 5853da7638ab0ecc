/*
 * Holds the map image, the app grid and the map version for one screen, and loads them from
 * external storage or the server. blockingLoadArrayAndMap first runs a LoadMapTask through the
 * NetworkManager and polls it. The task writes version flags and the new grid back into this
 * object through the public setters. The map image is downloaded only when neither version flag is
 * set. Icons load as LoadIconTask jobs, either by waiting for them all with a timeout or
 * asynchronously through a listener. A shutdown flag guarded by a lock stops new icon submissions.
 */
package com.galnoto.net;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.galnoto.util.AppVariables;
import com.galnoto.util.ExternalStorage;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

public class MapLoader {
	private static final String TAG = "MapLoader";
	
	/**
	 * One icon to fetch: its URL, the grid cell it belongs to and the requested size, passed on to
	 * LoadIconTask.
	 */
	public static class IconToLoad {
		public String url;
		public int cell_row, cell_col, icon_size;
		public IconToLoad(String url_, int cell_row_, int cell_col_, int icon_size_) {
			this.url = url_;
			this.cell_row = cell_row_;
			this.cell_col = cell_col_;
			this.icon_size = icon_size_;
			return;
		}
	}
	
	
	private NetworkVariables.MapImage mMapImage = new NetworkVariables.MapImage();
	private NetworkVariables.AppArray mAppArray = new NetworkVariables.AppArray();
	private NetworkManager mNetworkManager;
	/**
	 * Set only after a successful image download in blockingLoadArrayAndMap or after setup from
	 * external storage.
	 */
	private boolean mMapLoaded;
	
	private boolean mIsSmallHeap = false;
	
	/**
	 * Written by LoadMapTask while parsing; a composite match also sets the main flag.
	 */
	private boolean mLocalMapAndArrayCompositeVersionOkay;
	private boolean mLocalMapAndArrayMainVersionOkay;
	
	// map version and whether map and array came from the server
	private int mMapVersion = NetworkVariables.NO_VERSION;
	private int mMapSubversion = NetworkVariables.NO_VERSION;
	private boolean mMapIsLoadedFromServer = false;
	private boolean mAppArrayIsLoadedFromServer = false;
	
	private boolean mIsShutdown = false;
	/**
	 * Guards mIsShutdown, because setShutdown and the icon loaders can run on different threads.
	 */
	private Object mShutdownLock = new Object();
	
	public void setShutdown() {
		synchronized (mShutdownLock) {
			// After this, no new icon tasks are submitted; tasks submitted earlier keep running.
			mIsShutdown = true;
		}
		return;
	}
	
	public MapLoader(NetworkManager networkManager) {
		mNetworkManager = networkManager;
		mMapLoaded = false;
		mMapVersion = NetworkVariables.NO_VERSION;
		mLocalMapAndArrayCompositeVersionOkay = false;
		mLocalMapAndArrayMainVersionOkay = false;
		
		return;
	}
	
    public void setIsSmallHeap(boolean is_small_heap) {
    		mIsSmallHeap = is_small_heap;
    		return;
    }
	
	public boolean isMapImageLoaded() {
		return mMapLoaded;
	}
	
	public boolean isMapLoadedFromServer() {
		return mMapIsLoadedFromServer;
	}
	public boolean isAppArrayLoadedFromServer() {
		return mAppArrayIsLoadedFromServer;
	}
	public void setAppArrayIsLoadedFromServer(boolean app_array_is_from_server) {
		mAppArrayIsLoadedFromServer = app_array_is_from_server;
		return;
	}
	
	
	
	public void clearOriginalMapAndSetScaledMap(Bitmap scaled_map) {
		if (mMapImage.mMap != null) {
			// recycle frees the pixel memory at once, so no other holder may draw the old bitmap
			// after this.
			mMapImage.mMap.recycle();
			mMapImage.mMap = null;
			System.gc();
		}
		mMapImage.mMap = scaled_map;
		
		return;
	}
	
	public void clearMapAndArray() {
		if (mMapImage.mMap != null) {
			mMapImage.mMap.recycle();
			mMapImage.mMap = null;
		}
		if (mAppArray != null) {
			// The grid is replaced with a fresh empty AppArray, so setEntireAppArray later fills a
			// new object.
			mAppArray.clearMemory();
			mAppArray = new NetworkVariables.AppArray();
		}
		System.gc();
		
		return;
	}
	public void setMapVersion(int composite_version) {
		// Splits the composite value on its last decimal digit; for example, 123 gives version 12
		// and sub version 3.
		mMapVersion = composite_version / 10;
		mMapSubversion = composite_version % 10;
		return;
	}
	public int getMapVersion() {
		return mMapVersion;
	}
	public int getMapSubVersion() {
		return mMapSubversion;
	}
	public int getMapCompositeVersion() {
		// Rebuilds the composite value, so 12 and 3 give 123 again; this holds only while the sub
		// version stays within 0 to 9.
		return mMapVersion * 10 + mMapSubversion;
	}
	
	public Bitmap getMapImage() {
		return mMapImage.mMap;
	}
	public NetworkVariables.AppArray getAppArray() {
		return mAppArray;
	}
	public boolean isAnyAppItemUpdatedOnTheFly() {
		if (mAppArray == null) return false;
		return mAppArray.isAnyAppItemUpdatedOnTheFly();
	}
	
	
	public void setLocalMapAndArrayCompositeVersionOkay(boolean version_okay) {
		mLocalMapAndArrayCompositeVersionOkay = version_okay;
		// Passing false leaves the main flag unchanged, which is why LoadMapTask clears both flags
		// explicitly.
		if (version_okay == true) mLocalMapAndArrayMainVersionOkay = true;
		return;		
	}
	public void setLocalMapAndArrayMainVersionOkay(boolean version_okay) {
		mLocalMapAndArrayMainVersionOkay = version_okay;
		return;
	}
	
	
	public void setEntireAppArray(int num_rows, int num_cols, NetworkVariables.AppItem[][] app_array, 
			HashMap<String, String> hostname_map, HashMap<String, String> category_map) {
		// Writes into the current mAppArray, which clearMapAndArray has just replaced with an
		// empty one.
		mAppArray.mNumRows = num_rows;
		mAppArray.mNumCols = num_cols;
		mAppArray.setEntireAppArray(app_array);
		mAppArray.setHostnameMap(hostname_map);
		mAppArray.setCategoryMap(category_map);
		return;
	}

	
	// blocking call
	// first get map embedding, then check whether local version match
	// if does not match, reload map image
	public NetworkVariables.LoadMapStatus blockingLoadArrayAndMap(AppVariables.AppType app_type, int map_size) {
		// The embedding comes first, because it sets the version flags and mMapVersion, which the
		// image URL uses.
		NetworkVariables.LoadMapStatus status = blockingLoadMainEmbedding(app_type);
		if (status != NetworkVariables.LoadMapStatus.SUCCESS) return status;
		
		// Either flag means the local map image is still valid, so no image is downloaded.
		if (mLocalMapAndArrayCompositeVersionOkay || mLocalMapAndArrayMainVersionOkay) return NetworkVariables.LoadMapStatus.SUCCESS;
		
		// reload the whole map, after the embedding is reloaded
		status = blockingLoadMap(app_type, map_size);
		if (status == NetworkVariables.LoadMapStatus.SUCCESS) {
			mMapLoaded = true;
		}
		return status;
	}
	
	public void setupFromExternalStorage(ExternalStorage.ExternalStoredVars stored_vars) {
		// Adopts the stored bitmap and array directly; the stored composite version is split in
		// the same way as a server version.
		mMapImage.mMap = stored_vars.whole_map;
		mAppArray = stored_vars.app_array;
		setMapVersion(stored_vars.mapembedding_composite_version);  
		mMapLoaded = true;
		
		return;
	}

	public NetworkVariables.LoadMapStatus blockingLoadMap(AppVariables.AppType app_type, int map_size) {
		// Only the main version goes into the image URL, so sub versions that differ share one
		// image.
		String image_url = NetworkVariables.getMapImageUrl(app_type, mMapVersion, map_size);
		
		// An empty URL means the app type, version and size give no valid image.
		if (image_url.equals("")) return NetworkVariables.LoadMapStatus.INVALID_REQUEST;
		
		mMapImage.mMap = loadImageFromUrl(image_url);
		
		// Null means the download or the decoding failed.
		if (mMapImage.mMap == null) {
			return NetworkVariables.LoadMapStatus.SERVER_ERROR;
		} else {
			mMapIsLoadedFromServer = true;
			return NetworkVariables.LoadMapStatus.SUCCESS;
		}
	}
	
	
	private Bitmap loadImageFromUrl(String imageUrl) {
		Bitmap map_image = null;
		final int BUFFER_SIZE = 16 * 1024;
		BufferedInputStream in;
		ByteArrayOutputStream out;
		try {
			in = new BufferedInputStream(new URL(imageUrl).openStream(), BUFFER_SIZE);
			out = new ByteArrayOutputStream(BUFFER_SIZE);
		} catch (Exception e) {
			return map_image;
		}
		
		// The Java 9 form of try-with-resources closes the stream on every path, including a
		// decode exception.
		try (in) {
			final byte[] buffer = new byte[BUFFER_SIZE];
			int length = in.read(buffer);
			while (length != -1) {
				out.write(buffer, 0, length);
				length = in.read(buffer);
			}
			BitmapFactory.Options opts = new BitmapFactory.Options();
			// RGB_565 takes 2 bytes per pixel instead of 4 for ARGB_8888 and has no alpha;
			// dithering reduces the banding this causes.
			opts.inPreferredConfig = Bitmap.Config.RGB_565;
			opts.inDither = true;
			// The whole download is buffered before decoding; decodeStream returns null for data
			// it cannot decode.
			map_image = BitmapFactory.decodeStream(new ByteArrayInputStream(out.toByteArray()), null, opts);
			
			return map_image;
		} catch (Exception e) {
		}
		return map_image;
		
	}
	
	
	public NetworkVariables.LoadMapStatus blockingLoadMainEmbedding(AppVariables.AppType app_type) {
		NetworkTask.RequestInfo request = new NetworkTask.RequestInfo(NetworkTask.TaskType.MAP_INIT);
		request.params = NetworkVariables.getRequestUrlFromAppType(app_type, getMapCompositeVersion());
		LoadMapTask loadmap_task = new LoadMapTask(request);
		
		// The task runs on the manager's main queue while this thread polls it every 100 ms.
		mNetworkManager.executeTaskInMain(loadmap_task);
		
		long start_time = System.currentTimeMillis();
		
		while (true) {
			long current_time = System.currentTimeMillis();
			// The timeout is checked once per pass, so TIMEOUT comes back at most about one sleep
			// after the limit.
			if (current_time - start_time > NetworkVariables.MAPLOADING_TIMEOUT_MILLISEC) return NetworkVariables.LoadMapStatus.TIMEOUT;
			
			if (loadmap_task.isFinished()) {
				if (loadmap_task.hasError()) return NetworkVariables.LoadMapStatus.SERVER_ERROR;
				else {
					// Parsing runs on this calling thread and writes its results back into this
					// loader.
					loadmap_task.setMainEmbeddingArrayFromJsonJACKSON(this);
					loadmap_task.clearResponseString();   // free the response text once parsed
					
					// check server returned enough data
					if (mAppArray.isEntireAppArrayEmpty()) return NetworkVariables.LoadMapStatus.SERVER_ERROR;
					
					return NetworkVariables.LoadMapStatus.SUCCESS;
				}
			} else {
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					// An interrupt is reported as a server error, and the thread's interrupt flag
					// is not set again.
					return NetworkVariables.LoadMapStatus.SERVER_ERROR;
				}
			}
		}
	}
	
	private ArrayList<LoadIconTask> submitIconTasks(ArrayList<IconToLoad> icons_to_load, boolean run_in_main, IconRetrievalListener listener) {
		int num_urls = icons_to_load.size();
		
		ArrayList<LoadIconTask> icon_tasks = new ArrayList<LoadIconTask>();
		for (int i = 0; i < num_urls; i++) {
			// Each task gets the listener, which may be null, and the small-heap flag.
			LoadIconTask icon_task = new LoadIconTask(icons_to_load.get(i), listener, mIsSmallHeap);
			icon_tasks.add(icon_task);
			if (run_in_main) {
				mNetworkManager.executeTaskInMain(icon_task);
			} else {
				mNetworkManager.executeTaskInSecondary(icon_task);
			}
		}
		return icon_tasks;
	}
	
	private ArrayList<LoadIconTask> submitIconTasks(ArrayList<IconToLoad> icons_to_load, boolean run_in_main) {
		return submitIconTasks(icons_to_load, run_in_main, null);
	}
	
	/**
	 * Blocks until every task has finished, the icon timeout passes, or the thread is interrupted.
	 * Results go into url_to_icon only when all tasks finish, keyed by original icon URL and
	 * skipping null images. On a timeout nothing is added, though the tasks keep running.
	 */
	public void blockingLoadIcons(ArrayList<IconToLoad> icons_to_load, HashMap<String, Bitmap> url_to_icon, boolean run_in_main, IconRetrievalListener listener) {
		synchronized (mShutdownLock) {
			if (mIsShutdown) return;
		}
		
		ArrayList<LoadIconTask> icon_tasks = submitIconTasks(icons_to_load, run_in_main, listener);
		
		long start_time = System.currentTimeMillis();
		while (true) {
			long current_time = System.currentTimeMillis();
			if (current_time - start_time > NetworkVariables.ICONLOADING_TIMEOUT_MILLISEC) break;
			
			// Thread.interrupted also clears the interrupt flag.
			if (Thread.interrupted()) break;
			
			// check if all icon task is finished
			boolean all_done = true;
			for (LoadIconTask icon_task : icon_tasks) {
				if (!icon_task.isFinished()) {
					all_done = false;
					break;
				}
			}
			
			if (all_done) {
				for (LoadIconTask icon_task : icon_tasks) {
					if (icon_task.getIconImage() != null) url_to_icon.put(icon_task.getOriginalIconUrl(), icon_task.getIconImage());
				}
				break;
			} else {
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					break;
				}
			}
		}
	}
	
	// public API
	public void cancelAllPendingThenAsyncLoadIcons(ArrayList<IconToLoad> icons_to_load, IconRetrievalListener listener) {
		// Pending work is cleared first, so that stale secondary-queue icon tasks do not run ahead
		// of the new ones.
		cancelAllPendingIconRetrieval();
		asyncLoadIcons(icons_to_load, listener);
		return;
	}
	public void cancelAllPendingIconRetrieval() {
		mNetworkManager.clearTasksInSecondary();
		return;
	}
	public void asyncLoadIcons(ArrayList<IconToLoad> icons_to_load, IconRetrievalListener listener) {
		synchronized (mShutdownLock) {
			if (mIsShutdown) return;
		}
		// Always uses the secondary queue, the one cancelAllPendingIconRetrieval clears; results
		// arrive only through the listener.
		submitIconTasks(icons_to_load, false, listener);
		return;
	}
	
	
	/**
	 * Receives the finished LoadIconTask, from which the icon image and its original URL can be
	 * read.
	 */
	public interface IconRetrievalListener {
		public void onError(LoadIconTask _icon);
		public void onSuccess(LoadIconTask _icon);
	}
	

	
}
