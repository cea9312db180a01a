/*
 * Builds ordered maps from an entity's metadata, holding either display names or field types. Both
 * public methods share one walk over the properties, so their keys and order match.
 */
package kd.scm.pds.common.util;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.servicehelper.MetadataServiceHelper;

/**
 * 元数据工具类：单据头字段以字段名为键，分录字段以"分录名.字段名"为键
 */
public class PdsMetadataUtil {

	/**
	 * 字段名称：单据头字段为"字段名称"，分录字段为"分录名称.字段名称"
	 *
	 * @param onlyHead 只取单据头字段
	 */
	public static Map<String, String> getProMap(String entityName, boolean onlyHead) {
		return getMap(entityName, onlyHead, true);
	}

	/**
	 * 字段类型，如 BasedataEdit、MulBasedataEdit、TextEdit
	 *
	 * @param onlyHead 只取单据头字段
	 */
	public static Map<String, String> getProTypeMap(String entityName, boolean onlyHead) {
		return getMap(entityName, onlyHead, false);
	}

	private static Map<String, String> getMap(String entityName, boolean onlyHead, boolean isName) {
		Map<String, String> map = new LinkedHashMap<String, String>();
		for (IDataEntityProperty pro : MetadataServiceHelper.getDataEntityType(entityName).getProperties()) {
			// A multi-select basedata property is kept as one head field under its own name
			// instead of being expanded like an entry.
			if (!(pro instanceof EntryProp) || pro instanceof MulBasedataProp) {
				// The type branch casts to DynamicProperty, so every property it lists must be
				// one.
				map.put(pro.getName(), isName ? pro.getDisplayName() : ((DynamicProperty) pro).getFieldType());
			} else if (!onlyHead) {
				for (IDataEntityProperty entryPro : ((EntryProp) pro).getItemType().getProperties()) {
					// For an entry named entryentity with a field qty, the key is entryentity.qty,
					// and the name is the entry's display name, a dot, then the field's display
					// name.
					map.put(pro.getName() + '.' + entryPro.getName(), isName
							? pro.getDisplayName() + '.' + entryPro.getDisplayName()
							: ((DynamicProperty) entryPro).getFieldType());
				}
			}
		}
		return map;
	}
}
