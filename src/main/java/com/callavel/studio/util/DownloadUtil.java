/*
 * Fetches remote content over a URL connection. getHTML reads a page into a string using a given
 * charset, and downLoadZip streams a resource into a local file.
 */
package com.callavel.studio.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

public class DownloadUtil {
	/**
	 * 得到要下载地址的HTML
	 * @param url
	 * @param charset
	 * @return
	 */
	public static String getHTML(String url,String charset) throws Exception {
		// Each line read is followed by "\r\n", so the returned text always uses CRLF line
		// endings, including after the last line.
		StringBuilder pageHtml = new StringBuilder();
		try {
			URL pageUrl = new URL(url);
			HttpURLConnection con = null;
			con = (HttpURLConnection) pageUrl.openConnection();
			con.setRequestProperty("User-Agent",
					"MSIE 7.0");
			BufferedReader bis = new BufferedReader(new InputStreamReader(con
					.getInputStream(), charset));
			String line = null;
			while ((line = bis.readLine()) != null) {
				pageHtml = pageHtml.append(line);
				pageHtml = pageHtml.append("\r\n");
			}

			con.disconnect();
		} catch (Exception e) {
			// Any failure is rethrown unchanged to the caller.
			throw e;
		}

		return pageHtml.toString();
	}

	/**
	 * 下载压缩包
	 * @param fromURL
	 * @param saveAbsoluteFileName
	 * @return
	 */
	public static boolean downLoadZip(String fromURL, String saveAbsoluteFileName) {
		InputStream in = null;
		FileOutputStream out = null;
		File temp = new File(saveAbsoluteFileName);
		long current = 0;
		int offset = 0;
		// Creates the parent directories only when the target file does not exist yet.
		if (!temp.exists()) {
			temp.getParentFile().mkdirs(); //如果文件夹不存在,为了能让它跑起来 先创建文件夹
		}
		try {
			URL url = new URL(fromURL);
			URLConnection conn = url.openConnection();
			in = conn.getInputStream();
			out = new FileOutputStream(saveAbsoluteFileName);
			// Copies in chunks of at most this many bytes, writing only the count each read
			// returns.
			byte[] buffer = new byte[4028];
			while ((offset = in.read(buffer)) != -1) {
				current += offset;
				out.write(buffer, 0, offset);
			}
			System.out.println("文件下载成功.....");
			return true;
		} catch (Exception e) {
			System.out.println("下载异常" + e);
			return false;
		} finally {
			try {
				if (in != null) {
					in.close();
				}
			} catch (IOException e) {
				in = null;
			}

			try {
				if (out != null) {
					out.close();
				}
			} catch (IOException e) {
				out = null;
			}
		}
	}

}
