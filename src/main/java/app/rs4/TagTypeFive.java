package app.rs4;

/**
 * HID iClass card (H10301 PACS): its credential is read as PACS; it has no user data or NDEF to read or write.
 */
public class TagTypeFive extends BasicTag
{
	public TagTypeFive(TagCallback callback)
	{
		super(callback);
		sequence = 5;
	}
}
