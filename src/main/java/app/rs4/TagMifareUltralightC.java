package app.rs4;

/**
 * MIFARE Ultralight C: like the Ultralight, with 48 pages.
 */
public class TagMifareUltralightC extends TagMifareUltralight
{
	public TagMifareUltralightC(TagCallback callback)
	{
		super(callback);
		sequence = 10;
		pageCount = 48;
	}
}
