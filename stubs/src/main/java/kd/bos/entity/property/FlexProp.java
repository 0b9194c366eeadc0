// Stand-in of the host platform: a flex field, a reference to a record of its flex entity.
package kd.bos.entity.property;

public class FlexProp extends BasedataProp {
}
