/*
 * A dependency node holding one size, typed as horizontal when its run is a HorizontalSource and
 * as vertical otherwise.
 */
package app.download;

/**
 *  Flat dimension that can be used both for horizontal and vertical dimensions
 */
public class OrientedDimension extends DependencyNode {
    @Override
    public void resolve(int value) {
        // Resolves only once: later calls are ignored, so the first value wins and listeners are
        // notified just that one time.
        if (this.resolved) {
            return;
        }
        this.resolved = true;
        this.value = value;
        for (DependencyListener node : this.listeners) {
            node.update(node);
        }
    }

    public int orientation;

    public OrientedDimension(WidgetRun run) {
        super(run);
        if(run instanceof HorizontalSource){
            this.type = Type.HORIZONTAL_DIMENSION;
        }else{
            this.type = Type.VERTICAL_DIMENSION;
        }
    }

}
