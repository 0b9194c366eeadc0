/*
 * Turns the string returned by the tree-table selection page into a fastjson array, wrapping any
 * failure in a business exception.
 */
package kd.scmc.upm.common.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.events.ClosedCallBackEvent;

/**
 * 树表选择页面辅助类
 *
 */
public class ColsTreeUtil {
    /**
     * 解析树表返回参数
     *
     * @param evt
     * @return result
     */
    public static JSONArray parseReturnData(ClosedCallBackEvent evt) {
        Object data = evt.getReturnData();
        // evt.getReturnData()的类型返回String
        try {
            // A non-String return value fails the cast, and text that is not a JSON array fails
            // the parse. Both are caught below, so callers still check the result for null or
            // empty.
            return JSON.parseArray((String)data);
        } catch (Exception e) {
            // The message carries the parser error first and the raw returned data second.
            throw new KDBizException(String.format(getMsgReturnDataFail(), e.getMessage(), data));
        }
    }

    /**
     * Loads the localized message template with two positional arguments.
     */
    private static String getMsgReturnDataFail() {
        // 返回的数据解析失败：%1$s 参数：%2$s。
        return ResManager.loadKDString("返回的数据解析失败：%1$s 参数：%2$s。", "ColsTreeUtil_0", "scmc-upm-form");
    }
    
}
