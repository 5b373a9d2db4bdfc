/*
 * Resets completed-quantity bookkeeping on outsourced completion inbound bills, then hands the
 * bills to the payables service for automatic verification. Inside the operation transaction,
 * beginOperationTransaction zeroes the return, pricing and verification quantities of each
 * eligible entry, so every remaining quantity equals the entry quantity. After the transaction,
 * afterExecuteOperationTransaction traces upstream bills of the same type and calls the AP
 * autoVerify service. Both stages use the same filter: bills with model type "B" and bills covered
 * by the write-off plan parameter are skipped. Because of this, getNewWriteOffBills is evaluated
 * once in each stage.
 */
package kd.scmc.im.opplugin.mdc.ommanuinbill;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.scmc.im.business.helper.MetaDataHelper;
import kd.scmc.im.common.mdc.consts.OMVerifyConsts;
import kd.scmc.im.common.mdc.helper.WriteOffParamHelper;
import kd.scmc.im.common.mdc.utils.DynamicObjDataUtil;

/**
 * 委外完工入库单-红蓝应付核销：重置分录的退库、计价、核销数量，并调用应付核销接口
 */
public class OmCmplInBillWriteOffOp extends AbstractOperationServicePlugIn {

	/**
	 * Entity key used both as the tracker entity for finding source bills and as the entity loaded
	 * for them, so upstream bills are sought only among bills of this same type.
	 */
	private static final String ENTITY_OMINBILL = "im_mdc_omcmplinbill";

	private static final Log logger = LogFactory.getLog(OmCmplInBillWriteOffOp.class);

	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		// The eligibility filter reads modeltype, org and ischargeoff, and the reset reads the
		// billentry quantities, so these keys must stay registered here for those reads to have
		// data.
		e.getFieldKeys().add("billno");

		e.getFieldKeys().add("biztype");
		e.getFieldKeys().add("invscheme");
		e.getFieldKeys().add("manubill");
		e.getFieldKeys().add("manubillid");
		e.getFieldKeys().add("manuentry");
		e.getFieldKeys().add("manuentryid");
		e.getFieldKeys().add("producttype");
		e.getFieldKeys().add("qualitystatus");
		e.getFieldKeys().add("material");
		e.getFieldKeys().add("receivalqty");
		e.getFieldKeys().add("receivedqty");
		e.getFieldKeys().add("qty");
		e.getFieldKeys().add("baseqty");
		e.getFieldKeys().add("warehouse");
		e.getFieldKeys().add("location");
		e.getFieldKeys().add("srcbillnumber");
		e.getFieldKeys().add("srcbillentity");
		e.getFieldKeys().add("srcbillid");
		e.getFieldKeys().add("srcbillentryseq");
		e.getFieldKeys().add("srcbillentryid");

		e.getFieldKeys().add("mainbillnumber");
		e.getFieldKeys().add("mainbillentity");
		e.getFieldKeys().add("mainbillid");
		e.getFieldKeys().add("mainbillentryseq");
		e.getFieldKeys().add("mainbillentryid");

		e.getFieldKeys().add("productionorg");

		e.getFieldKeys().add("billentry");

		e.getFieldKeys().add("billentry.manuentryid");
		e.getFieldKeys().add("billentry.manubillid");

		e.getFieldKeys().addAll(OMVerifyConsts.allVerifyFields);
		e.getFieldKeys().add("modeltype");
		e.getFieldKeys().add("org");
		e.getFieldKeys().add("ischargeoff");
	}

	@Override
	public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
		super.beforeExecuteOperationTransaction(e);
		logger.info("OmCmplInBillWriteOffOp,红蓝应付核销开始.");
	}

	@Override
	public void beginOperationTransaction(BeginOperationTransactionArgs e) {
		super.beginOperationTransaction(e);
		logger.info("OmCmplInBillWriteOffOp,应付核销");
		DynamicObject[] bills = e.getDataEntities();

		// Resetting here, before the later autoVerify step, means the AP call receives bill
		// entities whose verification quantities have already been cleared.
		setRwFields(bills);

	}

	@Override
	public void afterExecuteOperationTransaction(AfterOperationArgs e) {
		super.afterExecuteOperationTransaction(e);
		logger.info("OmCmplInBillWriteOffOp,应付核销");
		DynamicObject[] curBills = e.getDataEntities();
		// With no entities from the operation there is nothing to verify, and the AP application
		// check is not made.
		if (curBills == null || curBills.length == 0) {
			return;
		}
		autoVerify(curBills);

	}

	/**
	 * Applies the reset to every bill except model type "B" and new-plan bills. For an entry with
	 * qty 10 and baseqty 20, all done quantities end at 0. Its remainreturnqty, remainjoinpriceqty
	 * and unverifyqty end at 10, and the matching base-unit remainders end at 20.
	 */
	private void setRwFields(DynamicObject[] bills) {
		Set<Long> newWfPlanBillIDs = getNewWriteOffBills(bills);
		for (final DynamicObject bill : bills) {
			final String modeltype = bill.getString("modeltype");
			if ("B".equals(modeltype)) {
				continue;
			}
			// 重置分录的退库、计价、核销数量
			Long billID = DynamicObjDataUtil.getDynamicObjectPK(bill);
			if (newWfPlanBillIDs.contains(billID)) {
				// 新逻辑的，不需要处理
				continue;
			}
			final DynamicObjectCollection entryList = bill.getDynamicObjectCollection("billentry");
			for (final DynamicObject entry : entryList) {
				final BigDecimal baseQty = entry.getBigDecimal("baseqty");
				final BigDecimal qty = entry.getBigDecimal("qty");

				// 已完工退库数量
				entry.set("returnbaseqty", BigDecimal.ZERO);
				entry.set("returnqty", BigDecimal.ZERO);
				// Reading the value back right after setting it to zero makes each remaining
				// quantity equal qty minus zero, that is, the full entry quantity.
				final BigDecimal returnQty = entry.getBigDecimal("returnqty");
				// 可完工退库数量
				entry.set("remainreturnqty", qty.subtract(returnQty));
				final BigDecimal returnBaseQty = entry.getBigDecimal("returnbaseqty");
				// 可完工退库基本单位数量
				entry.set("remainreturnbaseqty", baseQty.subtract(returnBaseQty));

				// 已计价完工入库数量
				entry.set("joinpriceqty", BigDecimal.ZERO);
				final BigDecimal joinPriceQty = entry.getBigDecimal("joinpriceqty");
				// 可计价完工入库数量
				entry.set("remainjoinpriceqty", qty.subtract(joinPriceQty));
				// 已计价完工入库基本单位数量
				entry.set("joinpricebaseqty", BigDecimal.ZERO);
				final BigDecimal joinPriceBaseQty = entry.getBigDecimal("joinpricebaseqty");
				// 可计价完工入库基本单位数量
				entry.set("remainjoinpricebaseqty", baseQty.subtract(joinPriceBaseQty));

				// 已核销数量
				entry.set("verifyqty", BigDecimal.ZERO);
				final BigDecimal verifyQty = entry.getBigDecimal("verifyqty");
				// 可核销数量
				entry.set("unverifyqty", qty.subtract(verifyQty));
				// 已核销基本单位数量
				entry.set("verifybaseqty", BigDecimal.ZERO);
				final BigDecimal verifyBaseQty = entry.getBigDecimal("verifybaseqty");
				// 可核销基本单位数量
				entry.set("unverifybaseqty", baseQty.subtract(verifyBaseQty));
			}
		}
	}

	/**
	 * Collects the eligible bills and resolves their upstream bills of the same entity through the
	 * BOTP tracker. AP is called only when at least one upstream entry still has a nonzero
	 * unverifyqty. The AP service receives the upstream bills first and the current bills second.
	 */
	private void autoVerify(DynamicObject[] curBills) {
		logger.info("OmCmplInBillWriteOffOp,判断是否启用AP应用，是否调用委外应付核销接口");

		// Without the AP application there is no service to dispatch to, so the whole step is
		// skipped.
		if (!MetaDataHelper.isBizAppExistAp()) {
			return;
		}

		List<Long> curBillPksParam = new ArrayList<>(16);

		Set<Long> newWfPlanBillIDs = getNewWriteOffBills(curBills);

		List<DynamicObject> autoVerifyList = new ArrayList<>(curBills.length);

		for (int i = 0; i < curBills.length; i++) {
			DynamicObject curBill = curBills[i];
			String modeltype = curBill.getString("modeltype");
			if ("B".equals(modeltype)) {
				continue;
			}

			Long billID = DynamicObjDataUtil.getDynamicObjectPK(curBill);
			if (newWfPlanBillIDs.contains(billID)) {
				// 新逻辑的，不需要处理
				continue;
			}

			curBillPksParam.add((Long) curBill.getPkValue());
			autoVerifyList.add(curBills[i]);

		}

		// Every bill was filtered out, so there is nothing to trace upstream.
		if (curBillPksParam.size() <= 0) {
			return;
		}

		Map<String, HashSet<Long>> sourceBillPkMap = BFTrackerServiceHelper.findSourceBills(ENTITY_OMINBILL,
				curBillPksParam.toArray(new Long[] {}));

		// Only upstream bills of this same entity are considered; if there are none, the method
		// ends without calling AP.
		Set<Long> sourcePurBillPks = sourceBillPkMap.get(ENTITY_OMINBILL);
		if (sourcePurBillPks != null) {
			QFilter qf = new QFilter("id", "in", sourcePurBillPks);
			DynamicObject[] sourceBillObject = BusinessDataServiceHelper.load(ENTITY_OMINBILL,
					String.join(",", OMVerifyConsts.verifyFields), qf.toArray());
			boolean isAllEntryEmpty = true;
			for (DynamicObject bill : sourceBillObject) {
				DynamicObjectCollection entryList = bill.getDynamicObjectCollection("billentry");
				for (DynamicObject entry : entryList) {
					BigDecimal unVerifyQty = entry.getBigDecimal("unverifyqty");
					// A single entry with a nonzero unverified quantity, positive or negative, is
					// enough to trigger the call; the loop keeps scanning, but the flag can only
					// turn false.
					if (unVerifyQty.compareTo(BigDecimal.ZERO) != 0) {
						logger.info("OmCmplInBillWriteOffOp,判断无分录需要核销");
						isAllEntryEmpty = false;
					}
				}
			}

			if (!isAllEntryEmpty) {
				logger.info("OmCmplInBillWriteOffOp,调用AP，ominself AutoVerify接口");
				DispatchServiceHelper.invokeBizService("fi", "ap", "ominself", "autoVerify", new Object[] {
						sourceBillObject, autoVerifyList.toArray(new DynamicObject[autoVerifyList.size()]) });
				logger.info("OmCmplInBillWriteOffOp,调用AP，ominself AutoVerify接口完毕");
			}
		}
	}

	/**
	 * Returns the ids of bills handled by the write-off plan flow. The parameter set holds org
	 * ids, and an entry of 0 means every org is enabled. With the set {0}, every non-charge-off
	 * bill is returned; with {5}, only bills whose org id is 5. Charge-off bills are never
	 * returned, so they keep the reset and AP path.
	 */
	private Set<Long> getNewWriteOffBills(DynamicObject[] bills) {
		Set<Long> newWriteOffBillIDs = new HashSet<>(16);

		Set<Long> wfPlanSet = WriteOffParamHelper.getBillIsWfPlan();
		Boolean isAllwFPlan = wfPlanSet.contains(0L);
		for (DynamicObject bill : bills) {
			Long billID = bill.getLong("id");
			Long orgID = DynamicObjDataUtil.getDynamicObjectPK(bill.getDynamicObject("org"));
			Boolean isChargeOff = DynamicObjDataUtil.getDynamicObjectBooleanData(bill, "ischargeoff");
			if (isChargeOff) {
				// 冲销单据按旧的方式处理
				continue;
			}

			Boolean isNewWriteOff = Boolean.FALSE;
			if (isAllwFPlan) {
				isNewWriteOff = Boolean.TRUE;
			} else if (orgID > 0L && wfPlanSet.contains(orgID)) {
				isNewWriteOff = Boolean.TRUE;
			}

			if (isNewWriteOff) {
				newWriteOffBillIDs.add(billID);
			}
		}

		return newWriteOffBillIDs;

	}
}
