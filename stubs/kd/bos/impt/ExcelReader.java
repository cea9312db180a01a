// 宿主平台替身（stand-in for the host platform）：用 POI 读取第一个工作表，逐行把单元格文本交给处理器
package kd.bos.impt;

import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;

public class ExcelReader {

	public void read(InputStream in, SheetHandler handler) throws IOException {
		DataFormatter formatter = new DataFormatter();
		try (Workbook workbook = WorkbookFactory.create(in)) {
			for (Row row : workbook.getSheetAt(0)) {
				Map<Integer, String> cells = new LinkedHashMap<>();
				for (Cell cell : row) {
					cells.put(cell.getColumnIndex(), formatter.formatCellValue(cell));
				}
				handler.handleRow(row.getRowNum(), cells);
			}
		}
	}
}
