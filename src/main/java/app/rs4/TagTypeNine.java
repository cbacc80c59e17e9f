package app.rs4;

/**
 * Seos/SIO card: its credential is read as PACS; it has no user data or NDEF to read or write.
 */
public class TagTypeNine extends BasicTag
{
	public TagTypeNine(TagCallback callback)
	{
		super(callback);
		sequence = 9;
	}
}
