/*
 * Static lookups that turn Apache POI cell-style codes for horizontal alignment, vertical
 * alignment and border style into CSS values. Null means there is no CSS value, and callers must
 * handle it.
 */
package com.callavel.util.xls;

import org.apache.poi.ss.usermodel.CellStyle;

/**
 * excel单元格样式到html(css)样式的转换
 */
public class ExcelPOI2HTML {

	/**
	 * 水平对齐方式转为css的text-align值，常规(按内容对齐)及填充时为null
	 */
	public static String getAlignment(short alignment) {
		switch (alignment) {
		case CellStyle.ALIGN_LEFT:
			return "left";
		case CellStyle.ALIGN_CENTER:
		// Centre-across-selection is shown as plain centring within the cell.
		case CellStyle.ALIGN_CENTER_SELECTION:
			return "center";
		case CellStyle.ALIGN_RIGHT:
			return "right";
		case CellStyle.ALIGN_JUSTIFY:
			return "justify";
		default:
			return null;
		}
	}

	/**
	 * 垂直对齐方式转为css的vertical-align值
	 */
	public static String getVerticalAlignment(short alignment) {
		switch (alignment) {
		case CellStyle.VERTICAL_TOP:
			return "top";
		case CellStyle.VERTICAL_CENTER:
		// Vertical justify has no CSS counterpart and is shown as middle.
		case CellStyle.VERTICAL_JUSTIFY:
			return "middle";
		case CellStyle.VERTICAL_BOTTOM:
			return "bottom";
		default:
			return null;
		}
	}

	/**
	 * 边框样式转为css的"宽度 线型"，没有边框时为null
	 */
	public static String getBorderStyle(short border) {
		switch (border) {
		case CellStyle.BORDER_THIN:
			return "1px solid";
		case CellStyle.BORDER_MEDIUM:
			return "2px solid";
		case CellStyle.BORDER_THICK:
			return "3px solid";
		case CellStyle.BORDER_DOUBLE:
			// A CSS double border needs at least 3px to draw two lines.
			return "3px double";
		case CellStyle.BORDER_DASHED:
		// CSS has no dash-dot line, so dash-dot styles map to dashed and dash-dot-dot styles to
		// dotted, keeping the line weight.
		case CellStyle.BORDER_DASH_DOT:
			return "1px dashed";
		case CellStyle.BORDER_MEDIUM_DASHED:
		case CellStyle.BORDER_MEDIUM_DASH_DOT:
		case CellStyle.BORDER_SLANTED_DASH_DOT:
			return "2px dashed";
		case CellStyle.BORDER_DOTTED:
		case CellStyle.BORDER_HAIR:
		case CellStyle.BORDER_DASH_DOT_DOT:
			return "1px dotted";
		case CellStyle.BORDER_MEDIUM_DASH_DOT_DOT:
			return "2px dotted";
		default:
			return null;
		}
	}
}
