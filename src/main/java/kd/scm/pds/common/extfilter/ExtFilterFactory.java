/*
 * Creates extended-filter plugin objects from the class names listed in the plugin entry of a
 * scheme, through one shared factory instance. The scheme is chosen with the same filter that
 * FilterGridUtils uses.
 */
package kd.scm.pds.common.extfilter;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.BizLog;
import kd.bos.servicehelper.QueryServiceHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * 扩展过滤插件工厂：插件注册在方案的插件分录（entryentity_plugin）上，按分录顺序创建
 */
public class ExtFilterFactory {

	private static final ExtFilterFactory INSTANCE = new ExtFilterFactory();

	public static ExtFilterFactory getInstance() {
		return INSTANCE;
	}

	/**
	 * 方案实体 entityName 中编码为 number 的已审核、已启用方案所注册的插件
	 */
	public List<IExtFilterPlugin> getExtFilterInstance(String entityName, String number) {
		List<IExtFilterPlugin> plugins = new ArrayList<>();
		// Querying an entry field returns one row per plugin entry row of each matching scheme.
		for (DynamicObject row : QueryServiceHelper.query(entityName, "entryentity_plugin.pluginclass",
				FilterGridUtils.getSchemeFilter(number).toArray())) {
			String className = row.getString("entryentity_plugin.pluginclass");
			if (StringUtils.isBlank(className)) {
				continue;
			}
			try {
				// Each class needs a public no-argument constructor, and its name is trimmed
				// before loading.
				plugins.add((IExtFilterPlugin) Class.forName(className.trim()).newInstance());
			} catch (ReflectiveOperationException | ClassCastException e) {
				BizLog.log("ExtFilterFactory: skip plugin " + className + ": " + e);
			}
		}
		return plugins;
	}
}
