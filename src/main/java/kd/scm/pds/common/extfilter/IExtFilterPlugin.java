/*
 * A plugin receives the shared context and records its filter, and any failure, on it.
 */
package kd.scm.pds.common.extfilter;

/**
 * 扩展过滤插件：在上下文上构建过滤条件，可将上下文置为不成功
 */
public interface IExtFilterPlugin {

	void buildQFilter(ExtFilterContext context);
}
