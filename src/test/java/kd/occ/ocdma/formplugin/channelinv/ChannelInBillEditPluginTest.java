/*
 * Tests the mobile channel in-bill edit page through PageTestSupport. Each test opens a new bill
 * or stored bill 5003, drives clicks, picker closes, scans and field changes, then checks model
 * values, entry rows, the stored ococic_channelinbill record or the page log. Keys such as
 * channels 1000 to 1002 and items 3001 to 3003 come from the data file loadData reloads, so every
 * test starts from the same records.
 */
package kd.occ.ocdma.formplugin.channelinv;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.FormView;
import kd.occ.ocbase.common.util.DateUtil;
import kd.occ.ocdma.formplugin.PageTestSupport;

class ChannelInBillEditPluginTest extends PageTestSupport {
    private static final String BILL = "ococic_channelinbill";
    /**
     * Bill type keys from the data file: RK01 limits the supply channel picker to channel 1000,
     * and RK03 sets in way B.
     */
    private static final long RK01 = 1028239231052488704L, RK03 = 1052867451555168256L;

    ChannelInBillEditPluginTest() {
        super("ocdma_channelinbill_edit", "billentry");
    }

    /**
     * Opens stored bill 5003 in EDIT through the billid custom parameter.
     */
    private FormView stored5003() {
        return open(OperationStatus.EDIT, "billid=5003");
    }

    @Test
    void newBillTakesChannelSaleOrgCurrencyStatusAndWeChat() {
        // Logging in with an agent containing MicroMessenger is what makes iswx true on the new
        // bill.
        RequestContext.login(1L, "Mozilla/5.0 MicroMessenger/8.0");
        FormView page = addNew();
        assertEquals(1001L, key(v(page, "inchannelid")));
        assertEquals(100L, key(v(page, "saleorg")));
        assertEquals(100L, key(v(page, "org")));
        assertEquals(201L, key(v(page, "settlecurrencyid")));
        assertEquals("A", v(page, "billstatus"));
        assertEquals(true, v(page, "iswx"));

        // A channelId in the parent's page cache takes the place of the user's channel, and the
        // settlement currency follows the channel (201 for 1001, 200 for 1002).
        parent.getPageCache().put("channelId", "1002");
        page = addNew();
        assertEquals(1002L, key(v(page, "inchannelid")));
        assertEquals(200L, key(v(page, "settlecurrencyid")));
    }

    @Test
    void storedBillLoadsHeaderRowsKeysAndSerials() {
        FormView page = stored5003();
        assertEquals("CHANNELINBILL-0901", v(page, "billno"));
        assertEquals(RK01, key(v(page, "billtypeid")));
        assertEquals(1000L, key(v(page, "supplychannelid")));
        assertEquals(2801L, key(v(page, "supplierid")));
        assertEquals("样例入库单", v(page, "remark"));
        // mulserialnumber holds a JSON object from serial number to serial key. viewserialnumber
        // shows the first row's serials right after opening.
        assertEquals(2, rows(page).size());
        assertEquals(5301L, row(page, 0).getLong("entryid"));
        assertEquals("SN2001", row(page, 0).getString("serialnumber"));
        assertEquals(2705L, row(page, 0).getLong("serialid_id"));
        assertEquals("{\"SN2001\":2705}", row(page, 0).getString("mulserialnumber"));
        assertEquals(5302L, row(page, 1).getLong("entryid"));
        assertEquals("LOT001", row(page, 1).getString("lotnumber"));
        assertEquals("SN2001", v(page, "viewserialnumber"));
    }

    @Test
    void pickersFollowTheInChannelAndBillType() {
        FormView page = addNew();
        // Row -1 reads header pickers. The supply channel picker lists nothing until a bill type
        // is chosen, and its tip is the second-to-last log line.
        assertEquals("[1000, 1001, 1002]", f7(page, "inchannelid", -1));
        assertEquals("[2001, 2002]", f7(page, "warehouse", -1));
        assertEquals("[]", f7(page, "supplychannelid", -1));
        assertEquals("tip: 请先选择单据类型。", page.getLog().get(page.getLog().size() - 2));
        page.setValue("billtypeid", RK01, -1);
        assertEquals("[1000]", f7(page, "supplychannelid", -1));
        page.setValue("billtypeid", 4021L, -1);
        assertEquals("[1002]", f7(page, "supplychannelid", -1));
        assertEquals("[100, 101]", f7(page, "saleorg", -1));
        assertEquals("[2801]", f7(page, "supplierid", -1));

        // Clearing the in channel cancels both dependent pickers, each with its own message, in
        // the order asserted.
        page.setValue("inchannelid", null, -1);
        assertEquals("[]", f7(page, "supplychannelid", -1));
        assertEquals("[]", f7(page, "saleorg", -1));
        List<String> log = page.getLog();
        assertEquals(Arrays.asList("message: 请先选择入库渠道", "f7 supplychannelid cancelled", "message: 请先选择入库渠道",
                "f7 saleorg cancelled"), log.subList(log.size() - 4, log.size()));
    }

    @Test
    void billTypeSetsInWayAndClearsRows() {
        // Item 3001 is picked first so that the row clearing caused by switching to RK03 can be
        // seen.
        FormView page = pick(addNew(), "[3001]");
        page.setValue("billtypeid", RK03, -1);
        assertEquals("B", v(page, "inway"));
        assertEquals(0, rows(page).size());
    }

    @Test
    void itemPickerOffersControlledItemsAndFillsRows() {
        parent.getPageCache().put("channelId", "1002");
        FormView page = addNew();
        page.click("btnselectitem");
        // With channel 1002 the item picker opens with only ids 3001 and 3002 and no prior
        // selection.
        assertEquals("form ocdbd_itemmobf7 shown {\"ids\":[3001,3002],\"selected\":[]}", lastLog(page));
        page.closeForm("[3001,3002]");
        assertEquals(2, rows(page).size());
        // Each picked row starts at qty 1, with warehouse 2003, location 2103, and owner and
        // keeper set to the in channel.
        for (int i = 0; i < 2; i++) {
            assertEquals("1", dec(row(page, i).get("qty")));
            assertEquals(2003L, row(page, i).getLong("warehouse_id"));
            assertEquals(2103L, row(page, i).getLong("locationid_id"));
            assertEquals(1002L, row(page, i).getLong("ownerid_id"));
            assertEquals(1002L, row(page, i).getLong("keeperid_id"));
        }
        assertEquals(501L, row(page, 1).getLong("unitid_id"));
    }

    @Test
    void addAndReduceConvertToBaseAndSerialQty() {
        FormView page = pick(addNew(), "[3002]");
        // Item 3002 starts at qty 1, and add makes 2. A baseqty of 24 means 12 base units per
        // unit, and serialqty follows baseqty.
        page.click("add");
        DynamicObject row = row(page, 0);
        assertEquals("2", dec(row.get("qty")));
        assertEquals("24", dec(row.get("baseqty")));
        assertEquals("24", dec(row.get("serialqty")));
        // Three reduces from 2 go 1, 0, 0: qty never drops below zero, and baseqty follows it to
        // 0.
        page.click("reduce");
        page.click("reduce");
        page.click("reduce");
        assertEquals("0", dec(row.get("qty")));
        assertEquals("0", dec(row.get("baseqty")));
    }

    @Test
    void serialPickerSetsQtyToSerialCount() {
        FormView page = pick(addNew(), "[3001]");
        page.click("btnselectsn");
        // Two serials set qty to 2, and viewserialnumber lists one serial per line, split on CR
        // LF.
        page.closeForm("{\"SN2001\":2705,\"SN2003\":2707}");
        assertEquals("2", dec(row(page, 0).get("qty")));
        assertTrue(row(page, 0).getString("mulserialnumber").contains("SN2003"));
        assertEquals(2, ((String) v(page, "viewserialnumber")).split("\r\n").length);
    }

    @Test
    void moreDetailsAreWrittenBackToTheRow() {
        FormView page = pick(addNew(), "[3002]");
        page.click("btnmore");
        // Only some of the returned fields are checked; the lot, stock type, keeper and project
        // values must land on the row as given.
        page.closeForm("{\"auxptyid\":2601,\"warehouse\":2002,\"locationid\":2101,\"lotnumber\":\"L9\",\"lotnumberid\":2401,"
                + "\"producedate\":\"2024-01-01\",\"stocktype\":2201,\"stockstatus\":2301,\"keeperid\":1000,\"projectid\":2501}");
        DynamicObject row = row(page, 0);
        assertEquals(2601L, row.getLong("auxptyid_id"));
        assertEquals(2002L, row.getLong("warehouse_id"));
        assertEquals(2101L, row.getLong("locationid_id"));
        assertEquals("L9", row.getString("lotnumber"));
        assertEquals(2201L, row.getLong("stocktype_id"));
        assertEquals(1000L, row.getLong("keeperid_id"));
        assertEquals(2501L, row.getLong("projectid_id"));
    }

    // The joined row is not the current one: its head serial must still be filled (it was read
    // from the current row, which already had one, so SN2001 was left off the head fields).
    @Test
    void scanJoinsMatchingRowOrOpensOne() {
        // Two rows of item 3001. The serial picker gives SN2003 to the current row, so SN2001 must
        // join the other row.
        FormView page = pick(addNew(), "[3001,3001]");
        page.click("btnselectsn");
        page.closeForm("{\"SN2003\":2707}");
        page.scan(false, "SN2001");
        assertEquals(2, rows(page).size());
        assertEquals("{\"SN2001\":2705}", row(page, 0).getString("mulserialnumber"));
        assertEquals("SN2001", row(page, 0).getString("serialnumber"));
        assertEquals(2705L, row(page, 0).getLong("serialid_id"));
        assertEquals("SN2003", row(page, 1).getString("serialnumber"));

        // The true flag makes a new row (item 3003, warehouse 2001, qty 1) and then a confirm to
        // continue; answering yes starts another client scan.
        page.scan(true, "SN3003");
        assertEquals(3, rows(page).size());
        assertEquals(3003L, row(page, 2).getLong("itemid_id"));
        assertEquals(2001L, row(page, 2).getLong("warehouse_id"));
        assertEquals("1", dec(row(page, 2).get("qty")));
        assertEquals("confirm [scanqrcode]: 扫码成功，继续？", lastLog(page));
        page.answerConfirm(true);
        assertEquals("client scans a code", lastLog(page));
    }

    @Test
    void scanRefusals() {
        FormView page = addNew();
        // The first two scans add rows for SN2001 and SN3003. SN1001 is refused because it is
        // already in stock.
        page.scan(true, "SN2001");
        page.scan(true, "SN3003");
        page.scan(true, "SN1001");
        assertEquals("tip: 序列号【SN1001】不能入库，原因：序列号的状态=在库。", lastLog(page));
        // An unknown number and a repeat of each earlier scan are refused with a tip naming the
        // row, and the row count stays at 2.
        page.scan(false, "NOPE");
        assertEquals("tip: 序列号【NOPE】在系统中不存在。", lastLog(page));
        page.scan(false, "SN2001");
        assertEquals("tip: 序列号【SN2001】在第1行已存在。", lastLog(page));
        page.scan(false, "SN3003");
        assertEquals("tip: 商品在第2行已存在。", lastLog(page));
        assertEquals(2, rows(page).size());
    }

    @Test
    void auxPropertyCombinationIsSavedAndPutOnTheRow() {
        FormView page = pick(addNew(), "[3001,3002]");
        // Color and size together on row 0 match the stored combination 2601, which is reused.
        page.setValue("$$auxptyid__color", "红", 0);
        page.setValue("$$auxptyid__size", "500ml", 0);
        assertEquals(2601L, row(page, 0).getLong("auxptyid_id"));
        // A new combination on row 1 is saved as a new bd_flexauxprop record, and row 0 keeps
        // 2601.
        page.setValue("$$auxptyid__size", "1L", 1);
        long id = row(page, 1).getLong("auxptyid_id");
        assertEquals("1L", stored("bd_flexauxprop", id).getString("size"));
        assertEquals(2601L, row(page, 0).getLong("auxptyid_id"));
    }

    @Test
    void saveWritesANewBill() {
        FormView page = pick(addNew(), "[3001,3002]");
        // Two picked rows at qty 1, plus one add, give sumqty 3. The first save numbers the bill
        // CHANNELINBILL-0001, sets creator to user 1 and switches the page to EDIT.
        page.click("add");
        page.click("save");
        assertEquals("CHANNELINBILL-0001", v(page, "billno"));
        assertEquals(OperationStatus.EDIT, page.getStatus());
        DynamicObject bill = stored(BILL, v(page, "id"));
        assertEquals(1L, bill.getLong("creator_id"));
        assertEquals("A", bill.getString("billstatus"));
        assertEquals("3", dec(bill.get("sumqty")));
        assertEquals(2, bill.getDynamicObjectCollection("billentry").size());
    }

    @Test
    void saveUpdatesAStoredBill() {
        FormView page = stored5003();
        // Deleting row 1 and giving the remaining row two serials leaves qty 2.
        page.deleteRow("billentry", 1);
        page.click("btnselectsn");
        page.closeForm("{\"SN2001\":2705,\"SN2003\":2707}");
        page.click("save");
        DynamicObject bill = stored(BILL, 5003);
        DynamicObjectCollection rows = bill.getDynamicObjectCollection("billentry");
        assertEquals(1, rows.size());
        // The kept row keeps key 5301 and SN2001 keeps sub-entry key 5311, so save updates
        // existing rows instead of recreating them; instocktime is kept from the stored bill.
        assertEquals(5301L, rows.get(0).getPkValue());
        assertEquals("2", dec(bill.get("sumqty")));
        assertEquals("2024-06-01", DateUtil.formatDate(bill.getDate("instocktime"), "yyyy-MM-dd"));
        DynamicObjectCollection serials = rows.get(0).getDynamicObjectCollection("subentryentity");
        assertEquals(2, serials.size());
        assertEquals(5311L, serials.stream().filter(s -> "SN2001".equals(s.getString("serialnumber")))
                .findFirst().get().getPkValue());
        assertEquals(OperationStatus.EDIT, page.getStatus());
    }

    @Test
    void saveRefusals() {
        FormView page = addNew();
        // An empty bill, a zero qty and a missing item are each refused, and the count stays at
        // the one stored bill.
        page.click("save");
        assertEquals("tip: 商品明细不能为空。", lastLog(page));
        pick(page, "[3002]");
        page.click("reduce");
        page.click("save");
        assertEquals("tip: 第1行商品数量不能为0。", lastLog(page));
        page.click("add");
        page.setValue("itemid", null, 0);
        page.click("save");
        assertEquals("tip: 商品不能为空。", lastLog(page));
        assertEquals(1, count(BILL));

        set(BILL, 5003L, "billstatus", "C");
        page = stored5003();
        page.click("save");
        assertEquals("error: 单据CHANNELINBILL-0901的状态为C，不能执行save。", lastLog(page));
        page.click("instock");
        assertEquals("error: 单据CHANNELINBILL-0901的状态为C，不能执行save。", lastLog(page));
        assertFalse(page.getLog().stream().anyMatch(l -> l.contains("submit")));
    }

    @Test
    void storedBillWithoutSerialsSavesAgain() {
        // A bill saved without serials is reopened and saved again; the last log line shows the
        // page back in EDIT.
        FormView page = pick(addNew(), "[3001]");
        page.click("save");
        page = open(OperationStatus.EDIT, "billid=" + v(page, "id"));
        page.click("save");
        assertEquals("status EDIT", lastLog(page));
    }

    @Test
    void instockSavesSubmitsAndAudits() {
        FormView page = stored5003();
        // A zero qty on row 2 stops instock before anything is stored, so the stored status stays
        // A.
        page.setValue("qty", 0, 1);
        page.click("instock");
        assertEquals("tip: 第2行商品数量不能为0。", lastLog(page));
        assertEquals("A", stored(BILL, 5003).getString("billstatus"));
        // With qty 2, instock saves the row's qty and ends in status C on both the page and the
        // stored bill.
        page.setValue("qty", 2, 1);
        page.click("instock");
        assertEquals("2", dec(stored(BILL, 5003).getDynamicObjectCollection("billentry").get(1).get("qty")));
        assertEquals("C", v(page, "billstatus"));
        assertEquals("C", stored(BILL, 5003).getString("billstatus"));
    }

    @Test
    void instockSerialCheckConfirm() {
        FormView page = pick(addNew(), "[3001]");
        // Item 3001 at qty 1 with no serials makes the serial-count confirm appear. Answering no
        // leaves the bill unsaved with an empty billno; answering yes runs through to status C.
        page.click("instock");
        assertEquals("confirm [audit_checksn]: 第1行商品序列号数量和序列号条数不一致，请确认是否继续？", lastLog(page));
        page.answerConfirm(false);
        assertEquals("", v(page, "billno"));
        page.click("instock");
        page.answerConfirm(true);
        assertEquals("C", stored(BILL, v(page, "id")).getString("billstatus"));
    }

    @Test
    void rowClickAndDeleteShowTheRowSerials() {
        FormView page = stored5003();
        // viewserialnumber follows the clicked row: row 1 has no serials, row 0 has SN2001.
        // Deleting row 0 clears it.
        page.rowClick("billentry", 1);
        assertEquals("", v(page, "viewserialnumber"));
        page.rowClick("billentry", 0);
        assertEquals("SN2001", v(page, "viewserialnumber"));
        page.deleteRow("billentry", 0);
        assertEquals("", v(page, "viewserialnumber"));
    }
}
