package valvadex.agent.proxy;

import valvadex.lang.pack.TagCountPack;
import valvadex.oshi.Cpu;

// readings of this machine and process through OSHI, percentages 0 to 100
public interface IOshi {
	// null on the first call, which only takes the baseline
	Cpu getCpu();

	float disk(String path);

	TagCountPack network();

	void loadPlugin();

	/**
	 * The id of this process, the argument that procCpu and procMemRss take.
	 */
	int pid();

	float procCpu(int pid);

	float mem();

	float swap();

	long procMemRss(int pid);
}
