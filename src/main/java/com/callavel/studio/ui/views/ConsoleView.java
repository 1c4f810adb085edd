/*
 * Writes text lines to an Eclipse console through static methods. Each write asks the console
 * manager for a console, reusing the first MessageConsole already registered or else registering
 * this class's own. It optionally brings the console view forward and prints through a fresh
 * message stream. The singleton is created lazily on the first write, and clear does nothing
 * before that.
 */
package com.callavel.studio.ui.views;

import java.io.OutputStream;

import org.eclipse.ui.console.ConsolePlugin;
import org.eclipse.ui.console.IConsole;
import org.eclipse.ui.console.IConsoleManager;
import org.eclipse.ui.console.MessageConsole;
import org.eclipse.ui.console.MessageConsoleStream;

public class ConsoleView {
	static ConsoleView instance;
	/**
	 * Holds the stream used by the most recent write, and each write replaces it.
	 */
	static MessageConsoleStream stream = null;
	private static MessageConsole console = new MessageConsole("AppDesigner控制台", null);

	private ConsoleView() {
	}

	static public void println(String msg) {
		if (instance == null)
			instance = new ConsoleView();
		stream = instance.createConsole("AppDesigner控制台", true);
		stream.println(msg);
	}
	
	static public void output(String msg) {
		if (instance == null)
			instance = new ConsoleView();
		stream = instance.createConsole("AppDesigner控制台", true);
		stream.println(msg);
	}

	static public void output(String msg, boolean showConsole) {
		if (instance == null) instance = new ConsoleView();
		ConsoleView.stream = instance.createConsole("AppDesigner控制台", showConsole);
		ConsoleView.stream.println(msg);
	}
	
	static public void clear() {
		if(instance != null) {
		  // clear gets a stream only to reach its console, and getting it also shows the console
		  // view.
		  MessageConsoleStream Stream = (MessageConsoleStream) getConsoleStream();
		  Stream.getConsole().clearConsole();
		}
	}
	
	static public OutputStream getConsoleStream() {
		return instance.createConsole("AppDesigner控制台", true);
	}
	
	/**
	 * The lookup is by type only, so the first MessageConsole in the manager is returned whatever
	 * consoleName says, and b decides whether the view is shown. Any exception is printed and null
	 * is returned.
	 */
	public MessageConsoleStream createConsole(String consoleName, boolean b) {
		try {
			IConsoleManager manager = ConsolePlugin.getDefault().getConsoleManager();
			IConsole[] consoles = manager.getConsoles();
			for (int i = 0; i < consoles.length; i++) {
				if (consoles[i] instanceof MessageConsole) {
					if (b)
						manager.showConsoleView(consoles[i]);
					return ((MessageConsole) consoles[i]).newMessageStream();
				}
			}
			// The class's own console is added only when no MessageConsole is registered at all.
			manager.addConsoles(new IConsole[] { console });
			if (b)
				manager.showConsoleView(console);
			return console.newMessageStream();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

}
