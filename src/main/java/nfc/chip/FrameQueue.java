package nfc.chip;

import java.util.ArrayList;
import java.util.List;

/**
 * One MIFARE sector as read: its data blocks in order, and the trailer block as payload.
 */
public class FrameQueue {
	protected int sector;
	public List frames = new ArrayList();
	protected byte[] payload;

	public FrameQueue(int sector) {
		this.sector = sector;
	}

	public void addFrame(byte[] frame) {
		frames.add(frame);
	}

	/**
	 * Returns null for an index outside the list.
	 */
	public byte[] getFrame(int index) {
		if (index < 0 || index >= frames.size())
			return null;
		return (byte[]) frames.get(index);
	}

	public void setPayload(byte[] payload) {
		this.payload = payload;
	}

	public byte[] getPayload() {
		return payload;
	}
}
