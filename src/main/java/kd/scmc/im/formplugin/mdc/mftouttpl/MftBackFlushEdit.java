/*
 * Drives a backflush issuing grid for three form variants, told apart by entity name: outsourcing,
 * the prop_ process form, and ordinary production. The bfquery operation clears the billentry grid
 * and reads source bills chosen by the header sourcebill code. It turns them into positional row
 * lists. getBillEntry appends the quantity due, getStockBFInfo appends backflushed quantity, close
 * flag, outstanding quantity, ratio and status and then filters, and batchInsertEntry writes the
 * rows in keyStrs order. Generate and unbackflush open a progress form whose close callback shows
 * the backflush log and re-runs bfquery. A per-user flag in a distributed cache requires a fresh
 * query between generate runs.
 */
package kd.scmc.im.formplugin.mdc.mftouttpl;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.EventObject;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bd.sbd.enums.UnitConvertDirEnum;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.BillShowParameter;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.extplugin.PluginProxy;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.EntryGridBindDataEvent;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.scmc.im.business.helper.BillUnitAndQtytHelper;
import kd.scmc.im.business.helper.BillViewHelper;
import kd.scmc.im.common.mdc.utils.BackFlushCatchUtils;
import kd.scmc.im.common.mdc.utils.ManuFactureTraceUtils;
import kd.scmc.im.common.mdc.utils.OMStockBackFlushUtils;
import kd.scmc.im.common.mdc.utils.StockBackFlushUtils;
import kd.scmc.im.consts.BigDecimalConstants;
import kd.scmc.im.formplugin.mdc.mftouttpl.ext.IBackFlushFormProvideQueryMapper;
import kd.scmc.im.utils.BigDecimalUtils;

/**
 * 生产倒冲领料
 */
public class MftBackFlushEdit extends AbstractBillPlugIn
		implements ClickListener, BeforeF7SelectListener, HyperLinkClickListener, EntryGridBindDataListener {

	private static final Log logger = LogFactory.getLog(MftBackFlushEdit.class);

	/** 分布式缓存 */
	private DistributeSessionlessCache backflushquery = CacheFactory.getCommonCacheFactory()
			.getDistributeSessionlessCache("backflushedit");

	/** 缓存时限 */
	private static final int CACHE_TIMELONG = 7200;

	/**
	 * Column keys for the batch insert in batchInsertEntry. Each row array there is positional:
	 * its nth value lands in the nth key here. There are 43 keys, and invscheme is appended as a
	 * 44th column only on the outsourcing form. Adding, removing or reordering a key needs the
	 * same change in both row arrays. For example, backflushtime receives the same source business
	 * time as biztime, and nowbfqty receives the outstanding quantity floored at zero.
	 */
	private static final String[] keyStrs = { "orderno", "orderentryid", "transactiontypeid", "isbackflush",
			"productid", "sourcebillno", "billseq", "biztime", "backflushtime", "unitid", "productqty",
			"materialid", "stockentryid", "stockid", "sourcebillid", "sourcebillentryid", "sourcebillentry",
			"materielmasterid", "materialunitid", "supplyorgid", "warehouseid", "location", "qtytype",
			"supplymode", "supplierid", "canbfqty", "bfclose", "childauxpropertyid", "unissueqty", "actissueqty",
			"cansendqty", "actissuebfqty", "unbfqty", "nowbfqty", "bfratio", "bfflag", "entryconfiguredcode",
			"unit2nd", "qtyunit2nd", "entrytracknumber", "project", "batchno", "orgsc" };

	/**
	 * Toolbar items switched off by setButtonEnable(false) when generate or unbackflush starts.
	 * They are switched back on from the progressbarap close callback, so they stay disabled while
	 * the progress form is open.
	 */
	private static final String[] buttons = { "query", "generate", "baritemap2", "baritemap3", "bar_close" };

	/**
	 * Hooks the grid hyperlinks on order and source bill numbers, and the clicks on the two
	 * bill-number header fields that open list pickers. It also hooks the F7 filters for workshop
	 * and track number when those controls exist on the form, and the grid's data-bind event,
	 * which sets per-row editability page by page.
	 */
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);

		EntryGrid entryGrid = this.getView().getControl("billentry");
		entryGrid.addHyperClickListener(this);
		this.addClickListeners("sourcebillnomain");
		this.addClickListeners("orderbillno");

		BasedataEdit producedept = this.getView().getControl("producedept");
		if (producedept != null) {
			producedept.addBeforeF7SelectListener(this);
		}

		BasedataEdit tracknumber = this.getView().getControl("tracknumber");
		if (tracknumber != null) {
			tracknumber.addBeforeF7SelectListener(this);
		}

		entryGrid.addDataBindListener(this);
	}

	/**
	 * Runs when a page of grid rows is bound, and recomputes editability and default selection for
	 * just those rows. handleBillEntry relies on this for grids larger than one page, where it
	 * skips the whole-grid setNowBF call.
	 */
	@Override
	public void entryGridBindData(EntryGridBindDataEvent e) {

		this.getModel().beginInit();
		List<RowDataEntity> rows = e.getRows();
		setNowBFRows(rows);
		selectDefaultRows(rows);
		this.getModel().endInit();

	}

	/**
	 * 根据单据ID查询委外完工入库单的业务方向
	 * 
	 * @param inBillIds
	 *            单据ID集合
	 * @return 单据ID与是否正向入库的Map
	 */
	private Map<Long, Boolean> getInBillBizdirectionMap(Set<Long> inBillIds) {
		// Maps each outsourcing completion in-bill id that the query finds to its receipt
		// direction. Ids with no bill found are absent from the result, and viewproorder then
		// leaves those rows out.
		Map<Long, Boolean> inBillBizdirection = new HashMap<>(16);
		String algoKey = "query-ominbill";
		// 查询字段：单据ID；业务方向
		String selects = "id,invscheme.bizdirection";
		// 根据单据ID查询
		QFilter[] qFilters = { new QFilter("id", "in", inBillIds) };

		// The DataSet is closed by try-with-resources once the loop ends or fails.
		try (DataSet dataSet = QueryServiceHelper.queryDataSet(algoKey, "im_mdc_omcmplinbill", selects, qFilters,
				null)) {
			while (dataSet.hasNext()) {
				Row next = dataSet.next();
				// 单据ID
				Long id = next.getLong("id");
				String bizdirection = next.getString("invscheme.bizdirection");
				// Direction "1" marks a negative receipt and maps to FALSE; any other value, null
				// included, is treated as a positive receipt (TRUE).
				if ("1".equals(bizdirection)) {
					// 负向入库单
					inBillBizdirection.put(id, Boolean.FALSE);
				} else {
					// 正向入库单
					inBillBizdirection.put(id, Boolean.TRUE);
				}
			}
		}
		return inBillBizdirection;
	}

	/**
	 * 默认选中当前可倒冲 > 累计倒冲的物料行
	 * 
	 * @param rows
	 *            所有界面行集合数据
	 */
	private void selectDefaultRows(List<RowDataEntity> rows) {
		// Selects rows in the bound page whose production order entry has business status "A" and
		// whose quantity due still exceeds the backflushed quantity. For example, canbfqty 10
		// against actissuebfqty 4 is selected, while 10 against 10 is not. Rows without an order
		// entry are skipped.
		EntryGrid control = this.getView().getControl("billentry");
		List<Integer> select = new ArrayList<Integer>();
		for (RowDataEntity row : rows) {
			int i = row.getRowIndex();
			DynamicObject orderEntry = (DynamicObject) this.getModel().getValue("orderentryid", i);
			if (orderEntry == null) {
				continue;
			}
			String bizStatus = orderEntry.getString("bizstatus");
			BigDecimal actissueBFQty = (BigDecimal) this.getModel().getValue("actissuebfqty", i);
			BigDecimal canBFQty = (BigDecimal) this.getModel().getValue("canbfqty", i);

			if ("A".equals(bizStatus) && canBFQty.compareTo(actissueBFQty) > 0) {
				select.add(i);
			}
		}

		// The first selected index becomes the focused row; with no match the current selection is
		// left as it is.
		if (select.size() > 0) {
			int[] selectRows = new int[select.size()];
			for (int i = 0; i < select.size(); i++) {
				selectRows[i] = select.get(i);
			}

			control.selectRows(selectRows, selectRows[0]);
		}
	}

	/**
	 * 按行设置本次倒冲数量的可录性
	 * 
	 * @param rows
	 *            所有行的集合
	 */
	private void setNowBFRows(List<RowDataEntity> rows) {
		// Delegates to setNowBFnable for each bound row index.
		for (RowDataEntity row : rows) {
			int i = row.getRowIndex();
			setNowBFnable(i);
		}
	}

	@Override
	public void initialize() {
		super.initialize();
		EntryGrid entryGrid = this.getView().getControl("billentry");
		entryGrid.addDataBindListener(this);
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs e) {

		// Each operation key handled below is checked independently after the operation has run.
		FormOperate op = (FormOperate) e.getSource();
		IDataModel model = this.getModel();

		String entityTypeName = this.getModel().getDataEntityType().getName();

		// A missing production organisation stops the refresh before the grid is cleared, and a
		// failed operation result leaves the existing rows in place.
		if (StringUtils.equals("bfquery", op.getOperateKey())) {

			Object value = this.getModel().getValue("org");

			if (value == null) {
				this.getView().showTipNotification(
						ResManager.loadKDString("请录入生产组织。", "MftBackFlushEdit_8", "scmc-mm-mdc", new Object[0]));
				return;
			}
			OperationResult operationResult = e.getOperationResult();

			if (!operationResult.isSuccess()) {
				return;
			}

			// Old rows are deleted before insertBillEntry refills the grid, so a query that finds
			// nothing leaves an empty grid rather than stale rows.
			long start = System.currentTimeMillis();
			// 清空表体
			model.deleteEntryData("billentry");
			logger.info("生产倒冲平台清空单据体,，总耗时：" + (System.currentTimeMillis() - start));

			//查询组件清单数据录入
			long start1 = System.currentTimeMillis();
			insertBillEntry();
			logger.info("生产倒冲平台填充单据体,总耗时：" + (System.currentTimeMillis() - start1));
			// Batch-number editability is set after insertion because it reads the materials of
			// the rows just inserted.
			this.setBatchNoEnable();
			// Marks this user's query as fresh ("1") under key "query" plus user id in the
			// backflushedit cache. Generate proceeds only while this flag is "1" and then sets it
			// to "0", so each generate needs a new query first. No timeout is passed with this
			// put.
			Long currentUserId = UserServiceHelper.getCurrentUserId();
			backflushquery.put("query" + currentUserId, "1");

		}

		// The operation reports the backflush log id through the option variable backflushlog.
		// "0", which is also the default when the variable is missing, means there is no log.
		// Otherwise the log list opens filtered to that single id.
		if ("unbackflush".equals(op.getOperateKey())) {

			// 跳转倒冲日志表
			String bfLogId = op.getOption().getVariableValue("backflushlog", "0");
			if ("0".equals(bfLogId)) {
				return;
			}

			ArrayList<QFilter> qfilterList = new ArrayList<>();
			QFilter qfilter = new QFilter("id", "=", Long.parseLong(bfLogId));
			qfilterList.add(qfilter);
			ListShowParameter showParameter = ManuFactureTraceUtils
					.createShowParam("im_mdc_backflushlog", qfilterList);
			this.getView().showForm(showParameter);
		}

		// Opens the bills generated from the selected rows. Rows on the outsourcing form whose
		// source code is "A" are grouped by their completion in-bill id. Every other row
		// contributes its source entry id and component entry id to a general group.
		if ("viewproorder".equals(op.getOperateKey())) {

			EntryGrid entryGrid = this.getView().getControl("billentry");
			int[] selectRows = entryGrid.getSelectRows();
			Set<Long> sourceBillEntryidSet = new HashSet<>(16);
			Set<Long> stockEntryIdSet = new HashSet<>(16);

			Set<Long> sourcebillIds = new HashSet<>(16);

			for (int i = 0; i < selectRows.length; i++) {
				String sourcebill = (String) model.getValue("sourcebill", selectRows[i]);
				if ("im_mdc_ombackflushform".equals(entityTypeName) && "A".equals(sourcebill)) {
					Long sourcebillId = (Long) model.getValue("sourcebillid", selectRows[i]);
					sourcebillIds.add(sourcebillId);
				} else {
					sourceBillEntryidSet.add((Long) model.getValue("sourcebillentryid", selectRows[i]));
					stockEntryIdSet.add((Long) model.getValue("stockentryid", selectRows[i]));
				}
			}

			// On the outsourcing form the in-bill rows are split again by the direction of their
			// in-bill. Positive receipts lead to outsourcing outbound bills and negative receipts
			// to outsourcing return bills.
			Set<Long> wwrk_sourceBillEntryidSet = new HashSet<>(16);
			Set<Long> wwrk_stockEntryIdSet = new HashSet<>(16);

			Set<Long> wwtk_sourceBillEntryidSet = new HashSet<>(16);
			Set<Long> wwtk_stockEntryIdSet = new HashSet<>(16);

			if (!sourcebillIds.isEmpty()) {
				// 查询单据ID的业务方向Map
				Map<Long, Boolean> inBillBizdirectionMap = getInBillBizdirectionMap(sourcebillIds);
				for (int i = 0; i < selectRows.length; i++) {
					String sourcebill = (String) model.getValue("sourcebill", selectRows[i]);
					if ("im_mdc_ombackflushform".equals(entityTypeName) && "A".equals(sourcebill)) {
						Long sourcebillId = (Long) model.getValue("sourcebillid", selectRows[i]);
						// Map，业务方向是否为正向入库
						Boolean isrk = inBillBizdirectionMap.get(sourcebillId);

						// A row whose in-bill was not found by the direction query has no map
						// entry and joins neither group.
						if (isrk != null) {

							if (isrk) {
								wwrk_sourceBillEntryidSet.add((Long) model.getValue("sourcebillentryid", selectRows[i]));
								wwrk_stockEntryIdSet.add((Long) model.getValue("stockentryid", selectRows[i]));
							} else {
								wwtk_sourceBillEntryidSet.add((Long) model.getValue("sourcebillentryid", selectRows[i]));
								wwtk_stockEntryIdSet.add((Long) model.getValue("stockentryid", selectRows[i]));
							}
						}
					}
				}
			}

			// Becomes false as soon as any of the three lookups finds a bill. The "no issue or
			// return bill" tip appears only when all three find nothing.
			boolean isAllEmpty = true;

			// Matches bills with entries whose source entry id is in one list and whose main entry
			// id is in the other. The two IN lists are separate, so a source entry is not paired
			// with its own component entry.
			if (!sourceBillEntryidSet.isEmpty()) {
				// 工单输出明细
				QFilter filter = new QFilter("billentry.srcbillentryid", "in", sourceBillEntryidSet);
				// 组件清单
				filter.and(new QFilter("billentry.mainbillentryid", "in", stockEntryIdSet));

				// The queried entity defaults to the production issue bill. A header source code
				// "G" switches it to the return bill, and the outsourcing form switches it to the
				// outsourcing outbound bill; that check comes last, so it wins. The process form
				// queries these same entities and switches to its prop_ entity keys only when
				// opening the result.
				String entityKey = "im_mdc_mftproorder";
				// 退料入库查询退料单
				if ("G".equals(model.getValue("sourcebill"))) {
					entityKey = "im_mdc_mftreturnorder";
				}
				if ("im_mdc_ombackflushform".equals(entityTypeName)) {
					// 委外倒冲查询出库单
					entityKey = "im_mdc_omoutbill";
				}
				DynamicObjectCollection bills = QueryServiceHelper.query(entityKey, "id,billno",
						new QFilter[] { filter });
				// 使用Set集合暂存单据ID
				Set<Object> idList = new HashSet<>(bills.size());

				for (int i = 0; i < bills.size(); i++) {
					idList.add(bills.get(i).get("id"));
				}

				// Ids are gathered in a set, so a bill returned more than once counts once. No id
				// opens nothing, one id opens that bill's form, and several ids open a list
				// filtered to them.
				if (idList.size() == 0) {
				} else if (idList.size() == 1) {
					isAllEmpty = false;
					if ("im_mdc_propbackflushform".equals(entityTypeName)) {
						entityKey = "im_mdc_propproorder";
						if ("G".equals(model.getValue("sourcebill"))) {
							entityKey = "im_mdc_propmftreturnorder";
						}
					}
					BillShowParameter showParameter = ManuFactureTraceUtils
							.createBillShowParam(entityKey, bills.get(0).get("id"));
					this.getView().showForm(showParameter);
				} else {
					isAllEmpty = false;
					if ("im_mdc_propbackflushform".equals(entityTypeName)) {
						entityKey = "im_mdc_propproorder";
						if ("G".equals(model.getValue("sourcebill"))) {
							entityKey = "im_mdc_propmftreturnorder";
						}
					}
					ArrayList<QFilter> qfilterList = new ArrayList<>();
					QFilter qfilter = new QFilter("id", "in", idList);
					qfilterList.add(qfilter);
					ListShowParameter showParameter = ManuFactureTraceUtils
							.createShowParam(entityKey, qfilterList);
					this.getView().showForm(showParameter);
				}
			}

			// 正向入库
			if (!wwrk_sourceBillEntryidSet.isEmpty()) {
				// 工单输出明细
				QFilter filter = new QFilter("billentry.srcbillentryid", "in", wwrk_sourceBillEntryidSet);
				// 组件清单
				filter.and(new QFilter("billentry.mainbillentryid", "in", wwrk_stockEntryIdSet));

				// This group is filled only on the outsourcing form, where the queried entity
				// becomes the outsourcing outbound bill.
				String entityKey = "im_mdc_mftproorder";
				if ("im_mdc_ombackflushform".equals(entityTypeName)) {
					// 出库单
					entityKey = "im_mdc_omoutbill";
				}

				DynamicObjectCollection bills = QueryServiceHelper.query(entityKey, "id,billno",
						new QFilter[] { filter });
				// 使用Set集合暂存单据ID
				Set<Object> idList = new HashSet<>(bills.size());

				for (int i = 0; i < bills.size(); i++) {
					idList.add(bills.get(i).get("id"));
				}

				if (idList.size() == 0) {
				} else if (idList.size() == 1) {
					isAllEmpty = false;
					BillShowParameter showParameter = ManuFactureTraceUtils
							.createBillShowParam(entityKey, bills.get(0).get("id"));
					this.getView().showForm(showParameter);
				} else {
					isAllEmpty = false;
					ArrayList<QFilter> qfilterList = new ArrayList<>();
					QFilter qfilter = new QFilter("id", "in", idList);
					qfilterList.add(qfilter);
					ListShowParameter showParameter = ManuFactureTraceUtils
							.createShowParam(entityKey, qfilterList);
					this.getView().showForm(showParameter);
				}
			}

			// 负向入库
			if (!wwtk_sourceBillEntryidSet.isEmpty()) {
				// 工单输出明细
				QFilter filter = new QFilter("billentry.srcbillentryid", "in", wwtk_sourceBillEntryidSet);
				// 组件清单
				filter.and(new QFilter("billentry.mainbillentryid", "in", wwtk_stockEntryIdSet));

				// Filled only on the outsourcing form for negative receipts, where the queried
				// entity becomes the outsourcing return bill.
				String entityKey = "im_mdc_mftproorder";
				if ("im_mdc_ombackflushform".equals(entityTypeName)) {
					entityKey = "im_mdc_omreturnbill";
				}

				DynamicObjectCollection bills = QueryServiceHelper.query(entityKey, "id,billno",
						new QFilter[] { filter });
				// 使用Set集合暂存单据ID
				Set<Object> idList = new HashSet<>(bills.size());

				for (int i = 0; i < bills.size(); i++) {
					idList.add(bills.get(i).get("id"));
				}

				if (idList.size() == 0) {
				} else if (idList.size() == 1) {
					isAllEmpty = false;
					BillShowParameter showParameter = ManuFactureTraceUtils
							.createBillShowParam(entityKey, bills.get(0).get("id"));
					this.getView().showForm(showParameter);
				} else {
					isAllEmpty = false;
					ArrayList<QFilter> qfilterList = new ArrayList<>();
					QFilter qfilter = new QFilter("id", "in", idList);
					qfilterList.add(qfilter);
					ListShowParameter showParameter = ManuFactureTraceUtils
							.createShowParam(entityKey, qfilterList);
					this.getView().showForm(showParameter);
				}
			}

			if (isAllEmpty) {
				this.getView().showTipNotification(
						ResManager.loadKDString("没有倒冲领/退料单。", "MftBackFlushEdit_9", "scmc-mm-mdc", new Object[0]));
			}

		}

		// Selects every row index from 0 to n-1 with the first row focused; an empty grid is left
		// alone.
		if ("allselect".equals(op.getOperateKey())) {
			EntryGrid control = this.getView().getControl("billentry");
			int num = this.getModel().getEntryRowCount("billentry");
			if (num > 0) {
				int[] rows = new int[num];
				for (int i = 0; i < num; i++) {
					rows[i] = i;
				}
				control.selectRows(rows, 0);
			}
		}

		// Clears the grid's selection state when it has rows.
		if ("cancelselect".equals(op.getOperateKey())) {
			EntryGrid control = this.getView().getControl("billentry");
			int num = this.getModel().getEntryRowCount("billentry");
			if (num > 0) {
				control.clearEntryState();
			}
		}
	}

	/**
	 * 设置批号表体是否可录
	 */
	private void setBatchNoEnable() {
		// Batch number stays editable only on rows whose material master has lot management
		// enabled in its inventory info. A material with no inventory info record is disabled in
		// the same way as one with enablelot false.
		DynamicObjectCollection entrys = this.getModel().getEntryEntity("billentry");
		Map<Long, Boolean> materialidAndEnableLot = getMaterialidAndEnableLot(entrys);
		for (int i = 0; i < entrys.size(); i++) {
			Long materialid = entrys.get(i).getLong("materialid.masterid.id");
			if (materialidAndEnableLot.get(materialid) == null) {
				getView().setEnable(Boolean.FALSE, i, "batchno");
			} else if (materialidAndEnableLot.get(materialid)) {
				getView().setEnable(Boolean.TRUE, i, "batchno");
			} else {
				getView().setEnable(Boolean.FALSE, i, "batchno");
			}
		}
	}

	/**
	 * 返回物料和是否启用批号的map
	 */
	private Map<Long, Boolean> getMaterialidAndEnableLot(DynamicObjectCollection entrys) {
		// Collects the distinct material master ids of all rows and reads enablelot for them in a
		// single DataSet query rather than one lookup per row. Ids without an inventory info
		// record stay out of the map.
		Set<Long> materialids = Sets.newHashSetWithExpectedSize(entrys.size());
		Map<Long, Boolean> materialidAndEnableLot = Maps.newHashMapWithExpectedSize(entrys.size());
		for (DynamicObject entry : entrys) {
			materialids.add(entry.getLong("materialid.masterid.id"));
		}

		try (DataSet dataset = QueryServiceHelper.queryDataSet("getMaterialidAndEnableLot",
				"bd_materialinventoryinfo", "masterid,enablelot", new QFilter("masterid", "in", materialids).toArray(),
				null)) {
			for (Row row : dataset) {
				materialidAndEnableLot.put(row.getLong("masterid"), row.getBoolean("enablelot"));
			}
		}
		return materialidAndEnableLot;
	}

	/**
	 * 查询源单及组件清单数据录入单据体
	 */
	private void insertBillEntry() {
		// Chooses the source bills to read from the header source code. "E" reads every source
		// kind the current form supports and merges them, while A, B/H, C/I, D, F and G each read
		// one kind. The outsourcing form reads completion in-bills and outsourcing process
		// reports. The process form reads prop_ entities with production domain "E", and any other
		// form reads production entities with domain "A". A single-kind query that returns nothing
		// shows the no-data tip and stops.
		IDataModel model = this.getModel();
		String entityKey = model.getDataEntityType().getName();

		String sourcebill = (String) model.getValue("sourcebill");
		if ("E".equals(sourcebill)) {

			DynamicObjectCollection mftmanuinbills = null;
			DynamicObjectCollection mftreturnbills = null;
			DynamicObjectCollection mftorderreportbills = null;
			DynamicObjectCollection sfcprocessreportbills = null;
			DynamicObjectCollection sfcprotransferbills = null;
			DynamicObjectCollection sfcmanftechbills = null;

			// The outsourcing filter is built here rather than through getBFQFilter. Outsourcing
			// completion in-bills are filtered by entry request organisation, optional supplier
			// and billentry.manubill, instead of production organisation and main bill number.
			if ("im_mdc_ombackflushform".equals(entityKey)) {
				DynamicObject org = (DynamicObject) this.getModel().getValue("org");
				QFilter filter = new QFilter("billentry.entryreqorg", "=", org.getPkValue());
				filter.and(new QFilter("ischargeoffed", "=", false));
				filter.and(new QFilter("ischargeoff", "=", false));
				Object supplier = this.getModel().getValue("supplier");
				if (supplier instanceof DynamicObject) {
					DynamicObject supObj = (DynamicObject) supplier;
					filter.and(new QFilter("supplier", "=", supObj.getPkValue()));
				}

				String orderbillno = (String) this.getModel().getValue("orderbillno");
				String sourceBillnoMain = (String) this.getModel().getValue("sourcebillnomain");
				List<String> orderbillnos = this.getBillnoList(orderbillno);
				List<String> sourceBillnoMains = this.getBillnoList(sourceBillnoMain);
				DynamicObject productidmain = (DynamicObject) this.getModel().getValue("productidmain");
				Date startdate = (Date) this.getModel().getValue("biztimemain_startdate");
				Date enddate = (Date) this.getModel().getValue("biztimemain_enddate");

				filter.and(new QFilter("billstatus", "=", "C"));
				if (!orderbillnos.isEmpty()) {
					filter.and(new QFilter("billentry.manubill", "in", orderbillnos));
				}
				if (!sourceBillnoMains.isEmpty()) {
					filter.and(new QFilter("billno", "in", sourceBillnoMains));
				}

				// The date range runs from the start date up to one day after the end date, with
				// both bounds inclusive, and applies only when both dates are set.
				if (startdate != null && enddate != null) {
					filter.and(new QFilter("biztime", "<=", this.addTime(enddate, 1)));
					filter.and(new QFilter("biztime", ">=", startdate));
				}
				if (productidmain != null) {
					filter.and(new QFilter("billentry.materialmasterid", "=", productidmain.getPkValue()));
				}

				// 排除虚拟入库单
				filter.and(new QFilter("isvirtualbill", "=", Boolean.FALSE));

				QFilter[] omQfs = new QFilter[] { filter };
				// Aliases such as "billentry.manubill billentry.mainbillnumber" expose the
				// outsourcing fields under the names that production in-bill rows use. This lets
				// later steps read both kinds through the same billentry.* keys.
				// invscheme.bizdirection is kept for the direction checks in getStockBFInfo and
				// omBatchGetEntry.
				String rkSels = "id,billno,billentry.id,billentry.manubill billentry.mainbillnumber,billentry.manubillid billentry.mainbillid,billentry.manuentry billentry.mainbillentryseq,billentry.manuentryid billentry.mainbillentryid,"
						+ "billentry.baseqty,billentry.manuentryid,billentry.remainreturnbaseqty,billentry.returnbaseqty,billentry.materialmasterid,"
						+ "billentry.backflushstatus,billentry.seq,biztime,billentry.baseunit,invscheme,invscheme.bizdirection";
				mftmanuinbills = QueryServiceHelper.query("im_mdc_omcmplinbill", rkSels, omQfs);

				// Aliases give outsourcing process reports the sumentry.* names of an order
				// report: completqty becomes completbsqty, oprunit becomes baseunit and
				// manufactureentryid becomes mftentryid. As a result they are handled as source
				// "B" rows.
				String sels = "id,billno,sumentry.id,sumentry.manufacturenun,sumentry.manufacturerow,sumentry.manufactureentryid sumentry.mftentryid,"
						+ "sumentry.completqty sumentry.completbsqty,sumentry.seq,reportdate,sumentry.oprunit sumentry.baseunit";
				mftorderreportbills = QueryServiceHelper.query("om_processreport", sels,
						new QFilter[] { this.getBFQFilter("B") });
			}

			else if ("im_mdc_propbackflushform".equals(entityKey)) {
				// 领料入库
				QFilter bfqFilterA = this.getBFQFilter("A");
				// 生产退料入库
				QFilter bfqFilterG = this.getBFQFilter("G");
				// Process-form in-bills are limited to production domain "E" and to entries whose
				// main bill is a prop_mftorder. Returns are limited to domain "E" only.
				bfqFilterA.and(new QFilter("productiondomain", "=", "E"));
				bfqFilterA.and(new QFilter("billentry.mainbillentity", "=", "prop_mftorder"));
				bfqFilterG.and(new QFilter("productiondomain", "=", "E"));
				// 领料入库单
				mftmanuinbills = QueryServiceHelper.query("im_mdc_mftmanuinbill",
						StockBackFlushUtils.getMftInBillSelects(), new QFilter[] { bfqFilterA });
				// 生产退料入库单
				mftreturnbills = QueryServiceHelper.query("im_mdc_mftreturnbill",
						StockBackFlushUtils.getMftInBillSelects(), new QFilter[] { bfqFilterG });
				// 工单汇报单
				mftorderreportbills = QueryServiceHelper.query("prop_mftorderreport",
						StockBackFlushUtils.getMftOrderReportSelects(), new QFilter[] { this.getBFQFilter("H") });
				// 工序汇报单
				sfcprocessreportbills = QueryServiceHelper.query("prop_processreportbill",
						StockBackFlushUtils.getSfcReportSelects(), new QFilter[] { this.getBFQFilter("C") });
			} else {
				// 领料入库
				QFilter bfqFilterA = this.getBFQFilter("A");
				// 生产退料入库
				QFilter bfqFilterG = this.getBFQFilter("G");

				bfqFilterA.and(new QFilter("productiondomain", "=", "A"));
				bfqFilterA.and(new QFilter("billentry.mainbillentity", "=", "pom_mftorder"));

				bfqFilterG.and(new QFilter("productiondomain", "=", "A"));

				// 领料入库单
				mftmanuinbills = QueryServiceHelper.query("im_mdc_mftmanuinbill",
						StockBackFlushUtils.getMftInBillSelects(), new QFilter[] { bfqFilterA });
				// 生产退料入库单
				mftreturnbills = QueryServiceHelper.query("im_mdc_mftreturnbill",
						StockBackFlushUtils.getMftInBillSelects(), new QFilter[] { bfqFilterG });
				// 工单汇报单
				mftorderreportbills = QueryServiceHelper.query("pom_mftorderreport",
						StockBackFlushUtils.getMftOrderReportSelects(), new QFilter[] { this.getBFQFilter("B") });
				// 工序汇报
				sfcprocessreportbills = QueryServiceHelper.query("sfc_processreportbill",
						StockBackFlushUtils.getSfcReportSelects(), new QFilter[] { this.getBFQFilter("C") });
				// 工序转移单
				sfcprotransferbills = QueryServiceHelper.query("sfc_protransferbill",
						StockBackFlushUtils.getSfcProtransSelects(), new QFilter[] { this.getBFQFilter("D") });
				// 工序计划
				sfcmanftechbills = QueryServiceHelper.query("sfc_manftech",
						StockBackFlushUtils.getSfcManftechSelects(), new QFilter[] { this.getBFQFilter("F") });
			}

			// Rows are built only if at least one source kind returned data; otherwise the no-data
			// tip is shown. In-bill and order-report rows are built even when their own collection
			// is empty, while the other kinds are skipped when empty.
			if ((mftmanuinbills != null && !mftmanuinbills.isEmpty())
					|| (mftorderreportbills != null && !mftorderreportbills.isEmpty())
					|| (sfcprocessreportbills != null && !sfcprocessreportbills.isEmpty())
					|| (sfcmanftechbills != null && !sfcmanftechbills.isEmpty())
					|| (sfcprotransferbills != null && !sfcprotransferbills.isEmpty())
					|| (mftreturnbills != null && !mftreturnbills.isEmpty())) {
				List<List<Object>> gridList = this.getBillEntry(mftmanuinbills, "A");

				// The process form labels its order and process reports "H" and "I", which later
				// lookups such as hyperLinkClick and batchGetEntry switch on.
				String reportsourceB = "B";
				String reportsourceC = "C";
				if ("im_mdc_propbackflushform".equals(entityKey)) {
					reportsourceB = "H";
					reportsourceC = "I";
				}
				List<List<Object>> gridListB = this.getBillEntry(mftorderreportbills, reportsourceB);
				if (sfcprocessreportbills != null && !sfcprocessreportbills.isEmpty()) {
					List<List<Object>> gridListB2 = this.getBillEntry(sfcprocessreportbills, reportsourceC);
					gridList.addAll(gridListB2);
				}
				if (sfcprotransferbills != null && !sfcprotransferbills.isEmpty()) {
					List<List<Object>> gridListB2 = this.getBillEntry(sfcprotransferbills, "D");
					gridList.addAll(gridListB2);
				}
				if (sfcmanftechbills != null && !sfcmanftechbills.isEmpty()) {
					List<List<Object>> gridListB2 = this.getBillEntry(sfcmanftechbills, "F");
					gridList.addAll(gridListB2);
				}
				if (mftreturnbills != null && !mftreturnbills.isEmpty()) {
					List<List<Object>> gridListB2 = this.getBillEntry(mftreturnbills, "G");
					gridList.addAll(gridListB2);
				}

				// Rows are merged in the order A, C/I, D, F, G, with B/H last. Since
				// getStockBFInfo keeps rows in input order up to querynum, order-report rows are
				// the first to be cut off.
				gridList.addAll(gridListB);

				this.handleBillEntry(gridList);

			} else {
				this.getView().showTipNotification(
						ResManager.loadKDString("没有查找到对应的数据。", "MftBackFlushEdit_0", "scmc-mm-mdc", new Object[0]));
			}
		} else if ("A".equals(sourcebill)) {
			DynamicObjectCollection bills = null;
			// 领料入库
			if ("im_mdc_ombackflushform".equals(entityKey)) {
				DynamicObject org = (DynamicObject) this.getModel().getValue("org");
				QFilter filter = new QFilter("billentry.entryreqorg", "=", org.getPkValue());
				filter.and(new QFilter("ischargeoffed", "=", false));
				filter.and(new QFilter("ischargeoff", "=", false));
				Object supplier = this.getModel().getValue("supplier");
				if (supplier instanceof DynamicObject) {
					DynamicObject supObj = (DynamicObject) supplier;
					filter.and(new QFilter("supplier", "=", supObj.getPkValue()));
				}

				String orderbillno = (String) this.getModel().getValue("orderbillno");
				String sourceBillnoMain = (String) this.getModel().getValue("sourcebillnomain");
				List<String> orderbillnos = this.getBillnoList(orderbillno);
				List<String> sourceBillnoMains = this.getBillnoList(sourceBillnoMain);
				DynamicObject productidmain = (DynamicObject) this.getModel().getValue("productidmain");
				Date startdate = (Date) this.getModel().getValue("biztimemain_startdate");
				Date enddate = (Date) this.getModel().getValue("biztimemain_enddate");

				filter.and(new QFilter("billstatus", "=", "C"));
				if (!orderbillnos.isEmpty()) {
					filter.and(new QFilter("billentry.manubill", "in", orderbillnos));
				}
				if (!sourceBillnoMains.isEmpty()) {
					filter.and(new QFilter("billno", "in", sourceBillnoMains));
				}

				if (startdate != null && enddate != null) {
					filter.and(new QFilter("biztime", "<=", this.addTime(enddate, 1)));
					filter.and(new QFilter("biztime", ">=", startdate));
				}
				if (productidmain != null) {
					filter.and(new QFilter("billentry.materialmasterid", "=", productidmain.getPkValue()));
				}

				QFilter[] omQfs = new QFilter[] { filter };
				String rkSels = "id,billno,billentry.id,billentry.manubill billentry.mainbillnumber,billentry.manubillid billentry.mainbillid,billentry.manuentry billentry.mainbillentryseq,billentry.manuentryid billentry.mainbillentryid,"
						+ "billentry.baseqty,billentry.manuentryid,billentry.remainreturnbaseqty,billentry.returnbaseqty,billentry.materialmasterid,"
						+ "billentry.backflushstatus,billentry.seq,biztime,billentry.baseunit,invscheme,invscheme.bizdirection";
				bills = QueryServiceHelper.query("im_mdc_omcmplinbill", rkSels, omQfs);
			}

			else if ("im_mdc_propbackflushform".equals(entityKey)) {
				QFilter sourcebillqf = this.getBFQFilter(sourcebill);
				sourcebillqf.and(new QFilter("productiondomain", "=", "E"));
				sourcebillqf.and(new QFilter("billentry.mainbillentity", "=", "prop_mftorder"));
				bills = QueryServiceHelper.query("im_mdc_mftmanuinbill", StockBackFlushUtils.getMftInBillSelects(),
						new QFilter[] { sourcebillqf });
			} else {
				QFilter sourcebillqf = this.getBFQFilter(sourcebill);
				sourcebillqf.and(new QFilter("productiondomain", "=", "A"));
				sourcebillqf.and(new QFilter("billentry.mainbillentity", "=", "pom_mftorder"));
				bills = QueryServiceHelper.query("im_mdc_mftmanuinbill", StockBackFlushUtils.getMftInBillSelects(),
						new QFilter[] { sourcebillqf });
			}

			if (bills == null || bills.isEmpty()) {
				this.getView().showTipNotification(
						ResManager.loadKDString("没有查找到对应的数据。", "MftBackFlushEdit_0", "scmc-mm-mdc", new Object[0]));
				return;
			}
			List<List<Object>> billEntry = this.getBillEntry(bills, sourcebill);
			this.handleBillEntry(billEntry);
		} else if ("B".equals(sourcebill) || "H".equals(sourcebill)) {
			DynamicObjectCollection bills = null;
			// The outsourcing form has no order-report query for B/H, so bills stays null and the
			// no-data tip is shown.
			if ("im_mdc_ombackflushform".equals(entityKey)) {
				// 委外采用的为工单完工汇报
			} else if ("im_mdc_propbackflushform".equals(entityKey)) {
				QFilter sourcebillqf = this.getBFQFilter(sourcebill);
				bills = QueryServiceHelper.query("prop_mftorderreport", StockBackFlushUtils.getMftOrderReportSelects(),
						new QFilter[] { sourcebillqf });
			} else {
				QFilter sourcebillqf = this.getBFQFilter(sourcebill);
				bills = QueryServiceHelper.query("pom_mftorderreport", StockBackFlushUtils.getMftOrderReportSelects(),
						new QFilter[] { sourcebillqf });
			}
			if (bills == null || bills.isEmpty()) {
				this.getView().showTipNotification(
						ResManager.loadKDString("没有查找到对应的数据。", "MftBackFlushEdit_0", "scmc-mm-mdc", new Object[0]));
				return;
			}
			List<List<Object>> billEntry = this.getBillEntry(bills, sourcebill);
			this.handleBillEntry(billEntry);
		} else if ("C".equals(sourcebill) || "I".equals(sourcebill)) {
			DynamicObjectCollection bills = null;
			// On the outsourcing form a process-report request reads outsourcing process reports
			// with the "B" filter. The rows are relabelled "B", matching the all-sources branch.
			if ("im_mdc_ombackflushform".equals(entityKey)) {

				String sels = "id,billno,sumentry.id,sumentry.manufacturenun,sumentry.manufacturerow,sumentry.manufactureentryid sumentry.mftentryid,"
						+ "sumentry.completqty sumentry.completbsqty,sumentry.seq,reportdate,sumentry.oprunit sumentry.baseunit";
				bills = QueryServiceHelper.query("om_processreport", sels, new QFilter[] { this.getBFQFilter("B") });
				sourcebill = "B";
			} else if ("im_mdc_propbackflushform".equals(entityKey)) {
				QFilter sourcebillqf = this.getBFQFilter(sourcebill);
				bills = QueryServiceHelper.query("prop_processreportbill", StockBackFlushUtils.getSfcReportSelects(),
						new QFilter[] { sourcebillqf });
			} else {
				QFilter sourcebillqf = this.getBFQFilter("C");
				bills = QueryServiceHelper.query("sfc_processreportbill", StockBackFlushUtils.getSfcReportSelects(),
						new QFilter[] { sourcebillqf });
			}
			if (bills == null || bills.isEmpty()) {
				this.getView().showTipNotification(
						ResManager.loadKDString("没有查找到对应的数据。", "MftBackFlushEdit_0", "scmc-mm-mdc", new Object[0]));
				return;
			}
			List<List<Object>> billEntry = this.getBillEntry(bills, sourcebill);
			this.handleBillEntry(billEntry);
		} else if ("D".equals(sourcebill)) {
			DynamicObjectCollection bills = null;
			if ("im_mdc_ombackflushform".equals(entityKey)) {
				// 委外采用的为工单完工汇报
			} else {
				bills = QueryServiceHelper.query("sfc_protransferbill", StockBackFlushUtils.getSfcProtransSelects(),
						new QFilter[] { this.getBFQFilter("D") });
			}
			if (bills == null || bills.isEmpty()) {
				this.getView().showTipNotification(
						ResManager.loadKDString("没有查找到对应的数据。", "MftBackFlushEdit_0", "scmc-mm-mdc", new Object[0]));
				return;
			}
			List<List<Object>> billEntry = this.getBillEntry(bills, sourcebill);
			this.handleBillEntry(billEntry);
		} else if ("F".equals(sourcebill)) {
			DynamicObjectCollection bills = null;
			if ("im_mdc_ombackflushform".equals(entityKey)) {
				// 委外采用的为工单完工汇报
			} else {
				bills = QueryServiceHelper.query("sfc_manftech", StockBackFlushUtils.getSfcManftechSelects(),
						new QFilter[] { this.getBFQFilter("F") });
			}
			if (bills == null || bills.isEmpty()) {
				this.getView().showTipNotification(
						ResManager.loadKDString("没有查找到对应的数据。", "MftBackFlushEdit_0", "scmc-mm-mdc", new Object[0]));
				return;
			}
			List<List<Object>> billEntry = this.getBillEntry(bills, sourcebill);
			this.handleBillEntry(billEntry);
		} else if ("G".equals(sourcebill)) {
			DynamicObjectCollection bills = null;

			// Production returns use the getBFQFilter "G" conditions plus production domain "E" on
			// the process form and "A" on every other form, including the outsourcing form.
			QFilter sourcebillqf = this.getBFQFilter(sourcebill);
			String productiondomain = "A";
			if ("im_mdc_propbackflushform".equals(entityKey)) {
				productiondomain = "E";
			}
			sourcebillqf.and(new QFilter("productiondomain", "=", productiondomain));

			bills = QueryServiceHelper.query("im_mdc_mftreturnbill", StockBackFlushUtils.getMftInBillSelects(),
					new QFilter[] { sourcebillqf });

			if (bills == null || bills.isEmpty()) {
				this.getView().showTipNotification(
						ResManager.loadKDString("没有查找到对应的数据。", "MftBackFlushEdit_0", "scmc-mm-mdc", new Object[0]));
				return;
			}
			List<List<Object>> billEntry = this.getBillEntry(bills, sourcebill);
			this.handleBillEntry(billEntry);
		}
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs e) {
		super.beforeDoOperation(e);

		// The selection is read once here and reused by every branch below. Operations that act on
		// grid rows are cancelled with a tip when no row is selected.
		EntryGrid entryGrid = this.getView().getControl("billentry");
		int[] selectRows = entryGrid.getSelectRows();
		FormOperate op = (FormOperate) e.getSource();

		String operateKey = op.getOperateKey();

		if ("generate".equals(operateKey) || "unbackflush".equals(operateKey) || "viewproorder".equals(operateKey)
				|| "bfclose".equals(operateKey) || "bfunclose".equals(operateKey) || "scmcinvquery".equals(operateKey)) {

			if (selectRows.length == 0) {
				this.getView().showTipNotification(
						ResManager.loadKDString("请选择要执行的数据。", "MftBackFlushEdit_3", "scmc-mm-mdc", new Object[0]));
				e.setCancel(true);
				return;
			}
		}

		// Needs at least one selected row that is neither closed nor fully backflushed, that is
		// with status A or B. The loop stops at the first such row, so other selected rows are not
		// checked here.
		if ("generate".equals(op.getOperateKey())) {
			Boolean isPassed = false;
			for (int i = 0; i < selectRows.length; i++) {
				String bfflag = (String) this.getModel().getValue("bfflag", selectRows[i]);
				boolean bfCloseEntry = (boolean) this.getModel().getValue("bfclose", selectRows[i]);
				// 未倒冲(A)或部分倒冲(B)且未倒冲关闭的行允许倒冲
				if (!bfCloseEntry &&( "A".equals(bfflag) || "B".equals(bfflag))) {
					isPassed = true;
					break;
				}
			}
			if (!isPassed) {
				this.getView().showTipNotification(ResManager.loadKDString("当前所选数据行都已倒冲完成或倒冲关闭。",
						"MftBackFlushEdit_4", "scmc-mm-mdc", new Object[0]));
				e.setCancel(true);
				return;
			}

			// The selected row entities go into the batch cache map used both for the conflict
			// check and for catchBackFlush.
			List<DynamicObject> selectDym = new ArrayList<>(selectRows.length);
			for (int i = 0; i < selectRows.length; i++) {
				selectDym.add(this.getModel().getEntryRowEntity("billentry", selectRows[i]));
			}

			Map<String, DynamicObject> addBatchCache = BackFlushCatchUtils.addBatchCache(selectDym);
			StringBuilder sb = new StringBuilder();
			Boolean checkBatchCacheExit = BackFlushCatchUtils.checkBatchCacheExit(addBatchCache, sb);
			// When checkBatchCacheExit returns true, the text it appended to sb is logged and
			// shown, cut to 1000 characters plus "...". The operation is then cancelled.
			if (checkBatchCacheExit) {
				String error = sb.toString();
				logger.info("分布式锁等待。" + error);

				String msg = ResManager.loadKDString("重新查询或者刷新后再操作。", "MftBackFlushEdit_19", "scmc-mm-mdc",
						new Object[0]);
				if (error.length() > 1000) {
					error = error.substring(0, 1000) + "...";
				}
				this.getView().showTipNotification(msg + "\n\r" + error);

				e.setCancel(true);
				return;
			}

			// Second guard: when this user's query flag exists and is not "1", the grid must be
			// re-queried first. Otherwise the flag is set to "0" here, and only a later bfquery
			// sets it back. A missing key lets generate continue without this check.
			Long currentUserId = UserServiceHelper.getCurrentUserId();
			String cathckey = "query" + currentUserId;
			if (backflushquery != null && backflushquery.contains(cathckey)) {
				String queryvalue = (String) backflushquery.get(cathckey);
				if (!"1".equals(queryvalue)) {
					this.getView().showTipNotification(ResManager.loadKDString("重新查询或者刷新后再操作。",
							"MftBackFlushEdit_19", "scmc-mm-mdc", new Object[0]));
					e.setCancel(true);
					return;
				}
				backflushquery.put(cathckey, "0");
			}

			// catchBackFlush runs only after both guards pass, using the same map that was checked
			// above.
			BackFlushCatchUtils.catchBackFlush(addBatchCache);

			// The page id travels to the operation through the opProgressCache option variable
			// before the progress form opens.
			op.getOption().setVariableValue("opProgressCache", this.getView().getPageId());
			start(op.getOperateKey());
		}

		if ("unbackflush".equals(op.getOperateKey())) {
			start(op.getOperateKey());
		}

		if ("bfclose".equals(op.getOperateKey()) || "bfunclose".equals(op.getOperateKey())) {
			bfClose(selectRows, e);
		}
		
		
		// Buttons stay disabled until closedCallBack handles the progressbarap return.
		if ("generate".equals(op.getOperateKey()) || "unbackflush".equals(op.getOperateKey())) {
			this.setButtonEnable(Boolean.FALSE);
		}
	}

	/**
	 * For bfunclose the flag is true, so only rows that are currently closed are processed; for
	 * bfclose it is false, so only open rows are processed. For example, unclosing a selection of
	 * one closed and one open row changes only the first. When no row qualifies, a tip is shown
	 * and the operation is cancelled. Otherwise the rows are switched in doClose while the
	 * operation itself is still pending.
	 */
	private void bfClose(int[] selectRows, BeforeDoOperationEventArgs e) {
		FormOperate op = (FormOperate) e.getSource();
		String operateKey = op.getOperateKey();
		boolean bfclose = false;

		String msg = ResManager.loadKDString("所选数据无需取消关闭操作。", "MftBackFlushEdit_5", "scmc-mm-mdc", new Object[0]);

		// bfunclose
		if ("bfunclose".equals(operateKey)) {
			bfclose = true;
			msg = ResManager.loadKDString("所选数据无需取消关闭操作。", "MftBackFlushEdit_5", "scmc-mm-mdc", new Object[0]);
		} else if ("bfclose".equals(operateKey)) {
			bfclose = false;
			msg = ResManager.loadKDString("所选数据无需倒冲关闭操作。", "MftBackFlushEdit_6", "scmc-mm-mdc", new Object[0]);
		}

		List<Integer> rows = new ArrayList<Integer>();
		for (int rowIndex : selectRows) {
			boolean bfCloseEntry = (boolean) this.getModel().getValue("bfclose", rowIndex);
			if (bfclose == bfCloseEntry) {
				rows.add(rowIndex);
			}
		}

		if (rows.isEmpty()) {
			this.getView().showTipNotification(
					ResManager.loadKDString(msg, "MftBackFlushEdit_8", "MftBackFlushEdit_7", new Object[0]));
			e.setCancel(true);
			return;
		}
		doClose(rows, bfclose);
	}

	/**
	 * Writes the opposite of bfclose to each row and recomputes that row's editability. It also
	 * collects the row key "source code,source entry id,component entry id", the same format
	 * getStockBFInfo builds. The keys go to the outsourcing or production updateStockBFInfo.
	 */
	private void doClose(List<Integer> rows, boolean bfclose) {
		List<String> unExistEntryIds = new ArrayList<String>(rows.size());
		for (Integer row : rows) {
			this.getModel().setValue("bfclose", !bfclose, row);
			String sourcebillentry = this.getModel().getValue("sourcebillentry", row).toString();
			String sourcebillentryid = this.getModel().getValue("sourcebillentryid", row).toString();
			String stockentryid = this.getModel().getValue("stockentryid", row).toString();
			unExistEntryIds.add(sourcebillentry + "," + sourcebillentryid + "," + stockentryid);
			this.setNowBFnable(row);
		}
		// Closing sends flag "A" and unclosing sends "B".
		String flag = "A";
		if (bfclose) {
			flag = "B";
		}

		String name = this.getModel().getDataEntityType().getName();

		if ("im_mdc_ombackflushform".equals(name)) {
			OMStockBackFlushUtils.updateStockBFInfo(unExistEntryIds, flag);
		} else {
			StockBackFlushUtils.updateStockBFInfo(unExistEntryIds, flag);
		}
	}

	/**
	 * When another bill opens this form with the bfBillnosList and productionOrg custom
	 * parameters, the header is filled from them and bfquery runs at once. billType picks the
	 * source code: the production return bill gives "G", the production or outsourcing in-bill
	 * gives "A", and anything else gives "E". Without those parameters, only the bill-number
	 * field's editability is set.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		// 其他单据推式打开
		List<String> bfBillnosList = (List<String>) this.getView().getFormShowParameter()
				.getCustomParam("bfBillnosList");
		Object productionOrg = this.getView().getFormShowParameter().getCustomParam("productionOrg");
		String billType = (String) this.getView().getFormShowParameter().getCustomParam("billType");

		String sourceBill = "E";
		if (StringUtils.equals("im_mdc_mftreturnbill", billType)) {
			sourceBill = "G";
		} else if (StringUtils.equals("im_mdc_mftmanuinbill", billType)
				|| StringUtils.equals("im_mdc_omcmplinbill", billType)) {
			sourceBill = "A";
		}

		if (bfBillnosList != null && productionOrg != null) {
			StringBuilder sb = new StringBuilder();
			// Bill numbers are joined with ";" and the last separator is dropped. For example,
			// ["RK01","RK02"] becomes "RK01;RK02", the format that getBillnoList splits again.
			for (String bfBillnos : bfBillnosList) {
				sb.append(bfBillnos).append(";");
			}

			this.getModel().setValue("backflushflag", "E");
			// sourcebill is written before sourcebillnomain. If its change handler runs
			// setSourceBillEnable and clears the bill-number field, the numbers written next are
			// kept.
			this.getModel().setValue("sourcebill", sourceBill);
			this.getModel().setValue("sourcebillnomain", sb.substring(0, sb.length() - 1));
			this.getModel().setValue("org", productionOrg);
			this.getModel().setValue("closeorder", true);
			this.getView().setEnable(false, "sourcebillnomain");
			this.getView().invokeOperation("bfquery");
		} else {
			this.setSourceBillEnable();
		}
	}

	/**
	 * With source code "E" (all sources) no bill numbers can be picked, so the field is disabled;
	 * for any single kind it is editable. The field is cleared in both cases, so numbers picked
	 * for one kind do not carry over to another.
	 */
	private void setSourceBillEnable() {
		if ("E".equals((String) this.getModel().getValue("sourcebill"))) {
			this.getView().setEnable(false, "sourcebillnomain");
		} else {
			this.getView().setEnable(true, "sourcebillnomain");
		}
		this.getModel().setValue("sourcebillnomain", "");
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		// Field edits on this query form are not kept as unsaved changes; together with
		// beforeClosed this keeps closing free of a change prompt.
		this.getView().getModel().setDataChanged(false);
		String key = e.getProperty().getName();

		if ("sourcebill".equals(key)) {
			this.setSourceBillEnable();
		} else if ("nowbfqty".equals(key)) {
			// 1.本次倒冲数量录入自动转换辅数量
			int rowIndex = e.getChangeSet()[0].getRowIndex();
			BigDecimal newValue = (BigDecimal) e.getChangeSet()[0].getNewValue();
			DynamicObject baseUnit = (DynamicObject) this.getModel().getValue("materialunitid", rowIndex);


			// Base-to-secondary conversion applies only when the material's conversion direction
			// is UINV_U2ND or UINVANDU2ND and the row has a secondary unit.
			DynamicObject material = (DynamicObject) this.getModel().getValue("materielmasterid", rowIndex);
			String unitConvertDir = material.getString("unitconvertdir");
			Boolean isConvert = UnitConvertDirEnum.UINV_U2ND.getValue().equals(unitConvertDir)
					|| UnitConvertDirEnum.UINVANDU2ND.getValue().equals(unitConvertDir);

			
			DynamicObject auxptyUnit = (DynamicObject) this.getModel().getValue("unit2nd", rowIndex);
			// 不允许转换或辅单位不存在
			if (!isConvert || null == auxptyUnit) {
				return;
			}

			// A zero base quantity sets the secondary quantity to zero without calling the
			// converter.
			if (BigDecimal.ZERO.compareTo(newValue) == 0) {
				this.getModel().beginInit();
				this.getModel().setValue("qtyunit2nd", BigDecimal.ZERO, rowIndex);
				this.getModel().endInit();
				return;
			}

			// 辅单位
			BigDecimal qtyUnit2nd = BillUnitAndQtytHelper.getDesQtyConv(material, baseUnit, newValue, auxptyUnit);
			BigDecimalUtils.showBigDecimalErrorTip(this.getModel(), qtyUnit2nd, "qtyunit2nd");

			// The write happens between beginInit and endInit so that it is not handled as an edit
			// of qtyunit2nd, which would convert the value back into nowbfqty.
			this.getModel().beginInit();
			this.getModel().setValue("qtyunit2nd", qtyUnit2nd, rowIndex);
			this.getModel().endInit();
			BillViewHelper.updateViewRow(this.getView(), rowIndex, "billentry");
		} else if ("autobackflush".equals(key)) {
			// Automatic backflush affects whether rows with a backflush transaction type can be
			// edited, so every row is recomputed.
			this.setNowBF();
		} else if ("qtyunit2nd".equals(key)) {
			// 2.本次倒冲辅数量录入自动转换基本数量
			int rowIndex = e.getChangeSet()[0].getRowIndex();
			BigDecimal newValue = (BigDecimal) e.getChangeSet()[0].getNewValue();
			DynamicObject baseUnit = (DynamicObject) this.getModel().getValue("materialunitid", rowIndex);

			DynamicObject material = (DynamicObject) this.getModel().getValue("materielmasterid", rowIndex);
			String unitConvertDir = material.getString("unitconvertdir");
			// The reverse conversion, from secondary quantity to base quantity, applies when the
			// direction is U2ND_UINV or UINVANDU2ND.
			Boolean isConvert = UnitConvertDirEnum.U2ND_UINV.getValue().equals(unitConvertDir)
					|| UnitConvertDirEnum.UINVANDU2ND.getValue().equals(unitConvertDir);

			// 不允许转换
			if (!isConvert) {
				return;
			}

			DynamicObject auxptyUnit = (DynamicObject) this.getModel().getValue("unit2nd", rowIndex);

			// 基本数量
			BigDecimal baseQty = BillUnitAndQtytHelper.getDesQtyConv(material, auxptyUnit, newValue, baseUnit);
			BigDecimalUtils.showBigDecimalErrorTip(this.getModel(), baseQty, "nowbfqty");

			this.getModel().beginInit();
			this.getModel().setValue("nowbfqty", baseQty, rowIndex);
			this.getModel().endInit();
			BillViewHelper.updateViewRow(this.getView(), rowIndex, "billentry");
		}
	}

	@Override
	public void click(EventObject evt) {

		// Both header fields open a multi-select list; the key passed decides the entity and the
		// callback action.
		Control sourceField = (Control) evt.getSource();
		if (StringUtils.equals(sourceField.getKey(), "sourcebillnomain")) { // 鼠标点击事件
			this.showBillList("sourcebill");
		} else if (StringUtils.equals(sourceField.getKey(), "orderbillno")) {
			this.showBillList("orderbillno");
		}
	}

	private void showBillList(String sourcekey) {

		// Maps the header source code to the list entity for the current form. In-bills and
		// returns switch to outsourcing or prop_ entities, "B" switches to outsourcing process
		// reports on the outsourcing form, and H/I map to the prop_ reports. Codes not listed
		// here, such as "E" and "D", leave entityNumber null, and nothing opens.
		String entityKey = this.getModel().getDataEntityType().getName();

		if ("sourcebill".equals(sourcekey)) {
			String entityNumber = null;
			String sourcebill = (String) this.getModel().getValue(sourcekey);
			if (StringUtils.equalsIgnoreCase(sourcebill, "A")) {
				entityNumber = "im_mdc_mftmanuinbill";
				if ("im_mdc_ombackflushform".equals(entityKey)) {
					entityNumber = "im_mdc_omcmplinbill";
				} else if ("im_mdc_propbackflushform".equals(entityKey)) {
					entityNumber = "im_mdc_propmanuinbill";
				}
			} else if (StringUtils.equalsIgnoreCase(sourcebill, "B")) {
				entityNumber = "pom_mftorderreport";
				if ("im_mdc_ombackflushform".equals(entityKey)) {
					entityNumber = "om_processreport";
				}
			} else if (StringUtils.equalsIgnoreCase(sourcebill, "C")) {
				entityNumber = "sfc_processreportbill";
			} else if (StringUtils.equalsIgnoreCase(sourcebill, "F")) {
				entityNumber = "sfc_manftech";
			} else if (StringUtils.equalsIgnoreCase(sourcebill, "G")) {
				entityNumber = "im_mdc_mftreturnbill";
				if ("im_mdc_propbackflushform".equals(entityKey)) {
					entityNumber = "im_mdc_propreturnbill";
				}
			} else if (StringUtils.equalsIgnoreCase(sourcebill, "H")) {
				entityNumber = "prop_mftorderreport";

			} else if (StringUtils.equalsIgnoreCase(sourcebill, "I")) {
				entityNumber = "prop_processreportbill";
			}

			if (!StringUtils.isEmpty(entityNumber)) {

				List<QFilter> filters = new ArrayList<QFilter>();
				filters.add(this.getSourceBillFilter(entityNumber));
				this.openList(filters, entityNumber, sourcekey);
			}
		} else if ("orderbillno".equals(sourcekey)) {
			// The order picker needs the header organisation because getBillFilter reads its
			// primary key.
			if (this.getModel().getValue("org") == null) {
				this.getView().showTipNotification(
						ResManager.loadKDString("请录入生产组织。", "MftBackFlushEdit_8", "scmc-mm-mdc", new Object[0]));
				return;
			}
			String entityNumber = "pom_mftorder";
			if ("im_mdc_ombackflushform".equals(entityKey)) {
				entityNumber = "om_mftorder";
			} else if ("im_mdc_propbackflushform".equals(entityKey)) {
				entityNumber = "prop_mftorder";
			}
			List<QFilter> filters = this.getBillFilter();
			this.openList(filters, entityNumber, sourcekey);
		}
	}

	/**
	 * Starts with billstatus "C". Production in-bills and returns are further limited by business
	 * type number ("330" for in-bills, "3301" for returns), by the main bill entity of the current
	 * form, and by production organisation when one is set. Order reports, process reports and
	 * operation plans get an org condition. Other entities get the status condition alone.
	 */
	private QFilter getSourceBillFilter(String entityNumber) {
		QFilter filter = new QFilter("billstatus", "=", "C");
		DynamicObject org = (DynamicObject) this.getModel().getValue("org");

		if ("im_mdc_mftmanuinbill".equals(entityNumber) || "im_mdc_mftreturnbill".equals(entityNumber)) {
			// 入库单据中的业务类型
			String entityKey = this.getModel().getDataEntityType().getName();
			String biztype = "330";
			if ("im_mdc_mftreturnbill".equals(entityNumber)) {
				biztype = "3301";
			}
			filter.and(new QFilter("biztype.number", "=", biztype));

			String orderEntity = "pom_mftorder";
			if ("im_mdc_propbackflushform".equals(entityKey)) {
				orderEntity = "prop_mftorder";
			}
			filter.and(new QFilter("billentry.mainbillentity", "=", orderEntity));

			if (org != null) {
				filter.and(new QFilter("productionorg", "=", org.getPkValue()));
			}
		} else if ("sfc_manftech".equals(entityNumber) || "pom_mftorderreport".equals(entityNumber)
				|| "sfc_processreportbill".equals(entityNumber) || "prop_mftorderreport".equals(entityNumber)
				|| "prop_processreportbill".equals(entityNumber)) {
			if (org != null) {
				filter.and(new QFilter("org", "=", org.getPkValue()));
			}
		}
		return filter;
	}

	/**
	 * Opens a multi-select list with the given filters and preselects the bills already named in
	 * the field. The close callback's action id is sourcekey, which closedCallBack uses to pick
	 * the field that receives the numbers.
	 */
	private void openList(List<QFilter> filters, String entityNumber, String sourcekey) {

		ListShowParameter showParameter = ShowFormHelper.createShowListForm(entityNumber,
				Boolean.FALSE);

		showParameter.getListFilterParameter().setQFilters(filters);
		CloseCallBack closeCallBack = new CloseCallBack(this, sourcekey);
		showParameter.setCloseCallBack(closeCallBack);
		showParameter.setMultiSelect(true);
		showParameter.setSelectedRows(this.getSelectedPk(entityNumber, sourcekey));
		this.getView().showForm(showParameter);
	}

	/**
	 * Turns the bill numbers in the field back into primary keys for preselection. It loads with
	 * the same filter the list uses, plus billno IN those numbers.
	 */
	private Object[] getSelectedPk(String entityNumber, String sourcekey) {
		if ("sourcebill".equals(sourcekey)) {
			QFilter filter = this.getSourceBillFilter(entityNumber);
			List<String> billnos = this.getBillnoList((String) this.getModel().getValue("sourcebillnomain"));
			filter.and(new QFilter("billno", "in", billnos));

			// The process-form in-bill and return entity numbers are loaded from the production
			// in-bill and return entity numbers instead.
			if ("im_mdc_propmanuinbill".equals(entityNumber)) {
				entityNumber = "im_mdc_mftmanuinbill";
			} else if ("im_mdc_propreturnbill".equals(entityNumber)) {
				entityNumber = "im_mdc_mftreturnbill";
			}

			DynamicObject[] load = BusinessDataServiceHelper.load(entityNumber, "id", new QFilter[] { filter });

			Object[] pks = new Object[load.length];

			for (int i = 0; i < load.length; i++) {
				pks[i] = load[i].getPkValue();
			}
			return pks;
		} else if ("orderbillno".equals(sourcekey)) {
			List<QFilter> filters = this.getBillFilter();
			List<String> billnos = this.getBillnoList((String) this.getModel().getValue("orderbillno"));
			filters.add(new QFilter("billno", "in", billnos));
			DynamicObject[] load = BusinessDataServiceHelper.load(entityNumber, "id",
					filters.toArray(new QFilter[filters.size()]));
			Object[] pks = new Object[load.length];
			for (int i = 0; i < load.length; i++) {
				pks[i] = load[i].getPkValue();
			}
			return pks;
		}
		// A sourcekey other than the two handled ones yields a single 0 as the preselected key.
		return new Object[] { 0 };
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent e) {
		// Handles two kinds of return. A list picker (action "sourcebill" or "orderbillno") writes
		// the picked bill numbers into its field, and the progress form ("progressbarap") ends a
		// generate or unbackflush run.
		String actionKey = e.getActionId();
		if (e.getReturnData() != null) {
			ListSelectedRowCollection rows = (ListSelectedRowCollection) e.getReturnData();
			String billno = this.getRowsBillno(rows);
			if (StringUtils.equalsIgnoreCase("sourcebill", actionKey)) {
				this.getModel().setValue("sourcebillnomain", billno);
			} else if (StringUtils.equalsIgnoreCase("orderbillno", actionKey)) {
				this.getModel().setValue("orderbillno", billno);
			}
		}
		// 判断倒冲进度条返回
		if (StringUtils.equalsIgnoreCase("progressbarap", actionKey)) {
			// 打开倒冲日志并重新查询
			long start1 = System.currentTimeMillis();
			// The backflush log id is read from the page cache under "backflushlog". If it is
			// missing or "0" there is no log, so only the buttons are switched back on. Otherwise
			// the log list opens for that id and bfquery runs again to reload the grid.
			String bfLogId = this.getPageCache().get("backflushlog") == null ? "0" : this.getPageCache().get("backflushlog");
			if ("0".equals(bfLogId)) {
				this.setButtonEnable(Boolean.TRUE);
				return;
			}

			long start4 = System.currentTimeMillis();
			ArrayList<QFilter> qfilterList = new ArrayList<>();
			QFilter qfilter = new QFilter("id", "=", Long.parseLong(bfLogId));
			qfilterList.add(qfilter);
			ListShowParameter showParameter = ManuFactureTraceUtils
					.createShowParam("im_mdc_backflushlog", qfilterList);
			this.getView().showForm(showParameter);
			this.getView().invokeOperation("bfquery");

			logger.info("生产倒冲平台进度条打开倒冲日志，耗时：" + (System.currentTimeMillis() - start4));
			logger.info("生产倒冲平台进度条打开倒冲日志，总耗时：" + (System.currentTimeMillis() - start1));
			this.setButtonEnable(Boolean.TRUE);
		}
	}

	/**
	 * Duplicate bill numbers from rows of the same bill are dropped through a HashSet, whose
	 * iteration order sets the joined order. The trailing ";" is removed, so {MO1, MO1, MO2} gives
	 * "MO1;MO2" or "MO2;MO1".
	 */
	private String getRowsBillno(ListSelectedRowCollection rows) {
		Set<String> billnos = new HashSet<>(rows.size());
		for (ListSelectedRow row : rows) {
			billnos.add(row.getBillNo());
		}
		StringBuilder sb = new StringBuilder();
		for (String billno : billnos) {
			sb.append(billno).append(";");
		}
		return sb.substring(0, sb.length() - 1);
	}

	/**
	 * Builds the positional row lists for one source kind through the outsourcing or production
	 * utility. The process form passes prop_mftorderreport as its report entity, and other forms
	 * pass an empty name. The list returned by sortByBillno holds the same row list objects, so
	 * the values appended by batchGetEntry or omBatchGetEntry also appear in the returned
	 * gridList. That list keeps the utility's order, not the sorted one.
	 */
	private List<List<Object>> getBillEntry(DynamicObjectCollection bills, String sourcebill) {

		long start = System.currentTimeMillis();

		String name = this.getModel().getDataEntityType().getName();
		List<List<Object>> gridList;
		if ("im_mdc_ombackflushform".equals(name)) {
			gridList = OMStockBackFlushUtils.getBFBillInfo(bills, sourcebill, this.getModel());
			omBatchGetEntry(this.sortByBillno(gridList), sourcebill);
		} else {
			long start1 = System.currentTimeMillis();
			// 工序倒冲平台传工单汇报实体，其他传空
			String entityName = "";
			if ("im_mdc_propbackflushform".equals(name)) {
				entityName = "prop_mftorderreport";
			}
			gridList = StockBackFlushUtils.getBFBillInfo(bills, sourcebill, this.getModel(), entityName);

			logger.info("生产倒冲平台查询组件清单结束，耗时：" + (System.currentTimeMillis() - start1));
			batchGetEntry(this.sortByBillno(gridList), sourcebill);
		}

		logger.info("生产倒冲平台获取应倒冲数量,耗时：" + (System.currentTimeMillis() - start));
		return gridList;
	}

	/**
	 * Appends to each row the quantity due (position 3) and the source code (position 4). Those
	 * positions hold only if each row arrives with exactly three elements: bill, component list
	 * entry and component list. The quantity field depends on the source code: entry base quantity
	 * for in-bills and returns, completion base quantity for reports, transfer base quantity for
	 * transfers, and base quantity for operation plans.
	 */
	private void batchGetEntry(List<List<Object>> gridList, String sourcebill) {
		String baseqtyName = "billentry.baseqty";

		if ("A".equals(sourcebill) || "G".equals(sourcebill)) {
			baseqtyName = "billentry.baseqty";// 领料入库取单据下billentry
		} else if ("B".equals(sourcebill) || "H".equals(sourcebill)) {
			baseqtyName = "sumentry.completbsqty";// 工单取单据下的sumentry
		} else if ("C".equals(sourcebill) || "I".equals(sourcebill)) {
			baseqtyName = "sumentry.completbaseqty";// 工序汇报取单据下的sumentry
		} else if ("D".equals(sourcebill)) {
			baseqtyName = "outentryentity.transferbaseqty";
		} else if ("F".equals(sourcebill)) {
			baseqtyName = "baseqty";
		}
		// tempBaseqty keeps the per-source field because baseqtyName is reassigned for every row.
		// An in-bill row whose transaction type is not return backflush uses the quantity
		// remaining after returns; every other row uses the per-source field.
		final String tempBaseqty = baseqtyName;
		for (List<Object> grid : gridList) {
			DynamicObject bill = (DynamicObject) grid.get(0);
			DynamicObject stockEntry = (DynamicObject) grid.get(1);
			DynamicObject stockDym = (DynamicObject) grid.get(2);
			boolean isReturnBackFlush = stockDym.getBoolean("transactiontypeid.returnbackflush");
			baseqtyName = (!isReturnBackFlush && "A".equals(sourcebill)) ? "billentry.remainreturnbaseqty"
					: tempBaseqty;
			BigDecimal canbfqty = StockBackFlushUtils.getCanBFQty(stockEntry, stockDym, bill, baseqtyName, sourcebill);
			// A result at or below zero is stored as zero, so a due of -3 shows as 0.
			// getStockBFInfo then drops rows whose due and backflushed quantities are both zero or
			// less.
			if (canbfqty.compareTo(BigDecimal.ZERO) <= 0) {
				canbfqty = BigDecimal.ZERO;
			}
			grid.add(canbfqty);
			grid.add(sourcebill);
		}
	}

	/**
	 * Makes the same two appends as batchGetEntry, for the outsourcing form. The quantity
	 * remaining after returns is used for in-bill rows whose transaction type is not return
	 * backflush and whose in-bill direction is "0". Every other row, including negative receipts
	 * and process reports, passes billentry.baseqty.
	 */
	private void omBatchGetEntry(List<List<Object>> gridList, String sourcebill) {
		for (List<Object> grid : gridList) {
			DynamicObject bill = (DynamicObject) grid.get(0);
			DynamicObject stockEntry = (DynamicObject) grid.get(1);
			DynamicObject stockDym = (DynamicObject) grid.get(2);
			boolean isReturnBackFlush = stockDym.getBoolean("transactiontypeid.returnbackflush");
			String baseqtyName = (!isReturnBackFlush && "A".equals(sourcebill)
					&& "0".equals(bill.getString("invscheme.bizdirection")))
							? "billentry.remainreturnbaseqty"
							: "billentry.baseqty";
			BigDecimal canbfqty = OMStockBackFlushUtils.getCanBFQty(stockEntry, stockDym, bill, baseqtyName,
					sourcebill);
			if (canbfqty.compareTo(BigDecimal.ZERO) <= 0) {
				canbfqty = BigDecimal.ZERO;
			}
			grid.add(canbfqty);
			grid.add(sourcebill);
		}
	}

	/**
	 * Filters the rows, inserts them, then sets editability and the default selection. A grid
	 * larger than one page leaves editability to entryGridBindData as each page binds; otherwise
	 * setNowBF covers all rows at once.
	 */
	private void handleBillEntry(List<List<Object>> gridList) {
		long start = System.currentTimeMillis();
		List<List<Object>> newGridList = this.getStockBFInfo(gridList);

		logger.info("生产倒冲平台单据体过滤,耗时：" + (System.currentTimeMillis() - start));

		long start1 = System.currentTimeMillis();
		// 单据体插入
		batchInsertEntry(newGridList);

		logger.info("生产倒冲平台单据体插入,耗时：" + (System.currentTimeMillis() - start1));
		int num = this.getModel().getEntryRowCount("billentry");

		EntryGrid grid = this.getView().getControl("billentry");
		// setPageRows is called with the current page size.
		if (num > grid.getPageRow()) {
			grid.setPageRows(grid.getPageRow());
		} else {
			this.setNowBF();
		}

		this.selectDefault();

		logger.info("生产倒冲平台单据体过滤,总耗时：" + (System.currentTimeMillis() - start));
		if (num == 0) {
			this.getView().showTipNotification(
					ResManager.loadKDString("没有查找到对应的数据。", "MftBackFlushEdit_0", "scmc-mm-mdc", new Object[0]));
		}
	}

	/**
	 * Returns a new list holding the same row lists, ordered by bill number with String.compareTo.
	 * Numbers therefore compare character by character, so "MO10" sorts before "MO9". The
	 * index-to-number map lets each sorted entry lead back to its original row.
	 */
	private List<List<Object>> sortByBillno(List<List<Object>> gridList) {
		List<List<Object>> newGridList = new ArrayList<>(gridList.size());

		Map<Integer, String> map = new HashMap<>(gridList.size());
		for (int i = 0; i < gridList.size(); i++) {
			List<Object> grid = gridList.get(i);
			DynamicObject bill = (DynamicObject) grid.get(0);
			map.put(i, bill.getString("billno"));
		}

		HashMap<Integer, String> finalOut = new LinkedHashMap<>(gridList.size());

		map.entrySet().stream().sorted((p1, p2) -> p1.getValue().compareTo(p2.getValue())).collect(Collectors.toList())
				.forEach(ele -> finalOut.put(ele.getKey(), ele.getValue()));

		for (Map.Entry<Integer, String> entry : finalOut.entrySet()) {
			newGridList.add(gridList.get(entry.getKey()));
		}

		return newGridList;

	}

	// 批量插入单据体
	private void batchInsertEntry(List<List<Object>> gridList) {
		// Writes all rows in one batchCreateNewEntryRow call inside beginInit/endInit. The
		// quantity, entry and business-time field names start as the in-bill ones and are reset
		// for each row by its source code, so one call can mix source kinds.
		String baseqtyName = "billentry.baseqty";// 领料入库取单据下billentry.baseqty
		String sourcebillEntryName = "billentry"; // 领料入库取单据下billentry
		String biztimeName = "biztime";// 领料入库取biztime

		AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();

		model.beginInit();
		TableValueSetter vs = new TableValueSetter();
		for (String keyStr : keyStrs) {
			vs.addField(keyStr);
		}
		if ("im_mdc_ombackflushform".equals(this.getModel().getDataEntityType().getName())) {
			vs.addField("invscheme");
		}
		// Shared cache region "backflush", separate from the per-user backflushedit region. Rows
		// whose key is present in it are left out of the grid.
		DistributeSessionlessCache sCache = CacheFactory.getCommonCacheFactory()
				.getDistributeSessionlessCache("backflush");
		for (List<Object> grid : gridList) {
			DynamicObject bill = (DynamicObject) grid.get(0);
			DynamicObject stockEntry = (DynamicObject) grid.get(1);
			DynamicObject stockDym = (DynamicObject) grid.get(2);
			String sourcebill = (String) grid.get(4);

			// In-bill rows whose transaction type is not return backflush are dropped once
			// everything received has been returned, for example base quantity 5 with returned
			// quantity 5.
			boolean isReturnBackFlush = stockDym.getBoolean("transactiontypeid.returnbackflush");
			if (!isReturnBackFlush && StringUtils.equals("A", sourcebill)) {
				BigDecimal baseQty = bill.getBigDecimal("billentry.baseqty");
				BigDecimal returnBaseQty = bill.getBigDecimal("billentry.returnbaseqty");
				if (baseQty.compareTo(returnBaseQty) <= 0) {
					continue;
				}
			}

			// 应倒冲数量
			BigDecimal canbfqty = (BigDecimal) grid.get(3);
			// 已倒冲单据数量
			BigDecimal actissueBFQty = (BigDecimal) grid.get(5);
			// 倒冲关闭
			boolean bfclose = (boolean) grid.get(6);
			// 未倒冲单据数量
			BigDecimal unBFQty = (BigDecimal) grid.get(7);
			// 倒冲比率
			BigDecimal useratio = (BigDecimal) grid.get(8);
			// 倒冲状态标识，A:未倒冲 B:部分倒冲C:全部倒冲
			String bfflag = (String) grid.get(9);

			// billseq is the source entry sequence, except for operation plans, where it joins the
			// operation's parent and number with a comma.
			String billseq = "";

			// 源单分录单据体ID
			if ("B".equals(sourcebill) || "H".equals(sourcebill)) {
				baseqtyName = "sumentry.completbsqty";// 完工汇报取单据下的sumentry.completbsqty
				sourcebillEntryName = "sumentry";
				biztimeName = "reportdate";
				billseq = bill.get(sourcebillEntryName + ".seq").toString();
			} else if ("C".equals(sourcebill) || "I".equals(sourcebill)) {
				baseqtyName = "sumentry.completbaseqty";// 工序汇报取单据下的sumentry
				sourcebillEntryName = "sumentry";
				biztimeName = "reportdate";// 工序汇报取单据下的reportdate
				billseq = bill.get(sourcebillEntryName + ".seq").toString();
			} else if ("D".equals(sourcebill)) {
				baseqtyName = "outentryentity.transferbaseqty";
				sourcebillEntryName = "outentryentity";
				biztimeName = "bizdate";
				billseq = bill.get(sourcebillEntryName + ".seq").toString();
			} else if ("F".equals(sourcebill)) {
				baseqtyName = "baseqty";
				sourcebillEntryName = "oprentryentity";
				biztimeName = "createtime";
				billseq = bill.get(sourcebillEntryName + ".oprparent") + "," + bill.get(sourcebillEntryName + ".oprno");
			} else if ("A".equals(sourcebill) || "G".equals(sourcebill)) {
				baseqtyName = "billentry.baseqty";
				sourcebillEntryName = "billentry";
				biztimeName = "biztime";
				billseq = bill.get("billentry.seq").toString();
			}

			// 已存缓存中存在的倒冲数据过滤
			String exitCatchKey = "backflush_" + (bill.get("id")) + "_" + bill.get(sourcebillEntryName + ".id") + "_"
					+ stockEntry.getPkValue();
			if (sCache != null && sCache.contains(exitCatchKey)) {
				continue;
			}

			// Values follow keyStrs by position. productqty is the absolute base quantity, so an
			// entry of -5 shows as 5. unbfqty keeps a negative outstanding quantity while nowbfqty
			// floors it at zero. The secondary quantity is converted from the unfloored value.
			// This branch differs from the other only by the trailing invscheme value.
			if ("im_mdc_ombackflushform".equals(this.getModel().getDataEntityType().getName())) {
				vs.addRow(new Object[] { stockDym.get("orderno"), this.getId(stockDym, "orderentryid"),
						this.getId(stockDym, "transactiontypeid"),
						stockDym.getDynamicObject("transactiontypeid").getBoolean("isbackflush"),
						this.getId(stockDym.getDynamicObject("productid"), "masterid"), bill.get("billno"), billseq,
						bill.get(biztimeName), bill.get(biztimeName), this.getId(stockDym, "baseunitid"),
						new BigDecimal(bill.getString(baseqtyName)).abs(), this.getId(stockEntry, "materialid"),
						stockEntry.getPkValue(), stockDym.getPkValue(), bill.get("id"),
						bill.get(sourcebillEntryName + ".id"), sourcebill,
						this.getId(stockEntry, "materielmasterid"), this.getId(stockEntry, "materialunitid"),
						this.getId(stockEntry, "supplyorgid"), this.getId(stockEntry, "warehouseid"),
						this.getId(stockEntry, "location"), stockEntry.get("qtytype"), stockEntry.get("supplymode"),
						this.getId(stockEntry, "supplierid"), canbfqty,
						bfclose, this.getId(stockEntry, "childauxpropertyid"), stockEntry.get("unissueqty"),
						stockEntry.get("actissueqty"), stockEntry.get("cansendqty"), actissueBFQty, unBFQty,
						(unBFQty.compareTo(BigDecimal.ZERO) < 0 ? BigDecimal.ZERO : unBFQty), useratio,
						bfflag, this.getId(stockEntry, "entryconfiguredcode"),
						this.getId(stockEntry.getDynamicObject("materielmasterid"), "auxptyunit"),
						getAuxQty(stockEntry.getDynamicObject("materielmasterid"), unBFQty),
						this.getId(stockDym.getDynamicObject("orderentryid"), "tracknumber"),
						this.getId(stockDym, "bdproject"), stockEntry.getString("batchno"), this.getId(stockDym,"org"), bill.get("invscheme"), });
			} else {
				vs.addRow(new Object[] { stockDym.get("orderno"), this.getId(stockDym, "orderentryid"),
						this.getId(stockDym, "transactiontypeid"),
						stockDym.getDynamicObject("transactiontypeid").getBoolean("isbackflush"),
						this.getId(stockDym.getDynamicObject("productid"), "masterid"), bill.get("billno"), billseq,
						bill.get(biztimeName), bill.get(biztimeName), this.getId(stockDym, "baseunitid"),
						new BigDecimal(bill.getString(baseqtyName)).abs(), this.getId(stockEntry, "materialid"),
						stockEntry.getPkValue(), stockDym.getPkValue(), bill.get("id"),
						bill.get(sourcebillEntryName + ".id"), sourcebill,
						this.getId(stockEntry, "materielmasterid"), this.getId(stockEntry, "materialunitid"),
						this.getId(stockEntry, "supplyorgid"), this.getId(stockEntry, "warehouseid"),
						this.getId(stockEntry, "location"), stockEntry.get("qtytype"), stockEntry.get("supplymode"),
						this.getId(stockEntry, "supplierid"), canbfqty,
						bfclose, this.getId(stockEntry, "childauxpropertyid"), stockEntry.get("unissueqty"),
						stockEntry.get("actissueqty"), stockEntry.get("cansendqty"), actissueBFQty, unBFQty,
						(unBFQty.compareTo(BigDecimal.ZERO) < 0 ? BigDecimal.ZERO : unBFQty), useratio,
						bfflag, this.getId(stockEntry, "entryconfiguredcode"),
						this.getId(stockEntry.getDynamicObject("materielmasterid"), "auxptyunit"),
						getAuxQty(stockEntry.getDynamicObject("materielmasterid"), unBFQty),
						this.getId(stockDym.getDynamicObject("orderentryid"), "tracknumber"),
						this.getId(stockDym, "bdproject"), stockEntry.getString("batchno"), this.getId(stockDym,"org"), });
			}
		}
		// After the rows exist and before endInit, extensions registered under
		// POM_BACKFLUSHFORM_PROVIDEQUERYMAPPER_EXT receive the model so they can fill their own
		// fields.
		model.batchCreateNewEntryRow("billentry", vs);
		// 提供二开扩展字段赋值
		PluginProxy<IBackFlushFormProvideQueryMapper> extPlugin = PluginProxy.create(null,
				IBackFlushFormProvideQueryMapper.class, "POM_BACKFLUSHFORM_PROVIDEQUERYMAPPER_EXT", null);
		extPlugin.callReplace(mapper -> {
			mapper.provideQueryMapper(model);
			return null;
		});
		model.endInit();

		this.getView().updateView("billentry");
	}

	/**
	 * Converts the outstanding base quantity into the material master's secondary unit when one is
	 * set, using the master's base unit as the source unit. Without a master or a secondary unit,
	 * the result is zero.
	 */
	private Object getAuxQty(DynamicObject masterMaterial, BigDecimal unBFQty) {
		if (masterMaterial != null) {
			DynamicObject baseUnit = masterMaterial.getDynamicObject("baseunit");
			DynamicObject auxptyUnit = masterMaterial.getDynamicObject("auxptyunit");
			Boolean isUseAuxptyUnit = auxptyUnit == null ? false : true;
			if (isUseAuxptyUnit) {
				return BillUnitAndQtytHelper.getDesQtyConv(masterMaterial, baseUnit, unBFQty, auxptyUnit);
			}
		}
		return BigDecimal.ZERO;
	}

	/**
	 * Returns the primary key of the object referenced under keyName, or 0L when the holder or the
	 * reference is null, so absent references are written as 0 rather than null.
	 */
	private Object getId(DynamicObject stockDym, String keyName) {
		if (stockDym == null) {
			return 0L;
		}

		return stockDym.getDynamicObject(keyName) == null ? 0L : stockDym.getDynamicObject(keyName).getPkValue();
	}

	/**
	 * Applies the same rule as selectDefaultRows (order status "A" and due above backflushed), but
	 * across every row in the grid; it runs once after insertion.
	 */
	private void selectDefault() {
		int num = this.getModel().getEntryRowCount("billentry");
		EntryGrid control = this.getView().getControl("billentry");
		List<Integer> select = new ArrayList<Integer>();
		for (int i = 0; i < num; i++) {
			DynamicObject orderEntry = (DynamicObject) this.getModel().getValue("orderentryid", i);
			if (orderEntry == null) {
				continue;
			}
			String bizStatus = orderEntry.getString("bizstatus");
			BigDecimal actissueBFQty = (BigDecimal) this.getModel().getValue("actissuebfqty", i);
			BigDecimal canBFQty = (BigDecimal) this.getModel().getValue("canbfqty", i);

			if ("A".equals(bizStatus) && canBFQty.compareTo(actissueBFQty) > 0) {
				select.add(i);
			}
		}

		if (select.size() > 0) {
			int[] rows = new int[select.size()];
			for (int i = 0; i < select.size(); i++) {
				rows[i] = select.get(i);
			}

			control.selectRows(rows, rows[0]);
		}
	}

	/**
	 * true maps to "B" and false to "C".
	 */
	private String getBFClose(boolean bfClose) {
		String bfCloseStr = "";
		if (bfClose) {
			bfCloseStr = "B";
		} else {
			bfCloseStr = "C";
		}
		return bfCloseStr;
	}

	/**
	 * Works in two passes. The first builds a key "source code,source entry id,component entry id"
	 * for each row, taking the entry id from billentry, sumentry, outentryentity or
	 * oprentryentity. It collects the three parts so getBFResById can do one lookup. The second
	 * pass appends backflushed quantity, close flag, outstanding quantity, ratio and status
	 * (positions 5 to 9), applies the header filters and keeps at most querynum rows.
	 */
	private List<List<Object>> getStockBFInfo(List<List<Object>> gridList) {
		List<List<Object>> newGridList = new ArrayList<>(16);
		logger.info("---1145--- gridList size: " + gridList.size());
		Map<String, List<Object>> res = new HashMap<>(gridList.size());
		Set<String> sourceBillEntrySet = new HashSet<>(16);
		Set<Long> sourceBillEntryidSet = new HashSet<>(16);
		Set<Long> stockEntryIdSet = new HashSet<>(16);

		// sourcebillEntryName is reset for every row in both loops, so rows of different kinds can
		// be mixed in one list.
		String sourcebillEntryName = "billentry";

		for (List<Object> grid : gridList) {
			DynamicObject bill = (DynamicObject) grid.get(0);
			DynamicObject stockEntry = (DynamicObject) grid.get(1);
			String sourcebill = (String) grid.get(4);
			List<Object> info = new ArrayList<>(3);

			if ("B".equals(sourcebill) || "C".equals(sourcebill) || "H".equals(sourcebill) || "I".equals(sourcebill)) {
				sourcebillEntryName = "sumentry";
			} else if ("D".equals(sourcebill)) {
				sourcebillEntryName = "outentryentity";
			} else if ("F".equals(sourcebill)) {
				sourcebillEntryName = "oprentryentity";
			} else {
				sourcebillEntryName = "billentry";
			}

			// 单据分录
			String sourcebillentry = sourcebill;
			// 分录ID
			Object sourcebillentryid = bill.get(sourcebillEntryName + ".id");
			// 组件清单物料明细ID
			Object stockentryid = stockEntry.getPkValue();

			info.add(sourcebillentry);
			info.add(sourcebillentryid);
			info.add(stockentryid);
			sourceBillEntrySet.add(sourcebillentry);
			sourceBillEntryidSet.add((Long) sourcebillentryid);
			stockEntryIdSet.add((Long) stockentryid);
			String idStr = sourcebillentry + "," + sourcebillentryid.toString() + "," + stockentryid.toString();
			// The null placeholder is replaced by getBFResById with a [quantity, close flag] list
			// for every key.
			res.put(idStr, null);// 累计倒冲数量，倒冲关闭
		}

		// 查询已倒冲数量及倒冲关闭信息
		getBFResById(sourceBillEntrySet, sourceBillEntryidSet, stockEntryIdSet, res);
		IDataModel model = this.getModel();
		// Header filters used below: backflushflag filters by status, backflushclose by close
		// state, and querynum caps the row count.
		String backflushflag = (String) model.getValue("backflushflag");
		String bfClose = (String) model.getValue("backflushclose");
		Integer querynum = (Integer) model.getValue("querynum");

		for (List<Object> grid : gridList) {
			DynamicObject bill = (DynamicObject) grid.get(0);
			DynamicObject stockEntry = (DynamicObject) grid.get(1);
			DynamicObject stockDyObj = (DynamicObject) grid.get(2);
			BigDecimal canbfqty = (BigDecimal) grid.get(3);
			String sourcebill = (String) grid.get(4);

			if ("B".equals(sourcebill) || "C".equals(sourcebill) || "H".equals(sourcebill) || "I".equals(sourcebill)) {
				sourcebillEntryName = "sumentry";
			} else if ("D".equals(sourcebill)) {
				sourcebillEntryName = "outentryentity";
			} else if ("F".equals(sourcebill)) {
				sourcebillEntryName = "oprentryentity";
			} else {
				sourcebillEntryName = "billentry";
			}

			// 单据分录
			String sourcebillentry = sourcebill;
			// 分录ID
			Object sourcebillentryid = bill.get(sourcebillEntryName + ".id");
			// 组件清单物料明细ID
			Object stockentryid = stockEntry.getPkValue();
			String idStr = sourcebillentry + "," + sourcebillentryid.toString() + "," + stockentryid.toString();

			// 已倒冲单据数量，用量类型为固定时取已领数量
			List<Object> list = res.get(idStr);
			BigDecimal actissueBFQty = (BigDecimal) list.get(0);
			// For fixed usage (qtytype "B") the backflushed quantity is the component entry's
			// issued quantity rather than the looked-up value.
			if ("B".equals(stockEntry.getString("qtytype"))) {
				actissueBFQty = stockEntry.getBigDecimal("actissueqty");
			}

			// The outstanding quantity is due minus backflushed: due 8 with 3 backflushed gives 5,
			// and with 10 backflushed gives -2. The close flag is forced to true when backflushed
			// reaches or passes the due; otherwise the stored flag is kept.
			grid.add(actissueBFQty);
			// 未倒冲单据数量
			BigDecimal unbfqty = canbfqty.subtract(actissueBFQty);
  
			// 如果倒冲数量>= 应倒冲数量，则将【倒冲关闭】字段置为True。
			if (actissueBFQty.compareTo(canbfqty) >= 0) {
				grid.add(true);
			} else {
				grid.add(list.get(1));// 倒冲关闭
			}
			grid.add(unbfqty);

			// 倒冲比率 = 已倒冲单据数量 / 应倒冲数量
			if (BigDecimal.ZERO.compareTo(canbfqty) == 0) {
				grid.add(BigDecimal.ZERO);
			} else {
				// The ratio is in percent: the quotient is rounded half-up to four places and then
				// multiplied by 100, so 3 of 8 gives 0.3750 and then 37.5000. A due of zero gives
				// 0 without dividing.
				grid.add((actissueBFQty.divide(canbfqty, 4, BigDecimal.ROUND_HALF_UP)).multiply(BigDecimalConstants.ONEHUNDRED));
			}
			// 倒冲状态标识，A:未倒冲 B:部分倒冲C:全部倒冲
			String bfflag = "";
			// 【已倒冲单据数量】=0则倒冲状态为无；
			if (actissueBFQty.compareTo(BigDecimal.ZERO) == 0) {
				bfflag = "A";
			}
			// 【已倒冲单据数量】<【应倒冲数量】则倒冲状态为部分倒冲；
			else if (actissueBFQty.compareTo(canbfqty) < 0) {
				bfflag = "B";
			} else if (actissueBFQty.compareTo(canbfqty) == 0) {
				// 【已倒冲单据数量】=【应倒冲数量】则倒冲状态为全部倒冲；
				bfflag = "C";// "全部倒冲";
			} else if (actissueBFQty.compareTo(canbfqty) > 0) {
				// 当【已倒冲单据数量】>【应倒冲数量】则倒冲状态为异常（EE）
				bfflag = "EE";
			}
			// Zero backflushed gives "A", even when the due is also zero. Below the due gives "B",
			// equal gives "C", and above gives "EE".
			grid.add(bfflag);

			getBFClose((boolean) list.get(1));

			// A row is dropped in any of these cases: the header backflushflag is not "E" and
			// differs from the row status; backflushclose "B" and the row is still below its due;
			// backflushclose "C" and the row has reached its due; or due and backflushed are both
			// zero or less.
			boolean isDel = false;

			// 按倒冲状态、倒冲关闭条件及应倒冲数量过滤
			if ((!"E".equals(backflushflag) && !backflushflag.equals(bfflag))
					|| (!"A".equals(bfClose) && "B".equals(bfClose) && canbfqty.compareTo(actissueBFQty) > 0)
					|| (!"A".equals(bfClose) && "C".equals(bfClose) && canbfqty.compareTo(actissueBFQty) <= 0)
					|| (canbfqty.compareTo(BigDecimal.ZERO) <= 0 && actissueBFQty.compareTo(BigDecimal.ZERO) <= 0)) {
				isDel = true;
				logger.info("1231---canbfqty:" + canbfqty);
			}

			// Outsourcing negative in-bills and production returns face an extra check in
			// isDelByTransReturnBackFlushParam, which can only add a drop and never undo an
			// earlier one.
			String entityKey = model.getDataEntityType().getName();
			// 委外负向入库单及生产退料入库单按生产事务类型过滤
			if ("im_mdc_ombackflushform".equals(entityKey) && "A".equals(sourcebill)) {
				String bizdirection = bill.getString("invscheme.bizdirection");
				// 负向入库单
				if ("1".equals(bizdirection)) {
					isDel = this.isDelByTransReturnBackFlushParam(stockDyObj, stockEntry, isDel);
				}
			} else if ("G".equals(sourcebill)) {

				isDel = this.isDelByTransReturnBackFlushParam(stockDyObj, stockEntry, isDel);
			}

			// Rows are added until the count reaches querynum, and the loop then stops, so later
			// rows are not shown at all. A querynum of 0 returns no rows, because the size check
			// breaks on the first row.
			if (!isDel && newGridList.size() < querynum) {
				newGridList.add(grid);
				logger.info("1258---newGridList add");
			}

			if (newGridList.size() == querynum) {
				break;
			}

		}

		logger.info("---1263--- newGridList size:" + newGridList.size());
		return newGridList;
	}

	private boolean isDelByTransReturnBackFlushParam(DynamicObject stockDyObj, DynamicObject stockEntry,
			boolean isDel) {
		// The row is kept only if the transaction type exists, has a returnbackflush property set
		// to true, and the usage type is not fixed ("B"). A type loaded without that property
		// counts as not flagged.
		DynamicObject trans = stockDyObj.getDynamicObject("transactiontypeid");
		if (trans != null && trans.containsProperty("returnbackflush") && trans.getBoolean("returnbackflush")) {
			String qtytype = stockEntry.getString("qtytype");
			if ("B".equals(qtytype)) {
				isDel = true;
				logger.info("1246---组件清单组件明细.用量类型=固定");
			}
		} else {
			isDel = true;
			logger.info("1250---组件清单.生产事务类型不满足条件");
		}
		return isDel;
	}

	private void getBFResById(Set<String> sourceBillEntrySet, Set<Long> sourceBillEntryidSet, Set<Long> stockEntryIdSet,
			Map<String, List<Object>> res) {
		// The three IN conditions are independent, so the query can return records whose parts
		// each occur in the sets but in a combination that no row has. Such records are added to
		// res and passed on, but getStockBFInfo reads only its own row keys.
		QFilter filter = new QFilter("sourcebillentry", "in", sourceBillEntrySet);
		filter.and(new QFilter("sourcebillentryid", "in", sourceBillEntryidSet));
		filter.and(new QFilter("stockentryid", "in", stockEntryIdSet));

		long start = System.currentTimeMillis();
		DynamicObjectCollection bills = QueryServiceHelper.query("im_mdc_backflushstock",
				"sourcebillentry,sourcebillentryid,stockentryid,bfclose", new QFilter[] { filter });
		logger.info("生产倒冲平台根据过滤条件查询组件倒冲信息，耗时：" + (System.currentTimeMillis() - start));
		// Each found record gives its key a [0, close flag] list; the quantity is filled in later
		// from getUnExistBFInfo.
		for (DynamicObject bill : bills) {
			String sourcebillentry = bill.getString("sourcebillentry");
			String sourcebillentryid = bill.getString("sourcebillentryid");
			String stockentryid = bill.getString("stockentryid");
			Object bfclose = bill.get("bfclose");
			// 键：源单分录标识,源单分录ID,组件清单分录ID
			String idStr = sourcebillentry + "," + sourcebillentryid + "," + stockentryid;
			List<Object> info = new ArrayList<>(2);
			info.add(BigDecimal.ZERO);
			info.add(bfclose);
			res.put(idStr, info);
		}
		// 倒冲信息为空时设置默认值
		List<String> entryIds = new ArrayList<>(16);
		// Keys with no record default to [0, false]. Every key, found or not, goes into entryIds
		// for the quantity lookup.
		for (Map.Entry<String, List<Object>> resInfo : res.entrySet()) {
			String key = resInfo.getKey();
			List<Object> value = resInfo.getValue();
			entryIds.add(key);
			if (value == null) {
				List<Object> info = new ArrayList<>(2);
				info.add(BigDecimal.ZERO);
				info.add(false);
				res.put(key, info);
			}
		}

		// The outsourcing form reads quantities through OMStockBackFlushUtils and other forms
		// through StockBackFlushUtils.
		String name = this.getModel().getDataEntityType().getName();
		if ("im_mdc_ombackflushform".equals(name)) {
			Map<String, List<Object>> unExistRes = OMStockBackFlushUtils.getUnExistBFInfo(entryIds);
			this.updateResClose(unExistRes, res);
		} else {
			Map<String, List<Object>> unExistRes = StockBackFlushUtils.getUnExistBFInfo(entryIds);
			this.updateResClose(unExistRes, res);
		}
	}

	private void updateResClose(Map<String, List<Object>> existRes, Map<String, List<Object>> res) {
		// Copies only the quantity (index 0) from existRes into res, so close flags stay as read
		// from the backflush stock records. A key of existRes that is missing from res is put with
		// a null value.
		for (Map.Entry<String, List<Object>> resInfo : existRes.entrySet()) {
			String key = resInfo.getKey();
			List<Object> value = resInfo.getValue();
			List<Object> list = res.get(key);
			if (res.get(key) != null && value != null) {
				list.set(0, value.get(0));
			}
			res.put(key, list);
		}
	}

	private void setNowBF() {
		// Recomputes editability for every row between beginInit and endInit.
		this.getModel().beginInit();
		int num = this.getModel().getEntryRowCount("billentry");
		for (int i = 0; i < num; i++) {
			setNowBFnable(i);
		}
		this.getModel().endInit();
	}

	private void setNowBFnable(int index) {
		// Fully backflushed ("C") or closed rows lock both quantity fields. Open rows also lock
		// them when automatic backflush is off in the header and the row's transaction type is a
		// backflush one. Otherwise the base quantity is editable, and the secondary quantity is
		// editable only when the row has a secondary unit.
		String bfflag = (String) this.getModel().getValue("bfflag", index);
		boolean bfclose = (boolean) this.getModel().getValue("bfclose", index);
		boolean isbackflush = (boolean) this.getModel().getValue("isbackflush", index);
		boolean autobackflush = (boolean) this.getModel().getValue("autobackflush");
		if ("C".equals(bfflag) || bfclose) {
			this.getView().setEnable(false, index, new String[] { "nowbfqty", "qtyunit2nd" });
		} else {
			// 未勾选自动倒冲且事务类型为倒冲时不可录入本次倒冲数量
			if (!autobackflush && isbackflush) {
				this.getView().setEnable(false, index, new String[] { "nowbfqty", "qtyunit2nd" });
			} else {
				this.getView().setEnable(true, index, new String[] { "nowbfqty" });
				// 有辅单位时辅数量可录
				if (this.getModel().getValue("unit2nd", index) == null) {
					this.getView().setEnable(false, index, new String[] { "qtyunit2nd" });
				} else {
					this.getView().setEnable(true, index, new String[] { "qtyunit2nd" });
				}

			}
		}
	}

	private List<QFilter> getBillFilter() {
		// Order filter for the order picker: the header organisation, plan status "C" and bill
		// status "C". A second filter accepts business status "C" or "A".
		List<QFilter> filters = new ArrayList<QFilter>();

		DynamicObject org = (DynamicObject) this.getModel().getValue("org");
		QFilter filter = new QFilter("org", "=", org.getPkValue());
		filter.and(new QFilter("treeentryentity.planstatus", "=", "C"));
		filter.and(new QFilter("billstatus", "=", "C"));

		filters.add(filter);

		QFilter bizFilter = new QFilter("treeentryentity.bizstatus", "=", "C");
		bizFilter.or(new QFilter("treeentryentity.bizstatus", "=", "A"));
		filters.add(bizFilter);

		return filters;
	}

	private QFilter getBFQFilter(String sourcebill) {
		// Builds the common filter for one source kind from the header organisation, order and
		// source bill numbers, product and date range.
		DynamicObject org = (DynamicObject) this.getModel().getValue("org");
		String orderbillno = (String) this.getModel().getValue("orderbillno");
		String sourceBillnoMain = (String) this.getModel().getValue("sourcebillnomain");
		List<String> orderbillnos = this.getBillnoList(orderbillno);
		List<String> sourceBillnoMains = this.getBillnoList(sourceBillnoMain);
		DynamicObject productidmain = (DynamicObject) this.getModel().getValue("productidmain");
		Date startdate = (Date) this.getModel().getValue("biztimemain_startdate");
		Date enddate = (Date) this.getModel().getValue("biztimemain_enddate");

		String proOrgName = "";
		String orderName = "";
		String biztimeName = "biztime";

		// The organisation, order-number and date field names depend on the source code. A code
		// outside the listed ones leaves the organisation and order field names empty.
		if ("A".equals(sourcebill) || "G".equals(sourcebill)) {
			proOrgName = "productionorg";
			orderName = "billentry.mainbillnumber";
		} else if ("B".equals(sourcebill) || "C".equals(sourcebill) || "H".equals(sourcebill) || "I".equals(sourcebill)) {
			proOrgName = "org";
			orderName = "sumentry.manufacturenun";
			biztimeName = "reportdate";
		} else if ("D".equals(sourcebill)) {
			proOrgName = "org";
			orderName = "outentryentity.manufacturenun";
			biztimeName = "bizdate";
		} else if ("F".equals(sourcebill)) {
			proOrgName = "org";
			orderName = "mftentryseq.headbillno";
			biztimeName = "createtime";
		}

		// Kind-specific conditions follow. Business type "330" applies to in-bills and "3301" to
		// returns, and these also exclude charge-offs and virtual bills. Reports exclude
		// charge-offs, transfers need business type "1" and one of six transfer types, and
		// operation plans need an operation status of E, F or G.
		QFilter filter = new QFilter(proOrgName, "=", org.getPkValue());
		if ("A".equals(sourcebill)) {
			filter.and(new QFilter("biztype.number", "=", "330"));
			filter.and(new QFilter("ischargeoffed", "=", false));
			filter.and(new QFilter("ischargeoff", "=", false));

			// 排除虚拟入库单
			filter.and(new QFilter("isvirtualbill", "=", Boolean.FALSE));
		} else if ("B".equals(sourcebill) || "C".equals(sourcebill) || "H".equals(sourcebill)
				|| "I".equals(sourcebill)) {
			filter.and(new QFilter("sumentry.ischargeoffed", "=", Boolean.FALSE));
			filter.and(new QFilter("ischargeoff", "=", false));
		} else if ("D".equals(sourcebill)) {
			filter.and(new QFilter("outentryentity.biztype", "=", "1"));
			Set<String> ferType = new HashSet<String>(6);
			ferType.add("31");
			ferType.add("33");
			ferType.add("32");

			ferType.add("21");
			ferType.add("22");
			ferType.add("23");
			filter.and(new QFilter("outentryentity.transfertype", "in", ferType));
		} else if ("F".equals(sourcebill)) {
			filter.and(new QFilter("oprentryentity.oprstatus", "in", new String[] { "E", "F", "G" }));

		} else if ("G".equals(sourcebill)) {
			filter.and(new QFilter("biztype.number", "=", "3301"));
			filter.and(new QFilter("ischargeoffed", "=", false));
			filter.and(new QFilter("ischargeoff", "=", false));
			// 排除虚拟入库单
			filter.and(new QFilter("isvirtualbill", "=", Boolean.FALSE));
		}

		filter.and(new QFilter("billstatus", "=", "C"));
		if (!orderbillnos.isEmpty()) {
			filter.and(new QFilter(orderName, "in", orderbillnos));
		}

		if (!sourceBillnoMains.isEmpty()) {
			filter.and(new QFilter("billno", "in", sourceBillnoMains));
		}

		// The end date plus one day is used as an exclusive bound, which includes the whole end
		// day when dates carry no time. For example, the 1st to the 5th becomes >= the 1st and <
		// the 6th.
		if (startdate != null && enddate != null) {
			filter.and(new QFilter(biztimeName, "<", this.addTime(enddate, 1)));
			filter.and(new QFilter(biztimeName, ">=", startdate));
		}
		// The product condition field depends on the kind; returns ("G") get no product condition.
		if (productidmain != null) {
			if ("A".equals(sourcebill)) {
				filter.and(new QFilter("billentry.materialmasterid", "=", productidmain.getPkValue()));
			} else if ("B".equals(sourcebill) || "C".equals(sourcebill) || "H".equals(sourcebill)
					|| "I".equals(sourcebill)) {
				filter.and(new QFilter("sumentry.materielmasterid", "=", productidmain.getPkValue()));
			} else if ("D".equals(sourcebill)) {
				filter.and(new QFilter("outentryentity.outprocessplan.material", "=", productidmain.getPkValue()));
			} else if ("F".equals(sourcebill)) {
				filter.and(new QFilter("material", "=", productidmain.getPkValue()));
			}
		}

		// 扩展点：单据，增加过滤条件
		PluginProxy<IBackFlushFormProvideQueryMapper> extPlugin = PluginProxy.create(null,
				IBackFlushFormProvideQueryMapper.class, "POM_BACKFLUSHFORM_PROVIDEQUERYMAPPER_EXT", null);
		// Extensions can add conditions to this filter object in place, and the same object is
		// returned.
		extPlugin.callReplace(mapper -> {
			mapper.provideQueryQFilter(this.getModel(), filter, sourcebill);
			return null;
		});
		return filter;
	}

	private List<String> getBillnoList(String orderbillno) {
		// Splits a ";"-separated field into bill numbers and drops empty pieces, so "MO1;;MO2;"
		// gives [MO1, MO2]. An empty string gives an empty list, in which case the query filters
		// add no bill-number condition.
		String[] splits = orderbillno.split(";");
		List<String> orderbillnos = new ArrayList<String>(splits.length);
		for (String split : splits) {
			if (!"".equals(split)) {
				orderbillnos.add(split);
			}
		}
		return orderbillnos;
	}

	private Date addTime(Date enddate, int i) {
		// Adds i calendar days to the date through GregorianCalendar, so month and year boundaries
		// roll over.
		Calendar calendar = new GregorianCalendar();
		calendar.setTime(enddate);
		calendar.add(Calendar.DATE, i);
		return calendar.getTime();
	}

	@Override
	public void beforeF7Select(BeforeF7SelectEvent evt) {
		Control con = (Control) evt.getSource();
		String source = con.getKey();

		// Workshop picker. It takes the workshop organisations configured for the header
		// organisation (0 when none is set) with status "C" and enabled, and limits the list to
		// them.
		if ("producedept".equals(source)) {
			DynamicObject org = (DynamicObject) this.getModel().getValue("org");
			Long orgId = 0L;
			if (org != null) {
				orgId = (Long) org.getPkValue();
			}

			QFilter qFilter = BaseDataServiceHelper.getBaseDataFilter("mpdm_workshopsetup", orgId);
			qFilter.and(new QFilter("status", "=", "C"));
			qFilter.and(new QFilter("enable", "=", "1"));
			ListShowParameter listShowParameter = (ListShowParameter) evt.getFormShowParameter();

			DynamicObjectCollection col = QueryServiceHelper.query("mpdm_workshopsetup", "workshoporg",
					new QFilter[] { qFilter });

			// workshoporg is read as a string and parsed to Long for the id filter.
			if (!col.isEmpty()) {
				Set<Long> idSet = new HashSet<>(col.size());
				for (int i = 0; i < col.size(); i++) {
					DynamicObject obj = col.get(i);
					idSet.add(Long.valueOf(obj.getString("workshoporg")));
				}
				listShowParameter.getListFilterParameter().getQFilters().add(new QFilter("id", "in", idSet));
			} else {
				// With no workshop configured, the list falls back to the organisations
				// getAllToOrg returns for that organisation; if there are none of those either,
				// the list is not limited.
				List<Long> toOrg = OrgUnitServiceHelper.getAllToOrg("15", "01", orgId);
				if (!toOrg.isEmpty()) {
					listShowParameter.getListFilterParameter().getQFilters().add(new QFilter("id", "in", toOrg));
				}
			}

			listShowParameter.setCustomParam("isIncludeAllSub", Boolean.valueOf(true));
			listShowParameter.setMultiSelect(false);
			return;
		}

		// The track number picker is limited to enabled numbers with track status "0" and allows a
		// single selection.
		if ("tracknumber".equals(source)) {

			QFilter qFilter = new QFilter("trackstatus", "=", "0");
			qFilter.and(new QFilter("enable", "=", "1"));
			ListShowParameter listShowParameter = (ListShowParameter) evt.getFormShowParameter();
			listShowParameter.setCustomParam("isIncludeAllSub", Boolean.valueOf(true));
			listShowParameter.setMultiSelect(false);
			listShowParameter.getListFilterParameter().getQFilters().add(qFilter);
			return;
		}
	}

	@Override
	public void hyperLinkClick(HyperLinkClickEvent evt) {
		String key = evt.getFieldName();

		String entityKey = this.getModel().getDataEntityType().getName();

		// Opens the bill behind a clicked order or source bill number. The entity follows the
		// clicked column, the row's source code and the form. The bill is loaded by bill number,
		// and the first match is opened.
		if ("orderno".equals(key) || "sourcebillno".equals(key)) {
			String entity = "";
			String sourcebillType = (String) this.getModel().getValue("sourcebillentry", evt.getRowIndex());
			String billno = (String) this.getModel().getValue(key, evt.getRowIndex());
			if ("orderno".equals(key)) {
				if ("im_mdc_ombackflushform".equals(entityKey)) {
					entity = "om_mftorder";
				} else if ("im_mdc_propbackflushform".equals(entityKey)) {
					entity = "prop_mftorder";
				} else {
					entity = "pom_mftorder";
				}
			} else if ("sourcebillno".equals(key) && "A".equals(sourcebillType)) {
				if ("im_mdc_ombackflushform".equals(entityKey)) {
					entity = "im_mdc_omcmplinbill";
				} else {
					entity = "im_mdc_mftmanuinbill";
				}

			} else if ("sourcebillno".equals(key) && "B".equals(sourcebillType)) {
				if ("im_mdc_ombackflushform".equals(entityKey)) {
					entity = "om_processreport";
				} else if ("im_mdc_propbackflushform".equals(entityKey)) {
					entity = "prop_mftorderreport";
				} else {
					entity = "pom_mftorderreport";
				}
			} else if ("sourcebillno".equals(key) && "C".equals(sourcebillType)) {
				if ("im_mdc_ombackflushform".equals(entityKey)) {
					entity = "om_processreport";
				} else if ("im_mdc_propbackflushform".equals(entityKey)) {
					entity = "prop_processreportbill";
				} else {
					entity = "sfc_processreportbill";
				}

			} else if ("sourcebillno".equals(key) && "D".equals(sourcebillType)
					&& (!"im_mdc_ombackflushform".equals(entityKey))) {
				entity = "sfc_protransferbill";
			} else if ("sourcebillno".equals(key) && "F".equals(sourcebillType)
					&& (!"im_mdc_ombackflushform".equals(entityKey))) {
				entity = "sfc_manftech";
			} else if ("sourcebillno".equals(key) && "G".equals(sourcebillType)
					&& (!"im_mdc_ombackflushform".equals(entityKey))) {
				entity = "im_mdc_mftreturnbill";
			}

			// 根据单号查单据ID
			DynamicObject[] bills = BusinessDataServiceHelper.load(entity, "id",
					new QFilter[] { new QFilter("billno", "=", billno) });
			// Nothing opens when no bill has that number.
			if (bills != null && bills.length > 0) {
				BillShowParameter showParameter = ManuFactureTraceUtils.createBillShowParam(entity,
						bills[0].getPkValue());
				this.getView().showForm(showParameter);
			}

		}

	}

	private void start(String opKey) {

		// Opens the progress form im_mdc_backflushpro as a floating window with the operation key.
		// Its close returns through closedCallBack with the action "progressbarap".
		Map<String, Object> para = new HashMap<>();
		para.put("formId", "im_mdc_backflushpro");
		para.put("opKey", opKey);
		FormShowParameter showParameter = FormShowParameter.createFormShowParameter(para);

		CloseCallBack closeCallBack = new CloseCallBack(this, "progressbarap");

		showParameter.setCloseCallBack(closeCallBack);
		showParameter.getOpenStyle().setShowType(ShowType.Floating);
		this.getView().showForm(showParameter);

	}

	private void setButtonEnable(Boolean lock) {
		// Applies the same enabled state to each of the five toolbar items in buttons.
		Arrays.stream(buttons).forEach(button->{
			this.getView().setEnable(lock, button);	
		});
	}

	@Override
	public void beforeClosed(BeforeClosedEvent e) {
		// Closing skips the data-change check, in line with propertyChanged clearing the changed
		// flag.
		super.beforeClosed(e);
		e.setCheckDataChange(false);
	}

}
