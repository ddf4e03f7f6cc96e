package rallaro;

/* part of graph search algorithm - a priority queue kept as a linked list
 * of (next, key, value) triples in queueNodes
 */

public final class PathQueue {

    /**
     * The caller must allocate queueNodes before put, because reset sets it to null.
     */
    public static int queueSize;
    public static int queueHead;
    public static int queueTail;
    /**
     * Counts every insert since reset.
     */
    public static int total;
    public static short[] queueNodes;

    /* reset queue, prepare for re-use */
    public static void reset() {
        PathQueue.queueNodes = null;
        PathQueue.queueSize = 0;
        PathQueue.queueHead = -1;
        PathQueue.queueTail = 0;
        PathQueue.total = 0;
    }

    /* insert item into the queue, keeping it sorted by the first argument */
    public static void put(int node, int value) {
        if (PathQueue.queueHead == -1) {
            PathQueue.queueHead = 0;
            PathQueue.queueNodes[0] = -1;
            PathQueue.queueNodes[1] = (short) node;
            PathQueue.queueNodes[2] = (short) value;
            ++PathQueue.queueTail;
            ++PathQueue.total;
            return;
        }

        int free;
        if (PathQueue.queueTail < PathQueue.queueSize) {
            free = PathQueue.queueTail;
        } else {
            // Once all slots have been handed out, a triple whose value is -1 is reused; if there
            // is none, the scan runs off the array.
            free = 0;
            while (PathQueue.queueNodes[free * 3 + 2] != -1) {
                ++free;
            }
        }
        if (PathQueue.queueNodes[PathQueue.queueHead * 3 + 1] > node) { // test head
            PathQueue.queueNodes[free * 3] = (short) PathQueue.queueHead;
            PathQueue.queueNodes[free * 3 + 1] = (short) node;
            PathQueue.queueNodes[free * 3 + 2] = (short) value;
            PathQueue.queueHead = free;
            ++PathQueue.queueTail;
            ++PathQueue.total;
            return;
        }

        int prev = PathQueue.queueHead;
        int next = PathQueue.queueNodes[PathQueue.queueHead * 3];

        while (!(next == -1 || PathQueue.queueNodes[next * 3 + 1] >= node)) {
            prev = next;
            next = PathQueue.queueNodes[next * 3];
        }

        PathQueue.queueNodes[free * 3] = (short) next;
        PathQueue.queueNodes[free * 3 + 1] = (short) node;
        PathQueue.queueNodes[free * 3 + 2] = (short) value;
        PathQueue.queueNodes[prev * 3] = (short) free;

        ++PathQueue.queueTail;
        ++PathQueue.total;
    }
}
