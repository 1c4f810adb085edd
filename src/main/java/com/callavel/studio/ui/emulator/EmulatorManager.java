/*
 * Runs a single Ripple emulator Node process and a single emulator WebDialog, both held in static
 * fields. startNodeJs launches the process on a background thread, which echoes the process output
 * until the stream ends and then clears the field. open either re-targets the existing dialog or
 * starts the server. It waits for nodeJsProcess to become non-null, shows the dialog, and on
 * return closes the process and drops the dialog so the next call starts fresh.
 */
package com.callavel.studio.ui.emulator;

import com.callavel.studio.StudioPlugin2;
import com.callavel.studio.ui.dialogs.WebDialog;
import com.callavel.studio.ui.views.ConsoleView;
import com.callavel.studio.util.StudioConfig;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;

public class EmulatorManager {
	public static Process nodeJsProcess = null;
	private static WebDialog emulatorDialog = null;

	public static void startNodeJs() {
		// Destroys any earlier process first, so at most one is tracked.
		if (EmulatorManager.nodeJsProcess != null) {
			EmulatorManager.nodeJsProcess.destroy();
			EmulatorManager.nodeJsProcess = null;
		}
		Thread thread = new Thread() {
			public void run() {
				String tomcat_port = StudioConfig.getTomcatPort();
				String sudioPath = StudioConfig.getStudioAppRootPath();
				String url = "http://localhost:" + tomcat_port;
				try {
					// Runs the bundled node binary with the ripple script in remote mode, pointing
					// it at the local Tomcat port.
					EmulatorManager.nodeJsProcess = Runtime.getRuntime().exec(new String[] {
							sudioPath + "/nodejs/xnode.exe", sudioPath
									+ "/nodejs/node_modules/ripple-emulator/bin/ripple", "emulate", "--remote", url });
					ConsoleView.println("模拟器服务启动成功");
					BufferedReader br = new BufferedReader(new InputStreamReader(
							EmulatorManager.nodeJsProcess.getInputStream(), "GBK"));
					String line = null;
					// Blocks this thread reading GBK-decoded output until the process ends or is
					// destroyed.
					while ((line = br.readLine()) != null) {
						System.out.println(line);
					}

					if (EmulatorManager.nodeJsProcess != null) {
						EmulatorManager.nodeJsProcess.destroy();
					}
					EmulatorManager.nodeJsProcess = null;
					ConsoleView.println("模拟器服务关闭");
				} catch (IOException e) {
					e.printStackTrace();
					if (EmulatorManager.nodeJsProcess != null) {
						EmulatorManager.nodeJsProcess.destroy();
					}
					EmulatorManager.nodeJsProcess = null;
					// Thrown on the background thread, so it ends only that thread and never
					// reaches the caller of startNodeJs.
					throw new RuntimeException("模拟器服务启动异常", e);
				}
			}
		};
		thread.start();
	}

	public static void closeNodeJs() {
		if (EmulatorManager.nodeJsProcess != null) {
			EmulatorManager.nodeJsProcess.destroy();
			EmulatorManager.nodeJsProcess = null;
		}
	}

	public static void open(String fileContext) {
		if (emulatorDialog != null) {
			emulatorDialog.getShell().setMinimized(false);
			emulatorDialog.getShell().setText("模拟器-" + fileContext);
			emulatorDialog.setUrl(fileContext);
		} else {
			startNodeJs();
			try {
				Thread.currentThread().sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			// wait for the node process to be created, giving up on the 15th attempt
			int i = 0;
			while (true) {
				// Checks run at i = 1 to 14 with a 100 ms sleep after each, so the wait is about 1
				// s plus 1.4 s before giving up.
				if (++i == 15) {
					ConsoleView.println("模拟器启动失败!");
					return;
				}
				if (EmulatorManager.nodeJsProcess != null) {
					break;
				}
				try {
					Thread.currentThread().sleep(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}

			Map<String, String> settings = new HashMap<String, String>();
			settings.put("title", "模拟器-" + fileContext);
			settings.put("width", "1280");
			settings.put("desktopUI", "false");
			settings.put("height", "768");
			emulatorDialog = new WebDialog(StudioPlugin2.getShell(), fileContext, settings, Boolean.FALSE);
			emulatorDialog.open();
			// Runs once emulatorDialog.open() returns; it stops the server and clears the dialog
			// so the next open() relaunches both.
			closeNodeJs();
			emulatorDialog = null;
			System.out.println("==============");
		}
	}

	/**
	 * An instance method that reports the shared static process state.
	 */
	public boolean isRunning() {
		return EmulatorManager.nodeJsProcess != null;
	}

}
