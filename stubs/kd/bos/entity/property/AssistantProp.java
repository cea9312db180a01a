// 宿主平台替身（stand-in for the host platform）：辅助资料字段
package kd.bos.entity.property;

public class AssistantProp extends BasedataProp {

	private final String asstTypeId;

	public AssistantProp(String name, String displayName, String baseEntityId, String asstTypeId) {
		super(name, displayName, "AssistantEdit", baseEntityId);
		this.asstTypeId = asstTypeId;
	}

	public String getAsstTypeId() {
		return asstTypeId;
	}
}
