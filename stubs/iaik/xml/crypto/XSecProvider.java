// Stand-in for IAIK's XML security provider: the JDK's XMLDSig provider does the work here.
package iaik.xml.crypto;

public class XSecProvider {

	public static void addAsProvider(boolean asFirst) {
	}
}
