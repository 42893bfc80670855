package valvadex.lang.service;

import valvadex.lang.value.MapValue;

/**
 * The summary of one finished transaction, carried by a ProfilePack. Services, URLs, hosts and
 * the like are hashes whose texts go separately in TextPacks.
 */
public class TxRecord {
	/**
	 * FieldCodec sends these sorted by name, so renaming or adding a field moves others on the
	 * wire.
	 */
	public long txid, endTime, malloc, error, mtid, mcaller, mcallerStepId, mcaller_pcode, wclientId;
	public int service, elapsed, errorLevel, status, apdex, cpuTime, cipher, ipaddr, userAgent, referer, domain,
			login;
	public int sqlCount, sqlTime, sqlFetchCount, sqlFetchTime, dbcTime, httpcCount, httpcTime, methodCount, methodTime;
	public int mcaller_okind, mcaller_oid, mdepth, mthis_spec, mcaller_spec, mcaller_url, step_split_count;
	public boolean active;
	public String txName, error_class, error_message, custid, originUrl, appctx;
	/**
	 * A Value, so FieldCodec includes it; it starts null.
	 */
	public MapValue fields;
}
