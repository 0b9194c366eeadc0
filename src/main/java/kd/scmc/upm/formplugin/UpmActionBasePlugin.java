/*
 * Guards the rows of an entry grid. After binding, rows flagged as preset have their business
 * operation/service cell locked, and deleting any selection that contains a preset row is refused
 * with a tip. The lookup for that cell is narrowed to service-type records once another row
 * already holds a push or business-operation record. A workbench checkbox controls whether a panel
 * is visible, and toggling it wipes the grid down to one blank row.
 */
package kd.scmc.upm.formplugin;

import java.util.Arrays;
import java.util.EventObject;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.scmc.upm.common.util.FormUtil;

/**
 * 预置数据不能删除
 */
public class UpmActionBasePlugin extends AbstractBasePlugIn implements BeforeF7SelectListener {

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// Registering the lookup listener here is what makes opening the bizopservice lookup reach
		// beforeF7Select below.
		FormUtil.addF7Listener(this, "bizopservice");
	}

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		IDataModel model = this.getModel();
		IFormView view = this.getView();
		int rows = model.getEntryRowCount("entryentity");
		for (int i = 0; i < rows; i++) {
			// Each row must carry a non-null preset flag, since the negation on the next line
			// unboxes it.
			Boolean isPreset = (Boolean) model.getValue("eispreset", i);
			view.setEnable(!isPreset, i, "bizopservice");
		}
		// The workbench flag is applied on load as well as on change, so the panel's visibility
		// matches saved data.
		this.setVisibleEntry((Boolean) model.getValue("isworkbenche"));
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		String key = e.getProperty().getName();
		Object newValue = e.getChangeSet()[0].getNewValue();
		switch (key) {
		case "isworkbenche":
			setVisibleEntry((Boolean) newValue);
			// Toggling the checkbox either way discards every row, then adds one empty row so the
			// grid is not left empty.
			this.clearEntry();
			break;
		default:
			break;
		}
	}
	
	private void clearEntry() {
		this.getModel().deleteEntryData("entryentity");
		this.getModel().createNewEntryRow("entryentity");
	}

	private void setVisibleEntry(Boolean isWorkBenche) {
		this.getView().setVisible(isWorkBenche, "advconap");
	}

	@Override
	public void beforeDeleteRow(BeforeDeleteRowEventArgs e) {
		super.beforeDeleteRow(e);
		// If any selected row is preset, the whole delete is cancelled with a tip.
		boolean eIspreset = Arrays.stream(e.getRowIndexs()).anyMatch(row -> (boolean) this.getModel().getValue("eispreset", row));
		if (eIspreset) {
			this.getView().showTipNotification("系统预设数据不允许删除。");
			e.setCancel(true);
		}
	}

	@Override
	public void beforeF7Select(BeforeF7SelectEvent e) {
		String fieldKey = e.getProperty().getName();
		switch (fieldKey) {
		case "bizopservice":
			beforeBizOpSelect(e);
			break;
		default:
			break;
		}
	}

	/**
	 * 过滤业务操作/服务
	 * @param e
	 */
	private void beforeBizOpSelect(BeforeF7SelectEvent e) {
		int row = e.getRow();
		IDataModel model = this.getModel();
		int rows = model.getEntryRowCount("entryentity");
		boolean isSelect = false;
		// Every row except the one being edited is scanned, so the cell's own current value never
		// counts. For example, if row 0 holds a BIZOP record and row 1 is being edited, isSelect
		// becomes true.
		for (int i = 0; i < rows; i++) {
			if (i != row) {
				DynamicObject bizOp = (DynamicObject) model.getValue("bizopservice", i);
				if (bizOp != null) {
					String actionType = bizOp.getString("actiontype");
					if("PUSH".equals(actionType) || "BIZOP".equals(actionType)) {
						isSelect = true;
						break;
					}
				}
			}
		}
		// 已选过业务操作，后面只能选服务
		if (isSelect) {
			// The filter is appended to the list already on the lookup's parameters, so SERVICE
			// applies on top of any filters set elsewhere.
			ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
			showParameter.getListFilterParameter().getQFilters().add(new QFilter("actiontype", "=", "SERVICE"));
		}
	}
}
