// Stand-in of the host platform: whether a form adds, edits or only shows a record.
package kd.bos.bill;

public enum OperationStatus {
    ADDNEW, EDIT, VIEW
}
