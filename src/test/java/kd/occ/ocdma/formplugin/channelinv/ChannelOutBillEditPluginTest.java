/*
 * Drives the channel out-bill edit page through PageTestSupport and checks both the page model and
 * the ococic_channeloutbill records that each action leaves behind. Each test builds a page with
 * addNew or open, acts on it through setValue, pick, scan, clicks, row events and closeForm, and
 * then reads the page values, the stored bill and the page log. The log records tips, confirms,
 * client calls and status changes in order, so many assertions depend on which entry comes last.
 * Some tests first change stored data with set or put a channelId into the parent page cache, and
 * the next addNew picks up different defaults because of it.
 */
package kd.occ.ocdma.formplugin.channelinv;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Date;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormView;
import kd.bos.form.field.FieldEdit;
import kd.occ.ocbase.common.util.DateUtil;
import kd.occ.ocdma.formplugin.PageTestSupport;

class ChannelOutBillEditPluginTest extends PageTestSupport {
    /**
     * Entity name of the stored out-bill. count, stored and saved read it to prove what a save
     * actually persisted.
     */
    private static final String BILL = "ococic_channeloutbill";
    /**
     * Bill type id under which orderchannelid becomes must-input and outdirection becomes A. Type
     * 4011 is used against it as the type where neither holds.
     */
    private static final long SALE_OUT = 1028196345158206464L;

    /**
     * Passes the edit form id, and billentry as the entry name, to the base class.
     */
    ChannelOutBillEditPluginTest() {
        super("ocdma_channeloutbill_edit", "billentry");
    }

    /**
     * Opens stored bill 5002 in edit status. Several tests rely on its two rows, its bill number
     * CHANNELOUTBILL-0901 and the serial SN1003 on row 0.
     */
    private FormView edit5002() {
        return open(OperationStatus.EDIT, "billid=5002");
    }

    /**
     * Reads the stored bill by the id the page currently holds, so it only finds a record once a
     * save has assigned that id.
     */
    private static DynamicObject saved(FormView p) {
        return stored(BILL, v(p, "id"));
    }

    /**
     * Sorts the serial numbers of the chnloutbill_sn subentry before printing, so the check does
     * not depend on stored row order. For example, SN0002 and SN0001 give "[SN0001, SN0002]".
     */
    private static String serials(DynamicObject entry) {
        return entry.getDynamicObjectCollection("chnloutbill_sn").stream().map(r -> r.getString("serialnumber")).sorted().collect(Collectors.toList()).toString();
    }

    @Test
    void newBillTakesChannelOrgCurrencyAndClient() {
        // With a WeChat user agent the new bill is expected to have iswx true and to put client
        // focus on sninput. Without a channelId in the parent cache it takes channel 1001 with org
        // 100 and currency 201.
        RequestContext.login(1L, "Mozilla/5.0 MicroMessenger/8.0");
        FormView p = addNew();
        assertEquals(1001L, key(v(p, "outchannelid")));
        assertEquals(100L, key(v(p, "saleorg")));
        assertEquals(100L, key(v(p, "org")));
        assertEquals(201L, key(v(p, "currencyid")));
        assertEquals("A", v(p, "billstatus"));
        assertEquals(true, v(p, "iswx"));
        assertEquals("client sninput.setFocus", lastLog(p));
        // A channelId in the parent page cache makes the next new bill use channel 1002, with sale
        // org 101 and currency 200. This still holds after authorization 1102 is disabled.
        parent.getPageCache().put("channelId", "1002");
        set("ocdbd_channel_authorize", 1102L, "enable", false);
        p = addNew();
        assertEquals(1002L, key(v(p, "outchannelid")));
        assertEquals(101L, key(v(p, "saleorg")));
        assertEquals(200L, key(v(p, "currencyid")));
    }

    @Test
    void orderChannelIsMustInputForSaleOutTypeOnly() {
        // Counting stored bills first lets the test prove that both refused operations stored
        // nothing.
        int before = count(BILL);
        FormView p = addNew();
        // Under SALE_OUT, save and outstock both stop with the must-fill message while
        // orderchannelid is empty. The same item under type 4011 saves and adds exactly one bill.
        p.setValue("billtypeid", SALE_OUT, -1);
        pick(p, "[3002]");
        p.click("save");
        assertEquals("operation result: 请填写“orderchannelid”。", lastLog(p));
        p.click("outstock");
        assertEquals("operation result: 请填写“orderchannelid”。", lastLog(p));
        assertEquals(before, count(BILL));
        p.setValue("billtypeid", 4011L, -1);
        pick(p, "[3002]");
        p.click("save");
        assertEquals(before + 1, count(BILL));
    }

    @Test
    void openStoredBillShowsHeaderRowsAndSerials() {
        // In view status the stored header and rows load as stored. Row 0 shows its first serial
        // in serialnumber and keeps the serial-to-id map in mulserialnumber. Row 1 pairs qty 2
        // with base qty 24, a factor of 12 between unit 501 and the base unit.
        FormView p = open(OperationStatus.VIEW, "billid=5002");
        assertEquals("CHANNELOUTBILL-0901", v(p, "billno"));
        assertEquals(1002L, key(v(p, "orderchannelid")));
        assertEquals("样例出库单", v(p, "remark"));
        assertEquals(5201L, v(p, "entryid", 0));
        assertEquals(2001L, key(v(p, "warehouse", 0)));
        assertEquals("SN1003", v(p, "serialnumber", 0));
        assertEquals("{\"SN1003\":2703}", v(p, "mulserialnumber", 0));
        assertEquals(5202L, v(p, "entryid", 1));
        assertEquals("2", dec(v(p, "qty", 1)));
        assertEquals("24", dec(v(p, "baseqty", 1)));
        assertEquals(501L, key(v(p, "unitid", 1)));
        assertEquals(2002L, key(v(p, "warehouse", 1)));
        assertEquals(2101L, key(v(p, "locationid", 1)));
        assertEquals(2301L, key(v(p, "stockstatus", 1)));
        assertEquals(2601L, key(v(p, "auxptyid", 1)));
    }

    @Test
    void pushShowsAuditedOrderAndFirstSaveStoresPageValues() {
        // An orderid parameter makes the new bill a push from order 5004. It fills both channels,
        // sets ispush, copies two rows that carry source entry ids, and keeps the pushed data in
        // the page cache as a big object keyed by the bill name plus the page id.
        FormView p = addNew("orderid=5004");
        assertEquals(1000L, key(v(p, "outchannelid")));
        assertEquals(1001L, key(v(p, "orderchannelid")));
        assertEquals(true, v(p, "ispush"));
        assertEquals(2, rows(p).size());
        assertEquals(5401L, v(p, "srcbillentryid", 0));
        assertEquals(2000L, key(v(p, "warehouse", 0)));
        assertNotNull(p.getPageCache().getBigObject(BILL + p.getPageId()));
        // The first scan raises a confirm, and the false answer is given to it. The second serial
        // joins the same row, so stored row 0 ends at quantity 2 with two serial subrows.
        p.scan(true, "SN0001");
        p.answerConfirm(false);
        p.scan(false, "SN0002");
        p.setValue("qty", 2, 1);
        p.setValue("lotnumber", "L9", 1);
        p.setValue("producedate", "2024-05-01", 1);
        // The first save must store what was typed on the page, not only what was pushed. Row 1
        // keeps its source link 5402, lot L9, the produce date and qty 2, which converts to base
        // 24 while auxquantity stays 2.
        p.click("save");
        DynamicObject bill = saved(p);
        assertEquals(bill.getString("billno"), v(p, "billno"));
        DynamicObjectCollection entries = bill.getDynamicObjectCollection("billentry");
        assertEquals(2, entries.size());
        assertEquals("2", dec(entries.get(0).get("quantity")));
        assertEquals("[SN0001, SN0002]", serials(entries.get(0)));
        DynamicObject water = entries.get(1);
        assertEquals(5402L, water.getLong("srcbillentryid"));
        assertEquals("2", dec(water.get("quantity")));
        assertEquals("24", dec(water.get("basequantity")));
        assertEquals("2", dec(water.get("auxquantity")));
        assertEquals("L9", water.getString("lotnumber"));
        assertEquals("2024-05-01", DateUtil.formatDate(water.getDate("productdate"), "yyyy-MM-dd"));
    }

    @Test
    void pushedBillKeepsSourceLinksOnASecondSave() {
        // After the first save the quantity changes and the bill is saved again. The stored row
        // must still link to source entry 5401 and keep the pushed price 2653.98, with the new
        // quantity 3.
        FormView p = addNew("orderid=5004");
        p.click("save");
        p.setValue("qty", 3, 0);
        p.click("save");
        DynamicObject first = saved(p).getDynamicObjectCollection("billentry").get(0);
        assertEquals("3/5401/2653.98", dec(first.get("quantity")) + "/" + first.getLong("srcbillentryid") + "/" + dec(first.get("price")));
    }

    @Test
    void pushDropsDeletedRowsAndFailsForUnauditedOrder() {
        FormView p = addNew("orderid=5004");
        // With pushed row 0 deleted and item 3001 picked, the save stores the remaining pushed row
        // first and the picked row after it. Pushing from order 5005 then throws a KDBizException
        // whose message names SO-0002.
        p.deleteRow("billentry", 0);
        pick(p, "[3001]");
        p.click("save");
        DynamicObjectCollection entries = saved(p).getDynamicObjectCollection("billentry");
        assertEquals(2, entries.size());
        assertEquals(5402L, entries.get(0).getLong("srcbillentryid"));
        assertEquals(3001L, entries.get(1).getLong("itemid_id"));
        KDBizException e = assertThrows(KDBizException.class, () -> addNew("orderid=5005"));
        assertTrue(e.getMessage().startsWith("下推失败:") && e.getMessage().contains("SO-0002"), e.getMessage());
    }

    @Test
    void pickersFilterByOutChannel() {
        set("ocdbd_channel", 1000L, "invcontrolmode", "B");
        set("ocdbd_channel", 1002L, "isinnerorg", true);
        set("ococic_warehouse", 2002L, "status", "A");
        // These lists hold only after the set calls above change channel 1000's control mode, mark
        // 1002 as inner org and set warehouse 2002's status. The expected lists depend on those
        // changes.
        FormView p = addNew();
        assertEquals("[1001]", f7(p, "outchannelid", -1));
        assertEquals("[2001]", f7(p, "warehouse", -1));
        assertEquals("[1002]", f7(p, "orderchannelid", -1));
        set("ocdbd_channel_authorize", 1102L, "enable", false);
        // Once authorization 1102 is disabled the order channel picker offers nothing, so channel
        // 1002 reaches it only through that authorization.
        assertEquals("[]", f7(p, "orderchannelid", -1));
        assertEquals("[100, 101]", f7(p, "saleorg", -1));
        // With outchannelid cleared, the order channel picker stops with a message and the sale
        // org picker is cancelled, since both need the out channel.
        p.setValue("outchannelid", null, -1);
        p.f7("orderchannelid", -1);
        assertTrue(p.getLog().contains("message: 请先选择出库渠道。"));
        assertEquals("[]", f7(p, "saleorg", -1));
        assertEquals("f7 saleorg cancelled", lastLog(p));
    }

    @Test
    void headerChangesResetRows() {
        FormView p = addNew();
        pick(p, "[3001,3002]");
        // Type 4011 sets outdirection B, drops the picked rows and clears must-input on
        // orderchannelid. SALE_OUT restores direction A and must-input.
        p.setValue("billtypeid", 4011L, -1);
        assertEquals("B", v(p, "outdirection"));
        assertEquals(0, rows(p).size());
        assertFalse(((FieldEdit) p.getControl("orderchannelid")).isMustInput());
        p.setValue("billtypeid", SALE_OUT, -1);
        assertEquals("A", v(p, "outdirection"));
        assertTrue(((FieldEdit) p.getControl("orderchannelid")).isMustInput());
        pick(p, "[3001]");
        // Changing either channel clears every row and logs a tip that names which channel
        // changed.
        p.setValue("outchannelid", 1002L, -1);
        assertEquals(0, rows(p).size());
        assertEquals("tip: 出库渠道发生变更，已清空商品明细。", lastLog(p));
        pick(p, "[3001]");
        p.setValue("orderchannelid", 1001L, -1);
        assertEquals(0, rows(p).size());
        assertEquals("tip: 要货渠道发生变更，已清空商品明细。", lastLog(p));
    }

    @Test
    void itemPickerOffersSaleControlItemsAndFillsRows() {
        // With channel 1002 cached, the item picker offers 3001 and 3002. Returned rows default to
        // qty 1, warehouse 2003, location 2103 and channel 1002 as owner and keeper. After org 101
        // is set, the picker offers no ids.
        parent.getPageCache().put("channelId", "1002");
        FormView p = addNew();
        p.click("btnselectitem");
        assertTrue(lastLog(p).contains("\"ids\":[3001,3002]"), lastLog(p));
        p.closeForm("[3001,3002]");
        assertEquals(2, rows(p).size());
        assertEquals("1", dec(v(p, "qty", 0)));
        assertEquals(2003L, key(v(p, "warehouse", 0)));
        assertEquals(2103L, key(v(p, "locationid", 0)));
        assertEquals(1002L, key(v(p, "ownerid", 0)));
        assertEquals(1002L, key(v(p, "keeperid", 0)));
        assertEquals(501L, key(v(p, "unitid", 1)));
        assertEquals(500L, key(v(p, "baseunitid", 1)));
        p.setValue("org", 101L, -1);
        p.click("btnselectitem");
        assertTrue(lastLog(p).contains("\"ids\":[]"), lastLog(p));
    }

    @Test
    void addReduceConvertQuantities() {
        FormView p = addNew();
        pick(p, "[3002]");
        // add takes row 0 from 1 to 2, and with 12 base per unit that gives base and serial qty
        // 24. Three reduce clicks go 2, 1, 0, 0, so the quantity stops at zero and never goes
        // negative.
        p.click("add");
        assertEquals("2", dec(v(p, "qty", 0)));
        assertEquals("24", dec(v(p, "baseqty", 0)));
        assertEquals("24", dec(v(p, "serialqty", 0)));
        p.click("reduce");
        p.click("reduce");
        p.click("reduce");
        assertEquals("0", dec(v(p, "qty", 0)));
        assertEquals("0", dec(v(p, "baseqty", 0)));
    }

    @Test
    void serialPickerSetsQtyExceptWhenSubmitted() {
        FormView p = addNew();
        pick(p, "[3001]");
        // The serial form returns a JSON map of serial to id, and two serials set qty 2. After
        // submit (status B), closing with one serial replaces mulserialnumber but leaves qty at 2.
        p.click("btnselectsn");
        assertTrue(lastLog(p).startsWith("form ocdma_channeloutbill_sn shown"));
        p.closeForm("{\"SN1001\":2701,\"SN1002\":2702}");
        assertEquals("2", dec(v(p, "qty", 0)));
        assertEquals(2, JSON.parseObject((String) v(p, "mulserialnumber", 0)).size());
        p.click("submit");
        assertEquals("B", v(p, "billstatus"));
        p.click("btnselectsn");
        p.closeForm("{\"SN1001\":2701}");
        assertEquals("2", dec(v(p, "qty", 0)));
        assertEquals("{\"SN1001\":2701}", v(p, "mulserialnumber", 0));
    }

    @Test
    void moreDetailsWriteBackToRow() {
        FormView p = addNew();
        pick(p, "[3002]");
        // btnmore sends the row's current warehouse to the details form. The JSON returned on
        // close is written back onto row 0 field by field, dates included.
        p.click("btnmore");
        assertTrue(lastLog(p).contains("\"warehouse\":2001"), lastLog(p));
        p.closeForm("{\"warehouse\":2002,\"locationid\":2101,\"lotnumber\":\"LOT001\",\"lotnumberid\":2401,\"producedate\":\"2024-01-01\","
                + "\"stocktype\":2201,\"stockstatus\":2301,\"ownertype\":\"A\",\"ownerid\":1001,\"projectid\":2501,\"auxptyid\":2601}");
        assertEquals(2002L, key(v(p, "warehouse", 0)));
        assertEquals(2101L, key(v(p, "locationid", 0)));
        assertEquals("LOT001", v(p, "lotnumber", 0));
        assertEquals(2401L, key(v(p, "lotnumberid", 0)));
        assertEquals("2024-01-01", DateUtil.formatDate((Date) v(p, "producedate", 0), "yyyy-MM-dd"));
        assertEquals(2201L, key(v(p, "stocktype", 0)));
        assertEquals(2301L, key(v(p, "stockstatus", 0)));
        assertEquals("A", v(p, "ownertype", 0));
        assertEquals(2501L, key(v(p, "projectid", 0)));
        assertEquals(2601L, key(v(p, "auxptyid", 0)));
    }

    @Test
    void scanJoinsOrOpensRows() {
        FormView p = addNew();
        // A serial that is in stock opens a row for its item at warehouse 2001 and asks whether to
        // continue. Answering true runs the scanqrcode operation.
        p.scan(true, "SN1001");
        assertEquals(1, rows(p).size());
        assertEquals(2001L, key(v(p, "warehouse", 0)));
        assertEquals("{\"SN1001\":2701}", v(p, "mulserialnumber", 0));
        assertTrue(p.getLog().contains("confirm [scanqrcode]: 扫码成功，继续？"));
        p.answerConfirm(true);
        assertTrue(p.getLog().contains("operation scanqrcode invoked"));
        // A second serial of the same item joins row 0 instead of opening a row, so its quantity
        // becomes 2.
        p.scan(false, "SN1002");
        assertEquals(1, rows(p).size());
        assertEquals("2", dec(v(p, "qty", 0)));
        // Text typed into sninput is trimmed before lookup, then opens a row for item 3004. The
        // input is cleared and focus goes back to it for the next code.
        p.setValue("sninput", " SN1004 ", -1);
        assertEquals(3004L, key(v(p, "itemid", 1)));
        assertEquals("1", dec(v(p, "qty", 1)));
        assertEquals("", v(p, "sninput"));
        assertEquals("client sninput.setFocus", lastLog(p));
        // An unknown or not-in-stock serial only logs a tip and adds no row.
        p.scan(true, "SN2002");
        assertTrue(p.getLog().contains("tip: 序列号【SN2002】不存在或非在库状态"));
        assertEquals(2, rows(p).size());
    }

    @Test
    void scanInSubmittedStatusAddsNoItemAndPassesFullRows() {
        FormView p = addNew();
        // After submit, a scanned serial may still fill the existing row 1 at qty 1. Scanning
        // beyond the row quantity is refused with a tip. A serial for an item not on the bill is
        // refused, because a submitted bill accepts no new items.
        p.scan(true, "SN1001");
        pick(p, "[3001]");
        p.click("submit");
        assertEquals("B", v(p, "billstatus"));
        p.scan(true, "SN1002");
        assertEquals("{\"SN1002\":2702}", v(p, "mulserialnumber", 1));
        assertEquals("1", dec(v(p, "qty", 1)));
        p.scan(true, "SN1003");
        assertTrue(p.getLog().stream().anyMatch(l -> l.startsWith("tip:") && l.contains("序列号数量已超商品数量")));
        p.scan(true, "SN1004");
        assertTrue(p.getLog().contains("tip: 提交状态，不允许新增商品。"));
        assertEquals(2, rows(p).size());
    }

    @Test
    void auxPropertyCombinationSavedOnRow() {
        FormView p = addNew();
        pick(p, "[3002]");
        // Setting one aux value resolves to a bd_flexauxprop combination other than 2601, and the
        // row keeps its id. Adding size 500ml then resolves to the existing combination 2601.
        p.setValue("$$auxptyid__color", "红", 0);
        long first = key(v(p, "auxptyid", 0));
        assertTrue(first > 0 && first != 2601L);
        assertEquals("红", stored("bd_flexauxprop", first).getString("color"));
        p.setValue("$$auxptyid__size", "500ml", 0);
        assertEquals(2601L, key(v(p, "auxptyid", 0)));
    }

    @Test
    void saveStoresNewBillAndUpdatesStoredOne() {
        // Saving a new bill stores creator 1, status A, sumqty 3 (two rows of 1 plus one add) and
        // warehouse 2001 on row 0. It then shows the first bill number and switches the page to
        // edit status.
        FormView p = addNew();
        pick(p, "[3001,3002]");
        p.click("add");
        p.click("save");
        DynamicObject bill = saved(p);
        assertEquals(1L, key(bill.get("creator")));
        assertEquals("A", bill.getString("billstatus"));
        assertEquals("3", dec(bill.get("sumqty")));
        assertEquals(2001L, key(bill.getDynamicObjectCollection("billentry").get(0).get("stockid")));
        assertEquals("CHANNELOUTBILL-0001", v(p, "billno"));
        assertEquals("status EDIT", lastLog(p));
        p = edit5002();
        // In stored bill 5002, row 1 is deleted and two serials are picked for row 0. The save
        // keeps the single row's entry id 5201, replaces its serial subrows, recomputes sumqty to
        // 2 and leaves outdate as stored.
        p.deleteRow("billentry", 1);
        p.rowClick("billentry", 0);
        p.click("btnselectsn");
        p.closeForm("{\"SN1001\":2701,\"SN1002\":2702}");
        p.click("save");
        bill = stored(BILL, 5002L);
        DynamicObjectCollection entries = bill.getDynamicObjectCollection("billentry");
        assertEquals(1, entries.size());
        assertEquals(5201L, entries.get(0).getPkValue());
        assertEquals("[SN1001, SN1002]", serials(entries.get(0)));
        assertEquals("2", dec(bill.get("sumqty")));
        assertEquals("2024-06-01", DateUtil.formatDate(bill.getDate("outdate"), "yyyy-MM-dd"));
    }

    @Test
    void saveRefusals() {
        int before = count(BILL);
        // Save refuses, in order, an empty bill, a row without an item and a row at qty 0, naming
        // the row from 1. None of these stores a bill.
        FormView p = addNew();
        p.click("save");
        assertEquals("tip: 商品明细不能为空。", lastLog(p));
        pick(p, "[3002]");
        p.setValue("itemid", null, 0);
        p.click("save");
        assertEquals("tip: 商品不能为空。", lastLog(p));
        p.setValue("itemid", 3002L, 0);
        p.click("reduce");
        p.click("save");
        assertEquals("tip: 第1行商品数量不能为0。", lastLog(p));
        assertEquals(before, count(BILL));
        set(BILL, 5002L, "billstatus", "C");
        // With bill 5002 at status C, both save and outstock fail with the same save error and the
        // page stays open.
        p = edit5002();
        p.click("save");
        assertEquals("error: 单据CHANNELOUTBILL-0901的状态为C，不能执行save。", lastLog(p));
        p.click("outstock");
        assertEquals("error: 单据CHANNELOUTBILL-0901的状态为C，不能执行save。", lastLog(p));
        assertFalse(p.getLog().contains("page closed"));
    }

    @Test
    void submitSetsStatusBThenOutstockAudits() {
        // submit stores status B and switches the page to view. outstock then audits the bill to C
        // and closes the page.
        FormView p = addNew();
        pick(p, "[3002]");
        p.click("submit");
        assertEquals("B", saved(p).getString("billstatus"));
        assertEquals("B", v(p, "billstatus"));
        assertEquals("status VIEW", lastLog(p));
        p.click("outstock");
        assertEquals("C", saved(p).getString("billstatus"));
        assertEquals("page closed", lastLog(p));
        p = edit5002();
        // A zero quantity on row 2 stops both submit and outstock, so bill 5002 stays at status A.
        p.setValue("qty", 0, 1);
        p.click("submit");
        assertEquals("A", stored(BILL, 5002L).getString("billstatus"));
        p.click("outstock");
        assertEquals("A", stored(BILL, 5002L).getString("billstatus"));
        assertEquals("tip: 第2行商品数量不能为0。", lastLog(p));
    }

    @Test
    void outstockConfirmsSerialMismatchThenAuditsAndCloses() {
        int before = count(BILL);
        FormView p = addNew();
        pick(p, "[3001]");
        // Item 3001 with no serials makes outstock ask about the serial count mismatch. Answering
        // false stores nothing; a second try answered true saves, audits to C and closes the page.
        p.click("outstock");
        assertTrue(p.getLog().contains("confirm [audit_checksn]: 第1行商品序列号数量和序列号条数不一致，请确认是否继续？"));
        p.answerConfirm(false);
        assertEquals(before, count(BILL));
        p.click("outstock");
        p.answerConfirm(true);
        assertEquals("C", saved(p).getString("billstatus"));
        assertEquals("page closed", lastLog(p));
    }

    @Test
    void outstockStopsAtASerialMismatchTheChannelRefuses() {
        int before = count(BILL);
        // Under channel 1002 the same mismatch gives a plain tip instead of a confirm, and nothing
        // is stored.
        parent.getPageCache().put("channelId", "1002");
        FormView p = addNew();
        pick(p, "[3001]");
        p.click("outstock");
        assertTrue(p.getLog().contains("tip: 第1行商品序列号数量和序列号条数不一致。"));
        assertEquals(before, count(BILL));
    }

    @Test
    void rowClickAndDeleteShowSerials() {
        // viewserialnumber follows the clicked row: row 1 shows none and row 0 shows SN1003.
        // Deleting the selected row 1 shows row 0's serials again, and deleting the last row
        // empties the field.
        FormView p = edit5002();
        p.rowClick("billentry", 1);
        assertEquals("", v(p, "viewserialnumber"));
        p.rowClick("billentry", 0);
        assertEquals("SN1003", v(p, "viewserialnumber"));
        p.rowClick("billentry", 1);
        p.deleteRow("billentry", 1);
        assertEquals("SN1003", v(p, "viewserialnumber"));
        p.deleteRow("billentry", 0);
        assertEquals("", v(p, "viewserialnumber"));
    }
}
