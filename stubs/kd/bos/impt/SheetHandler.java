// 宿主平台替身（stand-in for the host platform）：Excel 行处理器，ExcelReader 逐行交给它
package kd.bos.impt;

import java.util.Map;

public abstract class SheetHandler {

	/**
	 * @param rowIndex 行号，从0开始
	 * @param cells 列号到单元格文本
	 */
	public abstract void handleRow(int rowIndex, Map<Integer, String> cells);
}
