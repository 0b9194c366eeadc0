// Stand-in of the host platform: the expression functions; the stand-in's filter scripts use none.
package kd.bos.entity.function;

public class FunctionManage {

    private static final FunctionManage INSTANCE = new FunctionManage();

    public static FunctionManage get() {
        return INSTANCE;
    }
}
