// 宿主平台替身（stand-in for the host platform）：表单数据模型接口
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.MainEntityType;

public interface IDataModel {

	MainEntityType getDataEntityType();

	DynamicObject getDataEntity();

	Object getValue(String name);

	void setValue(String name, Object value);

	void setValue(String name, Object value, int row);

	DynamicObjectCollection getEntryEntity(String entryKey);

	int getEntryRowCount(String entryKey);

	DynamicObject getEntryRowEntity(String entryKey, int row);

	void deleteEntryRow(String entryKey, int row);
}
