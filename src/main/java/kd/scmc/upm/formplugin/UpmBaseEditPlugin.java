/*
 * Locks the panel flexpanelap and the save button once data is bound, so a record whose ispreset
 * flag is true stays read-only.
 */
package kd.scmc.upm.formplugin;

import java.util.EventObject;

import kd.bos.base.AbstractBasePlugIn;

/**
 * 说明：初始化值 不可编辑 公用插件
 */
public class UpmBaseEditPlugin extends AbstractBasePlugIn
{
    @Override
    public void afterBindData(EventObject e)
    {
        super.afterBindData(e);
        // 设置是否可编辑 是否预置
        Boolean isPreset = (Boolean)this.getModel().getValue("ispreset");
        this.getView().setEnable(!isPreset, new String[]{"flexpanelap"});
        this.getView().setEnable(!isPreset, new String[]{"btnsave"});
    }
}
