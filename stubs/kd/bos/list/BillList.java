// 宿主平台替身（stand-in for the host platform）：单据列表控件
package kd.bos.list;

import kd.bos.entity.MainEntityType;
import kd.bos.form.control.Control;
import kd.bos.servicehelper.MetadataServiceHelper;

public class BillList extends Control {

	private final String entityId;

	public BillList(String key, String entityId) {
		super(key);
		this.entityId = entityId;
	}

	public MainEntityType getEntityType() {
		return MetadataServiceHelper.getDataEntityType(entityId);
	}
}
