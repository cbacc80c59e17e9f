package app.rs4;

/**
 * Owner of the block and id queues (BlockQueue, IdQueue). The chips implement it; no member is
 * called through it.
 */
public interface BlockProvider
{
}
