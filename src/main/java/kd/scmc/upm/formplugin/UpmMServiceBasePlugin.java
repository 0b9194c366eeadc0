/*
 * Opens as a dialog that lists either the microservices a business app's service factory exposes
 * or the methods of one chosen service, and hands the user's pick back to the caller.
 * afterBindData reads the "params" custom parameter, resolves the factory's serviceMap by
 * reflection, then fills the "entryentity" grid in one batch. When "serviceName" is given, rows
 * hold that service's method names and the name column is hidden; otherwise rows hold the service
 * names and the method column is hidden. Clicking the OK button packs the first selected row's two
 * values into JSON, returns it to the parent form and closes.
 */
package kd.scmc.upm.formplugin;

import com.alibaba.fastjson.JSONObject;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.EventObject;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.orm.util.ReflectionUtils;

/**
 * 选择微服务时，用于字段数据的初始化。
 *
 */
public class UpmMServiceBasePlugin extends AbstractBasePlugIn{

	
	/**
	 * Key of the confirm button; registerListener registers it and click matches on it.
	 */
	private static final String BTNOK = "btnok";

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		this.addClickListeners(new String[]{BTNOK});
	}

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		
		// Keys read from this object: bizCloud, bizApp and the optional serviceName.
		JSONObject jsonObject = (JSONObject)this.getView().getFormShowParameter().getCustomParam("params");

		
		Map<String, String> serviceMap = getServiceMap(jsonObject);
		
		// getServiceMap has already shown a tip when it fails, so the grid is simply left empty.
		if(serviceMap == null) {return;}
		
		String serviceName = (String) jsonObject.get("serviceName");
		
		// Values are gathered into this setter and written to the grid by the single batch row
		// creation further down.
		TableValueSetter valueSetter =  new TableValueSetter(new String[] {});
		
		if(StringUtils.isNotBlank(serviceName)) {
			//有微服务接口，则服务名称不可见
			this.getView().setVisible(false, "servicename");	
			
			// The map value is used as a fully qualified class name to load.
			Method[] methods = getServiceMethods(serviceMap.get(serviceName));

			// null means the class could not be loaded; getServiceMethods has already shown a tip.
			if(methods == null) {return;}
			
			//加载服务方法到单据体
			Set<String> methodNames = new HashSet<>(methods.length);
			//去重
			for (Method method : methods) {
				String methodName = method.getName();
				if(!methodNames.contains(methodName)) {
					  valueSetter.addField("servicemethod",new Object[]{method.getName()});
					 
				}
				methodNames.add(methodName);
			}
		
		}else {
			//服务方法不可见
			this.getView().setVisible(false, "servicemethod");
			//加载服务名称到微服务列表
			for(String service : serviceMap.keySet()) {
				valueSetter.addField("servicename",new Object[]{service});
			}
			
		}
		
		// The cast is needed because batch row creation from a TableValueSetter is called on
		// AbstractFormDataModel.
		AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
		  //根据值批量新建行
	    model.batchCreateNewEntryRow("entryentity",valueSetter);
	    
	    // Pushes the rows created in the model to the client so they appear in the grid.
	    this.getView().updateView("entryentity");
		
	}

    /**
     * Returns the methods declared by the named class itself, not inherited ones; on any exception
     * while loading it shows a tip and returns null.
     */
    private Method[] getServiceMethods(String serviceClazz) {
        Method[] methods = null;
        try {
            Class<?> clz = Class.forName(serviceClazz);
            methods = clz.getDeclaredMethods();
        }
        catch (Exception e) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("获取服务方法失败。", "UpmMServiceBasePlugin_0", "scmc-upm-form", new Object[0]));
        }
        return methods;
    }

	private Map<String, String> getServiceMap(JSONObject jsonObject) {
		
		String bizCloud = jsonObject.getString("bizCloud");
		String bizApp = jsonObject.getString("bizApp");
		
		// The class name comes from the lower-cased codes, e.g. bizCloud "SCMC" and bizApp "UPM"
		// give kd.scmc.upm.servicehelper.ServiceFactory.
		String serviceFactory = String.format("kd.%s.%s.servicehelper.ServiceFactory",bizCloud.toLowerCase(),bizApp.toLowerCase());
		
		try {
			Class<?> factory = TypesContainer.getOrRegister(serviceFactory);
			Field field = factory.getDeclaredField("serviceMap");
			
	        if(field == null) {
	        	 this.getView().showTipNotification(
	               		 ResManager.loadKDString("不存在微服务。", "UpmMServiceBasePlugin_1", "scmc-upm-form", new Object[0]));
	             return null;
	        }
	        
	        ReflectionUtils.makeAccessible(field);
			
			// The field is read from a freshly created instance, so the factory needs a
			// no-argument constructor.
			return (Map)field.get(factory.newInstance());
			
		}catch(Exception ex) {
			// Any failure in the lookup (class, field or instance creation) ends here with a tip
			// naming the app code.
			String tips = String.format(ResManager.loadKDString("未找到应用编码为%s的服务工厂类。", "UpmMServiceBasePlugin_2", "scmc-upm-form", new Object[0]),bizApp);
			this.getView().showTipNotification(tips);
			return null;
		}
	}
	
	

	@Override
	public void click(EventObject e) {
		super.click(e);
		Control control = (Control)e.getSource();
		final String key = control.getKey();
        switch (key) {
            case BTNOK:
                handleBtnokEvent();
                break;
        }
	}

	private void handleBtnokEvent() {
		
		JSONObject result = getSelectedRowsInfo();
		
        // With no selection the dialog closes without returning data to the parent.
        if (result.isEmpty()) {
            this.getView().close();
            return;
        }

        this.getView().returnDataToParent(result.toJSONString());
        this.getView().close();
	}

	/**
	 * Only the first selected row is read; further selected rows are ignored. In method mode only
	 * servicemethod was filled, in name mode only servicename.
	 */
	private JSONObject getSelectedRowsInfo() {
		JSONObject result = new JSONObject();
		EntryGrid grid = this.getView().getControl("entryentity");
		IDataModel model = this.getModel();
		  
		int[] selectedRows = grid.getSelectRows();
		
		  if (selectedRows.length==0) {
            return result;
        }
		  
		result.put("serviceName",model.getValue("servicename",selectedRows[0]));
		result.put("serviceMethod",model.getValue("servicemethod",selectedRows[0]));
		
		return result;
	}
	
	

}
