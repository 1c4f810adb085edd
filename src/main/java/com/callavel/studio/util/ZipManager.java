/*
 * Packs a file or directory tree into a zip archive and extracts an archive into a directory. zip
 * hands off to a recursive walk that writes one entry per directory and file, named relative to
 * the source root. unzip streams each entry to disk after checking that its resolved path stays
 * inside the target directory. The packing methods are synchronized on the class, so concurrent
 * zip calls run one at a time; unzip is not synchronized.
 */
package com.callavel.studio.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * 文件<压缩>解压缩
 */
public class ZipManager {

	public synchronized static void zip(String sourceDir, String canPackageName) throws IOException {
		zipFileTo(new File(sourceDir), canPackageName);
	}

	/**
	 * 
	 * @param file
	 *            需要压缩的文件
	 * @param zipPath
	 *            压缩文件的路径
	 */
	private synchronized static void zipFileTo(File file, String zipPath) throws IOException {
		// The archive file is created or overwritten before any entry is written, and it is closed
		// even if the walk throws.
		ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zipPath));
		try {
			addToZip(file, out, "");
		} catch (IOException e) {
			throw e;
		} finally {
			out.close();
		}
	}

	private synchronized static void addToZip(File file, ZipOutputStream out, String path) throws IOException {
		byte[] buf = new byte[1024];
		if (file.isDirectory()) {
			File[] list = file.listFiles();
			// Each directory gets an entry ending in "/" so that empty directories are recreated
			// on extraction. For a source tree holding sub/a.txt, this writes "/", then "sub/",
			// then "sub/a.txt".
			out.putNextEntry(new ZipEntry(path + "/"));// 保持空目录,保证解压缩不会造成任何影响文件等
			// At the root the prefix stays empty, so top-level children are named without a
			// leading slash.
			path = path.length() == 0 ? "" : path + "/";
			for (int i = 0; i < list.length; i++) {
				addToZip(list[i], out, path + list[i].getName());
			}
		} else {
			if (path.length() > 0) {
				out.putNextEntry(new ZipEntry(path));
			} else {
				// Only a single file passed as the source reaches this branch with an empty path,
				// and it is stored under its own name.
				out.putNextEntry(new ZipEntry(file.getName()));// 在根目录建立文件
			}
			FileInputStream in = new FileInputStream(file);
			try {
				int len;
				while ((len = in.read(buf)) != -1) {
					out.write(buf, 0, len);
				}
			} catch (IOException e) {
				throw e;
			} finally {
				in.close();
			}
		}
	}

	/**
	 * 
	 * @param zipPath
	 *            这是zip文件的路径
	 * @param fullPath
	 *            这是解压缩zip之后的解压缩到的路径
	 */
	public static void unzip(String zipPath, String fullPath) throws IOException {
		ZipInputStream in = null;
		FileOutputStream out = null;
		try {
			in = new ZipInputStream(new FileInputStream(zipPath));
			ZipEntry entry = null;
			while ((entry = in.getNextEntry()) != null) {
				String entryName = entry.getName();
				File entryFile = resolveEntry(fullPath, entryName);
				if (entry.isDirectory()) {
					entryFile.mkdirs();
					continue;
				}
				File parentDir = entryFile.getParentFile();
				if (parentDir != null && !parentDir.exists()) {
					parentDir.mkdirs();
				}
				// out is replaced for each entry and closed inside the loop; the finally block
				// closes it again if an exception leaves it set.
				out = new FileOutputStream(entryFile);
				byte[] buf = new byte[1024];
				int readed;
				while ((readed = in.read(buf)) > 0) {
					out.write(buf, 0, readed);
				}
				out.close();
				in.closeEntry();
			}
			in.close();
			in = null;
			out = null;
		} catch (IOException e) {
			throw e;
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	private static File resolveEntry(String fullPath, String entryName) throws IOException {
		// Both paths are canonicalized, which resolves ".." segments and symbolic links before
		// they are compared. For example, fullPath "/out" and entry "../x" give "/out" and "/x".
		// Because "/x" does not start with "/out/", the entry is refused with an IOException and
		// extraction stops.
		String basePath = new File(fullPath + "/").getCanonicalPath();
		File target = new File(fullPath + "/" + entryName);
		String targetPath = target.getCanonicalPath();
		// The trailing separator stops a sibling such as "/outer" from passing the prefix test for
		// "/out".
		String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
		if (!targetPath.equals(basePath) && !targetPath.startsWith(prefix)) {
			throw new IOException("Entry is outside of the target directory: " + entryName);
		}
		return target;
	}

	public static void main(String[] args) {
		// 正常使用
		String dirPath = "F:/x5/X5.2.6_dev/X5.2.6/studio/dropins/studio-app/web-page/ide";
		String targetPath = "F:/x5/X5.2.6_dev/X5.2.6/studio/dropins/studio-app/web-page/update/ide.zip";
		try {
			// Zips the directory, then extracts the archive back over that same directory.
			ZipManager.zip(dirPath, targetPath); //压缩文件
			ZipManager.unzip(targetPath, dirPath); //解压文件	
		} catch (IOException e) {
			e.printStackTrace();
		}
		
	}
}
