// Stand-in for IAIK's ObjectID: an object identifier in dotted form.
package iaik.asn1;

public class ObjectID {

	public static final ObjectID surName = new ObjectID("2.5.4.4");

	private final String id;

	public ObjectID(String id) {
		this.id = id;
	}

	public String toString() {
		return id;
	}
}
