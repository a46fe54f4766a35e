/*
 * Names shared by LogFactory.init, which writes both table lists, and any code that reads them
 * back from the same preferences file.
 */
package app.ram.testlibrary;

public class Constants {

	/** Preferences file holding the table lists below. */
	public static final String PREF_NAME = "app_ram_testlibrary_log";
	/** JSON array of the primary log tables' names. */
	public static final String TABLE_NAMES = "TABLE_NAMES";
	/** JSON array of the secondary log tables' names. */
	public static final String SECONDARY_TABLE_NAMES = "SECONDARY_TABLE_NAMES";
}
