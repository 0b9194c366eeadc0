/*
 * Refuses every field, so the tree shows only the main entity and its entry nodes, all of which
 * the base class accepts.
 */
package kd.scmc.upm.business.colsassist;

import kd.bos.dataentity.metadata.IDataEntityProperty;

/**
 * 单据体选择：只显示实体（单据体）节点，不显示字段
 */
public class EntryStrategy extends DefaultSelectStrategy {

	@Override
	public boolean acceptField(IDataEntityProperty field, String id) {
		return false;
	}
}
