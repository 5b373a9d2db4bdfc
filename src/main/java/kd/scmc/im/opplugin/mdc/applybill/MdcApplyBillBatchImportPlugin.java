/*
 * Batch import plugin for the standard material apply bill. It makes "new" the default import type
 * and locks one extra panel while an import runs. Before imported bills are saved, it drops any
 * bill whose mapped billstatus value is not "A". Rejected bills are removed from the list through
 * its iterator, so only the remaining bills go on to be saved. Each rejected bill is logged as a
 * failure, and its span of sheet rows is counted.
 */
package kd.scmc.im.opplugin.mdc.applybill;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.plugin.ImportStartData;
import kd.bos.form.plugin.impt.BatchImportPlugin;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.form.plugin.impt.ImportEntityMapping;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

/**
 * 标准材料申请单-批量导入插件
 */
public class MdcApplyBillBatchImportPlugin extends BatchImportPlugin {

	private static Log log = LogFactory.getLog(MdcApplyBillBatchImportPlugin.class);

	@Override
	public String getDefaultImportType() {
		// 设置默认导入类型为：新增
		return ImportStartData.ImportStartTypeEnum.NEW.getType();
	}

	@Override
	public List<String> getDefaultLockUIs() {
		// 启动锁定时，附加锁定该控件
		List<String> defaultLockUIs = super.getDefaultLockUIs();
		// Adds flexpanelap6 to the controls the parent class already locks when an import starts.
		defaultLockUIs.add("flexpanelap6");
		return defaultLockUIs;
	}

	@Override
	protected void beforeSave(List<ImportBillData> billdatas, ImportLogger logger) {
		super.beforeSave(billdatas, logger);
		Iterator<ImportBillData> it = billdatas.iterator();
		// The label lets the inner column loop abandon the whole bill and move to the next bill
		// once it has been rejected.
		billLoop: while (it.hasNext()) {
			ImportBillData bill = it.next();
			// Empty bills are skipped without any check and stay in the list.
			if (bill.isEmpty()) {
				continue;
			}
			try {
				int startIndex = bill.getStartIndex();
				JSONObject data = bill.getData();
				ImportEntityMapping mapping = bill.getEntityMapping();
				for (Map.Entry<String, ImportEntityMapping.ColInfo> col : mapping.getCols().entrySet()) {
					String fieldKey = col.getKey();
					ImportEntityMapping.ColInfo colInfo = col.getValue();
					String displayName = colInfo.getDisplayName();
					colInfo.getProperty();
					Object val = data.get(fieldKey);
					// The check runs only when the mapping has a billstatus column, so a bill
					// without that column is never rejected here. A missing (null) value is not
					// "A", so it is rejected.
					if ("billstatus".equals(fieldKey)) {// 校验单据状态
						if (!"A".equals(val)) {
							logger.log(startIndex, String.format(ResManager.loadKDString("“%1$s”填写不正确，不允许直接导入非暂存状态的单据。",
									"MdcApplyBillBatchImportPlugin_0", "scmc-mm-mdc", new Object[0]), displayName));
							it.remove();
							logger.fail();
							// Counts the bill's rows as end minus start plus one; for example, a
							// bill spanning sheet rows 5 to 7 counts as 3.
							logger.signTotalRow(bill.getEndIndex() - bill.getStartIndex() + 1);
							continue billLoop;
						}
					}
					if ("org".equals(fieldKey)) {
					}
				}
				ImportEntityMapping stockEntryMapping = mapping.getEntries().get("billentry");
				JSONArray rows = data.getJSONArray("billentry");
				if (null != rows && !rows.isEmpty()) {
					Iterator<Object> iterator = rows.iterator();
					while (iterator.hasNext()) {
						JSONObject dataObj = (JSONObject) iterator.next();
						for (Map.Entry<String, ImportEntityMapping.ColInfo> col : stockEntryMapping.getCols()
								.entrySet()) {
							String key = col.getKey();
						}
					}
				}
			} catch (Throwable throwable) {
				log.error(throwable);
				// The system parameter decides whether the log gets the exception itself or a
				// generic message pointing to the server log.
				if (SystemParamServiceHelper.isShowStackTrace()) {
					logger.log(bill.getStartIndex(), throwable);
				} else {
					logger.log(bill.getStartIndex(), ResManager.loadKDString("数据包校验出现异常，请查看日志分析。",
							"MdcApplyBillBatchImportPlugin_1", "scmc-mm-mdc", new Object[0]));
				}
				it.remove();
				logger.fail();
				logger.signTotalRow(bill.getEndIndex() - bill.getStartIndex() + 1);
			}
		}
	}

}
