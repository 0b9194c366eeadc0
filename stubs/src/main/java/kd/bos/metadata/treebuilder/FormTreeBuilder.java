// Stand-in of the host platform: builds the field tree of an entity for a tree page: the entity
// as root, its entries below it, a node per field whose id is the field key (no nodes for the
// properties of a basedata field's record: the project turns them off).
package kd.bos.metadata.treebuilder;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.tree.TreeNode;

public class FormTreeBuilder {

    public static TreeNode buildDynamicPropertyTree(MainEntityType type, EntityFieldTreeBuildOption option) {
        return node(null, type, option);
    }

    private static TreeNode node(String parentId, EntityType type, EntityFieldTreeBuildOption option) {
        TreeNode node = new TreeNode(parentId, type.getName(), type.getDisplayName().getLocaleValue());
        node.setIsOpened(true);
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof EntryProp) {
                node.addChild(node(type.getName(), ((EntryProp)p).getItemType(), option));
            } else if (offered(p, option)) {
                node.addChild(new TreeNode(type.getName(), p.getName(), p.getDisplayName().getLocaleValue()));
            }
        }
        return node;
    }

    /** A field the option lets through; an entity's own key and row number are no fields. */
    private static boolean offered(IDataEntityProperty p, EntityFieldTreeBuildOption option) {
        if (p instanceof DynamicSimpleProperty && ((DynamicSimpleProperty)p).isPrimaryKey() || "seq".equals(p.getName())) {
            return false;
        }
        for (Class<?> c : option.invalidClassTypes) {
            if (c.isInstance(p)) {
                return false;
            }
        }
        return option.matchedProperty == null || option.matchedProperty.getClass().isInstance(p);
    }
}
