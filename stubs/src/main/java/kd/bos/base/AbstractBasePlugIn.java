// Stand-in of the host platform: a plug-in of a bill's or basedata's edit form.
package kd.bos.base;

import kd.bos.form.plugin.AbstractFormPlugin;

public class AbstractBasePlugIn extends AbstractFormPlugin {
}
