package app.rs4;

/**
 * MIFARE Classic 4K: 256 blocks; sectors 32-39 hold 16 blocks each.
 */
public class Iso14443bTagSession extends Iso14443TagSession
{
	public Iso14443bTagSession(TagCallback callback)
	{
		super(callback);
		sequence = 2;
		blockCount = 256;
	}
}
