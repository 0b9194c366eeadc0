// Stand-in of the host platform: the editor of a material field.
package kd.bos.form.field;

public class MaterielEdit extends BasedataEdit {
}
