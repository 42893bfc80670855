/*
 * Turns diagnosis on through the config file, with a one-second interval and a temporary
 * directory. It then starts the agent and waits until the first file there, once gunzipped,
 * contains the thread-dump header.
 */
package valvadex.diagnosis;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.zip.GZIPInputStream;

import org.junit.jupiter.api.Test;

import valvadex.Wait;
import valvadex.agent.conf.ConfDiagnosis;
import valvadex.perfx.java.PerfXTest;

public class DiagnosisAgentTest {
	@Test
	public void threadDumpGoesToAGzipFile() throws Exception {
		File dir = Files.createTempDirectory("diagnosis").toFile();
		PerfXTest.conf("diagnosis_enabled=true\ndiagnosis_interval=1000\ndiagnosis_dir=" + dir.getPath() + "\n");
		DiagnosisAgent.getInstance();
		Wait.until(() -> new String(new GZIPInputStream(
				new ByteArrayInputStream(Files.readAllBytes(dir.listFiles()[0].toPath()))).readAllBytes())
				.contains("ValvaDex thread dump"));
		// The flag is static, so it is turned off and later tests run with diagnosis disabled.
		ConfDiagnosis.diagnosis_enabled = false;
	}
}
