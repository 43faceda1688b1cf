/*
 * Shared base for the payable bill plugin tests: it writes records and the ishavedraftbillno
 * parameter into the store, opens a form or list into view, and closes the dialog with the values
 * it returns. A test opens through open, acts on view, then compares shown() with the lines
 * expected since its last check; seen keeps that position, and open resets it to 0. Dates are
 * counted from today with day.
 */
package kd.tmc.cdm.formplugin.payablebill;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.form.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcParameterHelper;
import kd.tmc.fbp.common.util.DateUtils;

/**
 * The host's part shared by the plugin tests: records in the stand-in store, the parameter, the
 * dialog's return and the lines the open view has shown.
 */
class PayableBillFixture {
    static final String BILL = "cdm_payablebill";
    /**
     * Tests compare whole lines, so these texts and the one built by issueDateConfirm must match
     * what the plugins show word for word.
     */
    static final String CONFIRM_ISSUE = "confirm YesNo bar_drawbill: 电票可以在线出票，是否继续？";
    static final String SUCCESS = "success: 确认出票成功。";
    /**
     * Read once per fixture instance, so every day(n) within one test counts from the same day.
     */
    final Date today = DateUtils.getCurrentDate();
    FormView view;
    private int seen;

    void open(FormView opened) {
        view = opened;
        seen = 0;
    }

    /**
     * fields alternate between name and value; a name given twice keeps its later value, which
     * lets callers put defaults first and overrides after them.
     */
    static DynamicObject save(String entity, Object... fields) {
        DynamicObject record = new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
        for (int i = 0; i < fields.length; i += 2) {
            record.set((String) fields[i], fields[i + 1]);
        }
        BusinessDataServiceHelper.save(new DynamicObject[]{record});
        return record;
    }

    /**
     * Takes [0] directly, so a record that is not stored fails with an index error instead of
     * giving null.
     */
    static DynamicObject load(String entity, long id) {
        return BusinessDataServiceHelper.load(new Object[]{id}, EntityMetadataCache.getDataEntityType(entity))[0];
    }

    static void setIsHaveDraftbillno(long orgId, boolean value) {
        TmcParameterHelper.setAppParameter(AppMetadataCache.getAppInfo("cdm").getId(), orgId, "ishavedraftbillno", value);
    }

    /**
     * billNos is the text placed before the question, for example "PB-1、PB-2" for two bills.
     */
    static String issueDateConfirm(String billNos) {
        return "confirm OKCancel ISSUE_DATE_CONFIRM: " + billNos
                + "：票的出票日期早于当前系统日期，是否自动修改出票日期为当前系统日期，同时调整到期日、承兑日期？";
    }

    /**
     * day(-1) is yesterday and day(180) is 180 days after today.
     */
    Date day(int days) {
        return DateUtils.getNextDay(today, days);
    }

    void closeDialog(String draftBillNo, Date drawDate, Date acceptDate) {
        Map<String, Object> returnData = new HashMap<>();
        returnData.put("draftbillno", draftBillNo);
        returnData.put("drawdate", drawDate);
        returnData.put("acceptdate", acceptDate);
        view.close(returnData);
    }

    /**
     * The lines the view has shown since the last call.
     */
    List<String> shown() {
        List<String> lines = view.getShown();
        // The lines are copied so the returned list does not change when the view shows more; seen
        // then moves to the end, so the next call returns only newer lines.
        List<String> unseen = new ArrayList<>(lines.subList(seen, lines.size()));
        seen = lines.size();
        return unseen;
    }
}
