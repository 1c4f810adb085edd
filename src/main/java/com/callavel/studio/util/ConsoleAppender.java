/*
 * Sends log4j output to an Eclipse console view and colours ERROR and WARN entries.
 * activateOptions installs a writer over a buffered ConsoleOutputStream. Each buffered write
 * stores a fresh stream from createConsole in the static consoleStream, and the next flush colours
 * and flushes that same stream according to LogUtil.currentLevel. Because consoleStream is static,
 * every appender instance shares it.
 */
package com.callavel.studio.util;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.log4j.Layout;
import org.apache.log4j.Level;
import org.apache.log4j.WriterAppender;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.console.ConsolePlugin;
import org.eclipse.ui.console.IConsole;
import org.eclipse.ui.console.IConsoleManager;
import org.eclipse.ui.console.IOConsoleOutputStream;
import org.eclipse.ui.console.MessageConsole;

public class ConsoleAppender extends WriterAppender {

	public static final String SYSTEM_OUT = "System.out";
	public static final String SYSTEM_ERR = "System.err";
	static IOConsoleOutputStream consoleStream = null;
	private static MessageConsole console = new MessageConsole("CallavelStudio控制台", null);
	
	private boolean follow = false;

    public ConsoleAppender() {
    }

    public ConsoleAppender(Layout layout) {
        this(layout, "System.out");
    }

    public ConsoleAppender(Layout layout, String target) {
        setLayout(layout);
        activateOptions();
    }


    public final void setFollow(final boolean follow) {
        this.follow = follow;
    }


    public final boolean getFollow() {
        return follow;
    }


    @Override
    public void activateOptions() {
        // 一条日志整个写到同一个控制台输出流，颜色才能设到整条上(新的JDK写出缓冲只有512字节，会分几次写)
        setWriter(createWriter(new BufferedOutputStream(new ConsoleOutputStream(), 8192)));
        super.activateOptions();
    }


	/**
	 * The writer is closed only when follow is set; otherwise closing the appender leaves the
	 * console writer open.
	 */
	@Override
	protected final void closeWriter() {
        if (follow) {
            super.closeWriter();
        }
    }

	private static class ConsoleOutputStream extends OutputStream {
		public ConsoleOutputStream() {
		}

		public void close() {}

		public void flush() {
			// INFO and DEBUG need no colour, so the stream is flushed on the calling thread. Other
			// levels run on the UI thread because the system colours come from the current
			// Display; levels other than ERROR and WARN keep the stream's existing colour.
			if (LogUtil.currentLevel == Level.INFO || LogUtil.currentLevel == Level.DEBUG) {
				try {
					consoleStream.flush();
				} catch (IOException e) {
					e.printStackTrace();
				}
			} else {
				Display.getDefault().syncExec(new Runnable() {
					public void run() {
						try {
							if (LogUtil.currentLevel == Level.ERROR) {
								Color c = Display.getCurrent().getSystemColor(SWT.COLOR_RED);
								consoleStream.setColor(c);
							} else if (LogUtil.currentLevel == Level.WARN) {
								Color c = Display.getCurrent().getSystemColor(SWT.COLOR_DARK_RED);
								consoleStream.setColor(c);
							}
							consoleStream.flush();
						} catch (IOException e1) {
							e1.printStackTrace();
						}
					}
				});
			}
		}

		public void write(byte[] arg0) throws IOException {
			consoleStream = createConsole("CallavelStudio控制台", true);
			consoleStream.write(arg0);
		}

		/**
		 * The buffer hands a whole log entry here. Closing the previous stream and opening a new
		 * one gives this entry its own stream, so the colour set in flush applies to it alone.
		 */
		public void write(byte[] arg0, int arg1, int arg2) throws IOException {
			if (consoleStream != null) {
				consoleStream.close();
			}
			consoleStream = createConsole("CallavelStudio控制台", true);
			consoleStream.write(arg0, arg1, arg2);
		}

		public void write(int arg0) throws IOException {
			consoleStream = createConsole("CallavelStudio控制台", true);
			consoleStream.write(arg0);
		}
	}

	/**
	 * Returns a stream to the first MessageConsole the manager already holds, whatever its name.
	 * Only when none exists does it register this class's console. activate also brings the
	 * console view forward, and null is returned if anything throws.
	 */
	public static IOConsoleOutputStream createConsole(String name, boolean activate) {
		try{
			final IConsoleManager consoleManager = ConsolePlugin.getDefault().getConsoleManager();
			IConsole consoles[] = consoleManager.getConsoles();
			for (int i=0; i<consoles.length; i++) {
				if (consoles[i] instanceof MessageConsole) {
					if (activate)
						consoleManager.showConsoleView(consoles[i]);
					return ((MessageConsole) consoles[i]).newOutputStream();
				}
			}
			consoleManager.addConsoles(new IConsole[]{console});
			if (activate)
				consoleManager.showConsoleView(console);
			return console.newOutputStream();
		}catch(Exception e){
			e.printStackTrace();
		}
		return null;

	}

}
