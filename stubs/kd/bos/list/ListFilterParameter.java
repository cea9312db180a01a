// 宿主平台替身（stand-in for the host platform）：列表过滤与排序
package kd.bos.list;

import kd.bos.orm.query.QFilter;

public class ListFilterParameter {

	private QFilter filter;

	private String orderBy;

	public QFilter getFilter() {
		return filter;
	}

	public void setFilter(QFilter filter) {
		this.filter = filter;
	}

	public String getOrderBy() {
		return orderBy;
	}

	public void setOrderBy(String orderBy) {
		this.orderBy = orderBy;
	}
}
