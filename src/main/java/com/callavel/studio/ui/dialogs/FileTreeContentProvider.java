/*
 * Feeds the tree from one of two sources, chosen by the viewer input. A String input yields the
 * live directory at rootPath, whose children are listed lazily through the filter. A List input
 * yields a prebuilt SingleFileSelectFile tree rooted at rootPath. Every navigation method
 * dispatches on whether an element is exactly a File or a wrapper.
 */
package com.callavel.studio.ui.dialogs;

import java.io.File;
import java.io.FileFilter;
import java.util.List;

import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.Viewer;

class FileTreeContentProvider implements ITreeContentProvider {

    private FileFilter fileFilter;

    private String rootPath;

    public FileTreeContentProvider(FileFilter fileFilter, String rootPath) {
        super();
        this.fileFilter = fileFilter;
        this.rootPath = rootPath;
    }

    @Override
    public Object[] getChildren(Object parentElement) {
        if (parentElement.getClass() == File.class) {
            // listFiles returns null for a non-directory or on an I/O error, and hasChildren
            // treats that as a leaf.
            return ((File) parentElement).listFiles(fileFilter);
        } else {
            return ((SingleFileSelectFile) parentElement).getChilds().toArray();
        }
    }

    @Override
    public Object getParent(Object element) {
        if (element.getClass() == File.class) {
            return ((File) element).getParentFile();
        } else {
            return ((SingleFileSelectFile) element).getParent();
        }
    }

    @Override
    public boolean hasChildren(Object element) {
        Object[] children = getChildren(element);
        if (children == null) {
            return false;
        }
        return children.length > 0;
    }

    @Override
    public Object[] getElements(Object inputElement) {
        if (inputElement.getClass() == String.class) {
            File file = new File(rootPath);
            return new File[]{file};
        } else {
            File file = new File(rootPath);
            // A fresh wrapper for rootPath takes the list as its children, so the tree has a
            // single top node, as in the String case.
            SingleFileSelectFile root = new SingleFileSelectFile(file);
            root.setChilds((List<SingleFileSelectFile>) inputElement);
            return new SingleFileSelectFile[]{root};

        }
    }

    @Override
    public void dispose() {

    }

    @Override
    public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {

    }
}
