/*
 * Shell listener that disposes the given shell when it loses activation, unless the owner's
 * tooltipHovered flag is set.
 */
package com.callavel.studio.ui.editors.xui.propeditor;

import org.eclipse.swt.events.ShellAdapter;
import org.eclipse.swt.events.ShellEvent;
import org.eclipse.swt.widgets.Shell;

class ShellDeactivateDisposer extends ShellAdapter {
    final Shell shell;
    final EventValueEdit owner;

    ShellDeactivateDisposer(EventValueEdit owner, Shell shell) {
        this.owner = owner;
        this.shell = shell;
    }

    @Override
    public void shellDeactivated(ShellEvent e) {
        if (shell == null || shell.isDisposed())
            return;

        // The flag is written by TooltipHoverTracker and TooltipResetRunnable, so hovering the
        // tooltip keeps the shell open.
        if (!owner.tooltipHovered)
            shell.dispose();
    }
}
