/*
 * A single entry point shared by task checks and task handlers, which read and write one context.
 */
package kd.scm.pds.common.mytask;

import java.io.Serializable;

/**
 * 寻源我的任务 处理接口（校验与处理）
 */
public interface ISrcMyTaskHandler extends Serializable {

	void process(SrcMyTaskContext context);
}
