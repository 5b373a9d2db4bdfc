/*
 * Works out accounting-period (book) dates for bills. queryMaxBookDate picks the latest closed
 * book date among the map entries for a bill's production org and inventory org.
 * theDayAfterMaxBookDate moves a date one calendar day forward, and isIntertemporal uses that
 * shifted date to decide whether a supplementary book date falls in a closed period. All methods
 * are static and share no state besides the logger, so they can be called in any order.
 */
package kd.scmc.im.common.mdc.utils;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * *************************************************
 * Description : 账期日期处理服务
 * <p>
 * ClassName: OrderBookDateService
 * Function: 账期日期处理服务
 * *************************************************
 */
public class OrderBookDateService {
    private static final Log logger = LogFactory.getLog(OrderBookDateService.class);

    private static final String KEY_BOOKDATE_EQUALS_BIZDATE = "INV0004";
    /**
     * @Description 查询维度为存货库存组织 的单子上的账期
     * @param productOrgId 生产组织id
     * @param invOrgId 库存组织id
     * @param productOrgAndBookDateMap 生产组织 与其 账期 的map
     * @param invOrgAndBookDateMap 库存组织 与其 账期 的map
     * @return java.util.Date
     */
    public static Date queryMaxBookDate(long productOrgId, long invOrgId,
                                        Map<Long, Date> productOrgAndBookDateMap,
                                        Map<Long, Date> invOrgAndBookDateMap){

        // Stays null when neither map has a non-null date for the given org ids, so callers must
        // handle a null result.
        Date maxBookDate = null;
        /**
         * 遍历已结账的生产组织，对比单据上的生产组织与该组织是否归集
         */
        for(Map.Entry<Long,Date> productBookDateEntry:productOrgAndBookDateMap.entrySet()){
            long productOrgIdInEntry = productBookDateEntry.getKey().longValue();
            // A Map holds each key once, so each loop adds at most one date, and null dates are
            // skipped.
            if(productOrgId == productOrgIdInEntry) {
                Date tempDate = productBookDateEntry.getValue();
                if(null != tempDate) {
                    if (maxBookDate == null) {
                        maxBookDate = tempDate;
                    } else {
                        // Keeps the later of the two dates, and equal dates keep the current
                        // value; for example, a production date on the 31st and an inventory date
                        // on the 15th of the same month return the 31st.
                        maxBookDate = maxBookDate.after(tempDate) ?
                                maxBookDate : tempDate;
                    }
                    logger.info("生产组织maxBookDate---" + maxBookDate);
                }
            }
        }
        /**
         * 遍历已结账的库存组织，对比单据上的库存组织是否归集
         */
        for(Map.Entry<Long,Date> invBookDateEntry:invOrgAndBookDateMap.entrySet()){
            long invOrgIdInEntry = invBookDateEntry.getKey().longValue();
            if(invOrgId == invOrgIdInEntry) {
                Date tempDate = invBookDateEntry.getValue();
                if(null != tempDate) {
                    if (maxBookDate == null) {
                        maxBookDate = tempDate;
                    } else {
                        maxBookDate = maxBookDate.after(tempDate) ?
                                maxBookDate : tempDate;
                    }
                    logger.info("库存组织maxBookDate---" + maxBookDate);
                }
            }
        }
        return maxBookDate;
    }

    //库存组织单据业务日期是否等于账期，固定返回否
    public static boolean bookDateEqualsBizDate() {
        return false;
    }

    /**
     * @Description:判断补录账期是否早于所有已结账的账期中最晚的一个(是否跨期)
     * @param compareBookDate 补录账期
     * @param bookDate         所有已结账的账期中最晚的一个
     * @return boolean
     */
    public static boolean isIntertemporal(Date compareBookDate, Date bookDate){
        boolean  result =false;
        // A null on either side returns false.
        if (null != compareBookDate && null != bookDate) {
            // The comparison is against the next day, not bookDate itself, so any moment before
            // the same clock time one day later counts: with bookDate at midnight of day 10, noon
            // on day 10 is intertemporal but midnight of day 11 is not.
            if(compareBookDate.before(theDayAfterMaxBookDate(bookDate))) {
                result = true;
            }
        }

        return result;
    }

    /**
     * @Description 获取最大的账期的第二天日期
     * @return java.util.Date 最大的账期的第二天日期
     */
    public static Date theDayAfterMaxBookDate(Date date){

        Date theDayAfterMaxBookDate = null;
        if(null != date){
            Calendar calendar = new GregorianCalendar();
            calendar.setTime(date);
            // Adding to DATE rolls over month and year ends, so the last day of a month becomes
            // the 1st of the next; the time of day is kept in the default time zone, and a null
            // input returns null.
            calendar.add(Calendar.DATE, 1);
            theDayAfterMaxBookDate = calendar.getTime();
            logger.info("theDayAfterMaxBookDate---"+theDayAfterMaxBookDate);
        }

        return theDayAfterMaxBookDate;
    }
}
