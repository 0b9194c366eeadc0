package kd.scmc.upm.business.colsassist;

import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;

/**
 * 单据体节点策略：只显示指定单据体的字段；withHead 为 true 时单据头字段也显示
 */
public class EntryNodeStrategy extends DefaultSelectStrategy {

	private final List<String> entries;

	private final boolean withHead;

	public EntryNodeStrategy(List<String> entries, Boolean withHead) {
		this.entries = entries;
		// A null withHead counts as false.
		this.withHead = Boolean.TRUE.equals(withHead);
	}

	@Override
	public boolean acceptEntity(EntityType entity) {
		// An entry is matched by its own name, so a nested entry shows only when it and every
		// entry above it are listed, because buildNode never descends into a refused entry.
		return entries.contains(entity.getName());
	}

	@Override
	public boolean acceptField(IDataEntityProperty field, String id) {
		// Header fields are those whose parent is the main entity; fields inside an accepted entry
		// always pass.
		return withHead || !(field.getParent() instanceof MainEntityType);
	}
}
