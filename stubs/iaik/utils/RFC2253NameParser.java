// Stand-in for IAIK's RFC2253NameParser: the JDK parses the names here, so a registration changes nothing.
package iaik.utils;

import iaik.asn1.ObjectID;

public class RFC2253NameParser {

	public static void register(String name, ObjectID oid) {
	}
}
