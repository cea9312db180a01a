/*
 * Collects each parsed sheet row by its index, then answers questions about the rows: whether row
 * 0 is an import template, which column key each header cell carries, and the duplicate key a data
 * row builds from the unique columns. All rows must have passed through handleRow before the other
 * methods are used. The methods that read column keys or build row keys assume header row 0 is
 * present.
 */
package kd.scm.pds.common.entity;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.impt.SheetHandler;

/**
 * 单据数据导入的行处理器：第0行为表头，列名写在表头的 ${列名} 中
 */
public class DataImportSheetHandler extends SheetHandler {

	/**
	 * Captures the shortest text between "${" and "}", so "Qty${qty}" yields qty.
	 */
	private static final Pattern COLUMN_KEY = Pattern.compile("\\$\\{(.+?)}");

	/**
	 * A LinkedHashMap keeps the rows in the order they were handled.
	 */
	private final Map<Integer, Map<Integer, String>> rows = new LinkedHashMap<Integer, Map<Integer, String>>();

	private List<String> uniqueColumnList = new ArrayList<String>();

	@Override
	public void handleRow(int rowIndex, Map<Integer, String> cells) {
		rows.put(rowIndex, cells);
	}

	public Map<Integer, Map<Integer, String>> getRows() {
		return rows;
	}

	/**
	 * 表头带有 ${列名} 标记才是导入模板
	 */
	public boolean isTemplate() {
		Map<Integer, String> header = rows.get(0);
		if (header == null) {
			return false;
		}
		for (String title : header.values()) {
			if (COLUMN_KEY.matcher(title).find()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * 第 j 列的列名，表头无标记时为空串
	 */
	public String getColumnName(int j) {
		// A header cell missing at column j is treated as having no marker, but row 0 itself must
		// exist.
		String title = rows.get(0).get(j);
		Matcher matcher = COLUMN_KEY.matcher(title == null ? "" : title);
		return matcher.find() ? matcher.group(1) : "";
	}

	public void setUniqueColumnList(List<String> uniqueColumnList) {
		this.uniqueColumnList = uniqueColumnList;
	}

	/**
	 * 第 i 行唯一标识列的值，以'_'连接；没有唯一标识列或其值为空时为"null"（不判断重复）
	 */
	public String getColumnVal(int i) {
		// The literal string "null" is shared by every row without a usable key. With unique
		// columns [note] and a note of A the key is A; with [material, note] and the values M01
		// and A it is M01_A.
		if (uniqueColumnList == null || uniqueColumnList.isEmpty()) {
			return "null";
		}
		StringBuilder sb = new StringBuilder();
		for (String uniqueColumn : uniqueColumnList) {
			String val = null;
			// Every header column is scanned, so if two columns carry the same key, the later
			// column's value wins.
			for (Integer j : rows.get(0).keySet()) {
				if (uniqueColumn.equals(getColumnName(j))) {
					val = rows.get(i).get(j);
				}
			}
			// A blank value in any key column makes the whole key "null", even when the other key
			// columns are filled.
			if (val == null || val.trim().length() == 0) {
				return "null";
			}
			if (sb.length() > 0) {
				sb.append('_');
			}
			sb.append(val);
		}
		return sb.toString();
	}

	/**
	 * 第一行数据的行号
	 */
	public int getStartImportRowIndex() {
		// Data starts right after the single header row.
		return 1;
	}
}
