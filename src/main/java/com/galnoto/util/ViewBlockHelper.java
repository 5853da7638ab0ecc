/*
 * Works out which icon urls belong to each zone of a grid of app cells around the visible block,
 * and decides which of them must be fetched. The populate methods walk rectangular cell ranges of
 * NetworkVariables.AppArray into lists for the view, its preview ring, the four neighbour blocks,
 * the far preview and all nine blocks, skipping cells that are off the grid or have no icon url.
 * The getIconUrlsToLoad methods then look each url up, first in a shared url-to-bitmap buffer and
 * then in an LruCache. Cache hits are copied into the buffer under a lock the caller supplies, and
 * misses come back as load requests. removeIconIfNoLongerInList trims that buffer back to a given
 * url list.
 */
package com.galnoto.util;

import android.graphics.Bitmap;
import android.support.v4.util.LruCache;

import com.galnoto.mappick.MapNavigationView;
import com.galnoto.net.MapLoader;
import com.galnoto.net.NetworkVariables;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

public class ViewBlockHelper {
	private static final String TAG = "ViewBlockHelper";
	
	/**
	 * Result codes of updateBufferFromLruCacheOrAskToLoad; the callers only compare them, so only
	 * their being distinct matters.
	 */
	private static final int ALL9BLOCK_BUFFER_HAS_ICON = 1;
  private static final int ICON_LRUCACHE_HIT = 2;
  private static final int ICON_LRUCACHE_MISS = 3;
    
  /**
   * A null cache acts as an empty one, so every lookup misses and the icon gets queued for
   * loading.
   */
  public static Bitmap getBitmapFromMemCache(String key, LruCache<String, Bitmap> memory_cache) {
  	return memory_cache == null ? null : memory_cache.get(key);
  }
  
  /**
   * Checks one icon in a fixed order: the nine-block buffer first, then the LruCache. Only if both
   * lack it does it append an IconToLoad carrying the url, the cell row and column, and icon_size.
   * It changes both the buffer and icons_to_load, and the callers run it inside buffer_lock. It
   * does not search icons_to_load, so a url that misses twice is queued twice.
   */
  private static int updateBufferFromLruCacheOrAskToLoad(int icon_size, 
      MapNavigationView.IconUrlAndPos icon_url_and_pos, LruCache<String, Bitmap> memory_cache,
      HashMap<String, Bitmap> buffer_icons_in_all_9_blocks, 
      ArrayList<MapLoader.IconToLoad> icons_to_load) {
    // if in the 9 block buffer already skip this icon
    int return_code;
    // The buffer is keyed by url alone, so two cells that share an icon url share one buffer
    // entry.
    if(!buffer_icons_in_all_9_blocks.containsKey(icon_url_and_pos.url)) {
      Bitmap icon_bitmap = getBitmapFromMemCache(icon_url_and_pos.url, memory_cache);
      
      if(icon_bitmap == null) {
        icons_to_load.add(new MapLoader.IconToLoad(icon_url_and_pos.url, 
            icon_url_and_pos.cell_row, icon_url_and_pos.cell_col, icon_size));
        return_code = ICON_LRUCACHE_MISS;
      } else {
        // copy the cached icon into the 9 block buffer
        buffer_icons_in_all_9_blocks.put(icon_url_and_pos.url, icon_bitmap);
        // The LruCache keeps its entry; the buffer now holds the same Bitmap reference as well.
        return_code = ICON_LRUCACHE_HIT;
      }
    } else {
      // Already buffered: the LruCache is not read and nothing is queued.
      return_code = ALL9BLOCK_BUFFER_HAS_ICON;
    }
    
    return return_code;
  }
    
  /**
   * Builds the load list for the view and then its preview ring, so view requests come first in
   * the returned list. Both loops run under a single hold of buffer_lock, and the return inside
   * the block releases it. The list is not deduplicated, so a url missing from both caches appears
   * once for each cell that uses it.
   */
  public static ArrayList<MapLoader.IconToLoad> getIconUrlsToLoadInViewAndPreview(int icon_size, 
      ArrayList<MapNavigationView.IconUrlAndPos> icon_urls_in_view, 
      ArrayList<MapNavigationView.IconUrlAndPos> icon_urls_in_preview, 
      LruCache<String, Bitmap> memory_cache,
      HashMap<String, Bitmap> buffer_icons_in_all_9_blocks, 
      Object buffer_lock) {
        
    ArrayList<MapLoader.IconToLoad> icons_to_load = new ArrayList<MapLoader.IconToLoad>();
    int all9block_buffer_hit = 0;
    int lru_hit = 0;
    synchronized (buffer_lock) {
      for(MapNavigationView.IconUrlAndPos icon_url_and_pos:icon_urls_in_view) {
	    int result = updateBufferFromLruCacheOrAskToLoad(icon_size, icon_url_and_pos, memory_cache,
	        buffer_icons_in_all_9_blocks, icons_to_load);
	    if(result == ICON_LRUCACHE_HIT) {
	      lru_hit++;
	    } else if (result == ALL9BLOCK_BUFFER_HAS_ICON) {
	      all9block_buffer_hit++;
	    }
      }
      for(MapNavigationView.IconUrlAndPos icon_url_and_pos:icon_urls_in_preview) {
        int result = updateBufferFromLruCacheOrAskToLoad(icon_size, icon_url_and_pos, memory_cache,
	        buffer_icons_in_all_9_blocks, icons_to_load);
        if(result == ICON_LRUCACHE_HIT) {
	      lru_hit++;
        } else if (result == ALL9BLOCK_BUFFER_HAS_ICON) {
          all9block_buffer_hit++;
        }
      }
      return icons_to_load;
    }
  }
  /**
   * Does the same lookup for the four neighbour blocks and then for the far preview. The combined
   * list goes through getUniqueIconsToLoad, so here each url is requested only once.
   */
  public static ArrayList<MapLoader.IconToLoad> getIconUrlsToLoadIn4NeighborAndFarPreview(
      int icon_size, int view_start_row, int view_start_col, 
      int num_app_view_rows, int num_app_view_cols, 
      int preview_ring_width, NetworkVariables.AppArray app_array,
      ArrayList<MapNavigationView.IconUrlAndPos> icon_urls_in_4_neighbors ,
      LruCache<String, Bitmap> memory_cache,
      HashMap<String, Bitmap> buffer_icons_in_all_9_blocks, 
      Object buffer_lock) {
    
	int all9block_buffer_hit = 0;
	int lru_hit = 0;
	ArrayList<MapLoader.IconToLoad> icons_to_load = new ArrayList<MapLoader.IconToLoad>();
    
    synchronized (buffer_lock) {
      for(MapNavigationView.IconUrlAndPos icon_url_and_pos : icon_urls_in_4_neighbors) {
        int result = updateBufferFromLruCacheOrAskToLoad(icon_size, icon_url_and_pos, memory_cache,
            buffer_icons_in_all_9_blocks, icons_to_load);
        if(result == ICON_LRUCACHE_HIT) {
          lru_hit++;
        } else if (result == ALL9BLOCK_BUFFER_HAS_ICON) {
          all9block_buffer_hit++;
        }
      }
    }
    
    // getFarPreviewUrls reads only app_array, so it runs outside buffer_lock. Another thread may
    // change the buffer between the two locked passes.
    ArrayList<MapNavigationView.IconUrlAndPos> farpreview_urls = 
        getFarPreviewUrls(view_start_row, view_start_col, num_app_view_rows, num_app_view_cols,
        preview_ring_width, app_array);
    synchronized (buffer_lock) {
      for(MapNavigationView.IconUrlAndPos icon_url_and_pos :  farpreview_urls) {
        int result = updateBufferFromLruCacheOrAskToLoad(icon_size, icon_url_and_pos, memory_cache,
            buffer_icons_in_all_9_blocks, icons_to_load);
        if(result == ICON_LRUCACHE_HIT) {
          lru_hit++;
        } else if (result == ALL9BLOCK_BUFFER_HAS_ICON) {
          all9block_buffer_hit++;
        }
      }
    }
    
    // Keeps the first request for each url, so a neighbour-block request takes the place of a
    // far-preview request for the same url.
    return getUniqueIconsToLoad(icons_to_load);
  }
  /**
   * Rebuilds the url list for the 3x3 block area centred on the view, plus the far preview. Rows
   * run from view_start_row - num_app_view_rows up to, but not including, view_start_row +
   * 2*num_app_view_rows, and columns likewise; with the view at row 10 and 4 rows per block, rows
   * 6 to 17 are scanned. Off-grid cells are skipped, so near an edge fewer cells count.
   */
  public static void populateIconUrlInAll9Blocks(
    int view_start_row, int view_start_col, int num_app_view_rows, int num_app_view_cols,
    int preview_ring_width, NetworkVariables.AppArray app_array, ArrayList<String> icon_urls_in_all_9_blocks) {
    
    // instead of just reload 4 neighbour blocks and far preview
    // reload and then unique
    icon_urls_in_all_9_blocks.clear();
    ArrayList<String> temp = new ArrayList<String>();
    for(int i=view_start_row-num_app_view_rows; i<view_start_row + num_app_view_rows*2; i++) {
      for(int j=view_start_col-num_app_view_cols; j<view_start_col + num_app_view_cols*2; j++) {
        // Same filter as putIntoUrlListIfValid, written inline because this list holds bare url
        // strings rather than IconUrlAndPos entries.
        if(i >= 0 && i < app_array.mNumRows &&
          j >= 0 && j < app_array.mNumCols &&
          app_array.getAppItem(i,j)!= null &&
          !"".equals(app_array.getAppItemIconUrl(i,j))) {
            temp.add(app_array.getAppItemIconUrl(i,j));
        }
      }
    }
    // Most far-preview cells already lie inside the scanned 3x3 area and collapse in the dedup
    // below; only the strips beyond the outer edges of the side neighbours add new cells.
    ArrayList<MapNavigationView.IconUrlAndPos> farpreview_urls = 
      getFarPreviewUrls(view_start_row, view_start_col, num_app_view_rows, num_app_view_cols,
      preview_ring_width, app_array);
    for(MapNavigationView.IconUrlAndPos icon_url_and_pos : farpreview_urls) {
      temp.add(icon_url_and_pos.url);
    }
    // getUniqueStrings goes through a HashSet, so the order in icon_urls_in_all_9_blocks does not
    // follow grid order.
    icon_urls_in_all_9_blocks.addAll(getUniqueStrings(temp));
  }
  
  /**
   * Far preview is the ring of width preview_ring_width around each of the four neighbour blocks,
   * except where that ring is the view's own preview ring. Pieces of two neighbours' rings can
   * cover the same cells, so the list is deduplicated by url before it is returned.
   */
  public static ArrayList<MapNavigationView.IconUrlAndPos> getFarPreviewUrls(
    int view_start_row, int view_start_col,	int num_app_view_rows, int num_app_view_cols,
    int preview_ring_width, 
    NetworkVariables.AppArray app_array) {
    
	ArrayList<MapNavigationView.IconUrlAndPos> farpreview_url_list = 
      new ArrayList<MapNavigationView.IconUrlAndPos> ();
      
    //pieces of blocks, some are duplicated but icon there is just one in memory anyway
    
    int row_start = view_start_row;
    // Strip beyond the right neighbour's outer edge, outside the 3x3 area. With the view at
    // (10,20), 4x5 blocks and ring width 1, it covers rows 10-13, column 30.
    int row_end = view_start_row + num_app_view_rows;
    int col_start = view_start_col + num_app_view_cols*2;
    int col_end = num_app_view_cols * 2 + view_start_col + preview_ring_width;
    for(int i=row_start; i<row_end; i++) {
      for(int j=col_start; j<col_end; j++) {
        putIntoUrlListIfValid(i, j, app_array, farpreview_url_list);
      }
    }
    // Strip below the bottom neighbour, across the view's columns; example: row 18, cols 20-24.
    row_start = view_start_row + num_app_view_rows*2;
    row_end = num_app_view_rows*2 + view_start_row + preview_ring_width;
    col_start = view_start_col;
    col_end = view_start_col + num_app_view_cols;
    for(int i=row_start; i<row_end; i++) {
      for(int j=col_start; j<col_end; j++) {
        putIntoUrlListIfValid(i, j, app_array, farpreview_url_list);
      }
    }
    // Strip left of the left neighbour; example: rows 10-13, column 14.
    row_start = view_start_row;
    row_end = view_start_row + num_app_view_rows;
    col_start = view_start_col - num_app_view_cols - preview_ring_width;
    col_end = view_start_col - num_app_view_cols;
    for(int i=row_start; i<row_end; i++) {
      for(int j=col_start; j<col_end; j++) {
        putIntoUrlListIfValid(i, j, app_array, farpreview_url_list);
      }
    }
    // Strip above the top neighbour; example: row 5, cols 20-24.
    row_start = view_start_row - num_app_view_rows - preview_ring_width;
    row_end = view_start_row - num_app_view_rows;
    col_start = view_start_col;
    col_end = view_start_col + num_app_view_cols;
    for(int i=row_start; i<row_end; i++) {
      for(int j=col_start; j<col_end; j++) {
        putIntoUrlListIfValid(i, j, app_array, farpreview_url_list);
      }
    }
    // The next four strips sit in the diagonal blocks, along the right and left neighbours at full
    // neighbour width. This one covers the rows just above the right neighbour, including the
    // top-right corner cell that the preview ring skips; example: row 9, cols 25-29.
    row_start = view_start_row - preview_ring_width;
    row_end = view_start_row;
    col_start = view_start_col + num_app_view_cols;
    col_end = num_app_view_cols*2 + view_start_col;
    for(int i=row_start; i<row_end; i++) {
      for(int j=col_start; j<col_end; j++) {
        putIntoUrlListIfValid(i, j, app_array, farpreview_url_list);
      }
    }
    // Rows just below the right neighbour; example: row 14, cols 25-29.
    row_start = view_start_row+ num_app_view_rows;
    row_end = view_start_row + num_app_view_rows + preview_ring_width;
    col_start = view_start_col + num_app_view_cols;
    col_end = num_app_view_cols*2 + view_start_col;
    for(int i=row_start; i<row_end; i++) {
      for(int j=col_start; j<col_end; j++) {
        putIntoUrlListIfValid(i, j, app_array, farpreview_url_list);
      }
    }
    // Rows just above the left neighbour; example: row 9, cols 15-19.
    row_start = view_start_row - preview_ring_width;
    row_end = view_start_row;
    col_start = view_start_col - num_app_view_cols;
    col_end = view_start_col ;
    for(int i=row_start; i<row_end; i++) {
      for(int j=col_start; j<col_end; j++) {
        putIntoUrlListIfValid(i, j, app_array, farpreview_url_list);
      }
    }
    // Rows just below the left neighbour; example: row 14, cols 15-19.
    row_start = view_start_row + num_app_view_rows;
    row_end = view_start_row + num_app_view_rows + preview_ring_width;
    col_start = view_start_col - num_app_view_cols;
    col_end = view_start_col ;
    for(int i=row_start; i<row_end; i++) {
      for(int j=col_start; j<col_end; j++) {
        putIntoUrlListIfValid(i, j, app_array, farpreview_url_list);
      }
    }
    // Ends at view_start_row - preview_ring_width because the rows below were already taken by the
    // strip at view_start_row - preview_ring_width above.
    row_start = view_start_row - num_app_view_rows;
    row_end = view_start_row - preview_ring_width;
    // The columns are the preview_ring_width columns just right of the top neighbour; example:
    // rows 6-8, column 25.
    col_start = view_start_col + num_app_view_cols;
    col_end = view_start_col + num_app_view_cols + preview_ring_width;
    for(int i=row_start; i<row_end; i++) {
      for(int j=col_start; j<col_end; j++) {
        putIntoUrlListIfValid(i, j, app_array, farpreview_url_list);
      }
    }
    // Right of the bottom neighbour, starting below the rows that the strip at view_start_row +
    // num_app_view_rows already took; example: rows 15-17, column 25.
    row_start = view_start_row + num_app_view_rows + preview_ring_width;
    row_end = num_app_view_rows * 2 + view_start_row;
    col_start = view_start_col + num_app_view_cols;
    col_end = view_start_col + num_app_view_cols + preview_ring_width;
    for(int i=row_start; i<row_end; i++) {
      for(int j=col_start; j<col_end; j++) {
        putIntoUrlListIfValid(i, j, app_array, farpreview_url_list);
      }
    }
    // Left of the top neighbour; example: rows 6-8, column 19.
    row_start = view_start_row - num_app_view_rows;
    row_end = view_start_row - preview_ring_width;
    col_start = view_start_col - preview_ring_width;
    col_end = view_start_col ;
    for(int i=row_start; i<row_end; i++) {
      for(int j=col_start; j<col_end; j++) {
        putIntoUrlListIfValid(i, j, app_array, farpreview_url_list);
      }
    }
    // Left of the bottom neighbour; example: rows 15-17, column 19.
    row_start = view_start_row + num_app_view_rows + preview_ring_width;
    row_end = num_app_view_rows * 2 + view_start_row;
    col_start = view_start_col - preview_ring_width;
    col_end = view_start_col;
    for(int i=row_start; i<row_end; i++) {
      for(int j=col_start; j<col_end; j++) {
        putIntoUrlListIfValid(i, j, app_array, farpreview_url_list);
      }
    }
    // Where strips meet, the first cell found for a url is the one kept, in the strip order above.
    return getUniqueIconsUrlAndPos(farpreview_url_list);
  }
  /**
   * Row-major scan of the view block alone, after clearing the output. Off-grid cells are skipped,
   * so a negative start or a view hanging past the grid edge just yields fewer entries.
   */
  public static void populateIconUrlInView(
    int view_start_row, int view_start_col,int num_app_view_rows, int num_app_view_cols,
    NetworkVariables.AppArray app_array, 
    ArrayList<MapNavigationView.IconUrlAndPos> icon_urls_in_view) {
      
    icon_urls_in_view.clear();
    for(int i=view_start_row; i<view_start_row + num_app_view_rows; i++) {
      for(int j=view_start_col; j<view_start_col + num_app_view_cols; j++) {
        if(i >= 0 && i < app_array.mNumRows &&
          j >= 0 && j < app_array.mNumCols &&
          app_array.getAppItem(i,j)!= null &&
          !"".equals(app_array.getAppItemIconUrl(i,j))) {
          icon_urls_in_view.add(new MapNavigationView.IconUrlAndPos(
            app_array.getAppItemIconUrl(i,j), i, j));
        }
      }
    }
  }
    
  /**
   * Four sides only. The corner squares of width preview_ring_width are not part of the preview;
   * getFarPreviewUrls reaches the diagonal ones.
   */
  public static void populateIconUrlInPreView(
    int view_start_row, int view_start_col, int num_app_view_rows, int num_app_view_cols,
    int preview_ring_width, NetworkVariables.AppArray app_array, 
    ArrayList<MapNavigationView.IconUrlAndPos> icon_urls_in_preview) {
      
    icon_urls_in_preview.clear();
    int row_start;
    int row_end;
    int col_start;
    int col_end;
    
    // above the view
    row_start = view_start_row - preview_ring_width;
    row_end = view_start_row;
    col_start = view_start_col;
    col_end = view_start_col + num_app_view_cols;
    for(int i=row_start; i<row_end; i++) {
      for(int j=col_start; j<col_end; j++) {
        putIntoUrlListIfValid(i, j, app_array, icon_urls_in_preview);
      }
    }
    // below the view
    row_start = view_start_row + num_app_view_rows;
    row_end = view_start_row + num_app_view_rows + preview_ring_width;
    col_start = view_start_col;
    col_end = view_start_col + num_app_view_cols;
    for(int i=row_start; i<row_end; i++) {
      for(int j=col_start; j<col_end; j++) {
          putIntoUrlListIfValid(i, j, app_array, icon_urls_in_preview);
      }
    }
    // left of the view
    row_start = view_start_row;
    row_end = view_start_row + num_app_view_rows;
    // Example: rows 10-13, column 19.
    col_start = view_start_col - preview_ring_width;
    col_end = view_start_col;
    for(int i=row_start; i<row_end; i++) {
      for(int j=col_start; j<col_end; j++) {
        putIntoUrlListIfValid(i, j, app_array, icon_urls_in_preview);
      }
    }
    // right of the view
    row_start = view_start_row;
    row_end = view_start_row + num_app_view_rows ;
    col_start = view_start_col + num_app_view_cols;
    col_end = view_start_col + num_app_view_cols + preview_ring_width;
    for(int i=row_start; i<row_end; i++) {
      for(int j=col_start; j<col_end; j++) {
        putIntoUrlListIfValid(i, j, app_array, icon_urls_in_preview);
      }
    }
  }
    
  /**
   * Each neighbour block minus the strip next to the view, which belongs to the preview ring. If
   * preview_ring_width is at least the block size, the range is empty and that neighbour adds
   * nothing.
   */
  public static void populateIconUrlIn4Neighbors(
    int view_start_row, int view_start_col, int num_app_view_rows, int num_app_view_cols,
    int preview_ring_width, NetworkVariables.AppArray app_array, 
    ArrayList<MapNavigationView.IconUrlAndPos> icon_urls_in_4_neighbors) {
    
    // Cleared first; ranges that fall off the grid are filtered cell by cell in
    // putIntoUrlListIfValid.
    icon_urls_in_4_neighbors.clear();
    int row_start;
    int row_end;
    int col_start;
    int col_end;
    
    // right neighbour, without the preview ring
    row_start = view_start_row;
    row_end = view_start_row + num_app_view_rows;
    // Starts preview_ring_width columns past the view's right edge; with the view at column 20, 5
    // columns and width 1, that is cols 26-29.
    col_start = view_start_col + num_app_view_cols + preview_ring_width;
    col_end = view_start_col + num_app_view_cols*2;
    for(int i=row_start; i<row_end; i++) {
      for(int j=col_start; j<col_end; j++) {
        putIntoUrlListIfValid(i, j, app_array, icon_urls_in_4_neighbors);
      }
    }
    // bottom neighbour, without the preview ring
    row_start = view_start_row + preview_ring_width + num_app_view_rows;
    row_end = view_start_row + num_app_view_rows*2;
    col_start = view_start_col;
    col_end = view_start_col + num_app_view_cols;
    for(int i=row_start; i<row_end; i++) {
      for(int j=col_start; j<col_end; j++) {
        putIntoUrlListIfValid(i, j, app_array, icon_urls_in_4_neighbors);
      }
    }
    // left neighbour, without the preview ring
    row_start = view_start_row;
    row_end = view_start_row + num_app_view_rows;
    col_start = view_start_col - num_app_view_cols;
    col_end = view_start_col - preview_ring_width;
    for(int i=row_start; i<row_end; i++) {
      for(int j=col_start; j<col_end; j++) {
        putIntoUrlListIfValid(i, j, app_array, icon_urls_in_4_neighbors);
      }
    }
    // top neighbour, without the preview ring
    row_start = view_start_row - num_app_view_rows;
    // Stops preview_ring_width rows above the view; with the view at row 10, 4 rows and width 1,
    // rows 6-8 are taken.
    row_end = view_start_row - preview_ring_width;
    col_start = view_start_col;
    col_end = view_start_col + num_app_view_cols;
    for(int i=row_start; i<row_end; i++) {
      for(int j=col_start; j<col_end; j++) {
        putIntoUrlListIfValid(i, j, app_array, icon_urls_in_4_neighbors);
      }
    }
  }
    
  /**
   * Sets the nine-block url list to the view and preview urls only. It goes through a HashSet, so
   * duplicates collapse and the order is not kept.
   */
  public static void fillAll9BlocksIconUrlsOnlyWithViewPreview(ArrayList<MapNavigationView.IconUrlAndPos> icon_urls_in_view, 
    ArrayList<MapNavigationView.IconUrlAndPos> icon_urls_in_preview, ArrayList<String> icon_urls_in_all_9_blocks) {

    icon_urls_in_all_9_blocks.clear();
    ArrayList<String> temp = new ArrayList<String>();
    for(MapNavigationView.IconUrlAndPos item : icon_urls_in_view) {
      temp.add(item.url);
    }
    for(MapNavigationView.IconUrlAndPos item : icon_urls_in_preview) {
      temp.add(item.url);
    }
    icon_urls_in_all_9_blocks.addAll(getUniqueStrings(temp));
  }
    
  /**
   * Fills the four-neighbour list with the view and preview entries instead of neighbour cells.
   * getUniqueIconsUrlAndPos keeps the first entry per url, so a url found in both keeps its view
   * position.
   */
  public static void fill4NeighborIconUrlsOnlyWithViewPreview(ArrayList<MapNavigationView.IconUrlAndPos> icon_urls_in_view, 
    ArrayList<MapNavigationView.IconUrlAndPos> icon_urls_in_preview, ArrayList<MapNavigationView.IconUrlAndPos> icon_urls_in_4_neighbors) {
      
    icon_urls_in_4_neighbors.clear();
    ArrayList<MapNavigationView.IconUrlAndPos> temp = new ArrayList<MapNavigationView.IconUrlAndPos>();
    temp.addAll(icon_urls_in_view);
    temp.addAll(icon_urls_in_preview);
    icon_urls_in_4_neighbors.addAll(getUniqueIconsUrlAndPos(temp));
  }
    
  /**
   * Shared cell filter: the cell must be on the grid, hold an item, and have an icon url other
   * than the empty string. A null url passes, since "".equals(null) is false; the dedup helpers
   * compare urls in a null-safe way.
   */
  private static void putIntoUrlListIfValid(int row, int col, NetworkVariables.AppArray app_array, 
                                            ArrayList<MapNavigationView.IconUrlAndPos> url_list) {
    if(row >= 0 && row < app_array.mNumRows &&
      col >= 0 && col < app_array.mNumCols &&
      app_array.getAppItem(row,col)!= null &&
      !"".equals(app_array.getAppItemIconUrl(row,col))) {
        url_list.add(new MapNavigationView.IconUrlAndPos(app_array.getAppItemIconUrl(row,col), row, col));
    }
  }
  
  /**
   * Order is not kept, and a null entry, if present, survives once.
   */
  public static ArrayList<String> getUniqueStrings(ArrayList<String> list_in) {
    return new ArrayList<String>(new HashSet<String>(list_in));
  }
  
  /**
   * Quadratic scan that keeps the first request for each url and keeps the input order; e.g.
   * [a@(1,1), b@(1,2), a@(3,3)] becomes [a@(1,1), b@(1,2)]. Two null urls count as equal.
   */
  public static ArrayList<MapLoader.IconToLoad> getUniqueIconsToLoad(ArrayList<MapLoader.IconToLoad> list_in) {
    ArrayList<MapLoader.IconToLoad> unique_icons_to_load = new ArrayList<MapLoader.IconToLoad>();
    for(MapLoader.IconToLoad icon_to_load : list_in) {
      boolean found = false;
      for(MapLoader.IconToLoad icon_added : unique_icons_to_load) {
        if(icon_added.url == null ? icon_to_load.url == null : icon_added.url.equals(icon_to_load.url)) {
          found = true;
          break;
        }
      }
      if(!found) {
        unique_icons_to_load.add(icon_to_load);
      }
    }
    return unique_icons_to_load;
  }
  
  /**
   * Same first-wins, order-keeping dedup as getUniqueIconsToLoad, applied to IconUrlAndPos
   * entries; the cell positions of later duplicates are dropped.
   */
  public static ArrayList<MapNavigationView.IconUrlAndPos> getUniqueIconsUrlAndPos(
    ArrayList<MapNavigationView.IconUrlAndPos> list_in) {
    ArrayList<MapNavigationView.IconUrlAndPos> unique_icons = 
      new ArrayList<MapNavigationView.IconUrlAndPos>();
    for(MapNavigationView.IconUrlAndPos icon_in : list_in) {
      boolean found = false;
      for(MapNavigationView.IconUrlAndPos icon_added : unique_icons) {
        if(icon_added.url == null ? icon_in.url == null : icon_added.url.equals(icon_in.url)) {
          found = true;
          break;
        }
      }
      if(!found) {
        unique_icons.add(icon_in);
      }
    }
    return unique_icons;
  }
  
  /**
   * Drops every buffer entry whose url is absent from icon_list. The keys are collected first and
   * removed in a second loop, because removing from a HashMap while iterating its keySet throws
   * ConcurrentModificationException. Each contains call scans the list linearly.
   */
  public static void removeIconIfNoLongerInList(ArrayList<String> icon_list, 
    HashMap<String, Bitmap> url_to_icon) {
    ArrayList<String> url_no_longer_in_list = new ArrayList<String>();
    for (String url : url_to_icon.keySet()) {
      if(!icon_list.contains(url)) {
        url_no_longer_in_list.add(url);
      }
    }
    for(String url : url_no_longer_in_list) {
      url_to_icon.remove(url);
    }
  }
}
