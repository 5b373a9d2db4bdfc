package kd.scmc.im.common.mdc.consts;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * 委外完工入库单核销相关字段
 */
public class OMVerifyConsts {

    /**
     * 核销时重置的分录字段：退库、计价、核销数量
     */
    public static final List<String> allVerifyFields = Collections.unmodifiableList(Arrays.asList(
            "billentry.returnqty", "billentry.returnbaseqty", "billentry.remainreturnqty",
            "billentry.remainreturnbaseqty", "billentry.joinpriceqty", "billentry.joinpricebaseqty",
            "billentry.remainjoinpriceqty", "billentry.remainjoinpricebaseqty", "billentry.verifyqty",
            "billentry.verifybaseqty", "billentry.unverifyqty", "billentry.unverifybaseqty"));

    /**
     * 应付核销接口需要的单据字段
     */
    public static final List<String> verifyFields = Collections.unmodifiableList(Arrays.asList(
            "id", "billno", "org", "supplier", "billentry", "billentry.id", "billentry.material",
            "billentry.qty", "billentry.baseqty", "billentry.verifyqty", "billentry.verifybaseqty",
            "billentry.unverifyqty", "billentry.unverifybaseqty"));
}
