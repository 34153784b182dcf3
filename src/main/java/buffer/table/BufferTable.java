/*
 * Base for reading shorts from a ByteBuffer region that starts at offset and is bounded by length.
 */
package buffer.table;

import pool.BufferPool;

import java.nio.ByteBuffer;

public abstract class BufferTable {

    public ByteBuffer buffer;
    public int offset;
    public int index;
    public int length;
    public final BufferPool pool;

    public BufferTable() {

        // all tables share one lazily created instance
        if (BufferPool.fallbackInstance == null) {

            BufferPool.fallbackInstance = new BufferPool(26);

        }

        this.pool = BufferPool.fallbackInstance;
    }

    public final int readShort(int pos) {

        // pos is relative to offset, so pos 2 with offset 10 reads bytes 12 and 13; pos at or past
        // length yields 0.
        return pos < this.length ? this.buffer.getShort(this.offset + pos) : 0;
    }

}
