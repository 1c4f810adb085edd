/*
 * Mouse-track listener that keeps the owner's tooltipHovered flag in step with the pointer.
 * Entering or hovering sets the flag. Leaving clears it at once, or hands the clearing to a
 * TooltipResetRunnable when the table's listener exposes a label with a TooltipLabelListener.
 * ShellDeactivateDisposer reads this flag.
 */
package com.callavel.studio.ui.editors.xui.propeditor;

import com.callavel.studio.listener.TableListener;
import com.callavel.studio.listener.TooltipLabelListener;
import com.callavel.studio.ui.exjface.DataSetTableViewer;

import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseTrackListener;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;

class TooltipHoverTracker implements MouseTrackListener {
    final DataSetTableViewer viewer;
    final EventValueEdit owner;

    TooltipHoverTracker(EventValueEdit owner, DataSetTableViewer viewer) {
        this.owner = owner;
        this.viewer = viewer;
    }
    public void mouseHover(MouseEvent e) {
        owner.tooltipHovered = true;
    }

    public void mouseExit(MouseEvent e) {
        // Takes the first table listener for event type 32, so at least one such listener must be
        // registered.
        Listener labelListener = viewer.getTable().getListeners(32)[0];
        if (labelListener instanceof TableListener) {
            Label label = ((TableListener)labelListener).getLabel();
            if (label == null) {
                owner.tooltipHovered = false;
            } else {
                Listener listener = label.getListeners(32)[0];
                if (listener instanceof TooltipLabelListener) {
                    TooltipLabelListener tooltipLabelListener = (TooltipLabelListener) listener;
                    // The flag stays set here until the label listener runs the runnable; a label
                    // listener of another type leaves it set.
                    tooltipLabelListener.setLabelListener2(new TooltipResetRunnable(this));
                }
            }
        } else {
            owner.tooltipHovered = false;
        }
    }

    public void mouseEnter(MouseEvent e) {
        owner.tooltipHovered = true;
    }
}
