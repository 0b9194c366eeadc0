/*
 * Limits tree fields to those that can hold the same kind of value as the given property.
 * acceptField decides in order: a base data property matches only base data fields, a plain
 * property refuses all base data fields, and otherwise the class or the value type is compared.
 */
package kd.scmc.upm.business.colsassist;

import java.util.Objects;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.MulBasedataProp;

/**
 * 按字段类型选择：只显示与给定属性类型相符的字段。引用基础资料的须引用同一基础资料；其它字段 strict 为 true
 * 时须为同类字段，为 false 时值类型相同即可。未给属性时不按类型过滤。
 */
public class TypeSelectStategy extends DefaultSelectStrategy {

	private final IDataEntityProperty property;

	private final boolean strict;

	public TypeSelectStategy(IDataEntityProperty property) {
		// The one-argument form uses strict matching.
		this(property, Boolean.TRUE);
	}

	public TypeSelectStategy(IDataEntityProperty property, Boolean strict) {
		this.property = property;
		this.strict = Boolean.TRUE.equals(strict);
	}

	@Override
	public boolean acceptField(IDataEntityProperty field, String id) {
		if (property == null) {
			return true;
		}
		if (property instanceof BasedataProp || property instanceof MulBasedataProp) {
			// Single and multi base data must be of the same kind and reference the same base
			// entity, so a single reference field never matches a multi one, even for the same
			// base entity.
			return (field instanceof MulBasedataProp) == (property instanceof MulBasedataProp)
					&& Objects.equals(baseEntityId(field), baseEntityId(property));
		}
		if (field instanceof BasedataProp || field instanceof MulBasedataProp) {
			return false;
		}
		// Strict matching needs the exact same property class. Otherwise, equal getPropertyType
		// values are enough, so two different field classes with the same value type match.
		return strict ? field.getClass() == property.getClass()
				: field.getPropertyType() == property.getPropertyType();
	}

	private static String baseEntityId(IDataEntityProperty p) {
		if (p instanceof BasedataProp) {
			return ((BasedataProp) p).getBaseEntityId();
		}
		return p instanceof MulBasedataProp ? ((MulBasedataProp) p).getBaseEntityId() : null;
	}
}
