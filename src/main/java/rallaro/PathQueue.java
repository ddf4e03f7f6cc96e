package rallaro;

/* part of graph search algorithm - a priority queue kept as a linked list
 * of (next, key, node) triples in queueNodes
 */

public final class PathQueue {

    /**
     * The caller must allocate queueNodes before put, because reset sets it to null.
     */
    public static int queueSize;
    public static int queueHead;
    public static int queueTail;
    /**
     * Entries waiting in the queue: put adds one, RouteSearch.relaxNext takes one.
     */
    public static int count;
    public static short[] queueNodes;

    /* reset queue, prepare for re-use */
    public static void reset() {
        PathQueue.queueNodes = null;
        PathQueue.queueSize = 0;
        PathQueue.queueHead = -1;
        PathQueue.queueTail = 0;
        PathQueue.count = 0;
    }

    /* insert item into the queue, keeping it sorted by the first argument */
    public static void put(int key, int node) {
        if (PathQueue.queueHead == -1) {
            PathQueue.queueHead = 0;
            PathQueue.queueNodes[0] = -1;
            PathQueue.queueNodes[1] = (short) key;
            PathQueue.queueNodes[2] = (short) node;
            ++PathQueue.queueTail;
            ++PathQueue.count;
            return;
        }

        int free;
        if (PathQueue.queueTail < PathQueue.queueSize) {
            free = PathQueue.queueTail;
        } else {
            // Once all slots have been handed out, a triple whose node is -1 is reused; if there
            // is none, the scan runs off the array.
            free = 0;
            while (PathQueue.queueNodes[free * 3 + 2] != -1) {
                ++free;
            }
        }
        if (PathQueue.queueNodes[PathQueue.queueHead * 3 + 1] > key) { // test head
            PathQueue.queueNodes[free * 3] = (short) PathQueue.queueHead;
            PathQueue.queueNodes[free * 3 + 1] = (short) key;
            PathQueue.queueNodes[free * 3 + 2] = (short) node;
            PathQueue.queueHead = free;
            ++PathQueue.queueTail;
            ++PathQueue.count;
            return;
        }

        int prev = PathQueue.queueHead;
        int next = PathQueue.queueNodes[PathQueue.queueHead * 3];

        while (!(next == -1 || PathQueue.queueNodes[next * 3 + 1] >= key)) {
            prev = next;
            next = PathQueue.queueNodes[next * 3];
        }

        PathQueue.queueNodes[free * 3] = (short) next;
        PathQueue.queueNodes[free * 3 + 1] = (short) key;
        PathQueue.queueNodes[free * 3 + 2] = (short) node;
        PathQueue.queueNodes[prev * 3] = (short) free;

        ++PathQueue.queueTail;
        ++PathQueue.count;
    }
}
