/*
 * Builds the field tree for one entity from cached metadata and serializes it to JSON for the
 * column-selection page. buildNode walks the entity's properties recursively: each entry property
 * becomes a child entity node when the strategy accepts that entry, and each other property
 * becomes a leaf when the strategy accepts the field. The root entity itself is never passed to
 * the strategy.
 */
package kd.scmc.upm.business.colsassist;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.tree.TreeNode;

/**
 * 构建实体字段树：实体节点以实体（单据体）标识为 id，单据头字段以字段标识为 id，单据体字段以 "单据体.字段" 为
 * id，text 为显示名称；显示哪些节点由策略决定
 */
public class MetaHelper {

	private final IColsSelectStrategy strategy;

	private final String entityNumber;

	public MetaHelper(IColsSelectStrategy strategy, String entityNumber) {
		this.strategy = strategy;
		this.entityNumber = entityNumber;
	}

	public String buildTree2JSON() {
		EntityType entityType = EntityMetadataCache.getDataEntityType(entityNumber);
		return SerializationUtils.toJsonString(buildNode(null, entityType, ""));
	}

	private TreeNode buildNode(String parentId, EntityType entityType, String path) {
		TreeNode node = new TreeNode(parentId, entityType.getName(), entityType.getDisplayName().getLocaleValue());
		node.setIsOpened(true);
		for (IDataEntityProperty prop : entityType.getProperties()) {
			// The recursion passes the entry's id plus a dot as the path: field qty in entry
			// billentry gets id "billentry.qty", while a header field keeps its bare name.
			String id = path + prop.getName();
			if (prop instanceof EntryProp) {
				EntityType entry = ((EntryProp) prop).getItemType();
				if (strategy.acceptEntity(entry)) {
					node.addChild(buildNode(node.getId(), entry, id + "."));
				}
			} else if (!"id".equals(prop.getName()) && !"seq".equals(prop.getName()) && strategy.acceptField(prop, id)) {
				// The primary key and the row number are kept by the platform, not fields to map.
				node.addChild(new TreeNode(node.getId(), id, prop.getDisplayName().getLocaleValue()));
			}
		}
		return node;
	}
}
