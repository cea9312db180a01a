/*
 * Records that a member user holds a business role on a project, as one src_bizroleuser row per
 * project, role and user.
 */
package kd.scm.pds.common.mytask;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 寻源我的任务 门面
 */
public class SrcMyTaskFacade {

	/**
	 * 设置角色与用户关系：记录相关人员在该项目上担任其业务角色，每个项目、角色、用户一条
	 */
	public static void setBizRoleUser(long projectId, DynamicObject memberObj) {
		// The member must carry bizrole and bidder, because their ids, together with the project,
		// form the key.
		long roleId = memberObj.getLong("bizrole.id");
		long userId = memberObj.getLong("bidder.id");
		QFilter qfilter = new QFilter("project", "=", projectId).and("bizrole", "=", roleId).and("user", "=", userId);
		// If a row already exists for the same project, role and user, the call ends here, so
		// repeated calls add nothing.
		if (QueryServiceHelper.queryOne("src_bizroleuser", "id", qfilter.toArray()) != null) {
			return;
		}
		DynamicObject roleUser = BusinessDataServiceHelper.newDynamicObject("src_bizroleuser");
		roleUser.set("project", projectId);
		roleUser.set("bizrole", roleId);
		roleUser.set("user", userId);
		SaveServiceHelper.save(new DynamicObject[] { roleUser });
	}
}
