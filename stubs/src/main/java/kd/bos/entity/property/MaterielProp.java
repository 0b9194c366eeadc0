// Stand-in of the host platform: a reference to a material.
package kd.bos.entity.property;

public class MaterielProp extends BasedataProp {
}
