/*
 * Static helpers for action-form plugins. They turn field values into plain values, read a
 * MasterActionFormCfg from a form's custom parameters, and convert a stored default-value string
 * into the type a property expects.
 */
package kd.scmc.upm.common.util;

import com.alibaba.fastjson.JSONObject;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.form.IFormView;
import kd.scmc.upm.business.actionform.MasterActionFormCfg;
import kd.scmc.upm.common.consts.UpmActionFormTplConst;

/**
 * 动态表单插件的辅助类
 *
 */
public class ActionFormUtil {

    /**
     * 取参数值
     * 
     * @param value
     *            参数值:该值可能是DynamicObject或OrmLocaleValue类型
     */
    public static Object getValue(Object value) {
        // A data entity is reduced to its primary key value.
        if (value instanceof DynamicObject) {
            return ((DynamicObject)value).getPkValue();
        } else if (value instanceof OrmLocaleValue) {
            // A multi-language value is reduced to its default-language item.
            return ((OrmLocaleValue)value).getDefaultItem();
        }
        // Any other value, including null, is returned unchanged.
        return value;
    }

    /**
     * Returns null when the form was opened without custom parameters.
     */
    public static MasterActionFormCfg getActionFormCfg(IFormView formView) {
        JSONObject paramMap = (JSONObject)formView.getFormShowParameter().getCustomParams();
        if (null == paramMap) {
            return null;
        }
        // The value stored under CFG_INSTANCE is deserialized by fastjson into a
        // MasterActionFormCfg.
        return paramMap.getObject(UpmActionFormTplConst.CFG_INSTANCE, MasterActionFormCfg.class);
    }

    /**
     * 处理默认值
     *
     * @param property
     * @param defaultVal
     * @return object
     */
    public static Object dealWithDefaultVal(IDataEntityProperty property, String defaultVal) {
        // Null or empty input gives null whatever the property type.
        if (StringUtils.isEmpty(defaultVal)) {
            return null;
        }
        // 基础资料
        if (property instanceof BasedataProp) {
            // A base-data default is stored as its id, so "123" becomes 123L; non-numeric text
            // throws NumberFormatException.
            return Long.parseLong(defaultVal);
            // 日期时间
        } else if (property instanceof DateTimeProp) {
            // A date-time default is epoch milliseconds, so "0" gives the 1970-01-01 UTC instant.
            return new Date(Long.parseLong(defaultVal));
            // 多选基础资料
        } else if (property instanceof MulBasedataProp) {
            // A multi-select default is a JSON array of ids, so "[1,2]" becomes an Object array
            // holding 1L and 2L.
            return SerializationUtils.fromJsonStringToList(defaultVal, Long.class).toArray();
        } else {
            // Other property types keep the raw string.
            return defaultVal;
        }
    }



}
