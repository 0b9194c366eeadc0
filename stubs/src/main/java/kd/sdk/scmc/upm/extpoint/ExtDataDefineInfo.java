// Stand-in of the host platform: extension data that an IQueryDataPlugin gives the workbench.
package kd.sdk.scmc.upm.extpoint;

public class ExtDataDefineInfo {
}
