// 宿主平台替身（stand-in for the host platform）：实体类型接口
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

public interface IDataEntityType {

	String getName();

	DataEntityPropertyCollection getProperties();

	IDataEntityProperty findProperty(String name);
}
