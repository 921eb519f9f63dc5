// Stand-in for IAIK's RFC2253NameParser: keeps the attribute names that are registered with their OIDs.
package iaik.utils;

import iaik.asn1.ObjectID;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class RFC2253NameParser {

	private static final Map<String, ObjectID> REGISTERED = new ConcurrentHashMap<String, ObjectID>();

	public static void register(String name, ObjectID oid) {
		REGISTERED.put(name, oid);
	}
}
