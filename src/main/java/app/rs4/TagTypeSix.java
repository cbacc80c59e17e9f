package app.rs4;

/**
 * LF card (HID Prox): its credential is read as PACS; it has no user data or NDEF to read or write.
 */
public class TagTypeSix extends BasicTag
{
	public TagTypeSix(TagCallback callback)
	{
		super(callback);
		sequence = 6;
	}
}
