/*
 * Resolves paths through one shared provider, which each method re-bases on the root that
 * StudioConfig derives for the given path before using it.
 */
package com.callavel.studio.util;

import com.callavel.filesystem.ExtFileSystemProvider;

public class ExtSpaceUIUtil {
	public static ExtFileSystemProvider fileSystemProvider = new ExtFileSystemProvider(StudioConfig.getUIPath());
	
	public static boolean isInExtSpace(String path) {
		fileSystemProvider.setBase(StudioConfig.getRootPath(path));
		int level = fileSystemProvider.getLevel(path, true);
		// A path counts as in the extension space only when the provider reports a level above
		// zero.
		return level > 0;
	}
	
	public static String getRealPath(String path) {
		fileSystemProvider.setBase(StudioConfig.getRootPath(path));
		// Maps the path to its source path first, then resolves that source path to the real
		// location.
		String srcPath = fileSystemProvider.getSourcePath(path, true);
		return fileSystemProvider.getRealPath(srcPath, true);
	}

}
