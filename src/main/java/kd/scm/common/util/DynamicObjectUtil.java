/*
 * Builds a comma-separated field list for loads and queries from an entity's metadata.
 */
package kd.scm.common.util;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.servicehelper.MetadataServiceHelper;

/**
 * 实体对象工具类
 */
public class DynamicObjectUtil {

	/**
	 * 实体的字段列表，供加载或查询：基础资料取其id（"字段.id"）
	 *
	 * @param withEntry 是否包含分录字段（"分录.字段"）
	 */
	public static String getSelectfields(String entityName, boolean withEntry) {
		StringBuilder sb = new StringBuilder();
		// A basedata field gets ".id" so the query returns the referenced id, and entry fields are
		// expanded to "entry.field" only when withEntry is true.
		for (IDataEntityProperty pro : MetadataServiceHelper.getDataEntityType(entityName).getProperties()) {
			if (!(pro instanceof EntryProp)) {
				sb.append(',').append(pro.getName()).append(pro instanceof BasedataProp ? ".id" : "");
			} else if (withEntry) {
				for (IDataEntityProperty entryPro : ((EntryProp) pro).getItemType().getProperties()) {
					sb.append(',').append(pro.getName()).append('.').append(entryPro.getName());
				}
			}
		}
		// Every name was prefixed with a comma, so the first character is dropped; if no field was
		// appended, the builder is empty and substring(1) throws.
		return sb.substring(1);
	}
}
