/*
 * Runs the mobile edit form of a channel outbound bill. On open, the page is filled in one of
 * three ways: from a push of a sales order, from a saved bill, or with default header values for a
 * new bill. Items are added through picker forms or by scanning serial numbers, and each row keeps
 * its serials as a JSON object in mulserialnumber, mapping serial number to serial id. A pushed
 * bill stays serialized in the page cache until its first save; the ispush flag together with an
 * id of 0 sends that save through savePushBill instead of saveBill. Once the form's own save,
 * submit or outstock operation succeeds, afterDoOperation writes the page onto the real bill and
 * saves, submits or audits it on the server.
 */
package kd.occ.ocdma.formplugin.channelinv;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.botp.runtime.SourceBillReport;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.IRefrencedataProvider;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.flex.FlexEntireData;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.entity.validate.ValidateResult;
import kd.bos.exception.KDBizException;
import kd.bos.flex.FlexService;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MobileFormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.FlexEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.botp.ConvertServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.bos.servicehelper.util.DynamicObjectSerializeUtil;
import kd.occ.ocbase.business.b2b.B2BUserHelper;
import kd.occ.ocbase.business.helper.UnitConvertHelper;
import kd.occ.ocbase.business.helper.returnorder.ReturnOrderBusinessHelper;
import kd.occ.ocbase.business.mobextends.MobExtendHelper;
import kd.occ.ocbase.common.enums.GoodsTypeEnum;
import kd.occ.ocbase.common.enums.SnStatusEnum;
import kd.occ.ocbase.common.helper.CSerialHelper;
import kd.occ.ocbase.common.helper.CUserHelper;
import kd.occ.ocbase.common.util.CommonUtils;
import kd.occ.ocbase.common.util.DateUtil;
import kd.occ.ocbase.common.util.DynamicObjectUtils;
import kd.occ.ocbase.common.util.F7Utils;
import kd.occ.ocbase.common.util.ItemNSaleControlUtil;
import kd.occ.ocbase.common.util.UserUtil;
import kd.occ.ocbase.formplugin.base.OcbaseFormMobPlugin;

/**
 * @Description :渠道出库单移动端编辑页面插件
 */
public class ChannelOutBillEditPlugin extends OcbaseFormMobPlugin implements BeforeF7SelectListener, RowClickEventListener {
    private static final Log log = LogFactory.getLog(ChannelOutBillEditPlugin.class);

    /**
     * Control and operation keys handled by click, beforeDoOperation and afterDoOperation; the
     * switches match on these values, so each must equal the key set on the form.
     */
    private static final String btnselectitem = "btnselectitem";
    private static final String btnselectsn = "btnselectsn";
    private static final String op_scanqrcode = "scanqrcode";
    private static final String op_add = "add";
    private static final String op_reduce = "reduce";
    private static final String op_save = "save";
    private static final String op_outstock = "outstock";
    private static final String btnmore = "btnmore";
    private static final String ISWX = "iswx";//是否微信端
    /**
     * Callback id of the confirm that checkSn shows; a Yes reply in confirmCallBack runs auditBill
     * even though the serial counts differ.
     */
    private static final String CALLBACK_AUDIT_CHECKSN = "audit_checksn";//审核序列号校验
    /**
     * Text field used as a scan target: propertyChanged looks up whatever is entered as a serial
     * number, then empties the field and puts the focus back on it.
     */
    private static final String SNINPUT = "sninput";
    /**
     * Row field holding the primary key of the stored bill entry a page row came from; saveBill
     * uses it to update that entry, and a value of 0 marks a row that is new to the bill.
     */
    private static final String KEY_ENTRYID = "entryid";


    /**
     * Button listeners are registered only outside view status, so a read-only bill gets no
     * picker, quantity, save or outstock clicks; row clicks and F7 filtering are wired in every
     * status.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        if (!this.isView()) {
            this.addClickListeners(btnselectitem, btnselectsn, op_add, op_reduce, op_save, op_outstock, btnmore);
        }
        this.addRowClickListener(this, "billentry");
        this.addF7Listener(this, "outchannelid", "warehouse", "orderchannelid", "saleorg", "itemid");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        this.getPageCache().put("operationStatus", this.getView().getFormShowParameter().getStatus().toString());
        // An orderid custom parameter means the form was opened to push a sales order. The pushed
        // bill is not saved yet; it is serialized into the page cache under the entity name plus
        // the page id, the key getCacheBill reads, and ispush routes the first save through
        // savePushBill.
        String orderId = (String) this.getView().getFormShowParameter().getCustomParam("orderid");
        if (StringUtils.isNotBlank(orderId)) {
            DynamicObject outBill = this.pushOutStock(Long.parseLong(orderId));
            this.getPageCache().putBigObject(outBill.getDataEntityType().getName() + this.getView().getPageId(), DynamicObjectSerializeUtil.serialize(new DynamicObject[]{outBill}, outBill.getDynamicObjectType()));
            this.viewOrder(outBill);
            this.setValue("ispush", Boolean.TRUE);
        } else {
            // Without an orderid, view and edit status load the stored bill named by the billid
            // parameter and copy it onto the page; only add-new status gets default header values.
            if (this.isView() || this.isEdit()) {
                Object billid = this.getParameter("billid");
                this.getModel().setValue("id", billid);
                DynamicObject bill = BusinessDataServiceHelper.loadSingle(billid, "ococic_channeloutbill");
                this.viewOrder(bill);
            } else if (this.isAddNew()) {
                this.initNewBillHead(); //初始化单头
            }
        }

        // The order channel is required only for one fixed bill type id; setBillTypeChanged
        // applies the same rule when the type changes, so both places must use the same id.
        DynamicObject billtype = (DynamicObject) this.getModel().getValue("billtypeid");
        long billtypeid = DynamicObjectUtils.getPkValue(billtype);
        if (billtypeid == 1028196345158206464L) {
            //指定单据类型时，要货渠道必录
            this.setMustInput("orderchannelid", true);
        } else {
            //其他单据类型不必录
            this.setMustInput("orderchannelid", false);
        }
        // The user agent decides the iswx flag, and it is only ever set to true here.
        boolean isWx = CommonUtils.isFromWeixin(RequestContext.get().getUserAgent());
        if (isWx) {
            this.setValue(ISWX, Boolean.TRUE);
        }
        // The scan input gets focus on open, so a scanned or typed serial goes into it without a
        // tap.
        setFocus(SNINPUT);
    }

    /**
     * Calls the client-side setFocus method of the control with this key through the view proxy;
     * most actions end with it so the scan input stays ready for the next serial.
     */
    public void setFocus(String fieldKey) {
        IClientViewProxy proxy = this.getView().getService(IClientViewProxy.class);
        proxy.invokeControlMethod(fieldKey, "setFocus", new Object[]{""});
    }

    /**
     * Copies a channel outbound bill, saved or freshly pushed, onto the page: header fields, then
     * mobile extension fields, then one page row per bill entry. Field names differ between bill
     * and page (materielid to materialid, quantity to qty, stockid to warehouse, productdate to
     * producedate, expiredate to expirydate), and saveBill maps them back, so both lists must be
     * changed together.
     */
    private void viewOrder(DynamicObject bill) {
        this.setValue("billno", bill.get("billno"));
        this.setValue("billtypeid", bill.get("billtypeid"));
        this.setValue("outchannelid", bill.get("outchannelid"));
        this.setValue("orderchannelid", bill.get("orderchannelid"));
        this.setValue("org", bill.get("org"));
        this.setValue("saleorg", bill.get("saleorg"));
        this.setValue("currencyid", bill.get("currencyid"));
        this.setValue("billstatus", bill.get("billstatus"));
        this.setValue("outdirection", bill.get("outdirection"));
        this.setValue("outtype", bill.get("outtype"));
        this.setValue("outdate", bill.get("outdate"));
        // loadMobExtend fills the header-level extension fields; getExtColsMap maps page field
        // keys to bill field keys and is applied to every row below.
        MobExtendHelper.loadMobExtend(this.getModel(), this.getView().getEntityId(), bill, "ococic_channeloutbill");
        Map<String, String> extColsMap = MobExtendHelper.getExtColsMap(this.getView().getEntityId(), "ococic_channeloutbill");

        DynamicObjectCollection billEntry = bill.getDynamicObjectCollection("billentry");
        // A bill without entries leaves the page with only header values.
        if (CollectionUtils.isEmpty(billEntry)) {
            return;
        }

        // Rows are created in one batch; rowIndexes[i] is the page row for bill entry i, so the
        // rows keep the entry order.
        int[] rowIndexes = this.getModel().batchCreateNewEntryRow("billentry", billEntry.size());
        DynamicObjectCollection pageItemData = this.getModel().getEntryEntity("billentry");
        for (int i = 0; i < billEntry.size(); ++i) {
            DynamicObject entry = billEntry.get(i);
            int rowIndex = rowIndexes[i];
            this.setValue("itemid", entry.get("itemid"), rowIndex);
            this.setValue("materialid", entry.get("materielid"), rowIndex);
            this.setValue("qty", entry.getBigDecimal("quantity"), rowIndex);
            this.setValue("unitid", entry.get("unitid"), rowIndex);
            this.setValue("baseqty", entry.getBigDecimal("basequantity"), rowIndex);
            this.setValue("baseunitid", entry.get("baseunitid"), rowIndex);
            this.setValue("serialqty", entry.getBigDecimal("snquantity"), rowIndex);
            this.setValue("serialunit", entry.get("snunit"), rowIndex);
            this.setValue("auxptyid", entry.get("auxptyid"), rowIndex);
            this.setValue("assistunitid", entry.get("auxptyunitid"), rowIndex);
            this.setValue("warehouse", entry.get("stockid"), rowIndex);
            this.setValue("locationid", entry.get("stockaddrid"), rowIndex);
            this.setValue("stockstatus", entry.get("stockstatusid"), rowIndex);
            this.setValue("stocktype", entry.get("stocktypeid"), rowIndex);
            this.setValue("ownerid", entry.get("ownerid"), rowIndex);
            this.setValue("ownertype", entry.get("ownertype"), rowIndex);
            this.setValue("keeperid", entry.get("keeperid"), rowIndex);
            this.setValue("keepertype", entry.get("keepertype"), rowIndex);
            this.setValue("lotnumber", entry.get("lotnumber"), rowIndex);
            this.setValue("lotnumberid", entry.get("lotid"), rowIndex);
            this.setValue("producedate", entry.get("productdate"), rowIndex);
            this.setValue("expirydate", entry.get("expiredate"), rowIndex);
            this.setValue("projectid", entry.get("projectid"), rowIndex);
            // The thumbnail is taken from the item just set on the row, not from the bill entry,
            // and stays empty when the row's item cannot be read.
            DynamicObject itemDynObj = this.getEntryF7Value("billentry", "itemid", rowIndex);
            if (itemDynObj != null) {
                this.setValue("thumbnail", itemDynObj.get("thumbnail"), rowIndex);
            }
            this.setValue("srcbillentity", entry.get("srcbillentity"), rowIndex);
            this.setValue("srcbillnumber", entry.get("srcbillnumber"), rowIndex);
            this.setValue("srcbillentryseq", entry.get("srcbillentryseq"), rowIndex);
            this.setValue("srcbillentryid", entry.get("srcbillentryid"), rowIndex);
            this.setValue("srcbillid", entry.get("srcbillid"), rowIndex);
            this.setValue("mainbillentity", entry.get("mainbillentity"), rowIndex);
            this.setValue("mainbillnumber", entry.get("mainbillnumber"), rowIndex);
            this.setValue("mainbillentryseq", entry.get("mainbillentryseq"), rowIndex);
            this.setValue("mainbillid", entry.get("mainbillid"), rowIndex);
            this.setValue("mainbillentryid", entry.get("mainbillentryid"), rowIndex);
            this.setValue("priceandtax", entry.get("priceandtax"), rowIndex);
            this.setValue("taxrate", entry.get("taxrate"), rowIndex);
            this.setValue("price", entry.get("price"), rowIndex);
            this.setValue("discountrate", entry.get("discountrate"), rowIndex);
            this.setValue("discounttype", entry.get("discounttype"), rowIndex);
            this.setValue("discountamount", entry.get("discountamount"), rowIndex);
            this.setValue("amountandtax", entry.get("amountandtax"), rowIndex);
            this.setValue("joinqty", entry.get("joinqty"), rowIndex);
            this.setValue("joinbaseqty", entry.get("joinbaseqty"), rowIndex);
            this.setValue("joinassistqty", entry.get("joinassistqty"), rowIndex);
            this.setValue("sendqty", entry.get("sendqty"), rowIndex);
            // The entry's primary key is kept on the row so that saveBill can later update this
            // same stored entry instead of adding a new one.
            this.setValue(KEY_ENTRYID, DynamicObjectUtils.getPkValue(entry), rowIndex);

            // An extension column is copied only when both sides have the property: the first page
            // row stands for all page rows, and each bill entry is checked on its own. A mapping
            // that is missing on either side is skipped without notice.
            for (Map.Entry<String, String> extCols : extColsMap.entrySet()) {
                if (pageItemData.get(0).containsProperty(extCols.getKey()) && entry.containsProperty(extCols.getValue())) {
                    this.setValue(extCols.getKey(), entry.get(extCols.getValue()), rowIndex);
                }
            }
            // Serial sub-entries are folded into one JSON object keyed by serial number with the
            // serial id as value, and the first serial also fills the single serialnumber and
            // serialid fields. For serials A with id 11 and B with id 12, the row gets
            // serialnumber A, serialid 11 and mulserialnumber {A:11, B:12}.
            DynamicObjectCollection subEntryEntity = entry.getDynamicObjectCollection("chnloutbill_sn");
            if (!CollectionUtils.isEmpty(subEntryEntity)) {
                JSONObject snJson = new JSONObject();
                boolean isFirstRow = true;
                for (DynamicObject subEntry : subEntryEntity) {
                    String serialnumber = subEntry.getString("serialnumber");
                    long serialid = DynamicObjectUtils.getPkValue(subEntry, "serialid");
                    snJson.put(serialnumber, serialid);
                    if (isFirstRow) {
                        this.setValue("serialnumber", serialnumber, rowIndex);
                        this.setValue("serialid", serialid, rowIndex);
                        isFirstRow = false;
                    }
                }
                this.setValue("mulserialnumber", snJson, rowIndex);
                // Each call rewrites the one shared display field, so after loading it shows the
                // serials of the last row that had any.
                this.viewIndexSerialNumber(rowIndex);
            }
        }
    }
    /**
     * 销售下推 渠道出库
     */
    private DynamicObject pushOutStock(long orderId){


        // Builds one selected row for each sub-entry of every item entry of the sales order, so an
        // item entry without sub-entries is not pushed. Row keys run on across items: for two
        // items with two and one sub-entries the rows are (item1, sub1, key 0), (item1, sub2, key
        // 1) and (item2, sub1, key 2).
        DynamicObject saleOrder = BusinessDataServiceHelper.loadSingle(orderId, "ocbsoc_saleorder");
        DynamicObjectCollection itemEntry = saleOrder.getDynamicObjectCollection("itementry");
        int row = 0;
        List<ListSelectedRow> needPushRowList = new ArrayList<>();
        if(itemEntry!= null && !itemEntry.isEmpty()){
            for(DynamicObject item : itemEntry){
                DynamicObjectCollection subEntryEntity = item.getDynamicObjectCollection("subentryentity");
                if(subEntryEntity != null && !subEntryEntity.isEmpty()){
                    for(DynamicObject subEntry : subEntryEntity){
                        ListSelectedRow srcBill = new ListSelectedRow(saleOrder.getPkValue());
                        srcBill.setRowKey(row );
                        srcBill.setEntryEntityKey("itementry");
                        srcBill.setEntryPrimaryKeyValue(item.getPkValue());

                        srcBill.setSubEntryEntityKey("subentryentity");
                        srcBill.setSubEntryPrimaryKeyValue(subEntry.getPkValue());
                        needPushRowList.add(srcBill);
                        row++;
                    }
                }
            }
        }
        return pushChannelOutBill(needPushRowList);
    }

    /**
     * Runs the platform conversion from sales order to channel outbound bill with a fixed
     * conversion rule and asks for a conversion report, so that failures can be listed. The result
     * is only loaded, not saved; the caller gets the first target bill, or null when the push
     * produced none.
     */
    public DynamicObject pushChannelOutBill(List<ListSelectedRow> selectedRows) {

        PushArgs pushArgs = new PushArgs();
        pushArgs.setSourceEntityNumber("ocbsoc_saleorder");
        pushArgs.setTargetEntityNumber("ococic_channeloutbill");//销售订单下推渠道出库单
        pushArgs.setHasRight(false);
        pushArgs.setAppId("");
        pushArgs.setDefOrgId(0L);
        pushArgs.setRuleId("1139076397340563456");//转换规则ID
        pushArgs.setBuildConvReport(true);//生成下推报告
        pushArgs.setSelectedRows(selectedRows);
        //下推目标单
        ConvertOperationResult pushResult = ConvertServiceHelper.push(pushArgs);
        //下推失败时，拼接单据级别的出错信息抛出异常
        if (!pushResult.isSuccess()) {
            // On failure, the overall message is followed by the message of each failed source
            // bill, and the exception goes out of afterCreateNewData before the page is filled.
            StringBuilder billMessage = new StringBuilder(ResManager.loadKDString("下推失败:", "ChannelOutBillEditPlugin_0", "occ-ocdma-formplugin"));
            billMessage.append(pushResult.getMessage());
            for (SourceBillReport billReport : pushResult.getBillReports()) {
                if (!billReport.isSuccess()) {
                    billMessage.append(billReport.getFailMessage());
                }
            }
            throw new KDBizException(billMessage.toString());
        } else {
            //下推成功，加载目标单
            MainEntityType targetMainType = EntityMetadataCache.getDataEntityType("ococic_channeloutbill");
            // Referenced base data of the target objects is loaded through BusinessDataReader, so
            // viewOrder can read fields such as item and unit as objects.
            List<DynamicObject> targetBillObjs = pushResult.loadTargetDataObjects(new IRefrencedataProvider() {
                @Override
                public void fillReferenceData(Object[] objs, IDataEntityType dType) {
                    BusinessDataReader.loadRefence(objs, dType);
                }
            }, targetMainType);
            DynamicObject target = null;
            if (targetBillObjs != null && !targetBillObjs.isEmpty())
            {
                target = targetBillObjs.get(0);
            }

            return target;
        }
    }


    /**
     * 获取 授权销售组织，对应渠道
     *
     * @param channelId
     * @return
     */
    private long getChannelAuthorizeSaleOrgId(Long channelId) {
        // Looks up one enabled channel authorization whose order channel is the given channel and
        // returns its sale org id, or 0 when none matches.
        long channelSaleOrgId = 0;
        QFilter channelFilter = new QFilter("orderchannel", QCP.equals, channelId);
        channelFilter.and("enable", QCP.equals, "1");
        DynamicObject channelSaleOrg = QueryServiceHelper.queryOne("ocdbd_channel_authorize", "name,saleorg", channelFilter.toArray());
        if (channelSaleOrg != null) {
            channelSaleOrgId = channelSaleOrg.getLong("saleorg");
        }

        return channelSaleOrgId;
    }

    @Override
    public void entryRowClick(RowClickEvent e) {
        // Clicking a row shows that row's serial numbers in the shared viewserialnumber field.
        int rowIndex = e.getRow();
        this.viewIndexSerialNumber(rowIndex);
    }

    @Override
    public void afterDeleteRow(AfterDeleteRowEventArgs e) {
        super.afterDeleteRow(e);
        // After a row of billentry is deleted, the display is rebuilt for whichever row is now
        // current; with no row left the index is negative and the display is cleared.
        String entryName = e.getEntryProp().getName();
        switch (entryName) {
            case "billentry":
                int rowIndex = this.getCurrentRowIndex("billentry");
                this.viewIndexSerialNumber(rowIndex);
                break;
            default:
                break;
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        // The current row index is read once, but only the add and reduce buttons use it; the
        // picker branches read the current row again themselves.
        int index = this.getModel().getEntryCurrentRowIndex("billentry");
        switch (key) {
            case op_add:
                this.addQty(index);
                break;
            case op_reduce:
                this.reduceQty(index);
                break;
            case btnselectitem:
                // The item picker receives the item ids already on the page as selected and the
                // ids that the org and both channels allow as ids; the chosen ids come back in
                // closedCallBack under the btnselectitem action.
                MobileFormShowParameter showParameter = new MobileFormShowParameter();
                showParameter.setFormId("ocdbd_itemmobf7");
                showParameter.getOpenStyle().setShowType(ShowType.Floating);
                HashMap<String, Object> hashMap = new HashMap<>(2);
                DynamicObjectCollection entryentity = this.getModel().getEntryEntity("billentry");
                List<Long> list = entryentity.stream().map(r -> r.getLong("itemid_id")).collect(Collectors.toList());

                hashMap.put("selected", list);
                List<Object> marketItemIds = getMarketItemIds();
                hashMap.put("ids", marketItemIds);
                showParameter.setCustomParams(hashMap);
                CloseCallBack closeCallBack = new CloseCallBack(this, btnselectitem);
                showParameter.setCloseCallBack(closeCallBack);
                this.getView().showForm(showParameter);
                break;
            case btnselectsn:
                // The serial picker receives the current row's item, unit, quantity and chosen
                // serials (the mulserialnumber JSON) plus the out channel id; its result replaces
                // the row's serials in closedCallBack.
                MobileFormShowParameter sn = new MobileFormShowParameter();
                sn.setFormId("ocdma_channeloutbill_sn");
                sn.getOpenStyle().setShowType(ShowType.Floating);
                HashMap<String, Object> hashMapSn = new HashMap<>(5);
                DynamicObject rowEntry = this.getRowInfo("billentry", this.getCurrentRowIndex("billentry"));
                hashMapSn.put("itemid", rowEntry.getLong("itemid_id"));
                hashMapSn.put("unitid", rowEntry.getLong("unitid_id"));
                DynamicObject outchannel = this.getValue("outchannelid");
                hashMapSn.put("outchannelid", DynamicObjectUtils.getPkValue(outchannel));
                hashMapSn.put("qty", rowEntry.getBigDecimal("qty"));
                hashMapSn.put("mulserialnumber", rowEntry.get("mulserialnumber"));
                hashMapSn.put("thumbnail", rowEntry.get("thumbnail"));
                sn.setCustomParams(hashMapSn);
                CloseCallBack closeCallBackSn = new CloseCallBack(this, btnselectsn);
                sn.setCloseCallBack(closeCallBackSn);
                this.getView().showForm(sn);
                break;
            case btnmore:
                // The more form receives every stock dimension of the current row as raw ids or
                // values: auxiliary property, warehouse, location, lot, dates, stock type and
                // status, owner, keeper and project. The edited values come back as a JSON object
                // that closedCallBack writes onto the same current row.
                MobileFormShowParameter showmore = new MobileFormShowParameter();
                showmore.setFormId("ocdma_channeloutbill_more");
                showmore.getOpenStyle().setShowType(ShowType.Floating);
                HashMap<String, Object> hashMapMore = new HashMap<>(21);
                DynamicObject rowmore = this.getRowInfo("billentry", this.getCurrentRowIndex("billentry"));
                DynamicObject outchannelmore = this.getValue("outchannelid");
                hashMapMore.put("outchannelid", DynamicObjectUtils.getPkValue(outchannelmore));
                hashMapMore.put("itemid", rowmore.getLong("itemid_id"));
                hashMapMore.put("materialid", rowmore.getLong("materialid_id"));
                hashMapMore.put("unitid", rowmore.getLong("unitid_id"));
                hashMapMore.put("qty", rowmore.getBigDecimal("qty"));
                hashMapMore.put("thumbnail", rowmore.get("thumbnail"));
                hashMapMore.put("auxptyid", rowmore.get("auxptyid_id"));
                hashMapMore.put("warehouse", rowmore.get("warehouse_id"));
                hashMapMore.put("locationid", rowmore.get("locationid_id"));
                hashMapMore.put("lotnumber", rowmore.get("lotnumber"));
                hashMapMore.put("lotnumberid", rowmore.get("lotnumberid_id"));
                hashMapMore.put("producedate", rowmore.get("producedate"));
                hashMapMore.put("expirydate", rowmore.get("expirydate"));
                hashMapMore.put("stocktype", rowmore.get("stocktype_id"));
                hashMapMore.put("stockstatus", rowmore.get("stockstatus_id"));
                hashMapMore.put("ownertype", rowmore.get("ownertype"));
                hashMapMore.put("ownerid", rowmore.get("ownerid_id"));
                hashMapMore.put("keepertype", rowmore.get("keepertype"));
                hashMapMore.put("keeperid", rowmore.get("keeperid_id"));
                hashMapMore.put("projectid", rowmore.get("projectid_id"));
                hashMapMore.put("id", rowmore.get("id"));
                showmore.setCustomParams(hashMapMore);
                CloseCallBack closeCallBackmore = new CloseCallBack(this, btnmore);
                showmore.setCloseCallBack(closeCallBackmore);
                this.getView().showForm(showmore);
                break;
            default:
                break;
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        // Narrows each F7 list: out channels by fixed channel rules, warehouses to those owned by
        // the out channel, order channels to authorizations of the out channel, and sale orgs
        // through a range parameter.
        String key = e.getProperty().getName();
        switch (key) {
            case "outchannelid":
                F7Utils.addF7Filter(e, getOutChannelFilters());
                break;
            case "warehouse":
                //获取出库渠道的仓库
                List<Long> warehouseIds = this.getIdsFromOcocicWareHouse();
                // With no out channel the id list is empty, so the in filter is given no warehouse
                // ids.
                QFilter filter = new QFilter("id", QCP.in, warehouseIds);
                F7Utils.addF7Filter(e,filter);
                break;
            case "orderchannelid":
                F7Utils.addF7Filter(e, getOrderChannelFilters());
                break;
            case "saleorg":
                // A sale org can only be chosen once an out channel is set; otherwise the F7 is
                // cancelled with a message, so the authorization lookup below never runs with
                // channel 0.
                DynamicObject outChannel = (DynamicObject) getModel().getValue("outchannelid");
                if (null == outChannel) {
                    this.getView().showMessage(ResManager.loadKDString("请先选择出库渠道。", "ChannelOutBillEditPlugin_1", "occ-ocdma-formplugin"));
                    e.setCancel(true);
                    break;
                }
                //设置销售组织的过滤，依据渠道授权
                Map<String, Object> customParams = e.getFormShowParameter().getCustomParams();
                // The allowed sale org ids are passed to the F7 form as its range custom
                // parameter, not as a QFilter.
                customParams.put("range", this.getSaleOrgsFromOcdbdChannelAuthorize());
                break;
        }
    }

    /**
     * 要货渠道过滤：出库渠道已启用的销售授权渠道
     */
    private List<QFilter> getOrderChannelFilters() {
        // With no out channel the user is told to pick one first, and null is returned in place of
        // a filter list.
        DynamicObject outChannel = (DynamicObject) this.getModel().getValue("outchannelid");
        if (null == outChannel) {
            this.getView().showMessage(ResManager.loadKDString("请先选择出库渠道。", "ChannelOutBillEditPlugin_1", "occ-ocdma-formplugin"));
            return null;
        }
        Long outChannelId = (Long) outChannel.getPkValue();
        List<QFilter> qFilters = new ArrayList<>();
        //获取出库渠道的所有销售授权渠道
        DynamicObject[] relations = BusinessDataServiceHelper.load("ocdbd_channel_authorize", "orderchannel", new QFilter[]{
                new QFilter("salechannel", QCP.equals, outChannelId).and(new QFilter("enable", QCP.equals, Boolean.TRUE))});
        List<Long> ids = new ArrayList<>(16);
        for (DynamicObject relation : relations) {
            ids.add((Long) relation.getDynamicObject("orderchannel").getPkValue());
        }
        qFilters.add(new QFilter("id", QCP.in, ids));
        return qFilters;
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // triggerChangeEvent is inherited; while it is false every change is ignored here, and the
        // row value handlers below set it back to true when they finish.
        if (!triggerChangeEvent) {
            return;
        }
        String key = e.getProperty().getName();
        // The row index only matters for row fields; header fields such as billtypeid and the two
        // channels do not use it.
        int rowIndex = getRowIndex(e);
        switch (key) {
            case "itemid":
                this.itemidValueChanged(rowIndex);
                break;
            case "qty":
                this.qtyValueChanged(rowIndex);
                break;
            case "serialid":
                this.serialidValueChanged(rowIndex);
                break;
            case "billtypeid":
                this.setBillTypeChanged();
                break;
            // Both channel fields share one handler that deletes all rows, because item, warehouse
            // and owner values on the rows depend on the channels.
            case "outchannelid":
                this.channelValueChanged(key);
                break;
            case "orderchannelid":
                this.channelValueChanged(key);
                break;
            case SNINPUT:
                // Text entered into the scan input is trimmed and treated as a scanned serial. The
                // field is then emptied and focused again even when the lookup fails, so the next
                // scan starts clean. Emptying it fires this handler again, and the empty value is
                // skipped.
                String snInput = (String) this.getModel().getValue(SNINPUT);
                //输入框模拟扫码
                if (StringUtils.isNotEmpty(snInput)) { //序列号不为空时加载数据
                    this.scanFillItemEntry(snInput.trim());
                }
                getModel().setValue(SNINPUT, "");
                setFocus(SNINPUT);
                break;
            default:
                // Auxiliary property edits arrive under flex sub-field keys that start with
                // $$auxptyid__. Any change to one of them saves the whole flex value and writes
                // the new id to the current row through getAuxptyId.
                if (key.startsWith("$$") && key.split("__")[0].equals("$$auxptyid")) {
                    this.getAuxptyId();
                }
        }
    }

    @Override
    public void customEvent(CustomEventArgs e) {
        // Scan results come as custom events from two sources. The native app uses key
        // callappmethod, event scanqrcode and JSON with qrcode_str. The WeChat bridge uses key
        // wxscanqrcode, event scancode and JSON with value. Keys and event names are compared in
        // lower case.
        String eventName = e.getEventName();
        String value = e.getEventArgs();
        String customKey = e.getKey();

        //安卓、ios扫码
        if (StringUtils.equals(customKey.toLowerCase(), "callappmethod")) {
            if (StringUtils.equals(eventName.toLowerCase(), op_scanqrcode)) {
                Map<String, Object> result = SerializationUtils.fromJsonString(value, Map.class);
                String scanQRCode = CommonUtils.convertObjectToString(result.get("qrcode_str"));
                boolean isAddSuccess = this.scanFillItemEntry(scanQRCode);
                // After a successful app scan, a Yes/No confirm asks whether to go on; Yes in
                // confirmCallBack invokes the scanqrcode operation again. The WeChat path adds the
                // serial without asking.
                if (isAddSuccess) {//添加成功进入确认框，询问是否需要继续
                    ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(op_scanqrcode, this);
                    this.getView().showConfirm(ResManager.loadKDString("扫码成功，继续？", "ChannelOutBillEditPlugin_2", "occ-ocdma-formplugin"), MessageBoxOptions.YesNo, ConfirmTypes.Default, confirmCallBacks);
                }
            }
            this.setFocus(SNINPUT);
            //微信扫码
        } else if (StringUtils.equals(customKey.toLowerCase(), "wxscanqrcode")) {
            if (StringUtils.equals(eventName.toLowerCase(), "scancode")) {
                JSONObject result = SerializationUtils.fromJsonString(value, JSONObject.class);
                String qrCode = CommonUtils.convertObjectToString(result.get("value"));
                //根据序列号获取商品信息添加行,已添加的序列号不再添加
                this.scanFillItemEntry(qrCode);
            }
            this.setFocus(SNINPUT);
        }
    }

    /**
     * 单据类型变化：设置要货渠道是否必录，带出出库方向并清空分录
     */
    protected void setBillTypeChanged() {
        // A bill type change reapplies the order channel rule with the same fixed type id as
        // afterCreateNewData, reloads the out direction from the type's parameters, and then
        // deletes every row.
        DynamicObject billtype = (DynamicObject) this.getModel().getValue("billtypeid");
        long billtypeid = DynamicObjectUtils.getPkValue(billtype);
        this.setMustInput("orderchannelid", billtypeid == 1028196345158206464L);
        this.outStockWay();
        this.getModel().deleteEntryData("billentry");
    }

    protected void outStockWay() {
        // Reads this bill type's parameter object for the entity; when there is none, the out
        // direction keeps its current value.
        long billTypeId = this.getModel().getDataEntity().getLong("billtypeid.id");
        DynamicObject billTypeParameter = (DynamicObject) SystemParamServiceHelper.getBillTypeParameter("ococic_channeloutbill", "ococic_outbill_parm", billTypeId);
        if (billTypeParameter != null) {
            String outdirection = billTypeParameter.getString("outdirection");
            this.getModel().setValue("outdirection", outdirection);
        }

    }

    /**
     * 根据扫码的序列号获取商品信息添加行
     *
     * @param scanQRCode
     */
    private boolean scanFillItemEntry(String scanQRCode) {
        // Resolves the scanned code against the in-stock serials of the out channel. Each returned
        // serial goes onto an existing row with the same stock dimensions or, outside status B,
        // onto a new row. The method returns false at the first serial that fails, and serials
        // already placed from the same scan stay on the page.
        DynamicObject outchannel = this.getValue("outchannelid");
        // The default return warehouse of the out channel becomes the warehouse of any new row
        // created below.
        long channelWarehouseId = ReturnOrderBusinessHelper.getDefaultReturnWarehouse(DynamicObjectUtils.getPkValue(outchannel));//获取渠道的默认退货仓
        long outchannelid = DynamicObjectUtils.getPkValue(outchannel);//出库渠道
        //获取序列号商品数据
        JSONObject data = this.scanQRCode(scanQRCode, outchannelid);
        // A null result covers an empty code, an out channel id of 0, or no answer from the serial
        // service.
        if (data == null) {
            this.getView().showTipNotification(ResManager.loadKDString("获取序列号查询结果为空", "ChannelOutBillEditPlugin_3", "occ-ocdma-formplugin"));
            return false;
        }
        JSONArray dataArray = data.getJSONArray("data");
        // An empty data array means no in-stock serial of this channel carries that number.
        if (dataArray == null || dataArray.isEmpty()) {
            this.getView().showTipNotification(String.format(ResManager.loadKDString("序列号【%s】不存在或非在库状态", "ChannelOutBillEditPlugin_4", "occ-ocdma-formplugin"), scanQRCode));
            return false;
        }
        // Bill status B is read as submitted throughout: quantities are fixed and no rows may be
        // added, so serials can only fill rows that still have room.
        String billstatus = this.getValue("billstatus");
        for (Object item : dataArray) {
            JSONObject itemJson = (JSONObject) item;
            boolean enableSerial = itemJson.getBoolean("enableserial");// 启用序列号
            String serialNo = itemJson.getString("serialno");// 序列号
            long serialId = itemJson.getLong("serialid");// 序列号ID
            long itemid = itemJson.getLong("itemid");
            //商品+辅助属性+批号+仓库+仓位+单位+库存状态+库存类型+保管类型+保管者+货主类型+货主+生产日期+失效日期+项目相同时视为同一行
            StringBuilder scanBuilder = new StringBuilder();
            // The key joins the dimension values without separators, and the page rows below build
            // theirs from the same fields in the same order; changing one list without the other
            // stops every match. Dates are cut to yyyy-MM-dd, so time parts never split rows.
            scanBuilder.append(itemJson.getLong("itemid"));
            scanBuilder.append(itemJson.getLong("auxptyid"));//辅助属性
            scanBuilder.append(itemJson.getString("lotnum"));//批号
            scanBuilder.append(itemJson.getLong("channelstockid"));//仓库
            scanBuilder.append(itemJson.getLong("channellocationid"));//仓位
            scanBuilder.append(itemJson.getLong("retailunit"));//单位
            scanBuilder.append(itemJson.getLong("channelstockstatusid"));//库存状态ID
            scanBuilder.append(itemJson.getLong("channelstocktypeid"));//库存类型ID
            scanBuilder.append(itemJson.getString("keepertype"));//保管类型
            scanBuilder.append(itemJson.getLong("keeperid"));//保管者
            scanBuilder.append(itemJson.getString("ownertype"));//货主类型
            scanBuilder.append(itemJson.getLong("ownerid"));//货主
            scanBuilder.append(DateUtil.formatDate(itemJson.getDate("productdate"), "yyyy-MM-dd"));//生产日期
            scanBuilder.append(DateUtil.formatDate(itemJson.getDate("effectivedate"), "yyyy-MM-dd"));//失效日期
            scanBuilder.append(itemJson.getLong("projectid"));//项目
            String scanKey = scanBuilder.toString();
            // rowIndex goes up for every row visited, so it always equals the position of entry in
            // entryColl.
            DynamicObjectCollection entryColl = getModel().getEntryEntity("billentry");
            int rowIndex = 0;
            boolean isMatchNextRow = false;
            boolean isMatchEntry = false;
            // Number of the last matching row found full, shown when no later row takes the serial.
            int fullRow = 0;
            for (DynamicObject entry : entryColl) {
                StringBuilder sb = new StringBuilder();
                sb.append(entry.getLong("itemid_id"));
                sb.append(entry.getLong("auxptyid_id"));
                sb.append(entry.getString("lotnumber"));
                sb.append(entry.getLong("warehouse_id"));
                sb.append(entry.getLong("locationid_id"));
                sb.append(entry.getLong("unitid_id"));
                sb.append(entry.getLong("stockstatus_id"));//库存状态
                sb.append(entry.getLong("stocktype_id"));//库存类型
                sb.append(entry.getString("keepertype"));//保管类型
                sb.append(entry.getLong("keeperid_id"));//保管者
                sb.append(entry.getString("ownertype"));//货主类型
                sb.append(entry.getLong("ownerid_id"));//货主
                sb.append(DateUtil.formatDate(entry.getDate("producedate"), "yyyy-MM-dd"));//生产日期
                sb.append(DateUtil.formatDate(entry.getDate("expirydate"), "yyyy-MM-dd"));//失效日期
                sb.append(entry.getLong("projectid_id"));
                if (!StringUtils.equals(scanKey, sb.toString())) {
                    rowIndex++;
                    continue;
                }
                isMatchEntry = true;
                //未启用序列号时不做处理
                if (!enableSerial) {
                    // A matching row whose item has no serial control takes nothing and no new row
                    // is added, so the scan does not change its quantity.
                    break;
                }
                //该行已选择此序列号时不再添加
                JSONObject snJson = JSONObject.parseObject(entry.getString("mulserialnumber"));
                // A serial already on a matching row ends the search without a change, so scanning
                // the same serial twice does not count it twice.
                if (snJson != null && snJson.containsKey(serialNo)) {
                    break;
                }
                //提交状态下数量不可修改，序列号条数已达到数量时匹配下一行
                if (snJson != null && StringUtils.equals(billstatus, "B")) {
                    // Example: in status B, a row with qty 2 already holding {A, B} has 2 >= 2 and
                    // is skipped, and fullRow records it counted from 1. A later matching row with
                    // room takes the serial; if no such row exists, the loop ends with
                    // isMatchNextRow still true. Only the whole part of qty is compared.
                    int snEntryCount = snJson.size();
                    BigDecimal snQty = this.getValue("qty", rowIndex);//商品数量
                    if (snEntryCount >= snQty.intValue()) {
                        isMatchNextRow = true;
                        fullRow = rowIndex + 1;
                        rowIndex++;
                        continue;
                    }
                }
                // Reached for the row that takes the serial; clearing the flag stops an earlier
                // full row from raising the over-quantity message.
                isMatchNextRow = false;
                //添加该序列号
                this.updateSerialNumberFields(serialNo, serialId, rowIndex);
                break;
            }
            // The message names the last full row, counted from 1, and later serials of this scan
            // are not processed.
            if (isMatchNextRow) {
                getView().showTipNotification(String.format(ResManager.loadKDString("第%s行分录，序列号数量已超商品数量！", "ChannelOutBillEditPlugin_5", "occ-ocdma-formplugin"), fullRow));
                return false;
            }
            // No row has the same dimensions. Outside status B, a new row is added with quantity
            // 1, the channel's default return warehouse, and the out channel as both owner and
            // keeper. Items without serial control get the row but no serial fields.
            if (!isMatchEntry) {
                if (StringUtils.equals(billstatus, "B")) {
                    getView().showTipNotification(ResManager.loadKDString("提交状态，不允许新增商品。", "ChannelOutBillEditPlugin_6", "occ-ocdma-formplugin"));
                    return false;
                }
                rowIndex = getModel().createNewEntryRow("billentry");
                this.setValue("itemid", itemid, rowIndex);//商品
                this.setValue("qty", BigDecimal.ONE, rowIndex);//数量
                this.setValue("warehouse", channelWarehouseId, rowIndex);//默认仓库
                this.setValue("ownerid",outchannel,rowIndex);//货主
                this.setValue("keeperid",outchannel,rowIndex);//保管者
                if (enableSerial) {
                    JSONObject snJson = new JSONObject();
                    snJson.put(serialNo, serialId);
                    this.setValue("serialid", serialId, rowIndex);
                    this.setValue("serialnumber", serialNo, rowIndex);
                    this.setValue("mulserialnumber", snJson, rowIndex);
                    this.viewIndexSerialNumber(rowIndex);
                }
            }
        }
        return true;
    }

    /**
     * Adds one serial to a row's JSON map. The single serialnumber and serialid fields are filled
     * only while empty, so they keep the row's first serial. Outside status B, qty becomes the map
     * size: a row holding {A, B} that receives C gets qty 3. In status B only the map grows.
     */
    private void updateSerialNumberFields(String serialNo, Object serialId, int rowIndex) {
        JSONObject snJson = JSONObject.parseObject(String.valueOf((Object) this.getValue("mulserialnumber", rowIndex)));
        // A row without serials yet has no map to parse, so an empty one is started.
        if (snJson == null) {
            snJson = new JSONObject();
        }
        Object serialnumber = this.getValue("serialnumber", rowIndex);//本行已选择序列号
        if (ObjectUtils.isEmpty(serialnumber)) {
            this.setValue("serialid", serialId, rowIndex);
            this.setValue("serialnumber", serialNo, rowIndex);
        }
        snJson.put(serialNo, serialId);
        String billstatus = this.getValue("billstatus");//单据未提交时，累计序列号数量
        if (!StringUtils.equals(billstatus, "B")) {
            this.setValue("qty", snJson.size(), rowIndex);
        }
        this.setValue("mulserialnumber", snJson, rowIndex);
        this.viewIndexSerialNumber(rowIndex);
    }


    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        super.beforeDoOperation(e);
        // Only outstock is checked. checkSn cancels it when rows or items are missing, when a
        // serial count mismatch is refused, or while its confirm is open; a Yes to that confirm
        // runs auditBill directly, without the operation.
        String key = ((AbstractOperate) e.getSource()).getOperateKey();
        switch (key) {
            case op_outstock:
                if (!this.checkSn()) {
                    e.setCancel(true);
                    setFocus(SNINPUT);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        // After the page's own operation succeeds, the page is written onto the stored bill: save
        // only saves, submit saves and then submits, and outstock saves, submits if the bill is
        // still in status A, and audits.
        String key = e.getOperateKey();
        switch (key) {
            case op_save:
                boolean result = e.getOperationResult().isSuccess();
                if (result) {
                    // An id of 0 means the bill has not been saved from this page. A pushed bill
                    // in that state goes through savePushBill, which keeps the converted entries;
                    // every other case rebuilds the bill from the page in saveBill.
                    long billid = Long.parseLong(String.valueOf((Object) this.getValue("id")));
                    boolean isPush = (boolean) this.getModel().getValue("ispush");
                    if (isPush && billid == 0) {
                        this.savePushBill();
                    } else {
                        this.saveBill(billid);
                    }
                }
                break;
            case "submit":
                result = e.getOperationResult().isSuccess();
                if (result) {
                    this.submitBill();
                }
                break;
            case op_outstock:
                result = e.getOperationResult().isSuccess();
                if (result) {
                    this.auditBill();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Saves the bill produced by the push, keeping its converted entries but taking quantity, lot,
     * dates and serials from the page. Page rows and cached entries are matched by srcbillentryid,
     * and cached entries whose source entry is no longer on the page are dropped. Returns false
     * when nothing is cached or the save fails.
     */
    private boolean savePushBill() {

        DynamicObject cacheBill = this.getCacheBill();


        DynamicObjectCollection billEntry = this.getModel().getEntryEntity("billentry");
        // When two page rows share a source entry id only the first is kept, because the merge
        // function returns r1. Rows added by hand all fall under key 0, which the check after
        // saving looks for.
        Map<Long, DynamicObject> pageDataMap = billEntry.stream().collect(Collectors.toMap(k -> k.getLong("srcbillentryid"), v-> v, (r1, r2) -> r1));

        if (cacheBill != null) {
            DynamicObjectCollection entryList = cacheBill.getDynamicObjectCollection("billentry");
            entryList.removeIf(r -> !pageDataMap.containsKey(r.getLong("srcbillentryid")));

            int index = 0;
            for (DynamicObject entry : entryList) {
                index++;

                long srcBillEntryId = entry.getLong("srcbillentryid");
                DynamicObject pageEntry = pageDataMap.get(srcBillEntryId);
                if (pageEntry != null) {
                    DynamicObject item = pageEntry.getDynamicObject("itemid");//商品
                    long materialId = pageEntry.getLong("materialid_id");
                    // Units are read from the cached entry, not from the page, so the units set by
                    // the conversion are kept.
                    long unitId = entry.getLong("unitid_id");//订单单位
                    long auxUnitId = entry.getLong("auxptyunitid_id");//辅助单位
                    long baseUnitId = entry.getLong("baseunitid_id");//基本单位
                    // The page qty becomes quantity. The base quantity is converted from it, page
                    // unit to base unit, and the auxiliary quantity is then converted from the
                    // base quantity, base unit to auxiliary unit.
                    BigDecimal qty = pageEntry.getBigDecimal("qty");//商品数量
                    BigDecimal serialqty = pageEntry.getBigDecimal("serialqty");//序列号数量
                    // 基本数量=单位转换(基本单位，对应面板的数量，商品）
                    BigDecimal baseQty = UnitConvertHelper.calculateDestQty(qty, materialId, unitId, baseUnitId);
                    // 辅助数量=单位转换(辅助单位，对应分录行的基本数量，商品）
                    BigDecimal auxQty = UnitConvertHelper.calculateDestQty(baseQty, materialId, baseUnitId, auxUnitId);
                    entry.set("quantity", qty);
                    entry.set("basequantity", baseQty);
                    entry.set("auxquantity", auxQty);
                    entry.set("snquantity", serialqty);//序列号数量
                    entry.set("lotid", pageEntry.get("lotnumberid"));//批次
                    entry.set("lotnumber", pageEntry.get("lotnumber"));//批号
                    entry.set("productdate", pageEntry.get("producedate"));//生产日期
                    entry.set("expiredate", pageEntry.get("expirydate"));//失效日期
                    //商品是否启用序列号
                    boolean enableserial = item.getBoolean("enableserial");
                    // Serials are appended to the entry's serial sub-entries. With a serial
                    // quantity of exactly 1, the single serial fields are used; above 1, each pair
                    // of the JSON map becomes a sub-entry. A serial quantity of 0 or below adds
                    // none.
                    if (enableserial) {
                        String serialnumber = pageEntry.getString("serialnumber");//序列号
                        if (serialqty.compareTo(BigDecimal.ONE) == 0 && pageEntry.get("serialid") != null && StringUtils.isNotEmpty(serialnumber)) {
                            DynamicObjectCollection subentryentity = entry.getDynamicObjectCollection("chnloutbill_sn");
                            DynamicObject subEntry = subentryentity.addNew();
                            subEntry.set("serialid", pageEntry.get("serialid"));//序列号F7字段
                            subEntry.set("serialnumber", serialnumber);//序列号
                        } else if (serialqty.compareTo(BigDecimal.ONE) > 0) {
                            JSONObject snJson = JSONObject.parseObject(pageEntry.getString("mulserialnumber"));
                            DynamicObjectCollection subentryentity = entry.getDynamicObjectCollection("chnloutbill_sn");
                            if (snJson != null) {
                                Set<Map.Entry<String, Object>> snNumbers = snJson.entrySet();
                                for (Map.Entry<String, Object> snEntry : snNumbers) {
                                    DynamicObject subEntry = subentryentity.addNew();
                                    subEntry.set("serialid_id", snEntry.getValue());
                                    subEntry.set("serialnumber", snEntry.getKey());
                                }
                            }
                        }
                    }
                }
            }

            // Errors are shown when the save fails; in either outcome the cached bill's id and
            // number are then copied onto the page.
            OperateOption saveOption = CommonUtils.getOperateOption();
            OperationResult result = OperationServiceHelper.executeOperate(op_save, "ococic_channeloutbill", new DynamicObject[]{cacheBill}, saveOption);
            if (!result.isSuccess()) {
                this.showMessage(result, false);
            }
            this.setValue("id", cacheBill.getPkValue());
            this.setValue("billno", cacheBill.getString("billno"));
            // Rows added on the page have no source entry, so saveBill writes them onto the saved
            // bill.
            if (result.isSuccess() && pageDataMap.containsKey(0L)) {
                return this.saveBill((long) cacheBill.getPkValue());
            }
            return result.isSuccess();
        }
        return false;
    }

    /**
     * 取缓存单据
     *
     * @return
     */
    private DynamicObject getCacheBill() {
        // Reads the bill that afterCreateNewData serialized under the entity name plus page id and
        // copies it into a newly created bill object. Returns null when nothing is cached or the
        // cache does not hold exactly one bill.
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("ococic_channeloutbill");
        String cacheBill = this.getPageCache().getBigObject("ococic_channeloutbill" + this.getView().getPageId());
        if (cacheBill == null) {
            return null;
        }
        Object[] objects = DynamicObjectSerializeUtil.deserialize(cacheBill, MetadataServiceHelper.getDataEntityType("ococic_channeloutbill"));
        if (objects.length == 1) {
            DynamicObject cachedBill = (DynamicObject) objects[0];
            // This copy uses the org utilities' DynamicObjectUtils, not the ocbase class imported
            // above.
            kd.bos.org.utils.DynamicObjectUtils.copy(cachedBill, bill);
            return bill;
        }
        return null;
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String key = closedCallBackEvent.getActionId();
        Object returnData = closedCallBackEvent.getReturnData();
        // A picker closed without a result returns null and changes nothing.
        if(returnData == null){
            return;
        }
        switch (key) {
            case btnselectitem:
                // The item picker returns an array of item ids. Each id becomes a new row with
                // quantity 1, the channel's default return warehouse and its default location, and
                // the out channel as owner and keeper; items already on the page get another row.
                Object[] selectIds = (Object[]) returnData;
                if (selectIds == null || selectIds.length == 0) {
                    return;
                }
                DynamicObject outchannel = this.getValue("outchannelid");
                long channelWarehouseId = ReturnOrderBusinessHelper.getDefaultReturnWarehouse(DynamicObjectUtils.getPkValue(outchannel));//获取渠道的默认退货仓
                // The location is looked up once for all new rows; it is 0 when the warehouse id
                // is 0 or the warehouse has no location control.
                long channelLocationId = getDefaultLocationId(channelWarehouseId);//获取渠道的默认退货仓的默认仓位
                for (Object itemId : selectIds) {
                    int rowIndex = this.getModel().createNewEntryRow("billentry");
                    this.setValue("itemid", itemId, rowIndex);//商品
                    this.setValue("qty", BigDecimal.ONE, rowIndex);//数量
                    this.setValue("warehouse", channelWarehouseId, rowIndex);//默认仓库
                    this.setValue("locationid", channelLocationId, rowIndex);//默认仓位
                    this.setValue("ownerid",outchannel,rowIndex);//货主
                    this.setValue("keeperid",outchannel,rowIndex);//保管者
                }
                setFocus(SNINPUT);
                break;
            case btnselectsn:
                // The serial picker returns a JSON map of serial number to id that replaces the
                // row's serials as a whole.
                JSONObject snJson = JSONObject.parseObject(String.valueOf(returnData));
                int rowIndex = this.getCurrentRowIndex("billentry");
                long serialid = 0;
                String serialnumber = "";
                if (snJson != null) {
                    Set<Map.Entry<String, Object>> snNumbers = snJson.entrySet();
                    // The single serial fields take the first pair with a positive id, or the last
                    // pair if no id is positive. A null or empty map leaves them as 0 and an empty
                    // string.
                    for (Map.Entry<String, Object> entry : snNumbers) {
                        serialid = Long.parseLong(String.valueOf(entry.getValue()));
                        serialnumber = entry.getKey();
                        if (serialid > 0) {
                            break;
                        }
                    }
                    //发货数量
                    String billstatus = this.getValue("billstatus");//单据未提交时，累计序列号数量
                    // Outside status B, qty follows the number of serials chosen, so three serials
                    // set qty 3.
                    if (!StringUtils.equals(billstatus, "B")) {
                        this.setValue("qty", snNumbers.size(), rowIndex);
                    }
                }

                this.setValue("serialid", serialid, rowIndex);
                this.setValue("serialnumber", serialnumber, rowIndex);
                this.setValue("mulserialnumber", snJson, rowIndex);
                this.viewIndexSerialNumber(rowIndex);
                setFocus(SNINPUT);
                break;
            case btnmore:
                // The more form returns a JSON object whose values overwrite the current row's
                // dimensions. Dates are read with getDate; the other values are passed through as
                // they come.
                JSONObject resultJson = JSONObject.parseObject(String.valueOf(returnData));
                int rowIndexmore = this.getCurrentRowIndex("billentry");
                this.setValue("auxptyid", resultJson.get("auxptyid"), rowIndexmore);
                this.setValue("warehouse", resultJson.get("warehouse"), rowIndexmore);
                this.setValue("locationid", resultJson.get("locationid"), rowIndexmore);
                this.setValue("lotnumber", resultJson.get("lotnumber"), rowIndexmore);
                this.setValue("lotnumberid", resultJson.get("lotnumberid"), rowIndexmore);
                this.setValue("producedate", resultJson.getDate("producedate"), rowIndexmore);
                this.setValue("expirydate", resultJson.getDate("expirydate"), rowIndexmore);
                this.setValue("stocktype", resultJson.get("stocktype"), rowIndexmore);
                this.setValue("stockstatus", resultJson.get("stockstatus"), rowIndexmore);
                this.setValue("ownertype", resultJson.get("ownertype"), rowIndexmore);
                this.setValue("ownerid", resultJson.get("ownerid"), rowIndexmore);
                this.setValue("keepertype", resultJson.get("keepertype"), rowIndexmore);
                this.setValue("keeperid", resultJson.get("keeperid"), rowIndexmore);
                this.setValue("projectid", resultJson.get("projectid"), rowIndexmore);
                setFocus(SNINPUT);
            default:
                break;
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        //若返回为否则终止操作
        if (messageBoxClosedEvent.getResult() == MessageBoxResult.No) {
            setFocus(SNINPUT);
            return;
        }
        switch (callBackId) {
            case op_scanqrcode:
                // Yes to the continue question invokes the scanqrcode operation again.
                this.getView().invokeOperation(op_scanqrcode);
                setFocus(SNINPUT);
                break;
            case CALLBACK_AUDIT_CHECKSN:
                // Yes to the serial mismatch question audits at once; checkSn is not run again,
                // because no outstock operation takes place.
                this.auditBill();
                break;
            default:
                break;
        }
    }

    /**
     * 根据扫码的序列号查询在库序列号数据
     *
     * @param serialNo
     */
    private JSONObject scanQRCode(String serialNo, long channelId) {
        // Queries only serials in in-stock status for this channel. An empty number or a channel
        // id of 0 or below returns null without a query, which scanFillItemEntry reports as an
        // empty result.
        if (StringUtils.isNotEmpty(serialNo) && channelId > 0) {
            return CSerialHelper.getSerialDataByScanNumber(Collections.singletonList(serialNo), channelId, SnStatusEnum.INSTOCK.getValue());
        }
        return null;
    }


    /**
     * Fills the header field viewserialnumber with the serial numbers of one row, one per line,
     * joined with CR LF. A negative row index or a row without serials writes an empty string.
     */
    private void viewIndexSerialNumber(int rowIndex) {
        StringBuilder sb = new StringBuilder();
        if (rowIndex >= 0) {
            JSONObject snJson = JSONObject.parseObject(String.valueOf((Object) this.getValue("mulserialnumber", rowIndex)));
            if (snJson != null) {
                Set<String> snNumbers = snJson.keySet();
                for (String snNumber : snNumbers) {
                    if (sb.length() > 0) {
                        sb.append("\r\n");
                    }
                    sb.append(snNumber);
                }
            }
        }
        this.setValue("viewserialnumber", sb.toString());
    }

    /**
     * 提交
     */
    private void submitBill() {
        // Saves first so that a new bill has an id, then submits it by id; a refused or failed
        // save skips the submit. The view switches to view status even when the submit fails.
        long billid = Long.parseLong(String.valueOf((Object) this.getValue("id")));
        boolean isPush = (boolean) this.getModel().getValue("ispush");
        boolean saved;
        if (isPush && billid == 0) {
            saved = this.savePushBill();
        } else {
            saved = this.saveBill(billid);
        }
        // The id is read again because a first save has just written the new id onto the page.
        billid = Long.parseLong(String.valueOf((Object) this.getValue("id")));
        if (saved && billid > 0) {
            Object[] objectIds = new Object[]{billid};
            OperateOption option = CommonUtils.getOperateOption();
            OperationResult result = OperationServiceHelper.executeOperate("submit", "ococic_channeloutbill", objectIds, option);
            if (!result.isSuccess()) {
                this.showMessage(result, false);
            } else {
                // Status B set here on the page is what the scan and picker code later read as
                // submitted.
                this.setValue("billstatus", "B");
            }
        }
        // nextsubmittime is reset to 0 whether or not the submit ran.
        this.getPageCache().put("nextsubmittime", "0");
        this.getView().setStatus(OperationStatus.VIEW);
    }

    /**
     * 审核
     */
    private void auditBill() {
        // Saves as submitBill does, then moves the bill on according to its status. Status A is
        // submitted and then audited, status B is audited, and any other status does nothing. Each
        // failure shows its errors and stops there; full success sets status C and closes the
        // view.
        long billid = Long.parseLong(String.valueOf((Object) this.getValue("id")));
        boolean isPush = (boolean) this.getModel().getValue("ispush");
        boolean saved;
        if (isPush && billid == 0) {
            saved = this.savePushBill();
        } else {
            saved = this.saveBill(billid);
        }
        billid = Long.parseLong(String.valueOf((Object) this.getValue("id")));
        if (saved && billid > 0) {
            Object[] objectIds = new Object[]{billid};
            OperateOption option = CommonUtils.getOperateOption();
            // For a bill that was saved before, saveBill has just copied its stored status onto
            // the page, so this switch follows the stored state.
            String billstatus = String.valueOf((Object) this.getValue("billstatus"));
            OperationResult result;
            switch (billstatus) {
                case "A":
                    result = OperationServiceHelper.executeOperate("submit", "ococic_channeloutbill", objectIds, option);
                    if (!result.isSuccess()) {
                        this.showMessage(result, false);
                        break;
                    } else {
                        this.setValue("billstatus", "B");
                        result = OperationServiceHelper.executeOperate("audit", "ococic_channeloutbill", objectIds, option);
                        if (!result.isSuccess()) {
                            this.showMessage(result, false);
                            break;
                        } else {
                            this.setValue("billstatus", "C");
                            this.getView().close();
                        }
                    }
                    break;
                case "B":
                    result = OperationServiceHelper.executeOperate("audit", "ococic_channeloutbill", objectIds, option);
                    if (!result.isSuccess()) {
                        this.showMessage(result, false);
                    } else {
                        this.setValue("billstatus", "C");
                        this.getView().close();
                    }
                    break;
                default:
                    break;
            }
        }
        // nextsubmittime is reset to 0 on every path, including a failed save.
        this.getPageCache().put("nextsubmittime", "0");
    }

    /**
     * Checks every row before outstock: rows must exist and each must have an item. A row whose
     * serial quantity differs from its number of serials, or that has no serial map, is then
     * judged by the out channel's snmanager: C asks for confirmation and stops, A refuses, and any
     * other value lets the row pass. Only the first such row is reported.
     */
    private boolean checkSn() {
        DynamicObject bill = this.getModel().getDataEntity(true);
        DynamicObjectCollection entryEntity = bill.getDynamicObjectCollection("billentry");
        if (CollectionUtils.isEmpty(entryEntity)) {
            this.getView().showTipNotification(ResManager.loadKDString("商品明细不能为空。", "ChannelOutBillEditPlugin_7", "occ-ocdma-formplugin"));
            return false;
        }
        DynamicObject channel = bill.getDynamicObject("outchannelid");
        int seq = 0;
        for (DynamicObject entry : entryEntity) {
            ++seq;
            DynamicObject item = entry.getDynamicObject("itemid");
            if (item == null) {
                this.getView().showTipNotification(ResManager.loadKDString("商品不能为空。", "ChannelOutBillEditPlugin_8", "occ-ocdma-formplugin"));
                return false;
            }
            BigDecimal serialqty = entry.getBigDecimal("serialqty");
            JSONObject snJson = JSONObject.parseObject(entry.getString("mulserialnumber"));
            // Example: a serial quantity of 3 with serials {A, B} compares 3 with 2 and goes to
            // the channel rule; an item without serial control passes in either case.
            if (snJson == null || serialqty.intValue() != snJson.size()) {
                boolean enableserial = item.getBoolean("enableserial");
                String snmanager = channel.getString("snmanager");
                if (enableserial && snmanager.equals("C")) {
                    ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(CALLBACK_AUDIT_CHECKSN, this);
                    // Returning false cancels the operation while the confirm is open; a Yes then
                    // runs auditBill through confirmCallBack.
                    this.getView().showConfirm(String.format(ResManager.loadKDString("第%d行商品序列号数量和序列号条数不一致，请确认是否继续？", "ChannelOutBillEditPlugin_9", "occ-ocdma-formplugin"), seq), MessageBoxOptions.YesNo, ConfirmTypes.Default, confirmCallBacks);
                    return false;
                }

                if (enableserial && snmanager.equals("A")) {
                    this.getView().showTipNotification(String.format(ResManager.loadKDString("第%d行商品序列号数量和序列号条数不一致。", "ChannelOutBillEditPlugin_10", "occ-ocdma-formplugin"), seq));
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * 保存单据
     */
    private boolean saveBill(long billid) {
        // Builds the bill from the page. An id of 0 creates a new bill in status A with the
        // current user as creator; otherwise the stored bill is loaded and its status copied onto
        // the page. Header, rows and serial sub-entries are written, sumqty is the sum of row
        // quantities, and the bill is saved. The resulting id and bill number go back onto the
        // page.
        DynamicObject bill = null;
        BigDecimal sumqty = BigDecimal.ZERO;
        if (billid == 0) {
            bill = BusinessDataServiceHelper.newDynamicObject("ococic_channeloutbill");
            bill.set("creator", UserUtil.getUserInfo());
            bill.set("billstatus", "A");
        } else {
            bill = BusinessDataServiceHelper.loadSingle(billid, "ococic_channeloutbill");
            this.setValue("billstatus", bill.getString("billstatus"));
        }
        bill.set("billno", this.getValue("billno"));
        bill.set("billtypeid", this.getValue("billtypeid"));
        bill.set("outdirection", this.getValue("outdirection"));
        bill.set("outchannelid", this.getValue("outchannelid"));
        bill.set("org", this.getValue("org"));
        bill.set("saleorg", this.getValue("saleorg"));
        bill.set("orderchannelid", this.getValue("orderchannelid"));
        bill.set("outtype", this.getValue("outtype"));
        bill.set("outdate", this.getValue("outdate"));
        bill.set("currencyid", this.getValue("currencyid"));
        MobExtendHelper.setMobExtToOrmExt(this.getModel().getDataEntity(), bill, this.getView().getEntityId(), "ococic_channeloutbill");

        DynamicObjectCollection entryEntity = bill.getDynamicObjectCollection("billentry");
        DynamicObjectCollection mobEntryEntity = this.getModel().getDataEntity(true).getDynamicObjectCollection("billentry");
        // This check runs after the header is set but before any save, so an empty page saves
        // nothing.
        if (CollectionUtils.isEmpty(mobEntryEntity)) {
            this.getView().showTipNotification(ResManager.loadKDString("商品明细不能为空。", "ChannelOutBillEditPlugin_7", "occ-ocdma-formplugin"));
            return false;
        }

        // Stored entries whose id is not on any page row are removed; this is how rows deleted on
        // the page leave the bill. A row with entryid 0 gets a newly added entry below.
        Set<Long> entryIds = mobEntryEntity.stream()
                .filter(x -> DynamicObjectUtils.getLong(x, KEY_ENTRYID) > 0)
                .map(x -> DynamicObjectUtils.getLong(x, KEY_ENTRYID))
                .collect(Collectors.toSet());

        entryEntity.removeIf(x -> !entryIds.contains(DynamicObjectUtils.getPkValue(x)));

        int seq = 0;
        for (DynamicObject mobEntry : mobEntryEntity) {
            ++seq;
            DynamicObject item = mobEntry.getDynamicObject("itemid");//商品
            if (item == null) {
                this.getView().showTipNotification(ResManager.loadKDString("商品不能为空。", "ChannelOutBillEditPlugin_8", "occ-ocdma-formplugin"));
                return false;
            }
            BigDecimal serialqty = mobEntry.getBigDecimal("serialqty");//序列号数量
            BigDecimal qty = mobEntry.getBigDecimal("qty");//商品数量
            // A zero quantity, which reduceQty can produce, stops the save at the first such row,
            // counted from 1.
            if (qty.compareTo(BigDecimal.ZERO) == 0) {
                this.getView().showTipNotification(String.format(ResManager.loadKDString("第%d行商品数量不能为0。", "ChannelOutBillEditPlugin_11", "occ-ocdma-formplugin"), seq));
                return false;
            }
            // sumqty adds the row quantities as entered, without unit conversion.
            sumqty = sumqty.add(qty);
            DynamicObject entry = null;
            long entryId = DynamicObjectUtils.getLong(mobEntry, KEY_ENTRYID);
            if (entryId > 0) {
                entry = entryEntity.stream().filter(x -> DynamicObjectUtils.getPkValue(x) == entryId).findFirst().orElse(null);
            }
            if (entry == null) {
                entry = entryEntity.addNew();
            }
            // seq is rewritten from the page order, so stored entries follow the rows as shown.
            entry.set("seq", seq);
            entry.set("materielid", mobEntry.get("materialid"));//材料
            entry.set("itemid", item);//商品
            entry.set("unitid", mobEntry.get("unitid"));//单位
            entry.set("auxptyid", mobEntry.get("auxptyid"));//辅助属性
            entry.set("auxptyunitid", mobEntry.get("assistunitid"));//辅助单位
            entry.set("stockid", mobEntry.get("warehouse"));//仓库
            entry.set("stockaddrid", mobEntry.get("locationid"));//仓位
            entry.set("quantity", qty);//商品数量
            entry.set("baseunitid", mobEntry.get("baseunitid"));//基础单位
            entry.set("basequantity", mobEntry.get("baseqty"));//基本数量
            entry.set("snquantity", serialqty);//序列号数量
            entry.set("snunit", mobEntry.get("serialunit"));//序列号单位
            entry.set("stockstatusid", mobEntry.get("stockstatus"));//库存状态
            entry.set("stocktypeid", mobEntry.get("stocktype"));//库存类型
            entry.set("ownerid", mobEntry.get("ownerid"));//货主
            entry.set("ownertype", mobEntry.get("ownertype"));//货主类型
            entry.set("keeperid", mobEntry.get("keeperid"));//保管者
            entry.set("keepertype", mobEntry.get("keepertype"));//保管类型
            entry.set("lotnumber", mobEntry.get("lotnumber"));//批号
            entry.set("lotid", mobEntry.get("lotnumberid"));//批次
            entry.set("productdate", mobEntry.get("producedate"));//生产日期
            entry.set("expiredate", mobEntry.get("expirydate"));//失效日期
            entry.set("projectid", mobEntry.get("projectid"));//项目
            // Row-level extension fields are copied through the same mapping that viewOrder reads.
            MobExtendHelper.setMobExtToOrmExt(mobEntry, entry, this.getView().getEntityId(), "ococic_channeloutbill");
            //商品是否启用序列号
            boolean enableserial = item.getBoolean("enableserial");

            //启用序列号
            if (enableserial) {
                // With a serial quantity of 1 and a single serial on the row, other stored serials
                // are removed and that one is reused or added. Above 1, stored serials are cut to
                // those in the JSON map, and each pair is updated or added by serial number, so an
                // unchanged serial keeps its sub-entry. A serial quantity of 0 leaves stored
                // serials untouched.
                String serialnumber = mobEntry.getString("serialnumber");//序列号
                DynamicObjectCollection subentryentity = entry.getDynamicObjectCollection("chnloutbill_sn");
                //序列号数量为1时
                if (serialqty.compareTo(BigDecimal.ONE) == 0 && mobEntry.get("serialid") != null && StringUtils.isNotEmpty(serialnumber)) {
                    subentryentity.removeIf(x -> !x.getString("serialnumber").equals(serialnumber));
                    DynamicObject subEntry =  subentryentity.stream().filter(x-> x.getString("serialnumber").equals(serialnumber)).findFirst().orElse(null);
                    if(subEntry == null){
                        subEntry = subentryentity.addNew();
                    }
                    subEntry.set("serialid", mobEntry.get("serialid"));//序列号F7字段
                    subEntry.set("serialnumber", serialnumber);//序列号
                    //序列号数量大于1时
                } else if (serialqty.compareTo(BigDecimal.ONE) > 0) {
                    JSONObject snJson = JSONObject.parseObject(mobEntry.getString("mulserialnumber"));
                    if (snJson != null) {
                        subentryentity.removeIf(x-> !snJson.containsKey(x.getString("serialnumber")));
                        Set<Map.Entry<String, Object>> snNumbers = snJson.entrySet();
                        for (Map.Entry<String, Object> snEntry : snNumbers) {
                            String snnumber = snEntry.getKey();
                            DynamicObject subEntry =  subentryentity.stream().filter(x-> x.getString("serialnumber").equals(snnumber)).findFirst().orElse(null);

                            if(subEntry == null){
                                subEntry = subentryentity.addNew();
                            }
                            subEntry.set("serialid_id", snEntry.getValue());
                            subEntry.set("serialnumber", snnumber);
                        }
                    }
                }
            }
        }

        bill.set("sumqty", sumqty);
        OperateOption saveOption = CommonUtils.getOperateOption();
        OperationResult result = OperationServiceHelper.executeOperate(op_save, "ococic_channeloutbill", new DynamicObject[]{bill}, saveOption);
        if (!result.isSuccess()) {
            this.showMessage(result, false);
        }
        // For a new bill the id comes from the first successful primary key; a failed save leaves
        // it 0, so the page stays unsaved.
        List<Object> successPkIds = result.getSuccessPkIds();
        if (billid == 0 && successPkIds != null && successPkIds.size() > 0) {
            billid = (long) successPkIds.get(0);
        }
        this.setValue("id", billid);
        String billno = bill.getString("billno");
        // An empty bill number is filled with the number the save assigned, taken from the first
        // entry of getBillNos.
        if (StringUtils.isEmpty(billno)) {
            Map<Object, String> billnosMap = result.getBillNos();
            if (billnosMap != null && billnosMap.size() > 0) {
                billno = billnosMap.entrySet().stream().findFirst().map(Map.Entry::getValue).orElse(null);
            }
        }
        this.setValue("billno", billno);
        if (result.isSuccess()) {
            // A successful save puts the view into edit status.
            this.getView().setStatus(OperationStatus.EDIT);
        }
        return result.isSuccess();
    }

    /**
     * 新增单据表头赋值
     */
    private void initNewBillHead() {
        //获取登录渠道,为出库渠道
        long channelId = this.getChannelId();
        // The out channel is set by id and read back as an object, so its sale org and currency
        // can fill org and currencyid. saleorg comes from the channel authorization instead and is
        // 0 when no enabled one exists.
        this.setValue("outchannelid", channelId);
        //根据渠道授权获取销售组织
        long saleOrgId = this.getChannelAuthorizeSaleOrgId(channelId);
        this.setValue("saleorg", saleOrgId);
        //出库渠道的销售组织及币别
        DynamicObject outchannel = getValue("outchannelid");
        this.setValue("org", DynamicObjectUtils.getPkValue(outchannel, "saleorg"));
        this.setValue("currencyid", DynamicObjectUtils.getPkValue(outchannel, "currency"));
        this.setValue("billstatus", "A");
    }

    /**
     * 保存辅助属性值并回填到当前行
     */
    private long getAuxptyId() {
        // Saves the current content of the auxiliary property flex editor through FlexService and
        // writes the returned id onto the current row; the id is also returned.
        FlexEdit flexEdit = getControl("auxptyid");
        IDataModel flexModel = flexEdit.getFlexModel();
        DynamicObject dataEntity = flexModel.getDataEntity();
        MainEntityType dataEntityType = flexModel.getDataEntityType();
        FlexEntireData flexEntireData = new FlexEntireData();
        flexEntireData.setFlexData(dataEntityType, dataEntity);
        long id = FlexService.saveFlexData(dataEntityType, flexEntireData);
        this.setValue("auxptyid", id, this.getCurrentRowIndex("billentry"));
        return id;
    }


    private long getChannelId() {
        // A channelId cached by the parent page wins over the logged-in user's channel; the cached
        // text must be a decimal long for parseLong.
        IPageCache parentPageCache = this.getView().getParentView().getPageCache();
        String cacheChannelId = parentPageCache.get("channelId");
        long channelId;
        if (cacheChannelId != null) {
            channelId = Long.parseLong(cacheChannelId);
        } else {
            channelId = B2BUserHelper.getLoginChannelId();
        }
        return channelId;
    }

    protected void addQty(int index) {
        //数量+1
        Object qtyObj = this.getModel().getValue("qty", index);
        // A missing quantity counts as 0, so the first press gives 1; the new qty then drives
        // qtyValueChanged, which recomputes base and serial quantities.
        BigDecimal qty = qtyObj == null ? BigDecimal.ZERO : (BigDecimal) qtyObj;
        BigDecimal newQty = qty.add(BigDecimal.ONE);
        this.getModel().setValue("qty", newQty, index);
    }

    protected void reduceQty(int index) {
        //数量-1，若小于0则为0
        Object qtyObj = this.getModel().getValue("qty", index);
        BigDecimal qty = qtyObj == null ? BigDecimal.ZERO : (BigDecimal) qtyObj;
        BigDecimal newQty = qty.subtract(BigDecimal.ONE);
        // Example: a qty of 0.5 minus 1 gives -0.5, which is raised to 0.
        if (newQty.compareTo(BigDecimal.ZERO) < 0) {
            newQty = BigDecimal.ZERO;
        }
        this.getModel().setValue("qty", newQty, index);
    }


    /**
     * 商品字段值变更，带出其他字段
     *
     * @param rowIndex
     */
    private void itemidValueChanged(int rowIndex) {
        // Copies the item's material, order unit, base unit, serial unit, auxiliary unit and
        // thumbnail onto the row, and clearing the item clears all of them. The order unit becomes
        // the row unit that qtyValueChanged converts from.
        DynamicObject itemDynObj = this.getEntryF7Value("billentry", "itemid", rowIndex);
        DynamicObject material = null;//材料
        DynamicObject orderunit = null;//订单单位（销售单位）
        DynamicObject baseunit = null;//基础单位
        DynamicObject serialunit = null;//序列号单位
        DynamicObject assistunit = null;//辅助单位
        Object thumbnail = null;

        if (itemDynObj != null) {
            material = itemDynObj.getDynamicObject("material");
            orderunit = itemDynObj.getDynamicObject("orderunit");
            baseunit = itemDynObj.getDynamicObject("baseunit");
            serialunit = itemDynObj.getDynamicObject("serialunit");
            assistunit = itemDynObj.getDynamicObject("assistunit");
            thumbnail = itemDynObj.get("thumbnail");
        }
        this.setValue("materialid", material, rowIndex);
        this.setValue("unitid", orderunit, rowIndex);
        this.setValue("baseunitid", baseunit, rowIndex);
        this.setValue("serialunit", serialunit, rowIndex);
        this.setValue("assistunitid", assistunit, rowIndex);
        this.setValue("thumbnail", thumbnail, rowIndex);
        triggerChangeEvent = true;
    }

    /**
     * 数量字段值变更，带出其他字段
     *
     * @param rowIndex
     */
    private void qtyValueChanged(int rowIndex) {
        // Converts the row quantity from the row unit into the base unit and into the serial unit
        // for the row's material. If one order unit is 12 base units, qty 2 gives baseqty 24;
        // serialqty is worked out the same way with the serial unit.
        DynamicObject rowEntry = this.getRowInfo("billentry", rowIndex);
        long materialId = DynamicObjectUtils.getPkValue(rowEntry, "materialid");
        long unitId = DynamicObjectUtils.getPkValue(rowEntry, "unitid");//订单单位
        long baseUnitId = DynamicObjectUtils.getPkValue(rowEntry, "baseunitid");//基本单位
        long serialunitId = DynamicObjectUtils.getPkValue(rowEntry, "serialunit");//序列号单位
        BigDecimal qty = this.getValue("qty", rowIndex);//商品数量
        //基本数量=单位转换(基本单位，对应面板的数量，商品）
        BigDecimal baseQty = UnitConvertHelper.calculateDestQty(qty, materialId, unitId, baseUnitId);
        //序列号数量=单位转换(序列号单位，对应面板的数量,商品）
        BigDecimal serialQty = UnitConvertHelper.calculateDestQty(qty, materialId, unitId, serialunitId);
        this.setValue("baseqty", baseQty, rowIndex);
        this.setValue("serialqty", serialQty, rowIndex);
        triggerChangeEvent = true;
    }


    /**
     * 渠道字段值变更，清空分录数据
     */
    private void channelValueChanged(String key) {
        // Does nothing when there are no rows. Otherwise it names the channel that changed,
        // deletes every row and clears the serial display.
        int rowCount = this.getModel().getEntryRowCount("billentry");
        if (rowCount == 0) {
            return;
        }
        if (StringUtils.equals(key, "outchannelid")) {
            this.getView().showTipNotification(ResManager.loadKDString("出库渠道发生变更，已清空商品明细。", "ChannelOutBillEditPlugin_12", "occ-ocdma-formplugin"));
        } else if (StringUtils.equals(key, "orderchannelid")) {
            this.getView().showTipNotification(ResManager.loadKDString("要货渠道发生变更，已清空商品明细。", "ChannelOutBillEditPlugin_13", "occ-ocdma-formplugin"));
        }
        this.getModel().deleteEntryData("billentry");
        this.setValue("viewserialnumber", "");
    }

    /**
     * 序列号字段发生变化
     *
     * @param rowIndex
     */
    private void serialidValueChanged(int rowIndex) {
        // Copies the chosen serial's lot, dates, project, owner, keeper, auxiliary property, stock
        // type, stock status, warehouse and location onto the row; a cleared serial resets them to
        // null or empty strings. The serial's effectivedate goes into the row's expirydate.
        DynamicObject serialDynObj = this.getEntryF7Value("billentry", "serialid", rowIndex);
        DynamicObject lotid = null;
        String lotnum = "";
        Date productdate = null;
        Date effectivedate = null;
        DynamicObject projectid = null;
        String ownertype = "";
        DynamicObject ownerid = null;
        String keepertype = "";
        DynamicObject keeperid = null;
        DynamicObject auxptyid = null;
        DynamicObject channelstocktypeid = null;
        DynamicObject channelstockstatusid = null;
        DynamicObject channelstockid = null;
        DynamicObject channellocationid = null;
        if (serialDynObj != null) {
            lotid = serialDynObj.getDynamicObject("lotid");//批次
            lotnum = serialDynObj.getString("lotnum");//批号
            productdate = serialDynObj.getDate("productdate");//生产日期
            effectivedate = serialDynObj.getDate("effectivedate");//失效日期
            projectid = serialDynObj.getDynamicObject("projectid");//项目
            ownertype = serialDynObj.getString("ownertype");//货主类型
            ownerid = serialDynObj.getDynamicObject("ownerid");//货主
            keepertype = serialDynObj.getString("keepertype");//保管者类型
            keeperid = serialDynObj.getDynamicObject("keeperid");//保管者
            auxptyid = serialDynObj.getDynamicObject("auxptyid");//辅助属性
            channelstocktypeid = serialDynObj.getDynamicObject("channelstocktypeid");//库存类型
            channelstockstatusid = serialDynObj.getDynamicObject("channelstockstatusid");//库存状态
            channelstockid = serialDynObj.getDynamicObject("channelstockid");//仓库
            channellocationid = serialDynObj.getDynamicObject("channellocationid");//仓位
        }
        this.setValue("lotnumberid", lotid, rowIndex);//批次
        this.setValue("lotnumber", lotnum, rowIndex);//批号
        this.setValue("producedate", productdate, rowIndex);//生产日期
        this.setValue("expirydate", effectivedate, rowIndex);//失效日期
        this.setValue("projectid", projectid, rowIndex);//项目
        this.setValue("ownertype", ownertype, rowIndex);//货主类型
        this.setValue("ownerid", ownerid, rowIndex);//货主
        this.setValue("keepertype", keepertype, rowIndex);//保管者类型
        this.setValue("keeperid", keeperid, rowIndex);//保管者
        this.setValue("auxptyid", auxptyid, rowIndex);//辅助属性
        this.setValue("stocktype", channelstocktypeid, rowIndex);//库存类型
        this.setValue("stockstatus", channelstockstatusid, rowIndex);//库存状态
        this.setValue("warehouse", channelstockid, rowIndex);//仓库
        this.setValue("locationid", channellocationid, rowIndex);//仓位
        triggerChangeEvent = true;
    }

    /**
     * 获取可选商品ID
     */
    private List<Object> getMarketItemIds() {
        // 销售组织
        long orgid = (long) this.getModel().getValue("org_id");
        // 出库渠道
        long outchannelid = (long) this.getModel().getValue("outchannelid_id");
        // 要货渠道
        long orderchannelid = (long) this.getModel().getValue("orderchannelid_id");


        // The allowed items are the primary keys of the item list under the sale-control filters
        // of the org and both channels, limited to 99999. The org field, not saleorg, is passed as
        // the sale org.
        List<QFilter> filters = this.getItemFilter(orgid, outchannelid, orderchannelid);
        return QueryServiceHelper.queryPrimaryKeys("ocdbd_iteminfo", filters.toArray(new QFilter[filters.size()]), null, 99999);
    }

    /**
     * 获取商品过滤条件
     *
     * @return
     */
    private List<QFilter> getItemFilter(long saleOrgId, long saleChannelId, long orderChannelId) {
        List<QFilter> filters = ItemNSaleControlUtil.getItemFilterBySaleChannel(saleOrgId, saleChannelId, orderChannelId);
        if (filters == null) {
            // When the sale-control utility returns null, a filter on id 0 is used so that no item
            // is expected to match; otherwise combined goods are excluded. The null branch builds
            // a fixed-size list, which is why add is only called in the other branch.
            filters = Arrays.asList(new QFilter("id", QCP.equals, 0L).toArray());
        } else {
            filters.add(new QFilter("itemtypeid", QCP.not_equals, Long.parseLong(GoodsTypeEnum.COMBINEGOODS.getValue())));
        }
        return filters;
    }


    /**
     * 获取出库渠道过滤条件：非内部组织；已审核；已启用；渠道类型非内部组织；渠道职能003；已授权渠道；库存控制模式A
     *
     * @return
     */
    private List<QFilter> getOutChannelFilters() {
        List<QFilter> qFilters = new ArrayList<>();
        qFilters.add(new QFilter("isinnerorg", QCP.equals, Boolean.FALSE));
        qFilters.add(new QFilter("status", QCP.equals, "C"));
        qFilters.add(new QFilter("enable", QCP.equals, Boolean.TRUE));
        qFilters.add(new QFilter("channeltype.isinsideorg", QCP.equals, Boolean.FALSE));
        qFilters.add(new QFilter("channelfunctions.fbasedataid.number", QCP.equals, "003"));
        qFilters.add(CUserHelper.getAuthorizedChannelFilter());

        qFilters.add(new QFilter("invcontrolmode", QCP.equals, "A"));

        return qFilters;
    }


    /**
     * 获取渠道的仓库的id，只取已审核且启用的
     *
     * @return
     */
    private List<Long> getIdsFromOcocicWareHouse() {
        List<Long> ids = new ArrayList<>();
        DynamicObject outchannel = this.getValue("outchannelid");
        long channelId = DynamicObjectUtils.getPkValue(outchannel);
        // Without an out channel an empty list is returned, and the warehouse F7 filter then has
        // no ids.
        if (channelId == 0) {
            return new ArrayList<>(0);
        }

        QFilter filter = new QFilter("ownerchannelid", QCP.equals, channelId);
        filter.and("status", QCP.equals, "C");
        filter.and("enable", QCP.equals, "1");
        DynamicObject[] result = BusinessDataServiceHelper.load("ococic_warehouse", "id", filter.toArray());
        if (result != null && result.length > 0) {

            for (DynamicObject dynamicobject : result) {
                ids.add(dynamicobject.getLong("id"));
            }
        }
        return ids;
    }

    /**
     * 取 ocdbd_channel_authorize 渠道授权设置 销售出库组织
     */
    private List<Long> getSaleOrgsFromOcdbdChannelAuthorize() {
        List<Long> ids = new ArrayList<>();
        long channelId = getOutChannelId();
        if (channelId <= 0) {
            throw new KDBizException(ResManager.loadKDString("出库渠道不能为空。", "ChannelOutBillEditPlugin_14", "occ-ocdma-formplugin"));
        }

        // Unlike getChannelAuthorizeSaleOrgId, this lookup does not require enable, so
        // authorizations that are not enabled also supply sale orgs.
        QFilter customerFilter = new QFilter("orderchannel", QCP.equals, channelId);
        DynamicObject[] result = BusinessDataServiceHelper.load("ocdbd_channel_authorize", "saleorg",
                new QFilter[]{customerFilter});
        if (result != null && result.length > 0) {

            for (DynamicObject dynamicobject : result) {
                ids.add(dynamicobject.getLong("saleorg.id"));
            }
        }
        return ids;
    }


    /**
     * 取 出库渠道
     *
     * @return
     */
    private long getOutChannelId() {
        Object obj = this.getF7PKValue("outchannelid");
        // getF7PKValue gives null for an empty field, which is read here as 0.
        return obj == null ? 0L : (long) obj;
    }


    /**
     * 根据渠道仓库id返回默认仓位id
     *
     * @param channelWarehouseId
     * @return
     */
    private long getDefaultLocationId(long channelWarehouseId) {
        // A warehouse id of 0 or below returns 0 without a query. Otherwise the default enabled
        // location is looked up only when the warehouse has location control, and 0 is returned
        // when there is none.
        if (channelWarehouseId <= 0) {
            return 0L;
        }
        long channelLocationId = 0L;
        QFilter qFilter = new QFilter("id", QCP.equals, channelWarehouseId);
        DynamicObject warehouse = QueryServiceHelper.queryOne("ococic_warehouse", "enablelocation", qFilter.toArray());
        boolean enableLocation = DynamicObjectUtils.getBoolean(warehouse, "enablelocation");
        if (enableLocation) { //是否启用仓位
            QFilter filter = new QFilter("warehouseid", QCP.equals, channelWarehouseId);
            filter.and("isdefault", QCP.equals, Boolean.TRUE);//取仓库的默认仓位
            filter.and("enable", QCP.equals, "1");
            DynamicObject location = QueryServiceHelper.queryOne("ococic_location", "id", filter.toArray());
            channelLocationId = DynamicObjectUtils.getLong(location, "id");
        }
        return channelLocationId;
    }

    /**
     * Shows why an operation failed, in order of precedence: plain error infos first, then
     * validation errors, fatal before ordinary. Warnings only lead to an OK/Cancel confirm when
     * isSubmit is true. Every call in this class passes false, so a failure that has only warnings
     * shows nothing here.
     */
    private void showMessage(OperationResult result, boolean isSubmit) {
        if (result.isSuccess()) {
            return;
        }

        //第一步,查看错误信息
        List<OperateErrorInfo> allError = result.getAllErrorInfo();
        if (!allError.isEmpty()) { //错误不为空
            List<String> allErrorMessageList = new ArrayList<>(1);

            for (OperateErrorInfo error : allError) {
                allErrorMessageList.add(error.getMessage());
            }
            // All messages are joined with commas into one error notification.
            this.getView().showErrorNotification(String.join(",", allErrorMessageList));

            return;
        }

        //第二步,查看校验信息
        List<ValidateResult> validResultList = result.getValidateResult().getValidateErrors();
        List<String> fatalErrorMessageList = new ArrayList<>(1); //致命错误列表
        List<String> errorMessageList = new ArrayList<>(1); //错误列表
        List<String> warningMessageList = new ArrayList<>(1); //警告列表

        for (ValidateResult validation : validResultList) {
            List<OperateErrorInfo> allErrorInfo = validation.getAllErrorInfo();

            for (OperateErrorInfo errorInfo : allErrorInfo) {
                ErrorLevel errorLevel = errorInfo.getLevel();

                switch (errorLevel) {
                    case FatalError:
                        fatalErrorMessageList.add(errorInfo.getMessage());
                        break;
                    case Error:
                        errorMessageList.add(errorInfo.getMessage());
                        break;
                    case Warning:
                        warningMessageList.add(errorInfo.getMessage());
                        break;
                }
            }
        }

        //第三步,分解校验信息
        if (!fatalErrorMessageList.isEmpty()) { //有致命错误
            this.getView().showErrorNotification(String.join(",", fatalErrorMessageList));
        } else {
            if (!errorMessageList.isEmpty()) { //有错误
                this.getView().showErrorNotification(String.join(",", errorMessageList));
            } else { //有警告
                if (!warningMessageList.isEmpty() && isSubmit) { //有警告并且是提交
                    ConfirmCallBackListener confirmCallBacks =
                            new ConfirmCallBackListener("submitConfirmCallBack", this);
                    // The confirm text is the result message, a dash, and then the comma-joined
                    // warnings.
                    String message = MessageFormat.format("{0} - {1}", result.getMessage(),
                            String.join(",", warningMessageList));
                    this.getView().showConfirm(message, MessageBoxOptions.OKCancel, ConfirmTypes.Save, confirmCallBacks);
                }
            }
        }
    }
}
