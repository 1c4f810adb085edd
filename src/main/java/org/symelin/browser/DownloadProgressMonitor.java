/*
 * Background thread that polls a download window once a second. It pushes a percentage and a
 * per-second rate onto the window title and progress bar through the UI thread. When the status
 * reaches 2 or 3 it disposes the window, showing a failure message first for 3. All the state it
 * reads and writes lives in the owner's downloadWindow.
 */
package org.symelin.browser;

import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.MessageBox;

class DownloadProgressMonitor extends Thread {
    final Display display;

    final DownloadWindow$1 owner;

    DownloadProgressMonitor(DownloadWindow$1 owner, Display display)
    {
        super();
        this.owner = owner;
        this.display = display;
    }

    // Polls the download once a second, updating progress until it finishes or fails.
    @Override
    public void run()
    {
        while(true)
        {
            try
            {
                // An interrupt only shortens this wait; it is swallowed and the loop continues, so
                // interrupting cannot stop the thread.
                Thread.sleep(1000L);
            }
            catch(InterruptedException e) { }
            // Nothing is read or drawn until the window reports loaded.
            if(!owner.downloadWindow.loaded)
                continue;
            if(owner.downloadWindow.status == 1 || owner.downloadWindow.status == 2)
            {
                // A disposed display, bar or shell ends the thread silently and skips the closing
                // step below.
                if(display.isDisposed() || owner.downloadWindow.bar.isDisposed() || owner.downloadWindow.shell.isDisposed())
                    return;
                final long received = owner.downloadWindow.getReceived(owner.downloadWindow.dh);
                // The growth since the previous poll, about a second earlier, serves as the
                // per-second rate; the stored count is updated before the UI runs.
                final long delta = received - owner.downloadWindow.received;
                owner.downloadWindow.received = received;
                // syncExec blocks this thread until the update finishes; the current values are
                // copied into final fields for the runnable.
                display.syncExec(new Runnable() {

                    final long bytesReceived;

                    final long bytesDelta;

                    final DownloadProgressMonitor monitor;
                    
					{
                    	monitor = DownloadProgressMonitor.this;
                        bytesReceived = received;
                        bytesDelta = delta;
                    }
                    public void run()
                    {
                        if(monitor.owner.downloadWindow.bar.isDisposed() || monitor.owner.downloadWindow.lbl.isDisposed())
                            return;
                        if(bytesReceived > 0L)
                        {
                            // With 512 bytes received and a size of 2048, d is 25.0 and is cast to
                            // 25 for the title and bar; a negative size forces 0.
                            double d = (double)bytesReceived / 
                                (double)monitor.owner.downloadWindow.size * 100D;
                            if(monitor.owner.downloadWindow.size < 0L)
                                d = 0.0D;
                            int i = (int)d;
                            monitor.owner.downloadWindow.shell.setText(
    	                    		"" + i + "%, " + monitor.owner.downloadWindow.setSize(bytesReceived)
                                    + ", " + monitor.owner.downloadWindow.setSize(bytesDelta) + "/s"
                            );
                            monitor.owner.downloadWindow.bar.setSelection(i);
                        }
                    }

                });
                // A count of -10 switches the status to 3, so the block below reports failure on
                // this same pass.
                if(received == -10L)
                    owner.downloadWindow.status = 3;
            }
            // Statuses 2 and 3 end the monitoring: the UI step runs once and the thread returns.
            if(owner.downloadWindow.status == 2 || owner.downloadWindow.status == 3)
            {
                display.syncExec(new Runnable() {

                	final DownloadProgressMonitor monitor;
                    
            		{
                    	monitor = DownloadProgressMonitor.this;
                    }

                    public void run()
                    {
                        if(monitor.owner.downloadWindow.status == 3)
                        {
                            MessageBox messagebox = new MessageBox(monitor.owner.downloadWindow.shell, 33);
                            messagebox.setText("Download Failed");
                            messagebox.setMessage((new StringBuilder("File ")).append(monitor.owner.download.getFileName()).append(" download failed.").toString());
                            messagebox.open();
                        }
                        if(!monitor.owner.downloadWindow.shell.isDisposed())
                            monitor.owner.downloadWindow.shell.dispose();
                    }

                });
                return;
            }
        }
    }
}
