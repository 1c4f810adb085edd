/*
 * Hosts an IncludeUseMainPanel in an Eclipse editor and passes loading, saving, dirty state, file
 * path and module additions on to it. init records the site and input. createPartControl builds
 * the panel, gives it a back reference and the input's absolute path, then starts a timer loop
 * that reports dirty changes. The panel is null until createPartControl runs, so every delegating
 * method depends on that call having happened.
 */
package com.callavel.studio.ui.editors.include;

import com.callavel.studio.ui.editors.AddModuleNotifier;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorSite;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.part.EditorPart;
import org.eclipse.ui.part.FileEditorInput;

public class IncludeAndUseEditorPart extends EditorPart implements AddModuleNotifier {
    private IncludeUseMainPanel panel;

    @Override
    public void doSave(IProgressMonitor monitor) {
        // A clean editor returns early, so nothing is written and no notification fires.
        if(!isDirty()){
            return;
        }
        panel.save();
        // Makes the workbench ask isDirty again, which now reads the panel's state after saving.
        firePropertyChange(PROP_DIRTY);
    }

    @Override
    public void doSaveAs() {
    }

    @Override
    public void init(IEditorSite site, IEditorInput input) throws PartInitException {
        setSite(site);
        setInputWithNotify(input);
        setPartName(input.getName());
        setTitleToolTip(input.getToolTipText());
    }

    @Override
    public boolean isDirty() {
        return panel.isDirty();
    }

    @Override
    public boolean isSaveAsAllowed() {
        // Save As is refused here, which is why doSaveAs does nothing.
        return false;
    }

    @Override
    public void createPartControl(Composite parent) {
        panel = new IncludeUseMainPanel(parent, SWT.NONE);
        panel.editor = this;
        updateFilePath();
        startDirtyPolling();
    }

    // Re-checks the dirty state every 500 ms until the panel's table is disposed.
    private void startDirtyPolling(){
        // The first run happens at once. Each later run is rescheduled on the display thread
        // through timerExec. Any exception ends the loop, because the reschedule is then skipped.
        new Runnable(){
            @Override
            public void run() {
                try{
                    if(panel.useViewer == null || panel.useViewer.getTable().isDisposed()){
                        return;
                    }
                    if(isDirty()){
                        firePropertyChange(PROP_DIRTY);
                    }
                    panel.useViewer.getTable().getShell().getDisplay().timerExec(500, this);
                }catch(Exception e){
                }
            }
        }.run();
    }

    private void updateFilePath() {
        // The cast assumes a FileEditorInput; any other input type throws ClassCastException.
        String filePath = ((FileEditorInput)getEditorInput()).getPath().makeAbsolute().toString();
        panel.setFilePath(filePath);
    }

    @Override
    public void setFocus() {
    }

    public void loadFile(){
        panel.loadFile();
    }

    public void reLoadFile(){
        panel.reLoadFile();
    }

    public void setDirty(boolean dirty){
        panel.setDirty(dirty);
    }

    public String getFilePath() {
        return panel.filePath;
    }

    public void setFilePath(String filePath) {
        panel.filePath = filePath;
    }

    @Override
    public void addModule(String module) {
        panel.addModule(module);
    }
}
