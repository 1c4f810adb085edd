/*
 * Callback given to a TooltipLabelListener that, when run, clears tooltipHovered on the
 * EventValueEdit reached through the creating tracker.
 */
package com.callavel.studio.ui.editors.xui.propeditor;

import com.callavel.studio.listener.TooltipLabelListener;

class TooltipResetRunnable extends TooltipLabelListener.TooltipLabelListener2 {
    final TooltipHoverTracker owner;

    TooltipResetRunnable(TooltipHoverTracker owner) {
        this.owner = owner;
    }
    @Override
    public void run() {
        owner.owner.tooltipHovered = false;
    }
}
