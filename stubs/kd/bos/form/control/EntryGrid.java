// 宿主平台替身（stand-in for the host platform）：分录表格，记录选中的行
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

public class EntryGrid extends Control {

	private final List<Integer> selectRows = new ArrayList<>();

	public EntryGrid(String key) {
		super(key);
	}

	public void selectRows(int row, boolean clearOldSelection) {
		if (clearOldSelection) {
			selectRows.clear();
		}
		selectRows.add(row);
	}

	public List<Integer> getSelectRows() {
		return selectRows;
	}
}
