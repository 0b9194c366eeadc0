// Stand-in of the host platform: the kinds of design-time metadata.
package kd.bos.metadata.dao;

public enum MetaCategory {
    Entity
}
