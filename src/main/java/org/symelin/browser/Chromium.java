/*
 * Wraps the SWT Browser and turns its location, progress, title, open-window and close-window
 * events into calls on five listener lists of this package. A loading flag turns repeated progress
 * events into single start and stop notifications. A request for a new window is answered with a
 * hidden browser, whose first real address is cancelled and passed to the new-window listeners.
 * Every dispatch loops over an array copy of its list, so a listener may add or remove listeners
 * while being called.
 */
package org.symelin.browser;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.browser.LocationAdapter;
import org.eclipse.swt.browser.LocationEvent;
import org.eclipse.swt.browser.OpenWindowListener;
import org.eclipse.swt.browser.ProgressEvent;
import org.eclipse.swt.browser.ProgressListener;
import org.eclipse.swt.browser.TitleEvent;
import org.eclipse.swt.browser.TitleListener;
import org.eclipse.swt.browser.WindowEvent;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Shell;

/**
 * 内嵌浏览器: 基于 SWT 的 Browser 控件, 把 Browser 自己的事件转给本包的监听器
 * (加载状态, 前进后退状态, 标题, 新窗口, 关闭窗口)
 */
public class Chromium extends Browser {

	private List<LoadStatusListener> loadStatusListeners = new ArrayList<LoadStatusListener>();
	private List<NavStateListener> navStateListeners = new ArrayList<NavStateListener>();
	private List<TitleChangeListener> titleChangeListeners = new ArrayList<TitleChangeListener>();
	private List<NewWindowListener> newWindowListeners = new ArrayList<NewWindowListener>();
	private List<CloseWindowListener> closeWindowListeners = new ArrayList<CloseWindowListener>();

	// 正在加载页面
	private boolean loading = false;

	public Chromium(Composite parent, int style) {
		super(parent, style);

		addLocationListener(new LocationAdapter() {
			public void changed(LocationEvent event) {
				// Only top-level navigations count; frame changes are ignored.
				if (!event.top)
					return;
				// A location change marks loading at once, before any progress event arrives.
				setLoading(true);
				// 导航后前进/后退是否可用可能变了
				for (NavStateListener l : navStateListeners.toArray(new NavStateListener[0]))
					l.NavStateChanged(Chromium.this);
			}
		});
		addProgressListener(new ProgressListener() {
			public void changed(ProgressEvent event) {
				setLoading(true);
			}

			public void completed(ProgressEvent event) {
				setLoading(false);
			}
		});
		addTitleListener(new TitleListener() {
			public void changed(TitleEvent event) {
				for (TitleChangeListener l : titleChangeListeners.toArray(new TitleChangeListener[0]))
					l.TitleChanged(event.title, Chromium.this);
			}
		});
		addOpenWindowListener(new OpenWindowListener() {
			public void open(WindowEvent event) {
				if (newWindowListeners.isEmpty())
					return;
				// 新窗口的地址要等它开始导航才知道: 用一个看不见的浏览器接住, 取到地址后交给监听器
				final Shell hidden = new Shell(getShell());
				// The same style bits make the catcher use the same browser engine.
				final Browser catcher = new Browser(hidden, getStyle());
				catcher.addLocationListener(new LocationAdapter() {
					public void changing(LocationEvent e) {
						// Empty and about:blank addresses are skipped, so only a real address is
						// reported.
						if (e.location == null || e.location.length() == 0 || "about:blank".equals(e.location))
							return;
						// Cancelling keeps the page from loading in the hidden browser, and
						// removing the listener makes sure only the first real address is
						// reported.
						e.doit = false;
						catcher.removeLocationListener(this);
						for (NewWindowListener l : newWindowListeners.toArray(new NewWindowListener[0]))
							l.HandleNewWindow(Chromium.this, e.location);
						// Disposal is deferred so the hidden shell is not destroyed while its
						// browser is still handling this event.
						getDisplay().asyncExec(new Runnable() {
							public void run() {
								if (!hidden.isDisposed())
									hidden.dispose();
							}
						});
					}
				});
				// Handing the catcher back as event.browser makes the new window open inside it.
				event.browser = catcher;
			}
		});
		// The qualified type selects Browser's own close-window hook, not this class's method of
		// the same name.
		addCloseWindowListener(new org.eclipse.swt.browser.CloseWindowListener() {
			public void close(WindowEvent event) {
				for (CloseWindowListener l : closeWindowListeners.toArray(new CloseWindowListener[0]))
					l.HandleCloseWindow(Chromium.this);
			}
		});
	}

	// SWT 的 Browser 默认不许别的包继承
	protected void checkSubclass() {
	}

	private void setLoading(boolean isLoading) {
		// Notifies only on a change of state, so a burst of progress events gives one loading
		// notification.
		if (loading == isLoading)
			return;
		loading = isLoading;
		for (LoadStatusListener l : loadStatusListeners.toArray(new LoadStatusListener[0]))
			l.LoadStatusChanged(isLoading, this);
	}

	/**
	 * 重新加载当前页
	 */
	public void reload() {
		refresh();
	}

	/**
	 * The lists allow duplicates, so a listener added twice is called twice, and each remove drops
	 * one copy.
	 */
	public void addLoadStatusListener(LoadStatusListener listener) {
		loadStatusListeners.add(listener);
	}

	public void removeLoadStatusListener(LoadStatusListener listener) {
		loadStatusListeners.remove(listener);
	}

	public void addNavStateListener(NavStateListener listener) {
		navStateListeners.add(listener);
	}

	public void removeNavStateListener(NavStateListener listener) {
		navStateListeners.remove(listener);
	}

	public void addTitleChangeListener(TitleChangeListener listener) {
		titleChangeListeners.add(listener);
	}

	public void removeTitleChangeListener(TitleChangeListener listener) {
		titleChangeListeners.remove(listener);
	}

	public void addNewWindowListener(NewWindowListener listener) {
		newWindowListeners.add(listener);
	}

	public void removeNewWindowListener(NewWindowListener listener) {
		newWindowListeners.remove(listener);
	}

	public void addCloseWindowListener(CloseWindowListener listener) {
		closeWindowListeners.add(listener);
	}

	public void removeCloseWindowListener(CloseWindowListener listener) {
		closeWindowListeners.remove(listener);
	}
}
