package valvadex.agent.tools;

import valvadex.util.HashUtil;
import valvadex.util.SysJMX;

// The container: under Kubernetes the pod, named by the host name; elsewhere none (key 0).
public class KubeUtil {
	public static String container_id = System.getenv("KUBERNETES_SERVICE_HOST") == null ? null : SysJMX.getHostName();
	/**
	 * Taken once, at class load, from container_id, which is null outside Kubernetes.
	 */
	public static int container_key = HashUtil.hash(container_id);
}
