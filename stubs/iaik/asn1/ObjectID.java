// Stand-in for IAIK's ObjectID: holds an object identifier in dotted form; here only SURNAME is used.
package iaik.asn1;

public class ObjectID {

	public static final ObjectID surName = new ObjectID("2.5.4.4");

	private final String id;

	public ObjectID(String id) {
		this.id = id;
	}

	public String getID() {
		return id;
	}

	public String toString() {
		return id;
	}
}
