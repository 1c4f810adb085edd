/*
 * Wraps one cell or range automation object, reading and writing its formula, comment, position
 * and merged row count through dispatch IDs that are either looked up by name or fixed constants.
 */
package com.callavel.studio.ui.editors.util.ole;

import org.eclipse.swt.ole.win32.OleAutomation;
import org.eclipse.swt.ole.win32.Variant;

public class ExcelCell {
	private OleAutomation cellAutomation;
	public static final int Select_ID = 0xeb;
	private static final String[] COLUMN_LETTERS = new String[] { "A", "B",
			"C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M", "N", "O",
			"P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z" };

	/**
	 * Package-private; the shown code creates cells only in ExcelSheet.
	 */
	ExcelCell(OleAutomation automation) {
		this.cellAutomation = automation;
	}

	public String getValue() {
		String result = "";
		// Reads the "Formula" property; if the name does not resolve, "" is returned.
		int[] formulaIds = cellAutomation.getIDsOfNames(new String[] { "Formula" });
		if (formulaIds != null) {
			Variant property = cellAutomation.getProperty(formulaIds[0]);
			result = property.getString();
		}
		return result;
	}

	public void setValue(String formula) {
		cellAutomation.setProperty(6, new Variant[] { new Variant(formula) });
	}

	public void setComment(String comment) {
		// Any existing comment is deleted first, and every exception in this step is swallowed so
		// AddComment still runs.
		try {
			int[] formulaIds = cellAutomation.getIDsOfNames(new String[] { "Comment" });
			if (formulaIds != null) {
				Variant v = cellAutomation.getProperty(formulaIds[0]);
				OleAutomation commentAutomation = v.getAutomation();
				int[] deleteIds = commentAutomation.getIDsOfNames(new String[] { "Delete" });
				commentAutomation.invoke(deleteIds[0]);
			}
		} catch (Exception e) {
			// do nothing
		}

		int[] ids = cellAutomation.getIDsOfNames(new String[] { "AddComment" });

		if (ids != null) {
			cellAutomation.invoke(ids[0], new Variant[] { new Variant(comment) });
		}
	}

	public String getComment() {
		try {
			int[] formulaIds = cellAutomation.getIDsOfNames(new String[] { "Comment" });
			if (formulaIds == null)
				return "";

			Variant v = cellAutomation.getProperty(formulaIds[0]);
			OleAutomation commentAutomation = v.getAutomation();
			int[] ids = commentAutomation.getIDsOfNames(new String[] { "Text" });

			// Any exception along this chain returns "".
			Variant r = commentAutomation.invoke(ids[0]);
			String comment = r.toString();
			// The Variant's string form is trimmed by 8 leading characters and 1 trailing
			// character to give the returned text.
			return comment.substring(8, comment.length() - 1);
		} catch (Exception e) {
			return "";
		}
	}

	public void select() {
		cellAutomation.invoke(Select_ID);
	}

	/**
	 * 返回单元格行序号
	 * 
	 * @return
	 */
	public int getRowIndex() {
		int[] temp = cellAutomation.getIDsOfNames(new String[] { "Row" });
		if (temp != null) {
			// Returns -1 when "Row" cannot be resolved.
			return ((Integer) cellAutomation.getProperty(temp[0]).getInt())
					.intValue();
		} else
			return -1;
	}

	/**
	 * 返回单元格所占行数
	 * 
	 * @return
	 */
	public int getRowSize() {
		// Counts the rows of the merge area; 1 is returned when "MergeArea" or "Rows" cannot be
		// resolved.
		int[] temp = cellAutomation.getIDsOfNames(new String[] { "MergeArea" });
		if (temp != null) {
			Variant v = cellAutomation.getProperty(temp[0]);
			if (v != null) {
				OleAutomation automation = v.getAutomation();
				temp = automation.getIDsOfNames(new String[] { "Rows" });
				if (temp != null) {
					OleAutomation rows = automation.getProperty(temp[0])
							.getAutomation();
					return ((Integer) rows.getProperty(0x76).getInt())
							.intValue();
				}
			}
		}

		return 1;
	}

	public String getColumnIndexShow() {
		int columnIndex = getColumnIndex();
		// Supports one leading letter: column 28 gives (28-1)/26 = 1, so "A", and (28-1)%26 = 1,
		// so "B", making "AB"; column 3 gives just "C".
		int captainLetterIndex = (columnIndex - 1) / 26;
		String captainLetterSuffix = "";
		if (captainLetterIndex == 0)
			captainLetterSuffix = "";
		else
			captainLetterSuffix = COLUMN_LETTERS[captainLetterIndex - 1];
		int letterIndex = (columnIndex - 1) % 26;
		return captainLetterSuffix + COLUMN_LETTERS[letterIndex];
	}

	/**
	 * 返回单元格列序号
	 * 
	 * @return
	 */
	public int getColumnIndex() {
		// Returns -1 when "Column" cannot be resolved.
		int[] temp = cellAutomation.getIDsOfNames(new String[] { "Column" });
		if (temp != null) {
			return ((Integer) cellAutomation.getProperty(temp[0]).getInt())
					.intValue();
		} else
			return -1;
	}

}
