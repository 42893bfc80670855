package valvadex.lang;

/**
 * Map key for a caller's project code and object id.
 */
public class POID {
	public long pcode;
	public int oid;

	public POID(long pcode, int oid) {
		this.pcode = pcode;
		this.oid = oid;
	}

	public int hashCode() {
		// Equal pcode and oid always give equal hashes, as equals requires.
		return Long.hashCode(pcode) * 31 + oid;
	}

	public boolean equals(Object o) {
		return o instanceof POID && ((POID) o).pcode == pcode && ((POID) o).oid == oid;
	}
}
