/*
 * Turns an action form configuration record into a serializable object that holds, for each
 * configured field, its entity, visibility, editability, required flag and default value.
 * createInstance reads the header's mapping configuration and balance field key. It then copies
 * each showentry row into an ActionFormField, kept both in an ordered list and in a map from field
 * key to entity type. The setters for the id, list and map return the instance so calls can be
 * chained.
 */
package kd.scmc.upm.business.actionform;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

import org.apache.commons.lang3.ObjectUtils;

public class MasterActionFormCfg implements Serializable {

  /**
   * Set only when the configuration has at least one showentry row. Otherwise it stays null, as do
   * the list and map below.
   */
  private Long masterActionId;
  private List<ActionFormField> actionFormFieldList;
  // 字段 key : field key // value : 实体标识
  private Map<String, String> fieldMap;
  // 配置单据转换对应关系时的配置
  private long mappingCfg;
  // 余额异常控制传递字段
  private String balFieldKey;

  private MasterActionFormCfg() {

  }

  /**
   * Returns null for a null record. Example: rows (head, qty) and (entry, price) give a list of
   * two fields in row order and the map {qty: head, price: entry}.
   */
  public static MasterActionFormCfg createInstance(DynamicObject cfgDym) {
    if (cfgDym == null) {
      return null;
    }
    MasterActionFormCfg masterActionFormCfg = new MasterActionFormCfg();
    DynamicObjectCollection entryRows = cfgDym.getDynamicObjectCollection("showentry");
    DynamicObject mappingCfgDym = cfgDym.getDynamicObject("mappingcfg");
    if(null != mappingCfgDym){
      masterActionFormCfg.setMappingCfg(mappingCfgDym.getLong("id"));
    }
    masterActionFormCfg.setBalFieldKey(cfgDym.getString("balfieldkey"));
    if (ObjectUtils.isNotEmpty(entryRows)) {
      int size = entryRows.size();
      masterActionFormCfg.setMasterActionId((Long) cfgDym.getDynamicObject("masteraction").getPkValue());
      List<ActionFormField> actionFormFieldList = new ArrayList<ActionFormField>(size);
      masterActionFormCfg.setActionFormFieldList(actionFormFieldList);
      Map<String, String> fieldMap = new HashMap<String, String>(size);
      masterActionFormCfg.setFieldMap(fieldMap);
      for (DynamicObject entryRow : entryRows) {
        ActionFormField actionFormField = new ActionFormField();
        // 设置实体类型
        String entityType = entryRow.getDynamicObject("entitytype").getString("number");
        actionFormField.setEntityType(entityType);
        // 设置字段标识
        String fieldKey = entryRow.getString("fieldkey");
        actionFormField.setFieldKey(fieldKey);
        // 设置 是否显示
        actionFormField.setShow(entryRow.getBoolean("isshow"));
        // 设置 是否可编辑
        actionFormField.setEdit(entryRow.getBoolean("isedit"));
        // 设置是否必填
        actionFormField.setMustInput(entryRow.getBoolean("ismustinput"));
        // 设置初始值
        actionFormField.setDefaultVal(entryRow.getString("defaultval"));

        actionFormFieldList.add(actionFormField);
        // A repeated field key keeps both rows in the list, but the map holds only the entity type
        // of the later row.
        fieldMap.put(fieldKey, entityType);
      }
    }

    return masterActionFormCfg;
  }

  public Long getMasterActionId() {
    return masterActionId;
  }

  public MasterActionFormCfg setMasterActionId(Long masterActionId) {
    this.masterActionId = masterActionId;
    return this;
  }

  public List<ActionFormField> getActionFormFieldList() {
    return actionFormFieldList;
  }

  public MasterActionFormCfg setActionFormFieldList(List<ActionFormField> actionFormFieldList) {
    this.actionFormFieldList = actionFormFieldList;
    return this;
  }

  public Map<String, String> getFieldMap() {
    return fieldMap;
  }

  public MasterActionFormCfg setFieldMap(Map<String, String> fieldMap) {
    this.fieldMap = fieldMap;
    return this;
  }

  public long getMappingCfg() {
    return mappingCfg;
  }

  public void setMappingCfg(long mappingCfg) {
    this.mappingCfg = mappingCfg;
  }

  public String getBalFieldKey() {
    return balFieldKey;
  }

  public void setBalFieldKey(String balFieldKey) {
    this.balFieldKey = balFieldKey;
  }

  /**
   * One configured field. The defaults of shown, editable and not required apply only to instances
   * not filled by createInstance, which copies every flag from its row.
   */
  public static class ActionFormField implements Serializable {
    // 属于哪个实体 例如是 表头实体 还是 分录实体
    private String entityType;
    // 字段名称
    private String fieldKey;
    // 是否显示 默认打开
    private Boolean isShow = true;
    // 是否可编辑 默认可编辑
    private Boolean isEdit = true;
    // 是否必填 默认不打开
    private Boolean isMustInput = false;
    // 默认值
    private String defaultVal;

    public ActionFormField() {
    }

    public String getEntityType() {
      return entityType;
    }

    public ActionFormField setEntityType(String entityType) {
      this.entityType = entityType;
      return this;
    }

    public String getFieldKey() {
      return fieldKey;
    }

    public ActionFormField setFieldKey(String fieldKey) {
      this.fieldKey = fieldKey;
      return this;
    }

    public Boolean getShow() {
      return isShow;
    }

    public ActionFormField setShow(Boolean show) {
      isShow = show;
      return this;
    }

    public Boolean getEdit() {
      return isEdit;
    }

    public ActionFormField setEdit(Boolean edit) {
      isEdit = edit;
      return this;
    }

    public Boolean getMustInput() {
      return isMustInput;
    }

    public ActionFormField setMustInput(Boolean mustInput) {
      isMustInput = mustInput;
      return this;
    }

    public String getDefaultVal() {
      return defaultVal;
    }

    public ActionFormField setDefaultVal(String defaultVal) {
      this.defaultVal = defaultVal;
      return this;
    }
  }
}
