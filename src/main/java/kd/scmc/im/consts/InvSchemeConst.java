/*
 * Supplies one comma-separated selector string for querying inventory transaction types together
 * with their transceiver type.
 */
package kd.scmc.im.consts;

/**
 * 库存事务字段常量
 */
public class InvSchemeConst {

    /**
     * 库存事务的全部查询字段
     */
    public static String getAllSelector() {
        return "id,number,name,bizdirection,transceivertype,transceivertype.number,transceivertype.bizdirection";
    }
}
