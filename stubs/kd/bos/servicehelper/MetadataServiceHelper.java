// 宿主平台替身（stand-in for the host platform）：实体元数据，读取类路径上所有 entities.json
package kd.bos.servicehelper;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.AmountProp;
import kd.bos.entity.property.AssistantProp;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.PriceProp;

/**
 * 元数据格式：{"实体": {"name": "显示名", "fields": {"字段": "类型[:引用实体[:辅助资料类别]] [显示名]",
 * "分录": {"name": "显示名", "fields": {...}}}}}
 */
public class MetadataServiceHelper {

	private static Map<String, MainEntityType> types;

	public static synchronized MainEntityType getDataEntityType(String entityName) {
		// Types are built once, on the first call, from every entities.json and
		// kd/bos/entities.json on the classpath, whereas the platform serves the metadata deployed
		// with its applications.
		if (types == null) {
			types = new HashMap<>();
			try {
				// 平台自有实体的元数据在 kd/bos/entities.json
				for (String resource : new String[] { "entities.json", "kd/bos/entities.json" }) {
					Enumeration<URL> urls = MetadataServiceHelper.class.getClassLoader().getResources(resource);
					while (urls.hasMoreElements()) {
						try (InputStream in = urls.nextElement().openStream()) {
							Iterator<Map.Entry<String, JsonNode>> entities = new ObjectMapper().readTree(in).fields();
							while (entities.hasNext()) {
								Map.Entry<String, JsonNode> entity = entities.next();
								if (!entity.getValue().isObject()) {
									continue;
								}
								MainEntityType type = new MainEntityType(entity.getKey(),
										entity.getValue().path("name").asText());
								addFields(type, entity.getValue());
								types.put(entity.getKey(), type);
							}
						}
					}
				}
			} catch (IOException e) {
				throw new IllegalStateException(e);
			}
		}
		return types.get(entityName);
	}

	private static void addFields(DynamicObjectType type, JsonNode node) {
		Iterator<Map.Entry<String, JsonNode>> fields = node.path("fields").fields();
		while (fields.hasNext()) {
			Map.Entry<String, JsonNode> field = fields.next();
			String name = field.getKey();
			if (field.getValue().isObject()) {
				DynamicObjectType itemType = new DynamicObjectType(name, field.getValue().path("name").asText());
				addFields(itemType, field.getValue());
				type.addProperty(new EntryProp(name, "EntryEntity", itemType));
				continue;
			}
			String spec = field.getValue().asText();
			int space = spec.indexOf(' ');
			String displayName = space < 0 ? name : spec.substring(space + 1);
			String[] kind = (space < 0 ? spec : spec.substring(0, space)).split(":");
			type.addProperty(createProperty(name, displayName, kind));
		}
	}

	private static DynamicProperty createProperty(String name, String displayName, String[] kind) {
		switch (kind[0]) {
		case "BasedataEdit":
			return new BasedataProp(name, displayName, kind[0], kind[1]);
		case "AssistantEdit":
			return new AssistantProp(name, displayName, kind[1], kind[2]);
		case "MulBasedataEdit":
			return new MulBasedataProp(name, displayName, kind[1]);
		case "CheckBoxEdit":
			return new BooleanProp(name, displayName);
		case "DateEdit":
			return new DateProp(name, displayName);
		case "DateTimeEdit":
			return new DateTimeProp(name, displayName);
		case "DecimalEdit":
			return new DecimalProp(name, displayName, kind[0]);
		case "PriceEdit":
			return new PriceProp(name, displayName);
		case "AmountEdit":
			return new AmountProp(name, displayName);
		default:
			return new DynamicProperty(name, displayName, kind[0]);
		}
	}
}
