/*
 * Downloads a URL to a local file in a background thread while a small window shows the file name
 * and a progress bar. The constructor opens the window, then starts the Transfer thread and a
 * DownloadProgressMonitor that receives the window and the file. The transfer thread publishes
 * size, status, loaded and its byte count through volatile fields that other threads read. Closing
 * the window sets the transfer's cancelled flag, which stops the copy loop and deletes the partial
 * file.
 */
package org.symelin.browser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.nio.file.Files;
import java.nio.file.Path;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.ProgressBar;
import org.eclipse.swt.widgets.Shell;

/**
 * 下载窗口: 把 url 下载到本地文件, 窗口显示文件名和进度条,
 * DownloadProgressMonitor 每秒刷新一次进度, 下完(或失败)后关闭窗口
 */
public class DownloadWindow {

	Shell shell;
	Label lbl;
	ProgressBar bar;

	// 已连上, 文件大小已知
	volatile boolean loaded = false;
	// 1 下载中, 2 下载完成, 3 下载失败
	volatile int status = 0;
	// 文件大小(字节), 未知时为 -1
	volatile long size = -1L;
	// 监视线程上次读到的已收字节数
	long received = 0L;
	// 下载句柄
	Transfer dh;

	public DownloadWindow(Display display, String url, Path file) {
		shell = new Shell(display, SWT.DIALOG_TRIM);
		shell.setText("Download");
		shell.setLayout(new GridLayout());
		lbl = new Label(shell, SWT.NONE);
		lbl.setText(file.getFileName().toString());
		lbl.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		bar = new ProgressBar(shell, SWT.HORIZONTAL);
		bar.setMaximum(100);
		bar.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		shell.setSize(400, 100);
		shell.open();

		dh = new Transfer(this, url, file);
		// The dispose listener is added before the thread starts, so a close at any time reaches
		// the transfer.
		shell.addDisposeListener(dh);
		dh.start();
		new DownloadProgressMonitor(new DownloadWindow$1(this, file), display).start();
	}

	/**
	 * 已收到的字节数, 下载失败时为 -10
	 */
	long getReceived(Transfer transfer) {
		return transfer.failed ? -10L : transfer.count;
	}

	/**
	 * 字节数写成易读的大小, 如 1.5 MB
	 */
	String setSize(long bytes) {
		// Example: 1536 bytes gives "1.5 KB", 1048576 gives "1.0 MB", and 1023 stays "1023 B".
		if (bytes < 1024L)
			return bytes + " B";
		if (bytes < 1024L * 1024L)
			return String.format("%.1f KB", bytes / 1024D);
		if (bytes < 1024L * 1024L * 1024L)
			return String.format("%.1f MB", bytes / (1024D * 1024D));
		return String.format("%.1f GB", bytes / (1024D * 1024D * 1024D));
	}

	/**
	 * 下载线程; 窗口关掉时停止下载并删掉没下完的文件
	 */
	private static class Transfer extends Thread implements DisposeListener {
		final DownloadWindow window;
		final String url;
		final Path file;
		volatile long count = 0L;
		volatile boolean failed = false;
		volatile boolean cancelled = false;

		Transfer(DownloadWindow window, String url, Path file) {
			super("Download " + url);
			this.window = window;
			this.url = url;
			this.file = file;
			// As a daemon, the thread does not keep the JVM alive after the studio exits.
			setDaemon(true);
		}

		public void widgetDisposed(DisposeEvent e) {
			cancelled = true;
		}

		public void run() {
			try {
				URLConnection conn = new URL(url).openConnection();
				InputStream in = conn.getInputStream();
				try {
					// getContentLengthLong gives -1 when the server sends no length, which matches
					// the field's unknown value.
					window.size = conn.getContentLengthLong();
					window.status = 1;
					window.loaded = true;
					OutputStream out = Files.newOutputStream(file);
					try {
						byte[] buf = new byte[8192];
						int n;
						// cancelled is checked before each read, so a close stops the copy within
						// one buffer.
						while (!cancelled && (n = in.read(buf)) != -1) {
							out.write(buf, 0, n);
							count += n;
						}
					} finally {
						out.close();
					}
				} finally {
					in.close();
				}
				if (cancelled)
					Files.deleteIfExists(file);
				else
					window.status = 2;
			} catch (IOException e) {
				// After a failed connection or copy, failed makes getReceived report -10, and
				// status and loaded are set as they are for a started download.
				failed = true;
				window.status = 1;
				window.loaded = true;
			}
		}
	}
}

/**
 * 进度监视线程的主人: 下载窗口和下载的文件 (DownloadProgressMonitor 以此名引用)
 */
class DownloadWindow$1 {
	final DownloadWindow downloadWindow;
	final Path download;

	DownloadWindow$1(DownloadWindow downloadWindow, Path download) {
		this.downloadWindow = downloadWindow;
		this.download = download;
	}
}
