package app.download;

import androidx.core.util.Pools;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * A directed graph of objects with topological sort.
 *
 * @param <T> The type of the objects.
 */
public final class DependencyGraph<T> {
    /**
     * Pools up to 10 edge lists so they can be reused after clear.
     */
    public final Pools.Pool<ArrayList<T>> listPool = new Pools.SynchronizedPool<>(10);
    public final ArrayMap<T, ArrayList<T>> edges = new ArrayMap<>();
    public final ArrayList<T> result = new ArrayList<>();
    public final HashSet<T> visiting = new HashSet<>();

    /**
     * Empties the list before pooling, so obtainList never hands out old edges.
     */
    public final void recycleList(ArrayList<T> list) {
        list.clear();
        listPool.release(list);
    }

    /**
     * Depth-first post-order: a node's dependencies are added before the node itself. The visiting
     * set holds the current path, and meeting a node on it means there is a cycle. Each
     * result.contains call is linear, so a sort costs O(n²).
     */
    public final void visit(T node, ArrayList<T> result, HashSet<T> visiting) {
        if (result.contains(node)) {
            // The node has already been visited.
            return;
        }
        if (visiting.contains(node)) {
            throw new RuntimeException("This graph contains cyclic dependencies");
        }

        visiting.add(node);
        final ArrayList<T> neighbors = edges.get(node);
        if (neighbors != null) {
            final int neighborCount = neighbors.size();
            for (int i = 0; i < neighborCount; i++) {
                visit(neighbors.get(i), result, visiting);
            }
        }
        // Removed after the children finish, so a node reached by two paths is not taken for a
        // cycle.
        visiting.remove(node);

        result.add(node);
    }

    public final ArrayList<T> obtainList() {
        final ArrayList<T> list = listPool.acquire();
        return list == null ? new ArrayList<T>() : list;
    }

    /**
     * Checks if the graph contains the given node.
     *
     * @param node The node to check for.
     * @return Returns true if the graph contains the node.
     */
    public boolean hasNode(T node) {
        return edges.containsKey(node);
    }

    /**
     * Sorts the nodes in topological order using a depth-first search.
     * If the graph contains one or more cyclic dependencies, a
     * {@link RuntimeException} will be thrown.
     *
     * @return Returns a list of the nodes in topological order. The returned
     * nodes are part of this data structure and shouldn't be modified.
     */
    public ArrayList<T> topologicalSort() {
        // Empty the results
        result.clear();
        // Reset as well, so a cycle error from an earlier sort leaves no stale path entries.
        visiting.clear();

        final int nodeCount = edges.size();
        for (int i = 0; i < nodeCount; i++) {
            visit(edges.keyAt(i), result, visiting);
        }
        return result;
    }

    /**
     * Checks if the given node has dependents.
     *
     * @param node The node to check.
     * @return Returns true if the graph contains dependents for the given node.
     */
    public boolean hasDependents(T node) {
        final int size = edges.size();
        for (int i = 0; i < size; i++) {
            // This local shadows the field; it holds one node's dependency list.
            final ArrayList<T> edges = this.edges.valueAt(i);
            if (edges != null) {
                if (edges.contains(node)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Returns the list of dependencies for a given node, or
     * null if no dependencies were added for that node.
     *
     * @param node The node for which to retrieve dependencies.
     * @return Returns a list of dependencies for the node.
     * The list and its contents must not be modified.
     */
    public List<T> getEdges(T node) {
        return edges.get(node);
    }

    /**
     * Returns the list of dependents for a given node, or
     * null if the node has no dependents.
     *
     * @param node The node for which to retrieve dependents.
     * @return Returns a list of dependents for the node.
     * The list and its contents must not be modified.
     */
    public List<T> getDependents(T node) {
        ArrayList<T> result = null;
        final int size = edges.size();
        for (int i = 0; i < size; i++) {
            final ArrayList<T> edges = this.edges.valueAt(i);
            if (edges != null && edges.contains(node)) {
                if (result == null) {
                    result = new ArrayList<>();
                }
                result.add(this.edges.keyAt(i));
            }
        }
        return result;
    }

    /**
     * Adds a node to the graph.
     *
     * @param node The node to add.
     */
    public void addNode(T node) {
        if (!edges.containsKey(node)) {
            // A null value marks a node with no dependencies yet; the list is created on its first
            // edge.
            edges.put(node, null);
        }
    }

    /**
     * Adds a dependency between the two nodes in the graph.
     *
     * @param node         The node that has the dependency.
     * @param dependencyOf The node depended on by the node argument.
     * @throws IllegalArgumentException when either of the nodes are not in the graph.
     */
    public void addEdge(T node, T dependencyOf) {
        // Both ends must already be nodes, so topologicalSort only ever visits known keys.
        if (!edges.containsKey(node) || !edges.containsKey(dependencyOf)) {
            throw new IllegalArgumentException(
                    "All nodes must be present in the graph before being added as an edge");
        }

        ArrayList<T> nodeEdges = edges.get(node);

        if (nodeEdges == null) {
            nodeEdges = obtainList();
            edges.put(node, nodeEdges);
        }

        // Duplicate edges are kept, but they are harmless because visit skips nodes already in the
        // result.
        nodeEdges.add(dependencyOf);
    }

    /**
     * Clears the graph of all nodes and dependencies.
     */
    public void clear() {
        // Lists are returned to the pool before the map is cleared, so their memory is reused.
        final int edgeCount = edges.size();
        for (int i = 0; i < edgeCount; i++) {
            final ArrayList<T> list = edges.valueAt(i);
            if (list != null) {
                recycleList(list);
            }
        }
        edges.clear();
    }
}
