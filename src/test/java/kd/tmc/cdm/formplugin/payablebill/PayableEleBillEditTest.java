/*
 * Tests the payable bill edit form. Each test stores bill 100 through openBill, drives the form
 * with operations, confirm replies and dialog closes, then checks the exact lines shown and the
 * stored fields. setUp empties the store and stores org 1, bill type 10 with billmedium "2", which
 * the tests treat as electronic, and type 11 with "1". It also sets org 1's ishavedraftbillno to
 * false.
 */
package kd.tmc.cdm.formplugin.payablebill;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Stream;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormView;
import kd.bos.form.MessageBoxResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;

class PayableEleBillEditTest extends PayableBillFixture {

    @BeforeEach
    void setUp() {
        // Clearing first keeps records saved by an earlier test from changing the lookups of this
        // one.
        BusinessDataServiceHelper.clear();
        save("bos_org", "id", 1L);
        save("cdm_billtype", "id", 10L, "billmedium", "2");
        save("cdm_billtype", "id", 11L, "billmedium", "1");
        setIsHaveDraftbillno(1L, false);
    }

    /**
     * Stores bill 100 of org 1 with an electronic bill type and these fields, and opens its form.
     */
    private void openBill(Object... fields) {
        // The defaults come first, so any field passed in replaces them, as the first test does
        // with draftbilltype.
        save(BILL, Stream.concat(Stream.of("id", 100L, "billno", "PB-100", "company", load("bos_org", 1L),
                "draftbilltype", load("cdm_billtype", 10L)), Stream.of(fields)).toArray());
        open(FormView.openBill(new PayableEleBillEdit(), BILL, 100L));
    }

    @Test
    void issuingABillThatIsNotElectronicSavesAtOnce() {
        // Bill type 11 skips the confirm: the issue refreshes, reports success and updates the
        // view in one step.
        openBill("draftbilltype", load("cdm_billtype", 11L));
        view.invokeOperation("issureticket");
        assertEquals(List.of("operation issureticket", "operation refresh", SUCCESS, "update view"), shown());
    }

    @Test
    void issuingOnlineSavesTheNumberAndDatesOfTheDialog() {
        // The dialog receives the bill's expiry, number and dates, and its returned number and
        // dates replace the stored ones.
        openBill("issuedate", day(-1), "acceptdate", today, "draftbillexpiredate", day(180));
        view.invokeOperation("issureticket");
        assertEquals(List.of("operation issureticket", "operation refresh", CONFIRM_ISSUE), shown());
        view.reply(MessageBoxResult.Yes);
        // cdm_confirmdrawbill opens modally with the bill's current dates, shown by day through
        // DynamicObject.text, and a null number.
        assertEquals(List.of("form cdm_confirmdrawbill Modal {expireDate=" + DynamicObject.text(day(180))
                + ", draftBillNo=null, issueDate=" + DynamicObject.text(day(-1))
                + ", acceptdate=" + DynamicObject.text(today) + "}"), shown());
        closeDialog("E100", day(1), day(2));
        assertEquals(List.of(SUCCESS, "update view"), shown());
        DynamicObject bill = load(BILL, 100L);
        assertEquals("E100", bill.getString("draftbillno"));
        assertEquals(day(1), bill.getDate("issuedate"));
        assertEquals(day(2), bill.getDate("acceptdate"));
    }

    @Test
    void submittingAStoredNumberWarnsThatItIsCleared() {
        // A stored number makes submiteleconfirm ask first; after Yes it runs submitele and then
        // beforesubmitele.
        openBill("draftbillno", "E100");
        view.invokeOperation("submiteleconfirm");
        assertEquals(List.of("operation submiteleconfirm",
                "confirm YesNo SUMITELEC_CONFIRM: 提交电票后，将清空已填写的票据号码，是否继续？"), shown());
        view.reply(MessageBoxResult.Yes);
        assertEquals(List.of("operation submitele", "operation beforesubmitele", "operation refresh"), shown());
    }

    @Test
    void aPastIssueDateMovesTheDatesToTodayAndSubmitsAgain() {
        // Worked case: the issue date is 5 days back, so after Yes every date moves 5 days on:
        // issue date from day(-5) to today, accept date from day(-3) to day(2), expiry from
        // day(175) to day(180).
        openBill("issuedate", day(-5), "acceptdate", day(-3), "draftbillexpiredate", day(175));
        view.invokeOperation("submitele");
        // The first submit is cancelled while the question is open, and the Yes reply runs
        // submitele again.
        assertEquals(List.of("operation submitele", issueDateConfirm("PB-100"), "operation submitele cancelled"), shown());
        view.reply(MessageBoxResult.Yes);
        assertEquals(List.of("operation submitele", "operation beforesubmitele", "operation refresh"), shown());
        DynamicObject bill = load(BILL, 100L);
        assertEquals(today, bill.getDate("issuedate"));
        assertEquals(day(2), bill.getDate("acceptdate"));
        assertEquals(day(180), bill.getDate("draftbillexpiredate"));
    }

    @Test
    void theParameterOpensTheDialogEvenForAFilledNumber() {
        // With the parameter false, a filled number lets Yes issue at once with no dialog; once
        // org 1's parameter is true, the dialog opens anyway as the fourth line, after the
        // operation, the refresh and the confirm.
        openBill("draftbillno", "E100");
        view.invokeOperation("issureticket");
        view.reply(MessageBoxResult.Yes);
        assertEquals(List.of("operation issureticket", "operation refresh", CONFIRM_ISSUE, SUCCESS, "update view"), shown());
        setIsHaveDraftbillno(1L, true);
        view.invokeOperation("issureticket");
        view.reply(MessageBoxResult.Yes);
        assertTrue(shown().get(3).startsWith("form cdm_confirmdrawbill Modal"));
    }

    @Test
    void anotherReplyOrAnEmptyDialogIssuesNothing() {
        openBill();
        view.invokeOperation("issureticket");
        // No ends the first issue and closing the dialog with null ends the second; the seventh
        // line is the dialog's form line, and the number stays null.
        view.reply(MessageBoxResult.No);
        view.invokeOperation("issureticket");
        view.reply(MessageBoxResult.Yes);
        view.close(null);
        List<String> lines = shown();
        assertEquals(List.of("operation issureticket", "operation refresh", CONFIRM_ISSUE,
                "operation issureticket", "operation refresh", CONFIRM_ISSUE), lines.subList(0, 6));
        assertEquals(7, lines.size());
        assertNull(load(BILL, 100L).get("draftbillno"));
    }

    @Test
    void anotherReplySubmitsUnchangedOnceAndALaterSubmitIsCheckedAgain() {
        openBill("issuedate", day(-1));
        view.invokeOperation("submitele");
        // Cancel lets the pending submit run once with the dates unchanged, and the next submit
        // asks again.
        view.reply(MessageBoxResult.Cancel);
        view.invokeOperation("submitele");
        assertEquals(List.of("operation submitele", issueDateConfirm("PB-100"), "operation submitele cancelled",
                "operation submitele", "operation beforesubmitele", "operation refresh",
                "operation submitele", issueDateConfirm("PB-100"), "operation submitele cancelled"), shown());
        assertEquals(day(-1), load(BILL, 100L).getDate("issuedate"));
    }

    @Test
    void submittingWithoutAStoredNumberRunsAtOnce() {
        openBill();
        // With no stored number, submiteleconfirm goes straight on to submitele without a
        // question.
        view.invokeOperation("submiteleconfirm");
        assertEquals(List.of("operation submiteleconfirm", "operation submitele", "operation beforesubmitele",
                "operation refresh"), shown());
    }

    @Test
    void onlyTheListedOperationsRefresh() {
        openBill();
        // audit is followed by a refresh and save is not.
        view.invokeOperation("audit");
        view.invokeOperation("save");
        assertEquals(List.of("operation audit", "operation refresh", "operation save"), shown());
    }
}
