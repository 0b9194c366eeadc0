/*
 * Combines several selection strategies so that an entity or field shows on the tree only when
 * every one of them accepts it.
 */
package kd.scmc.upm.business.colsassist;

import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityType;

/**
 * 组合策略：节点须被所有策略接受
 */
public class CompositeStrategy extends DefaultSelectStrategy {

	private final List<? extends IColsSelectStrategy> strategies;

	public CompositeStrategy(List<? extends IColsSelectStrategy> strategies) {
		this.strategies = strategies;
	}

	@Override
	public boolean acceptEntity(EntityType entity) {
		// allMatch stops at the first refusal, and an empty strategy list accepts everything.
		return strategies.stream().allMatch(s -> s.acceptEntity(entity));
	}

	@Override
	public boolean acceptField(IDataEntityProperty field, String id) {
		return strategies.stream().allMatch(s -> s.acceptField(field, id));
	}
}
