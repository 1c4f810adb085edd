/*
 * Wraps a worksheet automation object together with the application object, offering cell lookup
 * by address, by value and over the used range, the active cell, and event listeners. The workbook
 * argument of the constructor is not stored. setControlSite must be called before
 * addChangeListener or addSelectionChange, since both use the stored site.
 */
package com.callavel.studio.ui.editors.util.ole;

import org.eclipse.swt.ole.win32.OleAutomation;
import org.eclipse.swt.ole.win32.OleControlSite;
import org.eclipse.swt.ole.win32.OleListener;
import org.eclipse.swt.ole.win32.Variant;

public class ExcelSheet {

	private OleAutomation sheetAutomation;

	private OleAutomation application;

	private OleControlSite controlSite;
	
	public static final int UsedRange_ID = 0x19c;
	public static final String DocEvents_UUID = "{00024411-0000-0000-C000-000000000046}";

	public static final int Change_ID = 0x609;

	public static final int SelectionChange_ID = 0x607;

	ExcelSheet(OleAutomation sheet, OleAutomation wookbookAutomation,
			OleAutomation application) {
		this.sheetAutomation = sheet;

		this.application = application;
	}

	public void setControlSite(OleControlSite controlSite) {
		this.controlSite = controlSite;
	}

	public void setDisplayFormulas(boolean flag) {
	}

	/**
	 * 已使用单元格(含格式或值等)
	 * 
	 * @return
	 */
	public ExcelCell[][] getUsedRangeCells() {
		// The array is sized from the row and column counts of the used range and filled
		// row-major, with 1-based OLE coordinates stored at 0-based indexes.
		OleAutomation usedRange = sheetAutomation.getProperty(UsedRange_ID).getAutomation();
		usedRange.getProperty(0x101).getInt();
		usedRange.getProperty(0xf1).getAutomation().getProperty(0x76).getInt();
		int row = usedRange.getProperty(0x102).getAutomation().getProperty(0x76).getInt();
		int columnsize = usedRange.getProperty(0xf1).getAutomation().getProperty(
				0x76).getInt();
		ExcelCell[][] cells = new ExcelCell[row][columnsize];
		for (int r = 1; r <= row; r++) {
			for (int c = 1; c <= columnsize; c++) {
				// Each cell is fetched by (row, column) within the used range.
				Variant cellV = usedRange.getProperty(0xaa,
						new Variant[] { new Variant(r), new Variant(c) });
				OleAutomation oleautomation = cellV.getAutomation();
				cells[r - 1][c - 1] = new ExcelCell(oleautomation);
			}
		}
		return cells;
	}

	/**
	 * 根据单元格值(唯一)获得单元格对象
	 * 
	 * @param value
	 * @return
	 */
	public ExcelCell getCellByValue(String value) {
		// Scans the whole used range on each call and returns the first row-major cell whose
		// formula text equals value, or null.
		ExcelCell[][] cells = getUsedRangeCells();
		for (ExcelCell[] cells1 : cells) {
			for (ExcelCell cell1 : cells1) {
				if (value.equals(cell1.getValue()))
					return cell1;
			}
		}
		return null;
	}

	/**
	 * 获得sheet里的激活单元格（反选单元格）
	 * 
	 * @return
	 */
	public ExcelCell getActiveCell() {
		// Reads the active cell from the application object, not from this sheet.
		Variant activeCell = application.getProperty(0x131);
		if (activeCell != null) {
			return new ExcelCell(activeCell.getAutomation());
		}

		return null;

	}
    
	/**
	 * 获得应用的激活单元格
	 * 
	 * @return
	 */
	public ExcelCell getApplication() {
		// Same lookup as getActiveCell.
		Variant activeCell = application.getProperty(0x131);
		if (activeCell != null) {
			return new ExcelCell(activeCell.getAutomation());
		}

		return null;
		
		
	}

	public void addChangeListener(OleListener listener) {
		// Registers the same listener for two events of the sheet, Change_ID and 0x117.
		controlSite.addEventListener(sheetAutomation, DocEvents_UUID,
				Change_ID, listener);
		controlSite.addEventListener(sheetAutomation, DocEvents_UUID,
				0x117, listener);

	}

	public void addSelectionChange(OleListener listener) {
		controlSite.addEventListener(sheetAutomation, DocEvents_UUID,
				SelectionChange_ID, listener);
	}

	/**
	 * 获得根据下标（如：A1）获得单元格对象
	 * 
	 * @param index
	 *            “A1”
	 * @return ExcelCell
	 */
	public ExcelCell getCellByIndex(String index) {

		// Looks up one cell by an address such as "A1".
		Variant cellV = sheetAutomation.getProperty(0xc5, new Variant[] { new Variant(index) });

		if (cellV != null) {
			return new ExcelCell(cellV.getAutomation());
		}

		return null;

	}

	/**
	 * 获得合并单元格后的单元格
	 * 
	 * @param index1
	 *            "A1"
	 * @param index2
	 *            "B2"
	 * @return ExcelCell
	 */
	public ExcelCell getRangeByIndex(String index1, String index2) {

		// The two corner addresses give the whole range; the returned ExcelCell wraps that range.
		Variant cellV = sheetAutomation.getProperty(0xc5, new Variant[] { new Variant(index1), new Variant(index2) });

		if (cellV != null) {
			return new ExcelCell(cellV.getAutomation());
		}

		return null;

	}

}
