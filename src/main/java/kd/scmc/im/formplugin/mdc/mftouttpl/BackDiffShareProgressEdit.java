/*
 * Runs a backflush difference-share job in the background and reports its progress. When data is
 * bound, start reads the parent view's entry grid and the share bill's entries and works out a
 * total count. If the total is above zero, it submits a task to a shared pool; otherwise it marks
 * the bill and sets progress to 100. The progress bar callback polls page-cache keys for the stop
 * flag, percentage, exception text and count. It closes the form once progress reaches 100. On
 * close, the user is asked to confirm if the job is still running, and the log, operation key and
 * count are copied into the parent's page cache.
 */
package kd.scmc.im.formplugin.mdc.mftouttpl;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.form.ConfirmCallBackListener;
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
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;
import kd.scmc.im.opplugin.mdc.backdiffshare.MyTaskBackDiffShare;

import org.apache.commons.lang3.math.NumberUtils;

/**
 * 倒冲差异分摊进度插件
 *
 */
public class BackDiffShareProgressEdit extends AbstractFormPlugin implements ProgresssListener {

    private static final Log logger = LogFactory.getLog(BackDiffShareProgressEdit.class);
    /**
     * Static, so every instance submits to one pool. If creating it fails, the error is only
     * logged and the field stays null.
     */
    private static ThreadPool threadPool ;   // 异步任务线程池
    static{

        try{
            // The pool is sized five.
            threadPool = ThreadPools.newFixedThreadPool("BackDiffShareProgressEdit", 5);
        }catch (Exception e){
            logger.error("static error:"+e.getMessage());
            logger.info("static error:"+e.getStackTrace());
        }

    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Registering here makes the bar call onProgress on each poll.
        ProgressBar bar = this.getView().getControl("progressbarap");
        bar.addProgressListener(this);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Started after binding so the parent view's model and entry grid are already filled.
        start();//直接开始执行任务
    }

    @Override
    public void onProgress(ProgressEvent event) {
        //读取停止标记
        String startProgress = this.getPageCache().get("opProgressStop");
        // Before start writes "0", the stop flag is absent and the bar shows "not started" at 0.
        if(StringUtils.isBlank(startProgress)){
            event.setProgress(0);
            event.setText(ResManager.loadKDString(" 未开始 ", "BackDiffShareProgressEdit_0", "scmc-mm-mdc", new Object[]{}));
            return;
        }
        int progress = 0;
        String text = ResManager.loadKDString("进行中，请稍后。", "BackDiffShareProgressEdit_1", "scmc-mm-mdc", new Object[0]);
        // 判定是否出现异常
        String bfException = this.getPageCache().get("bfexception");
        // start sets this key to "" before setting the stop flag, so any other value, including
        // null, is treated as an error. Setting bfexceptionTag to "1" lets beforeClosed close
        // without asking for confirmation.
        if (!("").equals(bfException)) {
            setProgressTip(ResManager.loadKDString("异步执行过程出现异常，请联系系统管理员查看日志。", "BackDiffShareProgressEdit_2", "scmc-mm-mdc", new Object[]{}));
            event.setText(ResManager.loadKDString("出现异常 ", "BackDiffShareProgressEdit_3", "scmc-mm-mdc", new Object[]{}));
            this.getPageCache().put("bfexceptionTag", "1");
            logger.info("分摊异常：" + bfException);
            return;
        }

        String cacheProgress = this.getPageCache().get("opProgressPro");
        if(StringUtils.isNotBlank(cacheProgress)){
            progress = Integer.parseInt(cacheProgress);
        }
        // Progress shown is capped at 99 while complete closes the form; the steps below still run
        // for this tick.
        if(progress >= 100){
            progress = 99;
            text = ResManager.loadKDString(" 完成 ", "BackDiffShareProgressEdit_4", "scmc-mm-mdc", new Object[0]);
            // 完成后关闭页面
            complete();
        }
        // 终止
        if("1".equals(startProgress)){
            // The stop flag becomes "1" only in confirmCallBack after the user agrees to exit; the
            // percentage is then left unchanged.
            text = ResManager.loadKDString("已取消执行。", "BackDiffShareProgressEdit_5", "scmc-mm-mdc", new Object[0]);
            event.setText(text);
            // 给个友好提示
            setProgressTip(ResManager.loadKDString("当前任务已经终止，正在准备日志，请稍后。", "BackDiffShareProgressEdit_6", "scmc-mm-mdc", new Object[0]));
            return;
        }
        // 进度计算
        String numStr = this.getPageCache().get("backflushnum");
        int num = numStr == null ? 0 : Integer.parseInt(numStr);
        // The processed count is derived from the percentage with integer division: num 40 at
        // progress 25 gives 1000 / 100 = 10, shown as "10/40".
        int indexNum = num * progress / 100;
        if (indexNum < 0) {
            indexNum = 0;
        }
        setProgressTip(String.format(ResManager.loadKDString("处理进度：%1$s/%2$s。", "BackDiffShareProgressEdit_13", "scmc-mm-mdc", new Object[0]), indexNum, num));
        // 修改进度
        event.setProgress(progress);
        event.setText(text);
    }

    /**
     * <pre>
     * 开始启动多线程任务
     * </pre>
     */
    private void start() {

        IFormView parentView = this.getView().getParentView();
        String operateKey = (String) this.getView().getFormShowParameter().getCustomParam("operateKey");
        EntryGrid entryGrid = (EntryGrid)parentView.getControl("billentry");
        DynamicObject[] dataEntitys = entryGrid.getEntryData().getDataEntitys();

        // 成品信息差异分摊信息
        List<DynamicObject> selectInv = new ArrayList<>(dataEntitys.length);
        // A parent entry row is kept only when difshare is true and difnum is not zero.
        for(int i = 0 ; i < dataEntitys.length ;i++){
        	DynamicObject invRow = dataEntitys[i];
        	boolean difshare = invRow.getBoolean("difshare");
        	BigDecimal difnum = invRow.getBigDecimal("difnum");
        	if(difshare && difnum.compareTo(BigDecimal.ZERO) != 0){
        		selectInv.add(invRow);
        	}
        }
        
        DynamicObject invorg = (DynamicObject)parentView.getModel().getValue("invorg");
        DynamicObject org = (DynamicObject)parentView.getModel().getValue("org");
        Object pkValue = parentView.getModel().getDataEntity().getPkValue();
        // 获取单据id
        Long pkid = (Long) pkValue;
        QFilter qf = new QFilter("id", "=", pkid);
        DynamicObjectCollection query = QueryServiceHelper.query("im_mdc_backdifshare",
        		"billentry1.orderentryid,billentry1.inbasenum,billentry1.difshare1", new QFilter[] {qf});
        List<DynamicObject> selectMft = new ArrayList<>(query.size());
        for (DynamicObject rowdata : query) {
        	// Only share-bill entries whose difshare1 flag is true go to the task.
        	Boolean mftDiffshare = rowdata.getBoolean("billentry1.difshare1");
        	if(mftDiffshare){
        		selectMft.add(rowdata);
        	}
		}

        // 触发进度条进度
        this.getView().getPageCache().put("backflushnum", java.lang.Integer.toString(selectInv.size()));   // 总计数
        this.getView().getPageCache().put("bfexception", "");  // 异常信息
        ProgressBar progressBar = this.getView().getControl("progressbarap");
        progressBar.setPercent(0, ResManager.loadKDString("开始执行，请等候。", "BackDiffShareProgressEdit_8", "scmc-mm-mdc", new Object[0]));
        progressBar.start();
        progressBar.run(true);
        // The stop flag is written last, so onProgress reports "not started" until the other keys
        // are set.
        this.getPageCache().put("opProgressStop", "0");//停止标记
        this.getPageCache().put("opProgressPro", "0");//当前进度
        this.getPageCache().put("bfexceptionTag", "0");//出现异常标记

        int total = NumberUtils.toInt(this.getView().getPageCache().get("backflushnum"));
        // For "generate" the total is the number of detail records in status B or C; for
        // "ungenerate" it is the number of linked return orders. Any other key keeps the count of
        // selected entry rows.
        if(operateKey.equals("generate")){
        	total = getDiffShareDetailCount(NumberUtils.toLong(pkValue.toString()));
        }else if(operateKey.equals("ungenerate")){
        	total = getMftproOrderCount(NumberUtils.toLong(pkValue.toString()));
        }
        // With nothing to process, no task runs. The bill's isassagin is set to "A" and progress
        // is set to 100, so the next poll closes the form.
        if(total > 0){
        	// 多线程执行logic
            MyTaskBackDiffShare myTask = new MyTaskBackDiffShare(RequestContext.get(), this.getView().getPageId(), operateKey, selectInv, selectMft, invorg.getPkValue(), pkValue, org.getPkValue());
            threadPool.execute(myTask);
            this.getView().getPageCache().put("backflushnum", java.lang.Integer.toString(total));
            this.getView().getPageCache().put("operateKey", operateKey);
            // 给个友好提示
            setProgressTip(String.format(ResManager.loadKDString("处理进度：0/%1$s。", "BackDiffShareProgressEdit_14", "scmc-mm-mdc", new Object[0]), total));
        }else{
        	this.getView().getPageCache().put("operateKey", operateKey);
        	this.getView().getPageCache().put("backflushnum", java.lang.Integer.toString(total));//进度条更新
        	DynamicObject loadSingle = BusinessDataServiceHelper.loadSingle(pkid, "im_mdc_backdifshare", "id,isassagin");
        	if(loadSingle != null){
        		loadSingle.set("isassagin","A");
        		SaveServiceHelper.save(new DynamicObject[] {loadSingle});
        	}
        	this.getPageCache().put("opProgressPro", "100");
        }
    }

    /**
     * The iscomplete flag lets beforeClosed close without prompting.
     */
    private void complete() {
        this.getPageCache().put("iscomplete", "1");
        this.getView().close();
    }

    private void setProgressTip(String tip) {
        Label lblTip = this.getControl("lblprogress");
        lblTip.setText(tip);
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);

        boolean finished = "1".equals(this.getPageCache().get("iscomplete"));
        // 没有执行完后执行关闭页面操作
        if (!finished && !"1".equals(this.getPageCache().get("afterconfirm"))) {
            // The prompt appears only while no exception is flagged. After an exception, the close
            // goes ahead and the results are passed to the parent.
            if("0".equals(this.getPageCache().get("bfexceptionTag"))){
                // 说明没有出现异常，还在执行，需要阻断关闭操作
                ConfirmCallBackListener listener = new ConfirmCallBackListener("checkContinue", this);
                this.getView().showConfirm(ResManager.loadKDString("退出将终止当前任务，是否继续？", "BackDiffShareProgressEdit_10", "scmc-mm-mdc", new Object[]{}), MessageBoxOptions.YesNo, listener);
                // The close is cancelled here; confirmCallBack only sets flags, so a later close
                // request finds afterconfirm set and proceeds.
                e.setCancel(true);
                return ;
            }
        }
        // 继续执行进行后续处理，可能需要更新日志。
        if("1".equals(this.getPageCache().get("afterconfirm"))){

        	// After the user confirmed exit, nothing is passed to the parent unless a log has been
        	// cached.
        	if(null == this.getPageCache().get("backflushlog")){
        		return ;
        	}
        }
        String operateKey = this.getPageCache().get("operateKey");
        // A null operation key means start never reached its cache writes, so the parent's cache
        // is left untouched.
        if(operateKey == null){
        	return ;
        }
        this.getView().getParentView().getPageCache().put("backflushlog", this.getPageCache().get("backflushlog"));
        this.getView().getParentView().getPageCache().put("operateKey", operateKey);
        this.getView().getParentView().getPageCache().put("backflushnum",this.getPageCache().get("backflushnum"));
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);

        String callBackId = messageBoxClosedEvent.getCallBackId();
        if ("checkContinue".equals(callBackId)) {
            MessageBoxResult result = messageBoxClosedEvent.getResult();
            // Any result except No counts as agreement: the next close skips the prompt, and
            // onProgress shows the cancelled text.
            if (!MessageBoxResult.No.equals(result)) {
                this.getPageCache().put("afterconfirm", "1");
                this.getPageCache().put("opProgressStop", "1");
            }
        }
    }

    /**
     * 获取差异分摊单下分摊状态为B、C的分摊明细记录数
     * @param diffsId 差异分摊单id
     * @return
     */
    public int getDiffShareDetailCount(Long diffsId){
    	// Counts shared detail rows in status B or C that belong to the difference-share detail
    	// records of the given share bill, via a subquery on the "scm" route.
    	String sql = "select count(1)  from t_im_mdc_shdifsharedetail where fid in (select fid from t_im_mdc_difsharedetail where fdiffshareid=?) and fsharestatus in ('B','C')";
    	return (int) DB.query(DBRoute.of("scm"), sql, new Object[]{diffsId},
                rs -> {
                    // Returns 0 when the query yields no row.
                    if (rs.next()) {
                        return rs.getInt(1);
                    }
                    return 0;
                });
    }
    
    /**
     * 获取差异分摊明细关联的生产退料单数量
     * @param diffsId
     * @return
     */
    public int getMftproOrderCount(Long diffsId){
    	Set<Long> proSet = new HashSet<Long>();
    	QFilter qf1 = new QFilter("diffshareid", "=", diffsId);
    	// loadSingle reads one detail record for the share bill, so return orders are counted for
    	// that record only. With no detail record the count is 0.
    	DynamicObject detailDym = BusinessDataServiceHelper.loadSingle("im_mdc_diffsharedetail", "id", new QFilter[]{qf1});
    	if(detailDym != null){
    		QFilter qf2 = new QFilter("billentry.srcbillid", "=", detailDym.getLong("id"));
        	DynamicObject[] mftPros = BusinessDataServiceHelper.load("im_mdc_mftreturnorder", "id", new QFilter[]{qf2});
        	for(DynamicObject mftp:mftPros){
        		// Ids go into a set, so an order with several entries pointing at the same detail
        		// is counted once.
        		proSet.add(mftp.getLong("id"));
        	}
    	}
    	
    	return proSet.size();
    }

}
