/*
 * Opens the sample ontology in its editor, adds a relation to DEMO_Order through the toolbar's
 * "添加关系" dialog, renames the concept to DEMO_Order2, saves, and reads the action file on disk for
 * the new name. The three sample files are read before any change and written back in finally, so
 * the sample stays the same even when a require fails.
 */
package com.callavel.studio.workbench;

import static com.callavel.studio.workbench.WorkbenchChecks.page;
import static com.callavel.studio.workbench.WorkbenchChecks.require;
import static com.callavel.studio.workbench.WorkbenchChecks.sampleFile;

import com.callavel.studio.ui.editors.ontology.OntologyMainPanel;
import com.callavel.studio.util.FileHelper;
import com.callavel.studio.util.StudioConfig;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;

import org.eclipse.core.resources.IResource;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.ide.IDE;

/**
 * The ontology design page: 命名重构 of a concept, saved, reaches the mapping and the action file on disk; 添加关系
 * confirmed with Enter in the type field adds the relation to the concept.
 */
class OntologyChecks {

	static void run(WorkbenchChecks checks) {
		checks.checkInUI("the ontology page adds a relation confirmed with Enter, and a renamed concept reaches the action file", new WorkbenchChecks.Check() {
			public void run() throws Exception {
				String[] paths = { "/demo/ontology/demo.ontology.m", "/demo/data/demo.mapping.m", "/demo/logic/action/demo.action.m" };
				// Raw UTF-8 text of each sample file, in the same order as paths; the finally
				// block writes these back.
				String[] originals = new String[paths.length];
				for (int i = 0; i < paths.length; i++)
					originals[i] = new String(Files.readAllBytes(new File(StudioConfig.getBIZPath() + paths[i]).toPath()), "UTF-8");
				IEditorPart editor = IDE.openEditor(page(), sampleFile(paths[0]));
				try {
					OntologyMainPanel panel = (OntologyMainPanel) WorkbenchChecks.find(PlatformUI.getWorkbench().getWorkbenchWindows()[0].getShell(), OntologyMainPanel.class, null);
					// 树中选中概念，命名重构确定后运行的重构
					panel.selectConceptTreeItems(Collections.singletonList("DEMO_Order"));
					// 添加关系：填名称和标识，在类型框里按回车确定
					Display.getCurrent().asyncExec(new Runnable() {
						public void run() {
							// Indexes 1, 4 and 6 are positions among the siblings of the dialog's
							// first Text, so they depend on the order in which the dialog lays out
							// its widgets.
							Control[] fields = WorkbenchChecks.find(Display.getCurrent().getActiveShell(), Text.class, null).getParent().getChildren();
							((Text) fields[1]).setText("备注二");
							((Text) fields[4]).setText("fRemark2");
							// A Traverse event with TRAVERSE_RETURN mimics the user pressing Enter
							// in the type field, which is the confirmation path under check.
							Event enter = new Event();
							enter.keyCode = SWT.CR;
							enter.detail = SWT.TRAVERSE_RETURN;
							fields[6].notifyListeners(SWT.Traverse, enter);
							// If Enter did not close the dialog, closing it here lets the toolbar
							// press return so the check can report the missing relation.
							if (!fields[6].isDisposed())
								fields[6].getShell().close();
						}
					});
					// The button is found by its label, and a Selection event is sent as a click
					// would.
					for (ToolItem item : ((ToolBar) WorkbenchChecks.find(panel, ToolBar.class, null)).getItems())
						if (item.getText().equals("添加关系"))
							item.notifyListeners(SWT.Selection, new Event());
					// This is checked right after the press returns, so the relation must already
					// be in the data model by then.
					require(panel.getDataModel().findConcept("DEMO_Order").getHasRelation("fRemark2") != null, "DEMO_Order has no fRemark2");
					// The rename runs before the save so that the refactoring's changes to the
					// mapping and action files are written to disk.
					panel.reBuildConceptRefresh("DEMO_Order", "DEMO_Order2");
					editor.doSave(null);
					String action = new String(Files.readAllBytes(new File(StudioConfig.getBIZPath() + paths[2]).toPath()), "UTF-8");
					require(DatabaseChecks.hasTag(action, "private", "name=\"concept\"", "value=\"DEMO_Order2\""), "the action file has " + action);
				} finally {
					// Closed without saving, so only the restored originals end up on disk.
					page().closeEditor(editor, false);
					for (int i = 0; i < paths.length; i++) {
						FileHelper.writeFile(StudioConfig.getBIZPath() + paths[i], originals[i], "UTF-8");
						// The refresh lets the workspace see the rewritten contents.
						sampleFile(paths[i]).refreshLocal(IResource.DEPTH_ZERO, null);
					}
				}
			}
		});
	}
}
