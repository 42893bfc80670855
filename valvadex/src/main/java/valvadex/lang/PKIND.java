package valvadex.lang;

/**
 * Map key for a caller's project code and object kind.
 */
public class PKIND {
	public long pcode;
	public int okind;

	public PKIND(long pcode, int okind) {
		this.pcode = pcode;
		this.okind = okind;
	}

	public int hashCode() {
		// Equal pcode and okind always give equal hashes, so PKIND works as a map key.
		return Long.hashCode(pcode) * 31 + okind;
	}

	public boolean equals(Object o) {
		return o instanceof PKIND && ((PKIND) o).pcode == pcode && ((PKIND) o).okind == okind;
	}
}
