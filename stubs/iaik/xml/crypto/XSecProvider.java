// Stand-in for IAIK's XML security provider: the JDK's own XMLDSig provider does the XML signature work here.
package iaik.xml.crypto;

public class XSecProvider {

	public static void addAsProvider(boolean asFirst) {
	}
}
