/*
 * Reads the column names of one entry of an entity, in metadata order.
 */
package kd.scm.common.util;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.EntryProp;
import kd.bos.servicehelper.MetadataServiceHelper;

/**
 * 元数据工具类
 */
public class MetaDataUtil {

	/**
	 * 分录的字段名，按元数据中的顺序
	 */
	public static List<String> getColumnKey(String entityKey, String entryKey) {
		List<String> columnKeys = new ArrayList<String>();
		// entryKey must name an entry of the entity, since the found property is cast to EntryProp
		// to reach its row type.
		EntryProp entry = (EntryProp) MetadataServiceHelper.getDataEntityType(entityKey).findProperty(entryKey);
		for (IDataEntityProperty pro : entry.getItemType().getProperties()) {
			columnKeys.add(pro.getName());
		}
		return columnKeys;
	}
}
