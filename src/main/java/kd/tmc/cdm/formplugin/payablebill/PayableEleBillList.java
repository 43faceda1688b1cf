/*
 * Drives the payable-bill list screen through two multi-step flows, plus a list data provider.
 * Confirming issuance runs issureticket, then a confirm prompt, then the modal cdm_confirmdrawbill
 * dialog, whose returned values are written onto the bills and saved with drawbillsave. Electronic
 * submission runs submiteleconfirm, then an optional prompt, then submitele, whose pre-operation
 * check offers to move past issue dates to today before beforesubmitele is invoked. The instance
 * flag skipIssueDateCheck carries one decision from a prompt or save to the next submitele call,
 * so that call does not ask again. The nested list data provider fills the credit and surety
 * amount columns for each page of rows.
 */
package kd.tmc.cdm.formplugin.payablebill;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.cdm.common.enums.BillTypeUnitEnum;
import kd.tmc.cdm.common.enums.DraftTranStatusEnum;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;
import kd.tmc.fbp.common.helper.TmcParameterHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.formplugin.list.AbstractTmcBillBaseList;

public class PayableEleBillList extends AbstractTmcBillBaseList {

    /**
     * Static so that the nested static data provider class can also log through it.
     */
    private static final Log logger = LogFactory.getLog(PayableEleBillList.class);
    /**
     * Used both as the confirm-prompt callback id and as the close-callback action id of the
     * cdm_confirmdrawbill dialog, so confirmCallBack and closedCallBack both branch on it.
     */
    public static final String BAR_DRAWBILL = "bar_drawbill";
    private static final String ISSUE_DATE_CONFIRM = "ISSUE_DATE_CONFIRM";
    /**
     * Operations after whose success, with at least one succeeded primary key, the list is
     * refreshed in afterDoOperation.
     */
    private static final String[] needUpdateOpKeyArr = {"submitele", "drawbillsave", "canceldrawbill"};
    /**
     * One-shot flag. It is set just before submitele is re-invoked and cleared by the first
     * beforeDoOperation that sees it, so only that next submission skips the issue-date prompt.
     */
    private boolean skipIssueDateCheck = false;
    /**
     * Column keys the data provider fills. It computes them only when the list's row type actually
     * contains these properties.
     */
    private static final String SURETYREMAINAMOUNT = "suretyremainamount";
    private static final String AMOUNTOFCREDIT = "amountofcredit";
    /**
     * Handles the answers of the three confirm prompts this list raises, telling them apart by
     * callback id.
     */
    @Override
    public void confirmCallBack(final MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        if (StringUtils.equals(BAR_DRAWBILL, messageBoxClosedEvent.getCallBackId())) {
            if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
                // The issureticket checks in afterDoOperation only raise this prompt when a single
                // bill is selected, so the first queried row is that bill and its dates prefill
                // the dialog.
                List<Long> selectIds = getSelectedIdList();
                DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("cdm_payablebill", "id, draftbillexpiredate, issuedate, acceptdate, draftbillno", new QFilter[]{
                        new QFilter("id", "in", selectIds.toArray())});
                Date expireDate = dynamicObjects.get(0).getDate("draftbillexpiredate");
                Date issueDate = dynamicObjects.get(0).getDate("issuedate");
                Date acceptdate = dynamicObjects.get(0).getDate("acceptdate");
                String draftBillNo = dynamicObjects.get(0).getString("draftbillno");
                FormShowParameter formShowParameter = new FormShowParameter();
                formShowParameter.setFormId("cdm_confirmdrawbill");
                formShowParameter.setCustomParam("expireDate", expireDate);
                formShowParameter.setCustomParam("draftBillNo", draftBillNo);
                formShowParameter.setCustomParam("issueDate", issueDate);
                formShowParameter.setCustomParam("acceptdate", acceptdate);
                // The modal dialog is given a close callback with the same id so that
                // closedCallBack receives the values the user confirms.
                formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
                CloseCallBack callBack = new CloseCallBack(this, BAR_DRAWBILL);
                formShowParameter.setCloseCallBack(callBack);
                getView().showForm(formShowParameter);
            }
        } else if ("SUMITELEC_CONFIRM".equals(messageBoxClosedEvent.getCallBackId())) {
            if (messageBoxClosedEvent.getResult().equals(MessageBoxResult.Yes)) {
                getView().invokeOperation("submitele");
            }
        } else if (ISSUE_DATE_CONFIRM.equals(messageBoxClosedEvent.getCallBackId())) {
            if (messageBoxClosedEvent.getResult().equals(MessageBoxResult.Yes)) {
                adjustIssueDateAndSubmitEle();
            } else {
                skipIssueDateCheck = true;
                getView().invokeOperation("submitele");
            }
        }
    }

    @Override
    public void closedCallBack(final ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        if (StringUtils.equals(closedCallBackEvent.getActionId(), BAR_DRAWBILL)) {
            // Null return data means the dialog was closed without confirming, so nothing is
            // changed.
            if (closedCallBackEvent.getReturnData() == null) {
                return;
            }
            List<Long> selectIds = getSelectedIdList();
            DynamicObjectType type = EntityMetadataCache.getDataEntityType("cdm_payablebill");
            // Full objects are loaded rather than queried so they can be modified and passed to
            // drawbillsave, and so the draftbilltype reference is available for the expiry
            // calculation.
            DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load(selectIds.toArray(), type);
            // The dialog returns a map under the keys draftbillno, drawdate and acceptdate. The
            // drawdate value becomes the issue date.
            Map<String, Object> returnData = (HashMap)closedCallBackEvent.getReturnData();
            String draftBillNo = (String)returnData.get("draftbillno");
            Date drawDate = (Date)returnData.get("drawdate");
            Date acceptdate = (Date)returnData.get("acceptdate");
            for (DynamicObject dynamicObject : dynamicObjects) {
                dynamicObject.set("draftbillno", draftBillNo);
                dynamicObject.set("issuedate", drawDate);
                dynamicObject.set("acceptdate", acceptdate);
                dynamicObject.set("draftbilltranstatus", DraftTranStatusEnum.SUCCESS.getValue());
                // Runs after the new issue date is set, because the default expiry date is
                // computed from it.
                issuedateChange(dynamicObject);
            }
            final OperateOption operateOption = OperateOption.create();
            // The ischekrepeat variable travels with the drawbillsave operation; this plugin does
            // not read it itself.
            operateOption.setVariableValue("ischekrepeat", "true");
            logger.info("is set param");
            OperationResult operationResult = TmcOperateServiceHelper.execOperate("drawbillsave", "cdm_payablebill", dynamicObjects, operateOption);
            callDrawbillSave(operationResult);
        }

    }

    /**
     * Reports only success: the notification and refresh appear only when a result exists and
     * succeeded. A failed or missing result shows nothing from here.
     */
    private void callDrawbillSave(OperationResult operationResult) {
        if(EmptyUtil.isNoEmpty(operationResult)) {
            if (operationResult.isSuccess()) {
                this.getView().showSuccessNotification(ResManager.loadKDString("确认出票成功。",
                        "PayableEleBillList_3", "tmc-cdm-formplugin", new Object[0]));
                this.getView().invokeOperation("refresh");
            }
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // The operation key tells a submitele call apart from the other operations passing through
        // this hook.
        AbstractOperate operate = (AbstractOperate)args.getSource();
        String operateKey = operate.getOperateKey();
        if ("submitele".equals(operateKey)) {
            // Consumes the one-shot flag. The prompt is skipped and the current submitele is not
            // cancelled.
            if (skipIssueDateCheck) {
                skipIssueDateCheck = false;
                getView().invokeOperation("beforesubmitele");
                return;
            }
            // Collects the bill numbers of selected bills whose issue date is before the current
            // date, joined with "、". Example: bill B1 issued yesterday, B2 issued today and B3
            // with no issue date give the list "B1". A null issue date never triggers the prompt.
            List<Long> selectIds = getSelectedIdList();
            if (EmptyUtil.isNoEmpty(selectIds)) {
                DynamicObjectCollection payBills = QueryServiceHelper.query(
                        "cdm_payablebill", "id,billno,issuedate",
                        new QFilter[]{new QFilter("id", "in", selectIds.toArray())});
                Date currentDate = DateUtils.getCurrentDate();
                StringBuilder tipMsg = new StringBuilder();
                for (DynamicObject payBill : payBills) {
                    Date issueDate = payBill.getDate("issuedate");
                    if (issueDate != null && issueDate.before(currentDate)) {
                        String billNo = payBill.getString("billno");
                        if (tipMsg.length() > 0) {
                            tipMsg.append("、");
                        }
                        tipMsg.append(billNo);
                    }
                }
                if (tipMsg.length() > 0) {
                    // Cancels this submitele so nothing is submitted until the user answers.
                    // confirmCallBack then re-invokes submitele, either after adjusting the dates
                    // or with the flag set.
                    args.setCancel(true);
                    String msg = ResManager.loadKDString("%s：票的出票日期早于当前系统日期，是否自动修改出票日期为当前系统日期，同时调整到期日、承兑日期？",
                            "PayableEleBillList_9", "tmc-cdm-formplugin", tipMsg.toString());
                    getView().showConfirm(msg, MessageBoxOptions.OKCancel,
                            new ConfirmCallBackListener(ISSUE_DATE_CONFIRM, this));
                    return;
                }
            }
            // Reached when nothing is selected or no issue date is in the past. The pre-submit
            // operation is invoked and submitele itself is not cancelled.
            getView().invokeOperation("beforesubmitele");
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        OperationResult opResult = args.getOperationResult();

        // Refreshes only when the operation succeeded and at least one primary key succeeded. A
        // success with no keys leaves the list as it is.
        if (Arrays.asList(needUpdateOpKeyArr).contains(operateKey) && opResult.isSuccess() && !opResult.getSuccessPkIds().isEmpty()) {
            this.getView().invokeOperation("refresh");
        }

        // 提交电票后，将清空已填写的票据号码
        if ("submiteleconfirm".equals(operateKey) && opResult.isSuccess() && !opResult.getSuccessPkIds().isEmpty()) {
            List<Object> ids = opResult.getSuccessPkIds();
            DynamicObjectCollection payBills = QueryServiceHelper.query("cdm_payablebill", "id,draftbillno,basedraftbillno", new QFilter[]{new QFilter("id", "in", ids)});
            // True when at least one succeeded bill has either number filled. The user is then
            // warned before submission; otherwise submitele runs at once.
            boolean billNoIsNotNull = payBills.stream().anyMatch(payableBill -> !EmptyUtil.isEmpty(payableBill.getString("draftbillno")) || !EmptyUtil.isEmpty(payableBill.getString("basedraftbillno")));
            if (billNoIsNotNull) {
                String msg = ResManager.loadKDString("提交电票后，将清空已填写的票据号码，是否继续？", "PayableBillSubmitEleValidator_6", "tmc-cdm-business");
                this.getView().showConfirm(msg, MessageBoxOptions.YesNo, new ConfirmCallBackListener("SUMITELEC_CONFIRM", this));
            } else {
                this.getView().invokeOperation("submitele");
            }
        }

        // Tracks only the first succeeded bill. It looks for an electronic pay deal whose sourceid
        // is that bill and whose backflag is "0", and opens it read-only in a new main tab.
        if ("relationtrackdown".equals(operateKey) && opResult.isSuccess()) {
            if (opResult.getSuccessPkIds().size() > 0) {
                Object pkValue = args.getOperationResult().getSuccessPkIds().get(0);
                QFilter qFilter = new QFilter("sourceid", "=", pkValue).and(new QFilter("backflag", "=", "0"));
                DynamicObject electronicPayDeal = QueryServiceHelper.queryOne("cdm_electronic_pay_deal", "id,sourceid", qFilter.toArray());
                if (!EmptyUtil.isEmpty(electronicPayDeal)) {
                    BillShowParameter parameter = new BillShowParameter();
                    parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                    parameter.setAppId("cdm");
                    parameter.setFormId("cdm_electronic_pay_deal");
                    parameter.setPkId(electronicPayDeal.getLong("id"));
                    parameter.setStatus(OperationStatus.VIEW);
                    getView().showForm(parameter);
                } else {
                    String msg = ResManager.loadKDString("没有联查数据。", "CdmBizResource_167", "tmc-cdm-common");
                    getView().showTipNotification(msg);
                }
            }
        }
        // Confirms issuance for the selected bills. Depending on a per-company parameter and
        // whether draft numbers are filled, it either prompts for the dialog or saves directly
        // through drawbillsave.
        if ("issureticket".equals(operateKey) && opResult.isSuccess() && !opResult.getSuccessPkIds().isEmpty()) {
            List<Long> selectIds = getSelectedIdList();
            if (selectIds.isEmpty()) {
                return;
            }
            QFilter filterId = new QFilter("id", "in", selectIds);
            DynamicObjectCollection payableBills = QueryServiceHelper.query("cdm_payablebill", "id,draftbilltranstatus,billstatus,draftbilltype.billmedium,company,draftbillno",
                    filterId.toArray());
            Set<Boolean> booleanSet = new HashSet<>();
            boolean isNeedShowView = true;
            if (EmptyUtil.isNoEmpty(payableBills)) {
                // Reads the ishavedraftbillno parameter once per distinct company. The set
                // therefore holds one or two values: two means the selected companies disagree.
                Set<Long> companyIdSet = payableBills.stream().map(e -> e.getLong("company")).collect(Collectors.toSet());
                String appId = AppMetadataCache.getAppInfo("cdm").getId();
                for (Long companyId : companyIdSet) {
                    boolean isHaveDraftbillno = (boolean)TmcParameterHelper.getAppParameter(appId, companyId, "ishavedraftbillno");
                    booleanSet.add(isHaveDraftbillno);
                }
                // Rejects mixed parameter values, or the parameter being true with several bills
                // selected. Example: bills of company A (true) and company B (false) give {true,
                // false}, size 2, and are rejected.
                if (booleanSet.size() > 1 || (booleanSet.contains(true) && selectIds.size() > 1)) {
                    String msg = ResManager.loadKDString("不支持选择多条数据确认出票。", "PayableEleBillList_7", "tmc-cdm-formplugin");
                    getView().showTipNotification(msg);
                    return;
                } else if (booleanSet.size() == 1 && booleanSet.contains(false)) {

                    List<DynamicObject> noDraftbillnoList = payableBills.stream()
                            .filter(e -> EmptyUtil.isEmpty(e.getString("draftbillno")))
                            .collect(Collectors.toList());
                    if (EmptyUtil.isNoEmpty(noDraftbillnoList)) {
                        if (selectIds.size() != 1) {
                            String msg = ResManager.loadKDString(
                                    "批量确认出票仅支持操作已填写票据号码的单据",
                                    "PayableEleBillList_8", "tmc-cdm-formplugin");
                            getView().showTipNotification(msg);
                            return;
                        }
                    } else {
                        // 参数设置不选填票据号码，但单据都已经填写了票据号码
                        isNeedShowView = false;
                    }
                }
            }
            // The first row's bill medium decides for the whole selection whether the dialog is
            // offered.
            String billMedium = payableBills.get(0).getString("draftbilltype.billmedium");
            // Prompts only when the medium is "2" and the dialog is still needed. Otherwise
            // drawbillsave runs directly on the queried ids, with the bills' current values and no
            // dialog.
            if ("2".equals(billMedium) && isNeedShowView) {
                String msg = ResManager.loadKDString("电票可以在线出票，是否继续？", "PayableEleBillList_2", "tmc-cdm-formplugin");
                this.getView().showConfirm(msg, MessageBoxOptions.YesNo, ConfirmTypes.Default,
                        new ConfirmCallBackListener(BAR_DRAWBILL, this));
            } else {
                Object[] ids = payableBills.stream().map(s -> s.get("id")).toArray();
                OperationResult operationResult = TmcOperateServiceHelper.execOperate("drawbillsave", "cdm_payablebill", ids, OperateOption.create());
                callDrawbillSave(operationResult);
            }
        }

    }

    //出票日期改变带出默认到期日期
    private void issuedateChange(DynamicObject payBillDy) {
        // Writes the default expiry date only when the bill has none, or when its current expiry
        // is later than the default. An earlier expiry is never pushed later, and a null default
        // changes nothing.
        Date draftBillExpireDate = getDraftBillDefaultExpireDate(payBillDy);
        Date date =  payBillDy.getDate("draftbillexpiredate");
        if(date == null && draftBillExpireDate != null
                || (draftBillExpireDate != null && date != null && date.after(draftBillExpireDate))){
            payBillDy.set("draftbillexpiredate", draftBillExpireDate);
        }
    }

    //根据票据类型计算默认到期日期
    private Date getDraftBillDefaultExpireDate(DynamicObject payBillDy) {
        // Returns null when there is no bill type, no issue date, or a unit that is neither month
        // nor day. The period comes from the type's defaulttime and its defaultunit.
        DynamicObject draftbilltypeDO = payBillDy.getDynamicObject("draftbilltype");
        if (EmptyUtil.isNoEmpty(draftbilltypeDO)) {
            Date draftbillexpiredate = null;
            int validitytime =  draftbilltypeDO.getInt("defaulttime");
            String unit = draftbilltypeDO.getString("defaultunit");
            Date issuedate = payBillDy.getDate("issuedate");
            //计算到期日期=出票日+票据有效期
            if (StringUtils.equals(unit, BillTypeUnitEnum.MONTH.getValue()) && issuedate != null) {
                //取若干个月后的日期
                draftbillexpiredate = DateUtils.getNextMonth(issuedate,validitytime);
                // When the shifted date's day of month differs from the issue day, stepping back
                // by that day-of-month count lands on the last day of the preceding month.
                // Example: a result on the 28th is moved back 28 days to the last day of the month
                // before.
                if (draftbillexpiredate.getDate() !=  issuedate.getDate()) {
                    //目标日期与出票日不是同一天时，回退到上月末
                    draftbillexpiredate =  DateUtils.getNextDay(draftbillexpiredate,-draftbillexpiredate.getDate());
                }
            } else if (StringUtils.equals(unit, BillTypeUnitEnum.DAY.getValue()) && issuedate != null) {
                // Day unit: the issue date plus validitytime days, for example the 10th plus 30
                // days.
                draftbillexpiredate =  DateUtils.getNextDay(issuedate,validitytime);
            }
            return draftbillexpiredate;
        }
        return null;
    }

    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        super.beforeCreateListDataProvider(args);
        // Installs the custom provider, so every page the list loads goes through its getData.
        args.setListDataProvider(new GetListDataProvider());
    }

    /**
     * Fills the credit and surety amount columns of each page with amounts looked up per bill id.
     * Rows with no match get zero.
     */
    static class GetListDataProvider extends ListDataProvider {

        @Override
        public DynamicObjectCollection getData(int start, int limit) {
            // Works only on the requested page, so the lookups below are bounded by the page size.
            DynamicObjectCollection rows = super.getData(start, limit);
            if (rows.isEmpty()) {
                return rows;
            }
            List<Object> ids = new ArrayList<>(rows.size());
            boolean isContainSurety = false;
            boolean isContainCredit = false;
            // Column presence is read from the first row's type, which all rows of the page share.
            // If neither column is shown, the page is returned untouched and no queries run.
            DataEntityPropertyCollection properties = rows.get(0).getDataEntityType().getProperties();
            if (properties.containsKey(SURETYREMAINAMOUNT)) {
                isContainSurety = true;
            }
            if (properties.containsKey(AMOUNTOFCREDIT)) {
                isContainCredit = true;
            }
            logger.info("isContainCredit is:" + isContainCredit + ",isContainSurety:" + isContainSurety);
            if (!isContainSurety && !isContainCredit) {
                return rows;
            }

            rows.forEach(row -> ids.add(row.getLong("id")));

            if (ids.size() == 0) {
                return rows;
            }
            // These maps stay empty when a query is skipped or finds nothing, which sends every
            // row to the zero branch below.
            Map<Long, List<DynamicObject>> draftIdAndCreditMap = new HashMap<>(8);
            Map<Long, List<DynamicObject>> draftIdAndSuretyMap = new HashMap<>(8);

            if (isContainCredit || isContainSurety) {
                // Only bills with rptype paybill are considered. Rows of other types never enter
                // the maps and receive zero amounts.
                DynamicObjectCollection payDraftList = QueryServiceHelper.query("cdm_payablebill", "id,creditlimit,paybilltype,source,sourcebillid", new QFilter[] {new QFilter("id", "in", ids), new QFilter("rptype", "=", "paybill")});
                if (isContainCredit) {
                    // Bills with a credit limit set. Their credit-use records are fetched only
                    // when they are not released, have billstatus "C" and belong to a credit limit
                    // that is not closed.
                    Set<Long> hasCreditPayDraftIdSet = payDraftList.stream().filter(e -> EmptyUtil.isNoEmpty(e.getLong("creditlimit"))).map(x -> x.getLong("id")).collect(Collectors.toSet());
                    if (EmptyUtil.isNoEmpty(hasCreditPayDraftIdSet)) {
                        QFilter source_qFilter = new QFilter("sourcebillid", "in", hasCreditPayDraftIdSet);
                        QFilter isrele_qFilter = new QFilter("isrelease", "=", "0");
                        QFilter status_qFilter = new QFilter("billstatus", "=", "C");
                        QFilter isclose_qFilter = new QFilter("creditlimit.isclose", "=", false);
                        DynamicObjectCollection creditUses = QueryServiceHelper.query("cfm_credituse", "sourcebillentryid,sourcebillid, realamt", new QFilter[] {source_qFilter, isrele_qFilter, status_qFilter, isclose_qFilter});
                        if (EmptyUtil.isNoEmpty(creditUses)) {
                            // Groups the credit uses by source bill id, which is the payable bill
                            // id, for the per-row lookup below.
                            draftIdAndCreditMap = creditUses.stream().collect(Collectors.groupingBy(e -> e.getLong("sourcebillid")));
                        }
                        if (EmptyUtil.isNoEmpty(draftIdAndCreditMap) && draftIdAndCreditMap.size() > 0) {
                            Map<Long, List<DynamicObject>> finalDraftIdAndCreditMap = draftIdAndCreditMap;
                            List<DynamicObject> fromApplyPayBills = payDraftList.stream().filter(e -> !finalDraftIdAndCreditMap.containsKey(e.getLong("sourcebillid")) && "apply".equals(e.getString("source"))).collect(Collectors.toList());
                            Map<Long, Set<Long>> applyIdAndDraftIdMap = new HashMap<>(8);
                            if (EmptyUtil.isNoEmpty(fromApplyPayBills)) {
                                for (DynamicObject fromApplyPayBill : fromApplyPayBills) {
                                    long applyId = fromApplyPayBill.getLong("sourcebillid");
                                    long draftId = fromApplyPayBill.getLong("id");
                                    if (applyIdAndDraftIdMap.containsKey(applyId)) {
                                        applyIdAndDraftIdMap.get(applyId).add(draftId);
                                    } else {
                                        Set<Long> draftIdSet = new HashSet<>(8);
                                        draftIdSet.add(draftId);
                                        applyIdAndDraftIdMap.put(applyId, draftIdSet);
                                    }
                                }
                            }
                        }
                    }
                }

                if (isContainSurety) {
                    // Bills whose paybilltype text contains "guarantee" have their surety bills
                    // looked up through the entry's debtbillid.
                    Set<Long> hasSuretyPayDraftIdSet = payDraftList.stream().filter(e -> EmptyUtil.isNoEmpty(e.getString("paybilltype")) && e.getString("paybilltype").contains("guarantee")).map(x -> x.getLong("id")).collect(Collectors.toSet());
                    if (EmptyUtil.isNoEmpty(hasSuretyPayDraftIdSet)) {
                        QFilter source_qFilter = new QFilter("entry.debtbillid", "in", hasSuretyPayDraftIdSet);
                        DynamicObjectCollection suretybills = QueryServiceHelper.query("fbd_suretybill", "entry.debtbillid,surplusamount,id", new QFilter[] {source_qFilter});
                        if (EmptyUtil.isNoEmpty(suretybills)) {
                            // Groups the surety bills by the debt bill id, which is the payable
                            // bill id.
                            draftIdAndSuretyMap = suretybills.stream().collect(Collectors.groupingBy(e -> e.getLong("entry.debtbillid")));
                        }
                    }
                }

            }

            for (DynamicObject row : rows) {
                long draftBillId = row.getLong("id");
                // When several credit uses match one bill, only the first record's realamt is
                // shown.
                if (isContainCredit && (EmptyUtil.isNoEmpty(draftIdAndCreditMap) && draftIdAndCreditMap.size() > 0) && EmptyUtil.isNoEmpty(draftIdAndCreditMap.get(draftBillId))) {
                    List<DynamicObject> creditDyList = draftIdAndCreditMap.get(draftBillId);
                    DynamicObject creditDy = creditDyList.get(0);
                    BigDecimal realamt = creditDy.getBigDecimal("realamt");
                    row.set(AMOUNTOFCREDIT, realamt);
                } else if (isContainCredit) {
                    row.set(AMOUNTOFCREDIT, BigDecimal.ZERO);
                }
                // When several surety bills match one bill, only the first record's surplusamount
                // is shown.
                if (isContainSurety && (EmptyUtil.isNoEmpty(draftIdAndSuretyMap) && draftIdAndSuretyMap.size() > 0) && EmptyUtil.isNoEmpty(draftIdAndSuretyMap.get(draftBillId))) {
                    List<DynamicObject> suretyDyList = draftIdAndSuretyMap.get(draftBillId);
                    DynamicObject suretyDy = suretyDyList.get(0);
                    BigDecimal surplusamount = suretyDy.getBigDecimal("surplusamount");
                    row.set(SURETYREMAINAMOUNT, surplusamount);
                } else if (isContainSurety){
                    row.set(SURETYREMAINAMOUNT, BigDecimal.ZERO);
                }
            }
            return rows;
        }
    }

    /**
     * Moves each past issue date to the current date and shifts the accept and expiry dates by the
     * same offset, keeping their distance from issuance. Example: issued 3 days ago, accepted 1
     * day after issue and expiring 180 days after issue gives issue today, accept today plus 1 day
     * and expiry today plus 180 days.
     */
    private void adjustIssueDateAndSubmitEle() {
        List<Long> selectIds = getSelectedIdList();
        if (EmptyUtil.isEmpty(selectIds)) {
            return;
        }
        DynamicObjectType type = EntityMetadataCache.getDataEntityType("cdm_payablebill");
        DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load(selectIds.toArray(), type);
        Date currentDate = DateUtils.getCurrentDate();
        for (DynamicObject payableBill : dynamicObjects) {
            Date issueDate = payableBill.getDate("issuedate");
            // Bills with no issue date, or one not in the past, are left unchanged, but they are
            // still saved below along with the others.
            if (issueDate != null && issueDate.before(currentDate)) {
                // The old issue time is kept before it is overwritten, because both offsets are
                // measured from it. Millisecond arithmetic also preserves any time-of-day
                // difference.
                long issueDateMillis = issueDate.getTime();

                payableBill.set("issuedate", currentDate);

                Date acceptDate = payableBill.getDate("acceptdate");
                if (acceptDate != null) {
                    long acceptDiff = acceptDate.getTime() - issueDateMillis;
                    Date newAcceptDate = new Date(currentDate.getTime() + acceptDiff);
                    payableBill.set("acceptdate", newAcceptDate);
                }

                Date expireDate = payableBill.getDate("draftbillexpiredate");
                if (expireDate != null) {
                    long expireDiff = expireDate.getTime() - issueDateMillis;
                    Date newExpireDate = new Date(currentDate.getTime() + expireDiff);
                    payableBill.set("draftbillexpiredate", newExpireDate);
                }
            }
        }
        // Unlike issuedateChange, the expiry date is shifted rather than recomputed from the bill
        // type.
        OperationResult saveResult = TmcOperateServiceHelper.execOperate("save", "cdm_payablebill",
                dynamicObjects, OperateOption.create());
        // Only a successful save sets the flag and resubmits, so the next submitele skips the
        // prompt. A failed save stops the flow here without submitting.
        if (saveResult.isSuccess()) {
            skipIssueDateCheck = true;
            getView().invokeOperation("submitele");
        }

    }
}
