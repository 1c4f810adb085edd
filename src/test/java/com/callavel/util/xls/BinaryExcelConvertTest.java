/*
 * Builds a two-row workbook in memory with POI, writes it to a temporary .xls, converts it with
 * BinaryExcelConvert and inspects the resulting dom4j table. The checks cover a leading width row,
 * a leading height cell in each row, cell styles rendered as CSS, and a horizontal merge turned
 * into one cell.
 */
package com.callavel.util.xls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import org.apache.poi.hssf.usermodel.HSSFCellStyle;
import org.apache.poi.hssf.usermodel.HSSFFont;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.util.CellRangeAddress;
import org.dom4j.Element;
import org.junit.Test;

/**
 * 二进制excel(xls)转换为xhtml单元格布局表格
 */
public class BinaryExcelConvertTest {

	@Test
	public void convertsSheetToCellLayoutTable() throws Exception {
		HSSFWorkbook book = new HSSFWorkbook();
		HSSFSheet sheet = book.createSheet("布局");
		HSSFFont bold = book.createFont();
		bold.setBold(true);
		HSSFCellStyle title = book.createCellStyle();
		// Centre alignment, a thin bottom border and a bold font are the three style facts
		// asserted as CSS on the converted cell.
		title.setAlignment(CellStyle.ALIGN_CENTER);
		title.setBorderBottom(CellStyle.BORDER_THIN);
		title.setFont(bold);

		HSSFRow r0 = sheet.createRow(0);
		r0.createCell(0).setCellValue("姓名");
		r0.getCell(0).setCellStyle(title);
		// A numeric cell holds a double, which is why its text comes back as "42.0".
		r0.createCell(1).setCellValue(42);
		HSSFRow r1 = sheet.createRow(1);
		r1.createCell(0).setCellValue("备注");
		sheet.addMergedRegion(new CellRangeAddress(1, 1, 0, 1));

		File file = File.createTempFile("layout", ".xls");
		file.deleteOnExit();
		FileOutputStream out = new FileOutputStream(file);
		book.write(out);
		out.close();

		Element table = BinaryExcelConvert.convertToCellLayoutTable(file.getAbsolutePath(), null, null);

		List rows = table.elements("tr");
		// 列宽行 + 两行数据
		assertEquals(3, rows.size());
		// 行高列 + 0..2列(getMaxColumn为最大的lastCellNum)
		assertEquals(4, ((Element) rows.get(0)).elements("td").size());

		List first = ((Element) rows.get(1)).elements("td");
		// Index 1, since td 0 of each data row is the height cell.
		Element name = (Element) first.get(1);
		assertEquals("姓名", name.getText());
		String style = name.attributeValue("style");
		assertTrue(style, style.contains("TEXT-ALIGN: center;"));
		assertTrue(style, style.contains("BORDER-BOTTOM: #000000 1px solid;"));
		assertTrue(style, style.contains("FONT-WEIGHT:bold;"));
		assertEquals("42.0", ((Element) first.get(2)).getText());

		// 合并的两列只生成一个单元格
		List second = ((Element) rows.get(2)).elements("td");
		Element merged = (Element) second.get(1);
		assertEquals("备注", merged.getText());
		assertEquals("2", merged.attributeValue("colSpan"));
		assertNull(merged.attributeValue("rowSpan"));
		// The height cell, the merged cell for columns 0 and 1, and one cell for column 2 make 3.
		assertEquals(3, second.size());
	}
}
