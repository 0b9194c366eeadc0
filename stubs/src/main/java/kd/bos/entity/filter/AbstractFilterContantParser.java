// Stand-in of the host platform: a constant of a list filter ("my ...") that a plug-in turns into a QFilter.
package kd.bos.entity.filter;

import kd.bos.orm.query.QFilter;

public abstract class AbstractFilterContantParser {

    protected abstract QFilter getQFilter(FilterContantParserArgs args);

    protected abstract String getScriptFilter(FilterContantParserArgs args);

    /** What the list asks for the field the metadata names with this parser. */
    public QFilter parse(FilterContantParserArgs args) {
        return getQFilter(args);
    }
}
