package kd.scmc.upm.business.colsassist;

import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityType;

/**
 * 按标识过滤：exclude 为 true 时隐藏列出的实体与字段，为 false 时字段只显示列出的
 */
public class FilterStrategy extends DefaultSelectStrategy {

	private final List<String> keys;

	private final boolean exclude;

	public FilterStrategy(List<String> keys, Boolean exclude) {
		this.keys = keys;
		this.exclude = Boolean.TRUE.equals(exclude);
	}

	@Override
	public boolean acceptEntity(EntityType entity) {
		// Hiding an entry hides its fields too; a list of fields to show keeps every entry.
		return !exclude || !keys.contains(entity.getName());
	}

	@Override
	public boolean acceptField(IDataEntityProperty field, String id) {
		return keys.contains(id) != exclude;
	}
}
