/*
 * Carries the field mapping from in-bill field to order field; the getter returns the very map the
 * constructor received, so changes to it stay visible.
 */
package kd.scmc.im.opplugin.mdc.pojo;

import java.util.Map;

/**
 * 完工入库审核自动下推工序委外采购订单前，扩展插件补充字段映射的参数
 */
public class PropertiesPrepareBeforeArgs {

	/** 入库单字段 -> 采购订单字段 */
	private Map<String, String> propertiesMapping;

	public PropertiesPrepareBeforeArgs(Map<String, String> propertiesMapping) {
		this.propertiesMapping = propertiesMapping;
	}

	public Map<String, String> getPropertiesMapping() {
		return propertiesMapping;
	}
}
