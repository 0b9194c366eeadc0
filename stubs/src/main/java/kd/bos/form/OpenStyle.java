// Stand-in of the host platform: the open style of a form.
package kd.bos.form;

import java.util.Map;

/**
 * Defaults to a new main tab page with no inline size.
 */
public class OpenStyle {

    private ShowType showType = ShowType.MainNewTabPage;
    private StyleCss inlineStyleCss;
    private Object custParam;

    public ShowType getShowType() {
        return showType;
    }

    public void setShowType(ShowType showType) {
        this.showType = showType;
    }

    public void setInlineStyleCss(StyleCss inlineStyleCss) {
        this.inlineStyleCss = inlineStyleCss;
    }

    public StyleCss getInlineStyleCss() {
        return inlineStyleCss;
    }

    public void setCustParam(Map<String, String> custParam) {
        this.custParam = custParam;
    }
}
