/*
 * Returns the parent's canAllocate answer unchanged and, every tenth call, prints the runtime's
 * free heap; the counter is static, so all instances share it.
 */
package ice.util.memory;

public class VerboseMemoryManager extends MemoryManager {

    private static int allocationCount = 0;
    private static int reportInterval = 10;

    @Override
    public boolean canAllocate(final int bytes) {
        final boolean rc = super.canAllocate(bytes);
        allocationCount++;
        if (allocationCount == reportInterval) {
            allocationCount = 0;
            System.out.println("Heap Mem free " + runtime.freeMemory());
        }
        return rc;
    }
}
