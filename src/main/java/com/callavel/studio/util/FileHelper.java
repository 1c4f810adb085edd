/*
 * Static helpers that move text and XML between files and strings: line-based text reads that join
 * or de-duplicate lines, dom4j and W3C DOM parsing and pretty-printed writing, workspace IFile
 * reads and writes through the Eclipse resources API, byte copying and recursive deletion. The
 * methods that return nothing print any IOException and carry on, so callers learn of a failure
 * only from missing output. readFileAsSet, readFileAsXML and the getDocumentByPath overloads throw
 * instead. Readers, writers and file streams are closed through the private close helper in
 * finally blocks. The saveFile overloads funnel into writeFile, and formatXMLFile chains
 * getXmlDocument into writeformatXMLFile.
 */
package com.callavel.studio.util;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.LinkedHashSet;
import java.util.Set;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.dom4j.Document;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.SAXReader;
import org.dom4j.io.XMLWriter;
import org.eclipse.core.resources.IFile;

/**
 * 文件读写工具类：文本文件、xml文件的读取和保存
 */
public class FileHelper {

	/**
	 * Charset used by the overloads that take no encoding, by readFileAsSet, and for the bytes
	 * that createFile and wirteFile produce.
	 */
	private static final String DEFAULT_ENCODING = "UTF-8";

	/**
	 * 按行读取文件，各行之间用lineSeparator连接(默认编码UTF-8)
	 * @param filePath 文件路径
	 * @param lineSeparator 行分隔符
	 * @param appendLastSeparator 最后一行之后是否也加上分隔符
	 */
	public static String readFileAsStr(String filePath, String lineSeparator, boolean appendLastSeparator) {
		return readFileAsStr(filePath, lineSeparator, appendLastSeparator, DEFAULT_ENCODING);
	}

	/**
	 * 按行读取文件，各行之间用lineSeparator连接
	 * @param filePath 文件路径
	 * @param lineSeparator 行分隔符
	 * @param appendLastSeparator 最后一行之后是否也加上分隔符
	 * @param encoding 文件编码
	 * @return 文件内容，文件不存在或读取出错时返回空串
	 */
	public static String readFileAsStr(String filePath, String lineSeparator, boolean appendLastSeparator, String encoding) {
		StringBuffer sb = new StringBuffer();
		File file = new File(filePath);
		// A missing file gives an empty string, the same result as an empty file, so callers
		// cannot tell the two apart.
		if (!file.exists()) {
			return "";
		}
		BufferedReader reader = null;
		try {
			// readLine strips each line's own terminator (\n, \r or \r\n), so the result always
			// uses lineSeparator, whatever line endings the file had.
			reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), encoding));
			String line = reader.readLine();
			while (line != null) {
				sb.append(line);
				line = reader.readLine();
				// The next line is read before the separator is decided: it is appended only when
				// another line follows, or after the last line when appendLastSeparator is set.
				// For lines a and b with separator \n, false gives a\nb and true gives a\nb\n.
				if (line != null || appendLastSeparator) {
					sb.append(lineSeparator);
				}
			}
		} catch (IOException e) {
			// On a read error the text gathered so far is still returned, so the result may be
			// only a prefix of the file.
			e.printStackTrace();
		} finally {
			close(reader);
		}
		return sb.toString();
	}

	/**
	 * 按行读取文件，每行作为集合中的一项(保持文件中的顺序，重复行只保留一个)
	 * @param filePath 文件路径
	 * @param autoCreate 文件不存在时是否创建空文件
	 */
	public static Set<String> readFileAsSet(String filePath, boolean autoCreate) throws IOException {
		Set<String> result = new LinkedHashSet<String>();
		File file = new File(filePath);
		// Parent directories are made first because createNewFile fails when they are missing.
		// With autoCreate false, a missing file makes the FileInputStream below throw
		// FileNotFoundException.
		if (!file.exists() && autoCreate) {
			if (file.getParentFile() != null) {
				file.getParentFile().mkdirs();
			}
			file.createNewFile();
		}
		BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), DEFAULT_ENCODING));
		try {
			String line = reader.readLine();
			while (line != null) {
				// Blank and whitespace-only lines are skipped, but kept lines are stored
				// untrimmed, so "x" and "x " count as two entries. The LinkedHashSet keeps the
				// first occurrence and the file order.
				if (line.trim().length() > 0) {
					result.add(line);
				}
				line = reader.readLine();
			}
		} finally {
			close(reader);
		}
		return result;
	}

	/**
	 * 读取xml文件
	 */
	public static Document readFileAsXML(String filePath) throws Exception {
		SAXReader reader = new SAXReader();
		// SAXReader takes the encoding from the file's XML declaration. Parse and I/O errors
		// propagate to the caller.
		return reader.read(new File(filePath));
	}

	/**
	 * 读取xml文件，出错时返回null
	 */
	public static Document getXmlDocument(String filePath) {
		try {
			// Any failure, including a missing or malformed file, is printed and turned into null.
			// formatXMLFile relies on that null to skip rewriting.
			return readFileAsXML(filePath);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * 读取xml文件
	 */
	public static Document getDocumentByPath(File file) throws Exception {
		SAXReader reader = new SAXReader();
		return reader.read(file);
	}

	/**
	 * 按指定编码读取xml文件
	 */
	public static Document getDocumentByPath(File file, String encoding) throws Exception {
		// This reader decodes the bytes with the given encoding, so an encoding named in the XML
		// declaration does not change how they are read.
		InputStreamReader in = new InputStreamReader(new FileInputStream(file), encoding);
		try {
			SAXReader reader = new SAXReader();
			return reader.read(in);
		} finally {
			close(in);
		}
	}

	/**
	 * 读取工作空间中的xml文件
	 */
	public static Document getDocumentByPath(IFile file) throws Exception {
		// getContents(true) reads the file even when the workspace is out of sync with the file
		// system. The charset comes from the resource's workspace settings.
		InputStreamReader in = new InputStreamReader(file.getContents(true), file.getCharset());
		try {
			SAXReader reader = new SAXReader();
			return reader.read(in);
		} finally {
			close(in);
		}
	}

	/**
	 * 按指定编码写文本文件
	 */
	public static void writeFile(String filePath, String content, String encoding) {
		Writer writer = null;
		try {
			// FileOutputStream creates or truncates the file but not its parent directories. A
			// missing directory ends in a printed FileNotFoundException and no file.
			writer = new OutputStreamWriter(new FileOutputStream(filePath), encoding);
			writer.write(content);
			writer.flush();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			close(writer);
		}
	}

	/**
	 * 保存文本文件(UTF-8)
	 */
	public static void saveFile(String filePath, String content) {
		saveFile(filePath, content, DEFAULT_ENCODING);
	}

	/**
	 * 按指定编码保存文本文件
	 */
	public static void saveFile(String filePath, String content, String encoding) {
		writeFile(filePath, content, encoding);
	}

	/**
	 * 在工作空间中创建文件，已存在时覆盖其内容
	 */
	public static void createFile(IFile file, String content) throws Exception {
		// Content is always encoded as UTF-8, whatever charset the workspace reports for the file.
		InputStream in = new ByteArrayInputStream(content.getBytes(DEFAULT_ENCODING));
		if (file.exists()) {
			// force true writes even when out of sync, and keepHistory true keeps the previous
			// contents in local history.
			file.setContents(in, true, true, null);
		} else {
			file.create(in, true, null);
		}
	}

	/**
	 * 把dom4j文档格式化后写入文件
	 */
	public static void writeformatXMLFile(String filePath, Document doc, String encoding) {
		OutputStream out = null;
		try {
			// Pretty printing re-indents the document. The encoding set here is used both for the
			// output bytes and in the written XML declaration.
			OutputFormat format = OutputFormat.createPrettyPrint();
			format.setEncoding(encoding);
			out = new FileOutputStream(filePath);
			XMLWriter writer = new XMLWriter(out, format);
			writer.write(doc);
			writer.flush();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			close(out);
		}
	}

	/**
	 * 格式化xml文件
	 */
	public static void formatXMLFile(String filePath, String encoding) {
		// The whole document is parsed before writeformatXMLFile opens the same path, because
		// opening the FileOutputStream truncates the file. When parsing fails, doc is null and the
		// file is left as it was.
		Document doc = getXmlDocument(filePath);
		if (doc != null) {
			writeformatXMLFile(filePath, doc, encoding);
		}
	}

	/**
	 * 把w3c文档写入文件(UTF-8)
	 */
	public static void wirteFile(String filePath, org.w3c.dom.Document doc) {
		OutputStream out = null;
		try {
			// Identity transform: the W3C DOM is written unchanged apart from indentation, always
			// in UTF-8.
			Transformer transformer = TransformerFactory.newInstance().newTransformer();
			transformer.setOutputProperty(OutputKeys.ENCODING, DEFAULT_ENCODING);
			transformer.setOutputProperty(OutputKeys.INDENT, "yes");
			out = new FileOutputStream(filePath);
			transformer.transform(new DOMSource(doc), new StreamResult(out));
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			close(out);
		}
	}

	/**
	 * 复制文件到指定目录，文件名不变
	 */
	public static void copyfile(String srcFile, String destDir) {
		// The destination keeps the source's last path element, e.g. copying /a/b.txt into /out
		// writes /out/b.txt.
		copyfile(srcFile, destDir, new File(srcFile).getName());
	}

	/**
	 * 复制文件到指定目录，并命名为destFileName
	 */
	public static void copyfile(String srcFile, String destDir, String destFileName) {
		File dir = new File(destDir);
		if (!dir.exists()) {
			dir.mkdirs();
		}
		InputStream in = null;
		OutputStream out = null;
		try {
			in = new FileInputStream(srcFile);
			// An existing destination file is overwritten.
			out = new FileOutputStream(new File(dir, destFileName));
			byte[] buf = new byte[8192];
			int len;
			// read returns -1 at end of stream. Only the len bytes actually read are written,
			// since the last chunk is usually shorter than the buffer.
			while ((len = in.read(buf)) != -1) {
				out.write(buf, 0, len);
			}
			out.flush();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			close(in);
			close(out);
		}
	}

	/**
	 * 删除目录及其下所有的文件
	 */
	public static void deleteDirectFiles(File dir) {
		// listFiles returns null when dir is not a directory or cannot be listed. In that case
		// only dir.delete runs, which also removes a plain file passed in.
		File[] files = dir.listFiles();
		if (files != null) {
			for (File f : files) {
				// Children are removed depth-first because File.delete cannot remove a non-empty
				// directory.
				if (f.isDirectory()) {
					deleteDirectFiles(f);
				} else {
					f.delete();
				}
			}
		}
		// The results of delete are not checked, so anything that could not be removed stays in
		// place without notice.
		dir.delete();
	}

	/**
	 * Null-tolerant close that prints instead of throwing, so a failed close in a finally block
	 * does not replace the method's own result or exception.
	 */
	private static void close(java.io.Closeable c) {
		if (c != null) {
			try {
				c.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
}
