/*
 * File operations the SDK uses: directory helpers, text reading and writing, asset loading, and
 * saving and loading the playlist.
 */
package com.dorvilor.fileutils;

import com.dorvilor.playlist.model.ArtisanPlaylist;
import com.fasterxml.jackson.core.type.TypeReference;

public interface FileManager {

	boolean createDirectory(String filePath);

	boolean fileExists(String filePath);

	/**
	 * Returns an untyped object mapped to the given type reference, so callers cast the result.
	 */
	Object loadPlaylist(TypeReference<?> valueTypeRef );

	boolean deleteFileOrDirectory(String filePath);

	boolean moveFileOrDirectory(String sourcePath, String destinationPath);

	String getHomeDirectory();

	boolean writeOnFile(String pathName, String str);

	String readFile(String pathName);

	String loadStringFromAssetsDir(String filename);

	boolean savePlaylist(ArtisanPlaylist artisanPlaylist);
}
