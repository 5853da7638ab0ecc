/*
 * Builds pin and location lists for a map image. The first two helpers fill lists with random grid
 * cells and random alphanumeric ids for testing. The third method keeps the package names of
 * updated system apps and non-system apps from the device's installed applications. It asks the
 * map loader's app array for each package's row and column and scales those cells to pixel
 * positions on the loader's map image. Callers own both lists, and the third method refills them
 * in place.
 */
package com.galnoto.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;

import com.galnoto.net.MapLoader;
import com.galnoto.net.NetworkVariables;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.apache.commons.lang3.RandomStringUtils;

public class MapPinsGetter {

	@SuppressWarnings("unused")
	private static final String TAG = "MapPinsGetter";
	
	// For testing only
	public static ArrayList<AppVariables.MappickersPins> getMappickersPins(int array_num_rows, int array_num_col) {
		ArrayList<AppVariables.MappickersPins> mappickers_pins = new ArrayList<AppVariables.MappickersPins>();
		int num_random_pickers = 2;
		Random random_gen = new Random();
		
		for (int j = 0; j < num_random_pickers; ++j) {
			AppVariables.MappickersPins one_picker = new AppVariables.MappickersPins();
			for (int i = 0; i < 4; ++i) {
				NetworkVariables.AppLocation app_location = new NetworkVariables.AppLocation();
				app_location.row = random_gen.nextInt(array_num_rows);
				app_location.col = random_gen.nextInt(array_num_col);
				one_picker.pins.add(app_location);
			}
			one_picker.user_id = RandomStringUtils.randomAlphanumeric(20);
			mappickers_pins.add(one_picker);
		}
		return mappickers_pins;
	}
	
	// For testing
	public static ArrayList<AppVariables.MappickerMessage> getMappickerMessages(int array_num_rows, int array_num_col) {
		ArrayList<AppVariables.MappickerMessage> mappickers_messages = new ArrayList<AppVariables.MappickerMessage>();
		
		Random random_gen = new Random();
		
		int j;
		
		for (j = 0; j < 4; ++j) {
			AppVariables.MappickerMessage one_message = new AppVariables.MappickerMessage();
			
			one_message.pins = new ArrayList<NetworkVariables.AppLocation>();
			for (int i = 0; i < 4; ++i) {
				NetworkVariables.AppLocation app_location = new NetworkVariables.AppLocation();
				app_location.row = random_gen.nextInt(array_num_rows);
				app_location.col = random_gen.nextInt(array_num_col);
				one_message.pins.add(app_location);
			}
			one_message.from_user_id = RandomStringUtils.randomAlphanumeric(20);
			one_message.message_type = AppVariables.MappickerMessageType.MESSAGE_HI;
			mappickers_messages.add(one_message);
		}
		
		for (j = 0; j < 4; ++j) {
			AppVariables.MappickerMessage one_message = new AppVariables.MappickerMessage();
			
			one_message.pins = new ArrayList<NetworkVariables.AppLocation>();
			for (int i = 0; i < 4; ++i) {
				NetworkVariables.AppLocation app_location = new NetworkVariables.AppLocation();
				app_location.row = random_gen.nextInt(array_num_rows);
				app_location.col = random_gen.nextInt(array_num_col);
				one_message.pins.add(app_location);
			}
			one_message.from_user_id = RandomStringUtils.randomAlphanumeric(20);
			// Only invite messages get a chat id of eight characters; hello messages never assign
			// one.
			one_message.wechat_id = RandomStringUtils.randomAlphanumeric(8);
			one_message.message_type = AppVariables.MappickerMessageType.MESSAGE_INVITE_CHAT;
			
			mappickers_messages.add(one_message);
		}
		
		
		return mappickers_messages;
	}
	
	/**
	 * Refills both caller-owned lists in place. app_location_in_map is cleared and rebuilt only when
	 * the loader has an app array. Otherwise it keeps its earlier contents.
	 */
	public static void getInstalledAppsAndLocationInMap(Context context,
			MapLoader map_loader,
			ArrayList<String> installed_package_names,
			ArrayList<NetworkVariables.AppLocation> app_location_in_map) {
		
		final PackageManager pm = context.getPackageManager();
		//get a list of installed apps.
		List<ApplicationInfo> apps = pm.getInstalledApplications(PackageManager.GET_META_DATA);
		
		// Cleared first so that names from an earlier call never mix with this scan.
		installed_package_names.clear();
		for (ApplicationInfo app : apps) {
			// Updated system apps are kept directly; of the rest, only apps whose FLAG_SYSTEM bit
			// is clear are kept.
			if ((app.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0) {
				installed_package_names.add(app.packageName);
			} else {
				if ((ApplicationInfo.FLAG_SYSTEM & app.flags) != 1) {
					installed_package_names.add(app.packageName);
				}
			}
		}
		
		// The image is read before the app array check, so the loader must already hold an image
		// even when no array exists.
		Bitmap map_image = map_loader.getMapImage();
		int map_height = map_image.getHeight();
		int map_width = map_image.getWidth();
		
		NetworkVariables.AppArray app_array = map_loader.getAppArray();
		
		if (app_array != null) {
			int num_rows = app_array.mNumRows;
			int num_cols = app_array.mNumCols;
			
			app_location_in_map.clear();
			// The returned locations are read by the same index as installed_package_names.
			ArrayList<NetworkVariables.AppLocation> app_loc = app_array.getRowColOfInstalledApps(installed_package_names);
			
			// Walks installed_package_names, so app_loc needs at least one entry per name. Entries
			// that are null or have -1 in row or column are skipped, so the output list can be
			// shorter than the name list.
			for (int i = 0; i < installed_package_names.size(); ++i) {
				NetworkVariables.AppLocation one_app_loc = app_loc.get(i);
				if (one_app_loc != null
						&& one_app_loc.row != -1
						&& one_app_loc.col != -1) {
					
					// Scales by the cell's fraction of the grid: row 5 of 10 on an 800-pixel map
					// gives floor(5/10*800)=400. Casting to double first keeps 5/10 from
					// truncating to 0.
					one_app_loc.y_in_map = (int)Math.floor(((double)one_app_loc.row)/num_rows*map_height);
					one_app_loc.x_in_map = (int)Math.floor(((double)one_app_loc.col)/num_cols*map_width);
					
					app_location_in_map.add(one_app_loc);
				}
			}
			
		}
	}
}
