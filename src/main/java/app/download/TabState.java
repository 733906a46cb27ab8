/*
 * An OrientedDimension built for the given WidgetRun, adding nothing of its own.
 */
package app.download;

public class TabState extends OrientedDimension {

    public TabState(WidgetRun run) {
        super(run);
    }
}
