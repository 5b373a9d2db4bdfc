/*
 * When an outsourced completion inbound bill is audited, unaudited or cancelled, this write-back
 * keeps the closer and close date of its upstream purchase or outsourced purchase orders in step
 * with their close status. It then pushes that status to the purchase service. preparePropertys
 * and beforeReadSourceBill register the fields that the later step reads. afterSaveSourceBill
 * adjusts the in-memory source orders and calls updatePurCloseStatus with every source order id.
 * Only after that does it save the orders whose closer or close date it changed.
 */
package kd.scmc.im.opplugin.mdc.ommanuinbill;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.botp.plugin.AbstractWriteBackPlugIn;
import kd.bos.entity.botp.plugin.args.AfterSaveSourceBillEventArgs;
import kd.bos.entity.botp.plugin.args.BeforeReadSourceBillEventArgs;
import kd.bos.entity.botp.plugin.args.PreparePropertysEventArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
* 委外完工入库单-反写状态
* 审核/反审核/作废时，同步源订单的关闭人、关闭日期，并反写委外采购订单的关闭状态。
*/ 
public class OmOrderCmplInWriteBackPlugin extends AbstractWriteBackPlugIn {


	private static final Log log = LogFactory.getLog(OmOrderCmplInWriteBackPlugin.class);
	//管理员用户id=1
	private static final Long ADMINISTRATORID = 1L;
    private static final String CLOSESTATUS="closestatus";
    private static final String CLOSER="closer";
    private static final String CLOSEDATE="closedate";

	@Override
	public void preparePropertys(PreparePropertysEventArgs e) {
		super.preparePropertys(e);
		e.getFieldKeys().add("biztime");
		e.getFieldKeys().add("material");
		//收货日期
		e.getFieldKeys().add("receivedate");
		e.getFieldKeys().add("biztype");
		e.getFieldKeys().add("isvirtualbill");
	}

	@Override
	public void beforeReadSourceBill(BeforeReadSourceBillEventArgs e) {
		super.beforeReadSourceBill(e);
		// Close and receipt fields are added only for the two order entities that
		// afterSaveSourceBill handles; other source types read their default field set.
		if ("pm_purorderbill".equals(e.getSrcMainType().getName())||"pm_om_purorderbill".equals(e.getSrcMainType().getName())) {
			e.getFieldKeys().add("unitrate");
			e.getFieldKeys().add("invqty");
			e.getFieldKeys().add("planqty");
			e.getFieldKeys().add("planreceiveqty");
			e.getFieldKeys().add("planreceivedate");
			e.getFieldKeys().add(CLOSER);
			e.getFieldKeys().add(CLOSEDATE);
			e.getFieldKeys().add(CLOSESTATUS);
			e.getFieldKeys().add("receivedayup");
			e.getFieldKeys().add("receivedaydown");
			e.getFieldKeys().add("iscontrolday");
			e.getFieldKeys().add("deliverdate");
			e.getFieldKeys().add("supplier");
			e.getFieldKeys().add("qty");
		}
	}

	@Override
	public void afterSaveSourceBill(AfterSaveSourceBillEventArgs e) {
		super.afterSaveSourceBill(e);
		BillEntityType srcSubMainType = e.getSrcSubMainType();
        List<Long> IDs = new ArrayList<>(16);
        String opType = getOpType();
		Set<String> billEntitys = new HashSet<>(2);
		billEntitys.add("pm_purorderbill");
		billEntitys.add("pm_om_purorderbill");
        // Only the two order entities and the audit, unaudit and cancel operations, compared
        // case-insensitively, are handled; any other write-back passes through untouched.
        if(billEntitys.contains(srcSubMainType.getName())
        		&& (opType.equalsIgnoreCase("audit")
        				||opType.equalsIgnoreCase("unaudit")
        				||"Cancel".equalsIgnoreCase(opType))){
			DynamicObject[] srcDataEntities = e.getSrcDataEntities();
			List<DynamicObject> saveValue = new ArrayList<>();
			for (DynamicObject srcDataEntity : srcDataEntities) {
                Long billId = (Long) srcDataEntity.getPkValue();
                IDs.add(billId);
				// Close status "B" counts as closed. A closed order lacking both closer and date
				// gets user 1 and the current time, while an open order with both set has them
				// cleared. An order with only one of the two set is left as is and not saved.
				if (srcDataEntity.get(CLOSESTATUS).equals("B")) {
					if (srcDataEntity.get(CLOSER) == null && srcDataEntity.get(CLOSEDATE) == null) {
						srcDataEntity.set(CLOSER, ADMINISTRATORID);
                        srcDataEntity.set(CLOSEDATE, TimeServiceHelper.now());
						saveValue.add(srcDataEntity);
					}
				} else {
					if (srcDataEntity.get(CLOSER) != null && srcDataEntity.get(CLOSEDATE) != null) {
                        srcDataEntity.set(CLOSER, null);
                        srcDataEntity.set(CLOSEDATE, null);
						saveValue.add(srcDataEntity);
					}
				}
			}
            //反写委外采购订单状态
            updatePurCloseStatus(IDs, srcSubMainType.getName());
			DynamicObject[] saveValues = saveValue.toArray(new DynamicObject[saveValue.size()]);
			// Only orders whose closer or close date actually changed are saved here; an empty
			// array is passed when nothing changed.
			SaveServiceHelper.save(saveValues);
		}
	}

    /**
     * 方法描述:反写委外采购订单状态
     *
     * @param IDs 源订单主键
     * @param srcName 源订单实体标识
     */
    private void updatePurCloseStatus(List<Long> IDs, String srcName) {
        // Restricts the update to source orders with downstream pur_order bills: ids go forward to
        // pur_order targets, then back to their sources of the same source type. An order without
        // a pur_order target is not sent.
        if (IDs != null && IDs.size() > 0) {
            Map<String, HashSet<Long>> pm_purorderbill = BFTrackerServiceHelper.findTargetBills(srcName, IDs.toArray(new Long[0]));
            HashSet<Long> pur_orders = pm_purorderbill == null ? null : pm_purorderbill.get("pur_order");
            //源订单的主键ID
            HashSet<Long> pm_purorderbillid = new HashSet<>();
            if (pur_orders != null && pur_orders.size() > 0) {
                Map<String, HashSet<Long>> purorderbill = BFTrackerServiceHelper.findSourceBills("pur_order", pur_orders.toArray(new Long[0]));
                pm_purorderbillid = purorderbill == null ? null : purorderbill.get(srcName);
            }
            // When no pur_order target exists, the id set stays empty; if the tracker returns no
            // map for the source type, it becomes null.
            QFilter orderFilter = new QFilter("id", "in", pm_purorderbillid);
            String selectFields = "id,closestatus,closer,closedate,billentry.id,billentry.rowclosestatus,billentry.rowterminatestatus";
            //获取源订单
            DynamicObject[] pm_purorderbills = BusinessDataServiceHelper.load(srcName, selectFields, new QFilter[]{orderFilter});
            //根据pur_order单接口参数格式组织成map
            Map<String, Object> purMap = new HashMap<>();
            if (pm_purorderbills != null && pm_purorderbills.length > 0) {
                for (final DynamicObject order : pm_purorderbills) {
                    Map<String, Object> hashMap = new HashMap<>();
                    String orderId = order.getPkValue().toString();
                    // The purchase service uses inverted codes. A closed order (status "B") is
                    // sent as "0", with closer 1 and the current time formatted as yyyy-MM-dd
                    // HH:mm:ss under alertDate. An open order is sent as "1", with both values
                    // null.
                    if (order.get(CLOSESTATUS).equals("B")) {
                        String closeStatus = "0";
                        //订单已关闭
                        hashMap.put("closeStatus", closeStatus);
                        hashMap.put(CLOSER, ADMINISTRATORID);
                        Date now = TimeServiceHelper.now();
                        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                        String closeDate = format.format(now);
                        hashMap.put("alertDate", closeDate);
                    } else {
                        String closeStatus = "1";
                        hashMap.put("closeStatus", closeStatus);
                        hashMap.put(CLOSER, null);
                        hashMap.put("alertDate", null);
                    }

                    //分录反写
                    DynamicObjectCollection billentry = order.getDynamicObjectCollection("billentry");
                    for (DynamicObject entry : billentry) {
                        // Entry ids share the order's map with the header keys. For example,
                        // closed order 100 with row-terminated entry 101 and open entry 102
                        // becomes {100={closeStatus=0, closer=1, alertDate=current time, 101=0,
                        // 102=1}}.
                        String entryId = entry.getPkValue().toString();
                        String rowCloseStatus = entry.getString("rowclosestatus");
                        String rowTerminateStatus = entry.getString("rowterminatestatus");
                        String purRowStatus;
                        // An entry is sent as closed, code "0", when either its row close status
                        // or its row terminate status is "B".
                        if (rowCloseStatus.equals("B") || rowTerminateStatus.equals("B")) {
                            purRowStatus = "0";
                        } else {
                            purRowStatus = "1";
                        }
                        hashMap.put(entryId, purRowStatus);
                    }
                    purMap.put(orderId, hashMap);
                }
            }
            //调用采购订单服务更新关闭状态
            log.info("调用接口 IBillGenericService.updatePurCloseStatus 参数 --> " + purMap);
            @SuppressWarnings("unchecked")
			Map<String, Object> result = (Map<String, Object>) DispatchServiceHelper.invokeBizService("scm", "pur", "IBillGenericService", "updatePurCloseStatus", new Object[]{purMap});
            log.info("调用接口 IBillGenericService.updatePurCloseStatus 结果 --> " + result);
        }
    }

}
