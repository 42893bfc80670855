/*
 * Shows an end-of-method hook that reads the hooked method's return value and reshapes the trace
 * context with it. A non-null return sets the customer id and a hashed mtid, byte-array returns
 * are logged as text, and a profile step records the gap stored under the method's "st" attribute.
 * A "run" method returning text with "Job=[name]" renames the service and login, and String
 * returns from getTranId or getItrfId rebuild the service name as base+serviceId+interfaceId.
 */
package valvadex.agent.plugin.x.examples;

import java.util.Date;

import valvadex.agent.Logger;
import valvadex.agent.plugin.WrContext;
import valvadex.agent.plugin.x.TraceHelperEnd;
import valvadex.agent.trace.HookReturn;
import valvadex.util.HashUtil;

public class TraceHelperEndExamples extends TraceHelperEnd {
	@Override
	public void process(WrContext $ctx, HookReturn $point) {

		Object returned = $point.getReturn();  // 이런식으로 접근 가능
		// Both the return value and the inner context must be present before their fields are
		// written.
		if (returned != null && $ctx.inner() != null) {
			$ctx.inner().mtid_build_checked = true;
			// The mtid is a 64-bit hash of the return text, flagged as already built.
			$ctx.inner().mtid  = HashUtil.hash64(returned.toString());// $point 의 return 값이 있으면 꺼내와서
			$ctx.inner().custid = returned.toString(); // $point 의 return 값으로 custerID를 넣어주는 예제 
			println("custid: "+$ctx.inner().custid);
		}

		Logger.println("TraceHelperEnd.x");

		try {

			Object response = $point.getReturn();
			Logger.println("bResponseByte="+response);
			
			if (response !=null) {
			
				if (response instanceof byte[]) {
					byte[] returnByte = (byte[])response;
					// Decoded with the platform default charset.
					String bResponse = new String(returnByte);
					Logger.println("bResponse="+bResponse);

				}
			}
		  
		  Logger.println("$ctx.inner()="+$ctx.inner());
		  if ($ctx.inner() != null) {
			  
		  }
		} catch (Throwable t) {
			println("TraceHelperEnd " + t.getMessage());
		}
		Logger.println("TraceHelperEnd.x========================\n\n");

		String prefix = $point.class1 + "." + $point.method;
		// Parsed with Long.valueOf, so the attribute under class.method plus "st" must hold a
		// decimal String.
		long gap = Long.valueOf((String) ($ctx.getAttribute(prefix + "st")));


		StringBuilder sb = new StringBuilder();
		sb.append((new Date()).toString() + " (Gap: " + gap + " milliseconds)");

		// Records one profile step named after the method's End, with the current date and the
		// gap.
		$ctx.profile(prefix + " End", sb.toString());// PROFILE 전송 (하나의 메소드 내)

		System.out.println("TraceHelperEnd.x\n\n");


/////////////////////////////////////////
		//Spring + Job Profile End
		if ($ctx.inner() != null && "run".equals($point.method)) {
			// Example: "done Job=[daily]" gives the substring "Job=[daily]", endIndex 10, name
			// "daily", service "JobLauncher/daily" and login "daily".
			String text = $point.return1 == null ? null : ($point.return1).toString();
			if (text != null) {
				log("text : "+text);
				String startStr = "Job=[";

				int startIndex = text.indexOf(startStr);
				log("startIndex : "+startIndex);
				if (startIndex != -1) {
					String substring = text.substring(startIndex);
					log("substring : "+substring);

					int endIndex = substring.indexOf("]");
					log("endIndex : "+endIndex);
					if (endIndex != -1) {
						log("substring : "+substring.indexOf(startStr.length(), endIndex));

						//Job=[{jobName}]
						text = substring.substring(startStr.length(), endIndex);
						log("text : "+text);

						log("service : "+$ctx.service());
						$ctx.service("JobLauncher/" + text);
						log("service : "+$ctx.service());

						log("login : "+$ctx.login());
						$ctx.login(text);
						log("login : "+$ctx.login());
					}
				}
			}
		}

/////////////////////////////////////////
		
		Object result = $point.return1;

		// Returns early when the value already equals the current service name.
		if ((result instanceof String) && $ctx.ok()) {
			if (result.equals($ctx.inner().service_name))
				return;
			String current = $ctx.service();
			String base = current;
			String serviceId = null;
			String interfaceId = null;
			// Example: "svc+T01+I02" splits into base svc, serviceId T01 and interfaceId I02; with
			// one plus, "svc+X" and getTranId returning T05 gives "svc+T05+X".
			int plus1 = current.indexOf('+');
			int plus2 = current.indexOf('+', plus1 + 1);
			if ((plus1 != -1) && (plus2 != -1)) {
				base = current.substring(0, plus1);
				serviceId = current.substring(plus1 + 1, plus2);
				interfaceId = current.substring(plus2 + 1);
			} else if (plus1 != -1) {
				base = current.substring(0, plus1);
				String only = current.substring(plus1 + 1);
				if ($point.getMethodName().equals("getTranId")) {
					serviceId = result.toString();
					interfaceId = only;
				} else if ($point.getMethodName().equals("getItrfId")) {
					interfaceId = result.toString();
					serviceId = only;
				}
			}
			// The hooked method's name replaces its matching part in every case; null or empty
			// parts are left out, so with no plus, "svc" and getTranId returning T05 gives
			// "svc+T05".
			String methodName = $point.getMethodName();
			if (methodName.equals("getTranId"))
				serviceId = result.toString();
			else if (methodName.equals("getItrfId"))
				interfaceId = result.toString();
			StringBuilder serviceName = new StringBuilder(base);
			if ((serviceId != null) && (!serviceId.isEmpty()))
				serviceName.append("+").append(serviceId);
			if ((interfaceId != null) && (!interfaceId.isEmpty()))
				serviceName.append("+").append(interfaceId);
			$ctx.service(serviceName.toString());
		}
	}
}
