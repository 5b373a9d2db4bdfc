/*
 * Sets a bill's bookdate from its business date. The date is pushed forward when the bill's
 * organization has an inventory close record on or after that date.
 */
package kd.scmc.im.business.helper;

import java.util.Calendar;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 库存关账日期：单据记账日期的初始化
 */
public class CloseDateHelper {

	private CloseDateHelper() {
	}

	/**
	 * 记账日期取业务日期；库存组织已关账到业务日期或之后时，取最近关账日期的次日
	 *
	 * @param entity 单据标识
	 * @param bill   单据（org、biztime）
	 */
	public static void initBookDate(String entity, DynamicObject bill) {
		Date biztime = bill.getDate("biztime");
		if (biztime == null) {
			return;
		}
		Date bookdate = biztime;
		DynamicObject org = bill.getDynamicObject("org");
		if (org != null) {
			// Sorting closedate descending makes the first row the organization's latest close.
			DynamicObjectCollection closes = QueryServiceHelper.query("im_invcloserecord", "org,closedate",
					new QFilter[] { new QFilter("org", "=", org.getPkValue()) }, "closedate desc");
			if (!closes.isEmpty()) {
				Date closedate = closes.get(0).getDate("closedate");
				// A close on the same day as biztime also counts. The bookdate becomes the day
				// after the close, keeping the close record's time of day.
				if (closedate != null && !closedate.before(biztime)) {
					Calendar cal = Calendar.getInstance();
					cal.setTime(closedate);
					cal.add(Calendar.DAY_OF_MONTH, 1);
					bookdate = cal.getTime();
				}
			}
		}
		bill.set("bookdate", bookdate);
	}
}
