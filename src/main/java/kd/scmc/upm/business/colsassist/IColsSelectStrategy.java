package kd.scmc.upm.business.colsassist;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityType;

/**
 * 字段选择树的过滤策略：决定哪些实体（单据体）节点与字段节点出现在树上
 */
public interface IColsSelectStrategy {

	/**
	 * An entry shows as a node, with its fields and entries below it, when this accepts it. The
	 * main entity is the root and always shows.
	 */
	boolean acceptEntity(EntityType entity);

	/**
	 * @param id the field's node id: its key on the header, "entry.key" in an entry
	 */
	boolean acceptField(IDataEntityProperty field, String id);
}
