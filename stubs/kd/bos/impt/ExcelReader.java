// 宿主平台替身（stand-in for the host platform）：用 POI 读取第一个工作表，逐行把单元格的值以文本交给处理器
package kd.bos.impt;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.DateUtil;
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
					cells.put(cell.getColumnIndex(), text(cell, formatter));
				}
				handler.handleRow(row.getRowNum(), cells);
			}
		}
	}

	/** 单元格的值：数字为完整的普通文本，日期为 yyyy-MM-dd（含时间时加 HH:mm:ss），公式取保存的结果 */
	private static String text(Cell cell, DataFormatter formatter) {
		CellType type = cell.getCellType() == CellType.FORMULA ? cell.getCachedFormulaResultType() : cell.getCellType();
		if (type == CellType.NUMERIC) {
			double value = cell.getNumericCellValue();
			if (DateUtil.isCellDateFormatted(cell)) {
				return new SimpleDateFormat(value % 1 == 0 ? "yyyy-MM-dd" : "yyyy-MM-dd HH:mm:ss").format(cell.getDateCellValue());
			}
			return BigDecimal.valueOf(value).stripTrailingZeros().toPlainString();
		} else if (type == CellType.STRING) {
			return cell.getStringCellValue();
		} else if (type == CellType.BOOLEAN) {
			return String.valueOf(cell.getBooleanCellValue());
		}
		return formatter.formatCellValue(cell);
	}
}
