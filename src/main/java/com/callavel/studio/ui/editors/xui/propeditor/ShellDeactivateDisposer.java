package com.callavel.studio.ui.editors.xui.propeditor;

import org.eclipse.swt.events.ShellAdapter;
import org.eclipse.swt.events.ShellEvent;
import org.eclipse.swt.widgets.Shell;

class ShellDeactivateDisposer extends ShellAdapter {
    final Shell shell;
    final EventValueEdit$4 owner;

    ShellDeactivateDisposer(EventValueEdit$4 owner, Shell shell) {
        this.owner = owner;
        this.shell = shell;
    }

    @Override
    public void shellDeactivated(ShellEvent e) {
        if (shell == null || shell.isDisposed())
            return;

        if (!owner.outer.tooltipHovered)
            shell.dispose();
    }
}
