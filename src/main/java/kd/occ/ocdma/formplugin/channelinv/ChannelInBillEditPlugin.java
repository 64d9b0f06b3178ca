/*
 * Drives a mobile edit form for a channel inbound bill of entity "ococic_channelinbill". For view
 * or edit it copies a stored bill into the page model, and for a new bill it fills header
 * defaults. Rows come from an item picker, a serial-number picker, a "more" detail form or a
 * scanned code, and changes to item, quantity and serial cascade into units, converted quantities
 * and stock fields. Saving rebuilds a bill object from the page rows, matches stored rows through
 * the hidden entry id field and runs the save operation; the instock button first checks serial
 * counts, then saves, submits and audits. The serial numbers of a row are kept as a JSON object of
 * number to id in "mulserialnumber", and viewIndexSerialNumber renders them into a display field.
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
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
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
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.occ.ocbase.business.b2b.B2BUserHelper;
import kd.occ.ocbase.business.helper.UnitConvertHelper;
import kd.occ.ocbase.business.helper.returnorder.ReturnOrderBusinessHelper;
import kd.occ.ocbase.business.mobextends.MobExtendHelper;
import kd.occ.ocbase.common.enums.Checked;
import kd.occ.ocbase.common.enums.GoodsTypeEnum;
import kd.occ.ocbase.common.enums.SnStatusEnum;
import kd.occ.ocbase.common.enums.channel.ChannelSupplyRelation;
import kd.occ.ocbase.common.helper.CSerialHelper;
import kd.occ.ocbase.common.helper.CUserHelper;
import kd.occ.ocbase.common.util.CommonUtils;
import kd.occ.ocbase.common.util.DynamicObjectUtils;
import kd.occ.ocbase.common.util.F7Utils;
import kd.occ.ocbase.common.util.ItemNSaleControlUtil;
import kd.occ.ocbase.common.util.UserUtil;
import kd.occ.ocbase.formplugin.base.OcbaseFormMobPlugin;

/**
 * 渠道入库单 详细编辑页面。
 */
public class ChannelInBillEditPlugin extends OcbaseFormMobPlugin implements BeforeF7SelectListener, RowClickEventListener {
	private static final Log log = LogFactory.getLog(ChannelInBillEditPlugin.class);

	// 供货关系为组织的单据类型
	private static final Set<Long> BILLTYPE_ORG = new HashSet<Long>(
			Arrays.asList(1028239231052488704L, 1052867209870858240L, 1052867451555168256L));

	/**
	 * Control keys for the page buttons. The same strings also serve as close-callback ids, so
	 * click and closedCallBack dispatch on the same values.
	 */
	private final static String btnselectitem = "btnselectitem";
	private final static String btnselectsn = "btnselectsn";
	private final static String op_scanqrcode = "scanqrcode";
	/**
	 * Callback id for the confirm that checkSn raises. Answering yes in confirmCallBack calls
	 * submitBill directly, so the serial check is not run a second time.
	 */
	private final static String CALLBACK_AUDIT_CHECKSN = "audit_checksn";

	private final static String op_add = "add";
	private final static String op_reduce = "reduce";

	private final static String op_save = "save";
	private final static String op_instock = "instock";

	private final static String btnmore = "btnmore";

	private final static String ISWX = "iswx";// 是否微信
	/**
	 * Page row field that holds the primary key of the stored entry row the page row was loaded
	 * from. Rows added on the page have no value here, and saveBill uses it to decide whether to
	 * update, keep or drop a stored row.
	 */
	private final static String KEY_ENTRYID = "entryid";

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// Button click listeners are registered only outside view mode, so buttons on a read-only
		// page have no handler. Row click and F7 listeners are registered in every mode.
		if (!this.isView()) {
			this.addClickListeners(new String[] { btnselectitem, btnselectsn, op_add, op_reduce, op_save, op_instock,
					btnmore });// 注册按钮事件
		}
		this.addRowClickListener(this, new String[] { "billentry" });
		this.addF7Listener(this, new String[] { "inchannelid", "warehouse", "supplychannelid", "saleorg", "itemid",
				"supplierid" });
	}

	/*
	 * 单据加载
	 *
	 * @see kd.occ.ocbase.formplugin.base.OcbaseFormMobPlugin#afterCreateNewData(
	 * java.util.EventObject)
	 */
	@Override
	public void afterCreateNewData(EventObject e) {
		// The form status is cached before the branch below, so it is recorded in view, edit and
		// add-new modes alike.
		this.getPageCache().put("operationStatus", this.getView().getFormShowParameter().getStatus().toString());// 保存Action
		// View and edit both reload everything from storage. Add-new only fills the header
		// defaults and starts with no rows.
		if (this.isView() || this.isEdit()) {
			viewOrder();
		} else if (this.isAddNew()) {
			initNewBillHead();// 初始化单据头部信息
		}
		// 是否微信
		boolean isWx = CommonUtils.isFromWeixin(RequestContext.get().getUserAgent());
		// The flag is set only when the request comes from WeChat and is never cleared here; the
		// default of the field applies otherwise.
		if (isWx) {
			this.setValue(ISWX, true);// 标识微信
		}
	}

	/**
	 * Loads the bill whose id arrives in the "billid" parameter and copies its header fields into
	 * the page. When the bill has entries, it creates all page rows in one batch and copies each
	 * stored row into the page row at the same position. The stored entry primary key goes into
	 * KEY_ENTRYID so that saveBill can later match each page row back to its stored row. A bill
	 * without entries returns right after the header is copied.
	 */
	private void viewOrder() {
		Object billid = this.getParameter("billid");
		this.getModel().setValue("id", billid);// 表头单据ID
		DynamicObject bill = BusinessDataServiceHelper.loadSingle(billid, "ococic_channelinbill");
		this.setValue("billno", bill.get("billno"));// 渠道入库单编号
		this.setValue("billtypeid", bill.get("billtypeid"));// 单据类型
		this.setValue("inchannelid", bill.get("inchannelid"));// 入库渠道
		this.setValue("supplychannelid", bill.get("supplychannelid"));// 供货渠道
		this.setValue("supplierid", bill.get("supplierid"));// 供货组织
		this.setValue("org", bill.get("org"));// 结算组织
		this.setValue("saleorg", bill.get("saleorg"));// 销售组织
		this.setValue("settlecurrencyid", bill.get("settlecurrencyid"));// 结算币别
		this.setValue("billstatus", bill.get("billstatus"));// 单据状态
		this.setValue("inway", bill.get("inway"));// 入库方式
		this.setValue("intype", bill.get("intype"));// 入库类型
		this.setValue("instocktime", bill.get("instocktime"));// 入库时间
		// Header extension fields are copied here. getExtColsMap returns a map of page field key
		// to stored field key, which the row loop below uses for row extension fields.
		MobExtendHelper.loadMobExtend(getModel(), this.getView().getEntityId(), bill,
				"ococic_channelinbill");// 装载手机端表头扩展字段
		Map<String, String> extColsMap = MobExtendHelper.getExtColsMap(this.getView().getEntityId(),
				"ococic_channelinbill");// 获取手机端表头扩展字段
		DynamicObjectCollection billEntry = bill.getDynamicObjectCollection("billentry");
		if (CollectionUtils.isEmpty(billEntry)) {
			return;
		}
		// batchCreateNewEntryRow returns the indexes of the new rows in order, so rowIndexes[i]
		// pairs with billEntry.get(i).
		int[] rowIndexes = getModel().batchCreateNewEntryRow("billentry", billEntry.size());
		DynamicObjectCollection pageItemData = getModel().getEntryEntity("billentry");
		for (int i = 0; i < billEntry.size(); i++) {
			DynamicObject entry = billEntry.get(i);
			int rowIndex = rowIndexes[i];
			this.setValue("itemid", entry.get("itemid"), rowIndex);// 商品编号
			this.setValue("materialid", entry.get("materialid"), rowIndex);// 商品主编号
			this.setValue("qty", entry.getBigDecimal("qty"), rowIndex);// 数量
			this.setValue("unitid", entry.get("unitid"), rowIndex);// 单位
			this.setValue("baseqty", entry.getBigDecimal("baseqty"), rowIndex);// 商品库存单位数量
			this.setValue("baseunitid", entry.get("baseunitid"), rowIndex);// 库存单位
			this.setValue("serialqty", entry.getBigDecimal("serialqty"), rowIndex);// 商品序列号单位数量
			this.setValue("serialunit", entry.get("serialunit"), rowIndex);// 序列号单位
			this.setValue("auxptyid", entry.get("auxptyid"), rowIndex);// 辅助属性
			this.setValue("assistunitid", entry.get("assistunitid"), rowIndex);// 配送辅助单位
			this.setValue("warehouse", entry.get("warehouse"), rowIndex);// 收货仓库
			this.setValue("locationid", entry.get("locationid"), rowIndex);// 货位
			this.setValue("stockstatus", entry.get("stockstatus"), rowIndex);// 库存状态
			this.setValue("stocktype", entry.get("stocktype"), rowIndex);// 库存类型
			this.setValue("ownerid", entry.get("ownerid"), rowIndex);// 货主
			this.setValue("ownertype", entry.get("ownertype"), rowIndex);// 货主类型
			this.setValue("keeperid", entry.get("keeperid"), rowIndex);// 保管者
			this.setValue("keepertype", entry.get("keepertype"), rowIndex);// 保管者类型
			this.setValue("lotnumber", entry.get("lotnumber"), rowIndex);// 批号
			this.setValue("lotnumberid", entry.get("lotnumberid"), rowIndex);// 批号id
			this.setValue("producedate", entry.get("producedate"), rowIndex);// 生产日期
			this.setValue("expirydate", entry.get("expirydate"), rowIndex);// 失效日期
			this.setValue("projectid", entry.get("projectid"), rowIndex);// 项目
			this.setValue(KEY_ENTRYID, DynamicObjectUtils.getPkValue(entry), rowIndex);

			// The thumbnail is not stored on the bill row. It is read from the item base data that
			// the itemid value just set refers to.
			DynamicObject itemDynObj = getEntryF7Value("billentry", "itemid", rowIndex);
			if (itemDynObj != null) {
				this.setValue("thumbnail", itemDynObj.get("thumbnail"), rowIndex);// 商品图片
			}

			// 回填手机单据体扩展字段:
			for (Map.Entry<String, String> extCols : extColsMap.entrySet()) {
				// The first page row serves as the schema for every row. A pair is copied only
				// when both the page row and the stored row have the field.
				if (pageItemData.get(0).containsProperty(extCols.getKey())
						&& entry.containsProperty(extCols.getValue())) {
					this.setValue(extCols.getKey(), entry.get(extCols.getValue()), rowIndex);
				}
			}

			// 加载序列号和多序列号字段
			DynamicObjectCollection subEntryEntity = entry.getDynamicObjectCollection("subentryentity");
			// The serial sub-rows are rebuilt into a JSON map of serial number to serial id. The
			// first sub-row also fills the single serialnumber and serialid fields. A serial
			// number that appears twice collapses into one key holding the last id.
			if (!CollectionUtils.isEmpty(subEntryEntity)) {
				JSONObject snJson = new JSONObject();
				boolean isFirstRow = true;
				for (DynamicObject subEntry : subEntryEntity) {
					String serialnumber = subEntry.getString("serialnumber");
					long serialid = DynamicObjectUtils.getPkValue(subEntry, "serialid");
					snJson.put(serialnumber, serialid);
					if (isFirstRow) {
						this.setValue("serialnumber", serialnumber, rowIndex);// 第一个序列号条码
						this.setValue("serialid", serialid, rowIndex);// 第一个序列号条码ID
						isFirstRow = false;
					}
				}
				this.setValue("mulserialnumber", snJson, rowIndex);// 多序列号条码

				// Each call writes the same "viewserialnumber" value without a row index. After
				// the loop it therefore shows the serials of the last row that has any.
				viewIndexSerialNumber(rowIndex);
			}
		}
	}

	/**
	 * Returns the sale organization of an enabled authorization whose order channel is the given
	 * channel, or 0 when there is none. When several authorizations match, queryOne returns one of
	 * them and this filter does not decide which.
	 */
	private long getChannelAuthorizeSaleOrgId(Long channelId) {
		long channelSaleOrgId = 0;
		QFilter channelFilter = new QFilter("orderchannel", QFilter.equals, channelId);
		channelFilter.and("enable", QFilter.equals, "1");// 只查询启用的授权关系
		DynamicObject channelSaleOrg = QueryServiceHelper.queryOne("ocdbd_channel_authorize", "name,saleorg",
				channelFilter.toArray());
		if (channelSaleOrg != null) {
			channelSaleOrgId = channelSaleOrg.getLong("saleorg");
		}
		return channelSaleOrgId;

	}

	@Override
	public void entryRowClick(RowClickEvent e) {
		// Refreshes the serial display for the clicked row.
		int rowIndex = e.getRow();
		viewIndexSerialNumber(rowIndex);
	}

	@Override
	public void afterDeleteRow(AfterDeleteRowEventArgs e) {
		super.afterDeleteRow(e);
		String entryName = e.getEntryProp().getName();

		switch (entryName) {
		case "billentry":// 删除产品分录
			// After the delete the current row index is read again. When it is below zero,
			// viewIndexSerialNumber clears the display.
			int rowIndex = this.getCurrentRowIndex("billentry");
			viewIndexSerialNumber(rowIndex);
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
		// The current row index is read once. The add and reduce buttons change the quantity of
		// that row, and the dialogs read the current row themselves.
		int index = this.getModel().getEntryCurrentRowIndex("billentry");
		switch (key) {// 增加，减少分录的数量
		case op_add:
			addQty(index);
			break;
		case op_reduce:
			reduceQty(index);
			break;
		case btnselectitem:
			// The item picker receives "selected", the item ids already on the page (0 for rows
			// without an item), and "ids", the permitted items from getMarketItemIds. Its result
			// comes back in closedCallBack under btnselectitem.
			MobileFormShowParameter showParameter = new MobileFormShowParameter();
			showParameter.setFormId("ocdbd_itemmobf7");
			showParameter.getOpenStyle().setShowType(ShowType.Floating);
			HashMap<String, Object> hashMap = new HashMap<>(2);
			DynamicObjectCollection entryentity = getModel().getEntryEntity("billentry");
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
			// The serial picker receives the current row's item, unit, quantity and existing
			// serial map so that it can show the selections already made. It returns a JSON map
			// that closedCallBack writes back to the same row.
			showParameter = new MobileFormShowParameter();
			showParameter.setFormId("ocdma_channelinbill_sn");
			showParameter.getOpenStyle().setShowType(ShowType.Floating);
			hashMap = new HashMap<>(5);
			DynamicObject rowEntry = this.getRowInfo("billentry",
					this.getCurrentRowIndex("billentry"));
			hashMap.put("itemid", rowEntry.getLong("itemid_id"));
			hashMap.put("unitid", rowEntry.getLong("unitid_id"));
			hashMap.put("qty", rowEntry.getBigDecimal("qty"));
			hashMap.put("mulserialnumber", rowEntry.get("mulserialnumber"));
			hashMap.put("thumbnail", rowEntry.get("thumbnail"));

			showParameter.setCustomParams(hashMap);
			closeCallBack = new CloseCallBack(this, btnselectsn);
			showParameter.setCloseCallBack(closeCallBack);
			this.getView().showForm(showParameter);
			break;
		case btnmore:
			// The "more" form receives the in-channel id and every stock dimension of the current
			// row. Keys ending in "_id" pass ids rather than objects, and closedCallBack writes
			// the returned values back into the current row.
			showParameter = new MobileFormShowParameter();
			showParameter.setFormId("ocdma_channelinbill_more");
			showParameter.getOpenStyle().setShowType(ShowType.Floating);
			hashMap = new HashMap<>(21);
			rowEntry = this.getRowInfo("billentry",
					this.getCurrentRowIndex("billentry"));

			DynamicObject inchannel = getValue("inchannelid");
			hashMap.put("inchannelid", DynamicObjectUtils.getPkValue(inchannel));

			hashMap.put("itemid", rowEntry.getLong("itemid_id"));
			hashMap.put("materialid", rowEntry.getLong("materialid_id"));
			hashMap.put("unitid", rowEntry.getLong("unitid_id"));
			hashMap.put("qty", rowEntry.getBigDecimal("qty"));
			hashMap.put("thumbnail", rowEntry.get("thumbnail"));

			hashMap.put("auxptyid", rowEntry.get("auxptyid_id"));// 辅助属性
			hashMap.put("warehouse", rowEntry.get("warehouse_id"));// 仓库
			hashMap.put("locationid", rowEntry.get("locationid_id"));// 货位
			hashMap.put("lotnumber", rowEntry.get("lotnumber"));// 批号
			hashMap.put("lotnumberid", rowEntry.get("lotnumberid_id"));// 批号id
			hashMap.put("producedate", rowEntry.get("producedate"));// 生产日期
			hashMap.put("expirydate", rowEntry.get("expirydate"));// 失效日期
			hashMap.put("stocktype", rowEntry.get("stocktype_id"));// 库存类型
			hashMap.put("stockstatus", rowEntry.get("stockstatus_id"));// 库存状态
			hashMap.put("ownertype", rowEntry.get("ownertype"));// 货主类型
			hashMap.put("ownerid", rowEntry.get("ownerid_id"));// 货主
			hashMap.put("keepertype", rowEntry.get("keepertype"));// 保管者类型
			hashMap.put("keeperid", rowEntry.get("keeperid_id"));// 保管者
			hashMap.put("projectid", rowEntry.get("projectid_id"));// 项目

			// The row's own id is passed along with the dimension values.
			hashMap.put("id", rowEntry.get("id"));

			showParameter.setCustomParams(hashMap);
			closeCallBack = new CloseCallBack(this, btnmore);
			showParameter.setCloseCallBack(closeCallBack);
			this.getView().showForm(showParameter);
			break;
		default:

		}

	}

	/**
	 * F7List抛出事件的监听。
	 */
	@Override
	public void beforeF7Select(BeforeF7SelectEvent e) {
		// Adds lookup filters keyed by the field being selected. Warehouses are limited to
		// enabled, status "C" warehouses owned by the in-channel. Supply channel and sale
		// organization lookups require an in-channel first; without one a message is shown and the
		// lookup is cancelled. Suppliers come from enabled authorizations whose order channel is
		// the in-channel.
		String key = e.getProperty().getName();// 活动F7控件
		switch (key) {
		case "inchannelid":// 入库渠道
			F7Utils.addF7Filter(e, getinChannelFilter());
			break;
		case "warehouse":
			// When no in-channel is selected, this list is empty.
			List<Long> warehouseIds = getIdsFromOcocicWareHouse();
			QFilter filter = new QFilter("id", "in", warehouseIds);
			F7Utils.addF7Filter(e, filter);
			break;
		case "supplychannelid":
			if (null == getInChannelObject()) {
				this.getView().showMessage(ResManager.loadKDString("请先选择入库渠道", "ChannelInBillEditPlugin_0",
						"occ-ocdma-formplugin", new Object[0]));
				e.setCancel(true);
				break;
			}
			filter = new QFilter("enable", QFilter.equals, "1");
			filter.and("id", QFilter.in, getSaleChannelsFromOcdbdChannelAuthorize());
			F7Utils.addF7Filter(e, filter);
			break;
		case "saleorg":// 销售组织
			if (null == getInChannelObject()) {
				this.getView().showMessage(ResManager.loadKDString("请先选择入库渠道", "ChannelInBillEditPlugin_0",
						"occ-ocdma-formplugin", new Object[0]));
				e.setCancel(true);
				break;
			}
			filter = new QFilter("enable", QFilter.equals, "1");
			filter.and("id", QFilter.in, getSaleOrgsFromOcdbdChannelAuthorize());
			F7Utils.addF7Filter(e, filter);
			break;
		case "supplierid":
			filter = new QFilter("enable", QFilter.equals, Checked.YES.toString());
			filter.and("orderchannel", QFilter.equals, getInChannelId());
			F7Utils.addF7Filter(e, filter);
			break;
		default:
			break;
		}

	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		// triggerChangeEvent is an inherited flag. While it is false, none of the cascades below
		// run, and each handler sets it back to true when it finishes.
		if (!triggerChangeEvent) {
			return;
		}
		String key = e.getProperty().getName();
		// The row index comes from the event; for a header field such as billtypeid it does not
		// apply.
		int rowIndex = this.getRowIndex(e);
		switch (key) {
		case "itemid":// 编号改变事件
			itemidValueChanged(rowIndex);
			break;
		case "qty":// 数量改变事件
			qtyValueChanged(rowIndex);
			break;
		case "serialid":// 序列号改变事件
			serialidValueChanged(rowIndex);
			break;
		case "billtypeid":
			setBillTypeChanged();
			break;
		default:
			// 辅助属性点击事件
			if (key.startsWith("$$") && key.split("__")[0].equals("$$auxptyid")) {
				this.getAuxptyId();
			}
		}
	}

	protected void setBillTypeChanged() {
		// The in-stock way is taken from the new bill type's parameters first, then every row is
		// deleted, so items picked under the earlier type do not remain.
		inStockWay();// 入库方式带出
		this.getModel().deleteEntryData("billentry");
	}

	/*
	 * 处理前端自定义事件
	 *
	 * @see
	 * kd.occ.ocbase.formplugin.base.OcbaseFormMobPlugin#customEvent(kd.bos.form.
	 * events.CustomEventArgs) 前端扫码，微信返回的参数中增加了wxscanqrcode标识
	 */
	@Override
	public void customEvent(CustomEventArgs e) {
		// Handles two scan sources. A "callappmethod" key with a "scanqrcode" event carries JSON
		// with "qrcode_str", and a successful add shows a confirm whose yes answer re-invokes the
		// scan through confirmCallBack. A "wxscanqrcode" key with a "scancode" event carries JSON
		// with "value" and gets no continue prompt. Keys and event names are compared in lower
		// case.
		String eventName = e.getEventName();
		String value = e.getEventArgs();
		String customKey = e.getKey();
		if (StringUtils.equals(customKey.toLowerCase(), "callappmethod")) {
			if (StringUtils.equals(eventName.toLowerCase(), op_scanqrcode)) {
				@SuppressWarnings("unchecked")
				Map<String, Object> result = SerializationUtils.fromJsonString(value, Map.class);
				String scanQRCode = CommonUtils.convertObjectToString(result.get("qrcode_str"));
				boolean isAddSuccess = scanFillItemEntry(scanQRCode);
				if (isAddSuccess) {
					ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(op_scanqrcode, this);
					this.getView().showConfirm(ResManager.loadKDString("扫码成功，继续？", "ChannelInBillEditPlugin_1",
							"occ-ocdma-formplugin", new Object[0]), MessageBoxOptions.YesNo,
							ConfirmTypes.Default, confirmCallBacks);

				}
			}
		} else if (StringUtils.equals(customKey.toLowerCase(), "wxscanqrcode")) {
			if (StringUtils.equals(eventName.toLowerCase(), "scancode")) {// scancode
																			// -微信手机端参数适配
				JSONObject result = SerializationUtils.fromJsonString(value, JSONObject.class);
				String qrCode = CommonUtils.convertObjectToString(result.get("value"));
				scanFillItemEntry(qrCode);
			}

		}
	}

	/**
	 * 扫码填充入库单明细
	 * 
	 * @param scanQRCode
	 */
	private boolean scanFillItemEntry(String scanQRCode) {
		// Looks up serial data for the scanned code within the in-channel and rejects codes that
		// are unknown or whose serial is already in stock. It then builds a key from fifteen
		// dimension values of the serial and compares it with the same fifteen fields of each row
		// in order. On a match, a serial-enabled item gets the serial added unless the row already
		// has it, while any other item is rejected as a duplicate. Without a match a new row is
		// created. Returns true only when a row was added or extended.
		DynamicObject inchannel = getValue("inchannelid");
		// The new row's warehouse is the channel's default return warehouse, unlike the item
		// picker, which uses the delivery default.
		long channelWarehouseId = ReturnOrderBusinessHelper.getDefaultReturnWarehouse(DynamicObjectUtils.getPkValue(inchannel));// 取默认退货仓
		// scanQRCode receives the in-channel id.
		long outchannelid = DynamicObjectUtils.getPkValue(inchannel);
		JSONObject result = scanQRCode(scanQRCode, outchannelid);
		// A null result means scanQRCode refused the input because the code was empty or the
		// channel id was not positive. No message is shown for that case.
		if (result == null) {
			return false;
		}
		JSONArray data = result.getJSONArray("data");
		if (data.isEmpty()) {
			this.getView().showTipNotification(String.format(
					ResManager.loadKDString("序列号【%s】在系统中不存在。", "ChannelInBillEditPlugin_2",
							"occ-ocdma-formplugin", new Object[0]),
					scanQRCode));
			return false;
		}
		// Only the first record in "data" is used.
		JSONObject itemJson = (JSONObject) data.get(0);
		String snstatus = itemJson.getString("snstatus");
		if (StringUtils.equals(snstatus, SnStatusEnum.INSTOCK.getValue())) {
			this.getView().showTipNotification(String.format(
					ResManager.loadKDString("序列号【%s】不能入库，原因：序列号的状态=在库。", "ChannelInBillEditPlugin_3",
							"occ-ocdma-formplugin", new Object[0]),
					scanQRCode));
			return false;
		}

		boolean enableSerial = itemJson.getBoolean("enableserial");
		String serialNo = itemJson.getString("serialno");
		long serialId = itemJson.getLong("serialid");
		long itemid = itemJson.getLong("itemid");

		// The append order must match the row key built below field for field: channelstockid with
		// warehouse_id, channellocationid with locationid_id, retailunit with unitid_id,
		// productdate with producedate and effectivedate with expirydate. Reordering either list
		// stops scans from ever matching an existing row.
		StringBuilder scanBuilder = new StringBuilder();
		scanBuilder.append(itemJson.getLong("itemid"));
		scanBuilder.append(itemJson.getLong("auxptyid"));
		scanBuilder.append(itemJson.getString("lotnum"));
		scanBuilder.append(itemJson.getLong("channelstockid"));
		scanBuilder.append(itemJson.getLong("channellocationid"));
		scanBuilder.append(itemJson.getLong("retailunit"));
		scanBuilder.append(itemJson.getLong("channelstockstatusid"));
		scanBuilder.append(itemJson.getLong("channelstocktypeid"));
		scanBuilder.append(itemJson.getString("keepertype"));
		scanBuilder.append(itemJson.getLong("keeperid"));
		scanBuilder.append(itemJson.getString("ownertype"));
		scanBuilder.append(itemJson.getLong("ownerid"));
		scanBuilder.append(itemJson.getDate("productdate"));
		scanBuilder.append(itemJson.getDate("effectivedate"));
		scanBuilder.append(itemJson.getLong("projectid"));

		String scanKey = scanBuilder.toString();

		DynamicObjectCollection entryColl = getModel().getEntryEntity("billentry");
		// Counts rows in iteration order so that messages show a 1-based row number.
		int rowIndex = 0;
		for (DynamicObject entry : entryColl) {
			StringBuilder sb = new StringBuilder();
			sb.append(entry.getLong("itemid_id"));
			sb.append(entry.getLong("auxptyid_id"));
			sb.append(entry.getString("lotnumber"));
			sb.append(entry.getLong("warehouse_id"));
			sb.append(entry.getLong("locationid_id"));
			sb.append(entry.getLong("unitid_id"));
			sb.append(entry.getLong("stockstatus_id"));
			sb.append(entry.getLong("stocktype_id"));
			sb.append(entry.getString("keepertype"));
			sb.append(entry.getLong("keeperid_id"));
			sb.append(entry.getString("ownertype"));
			sb.append(entry.getLong("ownerid_id"));
			sb.append(entry.getDate("producedate"));
			sb.append(entry.getDate("expirydate"));
			sb.append(entry.getLong("projectid_id"));
			if (StringUtils.equals(scanKey, sb.toString())) {
				// For a serial-enabled item, a serial already present in the row's map is
				// rejected. Otherwise updateSerialNumberFields adds it and raises the row quantity
				// to the new serial count.
				if (enableSerial) {
					JSONObject snJson = JSONObject.parseObject(entry.getString("mulserialnumber"));
					if (snJson != null && snJson.containsKey(serialNo)) {
						this.getView().showTipNotification(String.format(
								ResManager.loadKDString("序列号【%s】在第%d行已存在。", "ChannelInBillEditPlugin_4",
										"occ-ocdma-formplugin", new Object[0]),
								serialNo, (rowIndex + 1)));
						return false;
					}
					updateSerialNumberFields(serialNo, serialId, rowIndex);
					return true;
				} else {
					this.getView().showTipNotification(
							String.format(ResManager.loadKDString("商品在第%d行已存在。", "ChannelInBillEditPlugin_5",
									"occ-ocdma-formplugin", new Object[0]),
									(rowIndex + 1)));
					return false;
				}
			}
			rowIndex++;
		}

		// No matching row was found, so a new row with quantity 1 is created. The owner and keeper
		// are the in-channel, and the scanned serial becomes both the single serial and the only
		// map entry.
		rowIndex = getModel().createNewEntryRow("billentry");

		setValue("itemid", itemid, rowIndex);
		setValue("qty", BigDecimal.ONE, rowIndex);
		setValue("warehouse", channelWarehouseId, rowIndex);
		setValue("ownerid", inchannel, rowIndex);
		setValue("keeperid", inchannel, rowIndex);

		if (enableSerial) {
			JSONObject snJson = new JSONObject();
			snJson.put(serialNo, serialId);
			setValue("serialid", serialId, rowIndex);
			setValue("serialnumber", serialNo, rowIndex);
			setValue("mulserialnumber", snJson, rowIndex);
			viewIndexSerialNumber(rowIndex);

		}
		return true;
	}

	private void updateSerialNumberFields(String serialNo, Object serialId, int rowIndex) {
		// Adds one serial to a row's map; when the parsed value is null, a new map is started. The
		// single serial fields are filled only while they are empty, so the first serial of the
		// row stays there. The quantity becomes the map size: a row with two serials that receives
		// a third gets quantity 3.
		JSONObject snJson = JSONObject.parseObject(String.valueOf((Object) this.getValue("mulserialnumber", rowIndex)));
		if (snJson == null) {
			snJson = new JSONObject();
		}
		Object serialnumber = getValue("serialnumber", rowIndex);
		if (ObjectUtils.isEmpty(serialnumber)) {
			setValue("serialid", serialId, rowIndex);
			setValue("serialnumber", serialNo, rowIndex);
		}
		// A serial number already in the map keeps one key, so the quantity does not grow for it.
		snJson.put(serialNo, serialId);
		setValue("qty", snJson.size(), rowIndex);
		setValue("mulserialnumber", snJson, rowIndex);
		viewIndexSerialNumber(rowIndex);
	}

	/**
	 * 监听操作插件 beforeDoOperation
	 */
	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs e) {
		super.beforeDoOperation(e);
		// Only the instock operation is checked. When checkSn refuses, the operation is cancelled;
		// checkSn may have opened a confirm whose yes answer calls submitBill later.
		String key = ((AbstractOperate) e.getSource()).getOperateKey();
		switch (key) {
		case op_instock:
			if (!checkSn()) {
				e.setCancel(true);
			}
			break;
		default:
			break;
		}

	}

	/**
	 * afterDoOperation
	 */
	@Override
	public void afterDoOperation(AfterDoOperationEventArgs e) {
		super.afterDoOperation(e);
		String key = e.getOperateKey();
		switch (key) {
		case op_save:
			// The page data is persisted by saveBill, which builds its own bill and runs its own
			// save operation after the form operation reports success.
			boolean result = e.getOperationResult().isSuccess();
			if (result) {
				saveBill();
			}
			break;
		case op_instock:
			result = e.getOperationResult().isSuccess();
			// submitBill saves again before it submits and audits.
			if (result) {
				submitBill();
			}
			break;
		default:
			break;
		}
	}

	/**
	 * 关闭回传事件监听
	 */
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
		super.closedCallBack(closedCallBackEvent);
		String key = closedCallBackEvent.getActionId();
		Object returnData = closedCallBackEvent.getReturnData();
		// A null return value means the dialog was closed without a result, so nothing changes.
		if (returnData == null) {
			return;
		}
		switch (key) {
		case btnselectitem: {// 选择商品返回的参数
			// Adds one new row per selected item id, with quantity 1, the channel's default
			// delivery warehouse, that warehouse's default location, and the in-channel as owner
			// and keeper. Items already on the page are not merged with existing rows.
			Object[] selectIds = (Object[]) returnData;
			if (selectIds == null || selectIds.length == 0) {
				return;
			}
			DynamicObject inchannel = getValue("inchannelid");
			long channelWarehouseId = ReturnOrderBusinessHelper.getDefaultWarehouse(DynamicObjectUtils.getPkValue(inchannel), "isdelivery");
			// The location is resolved once for all new rows, because every row gets the same
			// warehouse.
			long channelLocationId = getDefaultLocationId(channelWarehouseId);
			for (Object itemId : selectIds) {
				int rowIndex = getModel().createNewEntryRow("billentry");
				setValue("itemid", itemId, rowIndex);
				setValue("qty", BigDecimal.ONE, rowIndex);
				setValue("warehouse", channelWarehouseId, rowIndex);
				setValue("locationid", channelLocationId, rowIndex);
				setValue("ownerid", inchannel, rowIndex);
				setValue("keeperid", inchannel, rowIndex);
			}
			break;
		}
		case btnselectsn: {// 选择序列号
			// The first map entry with a positive id becomes the row's single serial. When no id
			// is positive, the last entry's values remain. When the map is null, the serial fields
			// become 0 and empty and the quantity is unchanged.
			JSONObject snJson = JSONObject.parseObject(String.valueOf(returnData));
			int rowIndex = this.getCurrentRowIndex("billentry");
			long serialid = 0;
			String serialnumber = "";
			if (snJson != null) {
				Set<Map.Entry<String, Object>> snNumbers = snJson.entrySet();
				for (Map.Entry<String, Object> entry : snNumbers) {
					serialid = Long.parseLong(String.valueOf(entry.getValue()));
					serialnumber = entry.getKey();
					if (serialid > 0) {
						break;
					}
				}
				// The quantity equals the number of serials returned, for example 3 for a map of
				// three entries.
				setValue("qty", snNumbers.size(), rowIndex);// 数量
			}
			setValue("serialid", serialid, rowIndex);
			setValue("serialnumber", serialnumber, rowIndex);
			setValue("mulserialnumber", snJson, rowIndex);
			viewIndexSerialNumber(rowIndex);
			break;
		}
		case btnmore: {// 更多单据体信息
			// Every dimension is overwritten. A key missing from the returned JSON gives null and
			// clears that field.
			JSONObject resultJson = JSONObject.parseObject(String.valueOf(returnData));
			int rowIndex = this.getCurrentRowIndex("billentry");

			setValue("auxptyid", resultJson.get("auxptyid"), rowIndex);
			setValue("warehouse", resultJson.get("warehouse"), rowIndex);
			setValue("locationid", resultJson.get("locationid"), rowIndex);
			setValue("lotnumber", resultJson.get("lotnumber"), rowIndex);
			setValue("lotnumberid", resultJson.get("lotnumberid"), rowIndex);
			setValue("producedate", resultJson.get("producedate"), rowIndex);
			setValue("expirydate", resultJson.get("expirydate"), rowIndex);
			setValue("stocktype", resultJson.get("stocktype"), rowIndex);
			setValue("stockstatus", resultJson.get("stockstatus"), rowIndex);
			setValue("ownertype", resultJson.get("ownertype"), rowIndex);
			setValue("ownerid", resultJson.get("ownerid"), rowIndex);
			setValue("keepertype", resultJson.get("keepertype"), rowIndex);
			setValue("keeperid", resultJson.get("keeperid"), rowIndex);
			setValue("projectid", resultJson.get("projectid"), rowIndex);
			break;
		}
		default:
		}
	}

	/**
	 * confirmCallBack-callBackId
	 */
	@Override
	public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
		super.confirmCallBack(messageBoxClosedEvent);
		String callBackId = messageBoxClosedEvent.getCallBackId();
		// A No answer ends here for every callback id, so only other answers reach the switch.
		if (messageBoxClosedEvent.getResult() == MessageBoxResult.No) {
			return;
		}
		switch (callBackId) {
		case op_scanqrcode: {// 继续扫码
			// Invokes the scan operation again so that the user can scan the next code.
			getView().invokeOperation(op_scanqrcode);
			break;
		}
		case CALLBACK_AUDIT_CHECKSN:
			// The user accepted the serial count mismatch, so the bill goes straight to save,
			// submit and audit.
			submitBill();
			break;
		default:
			break;
		}
	}

	/**
	 * 根据条码查询序列号数据
	 *
	 * @param scanQRCode 条码
	 * @param channelId  渠道ID
	 */
	private JSONObject scanQRCode(String scanQRCode, long channelId) {
		// Returns null for an empty code or a channel id of zero or less. Otherwise it returns the
		// serial data for that single code within the channel.
		if (StringUtils.isNotEmpty(scanQRCode) && channelId > 0) {
			return CSerialHelper.getSerialDataByNumber(Collections.singletonList(scanQRCode), channelId);
		}
		return null;
	}

	/**
	 * 一键提交并入库
	 */
	private void submitBill() {
		// Saving first means the id read below refers to the stored bill and includes the edits
		// made on the page; a refused or failed save stops the submit and audit.
		boolean saved = saveBill();
		// saveBill has already written a newly generated id into "id", so a new bill has a
		// positive id here when its save succeeded.
		long billid = Long.parseLong(String.valueOf((Object) getValue("id")));
		if (saved && billid > 0) {
			Object[] objectIds = { billid };
			OperateOption option = CommonUtils.getOperateOption();
			// For an existing bill saveBill copied the stored status into the page, and a new bill
			// keeps the "A" set by initNewBillHead. Status "A" is submitted and then audited, "B"
			// is only audited, and any other status is left alone.
			String billstatus = String.valueOf((Object) getValue("billstatus"));
			switch (billstatus) {
			case "A": {
				OperationResult result = OperationServiceHelper.executeOperate("submit", "ococic_channelinbill",
						objectIds, option);

				if (!result.isSuccess()) {
					showMessage(result, false);
					break;
				}
				// The page status changes only after each step succeeds. A failed step shows its
				// errors and stops the chain.
				setValue("billstatus", "B");
				result = OperationServiceHelper.executeOperate("audit", "ococic_channelinbill", objectIds,
						option);
				if (!result.isSuccess()) {
					showMessage(result, false);
					break;
				}
				setValue("billstatus", "C");
				break;
			}
			case "B": {
				OperationResult result = OperationServiceHelper.executeOperate("audit", "ococic_channelinbill", objectIds,
						option);
				if (!result.isSuccess()) {
					showMessage(result, false);
					break;
				}
				setValue("billstatus", "C");
				break;
			}
			}
		}
		// The "nextsubmittime" cache entry is reset to "0" on every path, including a failed save.
		this.getPageCache().put("nextsubmittime", "0");
	}

	private boolean checkSn() {
		// Refuses an empty row list and any row without an item. For each row it compares
		// serialqty, truncated to an int, with the number of serials in the row's map. A mismatch
		// matters only when the item is serial-enabled and the in-channel's "snmanager" is "C". In
		// that case a confirm names the row and the method returns false, so the first such row
		// stops the loop. Example: serialqty 3 against two serials opens the confirm, while
		// serialqty 2.5 against two serials passes because intValue gives 2.
		DynamicObject bill = getModel().getDataEntity(true);
		DynamicObjectCollection entryEntity = bill.getDynamicObjectCollection("billentry");
		if (CollectionUtils.isEmpty(entryEntity)) {
			this.getView().showTipNotification(ResManager.loadKDString("商品明细不能为空。", "ChannelInBillEditPlugin_6",
					"occ-ocdma-formplugin", new Object[0]));
			return false;
		}
		DynamicObject channel = bill.getDynamicObject("inchannelid");
		int seq = 0;
		for (DynamicObject entry : entryEntity) {
			seq++;
			DynamicObject item = entry.getDynamicObject("itemid");
			if (item == null) {
				this.getView().showTipNotification(ResManager.loadKDString("商品不能为空。", "ChannelInBillEditPlugin_7",
						"occ-ocdma-formplugin", new Object[0]));
				return false;
			}
			BigDecimal serialqty = entry.getBigDecimal("serialqty");
			JSONObject snJson = JSONObject.parseObject(entry.getString("mulserialnumber"));
			if (snJson == null || serialqty.intValue() != snJson.size()) {
				boolean enableserial = item.getBoolean("enableserial");
				String snmanager = channel.getString("snmanager");// 序列号管理方式
				if (enableserial && snmanager.equals("C")) {
					ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(CALLBACK_AUDIT_CHECKSN, this);
					this.getView()
							.showConfirm(
									String.format(
											ResManager.loadKDString("第%d行商品序列号数量和序列号条数不一致，请确认是否继续？", "ChannelInBillEditPlugin_8",
													"occ-ocdma-formplugin", new Object[0]),
											seq),
									MessageBoxOptions.YesNo, ConfirmTypes.Default, confirmCallBacks);
					return false;
				}
			}
		}

		return true;
	}

	/**
	 * 保存单据
	 */
	private boolean saveBill() {
		// When the page id is 0, a new bill is built with the creator set and status "A".
		// Otherwise the stored bill is loaded and its status copied to the page, which submitBill
		// then reads.
		long billid = Long.parseLong(String.valueOf((Object) getValue("id")));
		DynamicObject bill = null;
		BigDecimal sumqty = BigDecimal.ZERO;
		if (billid == 0) {
			bill = BusinessDataServiceHelper.newDynamicObject("ococic_channelinbill");
			bill.set("creator", UserUtil.getUserInfo());// 创建人
			bill.set("billstatus", "A");
		} else {
			bill = BusinessDataServiceHelper.loadSingle(billid, "ococic_channelinbill");
			setValue("billstatus", bill.getString("billstatus"));
		}
		bill.set("billno", getValue("billno"));// 渠道入库订单号
		bill.set("billtypeid", getValue("billtypeid"));// 单据类型
		bill.set("inway", getValue("inway"));// 入库方式
		bill.set("inchannelid", getValue("inchannelid"));// 入库渠道
		bill.set("org", getValue("org"));// 结算组织
		bill.set("saleorg", getValue("saleorg"));// 销售组织
		bill.set("supplychannelid", getValue("supplychannelid"));// 供货渠道
		bill.set("supplierid", getValue("supplierid"));// 供货组织
		bill.set("intype", getValue("intype"));// 入库类型
		bill.set("instocktime", getValue("instocktime"));// 入库时间
		bill.set("settlecurrencyid", getValue("settlecurrencyid"));

		// 表头手机端扩展字段
		MobExtendHelper.setMobExtToOrmExt(getModel().getDataEntity(), bill, this.getView().getEntityId(),
				"ococic_channelinbill");

		DynamicObjectCollection entryEntity = bill.getDynamicObjectCollection("billentry");
		DynamicObjectCollection mobEntryEntity = getModel().getDataEntity(true)
				.getDynamicObjectCollection("billentry");

		// An empty page row list stops the save before any row reconciliation.
		if (CollectionUtils.isEmpty(mobEntryEntity)) {
			this.getView().showTipNotification(ResManager.loadKDString("商品明细不能为空。", "ChannelInBillEditPlugin_6",
					"occ-ocdma-formplugin", new Object[0]));
			return false;
		}

		// 清理手机页面删除的行
		Set<Long> entryIds = mobEntryEntity.stream()
				.filter(x -> DynamicObjectUtils.getLong(x, KEY_ENTRYID) > 0)
				.map(x -> DynamicObjectUtils.getLong(x, KEY_ENTRYID))
				.collect(Collectors.toSet());
		entryEntity.removeIf(x -> !entryIds.contains(DynamicObjectUtils.getPkValue(x)));

		int seq = 0;
		// Each page row either updates the stored row with the same primary key or appends a new
		// stored row. seq is renumbered from 1 in page order. A row without an item or with
		// quantity 0 stops the save before anything is written.
		for (DynamicObject mobEntry : mobEntryEntity) {
			seq++;
			DynamicObject item = mobEntry.getDynamicObject("itemid");
			if (item == null) {
				this.getView().showTipNotification(ResManager.loadKDString("商品不能为空。", "ChannelInBillEditPlugin_7",
						"occ-ocdma-formplugin", new Object[0]));
				return false;
			}
			BigDecimal serialqty = mobEntry.getBigDecimal("serialqty");
			BigDecimal qty = mobEntry.getBigDecimal("qty");
			// Only a quantity of exactly zero is refused here. reduceQty already keeps the
			// quantity from dropping below zero.
			if (qty.compareTo(BigDecimal.ZERO) == 0) {
				this.getView().showTipNotification(String.format(
						ResManager.loadKDString("第%d行商品数量不能为0。", "ChannelInBillEditPlugin_10",
								"occ-ocdma-formplugin", new Object[0]),
						seq));
				return false;
			}
			// sumqty is the plain sum of the row quantities, for example rows of 2 and 3 give 5
			// for the header "sumqty".
			sumqty = sumqty.add(qty);

			DynamicObject entry = null;
			long entryId=DynamicObjectUtils.getLong(mobEntry, KEY_ENTRYID);
			if (entryId>0) {
				entry = entryEntity.stream().filter(x -> DynamicObjectUtils.getPkValue(x) == entryId)
						.findFirst().orElse(null);
			}
			if (entry==null) {
				entry = entryEntity.addNew();
			}

			entry.set("seq", seq);// 序号
			entry.set("materialid", mobEntry.get("materialid"));// 商品主编号
			entry.set("itemid", item);// 商品编号
			entry.set("unitid", mobEntry.get("unitid"));// 单位
			entry.set("auxptyid", mobEntry.get("auxptyid"));// 辅助属性
			entry.set("assistunitid", mobEntry.get("assistunitid"));// 配送辅助单位
			entry.set("warehouse", mobEntry.get("warehouse"));// 仓库
			entry.set("locationid", mobEntry.get("locationid"));// 货位
			entry.set("qty", qty);// 数量
			entry.set("baseunitid", mobEntry.get("baseunitid"));// 库存单位
			entry.set("baseqty", mobEntry.get("baseqty"));// 商品库存单位数量
			entry.set("serialqty", serialqty);// 商品序列号单位数量
			entry.set("serialunit", mobEntry.get("serialunit"));// 序列号单位
			entry.set("stockstatus", mobEntry.get("stockstatus"));// 库存状态
			entry.set("stocktype", mobEntry.get("stocktype"));// 库存类型
			entry.set("ownerid", mobEntry.get("ownerid"));// 货主
			entry.set("ownertype", mobEntry.get("ownertype"));// 货主类型
			entry.set("keeperid", mobEntry.get("keeperid"));// 保管者
			entry.set("keepertype", mobEntry.get("keepertype"));// 保管者类型
			entry.set("lotnumber", mobEntry.get("lotnumber"));// 批号
			entry.set("lotnumberid", mobEntry.get("lotnumberid"));// 批号id
			entry.set("producedate", mobEntry.get("producedate"));// 生产日期
			entry.set("expirydate", mobEntry.get("expirydate"));// 失效日期
			entry.set("projectid", mobEntry.get("projectid"));// 项目

			// 明细手机端扩展字段
			MobExtendHelper.setMobExtToOrmExt(mobEntry, entry, this.getView().getEntityId(),
					"ococic_channelinbill");

			// 序列号单据体
			boolean enableserial = item.getBoolean("enableserial");
			// Serial sub-rows are synchronized only for serial-enabled items. With serialqty
			// exactly 1, only the sub-row for the single serialnumber field is kept or added,
			// using the serial base data object. With serialqty above 1, the sub-rows follow the
			// JSON map: entries not in the map are removed, missing ones are added, and ids are
			// set from the map values through "serialid_id". A serialqty below 1 leaves the
			// sub-rows as they are.
			if (enableserial) {
				String serialnumber = mobEntry.getString("serialnumber");
				DynamicObjectCollection subentryentity = entry.getDynamicObjectCollection("subentryentity");
				if (serialqty.compareTo(BigDecimal.ONE) == 0) {

					subentryentity.removeIf(x ->!x.getString("serialnumber").equals(serialnumber));
					DynamicObject subEntry=subentryentity.stream().filter(x -> x.getString("serialnumber").equals(serialnumber)).findFirst().orElse(null);
					if (subEntry==null) {
						subEntry=subentryentity.addNew();
					}

					subEntry.set("serialid", mobEntry.get("serialid"));
					subEntry.set("serialnumber", serialnumber);
				} else if (serialqty.compareTo(BigDecimal.ONE) > 0) {
					JSONObject snJson = JSONObject.parseObject(mobEntry.getString("mulserialnumber"));
					if (snJson != null) {
						subentryentity.removeIf(x ->!snJson.containsKey(x.getString("serialnumber")));
						Set<Map.Entry<String, Object>> snNumbers = snJson.entrySet();
						for (Map.Entry<String, Object> snEntry : snNumbers) {
							String snnumber=snEntry.getKey();
							DynamicObject subEntry=subentryentity.stream().filter(x -> x.getString("serialnumber").equals(snnumber)).findFirst().orElse(null);
							if (subEntry==null) {
								subEntry=subentryentity.addNew();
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
		OperationResult result = OperationServiceHelper.executeOperate(op_save, "ococic_channelinbill",
				new DynamicObject[] { bill }, saveOption);
		// A failed save shows its errors, but the method still writes the id and bill number back
		// before returning false.
		if (!result.isSuccess()) {
			showMessage(result, false);
		}

		List<Object> successPkIds = result.getSuccessPkIds();
		// A new bill takes its id from the first successful primary key. For an existing bill,
		// billid keeps the value read at the start.
		if (billid == 0 && successPkIds != null && successPkIds.size() > 0) {
			billid = (long) successPkIds.get(0);
		}
		this.setValue("id", billid);
		String billno = bill.getString("billno");
		// When the page had no bill number, the first number generated by the save result is shown
		// instead.
		if (StringUtils.isEmpty(billno)) {
			Map<Object, String> billnosMap = result.getBillNos();
			if (billnosMap != null && billnosMap.size() > 0) {
				billno = billnosMap.entrySet().stream().findFirst().map(Map.Entry::getValue).orElse(null);
			}
		}
		this.setValue("billno", billno);

		// 如果保存成功，则重置单据状态为edit
		if (result.isSuccess()) {
			// A successful save switches the view to edit status, so later saves load and update
			// the stored bill.
			this.getView().setStatus(OperationStatus.EDIT);
		}
		return result.isSuccess();
	}

	/**
	 * Joins the serial numbers of a row's map with CRLF in the map's iteration order, for example
	 * two serials become "SN1\r\nSN2". A negative row index or a null map gives an empty string.
	 * The result always goes to the one "viewserialnumber" value, without a row index.
	 */
	private void viewIndexSerialNumber(int rowIndex) {
		StringBuilder sb = new StringBuilder();
		if (rowIndex >= 0) {
			JSONObject snJson = JSONObject.parseObject(String.valueOf((Object) this.getValue("mulserialnumber", rowIndex)));
			if (snJson != null) {
				Set<String> snNumbers = snJson.keySet();
				for (String snNumber : snNumbers) {
					if (sb.length() > 0) {// 换行
						sb.append("\r\n");
					}
					sb.append(snNumber);
				}
			}
		}
		this.setValue("viewserialnumber", sb.toString());
	}

	/**
	 * 初始化新单据的头部字段
	 */
	private void initNewBillHead() {
		// The in-channel comes from getChannelId. The sale organization comes from its
		// authorization and is 0 when none exists. The settlement organization comes from the
		// channel's own "saleorg" and the settlement currency from the channel's "currency". The
		// status starts at "A".
		long channelId = getChannelId();
		this.setValue("inchannelid", channelId);// 入库渠道

		long saleOrgId = getChannelAuthorizeSaleOrgId(channelId);

		this.setValue("saleorg", saleOrgId);// 销售组织
		DynamicObject inchannel = getValue("inchannelid");
		this.setValue("org", DynamicObjectUtils.getPkValue(inchannel, "saleorg"));// 结算组织

		this.setValue("settlecurrencyid", DynamicObjectUtils.getPkValue(inchannel, "currency"));// 结算币别
		this.setValue("billstatus", "A");// 表头单据状态

	}

	/*
	 * 针对普通辅助属性控件的点击事件
	 */
	private long getAuxptyId() {
		// Saves the current combination of the auxiliary property flex editor and writes the
		// returned id into the current row's "auxptyid".
		FlexEdit flexEdit = this.getControl("auxptyid");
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
		// 获取传递的channelId，默认登陆用户所属渠道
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

	/**
	 * 数量增加按钮
	 *
	 * @param index 所在行号
	 */
	protected void addQty(int index) {
		// A missing quantity counts as zero, so the first press sets it to 1.
		Object qtyObj = this.getModel().getValue("qty", index);
		BigDecimal qty = qtyObj == null ? BigDecimal.ZERO : (BigDecimal) qtyObj;
		BigDecimal newQty = qty.add(BigDecimal.ONE);
		this.getModel().setValue("qty", newQty, index);
	}

	/**
	 * 数量减少按钮
	 *
	 * @param index 所在行
	 */
	protected void reduceQty(int index) {
		// The quantity never drops below zero: 1 becomes 0 and 0 stays 0. saveBill then refuses
		// any row left at 0.
		Object qtyObj = this.getModel().getValue("qty", index);
		BigDecimal qty = qtyObj == null ? BigDecimal.ZERO : (BigDecimal) qtyObj;
		BigDecimal newQty = qty.subtract(BigDecimal.ONE);
		if (newQty.compareTo(BigDecimal.ZERO) < 0) {
			newQty = BigDecimal.ZERO;
		}
		this.getModel().setValue("qty", newQty, index);
	}

	/**
	 * 产品编码字段 值发生变化
	 *
	 * @param rowIndex
	 */
	private void itemidValueChanged(int rowIndex) {
		// Copies the chosen item's material, order unit as the row unit, base, serial and assist
		// units, and thumbnail into the row. When the item is cleared, all of these become null.
		DynamicObject itemDynObj = getEntryF7Value("billentry", "itemid", rowIndex);
		DynamicObject material = null;
		DynamicObject orderunit = null;
		DynamicObject baseunit = null;
		DynamicObject serialunit = null;
		DynamicObject assistunit = null;
		Object thumbnail = null;// 商品图片
		if (itemDynObj != null) {
			material = itemDynObj.getDynamicObject("material");
			orderunit = itemDynObj.getDynamicObject("orderunit");
			baseunit = itemDynObj.getDynamicObject("baseunit");
			serialunit = itemDynObj.getDynamicObject("serialunit");
			assistunit = itemDynObj.getDynamicObject("assistunit");
			thumbnail = itemDynObj.get("thumbnail");

		}
		setValue("materialid", material, rowIndex);
		setValue("unitid", orderunit, rowIndex);
		setValue("baseunitid", baseunit, rowIndex);
		setValue("serialunit", serialunit, rowIndex);
		setValue("assistunitid", assistunit, rowIndex);
		setValue("thumbnail", thumbnail, rowIndex);// 商品图片
		triggerChangeEvent = true;
	}

	/**
	 * 数量字段 值发生变化
	 *
	 * @param rowIndex 当前行号
	 */
	private void qtyValueChanged(int rowIndex) {
		// Converts the row quantity from the row unit into the base unit and the serial unit
		// through the material's unit conversion. For example, with 12 base units per row unit, a
		// quantity of 2 gives baseqty 24. serialqty is what checkSn and saveBill compare against
		// the serial map.
		DynamicObject rowEntry = this.getRowInfo("billentry", rowIndex);
		long materialId = DynamicObjectUtils.getPkValue(rowEntry, "materialid");
		long unitId = DynamicObjectUtils.getPkValue(rowEntry, "unitid");
		long baseUnitId = DynamicObjectUtils.getPkValue(rowEntry, "baseunitid");
		long serialunitId = DynamicObjectUtils.getPkValue(rowEntry, "serialunit");
		BigDecimal qty = this.getValue("qty", rowIndex);

		// 计算基本数量和序列号数量
		BigDecimal baseQty = UnitConvertHelper.calculateDestQty(qty, materialId, unitId, baseUnitId);
		BigDecimal serialQty = UnitConvertHelper.calculateDestQty(qty, materialId, unitId, serialunitId);
		this.setValue("baseqty", baseQty, rowIndex);
		this.setValue("serialqty", serialQty, rowIndex);
		triggerChangeEvent = true;
	}

	/*
	 * 序列号字段 值发生变化事件
	 */
	private void serialidValueChanged(int rowIndex) {
		// Copies the stock dimensions of the chosen serial into the row. Some fields are renamed
		// on the way: lotid to lotnumberid, effectivedate to expirydate, channelstockid to
		// warehouse, channellocationid to locationid, and the channel stock type and status to
		// stocktype and stockstatus. When the serial is cleared, string fields become empty and
		// object fields null.
		DynamicObject serialDynObj = getEntryF7Value("billentry", "serialid", rowIndex);
		DynamicObject lotid = null;// 批号id
		String lotnum = "";// 批号
		Date productdate = null;// 生产日期
		Date effectivedate = null;// 失效日期
		DynamicObject projectid = null;// 项目id
		String ownertype = "";// 货主类型
		DynamicObject ownerid = null;// 货主
		String keepertype = "";// 保管者类型
		DynamicObject keeperid = null;// 保管者
		DynamicObject auxptyid = null;// 辅助属性
		DynamicObject channelstocktypeid = null;// 渠道库存类型
		DynamicObject channelstockstatusid = null;// 渠道库存状态
		DynamicObject channelstockid = null;// 渠道仓库
		DynamicObject channellocationid = null;// 货位

		if (serialDynObj != null) {
			lotid = serialDynObj.getDynamicObject("lotid");
			lotnum = serialDynObj.getString("lotnum");
			productdate = serialDynObj.getDate("productdate");
			effectivedate = serialDynObj.getDate("effectivedate");
			projectid = serialDynObj.getDynamicObject("projectid");
			ownertype = serialDynObj.getString("ownertype");
			ownerid = serialDynObj.getDynamicObject("ownerid");
			keepertype = serialDynObj.getString("keepertype");
			keeperid = serialDynObj.getDynamicObject("keeperid");
			auxptyid = serialDynObj.getDynamicObject("auxptyid");
			channelstocktypeid = serialDynObj.getDynamicObject("channelstocktypeid");
			channelstockstatusid = serialDynObj.getDynamicObject("channelstockstatusid");
			channelstockid = serialDynObj.getDynamicObject("channelstockid");
			channellocationid = serialDynObj.getDynamicObject("channellocationid");
		}
		setValue("lotnumberid", lotid, rowIndex);
		setValue("lotnumber", lotnum, rowIndex);
		setValue("producedate", productdate, rowIndex);
		setValue("expirydate", effectivedate, rowIndex);
		setValue("projectid", projectid, rowIndex);
		setValue("ownertype", ownertype, rowIndex);
		setValue("ownerid", ownerid, rowIndex);
		setValue("keepertype", keepertype, rowIndex);
		setValue("keeperid", keeperid, rowIndex);
		setValue("auxptyid", auxptyid, rowIndex);
		setValue("stocktype", channelstocktypeid, rowIndex);
		setValue("stockstatus", channelstockstatusid, rowIndex);
		setValue("warehouse", channelstockid, rowIndex);
		setValue("locationid", channellocationid, rowIndex);
		triggerChangeEvent = true;
	}

	/**
	 * 获取商品id
	 */
	private List<Object> getMarketItemIds() {

		// The settlement organization, in-channel and supply channel ids are passed in that order
		// as getItemFilter's saleOrgId, saleChannelId and orderChannelId. At most 99999 item
		// primary keys are returned.
		long orgid = (long) getModel().getValue("org_id");
		long inchannelid = (long) getModel()
				.getValue("inchannelid_id");
		long supplychannelid = (long) getModel()
				.getValue("supplychannelid_id");

		List<QFilter> filters = getItemFilter(orgid, inchannelid, supplychannelid);
		return QueryServiceHelper.queryPrimaryKeys("ocdbd_iteminfo",
				filters.toArray(new QFilter[filters.size()]), null, 99999);
	}

	// 获取商品的合法的控制方案
	private List<QFilter> getItemFilter(long saleOrgId, long saleChannelId, long orderChannelId) {

		// When no control scheme applies, the only filter is id equals 0, which matches only an
		// item with id 0. Otherwise combined goods are excluded. The fallback list is fixed-size
		// and nothing is added to it.
		List<QFilter> filters = ItemNSaleControlUtil.getItemFilterBySaleChannel(saleOrgId, saleChannelId,
				orderChannelId);
		if (filters == null) {
			filters = Arrays.asList(new QFilter("id", "=", 0L).toArray());
		} else {
			filters.add(new QFilter("itemtypeid", "!=", Long.parseLong(GoodsTypeEnum.COMBINEGOODS.getValue())));
		}

		return filters;
	}

	/**
	 * 入库渠道过滤
	 */
	private QFilter getinChannelFilter() {
		// The in-channel lookup is limited to non-internal channels with status "C" that are
		// enabled, carry channel function number "003" and use inventory control mode "A". The
		// authorized-channel filter from CUserHelper is added to these conditions.
		QFilter qFilter = new QFilter("isinnerorg", QFilter.equals, false);
		qFilter.and("status", QFilter.equals, "C");
		qFilter.and("enable", QFilter.equals, true);
		qFilter.and("channelfunctions.fbasedataid.number", QFilter.equals, "003");
		qFilter.and(CUserHelper.getAuthorizedChannelFilter());
		qFilter.and("invcontrolmode", QFilter.equals, "A");
		return qFilter;
	}

	/**
	 * 获取渠道仓库
	 *
	 * @return List
	 */
	private List<Long> getIdsFromOcocicWareHouse() {
		// Returns the ids of enabled, status "C" warehouses owned by the in-channel, or an empty
		// list when no in-channel is set.
		List<Long> ids = new ArrayList<Long>();
		DynamicObject inchannel = getValue("inchannelid");
		long channelId = DynamicObjectUtils.getPkValue(inchannel);
		if (channelId == 0) {
			return new ArrayList<Long>(0);
		}
		QFilter filter = new QFilter("ownerchannelid", QFilter.equals, channelId);
		filter.and("status", QFilter.equals, "C");
		filter.and("enable", QFilter.equals, "1");
		DynamicObject[] result = BusinessDataServiceHelper.load("ococic_warehouse", "id",
				filter.toArray());
		if (result != null && result.length > 0) {
			for (DynamicObject dynamicobject : result) {
				ids.add(dynamicobject.getLong("id"));
			}
		}
		return ids;
	}

	/**
	 * 订单类型和供货渠道过滤
	 */
	private List<Long> getSaleChannelsFromOcdbdChannelAuthorize() {
		// Returns the sale channels of enabled authorizations whose order channel is the
		// in-channel, filtered by the supply relation that the bill type selects through
		// BILLTYPE_ORG. Without a bill type it shows a tip and returns an empty list.
		QFilter filter = new QFilter("enable", QFilter.equals, Checked.YES.toString());
		filter.and("orderchannel", QFilter.equals, getInChannelId());

		long billTypeId = (long) getModel().getValue("billtypeid_id");
		if (billTypeId == 0) {
			this.getView().showTipNotification(ResManager.loadKDString("请先选择单据类型。", "ChannelInBillEditPlugin_11",
					"occ-ocdma-formplugin", new Object[0]));
			return new ArrayList<>(0);
		}
		if (BILLTYPE_ORG.contains(billTypeId)) {
			filter.and(new QFilter("supplyrelation", QFilter.equals, ChannelSupplyRelation.SUPPLY_ORG.getValue()));
		} else {
			filter.and(new QFilter("supplyrelation", QFilter.equals, ChannelSupplyRelation.SUPPLY_CHANNEL.getValue()));
		}

		List<Long> ids = new ArrayList<Long>();
		DynamicObject[] result = BusinessDataServiceHelper.load("ocdbd_channel_authorize", "salechannel",
				new QFilter[] { filter });
		if (result != null && result.length > 0) {
			for (DynamicObject dynamicobject : result) {
				ids.add(dynamicobject.getLong("salechannel.id"));
			}
		}
		return ids;
	}

	/**
	 * 根据入库渠道获取授权的销售组织
	 */
	private List<Long> getSaleOrgsFromOcdbdChannelAuthorize() {
		// Throws a business exception when no in-channel is set. beforeF7Select checks for an
		// in-channel before calling, so the lookup normally never reaches the throw.
		List<Long> ids = new ArrayList<Long>();
		long channelId = getInChannelId();
		if (channelId <= 0) {
			throw new KDBizException(
					ResManager.loadKDString("入库渠道不能为空。", "ChannelInBillEditPlugin_12",
							"occ-ocdma-formplugin", new Object[0]));
		}
		QFilter customerFilter = new QFilter("orderchannel", QFilter.equals, channelId);
		DynamicObject[] result = BusinessDataServiceHelper.load("ocdbd_channel_authorize", "saleorg",
				new QFilter[] { customerFilter });
		if (result != null && result.length > 0) {
			for (DynamicObject dynamicobject : result) {
				ids.add(dynamicobject.getLong("saleorg.id"));
			}
		}
		return ids;
	}

	/**
	 * 根据单据类型参数带出入库方式
	 */
	protected void inStockWay() {
		// Reads the "ococic_inbill_parm" parameter of the current bill type. When one exists,
		// inway takes its "indirection" value; otherwise inway keeps its current value.
		long billTypeId = this.getModel().getDataEntity().getLong("billtypeid.id");
		DynamicObject billTypeParameter = (DynamicObject) SystemParamServiceHelper.getBillTypeParameter("ococic_channelinbill",
				"ococic_inbill_parm", billTypeId);
		if (billTypeParameter != null) {
			String indirection = billTypeParameter.getString("indirection");
			this.getModel().setValue("inway", indirection);
		}
	}

	private DynamicObject getInChannelObject() {
		return (DynamicObject) this.getModel().getValue("inchannelid");
	}

	private long getInChannelId() {
		// Returns 0 when no in-channel is selected.
		Object obj = this.getF7PKValue("inchannelid");
		return obj == null ? 0L : (long) obj;
	}

	private long getDefaultLocationId(long channelWarehouseId) {
		// Returns 0 when no warehouse is given or the warehouse does not use locations. Otherwise
		// it returns the id of an enabled default location of that warehouse.
		if (channelWarehouseId <= 0) {
			return 0;
		}
		long channelLocationId = 0;
		QFilter qFilter = new QFilter("id", QFilter.equals, channelWarehouseId);
		DynamicObject warehouse = QueryServiceHelper.queryOne("ococic_warehouse", "enablelocation",
				qFilter.toArray());
		boolean enableLocation = DynamicObjectUtils.getBoolean(warehouse, "enablelocation");

		if (enableLocation) {
			QFilter filter = new QFilter("warehouseid", QFilter.equals, channelWarehouseId);
			filter.and("isdefault", QFilter.equals, Boolean.TRUE);
			filter.and("enable", QFilter.equals, "1");
			DynamicObject location = QueryServiceHelper.queryOne("ococic_location", "id", filter.toArray());
			channelLocationId = DynamicObjectUtils.getLong(location, "id");
		}
		return channelLocationId;

	}

	private void showMessage(OperationResult result, boolean isSubmit) {
		// Shows nothing on success. Operation error infos, when present, are shown joined by
		// commas. Otherwise validation errors are grouped by level, and only the most severe
		// non-empty group is shown: fatal, then error. Warnings become an OK/Cancel confirm only
		// when isSubmit is true, and every call in this class passes false, so a result with only
		// warnings shows nothing.
		if (result.isSuccess()) {
			return;
		}
		List<OperateErrorInfo> allError = result.getAllErrorInfo();
		if (!allError.isEmpty()) {
			List<String> allErrorMessageList = new ArrayList<>(1);
			for (OperateErrorInfo error : allError) {
				allErrorMessageList.add(error.getMessage());
			}

			this.getView().showErrorNotification(String.join(",", allErrorMessageList));
			return;
		}
		List<ValidateResult> validResultList = result.getValidateResult().getValidateErrors();
		List<String> fatalErrorMessageList = new ArrayList<>(1);
		List<String> errorMessageList = new ArrayList<>(1);
		List<String> warningMessageList = new ArrayList<>(1);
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
				default:
					break;
				}
			}
		}

		if (!fatalErrorMessageList.isEmpty()) {
			this.getView().showErrorNotification(String.join(",", fatalErrorMessageList));
		} else if (!errorMessageList.isEmpty()) {
			this.getView().showErrorNotification(String.join(",", errorMessageList));
		} else if (!warningMessageList.isEmpty() && isSubmit) {
			ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("submitConfirmCallBack", this);
			// The warning confirm combines the result message and the joined warnings, for example
			// "msg - w1,w2".
			String message = MessageFormat.format("{0} - {1}", result.getMessage(),
					String.join(",", warningMessageList));
			this.getView().showConfirm(message, MessageBoxOptions.OKCancel, ConfirmTypes.Save, confirmCallBacks);
		}
	}
}
