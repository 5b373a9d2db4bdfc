/*
 * Lists bill operations by operation key. getValue maps a key to its localized display name.
 */
package kd.scmc.im.common.mdc.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 操作
 */
public enum OperateEnum {
	SAVE("save", "保存", "OperateEnum_0"),
	SUBMIT("submit", "提交", "OperateEnum_1"),
	UN_SUBMIT("unsubmit", "撤销", "OperateEnum_2"),
	AUDIT("audit", "审核", "OperateEnum_3"),
	UN_AUDIT("unaudit", "反审核", "OperateEnum_4"),
	CHARGE_AGAINST("chargeagainst", "冲销", "OperateEnum_5"),
	GENERATE_REPORT("generatereport", "生成工序汇报", "OperateEnum_6");

	/**
	 * name is the operation key, value the default display text, and resId the resource id passed
	 * to ResManager.
	 */
	private final String name;
	private final String value;
	private final String resId;

	OperateEnum(String name, String value, String resId) {
		this.name = name;
		this.value = value;
		this.resId = resId;
	}

	/**
	 * 操作标识
	 */
	public String getName() {
		return name;
	}

	/**
	 * 按操作标识取操作名称，未知的操作标识返回空串
	 */
	public static String getValue(String name) {
		// Linear scan over all constants; a null key returns the empty string because equals is
		// called on the constant.
		for (OperateEnum op : values()) {
			if (op.name.equals(name)) {
				return ResManager.loadKDString(op.value, op.resId, "scmc-mm-mdc", new Object[0]);
			}
		}
		return "";
	}
}
