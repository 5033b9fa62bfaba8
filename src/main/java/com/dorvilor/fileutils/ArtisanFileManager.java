/*
 * Stores the playlist on the device and offers general file helpers rooted under the app's private
 * files directory. savePlaylist serializes with the shared Jackson mapper and writes UTF-16 text
 * through writeOnFile, and loadPlaylist reads it back through readFile and maps it to the
 * requested type. Both find the file through getPlaylistFilename, which joins the home directory,
 * the playlists folder and the configured app id and version, creating the folder when needed.
 * Failures are logged and returned as false or null, except in writeOnFile, which throws
 * ArtisanException.
 */
package com.dorvilor.fileutils;

import android.content.res.AssetManager;

import com.dorvilor.configuration.ArtisanConfiguration;
import com.dorvilor.error.ArtisanException;
import com.dorvilor.jackson.JacksonUtils;
import com.dorvilor.playlist.model.ArtisanPlaylist;
import com.dorvilor.services.IArtisanService;
import com.dorvilor.utils.ArtisanDebug;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;

public class ArtisanFileManager implements FileManager {

	/**
	 * These constants fix the on-disk layout: files dir, then artisan_library, then playlists,
	 * then appID-version, then playlist.json.
	 */
	public final static String ARTISAN_ROOT_DIRECTORY = "artisan_library";
	public final static String AR_PLAYLIST_DIRECTORY = "playlists";
	public final static String AR_PLAYLIST_JSON_FILE_NAME = "playlist.json";
	public final static String AR_CONFIG_JSON_FILE_NAME = "config.json";

	private IArtisanService service;

	public ArtisanFileManager(IArtisanService service) {
		this.service = service;
	}

	@Override
	public boolean createDirectory(String filePath) {
		if (filePath == null) {
			ArtisanDebug.e("Attempted to create directory with null string");
			return false;
		}
		// An existing path, whether a file or a directory, counts as success without any check of
		// its type.
		if (!fileExists(filePath)) {
			File f = new File(filePath);
			// mkdirs also creates missing parent directories and returns false if it could not
			// create them.
			return f.mkdirs();
		}
		return true;
	}

	@Override
	public boolean fileExists(String filePath) {
		File f = new File(filePath);
		return f.exists();
	}

	@Override
	public boolean savePlaylist(ArtisanPlaylist playlist) {

		ObjectMapper mapper = JacksonUtils.getDefaultMapper();
		String jsonString;

		try {
			jsonString = mapper.writeValueAsString(playlist);
		} catch (IOException e) {
			ArtisanDebug.d("Failed to write playlist to disk", e);
			return false;
		}

		// Logs the full serialized playlist at debug level.
		ArtisanDebug.d(new StringBuilder().append("about to save ").append(jsonString).toString());

		// A null playlist still serializes, since Jackson writes the text "null", so that text is
		// saved and the logs name the object "Null".
		String objectName = "Null";
		if (playlist != null) {
			objectName = playlist.getClass().getSimpleName();
		}
		String filePathName = getPlaylistFilename();

		// writeOnFile reports failure by throwing, so the catch below is the path that reaches the
		// final false.
		try {
			if(writeOnFile(filePathName, jsonString)){
				ArtisanDebug.d(String.format("%s object saved successfully on %s", objectName, filePathName));
				return true;
			}
		} catch (ArtisanException e) {
			ArtisanDebug.e("error saving file", e);
		}
		ArtisanDebug.e(String.format("Failed to write %s object on %s", objectName, filePathName));
		return false;
	}

	@Override
	public Object loadPlaylist(TypeReference<?> valueTypeRef) {
		// Returns null when the file is absent or unreadable, and also when parsing fails, because
		// every exception is caught and logged.
		Object artisanPlaylist = null;
		try {
			String data = readFile(getPlaylistFilename());
			if (data != null) {
				ObjectMapper mapper = JacksonUtils.getDefaultMapper();
				artisanPlaylist = mapper.readValue(data, valueTypeRef);
			} else {
				ArtisanDebug.v("No playlist on disk");
			}
			return artisanPlaylist;
		} catch (Exception e) {
			ArtisanDebug.e("EXCEPTION", "Error loading artisan playliat from disk", e);
		}
		return artisanPlaylist;
	}

	@Override
	public boolean deleteFileOrDirectory(String filePath) {
		boolean result = true;

		// A null path, or one that does not exist, counts as deleted and returns true.
		if (filePath == null) {
			return result;
		}

		File file = new File(filePath);
		if (!file.exists()) {
			result = true;
		} else {
			result = deleteRecursive(file);
		}
		return result;
	}

	private boolean deleteRecursive(File fileOrDirectory) {
		boolean result = true;
		// Children are deleted first because a directory can only be removed once empty. After the
		// first failure the && short-circuits, so the remaining entries are left in place.
		if (fileOrDirectory.isDirectory()){
			for (File child : fileOrDirectory.listFiles()){
				result = result && deleteRecursive(child);
			} 
		}
		result = result && fileOrDirectory.delete(); 

		return result;
	}

	@Override
	public boolean moveFileOrDirectory(String sourcePath, String destinationPath) {

		boolean result = false;
		File sourceFile = new File(sourcePath);
		File targetFile = new File(destinationPath);
		
		// renameTo returns false instead of throwing when the move fails.
		result = sourceFile.renameTo(targetFile);

		return result;
	}

	@Override
	public String getHomeDirectory() {
		StringBuilder builder = new StringBuilder();
		builder.append(this.service.getContext().getFilesDir().getPath());
		builder.append(File.separator);
		builder.append(ArtisanFileManager.ARTISAN_ROOT_DIRECTORY);
		return builder.toString();
	}	

	/**
	 * Yields the same directory getPlaylistFilename uses, but does not create it. For example, app
	 * id "1" and version "1.0" give the home directory plus "/playlists/1-1.0".
	 */
	public String appHomeDirectory() {

		ArtisanConfiguration config = this.service.getConfiguration();
		StringBuilder builder = new StringBuilder();
		builder.append(getHomeDirectory());
		builder.append(File.separator);
		builder.append(ArtisanFileManager.AR_PLAYLIST_DIRECTORY);
		builder.append(File.separator);
		builder.append(config.getAppID());
		builder.append("-");
		builder.append(config.getVersion());

		return builder.toString();
	}
	
	@Override
	public boolean writeOnFile(String pathName, String str) {
		boolean result = true;
		File file = new File(pathName);
		try (FileOutputStream fos = new FileOutputStream(file)) {
			// getBytes("UTF-16") prepends a byte-order mark, and readFile decodes with the same
			// charset, so files written here must be read back through readFile.
			fos.write(str.getBytes("UTF-16"));
			fos.flush();
		}catch (FileNotFoundException e) {
			// Both failures become the unchecked ArtisanException, so this method never returns
			// false.
			throw new ArtisanException("FileNotFound - file pathName: " + pathName, e);
		}catch (IOException e) {	
			throw new ArtisanException("IO - file pathName: " + pathName, e);
		}

		return result;
	}

	@Override
	public String readFile(String pathName){

		// content stays null when the file is missing or cannot be read, since both exceptions are
		// swallowed, and loadPlaylist takes null to mean no playlist on disk.
		String content = null;
		// Reads one char at a time, and the UTF-16 decoder consumes the byte-order mark written by
		// writeOnFile.
		try (BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(pathName), "UTF-16"))) {
			StringBuffer sb = new StringBuffer("");
			int ch;
			while( (ch = in.read())!=-1) {
				sb.append((char)ch);
			}
			content = sb.toString();
		} catch (FileNotFoundException e) {
		} catch (IOException e) {
		}

		return content;       
	}

	private String getPlaylistFilename() {
		ArtisanConfiguration config = this.service.getConfiguration();
		StringBuilder builder = new StringBuilder();
		builder.append(getHomeDirectory());
		builder.append(File.separator);
		builder.append(ArtisanFileManager.AR_PLAYLIST_DIRECTORY);
		builder.append(File.separator);
		builder.append(config.getAppID());
		builder.append("-");
		builder.append(config.getVersion());

		String playlistDirectory = builder.toString();
		File playlistDirFile = new File(playlistDirectory);
		if (!playlistDirFile.exists()) {
			ArtisanDebug.d("playlist directory did not exist. Making DIRS");
			// The directory is created as a side effect of computing the name, so both loading and
			// saving create it; the result of mkdirs is not checked.
			playlistDirFile.mkdirs();
		}

		StringBuilder filenameBuilder = new StringBuilder(playlistDirectory);
		// Uses "/" rather than File.separator, which on Android is also "/".
		filenameBuilder.append("/").append(ArtisanFileManager.AR_PLAYLIST_JSON_FILE_NAME);

		return filenameBuilder.toString();
	}

	@Override
	public String loadStringFromAssetsDir(String filename) {
		AssetManager assetManager;
		assetManager = this.service.getContext().getAssets();
		String result = null;
		Writer writer = new StringWriter();

		// Copies the asset in chunks of 1024 chars, decoding it as UTF-8 unlike the UTF-16
		// playlist file. Returns null if opening or reading fails.
		char[] buffer = new char[1024];

		try (InputStream is = assetManager.open(filename);
			Reader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"))) {
			int n;
			while ((n = reader.read(buffer)) != -1) {
				writer.write(buffer, 0, n);
			}
			result = writer.toString();
		} catch (UnsupportedEncodingException e) {
			ArtisanDebug.e("UnsupportedEncodingException thrown for filename: " + filename);
		}catch (IOException e) {
			ArtisanDebug.e("IOException thrown for filename: " + filename);
		}
		return result;
	}

}
