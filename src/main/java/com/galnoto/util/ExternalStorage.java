/*
 * Saves and restores app state in two places. A small settings record goes to a private internal
 * file as a sequence of serialized objects led by a format version; reading accepts older versions
 * and leaves defaults for fields they lack. Per-AppType data goes to external storage as two
 * files, a serialized app array with its versions and a JPEG map image; reading needs both files
 * and an exact version match, and resolves only allowlisted classes. Every method reports failure
 * as false instead of throwing, and the read methods fill the caller's holder in place, so fields
 * read before a failure stay changed.
 */
package com.galnoto.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;

import com.galnoto.net.NetworkVariables;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

public class ExternalStorage 
{
	private static final String TAG = "ExternalStorage";
	
	/**
	 * Reads are positional, so any field added to saveToInternal must come with a higher version
	 * here and a matching version check in readFromInternal.
	 */
	public static final int CURRENT_INTERNAL_SAVE_FORMAT_VERSION = 3;
	
	/**
	 * readFromExternal rejects any other version outright, unlike the internal format, which also
	 * reads older versions.
	 */
	private static final int CURRENT_EXTERNAL_SAVE_FORMAT_VERSION = 1;
	
	// The classes that an external save file holds. Other apps can write to external storage, so
	// any other class in the file is refused before an object of it is built.
	private static final List<String> EXTERNAL_SAVE_FILE_CLASSES = Arrays.asList(
			Integer.class.getName(), Number.class.getName(), HashMap.class.getName(), LinkedHashMap.class.getName(),
			NetworkVariables.AppArray.class.getName(), NetworkVariables.AppItem.class.getName());
	
	/**
	 * ObjectInputStream calls resolveClass for every class descriptor in the stream, including the
	 * serializable superclass of each stored class, which is why Number sits beside Integer; names
	 * must match Class.getName exactly.
	 */
	private static class ExternalSaveFileInputStream extends ObjectInputStream {
		public ExternalSaveFileInputStream(InputStream in) throws IOException {
			super(in);
		}
		
		@Override
		protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
			if (!EXTERNAL_SAVE_FILE_CLASSES.contains(desc.getName()))
				throw new InvalidClassException(desc.getName(), "not a class of the save file");
			return super.resolveClass(desc);
		}
	}
	
	/**
	 * These defaults are what readFromInternal leaves for fields an older file lacks, e.g. a
	 * version 1 file keeps user_id empty and have_okayed_enable_shake false.
	 */
	public static class InternalMemoryStoredVars {
		/**
		 * When false, saveToInternal returns true without touching the file.
		 */
		public boolean should_save_to_internal = true;
		public Integer save_format_version = CURRENT_INTERNAL_SAVE_FORMAT_VERSION;
		public Boolean have_shown_tutorial = false;
		public String user_id = "";
		public Boolean have_okayed_enable_shake = false; /* whether the user has okayed the enable-shake dialog */
    }
	
	private static String getInternalStorageFilename() {
		return "mps_internal.sav";
    }
	
	public static Boolean saveToInternal (
			AppVariables.AppType app_type,
			InternalMemoryStoredVars internal_store_vars,
			Context context) {
		Boolean success;
		
		if (!internal_store_vars.should_save_to_internal) {
			success = true;
		} else {
			// MODE_PRIVATE replaces any earlier file; try-with-resources closes the object, buffer
			// and file streams in reverse order even when a write throws.
			try (FileOutputStream fOut = context.openFileOutput(getInternalStorageFilename(), Context.MODE_PRIVATE);
				 BufferedOutputStream bOut = new BufferedOutputStream(fOut);
		         ObjectOutputStream oOut = new ObjectOutputStream(bOut)) {
		        
		        // The write order must equal the read order in readFromInternal; the version goes
		        // first so the reader knows which later fields exist.
		        oOut.writeObject(internal_store_vars.save_format_version);
		        oOut.writeObject(internal_store_vars.have_shown_tutorial);
		        oOut.writeObject(internal_store_vars.user_id);
		        oOut.writeObject(internal_store_vars.have_okayed_enable_shake);
		        
				oOut.flush();
 
			    
		        success = true;
			}
			catch (IOException e) {
				success = false;
			}
		    catch (Exception e) {
		    	//java.io.NotSerializableException etc
		    	success = false;
		    }
		}
	    
	    return success;
    }
	
	public static boolean readFromInternal (
			AppVariables.AppType app_type,
			InternalMemoryStoredVars internal_store_vars,
			Context context) 
	{
		boolean success;
		
		try (BufferedInputStream bIn = new BufferedInputStream(context.openFileInput(getInternalStorageFilename()));
	         ObjectInputStream ois = new ObjectInputStream(bIn))
		{
	        	        
	        // Only the version and the tutorial flag exist in every format. A missing file throws
	        // FileNotFoundException, an IOException, so a first launch returns false with all
	        // defaults kept.
	        internal_store_vars.save_format_version = (Integer) ois.readObject();
	        internal_store_vars.have_shown_tutorial = (Boolean) ois.readObject();
	        // Example: a version 2 file yields user_id but leaves have_okayed_enable_shake at
	        // whatever the holder already had.
	        if (internal_store_vars.save_format_version >= 2) {
	        	internal_store_vars.user_id = (String) ois.readObject();
	        }
	        if (internal_store_vars.save_format_version >=3) {
	        /* format version 3 adds have_okayed_enable_shake */
	        	internal_store_vars.have_okayed_enable_shake = (Boolean) ois.readObject();
	        }

	        		
		    success = true;
		}
		catch (IOException e) {
			success = false;
		}
		catch (ClassNotFoundException e) {
			success = false;
		}
		catch (Exception e) {
	    	success = false;
	    }

		return success;
    }
	
	/**
	 * The path ends with a slash, so callers append a bare name from getSaveFileName or
	 * getMapSaveFileName.
	 */
	public static String getFullPathname(Context context) {		
		return Environment.getExternalStorageDirectory().getAbsolutePath()
                + "/Android/data/" + context.getPackageName() + "/files/";
	}
	
	public static String getSaveFileName(AppVariables.AppType app_type) {
		String file_name;
		
		switch (app_type) {
		case GAME:
			file_name = "mps_dga.sav";
			break;
		case HEALTH_LIFESTYLE:
			file_name = "mps_dgl.sav";
			break;
        default:
            file_name = "";
		}
		
		return file_name;
	}
	
	public static String getMapSaveFileName(AppVariables.AppType app_type) {
		String file_name;
		
		switch (app_type) {
		case GAME:
			file_name = "mpsmap_dga.sav";
			break;
		case HEALTH_LIFESTYLE:
			file_name = "mpsmap_dhl.sav";
			break;
        default:
            file_name = "";
		}
		
		return file_name;
	}
	
	/**
	 * The should_save flags let saveToExternal skip either file, but readFromExternal always needs
	 * both.
	 */
	public static class ExternalStoredVars {
		public Integer save_format_version = CURRENT_EXTERNAL_SAVE_FORMAT_VERSION;
		
		public Integer mapembedding_composite_version = NetworkVariables.NO_VERSION;
		
		public boolean should_save_map = true;
		public Bitmap whole_map = null;
		
		public boolean should_save_array = true;
		public NetworkVariables.AppArray app_array = null;		
    }
		
	public static Boolean saveToExternal (
			AppVariables.AppType app_type,
			ExternalStoredVars external_store_vars,
			Context context) {
	    String state = Environment.getExternalStorageState();
	    boolean external_storage_available = false;
	    boolean external_storage_writeable = false;
	    boolean success;
	    
	    // Only a mounted writable medium goes on; read-only or missing media make the method
	    // return false without writing anything.
	    if (Environment.MEDIA_MOUNTED.equals(state)) {
	        // We can read and write the media
	    	external_storage_available = external_storage_writeable = true;
	    } else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
	        // We can only read the media
	    	external_storage_available = true;
	    	external_storage_writeable = false;
	    } else {
	        // Something else is wrong. It may be one of many other states, but all we need
	        //  to know is we can neither read nor write
	    	external_storage_available = external_storage_writeable = false;
	    }
	    
	    String path = getFullPathname(context);
	    
	    if (external_storage_available && external_storage_writeable) {
	    	try {
	    		// The mkdirs result is not checked, so a directory that could not be made surfaces
	    		// as an IOException from the FileOutputStream below.
	    		boolean exists = (new File(path)).exists();
	    		if (!exists){
	    			(new File(path)).mkdirs();
	    		}
	    		
	    		if (external_store_vars.should_save_array) {
	    			try (FileOutputStream fOut = new FileOutputStream(path + getSaveFileName(app_type));
	    			     BufferedOutputStream bOut = new BufferedOutputStream(fOut);
	    			     ObjectOutputStream oOut = new ObjectOutputStream(bOut)) {

	        		// The order is version, composite version, then the array; readFromExternal
	        		// reads them back in that same order.
	        		oOut.writeObject(external_store_vars.save_format_version);
	        		
	        		oOut.writeObject(external_store_vars.mapembedding_composite_version);

	        		oOut.writeObject(external_store_vars.app_array);
	        		oOut.flush();
	    			}
	        	}
	    		
	    		if (external_store_vars.should_save_map) {
	    			try (FileOutputStream fOut = new FileOutputStream(path + getMapSaveFileName(app_type))) {
	    			
	    			// whole_map must be non-null when should_save_map is set; otherwise the
	    			// NullPointerException is caught and false is returned, though the array file
	    			// may already be written.
	    			external_store_vars.whole_map.compress(Bitmap.CompressFormat.JPEG, 90, fOut);
	    			fOut.flush();
	    			}
	    		}

	    		success = true;
	    		}
	    	catch (IOException e) {
    			success = false;
		    	}
	    	catch (Exception e) {
	    		//java.io.NotSerializableException etc
			    	success = false;
			    }
	    	
    		return success;
    	} else {
    		return false;
	    }
	    
    }
	
	public static boolean readFromExternal(AppVariables.AppType app_type, ExternalStoredVars external_store_vars, Context context) {
	    boolean external_storage_available;
	    String state = Environment.getExternalStorageState();
	    
	    // Read-only media are enough for reading.
	    if (Environment.MEDIA_MOUNTED.equals(state)) {
	        // We can read and write the media
	    	external_storage_available = true;
	    } else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
	        // We can only read the media
	    	external_storage_available = true;
	    } else {
	        // Something else is wrong. It may be one of many other states, but all we need
	        //  to know is we can neither read nor write
	    	external_storage_available = false;
	    }

	    
	    String general_sav_filename = getFullPathname(context) + getSaveFileName(app_type);
	    String map_sav_filename = getFullPathname(context) + getMapSaveFileName(app_type);
	    	    
	    // Both files must exist; if either one is missing, false is returned before anything is
	    // opened.
	    if (external_storage_available && (new File(general_sav_filename)).exists() && (new File(map_sav_filename)).exists()) {
	    	try (BufferedInputStream bIn = new BufferedInputStream(new FileInputStream(general_sav_filename));
	        	 ObjectInputStream ois = new ExternalSaveFileInputStream(bIn)) {
	        	        
	        	int save_format_version = (Integer) ois.readObject();
		        
	        	// The version is stored on the holder before the check, so after a mismatch the
	        	// holder carries the file's version.
	        	external_store_vars.save_format_version = save_format_version;
		        if (save_format_version != CURRENT_EXTERNAL_SAVE_FORMAT_VERSION) {
		        	return false;
			    }
		        
		        external_store_vars.mapembedding_composite_version = (Integer) ois.readObject();

		        external_store_vars.app_array = (NetworkVariables.AppArray) ois.readObject();

		        // RGB_565 takes two bytes per pixel against four for ARGB_8888, and the JPEG has
		        // no alpha to lose.
		        BitmapFactory.Options opts = new BitmapFactory.Options();
		        opts.inPreferredConfig = Bitmap.Config.RGB_565;
		        opts.inDither = true;

		        // decodeFile returns null instead of throwing when the file cannot be decoded,
		        // hence the explicit null check.
		        external_store_vars.whole_map = BitmapFactory.decodeFile(map_sav_filename, opts);     	
		        if (external_store_vars.whole_map == null) {
		        	return false;
		        }
		        
		      	if (external_store_vars.app_array == null) {
		      		return false;
		      	}
		      	
		      	return true;
		    }
	    	
	    	catch (IOException e) {
	    		return false;
		    }
	    	catch (ClassNotFoundException e) {
	    		return false;
	    	}
	    	catch (Exception e) {
	    	//java.io.NotSerializableException etc
		    	return false;
		    }
	    	
	    } else {
	    	return false;
	    }
    }
}
