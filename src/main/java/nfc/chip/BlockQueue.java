/*
 * FIFO of block numbers for BasicChip: pollItem removes from the front and returns -1 when empty,
 * and addItemFirst lets a block jump ahead. The active flag and capacity are only stored and
 * reported; capacity does not limit additions.
 */
package nfc.chip;

import app.rs4.BlockProvider;

import java.util.Vector;

public class BlockQueue {
	protected int capacity;
	protected boolean active;
	protected Vector items = new Vector();
	BlockProvider owner;

	public BlockQueue(BlockProvider owner, int cap) {
		this.owner = owner;
		this.capacity = cap;
	}

	public boolean deactivate() {
		active = false;
		return true;
	}

	public int pollItem() {
		if (items.size() == 0)
			return -1;
		return ((Integer) items.remove(0)).intValue();
	}

	public int getCapacity() {
		return capacity;
	}

	public boolean isActive() {
		return active;
	}

	public void addItem(int item) {
		items.add(Integer.valueOf(item));
	}

	public void addItemFirst(int item) {
		items.add(0, Integer.valueOf(item));
	}

	public boolean activate() {
		active = true;

		return true;
	}

}
