/*
 * Base class for the selection strategies: it accepts every entity and field, so a subclass
 * overrides only the check it narrows.
 */
package kd.scmc.upm.business.colsassist;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityType;

/**
 * 策略基类：默认所有实体与字段均可选
 */
public abstract class DefaultSelectStrategy implements IColsSelectStrategy {

	@Override
	public boolean acceptEntity(EntityType entity) {
		return true;
	}

	@Override
	public boolean acceptField(IDataEntityProperty field, String id) {
		return true;
	}
}
