/*
 * Validates bills before the audit, unaudit and chargeagainst operations. It checks each
 * "billentry" row against the om_mftorder entry it points to. For audit and chargeagainst, it also
 * checks the row against the om_mftstock component row it was drawn from. validate first gathers
 * the manuentryid and mainbillentryid of every entry across all bills. It loads both in bulk into
 * maps keyed by the ID's string form, then branches on the operation key, adding errors or
 * warnings to the bill that owns each entry.
 */
package kd.scmc.im.opplugin.mdc.omoutbill;

import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scmc.im.common.mdc.enums.BillTypeEnum;
import kd.scmc.im.common.mdc.enums.OperateEnum;
import kd.scmc.im.common.mdc.utils.MftReqOutBillUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * The class declares no fields of its own. It works on the inherited dataEntities, operation key
 * and entityKey, so one call to validate sees every bill in the operation.
 */
public class OMReqOutBillValidator extends AbstractValidator {
	@Override
	public Set<String> preparePropertys() {
		// Requests the header flag and entry fields that validate reads, so they are loaded with
		// the bills being checked.
		Set<String> strings = super.preparePropertys();
		strings.add("isvirtualbill");
		strings.add("billentry.manuentryid");
		strings.add("billentry.mainbillentryid");
		strings.add("billentry.baseqty");
		return strings;
	}

	@Override
	public void validate() {
		// 实例化所需的信息集合
		String operate = getOperateKey();
		Set<Long> manuEntryId = new HashSet<>(10);                // [领料单分录]->[委外工单分录]->[ID]
		Set<Long> mainBillEntryId = new HashSet<>(10);        // [委外组件清单]->[分录]->[ID]
		// IDs from all bills are gathered first so that the order and stock lookups run once per
		// operation rather than once per entry. Repeated IDs collapse in the sets.
		for (int i = 0; i < this.dataEntities.length; i++) {
			DynamicObject obj = this.dataEntities[i].getDataEntity();
			for (int j = 0; j < obj.getDynamicObjectCollection("billentry").size(); j++) {
				DynamicObject entryObj =
						obj.getDynamicObjectCollection("billentry").get(j);
				manuEntryId.add(entryObj.getLong("manuentryid"));
				mainBillEntryId.add(entryObj.getLong("mainbillentryid"));
			}
		}
		// The map is keyed by the om_mftorder entry ID as a string, so lookups below use
		// getString("manuentryid") rather than getLong.
		Map<String, Map<String, String>> mftOrder = getMftOrder(manuEntryId);
		// Component rows are keyed by the mainbillentryid string. An entry whose ID has no row
		// gets no quantity check under either audit or chargeagainst.
		Map<String, Map<String, Object>> mftStock = MftReqOutBillUtil
				.getMftStockByMainBillEntryIds(mainBillEntryId, "om_mftstock");
		// These business statuses block audit and chargeagainst for non-virtual bills. The same
		// set is passed to validateOmOrder.
		Set<String> orderBizStatus = Sets.newHashSet("B", "C", "D");
		switch (operate) {
			case "audit":
				for (int i = 0; i < this.dataEntities.length; i++) {
					DynamicObject obj = this.dataEntities[i].getDataEntity();
					for (int j = 0; j < obj.getDynamicObjectCollection("billentry").size(); j++) {
						DynamicObject entryObj =
								obj.getDynamicObjectCollection("billentry").get(j);
						// An entry whose linked order ID is 0 cannot be looked up. It gets an
						// error and skips every later check.
						if (0 == entryObj.getLong("manubillid")) {
							this.addErrorMessage(this.dataEntities[i], String
									.format(ResManager.loadKDString("第%s行分录委外工单为空，请检查数据的正确性。",
											"OMReqOutBillValidator_0", "scmc-mm-mdc"), j + 1));
							continue;
						}
						Map<String, String> manuObj = mftOrder.get(entryObj.getString("manuentryid"));
						if (manuObj == null) {
							this.addErrorMessage(this.dataEntities[i], String.format(
									ResManager.loadKDString("第%s行分录委外工单不存在，审核失败。",
											"OMReqOutBillValidator_1", "scmc-mm-mdc"), j + 1));
							continue;
						}
						// 状态校验：审核状态
						if (!"C".equals(manuObj.get("billstatus"))) {
							this.addErrorMessage(this.dataEntities[i], String.format(
									ResManager.loadKDString("第%s行分录委外工单非审核状态，审核失败。",
											"OMReqOutBillValidator_2", "scmc-mm-mdc"), j + 1));
							continue;
						}
						// 状态校验：业务状态
						String bizStatus = manuObj.get("bizstatus");
						// Unlike the checks above, this error does not skip the rest, so the
						// quantity check below can add a second message for the same entry.
						// Virtual bills skip this status check entirely.
						if (!obj.getBoolean("isvirtualbill") && orderBizStatus.contains(bizStatus)) {
							this.addErrorMessage(this.dataEntities[i], String
									.format(ResManager.loadKDString("第%s行分录委外工单业务状态为：挂起/关闭/结案，不允许审核。",
											"OMReqOutBillValidator_3", "scmc-mm-mdc"), j + 1));
						}
						// 【校验】：分录数量+委外组件清单=>退料数量-委外组件清单=>补料数量<=委外组件清单=>实际发料数量
						DynamicObject transObj = obj.getDynamicObject("invscheme").getDynamicObject("transceivertype");
						// The quantity check runs only when the bill's inventory scheme has a
						// transceiver type. The cached load supplies its bizdirection and
						// transceiver values.
						if (transObj != null) {
							transObj = BusinessDataServiceHelper.loadSingleFromCache(transObj.getPkValue(),
									transObj.getDataEntityType().getName());
							if (null == entryObj.getString("mainbillentity")
									|| "".equals(entryObj.getString("mainbillentity"))) {
								this.addErrorMessage(
										this.dataEntities[i], String
												.format(ResManager.loadKDString("第%s行分录来源单据为空，请检查数据的正确性。",
														"OMReqOutBillValidator_4", "scmc-mm-mdc"), j + 1));
								continue;
							}
							// With no component row there is nothing to compare, so the entry
							// passes without a message.
							Map<String, Object> stockObj = mftStock.get(entryObj.getString("mainbillentryid"));
							if (null == stockObj) {
								continue;
							}
							// 仅对不允许负数的组件在收发类型为负向、发出时校验
							BigDecimal actQty = (BigDecimal) stockObj.get("stockentry.actissueqty");
							BigDecimal rejQty = (BigDecimal) stockObj.get("stockentry.rejectedqty");
							BigDecimal feedQty = (BigDecimal) stockObj.get("stockentry.feedingqty");

							// The empty branch means no check is made. The else branch is reached
							// only when iscannegative is exactly Boolean.FALSE (a null flag also
							// skips), bizdirection is "1" and transceiver is "0". Under those
							// values the first alternative is already false, because it needs
							// bizdirection "0". Example: baseqty 5, rejectedqty 3, feedingqty 2
							// and actissueqty 5 give 5+3-2=6, which exceeds 5, so an error is
							// added. With baseqty 4 the result is 5 and the entry passes.
							if (("B".equals(stockObj.get("stockentry.overissuecontrl"))
									&& "0".equals(transObj.getString("bizdirection"))
									&& "1".equals(transObj.getString("transceiver")))
									|| !Boolean.FALSE.equals(stockObj.get("stockentry.iscannegative"))
									|| !("1".equals(transObj.getString("bizdirection"))
									&& "0".equals(transObj.getString("transceiver")))) {

							} else {
								// 如果本次数量小于或等于【组件实发数量-退料数量+补料数量】则审核通过，否则则需要提示不能审核
								if (entryObj.getBigDecimal("baseqty").add(rejQty).subtract(feedQty)
										.compareTo(actQty) > 0) {
									// Quantities are printed in plain notation with trailing zeros
									// stripped, so 5.000 shows as 5.
									this.addErrorMessage(this.dataEntities[i],
											String.format(
													ResManager.loadKDString(
															"第%1$s行分录退料数量“%2$s”减去委外组件清单补料数量“%3$s”超过委外组件清单实发数量“%4$s”，不允许审核。",
															"OMReqOutBillValidator_5", "scmc-mm-mdc"),
													j + 1, entryObj.getBigDecimal("baseqty")
															.stripTrailingZeros().toPlainString(),
													feedQty.stripTrailingZeros().toPlainString(),
													actQty.stripTrailingZeros().toPlainString()));
								}
							}
						}
					}
				}
				break;
			// Unaudit checks only the linked order entries and does not consult component
			// quantities.
			case "unaudit":
				this.checkPomMftOrder(mftOrder);
				break;
			case "chargeagainst":
				Set<String> stockBizStatus = Sets.newHashSet("B", "C", "D");
				for (int i = 0; i < this.dataEntities.length; i++) {
					DynamicObject obj = this.dataEntities[i].getDataEntity();
					// Runs the same four order checks as audit, once per bill, before the
					// per-entry quantity loop. Its errors do not stop the quantity check for that
					// bill.
					this.validateOmOrder(obj, mftOrder, orderBizStatus, i);
					for (int j = 0; j < obj.getDynamicObjectCollection("billentry").size(); j++) {
						DynamicObject entryObj =
								obj.getDynamicObjectCollection("billentry").get(j);
						BigDecimal qty = entryObj.getBigDecimal("baseqty");

						Map<String, Object> stockObj = mftStock.get(entryObj.getString("mainbillentryid"));
						if (stockObj == null) {
							continue;
						}

						// 冲销后在制数量为负时，按退料控制方式提示或阻止
						BigDecimal actissueQty = (BigDecimal) stockObj.get("stockentry.actissueqty");
						BigDecimal rejectedQty = (BigDecimal) stockObj.get("stockentry.rejectedqty");
						BigDecimal feedingQty = (BigDecimal) stockObj.get("stockentry.feedingqty");
						BigDecimal useQty = (BigDecimal) stockObj.get("stockentry.useqty");
						// Reversing the bill takes its quantity back out of the issued amount
						// before the remaining in-process quantity is worked out.
						actissueQty = actissueQty.subtract(qty);
						// The remainder is (actissue - qty) - rejected - use + feeding. Example:
						// actissue 10, baseqty 4, rejected 2, use 5 and feeding 0 give 6 - 2 - 5 +
						// 0 = -1. That is negative and leads to the return-control handling below.
						BigDecimal remainQty = actissueQty.subtract(rejectedQty).subtract(useQty).add(feedingQty);
						if (remainQty.compareTo(BigDecimal.ZERO) < 0) {
							// Only transaction types marked as returns react to a negative
							// remainder. Control "A" adds a warning, "B" adds an error, and any
							// other value adds nothing. Non-return types produce no message at
							// all.
							if ((Boolean) stockObj.get("transactiontypeid.isreturn")) {
								if ("A".equals(stockObj.get("transactiontypeid.returncontrol"))) {
									String format = String.format(
											ResManager.loadKDString("第%1$d行分录对应委外组件清单 %2$s第%3$s行分录在制数量为负，是否继续%4$s？",
													"OMReqOutBillValidator_9", "scmc-mm-mdc"),
											j + 1, stockObj.get("billno"), stockObj.get("stockentry.seq"),
											OperateEnum.getValue(operate));
									this.addWarningMessage(this.dataEntities[i], format);

								} else if ("B".equals(stockObj.get("transactiontypeid.returncontrol"))) {
									String format = String.format(ResManager.loadKDString(
											"第%1$d行分录对应委外组件清单 %2$s第%3$s行分录在制数量为负，不允许%4$s。",
											"OMReqOutBillValidator_10", "scmc-mm-mdc"), j + 1, stockObj.get("billno"),
											stockObj.get("stockentry.seq"), OperateEnum.getValue(operate));
									this.addErrorMessage(this.dataEntities[i], format);
								}
							}
						}
					}
				}
				break;
			default:
		}

	}

	/**
	 * Applies the audit branch's order checks in the same order: empty order ID, missing order
	 * entry, order not in billstatus "C", then a blocked business status on a non-virtual bill.
	 * The first three each skip to the next entry. i is the index into dataEntities that receives
	 * the messages.
	 */
	private void validateOmOrder(DynamicObject obj, Map<String, Map<String, String>> mftOrder, Set<String> orderBizStatus, int i) {
		for (int j = 0; j < obj.getDynamicObjectCollection("billentry").size(); j++) {
			DynamicObject entryObj = obj.getDynamicObjectCollection("billentry").get(j);
			if (0 == entryObj.getLong("manubillid")) {
				this.addErrorMessage(this.dataEntities[i],
						String.format(ResManager.loadKDString("第%s行分录委外工单为空，请检查数据的正确性。",
								"OMReqOutBillValidator_0", "scmc-mm-mdc"), j + 1));
				continue;
			}
			Map<String, String> manuObj = mftOrder.get(entryObj.getString("manuentryid"));
			if (manuObj == null) {
				this.addErrorMessage(this.dataEntities[i], String.format(
						ResManager.loadKDString("第%s行分录委外工单不存在，审核失败。",
								"OMReqOutBillValidator_1", "scmc-mm-mdc"), j + 1));
				continue;
			}
			// 状态校验：审核状态
			if (!"C".equals(manuObj.get("billstatus"))) {
				this.addErrorMessage(this.dataEntities[i],
						String.format(ResManager.loadKDString("第%s行分录委外工单非审核状态，审核失败。",
								"OMReqOutBillValidator_2", "scmc-mm-mdc"), j + 1));
				continue;
			}
			// 状态校验：业务状态
			String bizStatus = manuObj.get("bizstatus");
			if (!obj.getBoolean("isvirtualbill") && orderBizStatus.contains(bizStatus)) {
				this.addErrorMessage(this.dataEntities[i], String
						.format(ResManager.loadKDString("第%s行分录委外工单业务状态为：挂起/关闭/结案，不允许审核。",
								"OMReqOutBillValidator_3", "scmc-mm-mdc"), j + 1));
			}
		}
	}

	/**
	 * Runs the same first three checks as validateOmOrder, two of them with their own resource
	 * keys. It then requires the order entry to have bizstatus "A" and planstatus "C". The
	 * isvirtualbill flag plays no part here.
	 */
	private void checkPomMftOrder(Map<String, Map<String, String>> mftOrder) {
		for (int i = 0; i < this.dataEntities.length; i++) {
			DynamicObject obj = this.dataEntities[i].getDataEntity();
			for (int j = 0; j < obj.getDynamicObjectCollection("billentry").size(); j++) {
				DynamicObject entryObj =
						obj.getDynamicObjectCollection("billentry").get(j);
				// 校验委外工单是否为空
				if (0 == entryObj.getLong("manubillid")) {
					this.addErrorMessage(this.dataEntities[i],
							String.format(ResManager.loadKDString("第%s行分录委外工单为空，请检查数据的正确性。",
									"OMReqOutBillValidator_6", "scmc-mm-mdc"), j + 1));
					continue;
				}
				// 校验委外工单是否存在
				Map<String, String> manuObj = mftOrder.get(entryObj.getString("manuentryid"));
				if (manuObj == null) {
					this.addErrorMessage(this.dataEntities[i], String.format(
							ResManager.loadKDString("第%s行分录委外工单不存在，审核失败。",
									"OMReqOutBillValidator_1", "scmc-mm-mdc"), j + 1));
					continue;
				}
				// 状态校验：审核状态
				if (!"C".equals(manuObj.get("billstatus"))) {
					this.addErrorMessage(this.dataEntities[i], String.format(
							ResManager.loadKDString("第%s行分录委外工单不为审核状态，审核失败。",
									"OMReqOutBillValidator_7", "scmc-mm-mdc"), j + 1));
					continue;
				}
				// 委外工单分录计划状态须为下达且业务状态须为正常
				if (!StringUtils.equals("A", manuObj.get("bizstatus"))
						|| !StringUtils.equals("C", manuObj.get("planstatus"))) {
					// A mismatch in either status triggers the error. The bill type name from
					// entityKey fills both the first and the last placeholder, with the order's
					// billno and entry seq between them.
					String format = String.format(
							ResManager.loadKDString(
									"%1$s对应的委外工单%2$s第%3$s行的计划状态不为下达且业务状态不为正常，%4$s反审核失败。",
									"OMReqOutBillValidator_8", "scmc-mm-mdc"),
							BillTypeEnum.getValue(this.entityKey), manuObj.get("billno"),
							manuObj.get("seq"),
							BillTypeEnum.getValue(this.entityKey));
					this.addErrorMessage(this.dataEntities[i], format);
					continue;
				}
			}
		}
	}

	/**
	 * Queries om_mftorder rows whose tree entry ID is in the given set. Each result row is one
	 * order entry, flattened into a map of header and entry values. Only id, billno, billstatus,
	 * the entry ID, bizstatus, planstatus and seq are kept. The last three are stored under short
	 * keys without the "treeentryentity." prefix, which the callers rely on.
	 */
	private Map<String, Map<String, String>> getMftOrder(Set<Long> manuEntryId) {
		String algoKey = "queryMftOrder";
		String selectFields =
				"id,"
						+ "billno,"
						+ "billstatus,"
						+ "treeentryentity.id,"
						+ "treeentryentity.seq,"
						+ "treeentryentity.producttype,"
						+ "treeentryentity.material,"
						+ "treeentryentity.iscontrolqty,"
						+ "treeentryentity.inwarmax,"
						+ "treeentryentity.inwarmin,"
						+ "treeentryentity.quainwaqty,"
						+ "treeentryentity.waitcheckqty,"
						+ "treeentryentity.unquainwaqty,"
						+ "treeentryentity.scrinwaqty,"
						+ "treeentryentity.bizstatus,"
						+ "treeentryentity.planstatus";
		Map<String, Map<String, String>> map = new HashMap<>(256);
		QFilter qFilter = new QFilter("treeentryentity.id", "in", manuEntryId);
		// try-with-resources closes the DataSet even when reading a row fails.
		try (DataSet dataSet = QueryServiceHelper.queryDataSet(algoKey, "om_mftorder",
				selectFields, new QFilter[]{qFilter}, "")) {
			while (dataSet.hasNext()) {
				Row row = dataSet.next();
				Map<String, String> rowMap = new HashMap<>(16);
				rowMap.put("id", row.getString("id"));
				rowMap.put("billno", row.getString("billno"));
				rowMap.put("billstatus", row.getString("billstatus"));
				rowMap.put("treeentryentity.id", row.getString("treeentryentity.id"));
				rowMap.put("bizstatus", row.getString("treeentryentity.bizstatus"));
				rowMap.put("planstatus", row.getString("treeentryentity.planstatus"));
				rowMap.put("seq", row.getString("treeentryentity.seq"));
				// Entries are keyed by the entry ID string. If the same entry ID came back twice,
				// the later row would replace the earlier one.
				map.put(row.getString("treeentryentity.id"), rowMap);
			}
		}
		return map;
	}

}
