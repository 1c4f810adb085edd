/*
 * Builds an SWT editor panel with an add/delete toolbar above a split view holding an action
 * concept tree and an action detail panel. The toolbar buttons forward clicks to the tree, and the
 * tree is handed references to this panel and to the detail panel so the parts can reach each
 * other. One data model instance is pushed to both child panels, and loadContent fills the tree
 * from it. Outside callers relay renames and enable states through this class to the children.
 */
package com.callavel.studio.ui.editors.action;

import com.callavel.design.model.element.Action;
import com.callavel.design.model.element.Concept;
import com.callavel.studio.ui.editors.ontology.OntologyMainPanel;
import com.callavel.studio.ui.editors.util.ImageManager;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;

import swing2swt.layout.BorderLayout;

public class ActionMainPanel extends Composite {
	private String filepath;
	/**
	 * Shared with both child panels; stays null until setDataModel or loadContent runs, and
	 * reBuildAction reads it.
	 */
	private ActionDataModel dataModel;
	private ToolItem deleteButton;
	private ActionConceptTreePanel conceptTree;

	private ActionDetailPanel detailPanel;

	private boolean actionFile = true; // 这个属性记录这次打开的是不是action文件

	private ToolItem addButton;
	private OntologyMainPanel mainPanel;

	/**
	 * Create the composite
	 */
	public ActionMainPanel(Composite parent, int style) {
		super(parent, style);

		setLayout(new BorderLayout(0, 0));

		final ToolBar toolBar = new ToolBar(this, SWT.FLAT | SWT.RIGHT);
		// The string layout data places the toolbar in the BorderLayout north slot, and the sash
		// in the center slot below.
		toolBar.setLayoutData("North");

		addButton = new ToolItem(toolBar, SWT.RIGHT);
		addButton.setText("添加");
		addButton.setImage(ImageManager.getIconByFileName("add.gif"));
		addButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				// conceptTree is assigned later in the constructor, but this listener only reads
				// it when clicked, after construction ends.
				conceptTree.addAction();
			}
		});

		deleteButton = new ToolItem(toolBar, SWT.RIGHT);
		deleteButton.setText("删除");
		deleteButton.setImage(ImageManager.getIconByFileName("remove.gif"));
		// Starts disabled; setDelButtonState toggles it as the selection changes.
		deleteButton.setEnabled(false);
		deleteButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				conceptTree.deleteAction();
			}
		});

		final SashForm sashForm = new SashForm(this, style);
		sashForm.setLayoutData("Center");

		conceptTree = new ActionConceptTreePanel(sashForm, SWT.NONE);

		Composite parent2 = new Composite(sashForm, style);
		parent2.setLayout(new FillLayout());

		// The tree receives this panel and then the detail panel, so the detail panel must be
		// created before it is handed over.
		conceptTree.setParentPanel(this);

		detailPanel = new ActionDetailPanel(parent2, this, SWT.NONE);

		conceptTree.setDetailPanel(detailPanel);

		// Weights 81 and 416 give the tree about 16% of the sash width (81 / 497).
		sashForm.setWeights(new int[] { 81, 416 });

	}

	public boolean isActionFile() {
		return actionFile;
	}

	public void setActionFile(boolean actionFile) {
		this.actionFile = actionFile;
	}

	public void setDelButtonState(boolean hasSelection) {
		deleteButton.setEnabled(hasSelection);
	}

	public ActionConceptTreePanel getActionConceptTree() {
		return conceptTree;
	}

	public Concept getCurrentConcept() {
		return conceptTree.getCurrentConcept();
	}

	public String getFilepath() {
		return filepath;
	}

	public void setFilepath(String filepath) {
		this.filepath = filepath;

	}

	public void setDataModel(ActionDataModel dataModel) {
		this.dataModel = dataModel;
		detailPanel.setDataModel(dataModel);
		conceptTree.setDataModel(dataModel);
	}

    /**
     * The model reaches both children before the tree loads from it, and dirty is cleared last so
     * the freshly loaded state is not flagged as modified.
     */
    public void loadContent(final ActionDataModel dataModel) {
        setDataModel(dataModel);
        conceptTree.loadData();
        dataModel.setDirty(false);
    }

	public ActionDataModel getDataModel() {
		return dataModel;
	}

	public ActionConceptTreePanel getConceptTree() {
		return conceptTree;
	}

	public void setConcept(Concept concept) {
		conceptTree.setConcept(concept);
	};

	public void updateConceptName(String oldName, String newName) {
		detailPanel.updateConceptName(oldName, newName);
	}

	/**
	 * Unlike enabledAddButton, this also toggles the detail panel's buttons.
	 */
	public void enabledButton(boolean enabled) {
		addButton.setEnabled(enabled);
		detailPanel.enableButton(enabled);
	}

	public void enabledAddButton(boolean enabled) {
		addButton.setEnabled(enabled);

	}

	public void cleanData() {
		conceptTree.deleteAllAction();
		// The tree's table viewer is refreshed so it shows the emptied data.
		conceptTree.getTableViewer().refresh();
		detailPanel.clearData();
	}

	/**
	 * Looks up the action under its old name and does nothing if none matches; otherwise it sets
	 * the "name" property, refreshes the table, and writes the new name into the detail panel's
	 * name field.
	 */
	public void reBuildAction(String oldActionName, String newActionName) {
		Action action = dataModel.findActionByName(oldActionName);
		if (action == null) {
			return;
		}
		action.setProperty("name", newActionName);
		conceptTree.getTableViewer().refresh();
		detailPanel.getNameText1().setText(newActionName);
	}

	public OntologyMainPanel getMainPanel() {
		return mainPanel;
	}

	public void setMainPanel(OntologyMainPanel mainPanel) {
		this.mainPanel = mainPanel;
	}

}
