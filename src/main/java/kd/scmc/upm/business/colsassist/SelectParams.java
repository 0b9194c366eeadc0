/*
 * Carries the JSON field tree to the column-selection page and turns it into that page's parameter
 * map under the key p_jsontree.
 */
package kd.scmc.upm.business.colsassist;

import java.util.HashMap;
import java.util.Map;

/**
 * 字段选择树页面（mscommon_colstree_select）的参数
 */
public class SelectParams {

	private String jsonTree;

	public void setJsonTree(String jsonTree) {
		this.jsonTree = jsonTree;
	}

	public Map<String, Object> toMap() {
		Map<String, Object> params = new HashMap<>(1);
		params.put("p_jsontree", jsonTree);
		return params;
	}
}
