/*
 * Holds five permission flags (read, write, create, change, delete) that are set once in the
 * constructor and read back through getters.
 */
package nfc.ck51x7;

public class Access {
	boolean readAccess;
	boolean writeAccess, changeAccess, deleteAccess, createAccess;

	/**
	 * Arguments come in the order read, write, create, change, delete, which differs from the
	 * order of the field declarations, so check positions when calling.
	 */
	public Access(boolean readAccess, boolean writeAccess,
			boolean createAccess, boolean changeAccess, boolean deleteAccess) {
		this.readAccess = readAccess;
		this.writeAccess = writeAccess;
		this.createAccess = createAccess;
		this.changeAccess = changeAccess;
		this.deleteAccess = deleteAccess;
	}

	public boolean getReadAccess() {
		return readAccess;
	}

	public boolean getWriteAccess() {
		return writeAccess;
	}

	public boolean getChangeAccess() {
		return changeAccess;
	}

	public boolean getDeleteAccess() {
		return deleteAccess;
	}

	public boolean getCreateAccess() {
		return createAccess;
	}

}
