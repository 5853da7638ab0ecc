/*
 * Gathers installed apps' map locations and shows them as the SELF picker's flags on a
 * MapImageView. setMainActivity must run before the other methods, because it fetches the
 * MapLoader they use, and setMapImageView must run before getAndShowInstalledApps. Both lists are
 * kept across calls: getAndShowInstalledApps passes them to MapPinsGetter and then shows
 * mAppLocationInMap, while getNamesOfInstalledAppsOnMap looks mInstalledPackageNames up again
 * through the loader's app array.
 */
package com.galnoto.mappick;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

import com.galnoto.net.MapLoader;
import com.galnoto.net.NetworkVariables;
import com.galnoto.util.AppVariables;
import com.galnoto.util.MapPinsGetter;

import java.util.ArrayList;

/** Button that finds the installed apps and shows them as pick flags on the map */

public class MapPinsButton extends Button
{
	private static final	String TAG = "MapPinsButton";
	
	// Contains the installed apps' package names
	private ArrayList<String> mInstalledPackageNames = new ArrayList<String>();
	
	// Contains all the apps /on the map/ details - AppLocation details
	private ArrayList<NetworkVariables.AppLocation> mAppLocationInMap = new ArrayList<NetworkVariables.AppLocation>();
	private MapImageView mMapImageView;
	protected Context mContext;
	private MainActivity mMainActivity;
	private MapLoader mMapLoader;
	
	public MapPinsButton(Context context) 
	{
		super(context);
		mContext = context;
	}
	   
	public MapPinsButton(Context context, AttributeSet attrs) 
	{
	    super(context, attrs);
	    mContext = context;
	}
	
	public MapPinsButton(Context context, AttributeSet attrs, int defStyle) 
	{
		super(context, attrs, defStyle);
		mContext = context;
	}
	
	/** Initialize */
	
	public void setMainActivity(MainActivity main_activity)
	{
		mMainActivity = main_activity; 
		mMapLoader = mMainActivity.getMapLoader();
	}
	
	public void setMapImageView(MapImageView map_image_view)
	{
		mMapImageView = map_image_view;
	}
	
	public ArrayList<InstalledAppListAdapter.TableItem> getNamesOfInstalledAppsOnMap()
	{	
		ArrayList<NetworkVariables.AppLocation> app_loc = mMapLoader.getAppArray().getRowColOfInstalledApps(mInstalledPackageNames);
		ArrayList<InstalledAppListAdapter.TableItem> names_of_apps_on_map = new ArrayList<InstalledAppListAdapter.TableItem>();

	      // Null entries and those with row or col of -1 are skipped, so the result holds only
	      // apps placed on the map, each with a name and no icon.
	      for (NetworkVariables.AppLocation one_app_loc : app_loc)
	      {
	    	  if (one_app_loc != null && one_app_loc.row != -1 && one_app_loc.col != -1)
	    	  {
	    		  InstalledAppListAdapter.TableItem item = new InstalledAppListAdapter.TableItem();
	    		  item.app_name = one_app_loc.app_name;
	    		  item.icon = null;
	    		  names_of_apps_on_map.add(item);
	    	  }
	      }

		return names_of_apps_on_map;
	}
	
	public void getAndShowInstalledApps()
	{
		MapPinsGetter.getInstalledAppsAndLocationInMap(mContext, mMapLoader, mInstalledPackageNames, mAppLocationInMap);
		// Old self flags are removed first, because showPickFlagsOnMap only adds flags.
		mMapImageView.clearPickFlagViewSelf();
		mMapImageView.showPickFlagsOnMap(mAppLocationInMap, AppVariables.MappickerId.SELF);
	}
	
	/**
	 * Returns the live field rather than a copy, so callers see later refreshes.
	 */
	public ArrayList<NetworkVariables.AppLocation> getAppLocationInMap() { return mAppLocationInMap; }
}
