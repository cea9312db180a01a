// 宿主平台替身（stand-in for the host platform）：表单数据模型，字段所在分录由元数据确定
package kd.bos.entity.datamodel;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.EntryProp;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public abstract class AbstractFormDataModel implements IDataModel {

	private final DynamicObject dataEntity;

	protected AbstractFormDataModel(String entityId) {
		this.dataEntity = BusinessDataServiceHelper.newDynamicObject(entityId);
	}

	@Override
	public MainEntityType getDataEntityType() {
		return (MainEntityType) dataEntity.getDataEntityType();
	}

	@Override
	public DynamicObject getDataEntity() {
		return dataEntity;
	}

	@Override
	public Object getValue(String name) {
		return dataEntity.get(name);
	}

	@Override
	public void setValue(String name, Object value) {
		// An entry field goes to row 0 here; the platform uses the entry's focused row.
		setValue(name, value, 0);
	}

	/**
	 * 单据头字段忽略行号；分录字段赋给该分录的第 row 行
	 */
	@Override
	public void setValue(String name, Object value, int row) {
		// The value is set directly, so no property-changed event reaches plugins, whereas the
		// platform's model raises one.
		EntryProp entry = getDataEntityType().findEntryOf(name);
		if (entry == null) {
			dataEntity.set(name, value);
		} else {
			getEntryRowEntity(entry.getName(), row).set(name, value);
		}
	}

	@Override
	public DynamicObjectCollection getEntryEntity(String entryKey) {
		return dataEntity.getDynamicObjectCollection(entryKey);
	}

	@Override
	public int getEntryRowCount(String entryKey) {
		return getEntryEntity(entryKey).size();
	}

	@Override
	public DynamicObject getEntryRowEntity(String entryKey, int row) {
		return getEntryEntity(entryKey).get(row);
	}

	@Override
	public void deleteEntryRow(String entryKey, int row) {
		getEntryEntity(entryKey).remove(row);
	}

	public void batchCreateNewEntryRow(String entryKey, TableValueSetter valueSetter) {
		DynamicObjectCollection rows = getEntryEntity(entryKey);
		// 全部行赋值成功后才加入分录
		List<DynamicObject> newRows = new ArrayList<>();
		for (int i = 0; i < valueSetter.getCount(); i++) {
			DynamicObject row = new DynamicObject(rows.getDynamicObjectType());
			for (Map.Entry<String, Object> field : valueSetter.getRow(i).entrySet()) {
				row.set(field.getKey(), field.getValue());
			}
			newRows.add(row);
		}
		rows.addAll(newRows);
	}
}
