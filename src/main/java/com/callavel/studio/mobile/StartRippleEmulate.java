/*
 * Starts the ripple emulator by running the bundled node executable on the ripple script in
 * emulate mode against a remote base URL. It prints the command first, then destroys the process
 * after five seconds.
 */
package com.callavel.studio.mobile;

import java.io.IOException;

public class StartRippleEmulate {

	static Process rippleProcess = null;
	static Process backgroundProcess = null;

	/**
	 * 启动ripple模拟器。
	 */
	public static void main(String[] args) {
		String studioMobilePath = "D:/x5version/X5.3.0.3005_trunk/studio/dropins/studio-app2";
		String base = "http://localhost:8080/cordovaDemo";
		String os = "";
		String useragent = "";
		try {

			// Any non-empty args must hold at least three values, in this order: base URL, os and
			// user agent.
			if (args != null && args.length > 0) {
				base = args[0];
				os = args[1];
				useragent = args[2];
			}

			System.out.println(studioMobilePath
					+ "/nodejs/xnode.exe "
					+ studioMobilePath
					+ "/nodejs/node_modules/ripple-emulator/bin/ripple emulate --remote "
					+ base);
			rippleProcess = Runtime
					.getRuntime()
					.exec(studioMobilePath
							+ "/nodejs/xnode.exe "
							+ studioMobilePath
							+ "/nodejs/node_modules/ripple-emulator/bin/ripple emulate --remote "
							+ base);

			// 等待启动完成后结束进程。
			try {
				// The five-second wait gives the emulator time to start before destroy ends it; an
				// interruption skips the destroy.
				Thread.sleep(5000);
				rippleProcess.destroy();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}

	}

}
