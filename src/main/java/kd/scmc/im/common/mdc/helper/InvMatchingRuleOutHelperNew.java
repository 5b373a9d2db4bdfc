/*
 * Turns matching-rule outbound results for a bill's entry rows into stock-matched rows, and flags
 * rows that cannot be filled. Both public methods index the entries by primary key and by material
 * master id, then call MatchingRuleOutNewHelper.getMatchingResultFromDynobj. Its result list is
 * read position by position against the bill's entries, and each result is treated as an error, a
 * stock shortage or a full match. The first method returns a new entry collection inside a
 * success/message/result map. The second writes matched rows into the target bills in tarDyMap and
 * drops rows and bills that end up empty; both reload warehouse, location and lot references and
 * recompute converted quantities with setBaseAuxQty.
 */
package kd.scmc.im.common.mdc.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scmc.im.business.helper.BillUnitAndQtytHelper;
import kd.scmc.im.business.helper.matchruleout.MatchingRuleOutNewHelper;
import kd.scmc.im.common.mdc.utils.StockBackFlushUtils;

/**
 * <pre>
 *匹配规则出库自动匹配库存辅助类
 * </pre>
 */
public class InvMatchingRuleOutHelperNew {
    private static final Log logger = LogFactory.getLog(InvMatchingRuleOutHelperNew.class);
    /**
     * Maps a material master id to a map holding number and modelnum, filled by
     * getMaterialDataMap. It is static and synchronized, so all callers share it.
     * invAccQueryForMatchingRuleNew clears it at the start of each call, so a material is loaded
     * at most once per call.
     */
    private static Map<Long, Map<String, Object>> materialMap = Collections.synchronizedMap(new HashMap<>());

	/**
	 * 自动匹配库存，返回到page单据
	 *
	 * @param targetBillObj 即将出库单，page页面交互使用
	 * @param pagecachebfinvqty 参数--是否获取库存  true：按物料中配置获取库存：false不获取
	 * @param stockBFMap 倒冲使用的相关物料信息
	 * @param res 错误信息
	 * @return 包含success、message、result的结果
	 */
	public static Map<String, Object> invAccQueryForMatchingRule(
            DynamicObject targetBillObj,
            String pagecachebfinvqty,
            Map<Object, List<DynamicObject>> stockBFMap,
            Map<DynamicObject, String> res) {
		Map<String, Object> result = new HashMap<>(16);
		DynamicObjectCollection tbillEntrys = targetBillObj.getDynamicObjectCollection("billentry");
		// Keyed by the primary key as text, so lookups with Long row ids and with Object ids taken
		// from result maps both go through toString.
		Map<String,DynamicObject> entryMap = getEntryMap(tbillEntrys);
		// Groups entry ids by material master id, so a shortage on one result can mark every entry
		// row of the same material.
		Map<Long,List<Long>> masterIdMap = getEntryMasterIDMap(tbillEntrys);
		String billname = targetBillObj.getDataEntityType().getName();
		//获取单据体匹配出库结果
		List<Map<String, Object>> entryInfoList = MatchingRuleOutNewHelper.getMatchingResultFromDynobj(
				billname,
                "billentry",
                "matchingruleout",
                targetBillObj,
                tbillEntrys);
		logger.info("匹配规则出库---"+entryInfoList);
		// The result list runs in step with the entry collection: the build loop below pairs
		// entryInfoList.get(i) with tbillEntrys.get(i), and an empty map means that row had no
		// matching result.
		StringBuilder sb = new StringBuilder();
		Set<Object> deleteSet = new HashSet<>(entryInfoList.size());
		for (Map<String, Object> entryInfo : entryInfoList) {
			if (entryInfo.isEmpty()) {
				continue;
			}
			String errMsg = (String) entryInfo.get("errMsg");
			BigDecimal qty = (BigDecimal) entryInfo.get("qty");
			BigDecimal plusQty = (BigDecimal) entryInfo.get("plusQty");
			String materialname = (String) entryInfo.get("materialname");
			Long materialmasterid = (Long) entryInfo.get("materialmasterid");
			List<Map<String, Object>> entryInfoMapList = (List<Map<String, Object>>) entryInfo.get("entryInfo");
			// A non-empty errMsg from the matcher ends handling of that result; messages are
			// concatenated, and any message makes the method return failure before any row is
			// built.
			if (entryInfo.get("errMsg") != null && !"".equals(errMsg)) {
				sb.append(errMsg);
				continue;
			}
			// Only the exact value "true" selects the stock-lookup branch; any other value,
			// including null, goes to the branch that only reports a positive shortage.
			if("true".equals(pagecachebfinvqty)) {
				// qty equal to plusQty means none of the demand was covered, e.g. qty 10 with
				// plusQty 10. Every entry of the same material master then gets the
				// stock-not-positive message and is queued in deleteSet.
				if(qty.compareTo(plusQty) == 0) {
					String format = String.format(ResManager.loadKDString("批次倒冲物料“%1$s”，库存数量≤0。",
                            "InvMatchingRuleOutHelperNew_0",
                            "scmc-mm-mdc",
                            new Object[0]), materialname);
					//获取所有行数据 并抛出错误
					if(masterIdMap.containsKey(materialmasterid)) {
						List<Long> set = masterIdMap.get(materialmasterid);
						//给数据打错误
						logger.info("匹配规则出库--set--"+set);
						for(Long rowId : set) {
							deleteSet.add(rowId);
							StockBackFlushUtils.setErr(entryMap.get(rowId.toString()),res,stockBFMap,format);
						}
					}
					logger.info("匹配规则出库--pagecachebfinvqty--"+pagecachebfinvqty+"----"+format);
				}else if(plusQty.compareTo(BigDecimal.ZERO) > 0) {
					// A partial shortage such as qty 10 with plusQty 3 marks only the first
					// matched entry, with the code "E"; nothing is recorded when no error map was
					// passed.
					if(res != null) {
						//匹配结果只有一条
						Map<String, Object> map = entryInfoMapList.get(0);
						Object entryId = map.get("entryId");
						deleteSet.add(entryId);
						StockBackFlushUtils.setErr(entryMap.get(entryId.toString()),res,stockBFMap,"E");
						logger.info("匹配规则出库--entryId--"+entryId+"----E--");
					}
				}
			}else{
				//不获取库存
				if(plusQty.compareTo(BigDecimal.ZERO) > 0) {
					// Without stock lookup, any positive plusQty is reported with demand and
					// shortage, e.g. qty 10 and plusQty 3 reads as demand 10, short 3. All rows of
					// the material get the message, and the matched entry ids are queued so
					// buildEntrys skips those matches.
					String format = String.format(ResManager.loadKDString("批次倒冲物料%1$s，需求数量%2$s，库存数量短缺%3$s。",
                            "InvMatchingRuleOutHelperNew_11",
                            "scmc-mm-mdc",
                            new Object[0]), materialname,qty,plusQty);
					//获取所有行数据 并抛出错误
					if(masterIdMap.containsKey(materialmasterid)) {
						List<Long> set = masterIdMap.get(materialmasterid);
						//给数据打错误
						logger.info("匹配规则出库--set222--"+set);
						for(Long rowId : set) {
							deleteSet.add(rowId);
							StockBackFlushUtils.setErr(entryMap.get(rowId.toString()),res,stockBFMap,format);
						}
						if(entryInfoMapList != null && entryInfoMapList.size() > 0) {
							for(Map<String, Object> tmap : entryInfoMapList) {
								Object entryId = tmap.get("entryId");
								deleteSet.add(entryId);
							}
						}
					}
					logger.info("匹配规则出库--------plusQty--"+plusQty+"---"+format);
				}
			}
		}

		// Any collected matcher error aborts here with success false and no result entry; shortage
		// flags alone do not abort.
		if(!"".equals(sb.toString())) {
			result.put("success",false);
			result.put("message",sb.toString());
			return result;
		}
		// A new, empty bill of the same entity type supplies the collection that receives the
		// rebuilt rows; only that collection is returned.
		DynamicObject materialReqOutBill = BusinessDataServiceHelper.newDynamicObject(billname);
		DynamicObjectCollection billEntry = (DynamicObjectCollection) materialReqOutBill.get("billentry");
		result.put("success",true);
		result.put("message",
				ResManager.loadKDString("匹配规则出库成功。", "InvMatchingRuleOutHelperNew_2", "scmc-mm-mdc", new Object[0]));
		Object parent = tbillEntrys.getParent();
		logger.info("匹配规则出库--------deleteSet--"+deleteSet);
		for (int i = 0; i < entryInfoList.size(); i++) {
			Map<String, Object> entryInfo = entryInfoList.get(i);
            if (!entryInfo.isEmpty()) {
				// A matched entry is expanded into one cloned row per stock match, paired by index
				// i with the source entry at the same position.
				buildEntrys(billEntry, tbillEntrys.get(i), entryInfo, pagecachebfinvqty,deleteSet);
			}else {
				//无匹配结果，保留原分录
				DynamicObject dynamicObject = tbillEntrys.get(i);
				// An unmatched row is reused as the same object but renumbered after the rows
				// already collected, e.g. after three built rows it gets seq 4.
				int seq = billEntry.size() + 1;
				dynamicObject.set("seq",seq);
				billEntry.add(tbillEntrys.get(i));
			}
		}

		//加载仓库、仓位、批次数据
		getWarehouse(billEntry);

		// Every returned row, cloned or reused, gets the original entry collection's parent
		// instead of the blank bill.
		for(DynamicObject entry : billEntry) {
			entry.setParent(parent);
		}
		result.put("result",billEntry);
		return result;
	}
	
	/**
	 * 自动匹配库存，结果回填到tarDyMap
	 * @param targetBillObj 即将出库单，page页面交互使用
	 * @param pagecachebfinvqty 参数--是否获取库存  true：按物料中配置获取库存：false不获取
	 * @param stockBFMap 倒冲使用的相关物料信息
	 * @param res 错误信息
     * @param entryAndPkidMap 单据体id与主键id
     * @param tarDyMap 存储要删除以及添加的单据体map
	 * @return 错误信息
	 */
	public static String invAccQueryForMatchingRuleNew(
            DynamicObject targetBillObj,
            String pagecachebfinvqty,
            Map<Object, List<DynamicObject>> stockBFMap,
            Map<DynamicObject, String> res,
            Map<Long,Long> entryAndPkidMap,
            Map<Long,DynamicObject> tarDyMap) {
        logger.info("匹配规则出库---entryAndPkidMap--"+entryAndPkidMap);
        logger.info("匹配规则出库---tarDyMap--"+tarDyMap.keySet());
        // Clearing the shared material cache here limits number and modelnum lookups to this call.
        materialMap.clear();
		DynamicObjectCollection tbillEntrys = targetBillObj.getDynamicObjectCollection("billentry");
		Map<String,DynamicObject> entryMap = getEntryMap(tbillEntrys);
		Map<Long,List<Long>> masterIdMap = getEntryMasterIDMap(tbillEntrys);
        logger.info("匹配规则出库---masterIdMap--"+masterIdMap);
		String billname = targetBillObj.getDataEntityType().getName();
        // The clone snapshots the entries before matching; later steps read each row's primary key
        // from it at the same index as entryInfoList.
        DynamicObjectCollection clone = (DynamicObjectCollection)tbillEntrys.clone();
		//获取单据体匹配出库结果
		List<Map<String, Object>> entryInfoList = MatchingRuleOutNewHelper.getMatchingResultFromDynobj(
				billname,
                "billentry",
                "matchingruleout",
                targetBillObj,
                tbillEntrys);
		logger.info("匹配规则出库---"+entryInfoList);
		StringBuilder sb = new StringBuilder();
		Set<Object> deleteSet = new HashSet<>(entryInfoList.size());
        // A first pass gathers entry ids from results with no shortage (plusQty zero). Those ids
        // are taken out of deleteSet later, so a full match keeps the row even if another result
        // flagged it.
        Set<Object> successSet = new HashSet<>(entryInfoList.size());
        for (Map<String, Object> entryInfo : entryInfoList) {
            if (entryInfo.isEmpty()){
                continue;
            }
            BigDecimal qty = (BigDecimal) entryInfo.get("qty");
            BigDecimal plusQty = (BigDecimal) entryInfo.get("plusQty");
            if(Objects.nonNull(entryInfo.get("entryInfo"))){
                List<Map<String, Object>> entryInfoMapList = (List<Map<String, Object>>) entryInfo.get("entryInfo");
                if(plusQty.compareTo(BigDecimal.ZERO) == 0 && entryInfoMapList != null && entryInfoMapList.size() > 0) {
                    //成功的数据
                    for(Map<String, Object> tmap : entryInfoMapList) {
                        Object entryId = tmap.get("entryId");
                        successSet.add(entryId);
                    }
                }
            }
        }
		// deleteindex is the position in clone and advances on every path through the loop,
		// including empty and error results, so it stays aligned with entryInfoList.
		int deleteindex = 0;
		for (Map<String, Object> entryInfo : entryInfoList) {
		    logger.info("匹配规则出库---entryInfo--"+entryInfo);
			if (entryInfo.isEmpty()) {
			    deleteindex++;
				continue;
			}
			//获取错误行
            String errMsg = (String) entryInfo.get("errMsg");
            if (entryInfo.get("errMsg") != null && !"".equals(errMsg)) {
                sb.append(errMsg);
                // An error is tied to the source row at the same position, which is queued for
                // deletion and, when an error map exists, flagged with the matcher's message.
                DynamicObject rowdata = clone.get(deleteindex);
                Long delentryid = (Long) rowdata.getPkValue();
                deleteSet.add(delentryid);
                if(res != null) {
                    logger.info("匹配规则出库---errMsg--"+errMsg);
                    StockBackFlushUtils.setErr(entryMap.get(delentryid.toString()),res,stockBFMap,errMsg);
                }
                deleteindex++;
                continue;
            }
            BigDecimal qty = (BigDecimal) entryInfo.get("qty");
            BigDecimal plusQty = (BigDecimal) entryInfo.get("plusQty");
            String materialname = (String) entryInfo.get("materialname");
            Long materialmasterid = (Long)entryInfo.get("materialmasterid");
            // Number and model come from the per-call cache and feed the fuller error texts below.
            Map<String,Object> catchMaterialMap = getMaterialDataMap(materialmasterid);
            String materialmodelnum = (String)catchMaterialMap.get("modelnum");
            String materialnumber = (String)catchMaterialMap.get("number");
            if(Objects.nonNull(entryInfo.get("entryInfo"))){
                List<Map<String, Object>> entryInfoMapList = (List<Map<String, Object>>) entryInfo.get("entryInfo");
                if("true".equals(pagecachebfinvqty)) {
                    // Same no-stock case as the page variant, e.g. qty 10 and plusQty 10. When res
                    // is null, the message is appended once per affected row to the returned text
                    // instead of being set on the rows.
                    if(qty.compareTo(plusQty) == 0) {
                        String format = String.format(ResManager.loadKDString("批次倒冲物料%1$s（名称：%2$s；规格型号：%3$s），库存数量≤0。"
                            , "InvMatchingRuleOutHelperNew_12"
                            , "scmc-mm-mdc"
                            , new Object[0]), materialnumber,materialname ,materialmodelnum);

                        // Rows are found through masterIdMap, so all entries of that material are
                        // flagged together, not just the one the result came from.
                        if(masterIdMap.containsKey(materialmasterid)) {
                            List<Long> set = masterIdMap.get(materialmasterid);
                            logger.info("匹配规则出库--set--"+set);
                            for(Long rowId : set) {
                                deleteSet.add(rowId);
                                if(res == null) {
                                    sb.append(format);
                                }else {
                                    StockBackFlushUtils.setErr(entryMap.get(rowId.toString()),res,stockBFMap,format);
                                }
                            }
                        }
                        logger.info("匹配规则出库--pagecachebfinvqty--"+pagecachebfinvqty+"----"+format);
                    }else if(plusQty.compareTo(BigDecimal.ZERO) > 0) {
                        // A partial shortage only flags the first matched entry with "E" and needs
                        // a non-null res; with res null nothing is recorded for it.
                        if(res != null) {
                            //匹配结果只有一条
                            Map<String, Object> map = entryInfoMapList.get(0);
                            Object entryId = map.get("entryId");
                            deleteSet.add(entryId);
                            StockBackFlushUtils.setErr(entryMap.get(entryId.toString()),res,stockBFMap,"E");
                            logger.info("匹配规则出库--entryId--"+entryId+"----E--");
                        }
                    }
                }else{
                    //不获取库存
                    if(plusQty.compareTo(BigDecimal.ZERO) > 0) {
                        String format = String.format(ResManager.loadKDString("批次倒冲物料%1$s（名称：%2$s；规格型号：%3$s），需求数量%4$s，库存数量短缺%5$s。"
                                , "InvMatchingRuleOutHelperNew_13"
                                , "scmc-mm-mdc"
                                , new Object[0]), materialnumber,materialname, materialmodelnum, qty,plusQty);

                        //获取所有行数据 并抛出错误
                        if(masterIdMap.containsKey(materialmasterid)) {
                            List<Long> set = masterIdMap.get(materialmasterid);
                            //给数据打错误
                            logger.info("匹配规则出库--set222--"+set);
                            // When the matcher returned matched entries, each of those ids is
                            // deleted and reported; ids that are not among the bill's own entries
                            // get no error entry.
                            if(entryInfoMapList != null && entryInfoMapList.size() > 0) {
                                for(Map<String, Object> tmap : entryInfoMapList) {
                                    Object entryId = tmap.get("entryId");
                                    deleteSet.add(entryId);
                                    if(res == null) {
                                        sb.append(format);
                                    }else {
                                        if(entryMap.get(entryId.toString()) != null) {
                                            StockBackFlushUtils.setErr(entryMap.get(entryId.toString()),res,stockBFMap,format);
                                        }
                                    }
                                }
                            }else {
                                // With no matched entries, the only rows deleted are rows of the
                                // material whose own qty equals the result's demand and that were
                                // not fully matched elsewhere. E.g. rows with qty 10 and 4 against
                                // a demand of 10 lose only the first.
                                for(Long rowId : set) {
                                    DynamicObject entrydata = entryMap.get(rowId.toString());
                                    BigDecimal qty2 = entrydata.getBigDecimal("qty");
                                    if(qty.compareTo(qty2) == 0 && !successSet.contains(rowId)) {//判断当这操作数量等于原始数量 且数据错误时，删除该数据
                                        deleteSet.add(rowId);
                                        if(res == null) {
                                            sb.append(format);
                                        }else {
                                            StockBackFlushUtils.setErr(entryMap.get(rowId.toString()),res,stockBFMap,format);
                                        }
                                    }
                                }
                            }
                        }

                        logger.info("匹配规则出库--------plusQty--"+plusQty+"---"+format);
                    }
                }
            }
            deleteindex++;
		}


        logger.info("匹配规则出库--------deleteSet--"+deleteSet+"----successSet--"+successSet);

        //匹配成功的分录不删除
        deleteSet.removeAll(successSet);
        // Ids in successSet were just removed from deleteSet, so matched rows survive. Each
        // remaining result is written into the bill that entryAndPkidMap assigns to its source
        // entry id.
        for (int i = 0; i < entryInfoList.size(); i++) {
			Map<String, Object> entryInfo = entryInfoList.get(i);
            logger.info("匹配规则出库--------entryInfo-2222---"+entryInfo);
			//无匹配结果或出错的行跳过
            if (entryInfo.isEmpty() || (entryInfo.get("errMsg") != null && !"".equals(entryInfo.get("errMsg")))) {
				// Rows with no result or with a matcher error add nothing here; errored rows are
				// already in deleteSet.
				continue;
			}
            DynamicObject rowdata = clone.get(i);
            Long entryid = (Long) rowdata.getPkValue();
            Long pkId = entryAndPkidMap.get(entryid);
            logger.info("匹配规则出库--------entryid-2222---"+entryid+"--pkId--"+pkId);
            // A result whose source entry maps to no bill in tarDyMap is not used.
            DynamicObject resultData = tarDyMap.get(pkId);
            if(resultData != null){
                DynamicObjectCollection resultEntry = (DynamicObjectCollection) resultData.get("billentry");
                buildEntrysNew(rowdata,entryInfo, pagecachebfinvqty,deleteSet,resultEntry);
                // A bill that still holds rows has its warehouse, location and lot references
                // reloaded; a bill left with none is removed at once.
                if(resultEntry != null && resultEntry.size() > 0){
                    getWarehouse(resultEntry);
                    tarDyMap.put(pkId,resultData);
                }else{
                    tarDyMap.remove(pkId);
                }
            }
		}

        //移除待删除分录，分录为空的单据一并移除
        Set<Long> deleteIdSet = new HashSet<>(tarDyMap.size());
        // Ids of emptied bills are collected first and removed after the loop, because removing
        // from a standard map while iterating its entry set breaks the iteration.
        for(Map.Entry<Long, DynamicObject> tempMap : tarDyMap.entrySet()) {
            Long key = tempMap.getKey();
            DynamicObject todata = tempMap.getValue();
            DynamicObjectCollection resultEntry = todata.getDynamicObjectCollection("billentry");
            // This sweep also removes queued rows from bills that no result touched.
            resultEntry.removeIf(x -> deleteSet.contains(x.getPkValue()));
            if(resultEntry != null && resultEntry.size() > 0){
                continue;
            }
            deleteIdSet.add(key);
        }

        logger.info("匹配规则出库---start-----tarDyMap--"+tarDyMap.keySet());
        logger.info("匹配规则出库---start-----deleteIdSet--"+deleteIdSet);
        if(!deleteIdSet.isEmpty()) {
            for(Long delid : deleteIdSet) {
                tarDyMap.remove(delid);
            }
        }
        logger.info("匹配规则出库-----end---tarDyMap--"+tarDyMap.keySet());
		// The returned text is empty unless a matcher error occurred or messages were appended
		// because res was null.
		return sb.toString();

	}

    /**
     * Indexes entries by their primary key as text; if two entries share a key, the later one
     * wins.
     */
    private static Map<String,DynamicObject> getEntryMap(DynamicObjectCollection tbillEntrys) {
        Map<String,DynamicObject> entryMap = new HashMap<>(16);
        for (DynamicObject entry : tbillEntrys) {
            entryMap.put(entry.getPkValue().toString(), entry);
        }
        return entryMap;
    }
    /**
     * Groups entry ids under their material master id in collection order. Each entry needs a
     * material that has a master object.
     */
    private static Map<Long,List<Long>> getEntryMasterIDMap(DynamicObjectCollection tbillEntrys) {
        Map<Long,List<Long>> maseterIdMap = new HashMap<>(16);
        for (DynamicObject entry : tbillEntrys) {
            List<Long> entryIdList = new ArrayList<>(8);
            Long entryId = entry.getLong("id");
            DynamicObject masterid = entry.getDynamicObject("material.masterid");
            Long mId = masterid.getLong("id");
            if(maseterIdMap.containsKey(mId)) {
                entryIdList = maseterIdMap.get(mId);
            }
            entryIdList.add(entryId);
            maseterIdMap.put(mId,entryIdList);
        }
        return maseterIdMap;
    }


	/**
	 * Reloads warehouse, location and lot on each row so they carry the fields listed for each
	 * type.
	 */
	private static void getWarehouse(DynamicObjectCollection billEntry) {
        // 加载仓库、仓位、批次数据
        setDynamicObject(billEntry,"warehouse","bd_warehouse","status,enable,name,number,isopenlocation,entryentity,entryentity.location");
        setDynamicObject(billEntry,"location","bd_location","name,number");
        setDynamicObject(billEntry,"lot","bd_lot","number");
	}
	/**
	 * name is the entry field, number the entity to load, and query its field list. The method
	 * collects the distinct ids the rows reference, whether the field holds an object or a raw id,
	 * and loads them all with one id-in filter. It then writes each loaded object back onto its
	 * row; an id the load does not return leaves the field null.
	 */
	private static void setDynamicObject(DynamicObjectCollection billEntry, String name, String number, String query) {
		Map<Long, DynamicObject> wareHouse = new HashMap<>(billEntry.size());
		for (DynamicObject billEntryDym : billEntry) {
			// The map values stay null; only the key set is used, which removes duplicate ids.
			wareHouse.put(billEntryDym.get(name) instanceof DynamicObject ? ((Long)((DynamicObject) billEntryDym.get(name)).getPkValue()).longValue() : billEntryDym.getLong(name), null);
		}
		QFilter filter = new QFilter("id", "in", wareHouse.keySet());
		Map<Object, DynamicObject> loads = BusinessDataServiceHelper.loadFromCache(number, query, new QFilter[]{filter});
		for (DynamicObject billEntryDym : billEntry) {
			billEntryDym.set(name, loads.get(billEntryDym.get(name) instanceof DynamicObject ? ((Long)((DynamicObject) billEntryDym.get(name)).getPkValue()).longValue() : billEntryDym.getLong(name)));
		}
	}

	/**
	 * 将匹配到的库存信息回填到单据体分录
	 */
	private static void buildEntrys(
            DynamicObjectCollection billEntry,
            DynamicObject srcEntry,
            Map<String, Object> insertEntryInfo,
            String pagecachebfinvqty,
            Set<Object> deleteSet) {
		// 分录序号
		int seq = billEntry.size() + 1;
		// Each stock match becomes a new row numbered after the existing ones, e.g. two matches
		// added to a collection of five rows get seq 6 and 7.
		@SuppressWarnings("unchecked")
        List<Map<String, Object>> entryInfoList = (List<Map<String, Object>>) insertEntryInfo.get("entryInfo");
        logger.info("倒冲自动匹配规则出库结果:"+entryInfoList);
		int size = entryInfoList.size();
		for (int i = 0; i < size; i++) {
			Map<String, Object> entryInfo = entryInfoList.get(i);
			// 设置库存信息
			Long entryId = (Long) entryInfo.get("entryId");
			// A deleted match is skipped only when pagecachebfinvqty is not "true"; in that mode
			// it is still built.
			if(deleteSet.contains(entryId)) {
				if(!"true".equals(pagecachebfinvqty)) {
					continue;
				}
			}
			// Each match gets its own copy of the source row, attached to the source row's parent.
			// baseqty and qtyunit2nd are zeroed so old converted values are not kept.
			DynamicObject newEntry = (DynamicObject) OrmUtils.clone(srcEntry, false, true);
			newEntry.setParent(srcEntry.getParent());
			// 库存相关的字段需要清理------
			clearInvField(newEntry);
			newEntry.set("seq", seq);
			// 将匹配到的库存信息回填到单据体分录，
			for (Map.Entry<String, Object> m : entryInfo.entrySet()) {
				// Every matched field except the listed identity, material and unit keys is
				// copied, so those keep the source row's values. Where the row also has a property
				// with the same name plus the _id suffix, it gets the same value.
				String strs="entryId,invaccId,material,unit,baseunit";
				if(!Arrays.asList(strs.split(",")).contains(m.getKey())) {
					newEntry.set(m.getKey(), m.getValue());
					if(newEntry.containsProperty(m.getKey()+"_id")) {
						newEntry.set(m.getKey()+"_id", m.getValue());
					}
				}
			}
			//处理数量-辅助单位-基本单位
			setBaseAuxQty(newEntry);
			billEntry.add(newEntry);
			seq++;
		}
	}

	/**
	 * 将匹配到的库存信息回填到结果单据体分录
	 */
	private static void buildEntrysNew(
            DynamicObject srcEntry,
            Map<String, Object> insertEntryInfo,
            String pagecachebfinvqty,
            Set<Object> deleteSet,
            DynamicObjectCollection resultEntry) {
		// 分录序号
		int seq = resultEntry.size() + 1;
        // Merges matches into an existing target collection. A match whose entryId equals a row's
        // primary key updates that row in place; otherwise a new row is appended, numbered after
        // the rows already present.
        @SuppressWarnings("unchecked")
        List<Map<String, Object>> entryInfoList = (List<Map<String, Object>>) insertEntryInfo.get("entryInfo");
        logger.info("倒冲自动匹配规则出库结果:"+entryInfoList);
		int size = entryInfoList.size();
		//待删除的行，最后批量删除
        Set<Long> deleteRow = new HashSet<>(8);
        for (int i = 0; i < size; i++) {
			Map<String, Object> entryInfo = entryInfoList.get(i);
			// 设置库存信息
			Long entryId = (Long) entryInfo.get("entryId");
            logger.info("倒冲自动匹配规则出库结果:entryId"+entryId);
			// Outside the "true" mode, a deleted match is queued in deleteRow. Any existing row
			// with that id is removed after the loop, because the inner loop iterates resultEntry.
			if(deleteSet.contains(entryId)) {
				if(!"true".equals(pagecachebfinvqty)) {
                    deleteRow.add(entryId);
					continue;
				}
			}
			//loop 匹配是否有数据
            Boolean isadd = Boolean.TRUE;
            // Linear scan for a row with the same primary key; only the first such row is updated.
            for (DynamicObject row : resultEntry) {
                Long rowId = (Long)row.getPkValue();
                Object lotnumber = row.get("lotnumber");
                logger.info("倒冲自动匹配规则出库结果:entryId"+entryId+"---rowId---"+rowId+"--lotnumber"+lotnumber);
                if(!entryId.equals(rowId)) {
                    Object lotnumber2 = row.get("lotnumber");
                    logger.info("倒冲自动匹配规则出库结果:entryId"+entryId+"---rowId---"+rowId+"--lotnumber2"+lotnumber2);
                    continue;
                }
                //已有该分录，直接回填
                clearInvField(row);
                // 将匹配到的库存信息回填到单据体分录，
                for (Map.Entry<String, Object> m : entryInfo.entrySet()) {
                    String strs="entryId,invaccId,material,unit,baseunit";
                    if(!Arrays.asList(strs.split(",")).contains(m.getKey())) {
                        row.set(m.getKey(), m.getValue());
                        if(row.containsProperty(m.getKey()+"_id")) {
                            row.set(m.getKey()+"_id", m.getValue());
                        }
                    }
                }
                //处理数量-辅助单位-基本单位
                setBaseAuxQty(row);
                // Marking the match as handled stops a second row from being appended for it.
                isadd = Boolean.FALSE;
                break;
            }

			logger.info("倒冲自动匹配规则出库结果:isadd"+isadd+"---entryId---"+entryId);

			if(isadd) {
				
				DynamicObject newEntry = (DynamicObject) OrmUtils.clone(srcEntry, false, true);
				newEntry.setParent(srcEntry.getParent());
				// 库存相关的字段需要清理------
				clearInvField(newEntry);
				newEntry.set("seq", seq);
				// The new row carries the matched entryId in its id field instead of the source
				// row's id.
				newEntry.set("id", entryId);
				// 将匹配到的库存信息回填到单据体分录，
				for (Map.Entry<String, Object> m : entryInfo.entrySet()) {
					String strs="entryId,invaccId,material,unit,baseunit";
					if(!Arrays.asList(strs.split(",")).contains(m.getKey())) {
						newEntry.set(m.getKey(), m.getValue());
						if(newEntry.containsProperty(m.getKey()+"_id")) {
							newEntry.set(m.getKey()+"_id", m.getValue());
						}
					}
				}
				newEntry.setParent(srcEntry.getParent());
				//处理数量-辅助单位-基本单位
				setBaseAuxQty(newEntry);
				resultEntry.add(newEntry);
                seq++;
			}

		}
        logger.info("倒冲自动匹配规则出库结果:删除行："+deleteRow+"---seq--"+seq);
		// Queued rows are removed only after all matches are processed, never while resultEntry is
		// being scanned.
		if(!deleteRow.isEmpty() ) {
            resultEntry.removeIf(x -> deleteRow.contains(x.getPkValue()));
        }
	}

	/**
	 * 清空基本数量和辅助数量
	 * @param newEntry
	 */
	private static void clearInvField(DynamicObject newEntry) {
		// Zeroes the converted quantities, so a row that setBaseAuxQty cannot convert ends with
		// zeros rather than values copied from the source row.
		newEntry.set("baseqty", BigDecimal.ZERO);
		newEntry.set("qtyunit2nd", BigDecimal.ZERO);		
	}
	/**
	 * Recomputes baseqty from qty, then qtyunit2nd from baseqty, using the row's unit, base unit
	 * and the material master's auxiliary unit. It stops at the first missing input or null or
	 * zero rate and logs the row's seq. Later fields keep their prior values, which for cloned
	 * rows are the zeros from clearInvField.
	 */
	private static void setBaseAuxQty(DynamicObject newEntry) {
		//计算数量和基本数量
		int seq = newEntry.getInt("seq");
		DynamicObject materialInfo = newEntry.getDynamicObject("material");
		if(materialInfo == null) {
			logger.info(String.format("第%s行物料库存信息为空,无法计算基本数量和数量",seq));
			return ;
		}
		DynamicObject material = materialInfo.getDynamicObject("masterid");
		if(material == null) {
			logger.info(String.format("第%s行物料为空,无法计算基本数量和数量",seq));
			return ;
		}
		BigDecimal qty = newEntry.getBigDecimal("qty");
		DynamicObject unit = newEntry.getDynamicObject("unit");
		DynamicObject baseUnit = newEntry.getDynamicObject("baseunit");
		
		if(unit == null || baseUnit == null) {
			logger.info(String.format("第%s行计量单位或基本单位为空,无法计算基本数量和数量",seq));
			return ;
		}
		
		// The rate only gates the step; the quantity itself comes from getDesQtyConv.
		BigDecimal baseUnitRate = BillUnitAndQtytHelper.getUnitRateConv((Long) material.getPkValue(), (Long) unit.getPkValue(),(Long) baseUnit.getPkValue(), cacheMap);
		if(baseUnitRate == null || BigDecimal.ZERO.compareTo(baseUnitRate)==0) {
			logger.info(String.format("第%s行计量单位-基本单位换算率为空或者为0",seq));
			return;
		}
		BigDecimal baseQty = BillUnitAndQtytHelper.getDesQtyConv(material,unit, qty, baseUnit);
		newEntry.set("baseqty", baseQty);
		
		DynamicObject  auxptyUnit = material.getDynamicObject("auxptyunit");
		// With no auxiliary unit, or with baseqty zero, qtyunit2nd is not computed.
		if(auxptyUnit == null || BigDecimal.ZERO.compareTo(baseQty)==0) {
			logger.info(String.format("第%s行辅助单位为空或者基本数量为0",seq));
			return ;
		}
		
		BigDecimal unit2ndRate = BillUnitAndQtytHelper.getUnitRateConv((Long) material.getPkValue(), (Long) auxptyUnit.getPkValue(),(Long) baseUnit.getPkValue(),cacheMap);
		if(unit2ndRate == null || BigDecimal.ZERO.compareTo(unit2ndRate)==0) {
			logger.info(String.format("第%s行基本单位-辅助单位换算率为空或者为0",seq));
			return;
		}
		// The auxiliary quantity is derived from baseqty, not from qty.
		BigDecimal qtyUnit2nd = BillUnitAndQtytHelper.getDesQtyConv(material,baseUnit, baseQty, auxptyUnit);
		newEntry.set("qtyunit2nd", qtyUnit2nd);
	}
	
	/**
	 * Shared, synchronized string map passed to each getUnitRateConv call. Nothing here reads or
	 * clears it, so whatever the helper keeps there lasts for the life of the class.
	 */
	private static Map<String, String> cacheMap = Collections.synchronizedMap(new HashMap<>());

	 /**
     * @功能描述   获取物料modelnum使用和number使用
     * @param  materialmasterid 物料masterid
     * @return Map
     */
    public static Map<String,Object> getMaterialDataMap(Long materialmasterid) {
        // Returns the cached number and modelnum map for a master id, loading bd_material by that
        // id on a miss and caching the result. When nothing is cached and the id is not positive,
        // it returns null without loading.
        Map<String,Object> catchmaterialMap = materialMap.get(materialmasterid);
        if(catchmaterialMap == null && materialmasterid > 0) {
            //获取规格型号和编码
            QFilter mqf = new QFilter("id", "=", materialmasterid);
            // The master id is used directly as the bd_material id in the filter.
            DynamicObject bdmaterial = BusinessDataServiceHelper.loadSingleFromCache("bd_material", "id,number,modelnum", mqf.toArray());
            String modelnum = bdmaterial.getString("modelnum");
            String number = bdmaterial.getString("number");
            Map<String,Object> tempMap = new HashMap<>(8);
            tempMap.put("modelnum",modelnum);
            tempMap.put("number",number);
            materialMap.put(materialmasterid,tempMap);
            catchmaterialMap = tempMap;
        }
        logger.info("匹配规则出库获取物料--materialMap---"+materialMap+"----catchmaterialMap---"+catchmaterialMap);
        return catchmaterialMap;
    }
}
