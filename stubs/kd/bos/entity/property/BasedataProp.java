// 宿主平台替身（stand-in for the host platform）：基础资料字段，存引用对象的id
package kd.bos.entity.property;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.servicehelper.MetadataServiceHelper;

public class BasedataProp extends DynamicProperty {

	private final String baseEntityId;

	public BasedataProp(String name, String displayName, String fieldType, String baseEntityId) {
		super(name, displayName, fieldType);
		this.baseEntityId = baseEntityId;
	}

	public String getBaseEntityId() {
		return baseEntityId;
	}

	/**
	 * 基础资料的编码属性
	 */
	public IDataEntityProperty getNumbProp() {
		return MetadataServiceHelper.getDataEntityType(baseEntityId).findProperty("number");
	}

	@Override
	public Object createDefaultValue() {
		return null;
	}

	/**
	 * Stores only the id, with 0 or blank becoming null; the platform stores the referenced
	 * object.
	 */
	@Override
	public Object convert(Object value) {
		if (value instanceof DynamicObject) {
			value = ((DynamicObject) value).getPkValue();
		}
		if (value == null || value.toString().trim().isEmpty()) {
			return null;
		}
		long id = value instanceof Number ? ((Number) value).longValue() : Long.parseLong(value.toString().trim());
		return id == 0L ? null : id;
	}
}
