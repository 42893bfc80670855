/*
 * Runs a daemon loop that reads frames from the TcpSession, decodes each into a pack and, for a
 * ParamPack command, sends back the answer built by process. Frames with no data are skipped. A
 * frame that fails to decode or answer is logged and dropped, and the loop goes on. Packs of other
 * types get no answer.
 */
package valvadex.agent.net;

import valvadex.agent.Logger;
import valvadex.agent.control.ActiveTx;
import valvadex.agent.control.CmdConfig;
import valvadex.agent.data.DataPackSender;
import valvadex.io.DataInputX;
import valvadex.lang.pack.AbstractPack;
import valvadex.lang.pack.PackEnum;
import valvadex.lang.pack.ParamPack;
import valvadex.lang.value.Value;
import valvadex.util.CastUtil;

/**
 * Reads the server's frames and answers its commands: each is a ParamPack whose id names the
 * command, and the answer is a ParamPack with the same id and request number.
 */
public class Receiver extends Thread {

	public Receiver() {
		setDaemon(true);
	}

	public void run() {
		TcpSession session = TcpSession.getInstance();
		for (;;) {
			TcpReturn r = session.read();
			if (r.data == null) {
				continue;
			}
			try {
				AbstractPack p = PackEnum.read(new DataInputX(r.data));
				if (p instanceof ParamPack) {
					DataPackSender.send(process((ParamPack) p));
				}
			} catch (Throwable t) {
				Logger.println("Receiver", 10, t);
			}
		}
	}

	public static ParamPack process(ParamPack req) {
		ParamPack res = new ParamPack();
		res.id = req.id;
		res.request = req.request;
		if ("config".equals(req.id)) {
			res.map = CmdConfig.readConfig();
		} else if ("setconfig".equals(req.id)) {
			CmdConfig.update(req.map);
			res.map = CmdConfig.readConfig();
		} else if ("logfiles".equals(req.id)) {
			res.map = Logger.getLogFiles();
		} else if ("log".equals(req.id)) {
			Logger.LogData d = Logger.read(req.getText("file"), CastUtil.clong(req.getText("endpos")),
					CastUtil.clong(req.getText("length")));
			// When the log read returns null, the answer carries no log fields.
			if (d != null) {
				res.map.put("before", d.before);
				res.map.put("next", d.next);
				res.map.put("text", d.text);
			}
		} else if ("actx".equals(req.id) && req.getText("txid") == null) {
			res.map = ActiveTx.getActiveTxList(CastUtil.cint(req.getText("mintime")), CastUtil.cint(req.getText("maxcount")),
					req.getText("appctx"));
		} else if ("actx".equals(req.id)) {
			res.map = ActiveTx.getActiveTxDetail(CastUtil.clong(req.getText("txid")));
		} else if ("stack".equals(req.id)) {
			Value stack = ActiveTx.getCallStackOnly(CastUtil.clong(req.getText("txid")));
			if (stack != null) {
				res.map.put("callstack", stack);
			}
		} else {
			// Unknown ids still get an answer with the same id and request number, holding only an
			// error entry.
			res.map.put("error", "unknown command " + req.id);
		}
		return res;
	}
}
