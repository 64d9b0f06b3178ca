/*
 * Drives the transfer bill edit page through PageTestSupport and checks the header entity, the
 * itementry rows, the page log and the ococic_transbill records a save leaves behind. Tests open a
 * new or stored bill, act on it through setValue, pick, scan, clicks, row events and closeForm,
 * and then compare references as primary keys through refs, so a chain of defaults can be checked
 * in one call. Some tests log in with a WeChat user agent or put a channelId into the parent page
 * cache before addNew, which changes the defaults the next new bill takes. Confirm, tip and status
 * lines in the log are compared in order, often only the last one.
 */
package kd.occ.ocdma.formplugin.transbill;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.FormView;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.occ.ocbase.common.util.DateUtil;
import kd.occ.ocdma.formplugin.PageTestSupport;

class TransBillEditPluginTest extends PageTestSupport {
    /**
     * Passes the edit form id, and itementry as the entry name, to the base class.
     */
    TransBillEditPluginTest() {
        super("ocdma_transbill_edit", "itementry");
    }

    /**
     * Sets in channel 1002 before picking, so picked rows take their in-side owner, keeper and
     * warehouse from that channel (see itemPicker).
     */
    private FormView withItems(String ids) {
        FormView page = addNew();
        page.setValue("inchannelid", 1002L, -1);
        return pick(page, ids);
    }

    /**
     * Returns the header entity of the live model. A reference held earlier shows later setValue
     * changes, which billTypeLinkage relies on.
     */
    private static DynamicObject head(FormView page) {
        return page.getModel().getDataEntity();
    }

    /** Checks references given as "field=key" (0 for empty). */
    private static void refs(DynamicObject obj, String... pairs) {
        for (String p : pairs) {
            // The field name is the text before the first "=". The expected pair is rebuilt with
            // the actual key, so a failure prints the whole pair; for example, "inchannelid=0"
            // passes only when the reference is null.
            DynamicObject ref = obj.getDynamicObject(p.split("=")[0]);
            assertEquals(p, p.split("=")[0] + "=" + (ref == null ? 0L : ref.getPkValue()));
        }
    }

    /** qty/base qty/serial qty */
    private String qtys(FormView page, int i) {
        // Joins the three quantities formatted by dec, for example "2/24/24" for two units of an
        // item with 12 base per unit.
        return Stream.of("approveqty", "approvebaseqty", "serialqty").map(k -> dec(row(page, i).get(k)))
                .collect(Collectors.joining("/"));
    }

    private static void lastIs(FormView page, String line) {
        assertEquals(line, lastLog(page));
    }

    @Test
    void newBillDefaults() {
        FormView page = addNew();
        // A new bill takes out channel 1001 and what follows from it: orgs 100 and 110, settle
        // currency 201 against base 200 at rate 7.1 from table 300 dated today, warehouse 2001 and
        // transfer channel 1000.
        refs(head(page), "outchannelid=1001", "saleorgid=100", "settleorgid=110", "settlecurrencyid=201", "basecurrencyid=200",
                "exchangeratetable=300", "outwarehouseid_h=2001", "transbillchannelid=1000");
        assertEquals("7.1", dec(head(page).get("exchangerate")));
        assertEquals(DateUtil.getNowDate(), head(page).getDate("exratedate"));
        assertEquals("A", head(page).getString("billstatus"));
        // The default bill type 4001 gives transbilltype 1 and transmode A, and iswx stays false
        // without a WeChat login.
        assertEquals("4001/1/A", head(page).getLong("billtypeid_id") + "/" + head(page).getString("transbilltype") + "/" + head(page).getString("transmode"));
        assertFalse(head(page).getBoolean("iswx"));

        // After a WeChat login and with channel 1002 cached, the bill uses 1002 with warehouse
        // 2003, rate 1 and iswx true.
        RequestContext.login(1L, "Mozilla/5.0 MicroMessenger/8.0");
        parent.getPageCache().put("channelId", "1002");
        page = addNew();
        refs(head(page), "outchannelid=1002", "outwarehouseid_h=2003");
        assertEquals("1", dec(head(page).get("exchangerate")));
        assertTrue(head(page).getBoolean("iswx"));
    }

    @Test
    void openStoredBillAndViewMode() {
        // Stored bill 5001 loads with rows 5101 and 5102. Row 0 shows SN1001 as its first serial,
        // while mulserialnumber maps every serial of the row to its id.
        FormView page = open(OperationStatus.EDIT, "billid=5001");
        assertEquals("TRANSBILL-0901", head(page).getString("billno"));
        refs(head(page), "inchannelid=1002");
        assertEquals("5101/5102", row(page, 0).getLong("entryid") + "/" + row(page, 1).getLong("entryid"));
        refs(row(page, 0), "serialid=2701");
        assertEquals("SN1001", row(page, 0).getString("serialnumber"));
        assertTrue(row(page, 0).getString("mulserialnumber").contains("\"SN1002\":2702"));

        page = open(OperationStatus.VIEW, "billid=5001");
        // In view status, add and btnselectsn leave the log unchanged. btnmore still opens the
        // details form, and save switches the page to edit.
        int logSize = page.getLog().size();
        for (String key : new String[] { "add", "btnselectsn" })
            page.click(key);
        assertEquals(logSize, page.getLog().size());
        page.click("btnmore");
        assertTrue(lastLog(page).startsWith("form ocdma_transbill_more shown"));
        page.click("save");
        assertEquals("status EDIT", lastLog(page));
    }

    @Test
    void pickerFilters() {
        FormView page = addNew();
        // These are the expected filtered lists for a new bill. Type 4002 narrows the in channel
        // picker to 1001, and in channel 1002 limits the in warehouse picker to 2003.
        assertEquals("[4001, 4002, 4004]", f7(page, "billtypeid", -1));
        assertEquals("[1000, 1001, 1002]", f7(page, "outchannelid", -1));
        assertEquals("[1000, 1002]", f7(page, "inchannelid", -1));
        assertEquals("[2001, 2002]", f7(page, "outwarehouseid_h", -1));
        page.setValue("billtypeid", 4002L, -1);
        assertEquals("[1001]", f7(page, "inchannelid", -1));
        page.setValue("inchannelid", 1002L, -1);
        assertEquals("[2003]", f7(page, "inwarehouseid_h", -1));
        pick(page, "[3002]");
        // Row pickers filter by the row: out warehouse 2002 gives locations 2101 and 2102, the in
        // side gives 2103, and item 3002 offers units 500 and 501.
        page.setValue("outwarehouseid", 2002L, 0);
        assertEquals("[2101, 2102]", f7(page, "outlocationid", 0));
        assertEquals("[2103]", f7(page, "inlocationid", 0));
        assertEquals("[500, 501]", f7(page, "unit", 0));
    }

    @Test
    void pickersCancelledWithoutLevelAbove() {
        FormView page = addNew();
        pick(page, "[3002]");
        page.setValue("outchannelid", null, -1);
        page.setValue("itemid", null, 0);
        // Each picker is cancelled while the field it depends on is empty, with a tip naming that
        // field. The tip is read from the second-to-last log line because the picker's own entry
        // comes last.
        String[] cases = { "inchannelid:调出渠道", "outwarehouseid_h:调出渠道", "outwarehouseid:调出渠道", "inwarehouseid_h:调入渠道",
                "inwarehouseid:调入渠道", "outlocationid:调出仓库", "inlocationid:调入仓库", "unit:商品编码" };
        for (String c : cases) {
            assertEquals("[]", f7(page, c.split(":")[0], 0));
            assertEquals("tip: 请先选择" + c.split(":")[1] + "。", page.getLog().get(page.getLog().size() - 2), c);
        }
    }

    @Test
    void headerLinkage() {
        FormView page = withItems("[3001,3002]");
        page.setValue("outwarehouseid", null, 0);
        // Changing the header out warehouse fills only rows whose warehouse is empty: cleared row
        // 0 takes 2002 and row 1 keeps 2001.
        page.setValue("outwarehouseid_h", 2002L, -1);
        refs(row(page, 0), "outwarehouseid=2002");
        refs(row(page, 1), "outwarehouseid=2001");
        page.setValue("outlocationid", 2101L, 0);
        // Changing a row's out warehouse clears that row's out location.
        page.setValue("outwarehouseid", 2001L, 0);
        refs(row(page, 0), "outlocationid=0");
        // In channel 1000 sets header in warehouse 2000 and gives the rows in warehouse 2000 with
        // 1000 as in owner and keeper.
        page.setValue("inchannelid", 1000L, -1);
        refs(head(page), "inwarehouseid_h=2000");
        refs(row(page, 1), "inwarehouseid=2000", "inownerid=1000", "inkeeperid=1000");

        parent.getPageCache().put("channelId", "1002");
        page = addNew();
        pick(page, "[3001]");
        // Clearing the out channel clears the sale and settle orgs. Setting 1001 again refills
        // currency, warehouse, orgs, transfer channel and rate 7.1, plus the rows' out owner,
        // keeper and warehouse.
        page.setValue("outchannelid", null, -1);
        refs(head(page), "saleorgid=0", "settleorgid=0");
        page.setValue("outchannelid", 1001L, -1);
        refs(head(page), "settlecurrencyid=201", "outwarehouseid_h=2001", "saleorgid=100", "settleorgid=110", "transbillchannelid=1000");
        assertEquals("7.1", dec(head(page).get("exchangerate")));
        refs(row(page, 0), "outownerid=1001", "outkeeperid=1001", "outwarehouseid=2001");
    }

    @Test
    void billTypeLinkage() {
        FormView page = withItems("[3001]");
        // Type 4004 sets transbilltype 1, mode A, driver B and data source 4901, and clears the in
        // channel, transfer channel and all rows.
        page.setValue("billtypeid", 4004L, -1);
        DynamicObject bill = head(page);
        assertEquals("1/A/B", bill.getString("transbilltype") + "/" + bill.getString("transmode") + "/" + bill.getString("transbilldriver"));
        refs(bill, "datasources=4901", "inchannelid=0", "transbillchannelid=0");
        assertTrue(rows(page).isEmpty());
        page.setValue("inchannelid", 1002L, -1);
        refs(bill, "transbillchannelid=1000"); // driver B: the in channel's parent

        // Switching to 4002 sets transbilltype 0 and keeps in channel 1002.
        page.setValue("billtypeid", 4002L, -1);
        assertEquals("0", bill.getString("transbilltype"));
        refs(bill, "inchannelid=1002");
    }

    @Test
    void itemPicker() {
        FormView page = addNew();
        // The item scanned as 3004 is passed to the picker as selected, apart from the offered
        // ids.
        page.scan(true, "SN1004");
        page.click("btnselectitem");
        assertTrue(lastLog(page).endsWith("{\"ids\":[3001,3002,3003],\"selected\":[3004]}"), lastLog(page));
        page.setValue("inchannelid", 1002L, -1);
        // Closing with item 3002 appends row 1 at 1/12/12 with its thumbnail and units. Out-side
        // values come from channel 1001 and in-side values from 1002.
        page.closeForm("[3002]");
        assertEquals("1/12/12", qtys(page, 1));
        assertEquals("/img/i002.png", row(page, 1).getString("thumbnail"));
        refs(row(page, 1), "itemid=3002", "materialid=601", "unit=501", "baseunit=500", "serialunitid=500", "assistunitid=501", "outownerid=1001",
                "outkeeperid=1001", "inownerid=1002", "inkeeperid=1002", "outwarehouseid=2001", "inwarehouseid=2003");
    }

    @Test
    void addReduceAndConversion() {
        FormView page = withItems("[3002,3001]");
        // add and reduce act on the clicked row 0 (item 3002): add gives 2/24/24, and three reduce
        // clicks stop at 0/0/0. Row 1 (item 3001, factor 1) stays 1/1/1.
        page.rowClick("itementry", 0);
        page.click("add");
        assertEquals("2/24/24", qtys(page, 0));
        for (int i = 0; i < 3; i++)
            page.click("reduce");
        assertEquals("0/0/0", qtys(page, 0));
        assertEquals("1/1/1", qtys(page, 1));
    }

    @Test
    void serialPicker() {
        FormView page = withItems("[3001]");
        // The serial form gets the row's item, unit, quantity and out channel. Two returned
        // serials set 2/2/2; either one becomes serialnumber, and the header lists both joined by
        // CRLF. Reopening passes mulserialnumber.
        page.click("btnselectsn");
        for (String p : new String[] { "form ocdma_transbill_sn shown", "\"itemid\":3001", "\"unitid\":500", "\"qty\":1", "\"outchannelid\":1001" })
            assertTrue(lastLog(page).contains(p), p);
        page.closeForm("{\"SN1001\":2701,\"SN1003\":2703}");
        assertEquals("2/2/2", qtys(page, 0));
        assertTrue(row(page, 0).getString("serialnumber").matches("SN100[13]"));
        assertTrue(row(page, 0).getString("mulserialnumber").contains("\"SN1003\":2703"));
        assertTrue(head(page).getString("viewserialnumber").matches("SN100[13]\r\nSN100[13]"));
        page.click("btnselectsn");
        assertTrue(lastLog(page).contains("mulserialnumber"));
    }

    @Test
    void moreDetails() {
        // btnmore on stored row 1 sends item, warehouse, location and aux property. The returned
        // JSON sets both locations and the lot number, while lotid stays empty.
        FormView page = open(OperationStatus.EDIT, "billid=5001");
        page.click("btnmore");
        for (String p : new String[] { "\"itemid\":3002", "\"outwarehouseid\":2002", "\"outlocationid\":2101", "\"auxptyid\":2601" })
            assertTrue(lastLog(page).contains(p), p);
        page.closeForm("{\"outwarehouseid\":2002,\"outlocationid\":2102,\"lotnumber\":\"LOT002\",\"inlocationid\":2103}");
        refs(row(page, 1), "outlocationid=2102", "inlocationid=2103", "lotid=0");
        assertEquals("LOT002", row(page, 1).getString("lotnumber"));
    }

    @Test
    void scanOpensOrJoinsRows() {
        FormView page = addNew();
        // The first scan opens row 0 and asks whether to continue, and true runs scanqrcode. A
        // scan passed false adds no log line and joins row 0 at 2/2/2.
        page.scan(true, "SN1001");
        assertEquals("SN1001", row(page, 0).getString("serialnumber"));
        refs(row(page, 0), "itemid=3001", "outwarehouseid=2001");
        assertTrue(lastLog(page).startsWith("confirm [scanqrcode]"));
        page.answerConfirm(true);
        assertTrue(page.getLog().contains("operation scanqrcode invoked"));
        int logSize = page.getLog().size();
        page.scan(false, "SN1002");
        assertEquals(logSize, page.getLog().size());
        assertEquals(1, rows(page).size());
        assertEquals("2/2/2", qtys(page, 0));
    }

    /** Item 3005 is sold in cases (its order and stock unit) of 6 pieces (its base unit). */
    @Test
    void scanJoinsTheRowOfAnItemSoldInCases() {
        // Both serials join one row at 2 cases, which is 12 base pieces (2 × 6). Repeating a
        // serial is refused with its row number.
        FormView page = addNew();
        page.scan(false, "SN5001");
        page.scan(false, "SN5002");
        assertEquals(1, rows(page).size());
        assertEquals("2/12/12", qtys(page, 0));
        page.scan(false, "SN5002");
        lastIs(page, "tip: 序列号【SN5002】在第1行已存在。");
    }

    /** Fails where the first serial is read from the current row instead of the joined one. */
    @Test
    void scanJoiningAnotherRowKeepsItsFirstSerial() {
        // SN1004 opens row 1 for another item, then SN1001 joins row 0. The saved row 0 must hold
        // exactly one serial subrow, SN1001.
        FormView page = withItems("[3001]");
        page.scan(true, "SN1004");
        page.scan(true, "SN1001");
        assertEquals("SN1001", row(page, 0).getString("serialnumber"));
        page.click("save");
        DynamicObject bill = stored("ococic_transbill", page.getModel().getValue("id"));
        DynamicObjectCollection subRows = bill.getDynamicObjectCollection("itementry").get(0).getDynamicObjectCollection("subentryentity");
        assertEquals(1, subRows.size());
        assertEquals("SN1001", subRows.get(0).getString("serialnumber"));
    }

    @Test
    void scanRefusals() {
        // A repeated serial is refused naming its row. SN3100 scanned twice is refused as a
        // repeated item in row 2. Unknown, out-of-stock and empty codes, and any code once the out
        // channel is cleared, only log tips, so two rows remain.
        FormView page = addNew();
        page.scan(true, "SN1001");
        page.scan(true, "SN1001");
        lastIs(page, "tip: 序列号【SN1001】在第1行已存在。");
        page.scan(false, "SN3100");
        page.scan(false, "SN3100");
        lastIs(page, "tip: 商品在第2行已存在。");
        for (String code : new String[] { "NOPE", "SN2001", "SN2002" }) {
            page.scan(true, code);
            lastIs(page, "tip: 序列号【" + code + "】不存在或非在库状态");
        }
        page.scan(true, "");
        lastIs(page, "tip: 获取序列号查询结果为空");
        page.setValue("outchannelid", null, -1);
        page.scan(true, "SN1003");
        lastIs(page, "tip: 获取序列号查询结果为空");
        assertEquals(2, rows(page).size());
    }

    @Test
    void auxPropertyEditsTheRowsOwnCombination() {
        // An aux edit changes only that row's combination. Row 1 keeps its color with size 1L, row
        // 0 gets color only, and size 500ml on row 1 resolves to stored combination 2601.
        FormView page = open(OperationStatus.EDIT, "billid=5001");
        page.setValue("$$auxptyid__size", "1L", 1);
        DynamicObject aux = row(page, 1).getDynamicObject("auxptyid");
        assertEquals("红/1L", aux.getString("color") + "/" + aux.getString("size"));
        page.setValue("$$auxptyid__color", "蓝", 0);
        aux = row(page, 0).getDynamicObject("auxptyid");
        assertEquals("蓝/", aux.getString("color") + "/" + aux.getString("size"));
        page.setValue("$$auxptyid__size", "500ml", 1);
        refs(row(page, 1), "auxptyid=2601");
    }

    @Test
    void saveNewAndStoredBill() {
        // Saving a new bill stores creator 1, status A, sumqty 3 (two rows of 1 plus one add) and
        // two rows, shows the stored bill number and switches the page to edit.
        FormView page = withItems("[3001,3002]");
        page.click("add");
        page.click("save");
        DynamicObject bill = stored("ococic_transbill", page.getModel().getValue("id"));
        refs(bill, "creator=1");
        assertEquals("A", bill.getString("billstatus"));
        assertEquals("3", dec(bill.get("sumqty")));
        assertEquals(2, bill.getDynamicObjectCollection("itementry").size());
        assertEquals(bill.getString("billno"), head(page).getString("billno"));
        assertEquals(OperationStatus.EDIT, page.getStatus());

        // An unchanged save keeps bill 5001's type, mode and bizdate. After row 1 is deleted, two
        // serials are picked for row 0 and item 3002 is added, row 0 keeps entry 5101 and its
        // SN1001 subrow 5111 and gains SN1003.
        page = open(OperationStatus.EDIT, "billid=5001");
        page.click("save");
        bill = stored("ococic_transbill", 5001L);
        assertEquals("1/A/2024-06-01", bill.getString("transbilltype") + "/" + bill.getString("transmode") + "/" + DateUtil.formatDate(bill.getDate("bizdate"), "yyyy-MM-dd"));
        page.deleteRow("itementry", 1);
        page.rowClick("itementry", 0);
        page.click("btnselectsn");
        page.closeForm("{\"SN1001\":2701,\"SN1003\":2703}");
        pick(page, "[3002]");
        page.click("save");
        DynamicObjectCollection billRows = stored("ococic_transbill", 5001L).getDynamicObjectCollection("itementry");
        assertEquals(2, billRows.size());
        assertEquals(5101L, billRows.get(0).getPkValue());
        refs(billRows.get(1), "itemid=3002");
        DynamicObjectCollection subRows = billRows.get(0).getDynamicObjectCollection("subentryentity");
        assertEquals("SN1001=5111,SN1003", subRows.get(0).getString("serialnumber") + "=" + subRows.get(0).getPkValue() + ","
                + subRows.get(1).getString("serialnumber"));
    }

    @Test
    void saveRefusals() {
        // Save refuses, in order, no rows, row 2 without an item and row 2 at qty 0. trans after a
        // true confirm hits the same check, and the page stays ADDNEW, so nothing was saved.
        FormView page = addNew();
        page.click("save");
        lastIs(page, "tip: 商品明细不能为空。");
        pick(page, "[3001,3002]").setValue("itemid", null, 1);
        page.click("save");
        lastIs(page, "tip: 商品不能为空。");
        page.setValue("itemid", 3002L, 1);
        page.click("reduce");
        page.click("save");
        lastIs(page, "tip: 第2行商品数量不能为0。");
        page.click("trans");
        page.answerConfirm(true);
        lastIs(page, "tip: 第2行商品数量不能为0。");
        assertEquals(OperationStatus.ADDNEW, page.getStatus());
    }

    @Test
    void submitAndItsRefusal() {
        // Submit stores and shows status B, and a second submit is refused with an operation
        // result. A zero quantity on bill 5001 leaves it at A.
        FormView page = withItems("[3002]");
        page.click("submit");
        assertEquals("B", stored("ococic_transbill", page.getModel().getValue("id")).getString("billstatus"));
        assertEquals("B", head(page).getString("billstatus"));
        page.click("submit");
        assertTrue(lastLog(page).matches("operation result: .*submit.*"), lastLog(page));
        page = open(OperationStatus.EDIT, "billid=5001");
        page.setValue("approveqty", 0, 0);
        page.click("submit");
        assertEquals("A", stored("ococic_transbill", 5001L).getString("billstatus"));
    }

    @Test
    void oneClickTransfer() {
        // trans first asks about the serial mismatch. Answering false leaves id 0, so nothing was
        // saved; answering true saves, audits to C and logs the success message.
        FormView page = withItems("[3001]");
        page.click("trans");
        lastIs(page, "confirm [audit_checksn]: 第1行商品序列号数量和序列号条数不一致，请确认是否继续？");
        page.answerConfirm(false);
        assertEquals(0L, head(page).getLong("id"));
        page.click("trans");
        page.answerConfirm(true);
        assertEquals("C", stored("ococic_transbill", page.getModel().getValue("id")).getString("billstatus"));
        lastIs(page, "success: 一键调拨成功");
    }

    @Test
    void transStopsAtARefusedSubmit() {
        FormView page = open(OperationStatus.EDIT, "billid=5001");
        // Once bill 5001 has been submitted outside the page, trans stops at its own refused
        // submit step, so the status stays B.
        OperationServiceHelper.executeOperate("submit", "ococic_transbill", new Object[] { 5001L }, null);
        page.click("trans");
        assertTrue(lastLog(page).matches("operation result: .*submit.*"), lastLog(page));
        assertEquals("B", stored("ococic_transbill", 5001L).getString("billstatus"));
    }

    @Test
    void rowClickAndDeleteShowSerials() {
        // viewserialnumber follows the clicked row. Deleting row 1 shows row 0's serial again, and
        // deleting the last row empties the field.
        FormView page = addNew();
        page.scan(true, "SN1001");
        page.scan(true, "SN1004");
        StringBuilder shown = new StringBuilder();
        page.rowClick("itementry", 0);
        shown.append(head(page).getString("viewserialnumber")).append('/');
        page.rowClick("itementry", 1);
        shown.append(head(page).getString("viewserialnumber")).append('/');
        page.deleteRow("itementry", 1);
        shown.append(head(page).getString("viewserialnumber")).append('/');
        page.deleteRow("itementry", 0);
        assertEquals("SN1001/SN1004/SN1001/", shown + head(page).getString("viewserialnumber"));
    }
}
