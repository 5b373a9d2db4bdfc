/*
 * Drives the progress dialog for a backflush run started from the parent form's selected billentry
 * rows. After data binding, start seeds the page cache, prepares an im_mdc_backflushlog object,
 * applies tail-difference handling for backflush and submits OMTaskBackFlush or MyTaskBackFlush
 * tasks, which receive this page's id, to a shared pool of 11 threads. onProgress polls page cache
 * keys for the total and finished counts, the exception text, the stop flag and the backflush log,
 * updates the bar, and closes the dialog once the log exists and all rows are done. beforeClosed
 * asks for confirmation while the run is incomplete, confirmCallBack sets the stop flag, and the
 * final close copies the log key to the parent page cache.
 */
package kd.scmc.im.formplugin.mdc.mftouttpl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DBRoute;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.sequence.SequenceReader;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;
import kd.scmc.im.business.mdc.backflush.TailDiffBackFlushHelper;
import kd.scmc.im.opplugin.mdc.backflush.MyTaskBackFlush;
import kd.scmc.im.opplugin.mdc.backflush.OMTaskBackFlush;

public class BackFlushProgressEdit extends AbstractFormPlugin implements ProgresssListener{
	
	/**
	 * Shared by all dialog instances; its 11 threads match the largest number of per-row tasks
	 * start submits in one call.
	 */
	private static ThreadPool threadPool = ThreadPools.newFixedThreadPool("BackFlushProgressEdit", 11);
	
	/**日志**/
    private static final Log logger = LogFactory.getLog(BackFlushProgressEdit.class);
	
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		ProgressBar bar = this.getView().getControl("progressbarap");
		// Registers this plugin so the bar's polling calls onProgress.
		bar.addProgressListener(this);
	}
	
	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		// The run begins as soon as the dialog has bound its data, with no further user action.
		start();
	}
	
    @Override
    public void onProgress(ProgressEvent progressEvent) {
    	String startProgress = getPageCache().get("opProgressStop");
    	// A blank stop flag means start has not yet written its cache entries, so the bar shows
    	// the not-started state at 0.
    	if (StringUtils.isBlank(startProgress)) {
    		progressEvent.setProgress(0);
    		final String startText = ResManager.loadKDString(" 未开始 ", "BackFlushProgressEdit_0", "scmc-mm-mdc",
    				new Object[0]);
    		progressEvent.setText(startText);
    		return;
    	}
    	int progess = 0;
    	final String bpProcess = ResManager.loadKDString("进行中，请稍后。", "BackFlushProgressEdit_1", "scmc-mm-mdc",
    			new Object[0]);
    	String text = bpProcess;
    	String bfException = getPageCache().get("bfexception");
    	// start seeds bfexception with an empty string; any other value, including null once the
    	// key has been removed below, takes this branch and shows the exception text without
    	// updating the percentage.
    	if(!"".equals(bfException)){
    		setProgressTip(ResManager.loadKDString("生成过程出现异常，请联系系统管理员查看日志。",
					"BackFlushProgressEdit_2", "scmc-mm-mdc", new Object[0]));
    		progressEvent.setText(ResManager.loadKDString("出现异常 ", "BackFlushProgressEdit_3",
					"scmc-mm-mdc", new Object[0]));
    		// Tag 1 lets beforeClosed close the dialog without the confirmation prompt.
    		getPageCache().put("bfexceptionTag", "1");
    		getPageCache().remove("bfexception");
    		logger.info("倒冲异常："+bfException);
    		return;
    	}
    	final String cacheProgress = getPageCache().get("opProgressPro");
    	if (StringUtils.isNotBlank(cacheProgress)) {
    		// 读取缓存中的进度
    		progess = Integer.parseInt(cacheProgress);
    	}
    	String numStr = getPageCache().get("backflushnum");
    	int indexNum = Integer.parseInt(getPageCache().get("backflushfinishnum"));
    	String bflog = getPageCache().get("backflushlog");
    	// Completion is reached either by a cached percentage of 100 or by the finished count
    	// equalling the selected row count; the dialog closes only when a backflush log has also
    	// been cached.
    	if(progess >= 100 || Integer.parseInt(numStr) == indexNum){
    		if(bflog != null) {
    			getPageCache().put("iscomplete", "1");
    			progess = 100;// 强制一个进度做关闭处理
    			text = ResManager.loadKDString(" 完成 ", "BackFlushProgressEdit_4",
    					"scmc-mm-mdc", new Object[0]);
	        	long start = System.currentTimeMillis();
	        	getView().close();
	        	logger.info("生产倒冲平台进度条页面关闭，耗时：" + (System.currentTimeMillis()-start));
    		}
    	}
    	// Without a cached log, a finished run is held at 99 so the bar does not show done before
    	// the log is ready.
    	if((progess >= 100 || Integer.parseInt(numStr) == indexNum) && bflog == null) {
    		progess = 99;
    	}
    	// 停止中状态
		if ("1".equals(startProgress)) {
			// Stop flag 1 is set by confirmCallBack; from then on this branch returns before the
			// percentage is updated.
			text = ResManager.loadKDString("已取消执行。", "BackFlushProgressEdit_5",
					"scmc-mm-mdc", new Object[0]);
			progressEvent.setText(text);
			setProgressTip(ResManager.loadKDString("当前任务已经终止，正在准备倒冲日志，请稍后。",
					"BackFlushProgressEdit_6", "scmc-mm-mdc", new Object[0]));
			return;
		}
		int num = numStr == null ? 0 : Integer.parseInt(numStr);
		// With 3 of 5 rows finished, the tip shows 3 as the processed count and 5 as the total.
		setProgressTip(String.format(ResManager.loadKDString("处理进度：%1$s/%2$s。",
				"BackFlushProgressEdit_13", "scmc-mm-mdc", new Object[0]), indexNum, num));
		
    	progressEvent.setProgress(progess);
    	progressEvent.setText(text);
    }
    
	/**从父页面选中的分录发起倒冲平台操作 **/
	private void start() {
		logger.info("生产倒冲平台进度条开始：");
		IFormView parentView = this.getView().getParentView();
		EntryGrid entryGrid = (EntryGrid)parentView.getControl("billentry");
		int[] selectRows = entryGrid.getSelectRows();
		List<DynamicObject> selectDym = new ArrayList<>(selectRows.length);
		for (int i = 0; i < selectRows.length; i++) {
			selectDym.add(parentView.getModel().getEntryRowEntity("billentry", selectRows[i]));
		}
		// Copies parent settings and the counters into this page's cache, where onProgress reads
		// backflushnum and backflushfinishnum; bfexception starts empty to mean no error.
		getView().getPageCache().put("pagecachebfinvqty", parentView.getModel().getValue("bfinvqty").toString());
		getView().getPageCache().put("batchbfqty", parentView.getModel().getValue("batchbfqty").toString());
		getView().getPageCache().put("backflushnum", Integer.toString(selectRows.length));
		getView().getPageCache().put("backflushfinishnum", "0");
		getView().getPageCache().put("bfexception", "");
		
		ProgressBar progressBar = getView().getControl("progressbarap");
		progressBar.setPercent(0,
				ResManager.loadKDString("开始执行，请稍候。", "BackFlushProgressEdit_15", "scmc-mm-mdc", new Object[0]));
		progressBar.start();
		progressBar.run(true);
		
		// 更新缓存
		getPageCache().put("opProgressStop", "0");
		// The stop flag of 0 set just before moves onProgress past its not-started branch; the
		// percentage and the exception tag also start at zero.
		getPageCache().put("opProgressPro", "0");
		getPageCache().put("bfexceptionTag", "0");//默认无异常
			
		/******进入具体倒冲实现逻辑部分*******/
		String name = parentView.getModel().getDataEntityType().getName();
		FormShowParameter formShowParameter = this.getView().getFormShowParameter();
		String operateKey = (String)formShowParameter.getCustomParam("opKey");
		// generate is treated as backflush, so it also gets tail-difference handling and per-row
		// batching.
		if(operateKey.equals("generate")) {
			operateKey = "backflush";
		}
		final ORM orm = ORM.create();
		final DynamicObject backFlushLog = orm.newDynamicObject("im_mdc_backflushlog");
		IDataEntityType t = backFlushLog.getDataEntityType();
		DBRoute rt = new DBRoute(t.getDBRouteKey());
		SequenceReader seqReader = new SequenceReader(rt);
		// The primary key must be assigned before billno is built from it, e.g. a key of 123 gives
		// billno mo123.
		seqReader.autoSetPrimaryKey(new DynamicObject[] {backFlushLog}, t);
		backFlushLog.set("billstatus", "C");
		backFlushLog.set("billno", "mo" + backFlushLog.getPkValue());
		backFlushLog.set("createtime", TimeServiceHelper.now());
		backFlushLog.set("modifytime", TimeServiceHelper.now());
		backFlushLog.set("creator", UserServiceHelper.getCurrentUser("id"));
		backFlushLog.set("modifier", UserServiceHelper.getCurrentUser("id"));
		
		// Defaults to pom_mftstock; the om and prop backflush forms switch to their own stock
		// entity, which is then cached under mftstockentity.
		String stockName = "pom_mftstock";
		// 1.确定生产或委外
		if ("im_mdc_ombackflushform".equals(name)) {
			stockName = "om_mftstock";
		} else if ("im_mdc_propbackflushform".equals(name)) {
			stockName = "prop_mftstock";
		}
		// 2.倒冲操作时先做尾差处理
		if (StringUtils.equalsIgnoreCase(operateKey, "backflush"))
			TailDiffBackFlushHelper.excuteHand(selectDym, stockName);
		getView().getPageCache().put("mftstockentity", stockName);
		// 3.倒冲
		if ("im_mdc_ombackflushform".equals(name)) {// 调用委外倒冲逻辑
			// The om path runs one task over all rows and does not receive the log object or the
			// shared counter.
			OMTaskBackFlush myTask = new OMTaskBackFlush(RequestContext.get(), this.getView().getPageId(), selectDym,
					operateKey);
			threadPool.execute(myTask);
		}else {
			Integer batchbfqty = (Integer)parentView.getModel().getValue("batchbfqty");
			// One counter shared by every MyTaskBackFlush submitted in this call.
			AtomicInteger finishActomicInteger = new AtomicInteger();
			if(batchbfqty == 1 && "backflush".equals(operateKey)) {
				int size = selectDym.size();
				// Up to 11 rows get one task per row, which uses at most the pool's 11 threads.
				if(size <= 11) {
					for(int i = 0;i < size; ++i) {
						List<DynamicObject> selectDymBs = new ArrayList<>(16);
						selectDymBs.add(selectDym.get(i));
						MyTaskBackFlush myTask = new MyTaskBackFlush(RequestContext.get(), this.getView().getPageId(), selectDymBs,operateKey, backFlushLog,finishActomicInteger);
				        threadPool.execute(myTask); 
					}
				}else {
					// Larger selections use groups of ceil(size/10) rows, which yields at most ten
					// tasks; e.g. 25 rows give groups of 3, so 9 tasks, and 100 rows give 10
					// groups of 10.
					int sum = (size + 9) / 10;
					List<List<DynamicObject>> batchNeedPushList = splitList(selectDym,sum);
					for(int i = 0;i < batchNeedPushList.size(); ++i) {
						MyTaskBackFlush myTask = new MyTaskBackFlush(RequestContext.get(), this.getView().getPageId(), batchNeedPushList.get(i),operateKey, backFlushLog,finishActomicInteger);
				        threadPool.execute(myTask); 
					}
				}
			}else {
				// When batch backflush is off or the operation is not backflush, a single task
				// handles every selected row.
				MyTaskBackFlush myTask = new MyTaskBackFlush(RequestContext.get(), this.getView().getPageId(), selectDym,
						operateKey, backFlushLog,finishActomicInteger);
		        threadPool.execute(myTask); 
			}
		}
		
		String tip = String.format(
				ResManager.loadKDString("处理进度：0/%1$s。", "BackFlushProgressEdit_14", "scmc-mm-mdc", new Object[0]),
				selectRows.length);
		setProgressTip(tip);
    }

	/**
	 * 设置进度文本提示
	 */
	private void setProgressTip(String tip) {
		Label lblTip = (Label)getControl("lblprogress");
		lblTip.setText(tip);
	}
	
	/**
     * 对数据进行分组，每组 len 条
     */
    public static <T> List<List<T>> splitList(List<T> list, int len) {
        // Null or empty input, or a length below 1, returns an immutable empty list.
        if (list == null || list.isEmpty() || len < 1) {
            return Collections.emptyList();
        }
        List<List<T>> result = new ArrayList<>(16);
        int size = list.size();
        // count is the ceiling of size/len; e.g. 7 items with len 3 give 3 groups covering indexes
        // 0-2, 3-5 and 6.
        int count = (size + len - 1) / len;
        for (int i = 0; i < count; i++) {
            // Each group is a subList view of the input, so the input list must not be
            // structurally changed while the groups are in use.
            List<T> subList = list.subList(i * len, ((i + 1) * len > size ? size : len * (i + 1)));
            result.add(subList);
        }
        return result;
    }
    
	@Override
	public void beforeClosed(BeforeClosedEvent e) {
		super.beforeClosed(e);
		String iscomplete = getPageCache().get("iscomplete");
		boolean finished = "1".equals(iscomplete);
		// Prompts only while the run is incomplete, not yet confirmed and not in the exception
		// state; the close is cancelled until the user confirms.
		if (!finished && !"1".equals(getPageCache().get("afterconfirm")) && 
				"0".equals(getPageCache().get("bfexceptionTag"))) {
			// 任务未执行完且未确认过，询问用户是否确认退出
			ConfirmCallBackListener listener =
					new ConfirmCallBackListener("checkContinue", this);
			this.getView()
					.showConfirm(
							ResManager.loadKDString("退出将终止当前任务，是否继续？",
									"BackFlushProgressEdit_10", "scmc-mm-mdc", new Object[0]),
							MessageBoxOptions.YesNo, listener);
			e.setCancel(true);
			return;
		}
		// After confirmation the close goes ahead, but nothing is written to the parent while the
		// log is still missing.
		if("1".equals(getPageCache().get("afterconfirm"))) {
			if(null == getPageCache().get("backflushlog")) {
				logger.info("生产倒冲平台进度条关闭失败，日志未生成");
				return;
			}
		}
		// 回写倒冲日志到父页面
		this.getView().getParentView().getPageCache().put("backflushlog", getPageCache().get("backflushlog"));
	}
	
	@Override
	public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
		super.confirmCallBack(messageBoxClosedEvent);
		String callBackId = messageBoxClosedEvent.getCallBackId();
		if ("checkContinue".equals(callBackId)) {
			// Any answer other than No counts as confirming; the earlier close stays cancelled, so
			// the dialog closes on the next attempt.
			MessageBoxResult result = messageBoxClosedEvent.getResult();
			// 用户确认退出
			if (!MessageBoxResult.No.equals(result)) {
				// 再次点击关闭，进度正常停止
				getPageCache().put("afterconfirm", "1");
				getPageCache().put("opProgressStop", "1");// 打断当前状态
			}
		}
	}
}
