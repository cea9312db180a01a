/*
 * Wraps a POI workbook together with export settings: file name, entity, entry, column keys and
 * whether header cells carry the ${key} marker. The workbook is fixed when the object is built.
 * The header, row and style helpers address sheets by index, and setExcelHeader always uses sheet
 * 0, so an empty workbook needs createSheet to run first. Callers fill the settings through
 * setters; no method here reads them.
 */
package kd.scm.common.util.excel;

import java.io.IOException;
import java.util.List;

import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;

/**
 * Excel 导出数据：工作簿（第一个工作表 Sheet0）、文件名、实体与分录、列名
 */
public class ExcelDataEntity {

	private final Workbook workbook;

	private String fileName;

	private String entityKey;

	private String entryKey;

	private List<String> columnKeyList;

	/**
	 * 表头是否带上 ${列名}
	 */
	private boolean addColumnKeyToHeader;

	public ExcelDataEntity(Workbook workbook) {
		this.workbook = workbook;
	}

	public Workbook getWorkbook() {
		return workbook;
	}

	public Sheet createSheet() {
		// Each call adds a sheet named Sheet0, and POI rejects a second sheet with the same name,
		// so this can run only once per workbook.
		return workbook.createSheet("Sheet0");
	}

	/**
	 * 写入第一个工作表的表头（第0行）
	 */
	public void setExcelHeader(List<String> titles) throws IOException {
		// The titles go to sheet 0, row 0, as one text cell each, starting at column 0.
		Row row = createRow(0, 0);
		for (int i = 0; i < titles.size(); i++) {
			row.createCell(i).setCellValue(titles.get(i));
		}
	}

	public Row createRow(int sheetIx, int rowIx) throws IOException {
		return workbook.getSheetAt(sheetIx).createRow(rowIx);
	}

	public void setStyle(int sheetIx, int rowIx, int colIx, CellStyle style, int width) throws IOException {
		// The row and cell must already exist, because a missing one comes back as null and this
		// line would throw. Width is in POI units of 1/256 of a character, so 20 characters is
		// 5120.
		Sheet sheet = workbook.getSheetAt(sheetIx);
		sheet.getRow(rowIx).getCell(colIx).setCellStyle(style);
		sheet.setColumnWidth(colIx, width);
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public String getEntityKey() {
		return entityKey;
	}

	public void setEntityKey(String entityKey) {
		this.entityKey = entityKey;
	}

	public String getEntryKey() {
		return entryKey;
	}

	public void setEntryKey(String entryKey) {
		this.entryKey = entryKey;
	}

	public List<String> getColumnKeyList() {
		return columnKeyList;
	}

	public void setColumnKeyList(List<String> columnKeyList) {
		this.columnKeyList = columnKeyList;
	}

	public boolean isAddColumnKeyToHeader() {
		return addColumnKeyToHeader;
	}

	public void setAddColumnKeyToHeader(boolean addColumnKeyToHeader) {
		this.addColumnKeyToHeader = addColumnKeyToHeader;
	}
}
