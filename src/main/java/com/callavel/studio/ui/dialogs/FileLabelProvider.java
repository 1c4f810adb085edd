/*
 * Supplies icons and names for the file tree. It accepts either plain File elements or
 * SingleFileSelectFile wrappers, which the tree shows while a name filter is active. Both icons
 * are created from the com.callavel.studio bundle in the constructor and released in dispose, so
 * each instance owns its two images.
 */
package com.callavel.studio.ui.dialogs;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.swt.graphics.Image;

class FileLabelProvider implements ILabelProvider {

    private List listeners = new ArrayList();

    private Image folderIcon;

    private Image fileIcon;

    public FileLabelProvider(String location) {
        super();
        folderIcon = ImageDescriptor.createFromURL(
                        Platform.getBundle("com.callavel.studio").getEntry("icons/xui_icons/folder.gif"))
                        .createImage();
        fileIcon = ImageDescriptor.createFromURL(
                        Platform.getBundle("com.callavel.studio").getEntry("icons/xui_icons/file_obj.gif"))
                        .createImage();

    }

    @Override
    public Image getImage(Object element) {
        // Uses an exact class comparison, so any element that is not exactly a File is treated as
        // a SingleFileSelectFile and unwrapped. Directories get the folder icon and everything
        // else gets the file icon.
        if (element.getClass() == File.class) {
            return ((File) element).isDirectory() ? folderIcon : fileIcon;
        } else {
            return ((SingleFileSelectFile) element).getFile().isDirectory() ? folderIcon : fileIcon;
        }
    }

    @Override
    public String getText(Object element) {
        if (element.getClass() == File.class) {
            String name = ((File) element).getName();
            // Filesystem roots such as "/" have an empty name, so the full path is shown instead.
            if (name.length() == 0)
                name = ((File) element).getPath();
            return name;
        } else {
            String name = ((SingleFileSelectFile) element).getFile().getName();
            if (name.length() == 0)
                name = ((File) element).getPath();
            return name;
        }
    }

    @Override
    public void addListener(ILabelProviderListener listener) {
        this.listeners.add(listener);
    }

    @Override
    public void dispose() {
        if (folderIcon != null)
            folderIcon.dispose();
        if (fileIcon != null)
            fileIcon.dispose();
    }

    @Override
    public boolean isLabelProperty(Object element, String property) {
        return false;
    }

    @Override
    public void removeListener(ILabelProviderListener listener) {
        this.listeners.remove(listener);
    }
}
