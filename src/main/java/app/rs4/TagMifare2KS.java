package app.rs4;

/**
 * MIFARE Plus 2K in security level 1: laid out and opened like a MIFARE Classic with 128 blocks.
 */
public class TagMifare2KS extends Iso14443TagSession
{
	public TagMifare2KS(TagCallback callback)
	{
		super(callback);
		sequence = 11;
		blockCount = 128;
	}
}
