package kd.occ.ocdma.formplugin.channelinv;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.data.DataStore;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.FormView;
import kd.occ.ocbase.common.util.DateUtil;
import kd.occ.ocdma.formplugin.PageTestSupport;

class ChannelInBillEditPluginTest extends PageTestSupport {
    private static final String PAGE = "ocdma_channelinbill_edit";
    private static final String BILL = "ococic_channelinbill";
    private static final long RK01 = 1028239231052488704L, RK03 = 1052867451555168256L;

    private FormView addNew() {
        return open(PAGE, OperationStatus.ADDNEW);
    }

    private FormView stored5003() {
        return open(PAGE, OperationStatus.EDIT, "billid=5003");
    }

    private static FormView pick(FormView page, String ids) {
        page.click("btnselectitem");
        page.closeForm(ids);
        return page;
    }

    private static long key(Object value) {
        return value == null ? 0L : (Long) ((DynamicObject) value).getPkValue();
    }

    private static DynamicObject row(FormView page, int i) {
        return page.getModel().getEntryEntity("billentry").get(i);
    }

    private static List<Long> f7(FormView page, String key) {
        return page.f7(key, -1).stream().map(o -> (Long) o.getPkValue()).collect(Collectors.toList());
    }

    private static List<Long> ids(Long... ids) {
        return Arrays.asList(ids);
    }

    @Test
    void newBillTakesChannelSaleOrgCurrencyStatusAndWeChat() {
        RequestContext.login(1L, "Mozilla/5.0 MicroMessenger/8.0");
        FormView page = addNew();
        assertEquals(1001L, key(page.getModel().getValue("inchannelid")));
        assertEquals(100L, key(page.getModel().getValue("saleorg")));
        assertEquals(100L, key(page.getModel().getValue("org")));
        assertEquals(201L, key(page.getModel().getValue("settlecurrencyid")));
        assertEquals("A", page.getModel().getValue("billstatus"));
        assertEquals(true, page.getModel().getValue("iswx"));

        parent.getPageCache().put("channelId", "1002");
        page = addNew();
        assertEquals(1002L, key(page.getModel().getValue("inchannelid")));
        assertEquals(200L, key(page.getModel().getValue("settlecurrencyid")));
    }

    @Test
    void storedBillLoadsHeaderRowsKeysAndSerials() {
        FormView page = stored5003();
        assertEquals("CHANNELINBILL-0901", page.getModel().getValue("billno"));
        assertEquals(RK01, key(page.getModel().getValue("billtypeid")));
        assertEquals(1000L, key(page.getModel().getValue("supplychannelid")));
        assertEquals(2801L, key(page.getModel().getValue("supplierid")));
        assertEquals("样例入库单", page.getModel().getValue("remark"));
        assertEquals(2, page.getModel().getEntryRowCount("billentry"));
        assertEquals(5301L, row(page, 0).getLong("entryid"));
        assertEquals("SN2001", row(page, 0).getString("serialnumber"));
        assertEquals(2705L, row(page, 0).getLong("serialid_id"));
        assertEquals("{\"SN2001\":2705}", row(page, 0).getString("mulserialnumber"));
        assertEquals(5302L, row(page, 1).getLong("entryid"));
        assertEquals("LOT001", row(page, 1).getString("lotnumber"));
        assertEquals("SN2001", page.getModel().getValue("viewserialnumber"));
    }

    @Test
    void pickersFollowTheInChannelAndBillType() {
        FormView page = addNew();
        assertEquals(ids(1000L, 1001L, 1002L), f7(page, "inchannelid"));
        assertEquals(ids(2001L, 2002L), f7(page, "warehouse"));
        assertEquals(ids(), f7(page, "supplychannelid"));
        assertEquals("tip: 请先选择单据类型。", page.getLog().get(page.getLog().size() - 2));
        page.setValue("billtypeid", RK01, -1);
        assertEquals(ids(1000L), f7(page, "supplychannelid"));
        page.setValue("billtypeid", 4021L, -1);
        assertEquals(ids(1002L), f7(page, "supplychannelid"));
        assertEquals(ids(100L, 101L), f7(page, "saleorg"));
        assertEquals(ids(2801L), f7(page, "supplierid"));

        page.setValue("inchannelid", null, -1);
        assertEquals(ids(), f7(page, "supplychannelid"));
        assertEquals(ids(), f7(page, "saleorg"));
        List<String> log = page.getLog();
        assertEquals(Arrays.asList("message: 请先选择入库渠道", "f7 supplychannelid cancelled", "message: 请先选择入库渠道",
                "f7 saleorg cancelled"), log.subList(log.size() - 4, log.size()));
    }

    @Test
    void billTypeSetsInWayAndClearsRows() {
        FormView page = pick(addNew(), "[3001]");
        page.setValue("billtypeid", RK03, -1);
        assertEquals("B", page.getModel().getValue("inway"));
        assertEquals(0, page.getModel().getEntryRowCount("billentry"));
    }

    @Test
    void itemPickerOffersControlledItemsAndFillsRows() {
        parent.getPageCache().put("channelId", "1002");
        FormView page = addNew();
        page.click("btnselectitem");
        assertEquals("form ocdbd_itemmobf7 shown {\"ids\":[3001,3002],\"selected\":[]}", lastLog(page));
        page.closeForm("[3001,3002]");
        assertEquals(2, page.getModel().getEntryRowCount("billentry"));
        for (int i = 0; i < 2; i++) {
            assertEquals(0, BigDecimal.ONE.compareTo(row(page, i).getBigDecimal("qty")));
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
        page.click("add");
        DynamicObject row = row(page, 0);
        assertEquals(0, new BigDecimal(2).compareTo(row.getBigDecimal("qty")));
        assertEquals(0, new BigDecimal(24).compareTo(row.getBigDecimal("baseqty")));
        assertEquals(0, new BigDecimal(24).compareTo(row.getBigDecimal("serialqty")));
        page.click("reduce");
        page.click("reduce");
        page.click("reduce");
        assertEquals(0, BigDecimal.ZERO.compareTo(row.getBigDecimal("qty")));
        assertEquals(0, BigDecimal.ZERO.compareTo(row.getBigDecimal("baseqty")));
    }

    @Test
    void serialPickerSetsQtyToSerialCount() {
        FormView page = pick(addNew(), "[3001]");
        page.click("btnselectsn");
        page.closeForm("{\"SN2001\":2705,\"SN2003\":2707}");
        assertEquals(0, new BigDecimal(2).compareTo(row(page, 0).getBigDecimal("qty")));
        assertTrue(row(page, 0).getString("mulserialnumber").contains("SN2003"));
        assertEquals(2, ((String) page.getModel().getValue("viewserialnumber")).split("\r\n").length);
    }

    @Test
    void moreDetailsAreWrittenBackToTheRow() {
        FormView page = pick(addNew(), "[3002]");
        page.click("btnmore");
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
        FormView page = pick(addNew(), "[3001,3001]");
        page.click("btnselectsn");
        page.closeForm("{\"SN2003\":2707}");
        page.scan(false, "SN2001");
        assertEquals(2, page.getModel().getEntryRowCount("billentry"));
        assertEquals("{\"SN2001\":2705}", row(page, 0).getString("mulserialnumber"));
        assertEquals("SN2001", row(page, 0).getString("serialnumber"));
        assertEquals(2705L, row(page, 0).getLong("serialid_id"));
        assertEquals("SN2003", row(page, 1).getString("serialnumber"));

        page.scan(true, "SN3003");
        assertEquals(3, page.getModel().getEntryRowCount("billentry"));
        assertEquals(3003L, row(page, 2).getLong("itemid_id"));
        assertEquals(2001L, row(page, 2).getLong("warehouse_id"));
        assertEquals(0, BigDecimal.ONE.compareTo(row(page, 2).getBigDecimal("qty")));
        assertEquals("confirm [scanqrcode]: 扫码成功，继续？", lastLog(page));
        page.answerConfirm(true);
        assertEquals("client scans a code", lastLog(page));
    }

    @Test
    void scanRefusals() {
        FormView page = addNew();
        page.scan(true, "SN2001");
        page.scan(true, "SN3003");
        page.scan(true, "SN1001");
        assertEquals("tip: 序列号【SN1001】不能入库，原因：序列号的状态=在库。", lastLog(page));
        page.scan(false, "NOPE");
        assertEquals("tip: 序列号【NOPE】在系统中不存在。", lastLog(page));
        page.scan(false, "SN2001");
        assertEquals("tip: 序列号【SN2001】在第1行已存在。", lastLog(page));
        page.scan(false, "SN3003");
        assertEquals("tip: 商品在第2行已存在。", lastLog(page));
        assertEquals(2, page.getModel().getEntryRowCount("billentry"));
    }

    @Test
    void auxPropertyCombinationIsSavedAndPutOnTheRow() {
        FormView page = pick(addNew(), "[3001,3002]");
        page.setValue("$$auxptyid__color", "红", 0);
        page.setValue("$$auxptyid__size", "500ml", 0);
        assertEquals(2601L, row(page, 0).getLong("auxptyid_id"));
        page.setValue("$$auxptyid__size", "1L", 1);
        long id = row(page, 1).getLong("auxptyid_id");
        assertEquals("1L", stored("bd_flexauxprop", id).getString("size"));
        assertEquals(2601L, row(page, 0).getLong("auxptyid_id"));
    }

    @Test
    void saveWritesANewBill() {
        FormView page = pick(addNew(), "[3001,3002]");
        page.click("add");
        page.click("save");
        assertEquals("CHANNELINBILL-0001", page.getModel().getValue("billno"));
        assertEquals(OperationStatus.EDIT, page.getStatus());
        DynamicObject bill = stored(BILL, page.getModel().getValue("id"));
        assertEquals(1L, bill.getLong("creator_id"));
        assertEquals("A", bill.getString("billstatus"));
        assertEquals(0, new BigDecimal(3).compareTo(bill.getBigDecimal("sumqty")));
        assertEquals(2, bill.getDynamicObjectCollection("billentry").size());
    }

    @Test
    void saveUpdatesAStoredBill() {
        FormView page = stored5003();
        page.deleteRow("billentry", 1);
        page.click("btnselectsn");
        page.closeForm("{\"SN2001\":2705,\"SN2003\":2707}");
        page.click("save");
        DynamicObject bill = stored(BILL, 5003);
        DynamicObjectCollection rows = bill.getDynamicObjectCollection("billentry");
        assertEquals(1, rows.size());
        assertEquals(5301L, rows.get(0).getPkValue());
        assertEquals(0, new BigDecimal(2).compareTo(bill.getBigDecimal("sumqty")));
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
        assertEquals(1, DataStore.get().find(BILL, null).size());

        DataStore.get().getStored(BILL, 5003L).set("billstatus", "C");
        page = stored5003();
        page.click("save");
        assertEquals("error: 单据CHANNELINBILL-0901的状态为C，不能执行save。", lastLog(page));
    }

    @Test
    void storedBillWithoutSerialsSavesAgain() {
        FormView page = pick(addNew(), "[3001]");
        page.click("save");
        page = open(PAGE, OperationStatus.EDIT, "billid=" + page.getModel().getValue("id"));
        page.click("save");
        assertEquals("status EDIT", lastLog(page));
    }

    @Test
    void instockSavesSubmitsAndAudits() {
        FormView page = stored5003();
        page.click("instock");
        assertEquals("C", page.getModel().getValue("billstatus"));
        assertEquals("C", stored(BILL, 5003).getString("billstatus"));
    }

    @Test
    void instockSerialCheckConfirmAndRefusals() {
        FormView page = pick(addNew(), "[3001]");
        page.click("instock");
        assertEquals("confirm [audit_checksn]: 第1行商品序列号数量和序列号条数不一致，请确认是否继续？", lastLog(page));
        page.answerConfirm(false);
        assertEquals("", page.getModel().getValue("billno"));
        page.click("instock");
        page.answerConfirm(true);
        assertEquals("C", page.getModel().getValue("billstatus"));
        assertEquals("C", stored(BILL, page.getModel().getValue("id")).getString("billstatus"));

        page = addNew();
        page.click("instock");
        assertEquals("tip: 商品明细不能为空。", lastLog(page));
        pick(page, "[3002]").setValue("itemid", null, 0);
        page.click("instock");
        assertEquals("tip: 商品不能为空。", lastLog(page));

        DataStore.get().getStored(BILL, 5003L).set("billstatus", "C");
        page = stored5003();
        page.click("instock");
        assertEquals("error: 单据CHANNELINBILL-0901的状态为C，不能执行save。", lastLog(page));
        assertFalse(page.getLog().stream().anyMatch(l -> l.contains("submit")));
    }

    @Test
    void rowClickAndDeleteShowTheRowSerials() {
        FormView page = stored5003();
        page.rowClick("billentry", 1);
        assertEquals("", page.getModel().getValue("viewserialnumber"));
        page.rowClick("billentry", 0);
        assertEquals("SN2001", page.getModel().getValue("viewserialnumber"));
        page.deleteRow("billentry", 0);
        assertEquals("", page.getModel().getValue("viewserialnumber"));
    }
}
