/*
 * Reads the first sheet of a workbook file, in whichever format WorkbookFactory detects, and
 * builds a dom4j table element that mirrors it for editing. The entry point first adds a width
 * row, then one tr per sheet row; each tr starts with a height cell and then holds one cell per
 * column up to the widest row. A merged region becomes rowSpan/colSpan on its top-left cell, and
 * its other positions are skipped. Each cell gets CSS from its style, with colors taken from XSSF
 * colors or the HSSF palette by workbook type, plus an optional number format and attributes
 * parsed from the cell comment. Text of the form #l{id} or #c{id} is linked to components of the
 * selected view and may add place elements under the given place.
 */
package com.callavel.util.xls;

import com.callavel.studio.ui.editors.xui.XuiElement;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.List;

import org.apache.poi.hssf.usermodel.HSSFPalette;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.hssf.util.HSSFColor;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Comment;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFColor;
import org.apache.poi.xssf.usermodel.XSSFFont;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * 二进制版本的excel处理转换类
 * 
 */
public class BinaryExcelConvert {

	/**
	 * Used when a side has a border style but its color resolves to null, either because there is
	 * no RGB or because it is the automatic palette index.
	 */
	public static final String BORDER_AUTO_COLOR = "#000000";// 自动边框是黑色

	/**
	 * 将excel文档转换为xhtml的table模型转换，以方便进行编辑
	 * 
	 * @param filePath
	 *            excel文档路径
	 */
	public static Element convertToCellLayoutTable(String filePath, XuiElement place, XuiElement selectedView) throws Exception {
		InputStream fis = new FileInputStream(filePath);
		Workbook book = WorkbookFactory.create(fis);
		Sheet sheet = book.getSheetAt(0);
		Element table = createTable();
		// getLastRowNum is zero-based and the loop uses <=, so every index gets a tr, including
		// rows missing from the sheet; those get an unstyled height cell and empty cells.
		int maxRows = sheet.getLastRowNum();
		// getMaxColumn returns the largest getLastCellNum, which is one past a row's last index,
		// and the loop uses <=. For example, a widest row with cells in columns 0 to 4 gives 5, so
		// columns 0 through 5 are emitted.
		int maxColumns = getMaxColumn(sheet);
		addColumnWidths(table, sheet, maxColumns);
		for (int i = 0; i <= maxRows; i++) {
			Row r = sheet.getRow(i);
			Element tr = addRow(table);
			Element tdH = tr.addElement("td");
			if (r != null) {
				// Row height is in twips (1/20 point), and dividing by 15 gives pixels at 96 DPI,
				// e.g. 300 twips (15pt) becomes 20px; integer division truncates.
				tdH.addAttribute("style", "HEIGHT:" + r.getHeight() / 15 + "px");
			}
			for (int j = 0; j <= maxColumns; j++) {
				Cell c = null;
				if (r != null) {
					c = r.getCell(j);
				}
				// Positions covered by a merged region return null from addCell and add nothing to
				// tr.
				addCell(tr, book, sheet, c, i, j, place, selectedView);
			}
		}
		fis.close();
		return table;
	}

	private static Element createTable() {
		Element table = DocumentHelper.createElement("table");
		table.addAttribute("cellspacing", "0");
		table.addAttribute("cellpadding", "0");
		table.addAttribute("style", "font-size:11pt;border-collapse:collapse;table-layout:fixed;width:1px;");
		return table;
	}

	private static void addColumnWidths(Element table, Sheet sheet, int maxColumns) {
		// This first row carries only column widths; its leading empty td lines up with the height
		// cell that starts every data row.
		Element tr = table.addElement("tr");
		tr.addElement("td");
		boolean isFormula = sheet.isDisplayFormulas();
		for (int i = 0; i <= maxColumns; i++) {
			Element td = tr.addElement("td");
			// 256是基准值=256为一个工作单元格(excel中的)
			int width = sheet.getColumnWidth(i) / 32;
			// 如果是有公式的话，根据占用空间大小自动调整宽度
			if (isFormula) {
				// When the sheet displays formulas instead of values, every width is doubled.
				width = width * 2;
			}
			td.addAttribute("style", "WIDTH:" + width + "px");
		}
	}

	private static Element addRow(Element table) {
		Element tr = table.addElement("tr");
		return tr;
	}

	/**
	 * i and j are the row and column indexes, used both for the merged-region lookup and for
	 * finding the cell comment.
	 */
	private static Element addCell(Element tr, Workbook book, Sheet sheet, Cell cell, int i, int j, XuiElement place, XuiElement selectedView) {
		String readValue = "";
		boolean isXssf = book instanceof XSSFWorkbook;
		// td is created detached and added only afterwards, so createCellElement sees just the tds
		// already in this row.
		Element td = createCellElement(book, sheet, cell, i, j, tr);
		if (td == null) {
			return null;
		}
		tr.add(td);

		if (cell != null) {
			// Blank and error cells match no case and keep an empty readValue.
			switch (cell.getCellType()) {
			case Cell.CELL_TYPE_STRING:
				readValue = cell.getStringCellValue();
				break;
			case Cell.CELL_TYPE_NUMERIC:
				// Numbers use Java double formatting, e.g. 3 becomes "3.0", and dates stay serial
				// numbers.
				readValue = cell.getNumericCellValue() + "";
				break;
			case Cell.CELL_TYPE_BOOLEAN:
				readValue = cell.getBooleanCellValue() + "";
				break;
			case Cell.CELL_TYPE_FORMULA:
				// The formula text is kept with a leading "=", not its cached result.
				readValue = "=" + cell.getCellFormula();
				break;
			}
			CellStyle style = cell.getCellStyle();
			if (style != null) {
				StringBuffer cssStyle = new StringBuffer();
				// 添加水平对齐样式
				String textAlign = ExcelPOI2HTML.getAlignment(style.getAlignment());
				if (textAlign != null) {
					cssStyle.append("TEXT-ALIGN: ").append(textAlign).append(";");
				}
				// 添加垂直对齐样式
				String vAlign = ExcelPOI2HTML.getVerticalAlignment(style.getVerticalAlignment());
				if (vAlign != null) {
					cssStyle.append("VERTICAL-ALIGN: ").append(vAlign).append(";");
				}
				// 单元格的背景色
				String bgColor = null;
				if (book instanceof XSSFWorkbook) {
					// XSSF styles expose a color object, while HSSF styles give only a palette
					// index, which is resolved through the workbook's custom palette.
					bgColor = toCssColor((XSSFColor) style.getFillForegroundColorColor());
				} else {
					bgColor = paletteToCssColor((HSSFWorkbook) book, style.getFillForegroundColor());
				}
				if (bgColor != null) {
					cssStyle.append(" BACKGROUND-COLOR: " + bgColor).append(";");
				}
				// 边框
				String borderLeftStyle = ExcelPOI2HTML.getBorderStyle(style.getBorderLeft());
				if (borderLeftStyle != null) {
					String borderColor = null;
					if (book instanceof XSSFWorkbook) {
						borderColor = toCssColor(((XSSFCellStyle) style).getLeftBorderXSSFColor());
					} else {
						borderColor = paletteToCssColor((HSSFWorkbook) book, style.getLeftBorderColor());
					}
					if (borderColor == null) {
						borderColor = BORDER_AUTO_COLOR;
					}
					String border = borderColor + " " + borderLeftStyle;
					cssStyle.append(" BORDER-LEFT: ").append(border).append(";");
				}
				String borderRightStyle = ExcelPOI2HTML.getBorderStyle(style.getBorderRight());
				if (borderRightStyle != null) {
					String borderColor = null;
					if (book instanceof XSSFWorkbook) {
						borderColor = toCssColor(((XSSFCellStyle) style).getRightBorderXSSFColor());
					} else {
						borderColor = paletteToCssColor((HSSFWorkbook) book, style.getRightBorderColor());
					}
					if (borderColor == null) {
						borderColor = BORDER_AUTO_COLOR;
					}
					String border = borderColor + " " + borderRightStyle;
					cssStyle.append(" BORDER-RIGHT: ").append(border).append(";");
				}
				String borderTopStyle = ExcelPOI2HTML.getBorderStyle(style.getBorderTop());
				if (borderTopStyle != null) {
					String borderColor = null;
					if (book instanceof XSSFWorkbook) {
						borderColor = toCssColor(((XSSFCellStyle) style).getTopBorderXSSFColor());
					} else {
						borderColor = paletteToCssColor((HSSFWorkbook) book, style.getTopBorderColor());
					}
					if (borderColor == null) {
						borderColor = BORDER_AUTO_COLOR;
					}
					String border = borderColor + " " + borderTopStyle;
					cssStyle.append(" BORDER-TOP: ").append(border).append(";");
				}
				String borderBottomStyle = ExcelPOI2HTML.getBorderStyle(style.getBorderBottom());
				if (borderBottomStyle != null) {
					String borderColor = null;
					if (book instanceof XSSFWorkbook) {
						borderColor = toCssColor(((XSSFCellStyle) style).getBottomBorderXSSFColor());
					} else {
						borderColor = paletteToCssColor((HSSFWorkbook) book, style.getBottomBorderColor());
					}
					if (borderColor == null) {
						borderColor = BORDER_AUTO_COLOR;
					}
					String border = borderColor + " " + borderBottomStyle;
					cssStyle.append(" BORDER-BOTTOM: ").append(border).append(";");
				}
				// font
				Font f = book.getFontAt(style.getFontIndex());
				if (f != null) {
					// Fonts named 宋体 are treated as the default and get no FONT-FAMILY.
					if (!"宋体".equals(f.getFontName())) {
						cssStyle.append("FONT-FAMILY:").append(f.getFontName()).append(";");
					}
					// Font height is in twips; 220 (11pt) for XSSF and 240 (12pt) for HSSF emit
					// nothing. Other heights are divided by 16 with integer division, e.g. 280
					// becomes 17px.
					short fontSize = f.getFontHeight();
					if ((isXssf && fontSize != 220) || (!isXssf && fontSize != 240)) {// 不是默认大小所以需要
						cssStyle.append("FONT-SIZE:").append(fontSize / 16).append("px").append(";");// TODO 可能有精度丢失问题
					}
					if (f.getBoldweight() > Font.BOLDWEIGHT_NORMAL)
						cssStyle.append("FONT-WEIGHT:bold;");
					if (f.getItalic())
						cssStyle.append("FONT-STYLE:italic;");
					if (f.getUnderline() > Font.U_NONE)
						cssStyle.append("TEXT-DECORATION:underline;");

					String color = null;
					if (isXssf) {
						color = toCssColor(((XSSFFont) f).getXSSFColor());
					} else {
						short ci = f.getColor();
						color = paletteToCssColor((HSSFWorkbook) book, ci);
					}
					if (color != null)
						cssStyle.append("COLOR:").append(color).append(";");
				}

				// The style attribute is added only when some rule produced CSS.
				if (cssStyle.length() > 0) {
					td.addAttribute("style", cssStyle.toString());
				}
			}
			String dataFormat = cell.getCellStyle().getDataFormatString();

			// Empty and General formats add nothing; any other format string is copied into a
			// format attribute.
			if (dataFormat != null && !dataFormat.equals("") && !dataFormat.equals("General")) { // 从UI编辑角度,此类直接忽略
				// One reserved built-in format name is replaced by an explicit currency pattern
				// with negatives in parentheses.
				if (dataFormat.equals("reserved-0x19"))
					dataFormat = "\\$#,##0.00_);\\(\\$#,##0.00\\)";
				td.addAttribute("format", dataFormat);
			}
		}
		// The comment is looked up by position, so positions without a cell can still get
		// _cellAttr.
		Comment css = sheet.getCellComment(i, j);// 表格的注解生成，修改注解文本就会生成对应的属性
		if (css != null) {
			StringBuffer sb = new StringBuffer();
			// Each comment line with exactly one colon becomes a JSON pair with an escaped value.
			// For example, "width: 80" and "name: a" give {"width":"80","name":"a"}, while lines
			// like "a:b:c" or "a:" split into other lengths and are skipped.
			for (String rich : css.getString().getString().split("\n")) {
				if (rich.indexOf(":") != -1) {
					String[] temps = rich.split(":");
					if (temps.length == 2) {
						if (sb.length() != 0)
							sb.append(",");
						sb.append("\"").append(temps[0].trim()).append("\":");
						sb.append("\"").append(escapeHtml(temps[1].trim())).append("\"");
					}
				}
			}
			if (sb.length() > 0)
				td.addAttribute("_cellAttr", "{" + sb.toString() + "}");

		}

		// Content is set last, after all attributes have been added.
		setCellContent(td, readValue, place, selectedView);

		return td;
	}

	private static void setCellContent(Element cell, String text, XuiElement place, XuiElement selectedView) {
		// Every asterisk is stripped from the marker and "*" becomes the text. If the link below
		// succeeds, the star stays; otherwise setText replaces it with the stripped text.
		if (text.startsWith("*#l")) {
			text = text.replace("*", "");
			cell.setText("*");
		}
		if ((text.startsWith("#l{") || text.startsWith("#c{")) && selectedView != null) {
			// The id is the text between the first "{" and the first "}", so a marker needs a
			// closing brace after the opening one.
			String id = text.substring(text.indexOf("{") + 1, text.indexOf("}"));
			XuiElement cmpt = selectedView.getChildByAttr(null, "id", id);
			// Only ids found in selectedView are linked; otherwise the marker is shown as literal
			// text.
			if (cmpt != null) {
				// A #l cell links to a place whose control-label is the id, creating one if
				// absent, and stores that place's id. A #c cell ensures a place with control set
				// to the id exists but stores the component id itself.
				if (text.startsWith("#l")) {
					XuiElement label = place.getChildByAttr(null, "control-label", id);
					if (label == null) {
						label = place.getXuiDataModel().addElement("place", place, null);
						label.setPropertyValue("control-label", id);
					}
					cell.addAttribute("componentId", label.getId());
				} else {
					if (place.getChildByAttr(null, "control", id) == null) {
						XuiElement control = place.getXuiDataModel().addElement("place", place, null);
						control.setPropertyValue("control", id);
					}
					cell.addAttribute("componentId", id);
				}
			} else {
				cell.setText(text);
			}
		} else {
			cell.setText(text);
		}

	}

	private static Element createCellElement(Workbook book, Sheet sheet, Cell cell, int i, int j, Element tr) {
		Element td = DocumentHelper.createElement("td");
		// 下面的是针对合并单元格的处理,合并单元格经常出现并且需要设置单元格样式,所以只能补充样式到第一个单元格,其余的均跳过
		for (int p = 0; p < sheet.getNumMergedRegions(); p++) {
			CellRangeAddress addr = sheet.getMergedRegion(p);
			if (addr.getFirstRow() == i && addr.getFirstColumn() == j) {
				// Spans are the range differences plus one, e.g. rows 2 to 4 in one column give
				// rowSpan 3 and no colSpan.
				int rspan = addr.getLastRow() - addr.getFirstRow();
				int cspan = addr.getLastColumn() - addr.getFirstColumn();
				if (rspan > 0)
					td.addAttribute("rowSpan", (rspan + 1) + "");
				if (cspan > 0)
					td.addAttribute("colSpan", (cspan + 1) + "");
				break;
			} else if (addr.getFirstRow() == i && j == addr.getLastColumn()) {
				// 为合并的最后一列，设置右框线
				List lls = tr.elements("td");
				// At the last column of a region's first row, the positions in between have
				// returned null, so the row's last td is normally the spanning top-left cell, and
				// it receives this cell's right border.
				if (lls.size() > 0 && cell != null && cell.getCellStyle() != null) {
					Element last = (Element) lls.get(lls.size() - 1);
					CellStyle style = cell.getCellStyle();

					// borderRight
					String borderRightStyle = ExcelPOI2HTML.getBorderStyle(style.getBorderRight());
					if (borderRightStyle != null) {
						String borderColor = null;
						if (book instanceof XSSFWorkbook) {
							borderColor = toCssColor(((XSSFCellStyle) style).getRightBorderXSSFColor());
						} else {
							borderColor = paletteToCssColor((HSSFWorkbook) book, style.getRightBorderColor());
						}
						if (borderColor == null) {
							borderColor = BORDER_AUTO_COLOR;
						}
						String border = borderColor + " " + borderRightStyle;

						String orgStyle = last.attributeValue("style");
						if (orgStyle == null) {
							orgStyle = "";
						} else {
							last.remove(last.attribute("style"));
						}
						// The border is appended after the old style with a leading ";", e.g.
						// "TEXT-ALIGN: left;" becomes "TEXT-ALIGN: left;;BORDER-RIGHT: ...".
						last.addAttribute("style", orgStyle + ";BORDER-RIGHT: " + border + ";");
					}
				}
				return null;
			} else if (addr.getFirstRow() <= i && i <= addr.getLastRow() && addr.getFirstColumn() <= j && j <= addr.getLastColumn()) {
				return null;
			}
		}
		return td;
	}

	/**
	 * Returns -1 when the sheet has no rows; the value is one more than the largest cell index
	 * found.
	 */
	public static int getMaxColumn(Sheet sheet) {
		int maxColumns = -1;
		int total = sheet.getLastRowNum();
		for (int i = 0; i <= total; i++) {
			Row row = sheet.getRow(i);
			if (row != null) {
				maxColumns = Math.max(row.getLastCellNum(), maxColumns);
			}
		}
		return maxColumns;
	}

	private static String toCssColor(XSSFColor color) {
		if (color == null)
			return null;
		if (color.getRGB() != null) {
			String rgbhex = color.getARGBHex();
			// ARGB hex has eight digits; the first two (alpha) are dropped, e.g. FF1F497D becomes
			// #1F497D.
			if (rgbhex.length() == 8) {// eg,FF000000,并不知道最前面的FF是什么
				rgbhex = rgbhex.substring(2);
			}
			return "#" + rgbhex;
		} else {
			return null;
		}

	}

	private static String paletteToCssColor(HSSFWorkbook wb, short color) {
		HSSFPalette palette = wb.getCustomPalette();

		HSSFColor hc = palette.getColor(color);

		// Returning null for the automatic index lets callers fall back: black borders, and no
		// background or font color.
		if (hc == null || hc.getIndex() == HSSFColor.AUTOMATIC.index) // RGB of Automagic is black like
			return null;

		short[] rgbColor = hc.getTriplet();

		// Each component from 0 to 255 becomes two lowercase hex digits, e.g. {255,0,8} becomes
		// #ff0008.
		return "#" + toHexByte(rgbColor[0]) + toHexByte(rgbColor[1]) + toHexByte(rgbColor[2]);
	}

	private static String toHexByte(int v) {
		String tv = Integer.toHexString(v);
		if (tv.length() == 1)
			return "0" + tv;
		else
			return tv;
	}

	private static String escapeHtml(String textalue) {
		// "&" is replaced first so the entities added by later replacements are not escaped again.
		return textalue.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\'", "&apos;").replace("\"", "&quot;");
	}

	public static void main(String[] args) throws Exception {
	}
}
