/*
 * Drives the payable bill form's issuing and electronic-submission flows through chained confirm
 * dialogs, a modal input form and invoked operations. After "submiteleconfirm" succeeds, the form
 * warns if stored bill numbers would be cleared, then invokes "submitele". The before-hook of
 * "submitele" checks the issue date and may offer to shift the issue, acceptance and expiry dates
 * to today, save, and resubmit. After "issureticket" succeeds, a bill with medium "2" can go
 * through a modal form that collects the bill number and dates before "drawbillsave" runs; any
 * other bill runs "drawbillsave" at once. One instance flag carries the "already checked" state
 * from a confirm reply into the next "submitele" run.
 */
package kd.tmc.cdm.formplugin.payablebill;

import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;
import kd.tmc.fbp.common.helper.TmcParameterHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.formplugin.edit.AbstractTmcBillEdit;

/**
 * Every branch is keyed by an operation key or a callback id, so these string constants must match
 * the ids passed to showConfirm, CloseCallBack and invokeOperation.
 */
public class PayableEleBillEdit extends AbstractTmcBillEdit {
    /**
     * One callback id serves both the "issue online" confirm and the modal input form's close
     * callback; confirmCallBack and closedCallBack tell them apart only by which hook fires.
     */
    private static final String BAR_DRAWBILL = "bar_drawbill";
    private static final String ISSUE_DATE_CONFIRM = "ISSUE_DATE_CONFIRM";
    /**
     * After any of these operations, afterDoOperation invokes "refresh" so that status changes
     * made by the operation show on the form.
     */
    private static final String[] needUpdateOpKeyArr = new String[]{"submitele", "issureticket", "canceldrawbill", "audit", "unaudit"};
    
    /**
     * Set just before "submitele" is invoked again so that beforeDoOperation skips the issue date
     * check once; that method resets it to false on first use, so a later manual submit is checked
     * again.
     */
    private boolean skipIssueDateCheck = false;
    
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        // Only a Yes reply goes on to drawing; any other reply leaves the bill as issued without
        // drawing.
        if (StringUtils.equals(BAR_DRAWBILL, messageBoxClosedEvent.getCallBackId())
                && messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
            DynamicObject dataEntity = this.getModel().getDataEntity(true);
            
            DynamicObject company = dataEntity.getDynamicObject("company");
            String appId = AppMetadataCache.getAppInfo("cdm").getId();
            // The parameter is read for the bill's company, so the company field must be set. When
            // it is true, the input form always opens, even if a bill number is already filled.
            boolean isHaveDraftbillno = (boolean) TmcParameterHelper.getAppParameter(appId, company.getLong("id"), "ishavedraftbillno");
            // When the parameter is off, the form opens only if no bill number exists yet; if a
            // number is present, the bill is saved straight away with its current dates.
            if (!isHaveDraftbillno) {
                String draftbillno = dataEntity.getString("draftbillno");
                if (EmptyUtil.isEmpty(draftbillno)) {
                    showDraftBillnoView();
                } else {
                    callDrawBillSave();
                }
            } else {
                showDraftBillnoView();
            }
            
        } else if ("SUMITELEC_CONFIRM".equals(messageBoxClosedEvent.getCallBackId())) {
            // This is the reply to the warning that submitting will clear the filled bill numbers;
            // only Yes continues to "submitele".
            if(messageBoxClosedEvent.getResult().equals(MessageBoxResult.Yes)){
                this.getView().invokeOperation("submitele");
            }
        } else if (ISSUE_DATE_CONFIRM.equals(messageBoxClosedEvent.getCallBackId())) {
            // Any reply other than Yes also runs "submitele", but with the dates unchanged and the
            // check bypassed.
            if (messageBoxClosedEvent.getResult().equals(MessageBoxResult.Yes)) {
                // 用户确认修改出票日期
                adjustIssueDateAndSubmitEle();
            } else {
                // 用户选择不修改，直接提交电票
                // 设置标记跳过出票日期检查
                skipIssueDateCheck = true;
                this.getView().invokeOperation("submitele");
            }
        }
    }
    
    //显示页面
    private void showDraftBillnoView() {
        //到期日期
        Date expireDate = (Date) getModel().getValue("draftbillexpiredate");
        String draftBillNo = (String) this.getModel().getValue("draftbillno");
        Date issueDate = (Date) this.getModel().getValue("issuedate");
        Date acceptdate = (Date) this.getModel().getValue("acceptdate");
        // The current expiry date, bill number, issue date and acceptance date go in as custom
        // parameters so the modal form can prefill them; any of them may be null.
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("cdm_confirmdrawbill");
        formShowParameter.setCustomParam("expireDate", expireDate);
        formShowParameter.setCustomParam("draftBillNo", draftBillNo);
        formShowParameter.setCustomParam("issueDate", issueDate);
        formShowParameter.setCustomParam("acceptdate", acceptdate);
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        // Closing the modal form calls closedCallBack with this id, which copies the returned
        // values back into the model.
        CloseCallBack callBack = new CloseCallBack(this, BAR_DRAWBILL);
        formShowParameter.setCloseCallBack(callBack);
        this.getView().showForm(formShowParameter);
    }
    
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        if (StringUtils.equals(closedCallBackEvent.getActionId(), BAR_DRAWBILL)) {
            // A null return ends here with the model unchanged and nothing saved.
            if (closedCallBackEvent.getReturnData() == null) {
                return;
            }
            Map<String, Object> returnData = (HashMap<String, Object>) closedCallBackEvent.getReturnData();
            String draftBillNo = (String) returnData.get("draftbillno");
            Date drawDate = (Date) returnData.get("drawdate");
            Date acceptDate = (Date) returnData.get("acceptdate");
            // The model is updated before callDrawBillSave reads the data entity, so the saved
            // bill carries the values just entered.
            this.getModel().setValue("draftbillno", draftBillNo);
            this.getModel().setValue("issuedate", drawDate);
            this.getModel().setValue("acceptdate", acceptDate);
            callDrawBillSave();
        }
    }
    
    /**
     * Runs "drawbillsave" on the in-memory data entity with the "ischekrepeat" variable set to
     * "true". On success it shows a notice and redraws the view; on failure this method does
     * nothing more.
     */
    private void callDrawBillSave() {
        //当前单据
        DynamicObject dynamicObject = this.getModel().getDataEntity(true);
        OperateOption operateOption = OperateOption.create();
        operateOption.setVariableValue("ischekrepeat", "true");
        OperationResult operationResult = TmcOperateServiceHelper.execOperate("drawbillsave", "cdm_payablebill",
                new DynamicObject[]{dynamicObject}, operateOption);
        if (operationResult.isSuccess()) {
            this.getView().showSuccessNotification(ResManager.loadKDString("确认出票成功。", "PayableBillEdit_3",
                    "tmc-cdm-formplugin", new Object[0]));
            //刷新界面
            this.getView().updateView();
        }
    }
    
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate operate = (AbstractOperate)args.getSource();
        String operateKey = operate.getOperateKey();
        // Only "submitele" is intercepted; every other operation gets only the base handling.
        if ("submitele".equals(operateKey)) {
            // 检查是否是用户确认后再次提交电票
            if (skipIssueDateCheck) {
                // The flag is reset before anything else, so the bypass applies to exactly one
                // run.
                skipIssueDateCheck = false; // 重置标记
                // 直接调用实际的提交操作，跳过校验
                this.getView().invokeOperation("beforesubmitele");
                return;
            }
            
            // 获取出票日期和当前系统日期
            Date issueDate = (Date)this.getModel().getValue("issuedate");
            // Example: an issue date one day before the current date makes before() true, so this
            // run is cancelled and the user is asked. An issue date equal to or after the current
            // date passes on. A null issue date is never checked.
            Date currentDate = DateUtils.getCurrentDate();
            
            // 校验：出票日期早于当前系统日期
            if (issueDate != null && issueDate.before(currentDate)) {
                // Cancelling stops this run; confirmCallBack restarts the submit after the user
                // replies.
                args.setCancel(true);
                // 获取单据编码用于提示
                String billNo = (String)this.getModel().getValue("billno");
                String msg = ResManager.loadKDString("%s：票的出票日期早于当前系统日期，是否自动修改出票日期为当前系统日期，同时调整到期日、承兑日期？",
                        "PayableEleBillEdit_4", "tmc-cdm-formplugin", new Object[]{billNo});
                this.getView().showConfirm(msg, MessageBoxOptions.OKCancel, 
                        new ConfirmCallBackListener(ISSUE_DATE_CONFIRM, this));
                return;
            }
            
            // 校验通过，调用实际的提交操作
            this.getView().invokeOperation("beforesubmitele");
        }
    }
    
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        OperationResult opResult = args.getOperationResult();
        // This runs before the specific handling below, so "refresh" is invoked even when a later
        // branch opens a dialog.
        if (Arrays.asList(needUpdateOpKeyArr).contains(operateKey)) {
            this.getView().invokeOperation("refresh");
        }
        // Both success and a non-empty list of succeeded ids are required, so a failed run never
        // starts the electronic submit.
        if ("submiteleconfirm".equals(operateKey) && opResult.isSuccess() && !opResult.getSuccessPkIds().isEmpty()) {
            //已填写票据号码时，提示提交电票后将清空票据号码
            List<Object> ids = opResult.getSuccessPkIds();
            // The stored values are read from the database rather than from the form, for every
            // bill id the operation succeeded on.
            DynamicObjectCollection payBills = QueryServiceHelper.query("cdm_payablebill", "id,draftbillno,basedraftbillno", new QFilter[]{new QFilter("id", "in", ids)});
            // True when any bill has draftbillno or basedraftbillno filled. With none filled there
            // is nothing to clear, so "submitele" is invoked with no warning.
            boolean billNoIsNotNull = payBills.stream().anyMatch(payableBill -> !EmptyUtil.isEmpty(payableBill.getString("draftbillno")) || !EmptyUtil.isEmpty(payableBill.getString("basedraftbillno")));
            if (billNoIsNotNull) {
                this.getView().showConfirm(ResManager.loadKDString("提交电票后，将清空已填写的票据号码，是否继续？",
                        "PayableBillSubmitEleValidator_6",
                        "tmc-cdm-business", new Object[0]), MessageBoxOptions.YesNo, new ConfirmCallBackListener("SUMITELEC_CONFIRM", this));
            } else {
                this.getView().invokeOperation("submitele");
            }
        }
        if ("issureticket".equals(operateKey) && opResult.isSuccess() && !opResult.getSuccessPkIds().isEmpty()) {
            DynamicObject draftBillType = (DynamicObject)this.getModel().getValue("draftbilltype");
            String billMedium = draftBillType.getString("billmedium");
            // The bill type field is read without a null check. Medium "2" asks whether to issue
            // online; any other medium saves the issue directly by primary key.
            if ("2".equals(billMedium)) {
                this.getView().showConfirm(ResManager.loadKDString("电票可以在线出票，是否继续？", "PayableBillEdit_2",
                        "tmc-cdm-formplugin", new Object[0]), MessageBoxOptions.YesNo, ConfirmTypes.Default, new ConfirmCallBackListener(BAR_DRAWBILL, this));
            } else {
                // Unlike callDrawBillSave, this call passes only the primary key and sets no
                // "ischekrepeat" variable.
                OperationResult operationResult = TmcOperateServiceHelper.execOperate("drawbillsave", "cdm_payablebill",new Object[]{this.getModel().getDataEntity().getPkValue()}, OperateOption.create());
                if (operationResult.isSuccess()) {
                    this.getView().showSuccessNotification(ResManager.loadKDString("确认出票成功。", "PayableBillEdit_3",
                            "tmc-cdm-formplugin", new Object[0]));
                    this.getView().updateView();
                }
            }
        }
        
    }
    
    /**
     * 调整出票日期并执行提交电票操作
     */
    private void adjustIssueDateAndSubmitEle() {
        // 获取原日期
        Date issueDate = (Date) this.getModel().getValue("issuedate");
        // All dates are read before any setValue, so the original issue date is still available to
        // compute the offsets.
        Date acceptDate = (Date) this.getModel().getValue("acceptdate");
        Date expireDate = (Date) this.getModel().getValue("draftbillexpiredate");
        Date currentDate = DateUtils.getCurrentDate();
        
        // With no issue date there is no base for offsets, so no date moves and the bill is simply
        // saved and resubmitted.
        if (issueDate != null) {
            // 原出票日期（毫秒），用于计算日期偏移量
            long issueDateMillis = issueDate.getTime();
            
            // 更新出票日期为当前系统日期
            this.getModel().setValue("issuedate", currentDate);
            
            // 调整承兑日期：保持与出票日期的相对间隔
            if (acceptDate != null) {
                // The offset is kept in milliseconds. If the issue date is 5 days before today and
                // acceptance is 2 days after issue, acceptance moves to 2 days after today. A null
                // acceptance date stays as it is.
                long acceptDiff = acceptDate.getTime() - issueDateMillis;
                Date newAcceptDate = new Date(currentDate.getTime() + acceptDiff);
                this.getModel().setValue("acceptdate", newAcceptDate);
            }
            
            // 调整到期日期：保持与出票日期的相对间隔
            if (expireDate != null) {
                // The expiry date is handled the same way: an expiry 180 days after the old issue
                // date becomes 180 days after the current date, so the bill's term length is
                // preserved.
                long expireDiff = expireDate.getTime() - issueDateMillis;
                Date newExpireDate = new Date(currentDate.getTime() + expireDiff);
                this.getModel().setValue("draftbillexpiredate", newExpireDate);
            }
        }
        
        // 保存单据包含日期调整后的数据
        OperationResult saveResult = TmcOperateServiceHelper.execOperate("save", "cdm_payablebill",
                new DynamicObject[]{this.getModel().getDataEntity(true)}, OperateOption.create());
        
        // 保存成功后自动执行提交电票操作
        if (saveResult.isSuccess()) {
            // 标记跳过出票日期检查
            skipIssueDateCheck = true;
            // The flag is set and "submitele" invoked only after a successful save. If the save
            // fails, the adjusted dates stay in the form but nothing is submitted.
            this.getView().invokeOperation("submitele");
        }
    }
    
}
