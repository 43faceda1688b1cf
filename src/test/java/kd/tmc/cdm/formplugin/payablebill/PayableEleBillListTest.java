/*
 * Tests the payable bill list. setUp empties the store and adds orgs 1 and 2, plus bill type 10
 * with a default validity of 30 days and type 11 with 1 month, both with billmedium "2". It sets
 * ishavedraftbillno to false for both orgs. Each test stores bills through bill, opens the list,
 * selects rows, invokes operations and replies, then compares the shown lines and stored fields. A
 * list refresh shows its rows again as row lines, which is why they follow each refresh in the
 * expected lists.
 */
package kd.tmc.cdm.formplugin.payablebill;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.stream.Stream;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.form.FormView;
import kd.bos.form.MessageBoxResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tmc.cdm.common.enums.DraftTranStatusEnum;

class PayableEleBillListTest extends PayableBillFixture {

    @BeforeEach
    void setUp() {
        BusinessDataServiceHelper.clear();
        save("bos_org", "id", 1L);
        save("bos_org", "id", 2L);
        save("cdm_billtype", "id", 10L, "billmedium", "2", "defaultunit", "day", "defaulttime", 30L);
        save("cdm_billtype", "id", 11L, "billmedium", "2", "defaultunit", "month", "defaulttime", 1L);
        setIsHaveDraftbillno(1L, false);
        setIsHaveDraftbillno(2L, false);
    }

    /**
     * Stores a bill of org 1 with a bill type of 30 days and these fields.
     */
    private static void bill(long id, Object... fields) {
        // The defaults come first so the fields passed in replace them; billno is "PB-" followed
        // by the id.
        save(BILL, Stream.concat(Stream.of("id", id, "billno", "PB-" + id, "company", load("bos_org", 1L),
                "draftbilltype", load("cdm_billtype", 10L)), Stream.of(fields)).toArray());
    }

    /**
     * Opens the bill list with these columns, selects these ids and passes over the rows shown.
     */
    private void openList(String columns, Long... selectedIds) {
        // The rows shown on opening are read and dropped by shown(), so each test checks from its
        // first operation; with no ids given, the selection is empty.
        open(FormView.openList(new PayableEleBillList(), BILL, columns));
        view.setSelectedIds(List.of(selectedIds));
        shown();
    }

    /**
     * The dialog returns the number "E" plus the id, with drawDate as both the issue and the
     * accept date.
     */
    private void issue(long id, Date drawDate) {
        view.setSelectedIds(List.of(id));
        view.invokeOperation("issureticket");
        view.reply(MessageBoxResult.Yes);
        closeDialog("E" + id, drawDate, drawDate);
    }

    @Test
    void issuingOneBillSavesTheDialogValuesWithStatusAndExpiry() {
        bill(1L, "issuedate", day(-1));
        openList("billno", 1L);
        view.invokeOperation("issureticket");
        // Unlike the edit form, the list shows the confirm with no refresh before it; the dialog
        // gets a null expiry and accept date because the bill has neither.
        assertEquals(List.of("operation issureticket", CONFIRM_ISSUE), shown());
        view.reply(MessageBoxResult.Yes);
        assertEquals(List.of("form cdm_confirmdrawbill Modal {expireDate=null, draftBillNo=null, issueDate="
                + DynamicObject.text(day(-1)) + ", acceptdate=null}"), shown());
        // Worked case: the dialog returns today as the issue date and type 10 counts 30 days, so
        // the stored expiry is day(30), and the status becomes the success code.
        closeDialog("E1", today, day(1));
        assertEquals(List.of(SUCCESS, "operation refresh", "row {id=1, billno=PB-1}"), shown());
        DynamicObject bill = load(BILL, 1L);
        assertEquals("E1", bill.getString("draftbillno"));
        assertEquals(today, bill.getDate("issuedate"));
        assertEquals(day(1), bill.getDate("acceptdate"));
        assertEquals(DraftTranStatusEnum.SUCCESS.getValue(), bill.getString("draftbilltranstatus"));
        assertEquals(day(30), bill.getDate("draftbillexpiredate"));
    }

    @Test
    void submittingNamesEveryBillIssuedBeforeTodayAndMovesTheirDates() {
        // Bills 1 and 2 are issued before today and bill 3 today, so only PB-1 and PB-2 are named,
        // joined by 、.
        bill(1L, "issuedate", day(-2), "acceptdate", day(-1));
        bill(2L, "issuedate", day(-1));
        bill(3L, "issuedate", today);
        openList("billno", 1L, 2L, 3L);
        view.invokeOperation("submitele");
        // After Yes, bill 1 moves 2 days on, so its accept date goes from day(-1) to day(1), and
        // bill 2 moves 1 day to today.
        assertEquals(List.of("operation submitele", issueDateConfirm("PB-1、PB-2"), "operation submitele cancelled"), shown());
        view.reply(MessageBoxResult.Yes);
        assertEquals(List.of("operation submitele", "operation beforesubmitele", "operation refresh"), shown().subList(0, 3));
        assertEquals(today, load(BILL, 1L).getDate("issuedate"));
        assertEquals(day(1), load(BILL, 1L).getDate("acceptdate"));
        assertEquals(today, load(BILL, 2L).getDate("issuedate"));
    }

    @Test
    void trackingDownOpensThePayDealOfTheBillOrSaysThereIsNone() {
        bill(1L);
        bill(2L);
        // Each bill has a pay deal whose sourceid is the bill id; deal 500 has backflag "0" and
        // deal 501 has "1".
        save("cdm_electronic_pay_deal", "id", 500L, "sourceid", 1L, "backflag", "0");
        save("cdm_electronic_pay_deal", "id", 501L, "sourceid", 2L, "backflag", "1");
        openList("billno", 1L);
        view.invokeOperation("relationtrackdown");
        view.setSelectedIds(List.of(2L));
        view.invokeOperation("relationtrackdown");
        // Bill 1 opens deal 500 in view status in a new tab, while bill 2, whose only deal has
        // backflag "1", gets the no-data tip.
        assertEquals(List.of("operation relationtrackdown", "form cdm_electronic_pay_deal MainNewTabPage pk=500 VIEW {}",
                "operation relationtrackdown", "tip: 没有联查数据。"), shown());
    }

    @Test
    void theAmountColumnsComeFromTheCreditUseAndTheSuretyBill() {
        save("cfm_creditlimit", "id", 900L, "isclose", false);
        // The bill is a paybill with an open credit limit and paybilltype guarantee, with an
        // unreleased credit use in status C and a surety bill that lists it; its row shows the
        // use's realamt 100.00 and the surety bill's surplusamount 30.00.
        bill(1L, "rptype", "paybill", "creditlimit", load("cfm_creditlimit", 900L), "paybilltype", "guarantee");
        creditUse(1L, "0", "C", 900L);
        suretyBill(1L);
        open(FormView.openList(new PayableEleBillList(), BILL, "billno,amountofcredit,suretyremainamount"));
        assertEquals(List.of("row {id=1, billno=PB-1, amountofcredit=100.00, suretyremainamount=30.00}"), shown());
    }

    @Test
    void theAmountsAreZeroWithoutAMatchAndUntouchedWithoutTheirColumns() {
        save("cfm_creditlimit", "id", 900L, "isclose", false);
        save("cfm_creditlimit", "id", 901L, "isclose", true);
        // Bills 1 to 4 are normal, not guarantee, and each misses one credit condition: bill 1's
        // use is released, bill 2's status is B, bill 3's credit limit 901 is closed, and bill 4
        // has no use.
        for (long id = 1; id <= 4; id++) {
            bill(id, "rptype", "paybill", "creditlimit", load("cfm_creditlimit", id == 3 ? 901L : 900L), "paybilltype", "normal");
            suretyBill(id);
        }
        creditUse(1L, "1", "C", 900L);
        creditUse(2L, "0", "B", 900L);
        creditUse(3L, "0", "C", 901L);
        // Bill 5 meets every credit and surety condition of the previous test except its rptype,
        // recbill.
        bill(5L, "rptype", "recbill", "creditlimit", load("cfm_creditlimit", 900L), "paybilltype", "guarantee");
        creditUse(5L, "0", "C", 900L);
        suretyBill(5L);
        open(FormView.openList(new PayableEleBillList(), BILL, "amountofcredit,suretyremainamount"));
        // With no billno column, each row's first comma follows its id, and the rest must be the
        // two zero amounts.
        for (String row : shown()) {
            assertEquals(", amountofcredit=0, suretyremainamount=0}", row.substring(row.indexOf(',')));
        }
        open(FormView.openList(new PayableEleBillList(), BILL, "billno"));
        // Without the amount columns, bill 5's row, the fifth, holds only its id and billno.
        assertEquals("row {id=5, billno=PB-5}", shown().get(4));
    }

    private static void creditUse(long billId, String isRelease, String billStatus, long creditLimitId) {
        // The credit use takes the bill id as both its own id and its sourcebillid; its realamt is
        // 100.00.
        save("cfm_credituse", "id", billId, "sourcebillid", billId, "isrelease", isRelease, "billstatus", billStatus,
                "creditlimit", load("cfm_creditlimit", creditLimitId), "realamt", new BigDecimal("100.00"));
    }

    private static void suretyBill(long billId) {
        // The surety bill points at the bill through one entry row whose debtbillid is the bill
        // id, and has 30.00 left.
        DynamicObject row = new DynamicObject(new DynamicObjectType("entry"));
        row.set("debtbillid", billId);
        DynamicObjectCollection entry = new DynamicObjectCollection();
        entry.add(row);
        save("fbd_suretybill", "id", billId, "surplusamount", new BigDecimal("30.00"), "entry", entry);
    }

    @Test
    void theParameterAndTheNumbersDecideHowSeveralBillsAreIssued() {
        // Bills 1 and 2 of org 1 and bill 3 of org 2 have numbers and bill 4 has none; only org
        // 2's parameter is set.
        bill(1L, "draftbillno", "E1");
        bill(2L, "draftbillno", "E2");
        bill(3L, "draftbillno", "E3", "company", load("bos_org", 2L));
        bill(4L);
        setIsHaveDraftbillno(2L, true);
        openList("billno", 1L, 3L);
        // Bills 1 and 3 get the tip against choosing several bills while only org 2's parameter is
        // set; bills 1 and 2 then get the same tip once org 1's parameter is set.
        view.invokeOperation("issureticket");
        setIsHaveDraftbillno(1L, true);
        view.setSelectedIds(List.of(1L, 2L));
        view.invokeOperation("issureticket");
        setIsHaveDraftbillno(1L, false);
        view.setSelectedIds(List.of(1L, 4L));
        // With org 1's parameter off again, bills 1 and 4 get the batch tip because bill 4 has no
        // number; bills 1 and 2, both numbered, then issue together with no confirm line before
        // the success.
        view.invokeOperation("issureticket");
        assertEquals(List.of("operation issureticket", "tip: 不支持选择多条数据确认出票。",
                "operation issureticket", "tip: 不支持选择多条数据确认出票。",
                "operation issureticket", "tip: 批量确认出票仅支持操作已填写票据号码的单据"), shown());
        view.setSelectedIds(List.of(1L, 2L));
        view.invokeOperation("issureticket");
        assertEquals(List.of("operation issureticket", SUCCESS, "operation refresh"), shown().subList(0, 3));
    }

    @Test
    void theDefaultExpiryFollowsTheBillTypeUnlessAnEarlierOneIsSet() {
        // Bills 1 and 2 use type 11, one month; bill 3 keeps type 10, 30 days, but already has an
        // expiry of day(1).
        bill(1L, "draftbilltype", load("cdm_billtype", 11L));
        bill(2L, "draftbilltype", load("cdm_billtype", 11L));
        bill(3L, "draftbillexpiredate", day(1));
        openList("billno");
        // January 31 plus one month runs past February, so the expiry steps back to its last day.
        issue(1L, nextYear(Calendar.JANUARY, 31));
        // January 15 plus one month gives February 15.
        issue(2L, nextYear(Calendar.JANUARY, 15));
        // Issued today, bill 3 would default to day(30), but its stored day(1) is earlier and is
        // kept.
        issue(3L, today);
        assertEquals(nextYear(Calendar.MARCH, 0), load(BILL, 1L).getDate("draftbillexpiredate"));
        assertEquals(nextYear(Calendar.FEBRUARY, 15), load(BILL, 2L).getDate("draftbillexpiredate"));
        assertEquals(day(1), load(BILL, 3L).getDate("draftbillexpiredate"));
    }

    /**
     * That day of next year; day 0 is the last day of the month before.
     */
    private Date nextYear(int month, int dayOfMonth) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(today);
        // Calendar is lenient by default, so a day of 0 rolls back to the last day of the month
        // before; the hour and smaller fields keep today's values.
        calendar.set(calendar.get(Calendar.YEAR) + 1, month, dayOfMonth);
        return calendar.getTime();
    }

    @Test
    void anotherReplyStopsIssuanceOrSubmitsUnchangedOnce() {
        bill(1L, "issuedate", day(-1));
        openList("billno", 1L);
        view.invokeOperation("issureticket");
        // No leaves the issue with only its confirm line; Cancel on the submit question runs the
        // submit once unchanged, which refreshes and shows the row, and the next submit asks
        // again.
        view.reply(MessageBoxResult.No);
        view.invokeOperation("submitele");
        view.reply(MessageBoxResult.Cancel);
        view.invokeOperation("submitele");
        assertEquals(List.of("operation issureticket", CONFIRM_ISSUE,
                "operation submitele", issueDateConfirm("PB-1"), "operation submitele cancelled",
                "operation submitele", "operation beforesubmitele", "operation refresh", "row {id=1, billno=PB-1}",
                "operation submitele", issueDateConfirm("PB-1"), "operation submitele cancelled"), shown());
        // The Cancel run left the issue date at yesterday.
        assertEquals(day(-1), load(BILL, 1L).getDate("issuedate"));
    }

    @Test
    void onlyASucceededListedOperationRefreshes() {
        bill(1L);
        openList("billno", 1L);
        // With bill 1 selected, drawbillsave succeeds and refreshes; with id 9, which is not
        // stored, it fails and no refresh follows.
        view.invokeOperation("drawbillsave");
        view.setSelectedIds(List.of(9L));
        view.invokeOperation("drawbillsave");
        assertEquals(List.of("operation drawbillsave", "operation refresh", "row {id=1, billno=PB-1}",
                "operation drawbillsave", "operation drawbillsave failed"), shown());
    }
}
